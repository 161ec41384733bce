package branobex.connector.sm;

import connector.common.logging.Untraced;

/**
 * Holds the input and output blocks used by a chaining step.
 */

@Untraced
class CCFBCHN {
	int i0[] = new int[8];
	int o0[] = new int[8];

	/**
	 * Constructor for class CCFBCHN.
	 */
	public CCFBCHN() {
		super();
	}
}
