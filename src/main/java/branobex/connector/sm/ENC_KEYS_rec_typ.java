package branobex.connector.sm;

import connector.common.logging.Untraced;

/**
 * Structure that contains the number of key and the actual des keys.
 * 
 */

@Untraced
public class ENC_KEYS_rec_typ {

	int num_keys;
	int[][] des_key;

	/**
	 * Constructor for ENC_KEYS_rec_typ.
	 */
	public ENC_KEYS_rec_typ() {
		super();
	}

	/**
	 * Constructor for ENC_KEYS_rec_typ.
	 */
	public ENC_KEYS_rec_typ(int numOfKeys) {
		super();
		num_keys = numOfKeys;
		des_key = new int[numOfKeys][EncConstants.ENC_DES_KEY_LEN];
	}

	/**
	 * This function is used to initialize the array that holds the des keys
	 */
	public void initializeKeyHolder(int numOfKeys) {
		num_keys = numOfKeys;
		des_key = new int[numOfKeys][EncConstants.ENC_DES_KEY_LEN];
	}

};
