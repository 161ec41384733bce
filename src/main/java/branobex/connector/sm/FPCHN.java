package branobex.connector.sm;

import connector.common.logging.Untraced;

/**
 * Holds the input and output blocks of one chain of a stream chaining record (STRFP).
 */

@Untraced
class FPCHN {
	int i0[] = new int[8];
	int o0[] = new int[8];

	/**
	 * Constructor for class FPCHN.
	 */
	public FPCHN() {
		super();
	}
}
