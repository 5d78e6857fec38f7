package es.gob.torlelor.cert.certrequest;

import java.io.IOException;

/** Excepci&oacute;n que indica que no se ha encontrado el controlador PKCS#11 de la tarjeta. */
final class DriverNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    /** Crea la excepci&oacute;n.
     * @param msg Mensaje de la excepci&oacute;n. */
    DriverNotFoundException(final String msg) {
        super(msg);
    }
}
