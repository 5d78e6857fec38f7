/*
 * Checks Oberthur ATR recognition and the card name, the refusal on a real Linux JVM, the driver
 * lookup under a simulated Windows JVM, and the text built by the generic base configuration.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HexFormat;

import org.junit.Assume;
import org.junit.Test;

import es.gob.afirma.core.misc.Platform;

/** Pruebas de la detecci&oacute;n y configuraci&oacute;n PKCS#11 de tarjetas Oberthur. */
public final class Pkcs11UtilOberthurTest {

    @Test
    public void recognisesCosmoAtr() {
        final byte[] atr = HexFormat.of().parseHex("3bdd96008131fe4580f9a00000007701080007900070"); //$NON-NLS-1$
        assertTrue(Pkcs11UtilOberthur.isOberthur(atr));
        assertEquals("Tarjeta inteligente Oberthur Cosmo v8.1 R2", new Pkcs11UtilOberthur().getCardName()); //$NON-NLS-1$
        // Changing the last byte (index 21) from 0x70 to 0x71 makes the ATR unrecognised; null is
        // also rejected rather than throwing.
        atr[21] = 0x71;
        assertFalse(Pkcs11UtilOberthur.isOberthur(atr));
        assertFalse(Pkcs11UtilOberthur.isOberthur(null));
    }

    @Test
    public void linuxIsNotSupported() {
        // On a real Linux JVM, building the configuration throws instead of returning text, and
        // the message names the OS.
        Assume.assumeTrue(Platform.getOS() == Platform.OS.LINUX);
        final UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> new Pkcs11UtilOberthur().createPKCS11ConfigFile("01")); //$NON-NLS-1$
        assertEquals("Sistema operativo no soportado: LINUX", e.getMessage()); //$NON-NLS-1$
    }

    @Test
    public void windowsDriverLookup() throws Exception {
        Assume.assumeTrue(Platform.getOS() == Platform.OS.LINUX);
        // No DLL exists yet under the working directory, so the 64-bit lookup fails.
        Pkcs11UtilTuiTest.onWindows("64", () -> assertThrows(DriverNotFoundException.class, //$NON-NLS-1$
                () -> new Pkcs11UtilOberthur().getPkcs11LibPath()));
        // Una JVM de 32 bits usa la biblioteca x86 aunque tambien este la nativa
        final File x86 = new File("C:\\Program Files (x86)\\IDEMIA\\AWP\\DLLs\\OcsCryptoki.dll"); //$NON-NLS-1$
        final File nativeLib = new File("C:\\Program Files\\IDEMIA\\AWP\\DLLs\\OcsCryptoki.dll"); //$NON-NLS-1$
        try {
            // On Linux a backslash is not a path separator, so each Windows path becomes one file
            // name in the working directory and no folders are needed.
            assertTrue(x86.createNewFile() && nativeLib.createNewFile());
            Pkcs11UtilTuiTest.onWindows("32", () -> assertEquals(x86.getAbsolutePath(), //$NON-NLS-1$
                    new Pkcs11UtilOberthur().getPkcs11LibPath()));
        }
        finally {
            x86.delete();
            nativeLib.delete();
        }
    }

    /** Configuraci&oacute;n gen&eacute;rica que hereda Pkcs11UtilOberthur. */
    @Test
    public void buildsGenericConfiguration() throws Exception {
        final Pkcs11UtilGen util = new Pkcs11UtilGen() {
            @Override
            protected String getPkcs11LibPath() {
                // A path with a space but no parentheses, so getShort is not called.
                return "/opt/card/lib card.so"; //$NON-NLS-1$
            }
            @Override
            String getCardName() {
                return null;
            }
        };
        // The file name "lib card.so" becomes "lib_card_so" once dots and spaces are replaced,
        // while the library line keeps the full path unchanged.
        assertEquals("library=/opt/card/lib card.so\r\n" //$NON-NLS-1$
                + "name=lib_card_so\r\n" //$NON-NLS-1$
                + "attributes(generate,*,*) = { CKA_TOKEN = true }\r\n" //$NON-NLS-1$
                + "attributes(generate,*,*) = { CKA_ID = 0hff01 }\r\n", //$NON-NLS-1$
                util.createPKCS11ConfigFile("ff01")); //$NON-NLS-1$
    }
}
