package es.gob.torlelor.cert.certrequest;

/** Preparaci&oacute;n de una tarjeta inteligente para una petici&oacute;n de certificado. */
public final class CertRequest {

    /** Indica si est&aacute; activo el modo de depuraci&oacute;n (propiedad <code>certrequest.debug</code>). */
    static final boolean DEBUG = Boolean.getBoolean("certrequest.debug"); //$NON-NLS-1$

    private CertRequest() {
        // No instanciable
    }
}
