package branobex.connector.sm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import connector.common.logging.Untraced;

/**
 * DES / triple DES encryption of the message bodies exchanged with the agent (Encryption "E" = DES,
 * "T" = TDES). ConnectSM encrypts the body from b[33] on (everything after the clear 33-byte
 * header) and decrypts the same part of a reply; the agent side uses this class the same way.
 *
 * <p><b>Key file</b> (EncryptionKeyFileName): ASCII text. White space (blanks, line breaks) is
 * ignored anywhere. It holds a 4-digit decimal key count N (0001..9999) followed by N DES keys of
 * 16 hex digits each (8 bytes; the DES parity bits are not checked), and nothing else. Example:
 * <pre>
 * 0003
 * 0123456789ABCDEF
 * FEDCBA9876543210
 * 89ABCDEF01234567
 * </pre>
 *
 * <p><b>Key selection</b>: the session key depends only on the SIID (9 decimal digits, b[1..9] of
 * every message) and the key file: k = SIID mod N. DES uses key k; TDES uses DESede (EDE) with the
 * keys k, k+1, k+2 (mod N, so a file with 1 or 2 keys gives single-DES strength).
 *
 * <p><b>Encrypted bytes</b>: {@code IV(8) || CBC_K,IV( CHECK(8) || DATA || PAD )}, where IV is 8
 * random bytes sent in the clear, CHECK the first 8 bytes of SHA-256(DATA), PAD the PKCS#5 padding
 * (1 to 8 bytes, each holding the pad length) and CBC the cipher block chaining over the DES or
 * DESede block cipher. An encrypted body is thus 17 to 24 bytes longer than the clear one and
 * always a multiple of 8 bytes, at least 24. Decryption checks the length, the padding and CHECK;
 * a wrong key (or corrupted data) gives an empty array, never garbage.
 *
 * <p>The encrypted bytes are binary. ConnectSM copies them as byte[] on both paths (Send builds
 * the frame from byte arrays; GetDecryptedMsg hands the raw body bytes from b[33] on), so no
 * character set conversion touches them and no text armour is needed.
 *
 * <p>Key lists are cached per key file (reloaded when the file changes) and session keys per SIID;
 * ConnectSM releases a session key with removeKeyFromMap when it sends the session's FF.
 */
@Untraced
public class SMEncrypt {

	private static final Log log = LogFactory.getLog(SMEncrypt.class);

	/** Above this many cached session keys the cache is emptied (they are derived again). */
	private static final int MAX_SESSION_KEYS = 10000;

	/** Key lists by key file name. */
	private static final Map<String, ENC_KEYS_rec_typ> m_keyListMap = new ConcurrentHashMap<String, ENC_KEYS_rec_typ>();
	/** Modification time and length of each key file when it was read, by key file name. */
	private static final Map<String, String> m_keyFileStampMap = new ConcurrentHashMap<String, String>();
	/** Session keys by SIID. */
	private static final Map<String, ENC_SYNC_DTLS_rec_typ> m_sessionKeyMap = new ConcurrentHashMap<String, ENC_SYNC_DTLS_rec_typ>();

	private static final SecureRandom m_random = new SecureRandom();

	private final String m_desKeyFileName;

	/**
	 * Object that can only release session keys (removeKeyFromMap).
	 */
	public SMEncrypt() {
		this(null);
	}

	/**
	 * @param desKeyFileName the key file whose keys this object uses
	 */
	public SMEncrypt(String desKeyFileName) {
		m_desKeyFileName = desKeyFileName;
	}

