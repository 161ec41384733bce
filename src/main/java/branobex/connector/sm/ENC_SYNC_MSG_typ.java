package branobex.connector.sm;

/***
 * 
 * This message holds the synchronization message that is passed between the
 * two sides of the connection
 * 
 * 
 */

public class ENC_SYNC_MSG_typ {

	/***
	 * Types of Synchronizations messages that are sent over the private link
	 * between the host and gtw
	 */
	EncConstants.ENC_MSG_TYPE_typ msg_type;
	int session_id;
	boolean active;
	boolean is_des;
	byte[] ar_msg = new byte[EncConstants.ENC_AR_MSG_LEN];

	public ENC_SYNC_MSG_typ() {
		super();
	}
}
