/*
 * Runs CertRequest.main end to end on Linux with a TUI contact ATR and key id 0a1b, capturing
 * standard output, and checks that the card name comes first and the generated PKCS#11
 * configuration follows it.
 */
package es.gob.torlelor.cert.certrequest;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assume;
import org.junit.Test;

import es.gob.afirma.core.misc.Platform;

/** Prueba del arranque de la aplicaci&oacute;n. */
public final class CertRequestTest {

    @Test
    public void printsCardNameAndConfiguration() throws Exception {
        // The expected library line is the Linux driver path, so other systems skip the test.
        Assume.assumeTrue(Platform.getOS() == Platform.OS.LINUX);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Pkcs11UtilTuiTest.withStandInDriver(() -> CertRequest.main(
                    new String[] { "3b6e000080318066b0870c016e0183009000", "0a1b" })); //$NON-NLS-1$ //$NON-NLS-2$
        }
        finally {
            System.setOut(stdout);
        }
        final String printed = out.toString();
        // The card name is printed with println, so it ends with the platform separator, while
        // every configuration line ends in \r\n.
        assertTrue(printed, printed.startsWith("Tarjeta inteligente TUI Optelio R7 contact" + System.lineSeparator() //$NON-NLS-1$
                + "library=/usr/lib/libIDPrimePKCS11.so\r\n")); //$NON-NLS-1$
        assertTrue(printed, printed.endsWith("attributes(generate,*,*) = { CKA_ID = 0h0a1b }\r\n")); //$NON-NLS-1$
    }
}
