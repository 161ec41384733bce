package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
public class EncConstants {

	// BUFFER CONSTANTS
	final static int ENC_KEY_DATA_LEN = 512;
	final static int ENC_SYNC_MSG_LEN = 300;
	final static int ENC_ERR_TXT_LEN = 500;
	final static int ENC_ADD_MSG_LEN = 4;
	final static int ENC_STRNG_RNDBUF_SIZE = 16;
	final static int ENC_MIN_RAND_BUF_LEN = 1000;
	final static int ENC_MAX_RAND_BUF_LEN = 3000;
	final static int ENC_AR_MSG_LEN = 256;

	// DES CONSTANTS
	final static int ENC_DES_MAX_KEYS = 9999;
	final static int ENC_DES_MIN_KEYS = 1;
	final static int ENC_HEX_DES_KEY_LEN = 16; /* Length of key in hex */

	final static int ENC_NUM_KEYS_STR_LEN = 4;

	final static int ENC_DES_KEY_LEN = 8; /* Length of DES key */
	final static int ENC_BUFLEN_SIZE = 8;
	final static int CHECKSUM_LEN = 8;

	/**
	 * ESA Gateway Return Code Status
	 */
	static final int ESA_OK = 0; /*
	 * no error, good response from all
	 * gateways
	 */
	static final int ESA_SKIP = 1; /*
	 * gateway output file exists when
	 * mOverwrite=false
	 */
	static final int ESA_WARN = 2; /*
	 * gateway slice request missing output
	 * for 1 gateway
	 */
	static final int ESA_ERR = 3;
	static final int ESA_FATAL = 4; /*
	 * unusual error return code or no
	 * response
	 */

	/***
	 * Enum for ENC_PLATFORM_TYPE
	 */
	enum ENC_plat_typ {
		/**
		 * the calling program is the gateway
		 */
		ENC_GTW,
		/**
		 * the calling program is the Host Connector
		 */
		ENC_HOST,
		/**
		 * the calling program is the Generic UNIX Connector
		 */
		ENC_GUI
	};

	enum ENC_LOCAL_REMOTE {
		ENC_LOCAL,
		ENC_REMOTE
	};

	/**
	 * ENCRYPTION_ALGORITHMS
	 */

	enum ENC_ENCR_ALGRTM {
		ENC_DES,
		ENC_SMALLBUFF,
		ENC_TDES;

		public static ENC_ENCR_ALGRTM encTypeFromInt(int ordinal) {
			for (ENC_ENCR_ALGRTM val : ENC_ENCR_ALGRTM.values()) {
				if (val.ordinal() == ordinal) {
					return val;
				}
			}
			return ENC_DES;
		}
	};

	enum ENC_CRYPT_ACTION_typ {
		ENC_ENCRYPT,
		ENC_DECRYPT
	};

	// enum for Send Buffer, used in synchronization

	enum ENC_SYNC_SND_typ {
		ENC_NO_SEND_BUFF,
		/**
		 * Send data in the sync buffer
		 */
		ENC_SEND_BUFF
	};

	/**
	 * Represents the status of the synchronization
	 */
	enum ENC_SYNC_STT_typ {
		ENC_NOT_SYNCED,
		/**
		 * The Endpoints are synchronized
		 */
		ENC_SYNCED
	};

	/**
	 * This enum defines the types of error code conditions
	 */
	enum ENC_ERR_CODE_typ {
		ENC_OK,
		ENC_FUNC_FAIL,
		/**
		 * Input/Output open error
		 */
		ENC_IO_OPEN_ERR,
		/**
		 * Input/Output read error
		 */
		ENC_IO_READ_ERR,
		/**
		 * Input/Output Write error
		 */
		ENC_IO_WRITE_ERR,
		/**
		 * Decryption authentication failed
		 */
		ENC_DECR_AUTH_FAIL,
		/**
		 * Decryption with invalid key
		 */
		ENC_DECR_INVL_KEY,
		ENC_IN_SYNC,
		/**
		 * Memory Allocation failed
		 */
		ENC_MALLOC_FAIL,
		/**
		 * InitKX failed
		 */
		ENC_INITKX_FAIL,
		/**
		 * Message type do not match
		 */
		ENC_MSGTYP_MSMTCH,
		/**
		 * There is active_attr mismatch
		 */
		ENC_ACTIVE_MSMTCH,
		/**
		 * Key type mismatch
		 */
		ENC_KEYTYP_MSMTCH,
		/**
		 * Phase between protocol restart and between user message and key exchange
		 */
		ENC_SYNC_ABORT,
		/**
		 * Phase between protocol restart and between initkx and user message
		 */
		ENC_PRTCL_RSTRT,
		/**
		 * Key already set
		 */
		ENC_KEYSET,
		/**
		 * file corruption
		 */
		ENC_FILE_CORRUPT,
		/**
		 * Output buffer size is less than decrypted buffer
		 */
		ENC_OUTBUF_SMALL,
		/**
		 * No small buffer for decrypt
		 */
		ENC_DECR_NOSMALLBUF,
		/**
		 * User wants back the orig message
		 */
		ENC_DECR_ORIGLEN
	};

	/**
	 * Message Type
	 * 
	 */
	enum ENC_MSG_TYPE_typ {
		ENC_NONE,
		/**
		 * The first Synchronization Message
		 */
		ENC_MSG1,
		/**
		 * The second Synchronization Message
		 */
		ENC_MSG2,
		/**
		 * The third Synchronization Message
		 */
		ENC_MSG3,
		/**
		 * The Fourth Synchronization Message
		 */
		ENC_MSG4,
		/**
		 * Restart of Protocol
		 */
		ENC_MSG_RESTART,
		/**
		 * Connection is synchronized
		 */
		ENC_MSG_SYNCED
	};
}
