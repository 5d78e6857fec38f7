/*
 * Recognises the Optelio R7 family of TUI cards by comparing a card's ATR against masked reference
 * ATRs, and builds the PKCS#11 provider configuration for them. isTui is static and records the
 * matched model in the static cardModel field, which getCardName then reads. All instances share
 * that field, so isTui must run before the name can include a model. createPKCS11ConfigFile calls
 * getPkcs11LibPath, which searches per-OS location lists. It then emits the library, name,
 * disabled-mechanism and attribute lines, with the caller's key id written into the CKA_ID
 * template for generated objects.
 */
package es.gob.torlelor.cert.certrequest;

import es.gob.afirma.core.misc.Platform;
import es.gob.afirma.core.ui.AOUIFactory;
import es.gob.afirma.keystores.mozilla.bintutil.ElfParser;
import es.gob.jmulticard.card.Atr;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

/** Funciones relativas a la gesti&oacute;n de objetos PKCS#11 propios de tarjetas TUI. */
final class Pkcs11UtilTui extends Pkcs11UtilGen {

    // Optelio R7 contact
	private static final byte[] ATR_MASK_OPTELIO_R7_CONTACT = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF
	};

	/**
	 * Reference ATR for the contact interface, 18 bytes with an all-0xFF mask, so every byte of
	 * the card's ATR must agree for a match.
	 */
	private static final Atr ATR_OPTELIO_R7_CONTACT = new Atr(
			new byte[] {
            		0x3b, 0x6e, 0x00, 0x00, (byte) 0x80, 0x31, (byte) 0x80, 0x66, (byte) 0xb0, (byte) 0x87, 0x0c, 0x01, 0x6e,
            		0x01, (byte) 0x83, 0x00, (byte) 0x90, 0x00
			},
			ATR_MASK_OPTELIO_R7_CONTACT);


	// Optelio R7 contactless - A
	private static final byte[] ATR_MASK_OPTELIO_R7_CONTACTLESS_A = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0x00
	};

	/**
	 * 19-byte reference whose mask ends in 0x00, so the final byte does not decide the match.
	 */
	private static final Atr ATR_OPTELIO_R7_CONTACTLESS_A = new Atr(
			new byte[] {
            		0x3b, (byte) 0x8e, (byte) 0x80, 0x01, (byte) 0x80, 0x31, (byte) 0x80, 0x66, (byte) 0xb1, (byte) 0x84, 0x0c, 0x01, 0x6e,
            		0x01, (byte) 0x83, 0x00, (byte) 0x90, 0x00, 0x00
			},
			ATR_MASK_OPTELIO_R7_CONTACTLESS_A);

	// Optelio R7 contactless - B
	private static final byte[] ATR_MASK_OPTELIO_R7_CONTACTLESS_B = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00
	};

	/**
	 * 20-byte reference; the last two mask entries are 0x00, so only the first 18 bytes are
	 * compared.
	 */
	private static final Atr ATR_OPTELIO_R7_CONTACTLESS_B = new Atr(
			new byte[] {
            		0x3b, (byte) 0x8f, (byte) 0x80, 0x01, (byte) 0x80, 0x4f, 0x0c, (byte) 0xa0, 0x00, 0x00, 0x03, 0x06,
            		0x03, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00, 0x69
			},
			ATR_MASK_OPTELIO_R7_CONTACTLESS_B);

	// Optelio R7 with WG10 contact
	private static final byte[] ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACT = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
	};

	/**
	 * 12-byte reference with a full 0xFF mask, so it is an exact match on all bytes.
	 */
	private static final Atr ATR_OPTELIO_R7_WITH_WG10_CONTACT = new Atr(
			new byte[] {
            		0x3b, 0x68, 0x00, 0x00, (byte) 0x80, 0x66, (byte) 0xb0, 0x07, 0x01, 0x01, 0x07, 0x07
			},
			ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACT);

	// Optelio R7 with WG10 contactless
	private static final byte[] ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACTLESS = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00
	};

	/**
	 * 13-byte reference; the trailing two bytes are masked out and the first 11 must match.
	 */
	private static final Atr ATR_OPTELIO_R7_WITH_WG10_CONTACTLESS = new Atr(
			new byte[] {
            		0x3b, (byte) 0x88, (byte) 0x80, 0x01, (byte) 0x80, 0x66, (byte) 0xb0, 0x07, 0x01, 0x01, 0x07, 0x00, 0x00
			},
			ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACTLESS);


	// Optelio R7 with WG10+2F10 contact
	private static final byte[] ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACT = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0xFF, (byte) 0xFF
	};

	/**
	 * 19-byte reference whose mask zeroes indexes 11 to 16, so those six bytes may differ while
	 * the first 11 and the last two must match.
	 */
	private static final Atr ATR_OPTELIO_R7_WITH_WG102F10_CONTACT = new Atr(
			new byte[] {
            		0x3b, 0x6f, 0x00, 0x00, (byte) 0x80, 0x66, (byte) 0xb0, 0x07, 0x01, 0x01, 0x07, 0x07, 0x53, 0x02, 0x31, 0x10,
            		(byte) 0x82, (byte) 0x90, 0x00
			},
			ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACT);

	// Optelio R7 with WG10+2F10 contactless
	private static final byte[] ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACTLESS = new byte[] {
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
			(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
			(byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0x00
	};

	/**
	 * 20-byte reference, masked like the contact variant at indexes 11 to 16 and also at the final
	 * index 19.
	 */
	private static final Atr ATR_OPTELIO_R7_WITH_WG102F10_CONTACTLESS = new Atr(
			new byte[] {
            		0x3b, (byte) 0x8f, (byte) 0x80, 0x01, (byte) 0x80, 0x66, (byte) 0xb0, 0x07, 0x01, 0x01, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00,
            		0x00, (byte) 0x90, 0x00, 0x00
			},
			ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACTLESS);


	/**
	 * Picks a per-OS candidate and then applies one shared existence check at the end. When a
	 * debug run has no library, the Windows branches throw a plain IOException first, so no dialog
	 * is shown. Other OS values throw UnsupportedOperationException straight away.
	 */
	@Override
    protected String getPkcs11LibPath() throws IOException {
        File p11 = null;
        switch (Platform.getOS()) {
            case WINDOWS:
                // The list is chosen only by whether Platform.getJavaArch() reports "64"; any
                // other value uses the 32-bit list.
                if ("64".equals(Platform.getJavaArch())) { //$NON-NLS-1$
                    // The loop has no break, so the last existing entry wins. If both the Program
                    // Files (x86) and the Program Files copies exist, the Program Files one is
                    // returned.
                    for (final File name : P11_WIN64_PATHS) {
                        if (name.isFile()) {
                            p11 = name;
                            if (CertRequest.DEBUG) {
                                LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                            }
                        }
                    }
                    // Only in debug mode does a missing file fail here; otherwise control falls
                    // through to the common check after the switch.
                    if ((p11 == null || !p11.isFile()) && CertRequest.DEBUG) {
                        throw new IOException("PKCS#11 (Windows 64 bits) no encontrado"); //$NON-NLS-1$
                    }
                }
                else {
                    // Also has no break, so with several installed copies the one latest in
                    // P11_WIN32_PATHS is used.
                    for (final File name : P11_WIN32_PATHS) {
                        if (name.isFile()) {
                            p11 = name;
                            if (CertRequest.DEBUG) {
                                LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                            }
                        }
                    }
                    if ((p11 == null || !p11.isFile()) && CertRequest.DEBUG) {
                        throw new IOException("PKCS#11 (Windows 32 bits) no encontrado"); //$NON-NLS-1$
                    }
                }
                break;
            case LINUX:
                // /usr/lib is tried first and, if it is a file, is accepted without the ELF
                // architecture check.
                p11 = new File("/usr/lib/libIDPrimePKCS11.so"); //$NON-NLS-1$
                if (p11 == null || !p11.isFile()) {
                	p11 = new File("/usr/lib64/libIDPrimePKCS11.so"); //$NON-NLS-1$
					// The /usr/lib64 fallback is kept only if ElfParser reports its machine type
					// matches the running Java architecture. On a mismatch p11 becomes null, so
					// the common check below fails with "nulo" in its message.
					if (p11.isFile() && !ElfParser.archMatches(p11)) {
						LOGGER.severe("La arquitectura del driver (" + ElfParser.getMachineType(p11) //$NON-NLS-1$
								+ ") no corresponde con la arquitectura del sistema (" + Platform.getJavaArch() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
						p11 = null;
					}
                }
                if (p11 != null && p11.isFile() && CertRequest.DEBUG) {
                    LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                }
                break;
            case MACOSX:
                // Same last-wins scan. When the eToken framework copy exists, it overrides the two
                // /usr/local/lib entries.
                for (final File name : P11_MACOS_PATHS) {
                    if (name.isFile()) {
                        p11 = name;
                        if (CertRequest.DEBUG) {
                            LOGGER.info("PKCS11 encontrado en " + p11.getAbsolutePath()); //$NON-NLS-1$
                        }
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Sistema operativo no soportado: " + Platform.getOS()); //$NON-NLS-1$
        }
        // Reached on Windows, Linux and macOS. It shows a localized error dialog (keys CardUtil.6
        // and CardUtil.7) with no parent component, then throws DriverNotFoundException carrying
        // the path tried, or "nulo".
        if (p11 == null || !p11.isFile()) {
        	AOUIFactory.showErrorMessage(null,
					CertRequestMessages.getString("CardUtil.6"),
					CertRequestMessages.getString("CardUtil.7"), JOptionPane.ERROR_MESSAGE, null); //$NON-NLS-1$ //$NON-NLS-2$
            throw new DriverNotFoundException("No se ha encontrado el controlador PKCS#11 de TUI en su localizacion por defecto: " + (p11 == null ? "nulo" : p11.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return p11.getAbsolutePath();
    }

    /** Identificador de modelo. */
    private static String cardModel = null;

    /** Indica si un ATR se corresponde con este modelo de tarjeta.
     * @param atrBytes ATR de la tarjeta.
     * @return <code>true</code> si el ATR se corresponde con el de una tarjeta TUI, <code>false</code> en caso contrario. */
    static boolean isTui(final byte[] atrBytes) {

        if (atrBytes == null) {
        	return false;
        }

        // Each candidate Atr is built with the same mask as its reference, so both sides of equals
        // are compared under identical masking.
        final Atr atrContact = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_CONTACT);
        // Checks run in a fixed order and the first match returns. Reordering them changes which
        // model name is recorded only if an ATR satisfies more than one masked reference.
        if (ATR_OPTELIO_R7_CONTACT.equals(atrContact)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 contact"); //$NON-NLS-1$
        	cardModel = "Optelio R7 contact"; //$NON-NLS-1$
        	return true;
        }

        final Atr atrContactlessA = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_CONTACTLESS_A);
        if (ATR_OPTELIO_R7_CONTACTLESS_A.equals(atrContactlessA)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 contactless"); //$NON-NLS-1$
        	cardModel = "Optelio R7 contactless"; //$NON-NLS-1$
        	return true;
        }

        // Records the same model string as the A variant, so getCardName cannot tell the two
        // contactless ATRs apart.
        final Atr atrContactlessB = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_CONTACTLESS_B);
        if (ATR_OPTELIO_R7_CONTACTLESS_B.equals(atrContactlessB)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 contactless"); //$NON-NLS-1$
        	cardModel = "Optelio R7 contactless"; //$NON-NLS-1$
        	return true;
        }

        final Atr atrWg10Contact = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACT);
        if (ATR_OPTELIO_R7_WITH_WG10_CONTACT.equals(atrWg10Contact)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 with WG10 contact"); //$NON-NLS-1$
        	cardModel = "Optelio R7 with WG10 contact"; //$NON-NLS-1$
        	return true;
        }

        final Atr atrWg10Contactless = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_WITH_WG10_CONTACTLESS);
        if (ATR_OPTELIO_R7_WITH_WG10_CONTACTLESS.equals(atrWg10Contactless)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 with WG10 contactless"); //$NON-NLS-1$
        	cardModel = "Optelio R7 with WG10 contactless"; //$NON-NLS-1$
        	return true;
        }

        final Atr atrWg102f10Contact = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACT);
        if (ATR_OPTELIO_R7_WITH_WG102F10_CONTACT.equals(atrWg102f10Contact)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 with WG10+2F10 contact"); //$NON-NLS-1$
        	cardModel = "Optelio R7 with WG10+2F10 contact"; //$NON-NLS-1$
        	return true;
        }

        final Atr atrWg102f10Contactless = new Atr(atrBytes, ATR_MASK_OPTELIO_R7_WITH_WG102F10_CONTACTLESS);
        if (ATR_OPTELIO_R7_WITH_WG102F10_CONTACTLESS.equals(atrWg102f10Contactless)) {
        	LOGGER.info("Detectada tarjeta Optelio R7 with WG10+2F10 contactless"); //$NON-NLS-1$
        	cardModel = "Optelio R7 with WG10+2F10 contactless"; //$NON-NLS-1$
        	return true;
        }

        // A non-matching ATR leaves cardModel as it was, so a model found by an earlier call still
        // appears in getCardName.
        return false;
    }

    /**
     * 64-bit DLL locations. Because of the last-wins scan, the plain Program Files entries take
     * priority over the (x86) entries when both exist.
     */
    private static final File[] P11_WIN64_PATHS = new File[] {
            new File("C:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS1164.dll"), //$NON-NLS-1$
            new File("C:\\Archivos de Programa (x86)\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS1164.dll"), //$NON-NLS-1$
            new File("C:\\Program Files\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS1164.dll"), //$NON-NLS-1$
            new File("C:\\Archivos de Programa\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS1164.dll") //$NON-NLS-1$
    };

    /**
     * 32-bit DLL locations. Under the same last-wins rule, the (x86) folders here override the
     * plain Program Files folders.
     */
    private static final File[] P11_WIN32_PATHS = new File[] {
            new File("C:\\Program Files\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS11.dll"), //$NON-NLS-1$
            new File("C:\\Archivos de Programa\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS11.dll"), //$NON-NLS-1$
            new File("C:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS11.dll"), //$NON-NLS-1$
            new File("C:\\Archivos de Programa (x86)\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS11.dll"), //$NON-NLS-1$
    };

    private static final File[] P11_MACOS_PATHS = new File[] {
            new File("/usr/local/lib/pkcs11/libIDPrimePKCS11.dylib"), //$NON-NLS-1$
            new File("/usr/local/lib/libIDPrimePKCS11.dylib"), //$NON-NLS-1$
            new File("/Library/Frameworks/eToken.framework/Versions/Current/libIDPrimePKCS11.dylib") //$NON-NLS-1$
    };

    /** Obtiene el nombre de la tarjeta TUI.
     * @return Nombre de la tarjeta, con el modelo si se ha detectado. */
    @Override
    String getCardName() {
        // Before any successful isTui call this gives "Tarjeta inteligente TUI". After a WG10
        // contact match it gives "Tarjeta inteligente TUI Optelio R7 with WG10 contact".
        return "Tarjeta inteligente TUI" + (cardModel != null ? " " + cardModel : ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** {@inheritDoc} */
    @Override
    protected String createPKCS11ConfigFile(final String keyId) throws IOException {

        if (CertRequest.DEBUG) {
            LOGGER.info("Utilizando el fichero de configuracion de PKCS#11 para tarjetas TUI"); //$NON-NLS-1$
        }

        // Any IOException or DriverNotFoundException from the library search propagates to the
        // caller unchanged.
        final String libPath = getPkcs11LibPath();
        if (libPath == null) {
            throw new IllegalArgumentException("No se ha podido localizar la biblioteca PKCS#11"); //$NON-NLS-1$
        }
        // Rechecks existence just before writing the path into the configuration.
        if (!new File(libPath).isFile()) {
            throw new IOException("La biblioteca '" + libPath + "' no existe"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // Provider name derived from the file name. For example, "IDPrimePKCS1164.dll" becomes
        // "IDPrimePKCS1164_dll", and spaces also become underscores. The parenthesis test below is
        // met by paths from the (x86) folders in both Windows lists, which then go through
        // getShort.
        final String libName = new File(libPath).getName().replace('.', '_').replace(' ', '_');

        // Configuracion del proveedor PKCS#11
        final StringBuilder config = new StringBuilder();

        // Si la ruta contiene parentesis se usa su forma corta
        config.append("library=") //$NON-NLS-1$
                .append(
                        libPath.contains(")") || libPath.contains("(") ? getShort(libPath) : libPath) //$NON-NLS-1$ //$NON-NLS-2$
                .append("\r\n") //$NON-NLS-1$
                .append("name=") //$NON-NLS-1$
                .append(libName != null ? libName : "GEMALTO-TUI") //$NON-NLS-1$
                .append("\r\nshowInfo=true\r\n"); //$NON-NLS-1$
        // Disables the CKM_SHA1_RSA_PKCS mechanism for this provider.
        config.append("disabledMechanisms = { CKM_SHA1_RSA_PKCS }\r\n"); //$NON-NLS-1$
        // Applies to every object: created objects are token objects and marked modifiable (see
        // the line after next).
        config.append("attributes(*,*,*) = { CKA_TOKEN = true }\r\n"); //$NON-NLS-1$
        // Private keys are stored with CKA_PRIVATE true and public keys with CKA_PRIVATE false.
        config.append("attributes(*,CKO_PRIVATE_KEY,*) = { CKA_PRIVATE = true }\r\n"); //$NON-NLS-1$
        config.append("attributes(*,CKO_PUBLIC_KEY,*) = { CKA_PRIVATE = false }\r\n"); //$NON-NLS-1$
        config.append("attributes(*,*,*) = { CKA_MODIFIABLE = true }\r\n"); //$NON-NLS-1$
        // keyId is appended after the "0h" prefix without any check, so it must already be hex
        // digits. For example, keyId "0A1B" produces "CKA_ID = 0h0A1B" on every generated object.
        config.append("attributes(generate,*,*) = { CKA_ID = 0h").append(keyId).append(" }\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

        // The full configuration, including the key id, is logged at info level whether or not
        // DEBUG is on.
        LOGGER.info("Creada configuracion PKCS#11:\r\n" + config.toString()); //$NON-NLS-1$
        // Returns the configuration text itself; nothing is written to disk here despite the
        // method name.
        return config.toString();
    }
}
