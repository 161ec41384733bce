/*
 * Holds two FPCHN objects made on construction, an eight-element tail array and lentail.
 */
package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
class STRFP {
	public STRFP() {
		this.cc1 = new FPCHN();
		this.cc2 = new FPCHN();
	}

	FPCHN cc1;
	FPCHN cc2;
	int[] tail = new int[8];
	int lentail;
}
