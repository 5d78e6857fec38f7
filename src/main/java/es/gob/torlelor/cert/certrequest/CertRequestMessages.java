package es.gob.torlelor.cert.certrequest;

import java.util.ResourceBundle;

/** Mensajes de la aplicaci&oacute;n. */
final class CertRequestMessages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("es/gob/torlelor/cert/certrequest/messages"); //$NON-NLS-1$

    private CertRequestMessages() {
        // No instanciable
    }

    /** Obtiene un mensaje.
     * @param key Clave del mensaje.
     * @return Mensaje correspondiente a la clave. */
    static String getString(final String key) {
        return BUNDLE.getString(key);
    }
}
