/*
 * Holds three eight-element int arrays, allocated on construction, and the int field lentail.
 */
package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
class STRCHN {
	public STRCHN() {
		this.i0 = new int[8];
		this.o0 = new int[8];
		this.fh2 = new int[8];
	}

	int[] i0;
	int[] o0;
	int[] fh2;
	int lentail;
}
