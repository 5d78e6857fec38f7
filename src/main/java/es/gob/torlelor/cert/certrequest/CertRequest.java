package es.gob.torlelor.cert.certrequest;

import java.io.IOException;
import java.util.HexFormat;

/** Preparaci&oacute;n de una tarjeta inteligente para una petici&oacute;n de certificado. */
public final class CertRequest {

    /** Indica si est&aacute; activo el modo de depuraci&oacute;n (propiedad <code>certrequest.debug</code>). */
    static final boolean DEBUG = Boolean.getBoolean("certrequest.debug"); //$NON-NLS-1$

    private CertRequest() {
        // No instanciable
    }

    /** Muestra el nombre de la tarjeta y la configuraci&oacute;n PKCS#11 para su ATR.
     * @param args ATR de la tarjeta e identificador (CKA_ID) de las claves, ambos en hexadecimal.
     * @throws IOException Cuando no se encuentra el controlador PKCS#11 de la tarjeta. */
    public static void main(final String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Uso: java -jar certrequest.jar <ATR en hexadecimal> <CKA_ID en hexadecimal>"); //$NON-NLS-1$
            System.exit(1);
            return;
        }
        final byte[] atr = HexFormat.of().parseHex(args[0]);
        final Pkcs11UtilGen util;
        if (Pkcs11UtilTui.isTui(atr)) {
            util = new Pkcs11UtilTui();
        }
        else if (Pkcs11UtilOberthur.isOberthur(atr)) {
            util = new Pkcs11UtilOberthur();
        }
        else {
            System.err.println("Tarjeta no soportada: " + args[0]); //$NON-NLS-1$
            System.exit(1);
            return;
        }
        System.out.println(util.getCardName());
        System.out.print(util.createPKCS11ConfigFile(args[1]));
    }
}
