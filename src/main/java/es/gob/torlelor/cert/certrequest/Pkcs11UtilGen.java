package es.gob.torlelor.cert.certrequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/** Funciones gen&eacute;ricas relativas a la gesti&oacute;n de objetos PKCS#11 de tarjetas inteligentes. */
abstract class Pkcs11UtilGen {

    /** Registro de la aplicaci&oacute;n. */
    static final Logger LOGGER = Logger.getLogger("es.gob.torlelor.cert.certrequest"); //$NON-NLS-1$

    /** Obtiene la ruta de la biblioteca PKCS#11 de la tarjeta.
     * @return Ruta absoluta al fichero.
     * @throws IOException Cuando no se halla la ruta a la biblioteca. */
    protected abstract String getPkcs11LibPath() throws IOException;

    /** Obtiene el nombre de la tarjeta.
     * @return Nombre de la tarjeta. */
    abstract String getCardName();

    /** Crea la configuraci&oacute;n del proveedor SunPKCS11 para la biblioteca de la tarjeta.
     * @param keyId Identificador (CKA_ID) en hexadecimal que se asigna a las claves generadas.
     * @return Configuraci&oacute;n del proveedor PKCS#11.
     * @throws IOException Cuando no se encuentra la biblioteca PKCS#11. */
    protected String createPKCS11ConfigFile(final String keyId) throws IOException {

        if (CertRequest.DEBUG) {
            LOGGER.info("Utilizando el fichero de configuracion generico de PKCS#11"); //$NON-NLS-1$
        }

        final String libPath = getPkcs11LibPath();
        final String libName = new File(libPath).getName().replace('.', '_').replace(' ', '_');

        final StringBuilder config = new StringBuilder();
        config.append("library=") //$NON-NLS-1$
                .append(
                        libPath.contains(")") || libPath.contains("(") ? getShort(libPath) : libPath) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\r\n") //$NON-NLS-1$
                .append("name=").append(libName).append("\r\n") //$NON-NLS-1$ //$NON-NLS-2$
                .append("attributes(generate,*,*) = { CKA_TOKEN = true }\r\n") //$NON-NLS-1$
                .append("attributes(generate,*,*) = { CKA_ID = 0h").append(keyId).append(" }\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

        LOGGER.info("Creada configuracion PKCS#11:\r\n" + config.toString()); //$NON-NLS-1$
        return config.toString();
    }

    /** Obtiene la forma corta (8.3) de una ruta de Windows, necesaria cuando contiene par&eacute;ntesis.
     * @param path Ruta original.
     * @return Ruta en su forma corta, o la original si no se puede obtener. */
    static String getShort(final String path) {
        try {
            final Process p = new ProcessBuilder(
                    "cmd.exe", "/c", "for %i in (\"" + path + "\") do @echo %~si" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            ).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                final String shortPath = reader.readLine();
                if (shortPath != null && !shortPath.trim().isEmpty()) {
                    return shortPath.trim();
                }
            }
        }
        catch (final IOException e) {
            LOGGER.warning("No se ha podido obtener la ruta corta de " + path + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return path;
        }
        LOGGER.warning("No se ha podido obtener la ruta corta de " + path); //$NON-NLS-1$
        return path;
    }
}
