/*
 * Pairs an EncConstants error code with message text, which getErrorMsg returns.
 */
package branobex.connector.sm;

import connector.common.logging.Untraced;

@Untraced
public class ENC_ERR_rec_typ {
	public EncConstants.ENC_ERR_CODE_typ err_code;
	public String err_msg;

	public String getErrorMsg() {
		return err_msg;
	}	
}
