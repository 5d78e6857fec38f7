package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.jmulticard.card.Atr;

import java.io.File;
import java.io.IOException;

/** Funciones relativas a la gesti&oacute;n de objetos PKCS#11 propios de tarjetas Oberthur. */
final class Pkcs11UtilOberthur extends Pkcs11UtilGen {

    /**
     * Every mask byte is 0xFF, so all 22 bytes of a card's ATR must equal the reference ATR for it
     * to match.
     */
    private static final byte[] ATR_MASK_OBERTHUR_COSMO_V_8_1_R2 = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF
	};

	/**
	 * Reference ATR for isOberthur. It is built with the same mask as the candidate, so both sides
	 * are compared over the same positions.
	 */
	private static final Atr ATR_OBERTHUR_COSMO_V_8_1_R2 = new Atr(
			new byte[] {
					0x3b, (byte) 0xdd, (byte) 0x96, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x45, (byte) 0x80, (byte) 0xf9, (byte) 0xa0, 0x00, 0x00,
					0x00, 0x77, 0x01, 0x08, 0x00, 0x07, (byte) 0x90, 0x00, 0x70
			},
			ATR_MASK_OBERTHUR_COSMO_V_8_1_R2);

	private static final String P11_DLL = "OcsCryptoki.dll"; //$NON-NLS-1$

	/**
	 * The 64-bit search list. The loop keeps every hit, so when several files exist the last one
	 * in this list is returned.
	 */
	private static final File[] P11_WIN64_PATHS = new File[] {
			new File("C:\\Program Files\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\System32\\" + P11_DLL) //$NON-NLS-1$
	};

	/**
	 * The 32-bit search list checks the x86 folders first. Unlike the 64-bit list, the first
	 * existing entry is the one used.
	 */
	private static final File[] P11_WIN32_PATHS = new File[] {
			new File("C:\\Program Files (x86)\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa (x86)\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Program Files\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Archivos de Programa\\IDEMIA\\AWP\\DLLs\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\SysWOW64\\" + P11_DLL), //$NON-NLS-1$
			new File("C:\\Windows\\System32\\" + P11_DLL) //$NON-NLS-1$
	};

    /** Obtiene la ruta de la biblioteca PKCS#11 de las tarjetas Oberthur.
     * @return Ruta absoluta al fichero.
     * @throws java.io.IOException Cuando no se halla la ruta a la biblioteca. */
    @Override
    protected String getPkcs11LibPath() throws IOException {
        File p11 = null;
        switch (Platform.getOS()) {
            case WINDOWS:
                if ("64".equals(Platform.getJavaArch())) { //$NON-NLS-1$

                    // There is no break, so each later match overwrites the earlier one and list
                    // order sets precedence.
                    for (File name : P11_WIN64_PATHS) {
                        if (name.isFile()) {
                            p11 = name;
                            if (CertRequest.DEBUG) {
                                LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                            }
                        }
                    }

                    if ((p11 == null || !p11.isFile()) && CertRequest.DEBUG) {
                        throw new IOException("PKCS#11 (Windows 64 bits) no encontrado"); //$NON-NLS-1$
                    }
                }
                else {

                    for (File name : P11_WIN32_PATHS) {
                        if (name.isFile()) {
                            p11 = name;
                            if (CertRequest.DEBUG) {
                                LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                            }
                            break;
                        }
                    }

                    // This only throws in debug mode. Otherwise the check below throws
                    // DriverNotFoundException for the same condition.
                    if ((p11 == null || !p11.isFile()) && CertRequest.DEBUG) {
                        throw new IOException("PKCS#11 (Windows 32 bits) no encontrado"); //$NON-NLS-1$
                    }
                }

                // Outside debug mode both branches reach this check with no file.
                if (p11 == null || !p11.isFile()) {
                    throw new DriverNotFoundException("No se ha encontrado el controlador PKCS#11 de Oberthur en su localizacion por defecto: " + (p11 == null ? "nulo" : p11.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return p11.getAbsolutePath();

            // Only Windows is handled. Linux and macOS fail the same way as any other system.
            case LINUX:
            case MACOSX:
            default:
                throw new UnsupportedOperationException("Sistema operativo no soportado: " + Platform.getOS()); //$NON-NLS-1$
        }
    }

    /** Identificador de modelo. */
    private static String cardModel = null;

    /** Indica si un ATR se corresponde con este modelo de tarjeta.
     * @param atrBytes ATR de la tarjeta.
     * @return <code>true</code> si el ATR se corresponde con el de una tarjeta Oberthur, <code>false</code> en caso contrario. */
    static boolean isOberthur(final byte[] atrBytes) {

        if (atrBytes == null) {
        	return false;
        }

        // The input is wrapped with the reference mask so that equals compares both ATRs over the
        // same positions.
        final Atr atr = new Atr(atrBytes, ATR_MASK_OBERTHUR_COSMO_V_8_1_R2);
        if (ATR_OBERTHUR_COSMO_V_8_1_R2.equals(atr)) {
        	LOGGER.info("Detectada tarjeta Oberthur Cosmo v8.1 R2"); //$NON-NLS-1$
        	// This is static and set only on a match, never cleared. getCardName keeps reporting
        	// the last detected model even after a later call that does not match.
        	cardModel = "Cosmo v8.1 R2"; //$NON-NLS-1$
        	return true;
        }

        return false;
    }

    /** Obtiene el nombre de la tarjeta Oberthur.
     * @return Nombre de la tarjeta, con el modelo si se ha detectado. */
    @Override
    String getCardName() {
        // Example: after a match the name is "Tarjeta inteligente Oberthur Cosmo v8.1 R2". Before
        // any match it has no suffix.
        return "Tarjeta inteligente Oberthur" + (cardModel != null ? " " + cardModel : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
