package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Assume;
import org.junit.Test;

import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.core.ui.AOUIManager;

/** Pruebas de la detecci&oacute;n y configuraci&oacute;n PKCS#11 de tarjetas TUI. */
public final class Pkcs11UtilTuiTest {

    /** Ruta del controlador TUI en Linux. */
    static final File LINUX_DRIVER = new File("/usr/lib/libIDPrimePKCS11.so"); //$NON-NLS-1$

    /** Acci&oacute;n que se ejecuta con el controlador sustituto presente. */
    interface DriverAction {
        void run() throws Exception;
    }

    /** Ejecuta una acci&oacute;n con un controlador sustituto (fichero vac&iacute;o) en
     * <code>/usr/lib/libIDPrimePKCS11.so</code>, si no hay ya uno; solo borra lo que crea.
     * @param action Acci&oacute;n a ejecutar.
     * @throws Exception Si falla la acci&oacute;n. */
    static void withStandInDriver(final DriverAction action) throws Exception {
        final boolean created = !LINUX_DRIVER.exists() && LINUX_DRIVER.createNewFile();
        try {
            action.run();
        }
        finally {
            if (created) {
                LINUX_DRIVER.delete();
            }
        }
    }

    /** Ejecuta una acci&oacute;n como si la JVM fuese de Windows con la arquitectura indicada; las
     * rutas de Windows quedan entonces relativas al directorio de trabajo.
     * @param javaArch Arquitectura de la JVM (<code>32</code> o <code>64</code>).
     * @param action Acci&oacute;n a ejecutar.
     * @throws Exception Si falla la acci&oacute;n. */
    static void onWindows(final String javaArch, final DriverAction action) throws Exception {
        final Field os = Platform.class.getDeclaredField("os"); //$NON-NLS-1$
        final Field arch = Platform.class.getDeclaredField("javaArch"); //$NON-NLS-1$
        os.setAccessible(true);
        arch.setAccessible(true);
        final Object oldOs = os.get(null);
        final Object oldArch = arch.get(null);
        os.set(null, Platform.OS.WINDOWS);
        arch.set(null, javaArch);
        try {
            action.run();
        }
        finally {
            os.set(null, oldOs);
            arch.set(null, oldArch);
        }
    }

    @Test
    public void recognisesEachOptelioR7Atr() {
        final String[][] cards = {
                { "3b6e000080318066b0870c016e0183009000", "Optelio R7 contact" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b8e800180318066b1840c016e018300900000", "Optelio R7 contactless" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b8f8001804f0ca0000003060300020000000069", "Optelio R7 contactless" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b6800008066b00701010707", "Optelio R7 with WG10 contact" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b8880018066b0070101070000", "Optelio R7 with WG10 contactless" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b6f00008066b0070101070753023110829000", "Optelio R7 with WG10+2F10 contact" }, //$NON-NLS-1$ //$NON-NLS-2$
                { "3b8f80018066b007010107000000000000900000", "Optelio R7 with WG10+2F10 contactless" } //$NON-NLS-1$ //$NON-NLS-2$
        };
        for (final String[] card : cards) {
            assertTrue(card[0], Pkcs11UtilTui.isTui(HexFormat.of().parseHex(card[0])));
            assertEquals("Tarjeta inteligente TUI " + card[1], new Pkcs11UtilTui().getCardName()); //$NON-NLS-1$
        }
    }

    @Test
    public void masksAndRejections() {
        // El ultimo byte del ATR contactless A no se compara
        assertTrue(Pkcs11UtilTui.isTui(HexFormat.of().parseHex("3b8e800180318066b1840c016e018300900042"))); //$NON-NLS-1$
        // El contact no enmascara ningun byte
        assertFalse(Pkcs11UtilTui.isTui(HexFormat.of().parseHex("3b6e000080318066b0870c016e0183009001"))); //$NON-NLS-1$
        assertFalse(Pkcs11UtilTui.isTui(null));
    }

    @Test
    public void buildsConfigurationWithKeyId() throws Exception {
        Assume.assumeTrue(Platform.getOS() == Platform.OS.LINUX);
        withStandInDriver(() -> assertEquals(
                "library=/usr/lib/libIDPrimePKCS11.so\r\n" //$NON-NLS-1$
                        + "name=libIDPrimePKCS11_so\r\n" //$NON-NLS-1$
                        + "showInfo=true\r\n" //$NON-NLS-1$
                        + "disabledMechanisms = { CKM_SHA1_RSA_PKCS }\r\n" //$NON-NLS-1$
                        + "attributes(*,*,*) = { CKA_TOKEN = true }\r\n" //$NON-NLS-1$
                        + "attributes(*,CKO_PRIVATE_KEY,*) = { CKA_PRIVATE = true }\r\n" //$NON-NLS-1$
                        + "attributes(*,CKO_PUBLIC_KEY,*) = { CKA_PRIVATE = false }\r\n" //$NON-NLS-1$
                        + "attributes(*,*,*) = { CKA_MODIFIABLE = true }\r\n" //$NON-NLS-1$
                        + "attributes(generate,*,*) = { CKA_ID = 0h0a1b }\r\n", //$NON-NLS-1$
                new Pkcs11UtilTui().createPKCS11ConfigFile("0a1b"))); //$NON-NLS-1$
    }

    @Test
    public void missingDriverShowsDialogAndThrows() throws Exception {
        Assume.assumeTrue(Platform.getOS() == Platform.OS.LINUX);
        final List<Object> shown = new ArrayList<>();
        AOUIFactory.setUIManager((AOUIManager) Proxy.newProxyInstance(AOUIManager.class.getClassLoader(),
                new Class<?>[] { AOUIManager.class }, (proxy, method, args) -> {
                    if ("showErrorMessage".equals(method.getName())) { //$NON-NLS-1$
                        shown.addAll(Arrays.asList(args));
                    }
                    return null;
                }));
        final List<Object> dialog = Arrays.asList(null, CertRequestMessages.getString("CardUtil.6"), //$NON-NLS-1$
                CertRequestMessages.getString("CardUtil.7"), JOptionPane.ERROR_MESSAGE, null); //$NON-NLS-1$
        onWindows("64", () -> assertThrows(DriverNotFoundException.class, () -> new Pkcs11UtilTui().getPkcs11LibPath())); //$NON-NLS-1$
        assertEquals(dialog, shown);
        shown.clear();
        Assume.assumeFalse(LINUX_DRIVER.exists() || new File("/usr/lib64/libIDPrimePKCS11.so").exists()); //$NON-NLS-1$
        assertThrows(DriverNotFoundException.class, () -> new Pkcs11UtilTui().createPKCS11ConfigFile("01")); //$NON-NLS-1$
        assertEquals(dialog, shown);
    }
}
