/*
 * Stand-in for the mainframe security agent's message encryption (Encryption T = TDES, E = DES): the agent
 * decrypts b[33..] of a request and encrypts b[33..] of a reply with the project's own SMEncrypt, keyed by the
 * SIID from the key file given with --keyfile (the same file as the connector's EncryptionKeyFileName).
 */
package standin.agent;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.security.GeneralSecurityException;

import branobex.connector.sm.ENC_KEYS_rec_typ;
import branobex.connector.sm.ENC_SYNC_DTLS_rec_typ;
import branobex.connector.sm.SMEncrypt;

/** Registers the FrameCipher that does the agent's side of Encryption T / E. */
public final class CryptoHandlers {

    private CryptoHandlers() {
    }

    public static void register() {
        AgentServer.setCipherFactory(SMEncryptCipher::new);
    }

    /** SMEncrypt over one key file. */
    static final class SMEncryptCipher implements FrameCipher {

        // SMEncrypt takes its algorithm as EncConstants.ENC_ENCR_ALGRTM, an enum that is package-private to
        // branobex.connector.sm; the agent reaches it (and the two methods taking it) through reflection.
        private static final Class<?> ALG;
        private static final Method ENCRYPT;
        private static final Method DECRYPT;
        static {
            try {
                ALG = Class.forName("branobex.connector.sm.EncConstants$ENC_ENCR_ALGRTM");
                ENCRYPT = SMEncrypt.class.getMethod("EncryptString", byte[].class, ENC_SYNC_DTLS_rec_typ.class, ALG);
                DECRYPT = SMEncrypt.class.getMethod("DecryptString", byte[].class, ENC_SYNC_DTLS_rec_typ.class, ALG);
            } catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        private final String keyFile;

        SMEncryptCipher(Path keyFile) {
            this.keyFile = keyFile.toString();
            try {
                keys(); // refuse to start with a missing or malformed key file
            } catch (Exception e) {
                throw new IllegalArgumentException("--keyfile " + keyFile + ": " + e.getMessage(), e);
            }
        }

        @Override
        public byte[] decrypt(char alg, String siid, byte[] data) throws Exception {
            byte[] clear = (byte[]) DECRYPT.invoke(new SMEncrypt(keyFile), data, key(siid), algorithm(alg));
            if (clear == null || clear.length == 0) {
                throw new GeneralSecurityException("the data cannot be decrypted with the key of SIID " + siid
                        + " (wrong key file or corrupted data)");
            }
            return clear;
        }

        @Override
        public byte[] encrypt(char alg, String siid, byte[] data) throws Exception {
            byte[] enc = (byte[]) ENCRYPT.invoke(new SMEncrypt(keyFile), data, key(siid), algorithm(alg));
            if (enc == null) {
                throw new GeneralSecurityException("encryption failed for SIID " + siid);
            }
            return enc;
        }

        private ENC_KEYS_rec_typ keys() throws FileNotFoundException {
            ENC_KEYS_rec_typ keys = new SMEncrypt(keyFile).getDesKeyListFromMap(keyFile);
            if (keys == null) {
                throw new FileNotFoundException(keyFile + " is not a readable key file");
            }
            return keys;
        }

        private ENC_SYNC_DTLS_rec_typ key(String siid) throws Exception {
            ENC_SYNC_DTLS_rec_typ key = new SMEncrypt(keyFile).getKeyFromMap(siid, keys(), null);
            if (key == null) {
                throw new GeneralSecurityException("no key for SIID " + siid + " in " + keyFile);
            }
            return key;
        }

        /** 'E' = DES, 'T' = TDES, as ConnectSM.Send maps them (encType 0 / 2). */
        private static Object algorithm(char alg) throws GeneralSecurityException {
            String name = alg == 'E' ? "ENC_DES" : alg == 'T' ? "ENC_TDES" : null;
            for (Object c : ALG.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(name)) {
                    return c;
                }
            }
            throw new GeneralSecurityException("unsupported encryption " + alg);
        }
    }
}