	/**
	 * Returns the keys of the key file, read once and cached until the file changes.
	 *
	 * @return the key list, or null when the file cannot be read or is not in the key file format
	 * @throws FileNotFoundException
	 *             if no file name is given or the file does not exist
	 */
	public ENC_KEYS_rec_typ getDesKeyListFromMap(String file) throws FileNotFoundException {
		long ThreadId = Thread.currentThread().getId();
		if (file == null || file.trim().length() == 0) {
			throw new FileNotFoundException("Encryption key file name is not set");
		}
		File keyFile = new File(file);
		if (!keyFile.isFile()) {
			throw new FileNotFoundException(file + " (key file not found)");
		}
		String stamp = keyFile.lastModified() + ":" + keyFile.length();
		ENC_KEYS_rec_typ keys = m_keyListMap.get(file);
		if (keys != null && stamp.equals(m_keyFileStampMap.get(file))) {
			return keys;
		}

		String content;
		try {
			content = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_IO_READ_ERR
						+ ": cannot read key file " + file + ": " + e.getMessage(), e);
			return null;
		}
		keys = parseKeyFile(content);
		if (keys == null) {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_FILE_CORRUPT
						+ ": key file " + file + " must hold a " + EncConstants.ENC_NUM_KEYS_STR_LEN
						+ "-digit key count followed by that many keys of "
						+ EncConstants.ENC_HEX_DES_KEY_LEN + " hex digits");
			return null;
		}
		m_keyListMap.put(file, keys);
		m_keyFileStampMap.put(file, stamp);
		// Session keys taken from the old content of this file are no longer valid.
		m_sessionKeyMap.values().removeIf(k -> k.name != null && file.equals(new String(k.name)));
		return keys;
	}

	/**
	 * Returns the session key for the SIID, taken from the key list (see the class comment for the
	 * selection rule). The key does not depend on the character set, so encoding is not used.
	 *
	 * @return the session key, or null when the SIID is not a decimal number or there are no keys
	 */
	public ENC_SYNC_DTLS_rec_typ getKeyFromMap(String SIID, ENC_KEYS_rec_typ keyList, String encoding) {
		long ThreadId = Thread.currentThread().getId();
		if (SIID == null || keyList == null || keyList.num_keys < EncConstants.ENC_DES_MIN_KEYS
				|| keyList.des_key == null || keyList.des_key.length < keyList.num_keys) {
			return null;
		}
		ENC_SYNC_DTLS_rec_typ key = m_sessionKeyMap.get(SIID);
		if (key != null && key.name != null && new String(key.name).equals(m_desKeyFileName)) {
			return key;
		}

		if (SIID.length() == 0 || SIID.length() > 18 || !SIID.chars().allMatch(c -> c >= '0' && c <= '9')) {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " SIID [" + SIID + "] is not a decimal number");
			return null;
		}
		long siid = Long.parseLong(SIID);
		int kid = (int) (siid % keyList.num_keys);

		key = new ENC_SYNC_DTLS_rec_typ();
		key.kid = kid;
		key.session_id = (int) siid;
		key.active = true;
		key.internal_key = false;
		key.name = m_desKeyFileName == null ? null : m_desKeyFileName.toCharArray();
		// key_data holds the three DES keys k, k+1, k+2; DES uses the first one only.
		for (int n = 0; n < 3; n++) {
			int[] desKey = keyList.des_key[(kid + n) % keyList.num_keys];
			for (int i = 0; i < EncConstants.ENC_DES_KEY_LEN; i++) {
				key.key_data[n * EncConstants.ENC_DES_KEY_LEN + i] = (byte) desKey[i];
			}
		}
		if (m_sessionKeyMap.size() >= MAX_SESSION_KEYS) {
			m_sessionKeyMap.clear();
		}
		m_sessionKeyMap.put(SIID, key);
		return key;
	}

	/**
	 * Encrypts data with the session key (format in the class comment).
	 *
	 * @return the encrypted bytes, or null on failure (no data or key, unsupported algorithm)
	 */
	public byte[] EncryptString(byte[] data, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM algorithm) {
		long ThreadId = Thread.currentThread().getId();
		if (data == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = blockCipher(key, algorithm, Cipher.ENCRYPT_MODE);
			if (cipher == null) {
				return null;
			}
			int padLen = EncConstants.ENC_BUFLEN_SIZE
					- ((EncConstants.CHECKSUM_LEN + data.length) % EncConstants.ENC_BUFLEN_SIZE);
			byte[] clear = new byte[EncConstants.CHECKSUM_LEN + data.length + padLen];
			System.arraycopy(checksum(data), 0, clear, 0, EncConstants.CHECKSUM_LEN);
			System.arraycopy(data, 0, clear, EncConstants.CHECKSUM_LEN, data.length);
			Arrays.fill(clear, EncConstants.CHECKSUM_LEN + data.length, clear.length, (byte) padLen);

			byte[] out = new byte[EncConstants.ENC_BUFLEN_SIZE + clear.length];
			byte[] iv = new byte[EncConstants.ENC_BUFLEN_SIZE];
			m_random.nextBytes(iv);
			System.arraycopy(iv, 0, out, 0, iv.length);
			chain(cipher, iv, clear, out, iv.length, true);
			return out;
		} catch (GeneralSecurityException e) {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL
						+ ": encryption failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Decrypts data produced by EncryptString with the same session key and algorithm.
	 *
	 * @return the clear bytes; an empty array when the data is corrupted or the key is wrong; null
	 *         on other failures (no data or key, unsupported algorithm)
	 */
	public byte[] DecryptString(byte[] data, ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM algorithm) {
		long ThreadId = Thread.currentThread().getId();
		if (data == null || key == null) {
			return null;
		}
		int blockLen = EncConstants.ENC_BUFLEN_SIZE;
		try {
			Cipher cipher = blockCipher(key, algorithm, Cipher.DECRYPT_MODE);
			if (cipher == null) {
				return null;
			}
			if (data.length < blockLen + EncConstants.CHECKSUM_LEN + blockLen || data.length % blockLen != 0) {
				if (log.isErrorEnabled())
					log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_DECR_AUTH_FAIL
							+ ": encrypted data has an invalid length " + data.length);
				return new byte[0];
			}
			byte[] clear = new byte[data.length - blockLen];
			chain(cipher, Arrays.copyOfRange(data, 0, blockLen), Arrays.copyOfRange(data, blockLen, data.length),
					clear, 0, false);

			int padLen = clear[clear.length - 1] & 0xff;
			boolean valid = padLen >= 1 && padLen <= blockLen;
			for (int i = clear.length - padLen; valid && i < clear.length; i++) {
				valid = (clear[i] & 0xff) == padLen;
			}
			byte[] result = null;
			if (valid) {
				result = Arrays.copyOfRange(clear, EncConstants.CHECKSUM_LEN, clear.length - padLen);
				valid = MessageDigest.isEqual(checksum(result),
						Arrays.copyOfRange(clear, 0, EncConstants.CHECKSUM_LEN));
			}
			if (!valid) {
				if (log.isErrorEnabled())
					log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_DECR_INVL_KEY
							+ ": check value mismatch, the data is corrupted or was encrypted with another key");
				return new byte[0];
			}
			return result;
		} catch (GeneralSecurityException e) {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " " + EncConstants.ENC_ERR_CODE_typ.ENC_FUNC_FAIL
						+ ": decryption failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Releases the session key of the SIID.
	 *
	 * @return true if a key was held for the SIID, false if there was none
	 */
	public boolean removeKeyFromMap(String SIID) {
		return SIID != null && m_sessionKeyMap.remove(SIID) != null;
	}

	/**
	 * Parses the key file text; null when it is not in the key file format.
	 */
	private static ENC_KEYS_rec_typ parseKeyFile(String content) {
		String text = content.replaceAll("\\s+", "");
		int countLen = EncConstants.ENC_NUM_KEYS_STR_LEN;
		int hexLen = EncConstants.ENC_HEX_DES_KEY_LEN;
		if (text.length() < countLen || !text.substring(0, countLen).chars().allMatch(c -> c >= '0' && c <= '9')) {
			return null;
		}
		int numKeys = Integer.parseInt(text.substring(0, countLen));
		if (numKeys < EncConstants.ENC_DES_MIN_KEYS || numKeys > EncConstants.ENC_DES_MAX_KEYS
				|| text.length() != countLen + numKeys * hexLen) {
			return null;
		}
		ENC_KEYS_rec_typ keys = new ENC_KEYS_rec_typ(numKeys);
		for (int k = 0; k < numKeys; k++) {
			for (int i = 0; i < EncConstants.ENC_DES_KEY_LEN; i++) {
				int pos = countLen + k * hexLen + 2 * i;
				int hi = Character.digit(text.charAt(pos), 16);
				int lo = Character.digit(text.charAt(pos + 1), 16);
				if (hi < 0 || lo < 0) {
					return null;
				}
				keys.des_key[k][i] = (hi << 4) | lo;
			}
		}
		return keys;
	}

	/**
	 * The raw DES (ENC_DES) or DESede (ENC_TDES) block cipher for the session key; null for any
	 * other algorithm.
	 */
	private static Cipher blockCipher(ENC_SYNC_DTLS_rec_typ key, EncConstants.ENC_ENCR_ALGRTM algorithm, int mode)
			throws GeneralSecurityException {
		Cipher cipher;
		if (algorithm == EncConstants.ENC_ENCR_ALGRTM.ENC_DES) {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key.key_data, 0, EncConstants.ENC_DES_KEY_LEN, "DES"));
		} else if (algorithm == EncConstants.ENC_ENCR_ALGRTM.ENC_TDES) {
			cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key.key_data, 0, 3 * EncConstants.ENC_DES_KEY_LEN, "DESede"));
		} else {
			if (log.isErrorEnabled())
				log.error("ThreadId: " + Thread.currentThread().getId() + " Unsupported encryption algorithm "
						+ algorithm);
			return null;
		}
		return cipher;
	}

	/**
	 * Cipher block chaining over the block cipher. The chaining record holds the block being
	 * processed (i0) and the feedback block, i.e. the previous encrypted block (o0).
	 *
	 * @param in
	 *            input, a multiple of 8 bytes
	 * @param out
	 *            receives in.length bytes from outOffset on
	 */
	private static void chain(Cipher cipher, byte[] iv, byte[] in, byte[] out, int outOffset, boolean encrypt)
			throws GeneralSecurityException {
		int blockLen = EncConstants.ENC_BUFLEN_SIZE;
		CCFBCHN chn = new CCFBCHN();
		for (int j = 0; j < blockLen; j++) {
			chn.o0[j] = iv[j] & 0xff;
		}
		byte[] block = new byte[blockLen];
		byte[] result = new byte[blockLen];
		for (int off = 0; off < in.length; off += blockLen) {
			for (int j = 0; j < blockLen; j++) {
				chn.i0[j] = in[off + j] & 0xff;
			}
			if (encrypt) {
				for (int j = 0; j < blockLen; j++) {
					block[j] = (byte) (chn.i0[j] ^ chn.o0[j]);
				}
				cipher.doFinal(block, 0, blockLen, result, 0);
				for (int j = 0; j < blockLen; j++) {
					out[outOffset + off + j] = result[j];
					chn.o0[j] = result[j] & 0xff;
				}
			} else {
				for (int j = 0; j < blockLen; j++) {
					block[j] = (byte) chn.i0[j];
				}
				cipher.doFinal(block, 0, blockLen, result, 0);
				for (int j = 0; j < blockLen; j++) {
					out[outOffset + off + j] = (byte) (result[j] ^ chn.o0[j]);
					chn.o0[j] = chn.i0[j];
				}
			}
		}
	}

	/** The first CHECKSUM_LEN bytes of the SHA-256 digest of data. */
	private static byte[] checksum(byte[] data) throws GeneralSecurityException {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(data), EncConstants.CHECKSUM_LEN);
	}
}
