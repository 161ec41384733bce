/*
 * Drives download sessions against a remote endpoint over a ConnectSM link and turns the replies
 * into attribute maps for accounts, groups, connections, resources and access entries. Every
 * request is a text header wrapped as "a " plus the header length in hex at width 8. The header
 * holds a command letter, the session id, count at width 6, fixed routing fields, then T or L with
 * the encryption type and a two-letter code. download or downloadResourceAndAce opens a session.
 * downloadNext or downloadNextResourceAndAce then read it, and DownloadEnd closes it and sets
 * complete to 1. listKeywords, groupConnections, count, complete and the open connection run are
 * instance state shared by these calls, so one session's calls must go through one instance in
 * order. setScope and getConnections run separate exchanges with their own session ids and
 * counters.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * One instance carries one session: its id, its rising command counter, the completion flag and
 * the parse state that survives between block reads. The type given to the constructor, not the
 * type argument of download, decides which aggregation digit download sends.
 */
public class Download {

    private static Log 		log 					= null;
    /**
     * Result list shared by downloadNext and the resource branch of downloadNextResourceAndAce. It
     * is cleared at the start of each of those calls and then returned itself. A caller that keeps
     * the previous result therefore sees it emptied and refilled by the next call.
     */
    List<Map<String, Object>>	listKeywords;
	/**
	 * Maps a user id to the list of group names connected to it; parseResponseConnections fills
	 * it. downloadNext clears it on entry and copies each entry into listKeywords as a map with
	 * keys USER_ID and groups.
	 */
	Map<String, Object> 		groupConnections;
    /**
     * Session id generated once per instance and written into every header this instance sends.
     * The exceptions are setScope and getConnections, which generate their own ids and leave this
     * one alone.
     */
    String 				strSIID;	
    /**
     * Command sequence number written at width 6 into each header. It starts at 1 and is advanced
     * right after each header is built and after each start service. Every request of a session
     * therefore carries a new, higher value.
     */
    int 				count;
    /**
     * 0 while the session is open. DownloadEnd sets it to 1, and so do the error handlers when the
     * end was already sent or an SMException arrives. From then on downloadNext skips receiving
     * and downloadNextResourceAndAce returns an empty list at once.
     */
    int 				complete; // To check if download of data is complete
    Boolean 			hasMore;
    String	 			type;
 	/**
 	 * Paired with lastUserGroupList: both are null when no run is open and are set or cleared
 	 * together by parseResponseConnections and downloadNext.
 	 */
 	String 				lastProcessedUserId;
 	ArrayList<String> 	lastUserGroupList;
    int 				blockSize;
    /**
     * Fallback UID layout for getMaskPermissionDetail when UIDSTRUC is not configured. Each value
     * is three colon-separated integers: a field offset, an offset into the UID and a maximum
     * length. For example, LID 0:16:8 takes up to eight characters starting at UID position 16.
     */
    Map<String,String>	uidStructDefaultMap;
    /**
     * Expected LID length, 8 by default. getMaskPermissionDetail overwrites it from the LID-LENGTH
     * setting whenever that is set, and the new value stays for the rest of this instance's life.
     */
    int					nLIDLength;
	static {
	log = LogFactory.getLog(Download.class);
	}

    /**
     * In a fresh instance count is 1, so the first request sent after download's start service
     * carries sequence value 2.
     */
    Download(String type, int blockSize) {
		uidStructDefaultMap = new LinkedHashMap<String,String>();
    	listKeywords		= new ArrayList<Map<String, Object>>();
    	groupConnections  = new HashMap<String, Object>();
    	strSIID 			= SMConstants.GenerateSIID();
    	count 				= 1;
    	complete 			= 0;
    	hasMore 			= true;
    	this.type			= type;
    	this.blockSize		= blockSize;
 		lastProcessedUserId = null;
 		lastUserGroupList = null;
 		// Insertion order matters: the LinkedHashMap makes the default scan in
 		// getMaskPermissionDetail visit ROLE first and LID last, and that scan stops at LID.
 		uidStructDefaultMap.put("ROLE", "0:0:8");
 		uidStructDefaultMap.put("NCB-FUNC", "0:8:1");
 		uidStructDefaultMap.put("NCB-GROUP", "0:9:3");
 		uidStructDefaultMap.put("NCB-RES1", "0:12:1");
 		uidStructDefaultMap.put("NCB-RES2", "0:13:1");
 		uidStructDefaultMap.put("NCB-RES3", "0:14:1");
 		uidStructDefaultMap.put("NCB-RES4", "0:15:1");
 		uidStructDefaultMap.put("LID", "0:16:8");
 		nLIDLength=8;
    }
	
	/**
	 * This method sets the SM user scope to the accounts starting with the letters specified in accountStartsWithFilter attribute
	 * @param objConnectSM The SM connector object
	 * @param userFilter A list of account char sequences to match accounts against.
	 * @throws Exception If any errors occure
	 */
	void setUserScope (ConnectSM objConnectSM, List<String> userFilter) throws Exception {
		// Common header: command letter D, the session id, count at width 6, the fixed routing
		// fields, then T with the encryption type ahead of the code AY.
		StringBuffer strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
		count++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("SAILPOIN"); // User
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("AY");	// SET USER SCOPE
		// The entry count comes from the whole list, but null or empty entries below write no
		// segment. The count and the segments agree only when the list has no such entries;
		// download removes them before calling here.
		int nListSize = userFilter.size();
		strReqGenHeader.append(SMConstants.ConvertToHexString(nListSize, 3));
		StringBuffer scopeMsg = new StringBuffer();
		for (String filter:userFilter) {
			if(Util.isNotNullOrEmpty(filter)) {
				// Each filter becomes one segment: a hex length at width 4 that counts its own
				// four characters, the fixed nine characters, a hex filter length at width 3, and
				// the filter. For AB this gives 9 + 3 + 2 = 14 characters, plus 4 makes 18,
				// written at width 4.
				String strUserStartWith = SMConstants.ConvertToHexString(filter.length(), 3) + filter;
				StringBuffer oneMsg = new StringBuffer("000000001"); // Msg Len , Common(2) + specific(1) + no of consts or class count
				oneMsg.append(strUserStartWith);
				scopeMsg.append(SMConstants.ConvertToHexString(oneMsg.length()+4, 4) + oneMsg.toString());
			}
		}
		strReqGenHeader.append(scopeMsg);
		// Outer frame used for every request in this class: "a ", then the header length in hex at
		// width 8, then the header itself.
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)+strReqGenHeader;
		objConnectSM.Send(strReq);
		try {
			// Replies are read and dropped until one contains T, the encryption type and CC. If
			// that confirmation never comes, Receive keeps being called, so this method returns
			// only once the scope has been accepted.
			String strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
			while (!strResponse.contains(strExpectedConf)) {
				strResponse = objConnectSM.Receive();
			}
		} catch (Exception e) {
			// Passed up unchanged. When the call comes from download, its handler logs the
			// exception and sends DownloadEnd unless it is an SMException.
			throw e;
		}
	}
	
	/** This Method is to start the download of the data from the repository
	 *  for the given type (account, group, role or source).
	 */
	public void download(ConnectSM objConnectSM, String type, Application app) throws Exception {
		// Opens the session with command letter D. count is then advanced past the start service,
		// so the first PS request below carries the next number.
		SMConstants.sendStartService(objConnectSM, strSIID, "D", false); // DOWNLOAD START SERVICE
		count ++;
		try {
 			 // The CC reply to the start service is also the text that checkNewAgent inspects, so
 			 // the wait must finish before that check.
 			 String strResponse = objConnectSM.Receive();
			 String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
			 while (!strResponse.contains(strExpectedConf)) {
				strResponse = objConnectSM.Receive();
			 }
	
			 // Check the SM release version
			 if(!objConnectSM.disableOnePhaseAggregation) {
				 SMConstants.checkNewAgent(strResponse, objConnectSM);
			 }
			 
			StringBuffer strReqGenHeader = new StringBuffer("D"); // DOWNLOAD
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
			count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01"); // Repository
			strReqGenHeader.append("SAILPOIN"); // User
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// strGroupAttr is groups only for an account download whose schema defines a groups
			// attribute. It feeds the digit choice below, and downloadNext works out the same
			// value from its own arguments.
			String strGroupAttr="";
			if(type.equalsIgnoreCase("account") && app.getSchema("account").getAttributeDefinition("groups")!=null) {
				strGroupAttr="groups";
			}
			strReqGenHeader.append("PS");	// PROCESS
			Boolean isFilterEmpty = true;
			// Blank entries are removed in place before the flag is chosen. A filter list holding
			// only empty strings therefore behaves like no filter and sends the download-all flag
			// instead of the scope flag.
			List userFilter = app.getListAttributeValue("accountStartsWithFilter");
			if(!Util.isEmpty(userFilter)) {
				//Remove empty filter strings to avoid issues with downloading all accounts flag
				Iterator it = userFilter.iterator();
				while(it.hasNext()) {
					String filter = (String)it.next();
					if (Util.isNullOrEmpty(filter)) {
						it.remove();
					}
				}
			}
			if(!Util.isEmpty(userFilter)) {
				isFilterEmpty = false;
				strReqGenHeader.append("120000000000002"); // Start with download from scope
			} else {
				strReqGenHeader.append("120000000000001"); // Start with download all flag
			}
			
			// The digit comes from the type field set in the constructor, not from this method's
			// type parameter of the same name.
			appendAggregationTypeBit(strReqGenHeader, strGroupAttr, objConnectSM);
			
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
			objConnectSM.Send(strReq); // Process download command
			
			// The first PS request must be confirmed with CC before the scope request is sent,
			// because the scope exchange reads its own CC reply from the same link.
			strResponse = objConnectSM.Receive();
			strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of process

			while(!strResponse.contains(strExpectedConf)) {
				strResponse = objConnectSM.Receive();
			}
			
			// If custom filter is specified for aggregation, issue command to set SM Scope
			if(!isFilterEmpty) {
				// Filters are trimmed, uppercased and placed in encoded byte order before
				// setUserScope sends them; that request uses the next count value.
				sortFilterStrings(userFilter, objConnectSM.getEbcdicCharset());
				setUserScope(objConnectSM, userFilter);
			}
			
			// Second PS request with the same flag and digit as the first but the next count
			// value. No reply is awaited here; downloadNext reads the data blocks and sends their
			// confirmations.
			strReqGenHeader = new StringBuffer("D"); // DOWNLOAD
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
			count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01"); // Repository
			strReqGenHeader.append("SAILPOIN"); // User
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
	 		strReqGenHeader.append("PS"); // PROCESS
			if(!isFilterEmpty) {
				strReqGenHeader.append("120000000000002"); // Start with download from scope
			} else {
				strReqGenHeader.append("120000000000001"); // Start with download all flag
			}			
			appendAggregationTypeBit(strReqGenHeader, strGroupAttr, objConnectSM);
			
			strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
			objConnectSM.Send(strReq); // Process download command	
 		} catch(Exception e) {
 			// Any failure is logged and rethrown. For anything but an SMException, DownloadEnd is
 			// sent first, which also sets complete to 1, so later downloadNext calls do not wait
 			// for data.
 			if(log.isErrorEnabled()) {
 				log.error("Exception while download:"+e.getMessage(),e);
 			}
 			if (!(e instanceof SMException)) {
 				DownloadEnd(objConnectSM);
 			}
 			throw e;
 		}		
    }

	/**
	 * Sort the accounts filters before sending them to SM in the command to download all accounts.
	 * @param userFilter List of account filters to be sorted
	 * @param charsetName Encoding
	 */
	private void sortFilterStrings(List<String> userFilter, String charsetName) {
		// Each entry is trimmed and uppercased in place before sorting, so the sorted order
		// matches the strings actually sent. The comparator orders filters by their bytes in the
		// connection charset using ByteBuffer.compareTo, not by Java string order. Under a charset
		// that places digits after letters, A1 and AB may therefore come out in the opposite order
		// to String.compareTo.
		userFilter.replaceAll(s-> s.trim().toUpperCase());
		Charset ch = SMCommon.getCharacterSet(charsetName);
		Comparator<String> encComparator = (p,p1)-> ch.encode(p).compareTo(ch.encode(p1));
		Collections.sort(userFilter, encComparator);
	}

	/**
	 * Appends one digit chosen from the type field, compared case-insensitively. For an account
	 * download the digit is 5 only when groups is the group attribute and one-phase aggregation is
	 * disabled, otherwise 4. A type outside the four listed appends nothing, so the request then
	 * goes out without this digit.
	 */
	private void appendAggregationTypeBit(StringBuffer strReqGenHeader, String strGroupAttr, ConnectSM objConnectSM) {
		if (type.equalsIgnoreCase("account")) {
			if ("groups".equals(strGroupAttr) && objConnectSM.disableOnePhaseAggregation) {
				strReqGenHeader.append("5");// Download Fine Grained Permissions Without Account and group Aggregation
			}
			else { 
				strReqGenHeader.append("4"); // Download All Accounts
			}
		} else if (type.equalsIgnoreCase("group")) {
			strReqGenHeader.append("3"); // Download All Groups expect application groups
		} else if (type.equalsIgnoreCase("role")) {
			strReqGenHeader.append("6"); // Download All Group Connections
		} else if (type.equalsIgnoreCase("source")) {
			strReqGenHeader.append("7"); // Download All Data Source Connections
		}
	}

	/**
	 * Reads download messages block by block, confirms each block with CC and parses its entities
	 * into listKeywords. It returns as soon as one block yields any record. When the PF end code
	 * arrives it sends DownloadEnd, flushes the open connection run and returns what remains.
	 */
	public List<Map<String, Object>> downloadNext(ConnectSM objConnectSM, Schema schema, String objType, Application app) throws Exception {
		// Set once DownloadEnd goes out from inside a block or at the final PF check. The error
		// handlers read it so they do not send the end a second time.
		boolean endDownloadSent = false;
		List<String> packetList = null;
		String encoding = "";
		
		long ThreadId = Thread.currentThread().getId();
		// Both collections start empty on every call. The open run in lastProcessedUserId is
		// deliberately not touched, so a user's connections can continue across calls.
		listKeywords.clear();
		groupConnections.clear();
		try {
			StringBuffer responseBuffer = new StringBuffer();
			packetList = new ArrayList<String>();
			boolean sendConfirmation = true;

			// The data coming from the agent might be in a non-English language, so it is
			// decoded with the charset configured for the connection.
			encoding = objConnectSM.getEbcdicCharset();
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId +" Encoding: "+encoding);
			}
			String strGroupAttr="";
			if(objType.equalsIgnoreCase("account") && schema.getAttributeDefinition("groups")!=null) {
				strGroupAttr="groups";
			}

			Map<String, Object> mapKeywords = null;
			// Within a header, characters 29 to 32 hold the last-message flag, the encryption type
			// and the two-letter code. Comparing that slice with T, the encryption type and PF
			// therefore detects the end-of-download message.
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "PF"; // End of download of data
			String keepAlive = "KEEPALIVE_MESSAGE";
			
			// Once complete is 1 no message is read; only the open connection run is flushed and
			// returned below.
			if(complete==0) {
					// Each pass of the outer loop handles one block. It reads a first message,
					// then more until one is flagged T at position 29, then sends the confirmation
					// and parses the stored packets.
					String strResponse = objConnectSM.Receive();
					while (true) {
						// Keepalive messages are skipped before any substring is taken, because
						// the keepalive text is shorter than the 33-character header.
						while (strResponse.equalsIgnoreCase(keepAlive)) {
							strResponse = objConnectSM.Receive();
						}
						if(strResponse.substring(29, 33).equalsIgnoreCase(strExpectedConf)) {
							if (!endDownloadSent) {
								// For some cases in ascii mode it is possible that the download end 
								// might have already received before the download completes. so we
								// should not wait for end of messages to send download end in such
								// cases since client will not respond to download end if it has 
								// already ended.
								DownloadEnd(objConnectSM);	
							}
							break;
						}
						
						// Past the keep alive - let's process rec'd service string
						String header = strResponse.substring(0,33);
						if(log.isDebugEnabled())
							log.debug("header "+header);
						// AH messages carry nothing to collect and are dropped. SM messages hold
						// overflow text, which is appended to the last stored packet after
						// dropping their own header. Any other message starts a new packet. An SM
						// message arriving while no packet is stored makes get throw, and the
						// general handler then ends the download.
						if(strResponse.substring(29, 33).equalsIgnoreCase(strExpectedConf)
								|| strResponse.substring(31, 33).equalsIgnoreCase("AH")) {
							// Nothing to collect - these can be ignored in AllAccounts download
						} else if(strResponse.substring(31, 33).equalsIgnoreCase("SM")) {
							// Last message was a lenght overflow - so append this message to it
							String lastMsg = packetList.get(packetList.size()-1);
							String strLastCntdMsg = lastMsg.concat(strResponse.substring(33));
							if(log.isTraceEnabled()) {
								log.trace("SM received replacing last message to: "+strLastCntdMsg);
							}
							packetList.set(packetList.size()-1, strLastCntdMsg);
						} else {
							if(packetList.size()>1) {
								if(log.isTraceEnabled()) {
									log.trace("Last Complete msg: "+packetList.get(packetList.size()-1));
								}
							}
							if(log.isDebugEnabled())
								log.debug("Received new message. packetList.size() " + packetList.size());
							packetList.add(strResponse);
						}
						
						// Keep receiving until the last message of the block
						while(true){
							if(header.substring(29, 30).equals("T")) {
								break;									
							}
							strResponse = objConnectSM.Receive();
							while (strResponse.equalsIgnoreCase(keepAlive)) {
								strResponse = objConnectSM.Receive();
							}
							header = strResponse.substring(0,33);
							if(log.isTraceEnabled()) {
								log.trace("ThreadId: "+ThreadId+" header "+header);
							}
							// PF inside a block ends the session here. sendConfirmation becomes
							// false, so no CC follows, and the outer loop is left once the stored
							// packets are parsed.
							if(header.substring(29, 33).equalsIgnoreCase(strExpectedConf)) {
								sendConfirmation = false;
								if (log.isDebugEnabled()) {
									log.debug("ThreadId: "+ThreadId+" sending download end");
								}
								DownloadEnd(objConnectSM);	
								endDownloadSent = true;
								break;
							}
							else if ((header.substring(31, 33).equalsIgnoreCase("AH"))) {
								// Go get the next string - these can be ignored in AllAccounts download
							} else if(strResponse.substring(31, 33).equalsIgnoreCase("SM")) {
								// Last message was a lenght overflow - so append this message to it
								String lastMsg = packetList.get(packetList.size()-1);
								String strLastCntdMsg = lastMsg.concat(strResponse.substring(33));
								if(log.isTraceEnabled()) {
									log.trace("SM received replacing last message to: "+strLastCntdMsg);
								}
								packetList.set(packetList.size()-1, strLastCntdMsg);
							} else {
								if(packetList.size()>1)
									log.debug("Last Complete msg: "+packetList.get(packetList.size()-1));
								if(log.isDebugEnabled())
									log.debug("Received new message. packetList.size() " + packetList.size());
								packetList.add(strResponse);
							}
						}
						// Each block that did not end with PF is acknowledged with CC before its
						// packets are parsed.
						if(sendConfirmation) {
							log.debug("ThreadId: "+ThreadId+" Sending download confirmation");
							confirmDownload(objConnectSM);
						}
						// Each packet is its 33-character header, three more characters, then a
						// run of entities. Each entity begins with a hex length that covers its 25
						// leading characters plus its body.
						for (String strSinglePkt: packetList) {
							responseBuffer = new StringBuffer(strSinglePkt);
							if(log.isTraceEnabled()) {
								log.trace("ThreadId: "+ThreadId+" strSinglePkt "+strSinglePkt);
							}
							responseBuffer.delete(0, 33);
							header = strSinglePkt.substring(0, 33);
							responseBuffer.delete(0, 3);
							int entityLen=0;
							while(responseBuffer.length()>0) {
								// The length field is 5 hex digits when the application's recorded
								// version is at least agentVersionSupportMsgSize, otherwise 4. The
								// 25 leading characters removed next are the same in both cases.
								if(SMConstants.getAppAgentVersion(app.getName())>=SMConstants.agentVersionSupportMsgSize) {
 									entityLen =Integer.valueOf(responseBuffer.substring(0, 5),16);
								} else {
 									entityLen =Integer.valueOf(responseBuffer.substring(0, 4),16);
								}
								responseBuffer.delete(0, 25); // Entity Length + Conf type + Entity Verb
								
								// The body is cut in bytes of the connection encoding, and the
								// length is treated as a byte count. For a length of 0x40 = 64,
								// the next 39 bytes form the entity. The bytes after them are
								// decoded back into the buffer as the start of the next entity.
								byte[] tempBuf = responseBuffer.toString().getBytes(encoding);
								byte[] tmpArray = SMConstants.copyOfRange(tempBuf,0, entityLen-25);
								
								responseBuffer.delete(0, entityLen-25);
								String newStr = new String(SMConstants.copyOfRange(tempBuf,entityLen-25, tempBuf.length), encoding);  
								responseBuffer = new StringBuffer(newStr);
								
								// Dispatch is on the packet header's code plus the requested
								// object type. AB gives group records for group downloads, AA
								// gives accounts, and AC gives connections only when groups is the
								// group attribute. AI and AU give entitlement objects for any
								// type.
								if((header.substring(31, 33).equalsIgnoreCase("AB") && (objType.equalsIgnoreCase("group") || objType.equalsIgnoreCase("accountgroup")))) {
									mapKeywords		= SMCommon.parseResponseEntitlementObject(tmpArray, schema, app, encoding,0);
									String groupId = (String) mapKeywords.get(schema.getIdentityAttribute());
									listKeywords.add(mapKeywords);
		 							// With managePrivilegedAccess set, each group also yields
		 							// three records named SPECIAL., OPERATIONS. and AUDITOR.
		 							// followed by the group id. These match the names
		 							// parseConnectionAttributes builds for an account's
		 							// connections.
		 							boolean isManagePrivilegedAccess=app.getBooleanAttributeValue("managePrivilegedAccess");
		 							if(isManagePrivilegedAccess) {
		 								addDummyEntitlement(groupId, "SPECIAL");
		 								addDummyEntitlement(groupId, "OPERATIONS");
		 								addDummyEntitlement(groupId, "AUDITOR");
		 							}									 
								} else if((header.substring(31, 33).equalsIgnoreCase("AA") && (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup")))) {
									parseResponseUser(tmpArray, schema, app, encoding, strGroupAttr);
								}
								else if ((header.substring(31, 33).equalsIgnoreCase("AC") && (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup"))) && ("groups".equals(strGroupAttr))) {
									parseResponseConnections(tmpArray, encoding);
								}				
								else if((header.substring(31, 33).equalsIgnoreCase("AI") || header.substring(31, 33).equalsIgnoreCase("AU"))) {
									listKeywords.add(SMCommon.parseResponseEntitlementObject(tmpArray, schema, app, encoding,0));
								} else {
									// An unknown code stops the remaining entities of this packet
									// only; the other stored packets of the block are still
									// parsed.
									break;
								}
							}								
						}
						// Leaving here after an in-block PF reaches the code below with complete
						// already 1 from DownloadEnd, so the open run gets flushed.
						if(!sendConfirmation)
							break;
						// Stored packets are dropped before the next block so none is parsed
						// twice.
						packetList.clear();
						if(log.isTraceEnabled()) {
							log.trace("ThreadId: "+ThreadId+" listKeywords.size:"+listKeywords.size());
						}
						// A block that produced records is returned at once, with one connection
						// map per user appended after the other records. The run still open in
						// lastProcessedUserId stays pending for a later call.
						if(listKeywords.size() > 0 || groupConnections.size() > 0) {
							if(groupConnections.size()>0) {
								Set keySet = groupConnections.keySet();
								Iterator itr = keySet.iterator();
								while(itr.hasNext()) {
									String userId = (String)itr.next();
									List connList = (List)groupConnections.get(userId);
									Map userConnMap = new HashMap();
									userConnMap.put("USER_ID", userId);
									userConnMap.put("groups", connList);
									listKeywords.add(userConnMap);
								}
							}
							return listKeywords;
						} else {
							// The block produced nothing, so one more message is read. A bare
							// 33-character reply containing PF ends the session. Anything else is
							// treated by the outer loop as the first message of the next block.
							strResponse = objConnectSM.Receive();
							if(strResponse.contains(strExpectedConf) && strResponse.length() == 33) {
								if(log.isDebugEnabled()) {
									log.debug("ThreadId: "+ThreadId+" sending download end");
								}
								if (!endDownloadSent) {
									DownloadEnd(objConnectSM);	
									endDownloadSent = true;
								}
								break;
							}
						}
					}
			}
			// The download has ended: the last user's run of connections goes in too, as no
			// further connection will move it there.
			if(complete == 1 && lastProcessedUserId != null) {
				groupConnections.put(lastProcessedUserId, lastUserGroupList);
				lastProcessedUserId = null;
				lastUserGroupList = null;
			}
			// Reached once the session has ended; connection maps gathered in this call, including
			// the run just flushed, are appended as in the early return.
			if(groupConnections.size()>0) {
				Set keySet = groupConnections.keySet();
				Iterator itr = keySet.iterator();
				while(itr.hasNext()) {
					String userId = (String)itr.next();
					List connList = (List)groupConnections.get(userId);
					Map userConnMap = new HashMap();
					userConnMap.put("USER_ID", userId);
					userConnMap.put("groups", connList);
					listKeywords.add(userConnMap);
				}
			}
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId+" listKeywords.size:"+listKeywords.size());
			}
			return listKeywords;
		} catch(NumberFormatException e) {
			// A hex length field that fails to parse lands here. DownloadEnd is sent unless it
			// already went out, and the exception is rethrown.
			if(log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" NumberFormatException in download:"+e.getMessage(),e);
			}
			if(!endDownloadSent) {
				DownloadEnd(objConnectSM);
			}		
			throw e; 
		} catch(Exception e) {
			// Other failures, such as a message shorter than its header, also end the session.
			// Either DownloadEnd sets complete to 1, or complete is set directly when the end was
			// already sent, so later calls stop receiving.
			if(log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Exception in download:"+e.getMessage(),e);
			}
			if (!(e instanceof SMException)) {
	 			if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
	 			} else {
	 				complete = 1;
	 			}
 			} else {
 				// For an SM Error message like not a licenced user we should not be 
 				// looping trying to download data from the server again and again
 				// so we set complete to 1 here
 				endDownloadSent=true;
 				complete = 1;
 			}
			throw e;
		}
	}


	/**
	 * Opens an F session and sends one request naming a resource, asking for resources (ID) or
	 * access entries (IJ); downloadNextResourceAndAce reads the replies. objectList must hold
	 * RES.NAME and RES.TYPE. Both are removed from the caller's map, and every remaining entry
	 * with a non-empty value goes out as additional information.
	 */
	public void downloadResourceAndAce(ConnectSM objConnectSM, String objType,Application app, Map<String,String> objectList) throws Exception {
		SMConstants.sendStartService(objConnectSM, strSIID, "F", false);	// Start download
		
		count ++;
		try {
			// Waits for the CC reply to the start service before the request is built.
			String strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
 			while (!strResponse.contains(strExpectedConf)) {
				strResponse = objConnectSM.Receive();
			}  
			StringBuffer strReqGenHeader = new StringBuffer("F"); // Start download
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
			count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01"); // Repository
			strReqGenHeader.append("SAILPOIN"); // User
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			// An objType other than resource or permission adds no code, so the request goes out
			// without one.
			if(objType.equalsIgnoreCase("resource")) {
				strReqGenHeader.append("ID"); // Download Resource
			} else if(objType.equalsIgnoreCase("permission")) {
				strReqGenHeader.append("IJ"); // Download Permission
			}
			strReqGenHeader.append("001");	// Transaction Complexity
			
			int noOfKwdsInAddInfo = 0;
			StringBuffer strMsgGen = new StringBuffer();
			StringBuffer addInfoString = new StringBuffer();
			// Message body: eight zeros; the name and then the type, each as a hex length at width
			// 3 followed by the uppercased text; then 000, a pair count at width 3, and the pairs.
			strMsgGen.append("0000"); // Msg Seq
			strMsgGen.append("0000"); // BLANK
			StringBuffer tempMsg = new StringBuffer();
 			String ZEROES = "000";
			String hexLength = "";
			
			
			// <Parse Resource Name and Resource Type>
			String kwdValue = objectList.get("RES.NAME");
			if(kwdValue!=null) {
					kwdValue = kwdValue.toUpperCase();
			}
			// A missing RES.NAME leaves kwdValue null, so length() throws NullPointerException.
			// The handler below then sends DownloadEnd and rethrows; RES.TYPE behaves the same
			// way.
			hexLength = Integer.toHexString(kwdValue.length());
			// Left-pads the hex length with zeros to the width of ZEROES and never truncates.
			// Length 10 gives a, padded to 00a and uppercased to 00A; a hex string already three
			// long is kept as it is.
			hexLength = hexLength.length() < ZEROES.length() ? (ZEROES.substring(hexLength.length() )+ hexLength) : hexLength; 
			tempMsg.append(hexLength.toUpperCase());
			tempMsg.append(kwdValue);
			objectList.remove("RES.NAME");
			
			kwdValue = objectList.get("RES.TYPE");
			if(kwdValue!=null) {
					kwdValue = kwdValue.toUpperCase();
			}
			hexLength = Integer.toHexString(kwdValue.length());
			hexLength = hexLength.length() < ZEROES.length() ? (ZEROES.substring(hexLength.length() )+ hexLength) : hexLength; 
			tempMsg.append(hexLength.toUpperCase());
			tempMsg.append(kwdValue);
			strMsgGen.append(tempMsg);
			objectList.remove("RES.TYPE");
						
			strMsgGen.append("000");
			Set entrySet = objectList.entrySet();
			Iterator entries = entrySet.iterator();
			while(entries.hasNext()) {
				// tempMsg is reused: it is cleared for each pair and begins with the keyword type
				// 1A.
				tempMsg.setLength(0);
				tempMsg.append("1A"); 
				
				Map.Entry entry = (Map.Entry) entries.next();
				String kwdName = ((String) entry.getKey()).toUpperCase();
				kwdValue = (String) entry.getValue();
				// A null value skips the pair before anything from it is appended.
				if(kwdValue==null)
					continue;
				kwdValue = kwdValue.toUpperCase();
				ZEROES = "00";
				// The name length is a character count at hex width 2. The value length below
				// counts the value's bytes in the connection charset, at the width configured for
				// this application.
				hexLength = Integer.toHexString(kwdName.length());
 				hexLength = hexLength.length() < ZEROES.length() ? (ZEROES.substring(hexLength.length() )+ hexLength) : hexLength; 
				tempMsg.append(hexLength.toUpperCase());
				tempMsg.append(kwdName);
 				hexLength = SMConstants.ConvertToHexString(kwdValue.getBytes(objConnectSM.getEbcdicCharset()).length,
						SMConstants.getAddInfoLengthInt(app.getName()));
 				tempMsg.append(hexLength);
				tempMsg.append(kwdValue);
				// Empty values are built but neither appended nor counted, so the pair count sent
				// matches the pairs present.
				if(kwdValue!=null && !kwdValue.isEmpty()) {
					addInfoString.append(tempMsg);
					noOfKwdsInAddInfo ++;
				}
				
			}
			
   		 	ZEROES = "000";
			// The pair count is padded to width 3 the same way, so two pairs give 002.
			hexLength = Integer.toHexString(noOfKwdsInAddInfo);
			hexLength = hexLength.length() < ZEROES.length() ? (ZEROES.substring(hexLength.length() )+ hexLength) : hexLength; 

			strMsgGen.append(hexLength.toUpperCase()); // Count of Additional Information Pairs
			if(noOfKwdsInAddInfo > 0)
				strMsgGen.append(addInfoString);
			
			ZEROES = "0000";
			// The message length counts its own four characters: a 40-character body is written as
			// 002C.
			hexLength = Integer.toHexString(strMsgGen.length()+ 4); // Msg Length of Message
			hexLength = hexLength.length() < ZEROES.length() ? (ZEROES.substring(hexLength.length() )+ hexLength) : hexLength; 
			
			strReqGenHeader.append(hexLength.toUpperCase());
			strReqGenHeader.append(strMsgGen);
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)+strReqGenHeader;
			objConnectSM.Send(strReq);
		}
		catch(Exception e) {
			// Same handling as download: logged, DownloadEnd unless the exception is an
			// SMException, then rethrown.
			if(log.isErrorEnabled()) {
 				log.error("ThreadId: "+Thread.currentThread().getId() +" Exception while download:"+e.getMessage(),e);
 			}
 			if (!(e instanceof SMException)) {
 				DownloadEnd(objConnectSM);
 			}
			throw e;
		}

	}
	/**
	 * Reads messages until the end code for the requested kind arrives, sends DownloadEnd, and
	 * only then parses every stored packet. Resources go into listKeywords. Access entries go into
	 * a new list, one map per packet, keyed by target.
	 */
	public List<Map<String, Object>> downloadNextResourceAndAce(ConnectSM objConnectSM, String objType,Application app) throws Exception {
		boolean endDownloadSent = false;
		List<String> packetList = null;
		String encoding = "";
		
		Long ThreadId = Thread.currentThread().getId();
		listKeywords.clear();
		try {
			// After completion the freshly cleared listKeywords is returned, so the caller gets an
			// empty list.
			if(complete == 1) {
				return listKeywords;
			}
			StringBuffer responseBuffer = new StringBuffer();
			packetList = new ArrayList<String>();
			encoding = objConnectSM.getEbcdicCharset();
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId+" Encoding: "+encoding);
			}
			List resourceList = new ArrayList();
			// An IG or ID end code ends either kind of download. An SM message flagged T ends only
			// a resource download.
			String strEndAce = "T" + objConnectSM.GetEncryptionType() + "IG"; // Confirmation for end of download of data
			String strEndRes = "T" + objConnectSM.GetEncryptionType() + "ID"; // Confirmation for end of download of data
			String strEndResSub = "T" + objConnectSM.GetEncryptionType() + "SM"; // Confirmation for end of download of data
			String keepAlive = "KEEPALIVE_MESSAGE";
			String strResponse = "";
			boolean receiveNextMsg = true;
			
				do {
					strResponse = objConnectSM.Receive();
					
					while (strResponse.equalsIgnoreCase(keepAlive)) {
						strResponse = objConnectSM.Receive();
					}
					
					String header = strResponse.substring(0,33);
					if(log.isTraceEnabled()) {
						log.trace("ThreadId: "+ThreadId+" header "+header);
					}
					// SM messages extend the last stored packet with their text after the
					// 33-character header.
					if(strResponse.substring(31, 33).equalsIgnoreCase("SM")) {
							String lastMsg = packetList.get(packetList.size()-1);
  							packetList.set(packetList.size()-1, lastMsg.concat(strResponse.substring(33)));
					}
										
					// An IG message is stored only for permission downloads, and only when
					// isAceExist finds the exists flag set in its first entity.
					if(strResponse.substring(31, 33).equalsIgnoreCase("IG") && isAceExist(new StringBuffer(strResponse), encoding) && objType.equalsIgnoreCase("permission")) { // Continuation/Single message for ACE
 						packetList.add(strResponse);
 					}

					// ID messages are stored for resource downloads. An ID message flagged T is
					// both stored and, by the test below, the last message read.
					if(strResponse.substring(31, 33).equalsIgnoreCase("ID") && objType.equalsIgnoreCase("resource")) { // Continuation/Single message for Resource
 						packetList.add(strResponse);
 					}
					

					if(strResponse.substring(29, 33).equalsIgnoreCase(strEndAce)
							|| strResponse.substring(29, 33).equalsIgnoreCase(strEndRes)
							|| ((strResponse.substring(29, 33).equalsIgnoreCase(strEndResSub)) && objType.equalsIgnoreCase("resource"))){ // ID or IG End for Download
						// In ascii sm returns ID eventhough it does not includes ID in phase.
						receiveNextMsg = false;
					}
					
				} while (receiveNextMsg);
			// The session is ended before parsing. If parsing fails later, the handlers see
			// endDownloadSent and set complete instead of sending a second end.
			if(!endDownloadSent) {
				log.debug("ThreadId: "+ThreadId+" Sending download End");
				DownloadEnd(objConnectSM);
				endDownloadSent = true;
			}
			
			if(objType.equalsIgnoreCase("resource")) {
				for (String strSinglePkt: packetList) {
					byte[] strMsg = strSinglePkt.toString().getBytes(encoding);
					parseResponseResource(strMsg, encoding, app.getSchema("resource"), app);
				}
				return listKeywords;
			} else {
				//Init once per permission/ace aggregation
				HashMap targetPermKwds = SMCommon.getAttribute(app,"splTargetPermissionsInterestingKwds",new HashMap());
				List keywordList = new ArrayList();
				Iterator it = null;
				if (targetPermKwds != null) {
					it = targetPermKwds.entrySet()
							.iterator();
				}
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					String keywordName = (String) entry.getKey();
					keywordList.add(keywordName);
				}
				// Sort the keywordList
				Collections.sort(keywordList);
				if(log.isTraceEnabled()) {
					log.trace("ThreadId: "+ThreadId+" Sorted Permissions keyword list: "+keywordList);
				}
				// The field delimiter falls back to # and the list delimiter to ; when the setting
				// is absent or empty.
				String strFieldDelimiter  = SMCommon.getAttribute(app,"fieldDelimiter",new String());
				if(strFieldDelimiter==null || strFieldDelimiter.isEmpty())
					strFieldDelimiter="#";
				String strlistDelimiter = SMCommon.getAttribute(app,"listDelimiter",new String());
				if(strlistDelimiter==null || strlistDelimiter.isEmpty())
					strlistDelimiter=";";
				
				for (String strSinglePkt: packetList) {
					responseBuffer = new StringBuffer(strSinglePkt);
					Map resourceMap =null;
					if(log.isTraceEnabled()) {
						log.trace("ThreadId: "+ThreadId+" One message read from stored messages(strSinglePkt): "+strSinglePkt);
					}
					resourceMap=parseResponseAce(responseBuffer,encoding,app,keywordList, strFieldDelimiter, strlistDelimiter);
					// A packet whose entries were all skipped returns null and adds nothing to the
					// result.
					if(resourceMap!=null) {
						resourceList.add(resourceMap);
						if(log.isTraceEnabled()) {
							log.trace("ThreadId: "+ThreadId+" Resource Added: "+resourceMap);
						}
					}
				}
				packetList.clear();
				if(log.isTraceEnabled()) {
					log.trace("ThreadId: "+ThreadId+" resourceList.size:"+resourceList.size());
				}
				// Returns the new list, not listKeywords, so the permission branch leaves the
				// shared list empty.
				return resourceList;
			}
		} catch(NumberFormatException e) {
			if(log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" NumberFormatException in download:"+e.getMessage(),e);
			}
			if(!endDownloadSent) {
				DownloadEnd(objConnectSM);
			}		
			throw e; 	
		} catch(Exception e) {
			if(log.isErrorEnabled()) {
				log.error("ThreadId: "+ThreadId+" Exception in download:"+e.getMessage(),e);
			}
			if (!(e instanceof SMException)) {
	 			if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
	 			} else {
	 				complete = 1;
	 			}
 			}
			throw e;
		}
	}
	
	/**
	 * Sends the end request, L with the encryption type and FF, under the instance session id and
	 * the next count value, then marks complete as 1 without waiting for a reply. The command
	 * letter is D even for sessions opened with F. If Send throws, complete keeps its old value.
	 */
	public void DownloadEnd(ConnectSM objConnectSM) throws IOException {
		StringBuffer strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
		count++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("SAILPOIN"); // User
		strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("FF"); // End of download
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		if(log.isDebugEnabled()) {
			log.debug("ThreadId: "+Thread.currentThread().getId() +" Sending end download");
		}
		objConnectSM.Send(strReq);
		complete = 1;
	}
	/* 
	 * Waits for the last message of the current block, sends a PF message to the agent
	 * and waits for its PF reply.
	 */
	public void DownloadEndAgent(ConnectSM objConnectSM) throws IOException {
		String strResponse = "";
		try {
			// Reads until a message flagged T at position 29 arrives, which consumes the rest of
			// the current block before PF is sent.
			strResponse = objConnectSM.Receive();
			while(strResponse.substring(29, 30).equalsIgnoreCase("T")==false) 
			{ //Receiving till complete string is received.
			 	strResponse = objConnectSM.Receive();
			} 	
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "PF";
			StringBuffer strReqGenHeader = new StringBuffer("D");
 			strReqGenHeader.append(strSIID);
 			strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
 			count++;
 			strReqGenHeader.append("OG");
 			strReqGenHeader.append("S");
 			strReqGenHeader.append("01"); // Repository
 			strReqGenHeader.append("SAILPOIN"); // User
 			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
 			strReqGenHeader.append("PF");
 			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
 			objConnectSM.Send(strReq); 
 			strResponse = objConnectSM.Receive();
 			while(strResponse.substring(29, 33).equalsIgnoreCase(strExpectedConf)==false)
 			{
 				strResponse = objConnectSM.Receive();
 			} 	
		} catch(Exception e) {
			// Every failure here, including I/O errors and messages too short for the header, is
			// logged and swallowed, and complete is left as it was.
			log.error("ThreadId: "+Thread.currentThread().getId()+" Error in DownloadEndAgent:"+e);
		}		
	}
	/**
	 * Adds a record that holds only GROUP_ID, set to the permission, a dot and the group id, such
	 * as SPECIAL.G1. The key is the literal GROUP_ID, not the schema identity attribute used for
	 * the group record itself.
	 */
	private void addDummyEntitlement(String groupId, String permission) {
		Map mapKeywords=new HashMap();
		mapKeywords.put("GROUP_ID", permission+"."+groupId);
		listKeywords.add(mapKeywords);
		
	}
	private void parseResponseConnections(byte[] strMsg, String encoding) throws UnsupportedEncodingException {
 		int nTempLen =0;
		int nCurIndex=0;
		// Entity body: a hex length at width 3 and the group name, then a hex length at width 3
		// and the user id; both lengths count bytes in the encoding.
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		String strGroup = new String(strMsg, nCurIndex, nTempLen, encoding);
		nCurIndex+=nTempLen;
 
	
 		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		String userId = new String(strMsg, nCurIndex, nTempLen, encoding);
		
			// While the download is open (complete is 0), connections are gathered per user as
			// consecutive runs. The current user's run stays in lastProcessedUserId and
			// lastUserGroupList, even across downloadNext calls, and goes into groupConnections
			// only when a different user id arrives or the download ends. A user id that shows up
			// again after another user replaces the list stored for it earlier in the same batch.
			if(complete == 0) {
				// Example: connections (U1,G1), (U1,G2), (U2,G1) leave U1 with [G1, G2] in
				// groupConnections and an open run for U2 holding [G1]. A group repeated within
				// one run is added only once.
				if(lastProcessedUserId != null) {
					if(lastProcessedUserId.equals(userId)) {
						if(!lastUserGroupList.contains(strGroup)) {
							lastUserGroupList.add(strGroup);
						}
					} else {
						groupConnections.put(lastProcessedUserId, lastUserGroupList);
	 					lastUserGroupList = new ArrayList<String>();
						lastProcessedUserId = userId;
						lastUserGroupList.add(strGroup);
					}
				} else {
	 				lastUserGroupList = new ArrayList<String>();
					lastProcessedUserId = userId;
					lastUserGroupList.add(strGroup);
				}
			} else {
				// Enter the last userId - Connections
				if(lastProcessedUserId!=null) {
  					groupConnections.put(lastProcessedUserId, lastUserGroupList);
  					lastProcessedUserId=null;
  					lastUserGroupList = null;
  				}
				// Enter the current group
				if(groupConnections.containsKey(userId)) {
					List tmpList = (List) groupConnections.get(userId);
					if(!tmpList.contains(strGroup)) {
 						tmpList.add(strGroup);
 	  					groupConnections.put(userId, tmpList);
					}
				} else {
 					List tmpList = new ArrayList();
					tmpList.add(strGroup);
 					groupConnections.put(userId, tmpList);
				}
 
			}
 			
			
	}
	
	/**
	 * Parses one account entity: eight fixed fields, each a hex byte length at width 3 followed by
	 * text, then additional information pairs. It adds one map to listKeywords. Each fixed field's
	 * name is removed from attNames, so a pair with the same keyword cannot be stored over it.
	 */
	private void parseResponseUser(byte[] strMsg, Schema schema,
			Application app, String encoding, String strGroupAttr)
			throws UnsupportedEncodingException, ConnectorException {
		List 		attNames = schema.getAttributeInternalOrNames();
		int 		nTempLen =0;
		int 		nCurIndex=0;
		Map 		mapKeywords= new HashMap();

		
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		
		mapKeywords.put("USER_ID", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("USER_ID");
		nCurIndex+=nTempLen;
		
 		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
 		nCurIndex+=3;
 		mapKeywords.put("USER_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
 		attNames.remove("USER_OE_PR");
		nCurIndex+=nTempLen;
		
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		mapKeywords.put("UG_DEF", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("UG_DEF");
		nCurIndex+=nTempLen;
		
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		mapKeywords.put("password", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("password");
		nCurIndex+=nTempLen;

		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		mapKeywords.put("PWD_LIFE", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("PWD_LIFE");
		nCurIndex+=nTempLen;
		
 		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		mapKeywords.put("User_STA", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("User_STA");
		nCurIndex+=nTempLen;
		
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		
 		// USER_ADMIN is stored as the label from the UserAdminMap setting when that map has an
 		// entry for the raw value, and as the raw value otherwise.
 		Map userAdminMap = SMCommon.getAttribute(app,"UserAdminMap",new HashMap());
 		String UserAdminVal = new String(strMsg, nCurIndex, nTempLen, encoding);
		String UserAdminLabel=UserAdminVal;
		if(userAdminMap!=null && userAdminMap.get(UserAdminVal)!=null) { 
			UserAdminLabel = (String)userAdminMap.get(UserAdminVal);
		}
		mapKeywords.put("USER_ADMIN", new String(UserAdminLabel));
		attNames.remove("USER_ADMIN");
 		nCurIndex+=nTempLen;
		
		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		mapKeywords.put("DEF_UG_ACT", new String(strMsg, nCurIndex, nTempLen, encoding));
		attNames.remove("DEF_UG_ACT");
		nCurIndex+=nTempLen;
 		
		// Each pair consists of two characters of keyword type, which are skipped, then a hex name
		// length at width 2 and the name, then the value length at the configured width and the
		// value.
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16); // No of additional information
        nCurIndex += 3;
        // Inside a multi-valued value, the control character 0x01 separates values and 0x02
        // separates columns within one value.
        char delimit = 1;
        char delimitForCol = 2;
        String smMultiColumnSeperator =SMCommon.getAttribute(app,"multiColumnSeperator",new String());
        if(smMultiColumnSeperator==null) {
   			smMultiColumnSeperator = "#"; // the writers' default, and the separator buildResourceObjectFromMap splits directPermissions on
   		}
        for (int i=0;i<nAddInfoCount;i++) {
        	nCurIndex += 2;
        	nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding),16);
    		nCurIndex+=2;
    		String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
    		nCurIndex+=nTempLen;
    		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, SMConstants.getAddInfoLengthInt(app.getName()), encoding),16);
    		nCurIndex+=SMConstants.getAddInfoLengthInt(app.getName());
    		String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
    		nCurIndex+=nTempLen;
    		// USER_ADMIN pairs are never stored, so the value taken from the fixed field stays.
    		if (!strKeyword.equals("USER_ADMIN")) {
    			// Normalize the case of the ACF2 permission keywords
    			if(app.getType().equalsIgnoreCase("ACF2 - Full")) {
			    if(strKeyword.equalsIgnoreCase("AccountDirectPermissions")) {
						strKeyword = "AccountDirectPermissions";
					} else if (strKeyword.equalsIgnoreCase("AccountIndirectPermissions")) {
						strKeyword = "AccountIndirectPermissions";
					}
				}
      			// These two keywords are stored whether or not the schema names them.
      			if (strKeyword.equalsIgnoreCase("RU_SUSPENDED") || strKeyword.equalsIgnoreCase("RU_LOCKED")) {
       				mapKeywords.put(strKeyword, strValue);
       			}
        		else {
        			// Only keywords still in attNames are kept, and each is removed once stored,
        			// so a keyword that appears twice keeps its first value.
        			if(attNames.contains(strKeyword)) {
        				if(schema.isMultiValued(strKeyword)) {
			    			// Replace the column delimiter with the configured multi column separator
			       			if(strValue.length()>0) {
				       			String newVal = "";
				       			for(int k=0;k<strValue.length();k++) {
				       				char ch = strValue.charAt(k);
				       				if(ch==delimitForCol) {
				       					newVal = newVal + smMultiColumnSeperator;
				       				} else {
				       					newVal = newVal + ch;
				       				}
				       			} 
				       			strValue = newVal;
			       			}
	      					StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
	      					List tmpList  = new ArrayList(); 
	      					while(st.hasMoreTokens()) {
	      						tmpList.add(st.nextToken());
	      					}
	      					mapKeywords.put(strKeyword, tmpList);
		      			} else {
		      				mapKeywords.put(strKeyword, strValue);
		      			} 		      			
		      			attNames.remove(strKeyword);
		       			if(attNames.size()>0) {
			      		}
   	        		}
    			}
    		}
        }
 
        if(!("groups".equals(strGroupAttr)) && (!"".equals(strGroupAttr))) {
         	List tmpList = (List) mapKeywords.get(strGroupAttr);
       		if(tmpList!=null) {
     			tmpList.add((String)mapKeywords.get("UG_DEF"));
     			mapKeywords.put(strGroupAttr, tmpList);
       		}
       	}
        // A non-empty list under the group attribute is expanded by parseConnectionAttributes and
        // stored back under the same key.
        List groupList=(List) mapKeywords.get(strGroupAttr);
        if(!Util.isEmpty(groupList)) {
			boolean isManagePrivilegedAccess=app.getBooleanAttributeValue("managePrivilegedAccess");
			groupList=parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
 			mapKeywords.put(strGroupAttr, groupList);
 		}
		listKeywords.add(mapKeywords);
		}
	/**
	 * Parse a list containing group connection attributes sent over from SM
	 * @param tmpList List to set of groups the account is connected to along with optional connection permissions
	 * @param smMultiColumnSeparator used in separating the connection permission character
	 * @param isManagePrivilegedAccess Used to indicate whether or not connection permissions should be parsed and included
	 */
	private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {
		String delimit=smMultiColumnSeparator;
		List parsedConnections=new ArrayList();
		int prevIndex=0;
		int index=0;
		String groupName="";
		String permissionName="";
		// Worked case with separator #: G1 gives [G1]. G1#S#O gives G1, SPECIAL.G1 and
		// OPERATIONS.G1 when managePrivilegedAccess is set, and only G1 when it is not.
		for(String tmpStr:tmpList) {
			index=tmpStr.indexOf(delimit);
			if(index==-1) {
				//If there is no connection permission token and there is single group name ie no multiColumnSeparator string isn't found, add the whole string
 				parsedConnections.add(tmpStr);
				continue;
			}
 			//else add just the group name as well as permission.group entries if the managePrivilegedAccess flag is true
			groupName=tmpStr.substring(0,index);
  			parsedConnections.add(groupName);
  			if(!isManagePrivilegedAccess) {
  				continue;
  			} else {
  				prevIndex=index;
  				
 				// Each token between two separators is one permission letter; the token after the
 				// last separator is handled after the loop, so every letter becomes one name.group
 				// entry.
 				index=tmpStr.indexOf(delimit, prevIndex+1);
  	 			while(index>0) {
  					permissionName=tmpStr.substring(prevIndex+1, index);
  					permissionName=getFullPermissionName(permissionName);
 					parsedConnections.add(permissionName+"."+groupName);
  					prevIndex=index;
  	 				index=tmpStr.indexOf(delimit, prevIndex+1);
				}
  				//If there is no delimiter after this(last permission) string but there is a permission, add the permission
  				permissionName=tmpStr.substring(prevIndex+1);
  				permissionName=getFullPermissionName(permissionName);
 				parsedConnections.add(permissionName+"."+groupName);
 			}
		}
		return parsedConnections;
	}
	
	/**
	 * Pass in the connection permission character and get the full name back
	 * @param permissionName single character representing the group connection permission
	 * @return String containing the full permission name
	 */
	private String getFullPermissionName(String permissionName) {
		String fullPermissionName="";
		// Matching is exact and case-sensitive. Any other value logs a warning and returns the
		// empty string, which the caller still joins with the group name.
		switch(permissionName) {
		case "S":
			fullPermissionName="SPECIAL";
			break;
		case "A":
			fullPermissionName="AUDITOR";
			break;
		case "O":
			fullPermissionName="OPERATIONS";
			break;
		default :
			log.warn("Ignoring invalid permission name");
		}
		return fullPermissionName;
	}

	/**
	 * Parses one stored resource packet from its bytes: after the 33-byte header comes a hex
	 * message count at width 3. Each message has a fixed prefix, and when its exists flag is 1,
	 * the resource fields and additional information follow. Each such resource adds one map to
	 * listKeywords.
	 */
	private void parseResponseResource(byte[] strMsg, String encoding,
			Schema schema, Application app) throws UnsupportedEncodingException, ConnectorException {
		int nTempLen =0;
		int nCurIndex=33;
		
		int numOfMsgs = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
		nCurIndex+=3;
		Map mapKeywords;
		while(numOfMsgs > 0) {
			mapKeywords= new HashMap();
			// The entity length is read but not used to move on. The position advances field by
			// field, so every field must be consumed for the next message to start in the right
			// place.
			int entityLen = Integer.valueOf(new String(strMsg, nCurIndex, 4, encoding),16);
 			nCurIndex+=4;
  			nCurIndex+=8; // Scan POINTER 8 bytes
			
 			int preReturnCode = Integer.valueOf(new String(strMsg, nCurIndex, 1, encoding),16);
 			nCurIndex+=1;
			int actReturnCode = Integer.valueOf(new String(strMsg, nCurIndex, 1, encoding),16);
			nCurIndex+=1;
			int postReturnCode = Integer.valueOf(new String(strMsg, nCurIndex, 1, encoding),16);
			nCurIndex+=1;
			// Only logs: parsing carries on whatever the three codes hold.
			if(preReturnCode != 10 && postReturnCode != 10 && actReturnCode != 0) {
				log.error("Error aggregating Resources!!!");
			}
			
			// Three length-prefixed return messages are skipped to reach the exists flag.
			int preMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
			nCurIndex+=3;
			nCurIndex+=preMsgLen;
			
			int actMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
			nCurIndex+=3;
			nCurIndex+=actMsgLen;
			
			int postMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
			nCurIndex+=3;
			nCurIndex+=postMsgLen;
			
			int entityExists = Integer.valueOf(new String(strMsg, nCurIndex, 1, encoding),16);
 			nCurIndex+=1;
			// An exists flag other than 1 ends the whole packet, and any messages left in it are
			// not read.
			if(entityExists==1) {
 				nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
				nCurIndex+=3;
				String resourceId = new String(strMsg, nCurIndex, nTempLen, encoding);
				nCurIndex+=nTempLen;
				
				nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
				nCurIndex+=3;
				String resType = new String(strMsg, nCurIndex, nTempLen, encoding);
        		mapKeywords.put("RES_TYP", resType);
        		// The identity value joins the id and the type, so id ABC with type XYZ becomes
        		// ABC of type XYZ.
        		mapKeywords.put(schema.getIdentityAttribute(), resourceId+ " of type " + resType);
				nCurIndex+=nTempLen;
				
 				nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding),16);
				nCurIndex+=3;
				mapKeywords.put("RES_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
				nCurIndex+=nTempLen;

				int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16); // No of additional information
		        nCurIndex += 3;
		        char delimit = 1;
		        char delimitForCol = 2;
		        String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator",new String());
		        if(smMultiColumnSeperator==null) {
		   			smMultiColumnSeperator = "#";
		   		}				
		        
				// Unlike parseResponseUser, every pair is stored without checking the schema's
				// attribute names; multi-valued values are converted the same way as there.
				for (int i = 0; i < nAddInfoCount; i++) {
		        	nCurIndex += 2;
		        	nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding),16);
		    		nCurIndex+=2;
		    		String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
		    		nCurIndex+=nTempLen;
		    		nTempLen=Integer.valueOf(new String(strMsg, nCurIndex, SMConstants.getAddInfoLengthInt(app.getName()), encoding),16);
		    		nCurIndex+=SMConstants.getAddInfoLengthInt(app.getName());
		    		String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
		    		nCurIndex+=nTempLen;
		    		if(schema.isMultiValued(strKeyword)) {
				    	if(strValue.length()>0) {
		      				String newVal = "";
		      				for(int k=0;k<strValue.length();k++) {
		      					char ch = strValue.charAt(k);
		      					if(ch==delimitForCol) {
		      						newVal = newVal + smMultiColumnSeperator;
		      					} else {
		      						newVal = newVal + ch;
		      					}
		      				} 
		      				strValue = newVal;
		      			}
		      			StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
		      			List tmpList  = new ArrayList();
		      			while(st.hasMoreTokens()) {
		      				tmpList.add(st.nextToken());
		      			}
		      			mapKeywords.put(strKeyword, tmpList);
		      		} else {
		    			mapKeywords.put(strKeyword, strValue);
		    		}
		      }		        
				listKeywords.add(mapKeywords);
				numOfMsgs--;
			} else {
				log.warn("No entries meet the search criteria.");
				return;
			}
		}		
	}
	

	/**
	 * Inspects only the first entity of a packet. It skips the header, count, length and
	 * return-code fields and three length-prefixed messages, then reports whether the exists flag
	 * is 1. An encoding error is logged and reported as false.
	 */
	private boolean isAceExist(StringBuffer responseBuffer, String encoding) throws UnsupportedEncodingException {
		int nTempLen =0;
		int noOfMsgs =0;
		int nCurIndex=0;
		byte[] tmpArray;
		boolean exist = false;
		try {
			tmpArray = responseBuffer.toString().getBytes(encoding);
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+Thread.currentThread().getId() +" strMsg "+responseBuffer);
			}
			nCurIndex+=33;
			noOfMsgs = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16);
			nCurIndex += 7; 			// No. of ACEs + message length
			nCurIndex += 11; 			// Return Code
			
			for(int skipMsg=3;skipMsg>0;skipMsg--) {
				nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
				nCurIndex+=3; 		//nMsgLen.
				nCurIndex += nTempLen; 
			}
			
			String strExists = new String(tmpArray, nCurIndex, 1, encoding);
			if(strExists.equals("1")) {
				exist = true;
			} else {
				exist = false;
			}
		} catch (UnsupportedEncodingException e) {
			log.error("Error while checking if ACE Exists: "+e.getCause()+e);
		}
		return exist;
	}

	private Map<String, Object> parseResponseAce(StringBuffer responseBuffer,
			String encoding, Application app, List<String> keywordList, String strFieldDelimiter, String strlistDelimiter) throws UnsupportedEncodingException, ConnectorException {
		int nTempLen =0;
		int noOfMsgs =0;
		int nCurIndex=0;
		int skipMsg =0;
		int noOfAddInfoPairs =0;
		// Counts the bytes consumed within the current entity up to the ACE type value. An entity
		// of an ignored type can then be skipped by jumping rssMsgLen minus this count, which
		// lands at entity start plus rssMsgLen; the length therefore includes its own field.
		int nMsgIndex =0;
		byte[] tmpArray;
		// Maps each target key to the list of TargetAccess entries collected for it across all
		// entities of the packet.
		Map resourceMap = new HashMap();
		boolean addTarget = false;
		
			tmpArray = responseBuffer.toString().getBytes(encoding);
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+Thread.currentThread().getId() +" strMsg "+responseBuffer);
			}
			nCurIndex+=33;
			noOfMsgs = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16);
			nCurIndex += 3; 			// No. of ACEs
			while(noOfMsgs > 0) {
					nMsgIndex = 0;
					int rssMsgLen ;
 					
					if(SMConstants.getAppAgentVersion(app.getName())>=SMConstants.agentVersionSupportMsgSize) {
						rssMsgLen =Integer.valueOf(new String(tmpArray, nCurIndex, 5, encoding),16);
 					} else {
						rssMsgLen =Integer.valueOf(new String(tmpArray, nCurIndex, 4, encoding),16);
					}
					nCurIndex += 4;
					nMsgIndex += 4; 
					nCurIndex += 11; 			// Return Code
					nMsgIndex += 11; 			// Return Code
					
					for(skipMsg=3;skipMsg>0;skipMsg--) {
						nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
						nCurIndex+=3; 		//nMsgLen.
						nMsgIndex += 3;
						nCurIndex += nTempLen; 
						nMsgIndex += nTempLen; 
					}
					nCurIndex++; //roleCnt  
					nMsgIndex++; //roleCnt  
					
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3; 		//nMsgLen.
					nMsgIndex += 3; 	//nMsgLen.
					
					String strResource = new String(tmpArray, nCurIndex, nTempLen, encoding);
					nCurIndex+=nTempLen;
					nMsgIndex += nTempLen; 
					
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3; 		//nMsgLen.
					nMsgIndex += 3; 	//nMsgLen.
					
					String strResourceType = new String(tmpArray, nCurIndex, nTempLen, encoding);
					nCurIndex+=nTempLen;
					nMsgIndex += nTempLen; 
					
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3; 		//nMsgLen.
					nMsgIndex += 3; 	//nMsgLen.

					nCurIndex+=nTempLen;
					nMsgIndex += nTempLen; 
					
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3; 		//nMsgLen.
					nMsgIndex += 3; 	//nMsgLen.
					
					String strAceType = new String(tmpArray, nCurIndex, nTempLen, encoding);
					// Only ACE types 1, 2 and 5 are kept. Both indexes still exclude the type's
					// value at this point, so the jump for a skipped entity lands exactly on the
					// next one.
					if (!strAceType.equals("1") && !strAceType.equals("2") && !strAceType.equals("5")){
						if(log.isInfoEnabled()) {
							log.info("ThreadId: "+Thread.currentThread().getId() +" Ignoring the msg as the ACE Type is not User, Group or Mask for Resource "+strResource+strFieldDelimiter+strResourceType);
						}
						nCurIndex+=rssMsgLen-nMsgIndex;
						noOfMsgs--;
						continue;
					}
					 
					nCurIndex+=nTempLen;
					
					// Get the User Name and the Group Name.
					
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3;
					String strAceUserName = new String(tmpArray, nCurIndex, nTempLen, encoding);
					nCurIndex+=nTempLen;
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3;
					String strAceGrpName = new String(tmpArray, nCurIndex, nTempLen, encoding);
					nCurIndex+=nTempLen;
					
			    	// ACE Access level
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3;
					nCurIndex+=nTempLen;
					
					// ACE Attribute
					nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding),16);
					nCurIndex+=3;
					String strAceAttr = new String(tmpArray, nCurIndex, nTempLen, encoding);
					nCurIndex+=nTempLen;
					
					//Additional Information Pairs
					noOfAddInfoPairs = Integer.valueOf(new String(tmpArray, nCurIndex, 3, encoding), 16);
					nCurIndex += 3;
					
					// ACE Permissions
					String permissionStr = "";
					HashMap addInfoKwds = new HashMap();
					while(noOfAddInfoPairs > 0) { 
							String strTypeOfKwd = new String(tmpArray, nCurIndex, 2, encoding);
							nCurIndex += 2; 
			
							nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, 2, encoding),16);
			    			nCurIndex+=2;
			
				    		String strAddInfoKwdName = new String(tmpArray, nCurIndex, nTempLen, encoding);
				    		nCurIndex+=nTempLen;
						
				    		//Get the length of the addInfo keyword Value
				    		nTempLen=Integer.valueOf(new String(tmpArray, nCurIndex, SMConstants.getAddInfoLengthInt(app.getName()), encoding),16);
				    		nCurIndex+=SMConstants.getAddInfoLengthInt(app.getName());
				    		String strAddInfoKwdVal = new String(tmpArray, nCurIndex, nTempLen, encoding);
				    		nCurIndex+=nTempLen;
			    			
				    		// Values of keyword type 1B are lists split on 0x01, with empty parts
				    		// kept, and rejoined with the list delimiter. With ;, R 0x01 W becomes
				    		// R;W; and cutting one final character gives R;W.
				    		if(strAddInfoKwdVal!=null && strTypeOfKwd.equalsIgnoreCase("1B")) {	
				    			// FieldType "B" value: multiple values for the field are joined with 'listDelimiter'
		 		    			if(!strAddInfoKwdVal.isEmpty()) {
		 	    					char charDelim = 0x01;
		   	    					String[] arrayAddInfoVal = strAddInfoKwdVal.split(String.valueOf(charDelim), -1);
		    	    	            int noOfSubFields = arrayAddInfoVal.length;
 		    	    	            int index = 0;
		    	    	            strAddInfoKwdVal = "";
		   	   						while(noOfSubFields > 0) {
		   	   							String strAddInfoKwdValue = arrayAddInfoVal[index];
 		   								noOfSubFields--;
		   	   							index++;
		   	   							strAddInfoKwdValue += strlistDelimiter;
		   	   						    strAddInfoKwdVal += strAddInfoKwdValue;
		   	    					}
		   	   						strAddInfoKwdVal = strAddInfoKwdVal.substring(0, strAddInfoKwdVal.length()-1);
				   				}
		 			    	}
				    		
		   			    	// Only non-empty values are kept, and a keyword name that repeats
		   			    	// keeps its last value.
		   			    	if(strAddInfoKwdVal!=null && !strAddInfoKwdVal.isEmpty())	{	
   		   						addInfoKwds.put(strAddInfoKwdName, strAddInfoKwdVal);
		   			    	}
					
 	    			noOfAddInfoPairs--;
				} // End of Pairs of AddInfo loop

 				int index=0;
 				int noOfKwds = keywordList.size();
 				String keywordValue ="";
				// Builds the permission string in sorted keyword order. With keywords [READ,
				// WRITE] and only READ=Y present, this builds READ=Y# and cutting one character
				// gives READ=Y. When none is present the string is NO_PERMISSION.
				while(noOfKwds > 0) {
					keywordValue="";
					String keywordName = keywordList.get(index);
					keywordValue = (String)(addInfoKwds.get(keywordName));
					if(Util.isNotNullOrEmpty(keywordValue)) {
						permissionStr+=keywordName;
						permissionStr+="=";
						permissionStr+=keywordValue;
						permissionStr+=strFieldDelimiter;
					}
				    index++;
				    noOfKwds--;
				}
				
				if(Util.isNotNullOrEmpty(permissionStr)) {
 					permissionStr=permissionStr.substring(0, permissionStr.length() - 1);
				} else {
					permissionStr="NO_PERMISSION";
				}

				// Target key: resource, type, attribute, the user or group name, and the original
				// ACE type, joined by the field delimiter. For example, with #, this gives
				// R1#T1#A1#U1#1.
				String strTargetKey = new String();
				strTargetKey = strResource;
				strTargetKey+=strFieldDelimiter;
				strTargetKey+=strResourceType;
				strTargetKey+=strFieldDelimiter;
				strTargetKey+=strAceAttr;
				strTargetKey+=strFieldDelimiter;
				String strAcePermissionType = strAceType;
 				
				// #ACF2 Mask type requires UID Type field of Additional Information and UIDSTRUCT of config parameters
				// Map the permission to user if the Mask is a user level mask(using UID from additional information),else mask level permission can't be mapped so map it at group level
  				if(Integer.valueOf(strAceType)==5) {
					String strUID = (String)addInfoKwds.get("UID");
					Map permissionDetailMap = new HashMap();
					permissionDetailMap = getMaskPermissionDetail(strUID, app);	
					strAcePermissionType = (String) permissionDetailMap.get("aceType");
					if(strAcePermissionType.equals("1")) {   
  						strAceUserName = (String) permissionDetailMap.get("strTargetKey");
					}
					else {
   						strAceGrpName = (String) permissionDetailMap.get("strTargetKey");
					}
 				}  				
 				strTargetKey+=(Integer.valueOf(strAcePermissionType)==2?strAceGrpName:strAceUserName);
  				
  				strTargetKey+=strFieldDelimiter;
				strTargetKey+= strAceType;

				// The login name is the user name when it is non-empty and the group name
				// otherwise; isUser is false only when the resolved type is 2.
				TargetAccess resPermissionsObj = new TargetAccess(strAceUserName !=null && !strAceUserName.isEmpty()?strAceUserName:strAceGrpName, permissionStr, (Integer.valueOf(strAcePermissionType)==2?false:true));
				// Entries with the same target key within the packet are gathered into one list.
				if (!resourceMap.containsKey(strTargetKey)) {	
 					List userPermissionsList = new ArrayList();
 					userPermissionsList.add(resPermissionsObj);
   					resourceMap.put(strTargetKey, userPermissionsList);
  					addTarget = true;
  				} else {
  					List		 userPermissionsList = (List) resourceMap.get(strTargetKey);
  					userPermissionsList.add(resPermissionsObj);
   					resourceMap.put(strTargetKey, userPermissionsList);
  					addTarget = true;				
				}
 				noOfMsgs--;
			}			

			// Returns null when no entity in the packet had a kept ACE type.
			if(addTarget) {
				return resourceMap;
			} else {
				return null;
			}
	}

	/**
	 * This method is to get User, Group type and actual user or group name for mask permission.
	 * Returns a map with "aceType" ("1" for a user level permission, "2" for a group level
	 * permission) and "strTargetKey" holding the user name or the group name.
	 */
	private Map<String, String> getMaskPermissionDetail(String strUID, Application app) throws ConnectorException {
		
  		Map UIDStructDefinedMap= new LinkedHashMap();
		Map resultMap= new LinkedHashMap();
		String strLIDLength = null;
		Long ThreadId = Thread.currentThread().getId();

		// Get field and offset information from application config
  		UIDStructDefinedMap = SMCommon.getAttribute(app,"UIDSTRUC",new HashMap());
  		
  		// Get defined LID length from application config
		strLIDLength = SMCommon.getAttribute(app,"LID-LENGTH",new String());
  		// A configured LID-LENGTH replaces the instance field, so it also applies to every later
  		// call on this instance.
  		if(strLIDLength != null && !strLIDLength.isEmpty())	{	
  			nLIDLength = Integer.valueOf(strLIDLength);
  		}
		// Without a UIDSTRUC setting, the default layout from the constructor is used.
		if(UIDStructDefinedMap == null)
			UIDStructDefinedMap = uidStructDefaultMap;
		String strUIDFieldValue = null;
		String strParsedUIDFieldValue = null;
		boolean isLIDPresent=false;
		if(log.isTraceEnabled()) {
			log.trace("ThreadId: "+ThreadId +" Parsing UID : "+strUID);
		}
  		// Fields are visited in the order of the map's keys, and the scan stops at the first LID
  		// that yields a value. A layout without an LID key therefore always resolves to a group.
  		for (Iterator itr = UIDStructDefinedMap.keySet().iterator(); itr.hasNext(); ) {
  				strParsedUIDFieldValue =null;
  				StringBuffer strBufUID = new StringBuffer(strUID);
 				String strUIDFieldName = (String)itr.next();
				strUIDFieldValue = (String) UIDStructDefinedMap.get(strUIDFieldName);
				// Each value splits on colons into three integers; the first is only logged, the
				// second is the offset into the UID, and the third is the most characters taken. A
				// UID no longer than the offset yields null for that field.
				String[] parsedFields = strUIDFieldValue.split(":");
 				int nFieldOffset = Integer.valueOf(parsedFields[0]);
				int nUIDOffset = Integer.valueOf(parsedFields[1]);
 				int nFieldLength = Integer.valueOf(parsedFields[2]);
				if(strBufUID.length() > nUIDOffset) {
					strBufUID.delete(0, nUIDOffset);
					if(strBufUID.length()> nFieldLength) {
						strParsedUIDFieldValue = strBufUID.substring(0, nFieldLength);
					}
  					else {
						strParsedUIDFieldValue = strBufUID.toString();
					}
				}				
  				if(log.isTraceEnabled()) {
  					log.trace("ThreadId: "+ThreadId +" Parsing: "+ strUID +" for Field Name: "+ strUIDFieldName+" Field Offset: "+ nFieldOffset+" UID Offset: "+ nUIDOffset+" Field Length: "+ nFieldLength+"Parsed field value: "+strParsedUIDFieldValue);
  				}
  				if (strUIDFieldName.equals("LID") && Util.isNotNullOrEmpty(strParsedUIDFieldValue) ) {
					// set boolean variable to indicate LID present
  					isLIDPresent=true;
  					break;
				} 
		}

  		boolean isUserPermission=false;
		// If LID is present set isUserPermission variable to true, indicating that the mask permission can be mapped to a user
		if(isLIDPresent==true) {		

			
			 if(log.isDebugEnabled()) {
				 log.debug("ThreadId: "+ThreadId +" LID read after parsing UID: "+strParsedUIDFieldValue);
			 }
			 
			//If strParsedUIDFieldValue length is equal to defined LID length, set the flag for user mapping else set it for group mapping 
			if(strParsedUIDFieldValue.length()==nLIDLength) {
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: "+ThreadId +" LID length defined equals to the length of LID received, hence the permission will be mapped to user: "+ strParsedUIDFieldValue);
				}
				isUserPermission=true;
			} else if(Character.isWhitespace(strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1))) {
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: "+ThreadId +" LID has a white space at the end hence the permission will be mapped to user: "+ strParsedUIDFieldValue);
				}
				isUserPermission=true;
			} else if(strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1)=='*' || strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1)=='-') {
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: "+ThreadId +" LID has a * or - at the end hence the permission will be mapped to group: "+ strUID.trim());
				}
				isUserPermission=false;
			} else if(strParsedUIDFieldValue.length() < nLIDLength) {
				if(log.isDebugEnabled()) {
					log.debug("ThreadId: "+ThreadId +" LID length received is less than LID length defined, hence the permission will be mapped to group: "+ strUID.trim());
				}
				isUserPermission=false;
			} else if(strParsedUIDFieldValue.length() > nLIDLength) {
				log.warn("ThreadId: "+ThreadId +" LID length received is greater than LID length defined. We will try to map the permission on user: "+ strParsedUIDFieldValue);
				isUserPermission=true;
			}			
		} else {
			if(log.isDebugEnabled()) {
				log.debug("ThreadId: "+ThreadId +" Since LID is not present the permission is a group permission and will be mapped to group : "+ strUID.trim());
			}
			isUserPermission = false;
		}

		// If strParsedUIDFieldValue is not valid or LID is not found in UID so set isUserPermission as false
		if(isUserPermission==true) {
			resultMap.put("aceType", "1");
			resultMap.put("strTargetKey", strParsedUIDFieldValue.trim());
		}
		else {
			resultMap.put("aceType", "2");
			resultMap.put("strTargetKey", strUID.trim());
		}
		return resultMap;
	}
 
	/**
	 * Acknowledges one received block with T, the encryption type and CC under the next count
	 * value; downloadNext sends it once for each block that did not end in PF.
	 */
	private void confirmDownload(ConnectSM objConnectSM) throws IOException { 
 			StringBuffer strReqGenHeader = new StringBuffer("D");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
			count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01"); // Repository
			strReqGenHeader.append("SAILPOIN"); // User
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("CC"); // Confirmation for download of data
 			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
			objConnectSM.Send(strReq);
	}

	/**
	 * Sends the RS scope request to the SM, processes the download until the PF
	 * message is received and then ends the download.
	 * @param objConnectSM
	 * @throws Exception
	 */
	public void setScope(ConnectSM objConnectSM) throws Exception {

		// The admin group is always empty, so only its zero length field goes out.
		String strMSCSAdminGroup = "";
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		// Uses its own session id and a local command number starting at 1, leaving strSIID, count
		// and complete untouched.
		String strNewSIID = SMConstants.GenerateSIID();

		StringBuffer strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strNewSIID);
		int intCommandNumber = 1;
		strReqGenHeader.append(SMConstants.ConvertToIntString(intCommandNumber, 6));
		intCommandNumber += 1;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("        "); // User
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("RS001");
		StringBuffer strReqRSHeader = new StringBuffer();
		strReqRSHeader.append("0000").append("0000"); //String(8)='00000000'
		// Name, type and admin come from the connection, and each goes out as a hex length at
		// width 3 followed by the text.
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSName.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSType.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001"); // Transaction complexity
		strReqRSHeader.append("1"); // count of addInfoPairs = 1
		strReqRSHeader.append(SMConstants.getAddInfoLengthStr(objConnectSM.m_strAppName));
		strReqRSHeader.append("0000000000");
		strReqRSHeader.append(SMConstants.strPE2Version);
		// Body length plus its own four characters, written at width 4, as in the other requests.
		strReqGenHeader.append(SMConstants.ConvertToHexString(strReqRSHeader.length() + 4, 4));
		strReqGenHeader.append(strReqRSHeader);
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq);
		String strResponse = objConnectSM.Receive();
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
		while (!strResponse.contains(strExpectedConf)) {			
			strResponse = objConnectSM.Receive();
		}
		
		//Process Download 
		strReqGenHeader = new StringBuffer("D"); // DOWNLOAD
		strReqGenHeader.append(strNewSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(intCommandNumber, 6));
		intCommandNumber += 1;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("        "); // User
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("PS"); // Process Download for RS
		// The same PS request is sent twice. The first is followed by a wait for CC, and the
		// second by the wait for PF below.
		strReqGenHeader.append("3200000000000011");
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq); // Process download command
		strResponse = objConnectSM.Receive();
		strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
		while (!strResponse.contains(strExpectedConf)) {
			strResponse = objConnectSM.Receive();
		}
		
		//Process Download Message
		strReqGenHeader = new StringBuffer("D"); // DOWNLOAD
		strReqGenHeader.append(strNewSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(intCommandNumber, 6));
		intCommandNumber += 1;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("        "); // User
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("PS"); // PROCESS
		strReqGenHeader.append("3200000000000011");
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq); // Process download command
		
		// Loop until PF is received for Download End Confirmation
		String strPF = "T" + objConnectSM.GetEncryptionType() + "PF"; // Confirmation for download of data
		String keepAlive = "KEEPALIVE_MESSAGE";
		strResponse = objConnectSM.Receive();
		
		// The first reply is checked before the loop. Inside the loop keepalives are skipped, and
		// reading goes on until a reply contains T, the encryption type and PF.
		while(!strResponse.contains(strPF)) {
			strResponse = objConnectSM.Receive();
			while (strResponse.equalsIgnoreCase(keepAlive)) {
				strResponse = objConnectSM.Receive();
			}			
		}

		//Process Download for End
		strReqGenHeader = new StringBuffer("D"); // DOWNLOAD
		strReqGenHeader.append(strNewSIID);
		// The end request reuses the final command number without advancing it, and no reply is
		// read.
		strReqGenHeader.append(SMConstants.ConvertToIntString(intCommandNumber, 6));
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01"); // Repository
		strReqGenHeader.append("        "); // User
		strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("FF"); // End of download
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq); // Process download command	
		
	}
	
	/**
	 * Runs a separate F session for one user id. It returns the group names from the reply entries
	 * whose flag is 1, in reply order and with duplicates kept, and ends the session before
	 * returning.
	 */
	public List<String> getConnections(ConnectSM objConnectSM, String userId) throws Exception {
			// The local count and strSIID shadow the instance fields, so this exchange leaves the
			// instance's session state alone; numbering starts at 2 for the first request after
			// the start service.
			int count = 2;
			List	<String> list = new ArrayList<String>();
 			Long ThreadId = Thread.currentThread().getId();
 			
 			String strSIID = SMConstants.GenerateSIID();
 			SMConstants.sendStartService(objConnectSM, strSIID, "F",false);

 			String strResponse = objConnectSM.Receive();
 			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC"; // Confirmation for download of data
 			while (!strResponse.contains(strExpectedConf)) {
 				strResponse = objConnectSM.Receive();
 			}
 			String strReqGenHeader = "F";
			strReqGenHeader += strSIID;
			strReqGenHeader += SMConstants.ConvertToIntString(count, 6);
			count++;
 			strReqGenHeader += "OG";
			strReqGenHeader += "S";
			strReqGenHeader += "01"; // Repository
			strReqGenHeader += "SAILPOIN"; // User
 			strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
			strReqGenHeader += "IC001";

			// Request body: eight zeros, an empty group given only by its length field, then the
			// user id after its length. An empty user id adds a single 0 instead.
			String strReqRSHeader = "00000000";
			String strGroup = "";
			String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(), 3);
			strReqRSHeader += strGroupLen;
			if(!strGroupLen.equalsIgnoreCase("000")) {
				strReqRSHeader += strGroup;
			} 
			
			String strUser = userId;
			String strUserLen = SMConstants.ConvertToHexString(strUser.length(), 3);
			strReqRSHeader += strUserLen;
			if(strUserLen.equalsIgnoreCase("000")) {
				strReqRSHeader += "0"; 
			} else {
				strReqRSHeader += strUser;
			}			
 			// Each doubled backslash is the Java escape for one backslash character, so these
 			// eleven characters are sent exactly as they appear.
 			strReqRSHeader += "001\\001\\000"; 
			
 			strReqGenHeader += SMConstants.ConvertToHexString(strReqRSHeader.length() + 4, 4);
 			strReqGenHeader += strReqRSHeader;
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
 			objConnectSM.Send(strReq);
			String next="";
			// Messages flagged blank at position 29 are chained, each following message adding its
			// text after its 33-character header. next is read from the first message of the
			// chain, so the outer loop repeats only when that first message was flagged blank.
			do {
				strResponse = "";
				String strResp = objConnectSM.Receive();
				strResponse = strResp;
				while(strResp.substring(29, 30).equals(" ")) {
					strResp = objConnectSM.Receive();
					strResponse += strResp.substring(33);
				}
				if(log.isTraceEnabled()) {
					log.trace("Final strResponse: "+strResponse);
				}
				next = strResponse.substring(29, 30);
				int numMessages = Integer.valueOf(strResponse.substring(33, 36), 16); 
				StringBuffer buf = new StringBuffer(strResponse);
				// Parsing here counts characters, not encoded bytes, and continues until the
				// buffer is empty rather than stopping after the message count.
				buf.delete(0, 36);
				while(buf.length()!= 0) {
					// Each entry starts with 18 characters of fixed fields, then a message length
					// at width 3. The message and three more characters follow before the flag; a
					// zero length skips only those three.
					int nCurrIndex = 0;
					nCurrIndex += 4; // Length
					nCurrIndex += 4; // Offset
					nCurrIndex += 4; // Verb
					nCurrIndex += 3; 
					nCurrIndex += 3; 
					int msgLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
					nCurrIndex += 3;
					if(msgLen!= 0) {
						nCurrIndex += msgLen;
						nCurrIndex += 3;
						// Flag 1 marks an entry carrying a group: the group name is kept, and user
						// name, level, privilege, default group and additional information are
						// skipped. Any other flag consumes one character.
						if(buf.substring(nCurrIndex, nCurrIndex+1).equals("1")) {
							nCurrIndex++;
 							int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							if(log.isTraceEnabled()) {
								log.trace("ThreadId: "+ThreadId +" buf.substring(nCurrIndex, nCurrIndex+3) - "+buf.substring(nCurrIndex, nCurrIndex+3));
							}
 							nCurrIndex += 3;
							list.add(buf.substring(nCurrIndex, nCurrIndex+gLen));
							nCurrIndex+=gLen;
							
							int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							// USER NAME
							nCurrIndex += uLen; // Ignore
							nCurrIndex += 3; // Level
							nCurrIndex++; // Level
				 			nCurrIndex += 3;
							nCurrIndex++; // Privileges // SIMRESPRIV
							// DEFAULT USER GROUP
 							int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							nCurrIndex += defGp;
 							
							//ADD INFO
							int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							for(int k=0;k<addK;k++) {
 								nCurrIndex += 2; // Keyword type
								int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+2), 16);
 								nCurrIndex += 2; // Keyword name length
								nCurrIndex += keyL;
								int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName)), 16);
 								nCurrIndex += SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName); // Value length
								nCurrIndex += dataL;
							}
						} else {
							nCurrIndex++;
						}
					} else {
						nCurrIndex += 3; // Msg Length
						if(buf.substring(nCurrIndex, nCurrIndex+1).equals("1")) {
							nCurrIndex++;
 							int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							list.add(buf.substring(nCurrIndex, nCurrIndex+gLen));
							nCurrIndex+=gLen;
							
							int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							// USER NAME
							nCurrIndex += uLen; // Ignore
							nCurrIndex += 3; // Level
							nCurrIndex++; // Level
				 			nCurrIndex += 3;
							nCurrIndex++; // Privileges // SIMRESPRIV
							// DEFAULT USER GROUP
 							int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							nCurrIndex += defGp;
 							
							//ADD INFO
							int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3), 16);
 							nCurrIndex += 3;
							for(int k=0;k<addK;k++) {
  								nCurrIndex += 2; // Keyword type
								int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+2), 16);
 								nCurrIndex += 2; // Keyword name length
								nCurrIndex += keyL;
								int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName)), 16);
 								nCurrIndex += SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName); // Value length
								nCurrIndex += dataL;
							}
						} else {
							nCurrIndex++;
						}
					}
					// The parsed entry is cut off, so the next entry starts at index 0.
					buf.delete(0, nCurrIndex);
				}
			} while(next.equals(" "));
			if(log.isTraceEnabled()) {
				log.trace("ThreadId: "+ThreadId +" "+list);
				log.trace("ThreadId: "+ThreadId +" size - " +list.size());
			}
		
			// Ends this separate session under the local number with a blank user field, without
			// reading a reply.
			strReqGenHeader = "F";
			strReqGenHeader += strSIID;
			strReqGenHeader += SMConstants.ConvertToIntString(count, 6);
			count++;
 			strReqGenHeader += "OG";
			strReqGenHeader += "S";
			strReqGenHeader += "01"; // Repository
			strReqGenHeader += "        "; // User
 			strReqGenHeader += "L" + objConnectSM.GetEncryptionType();
			strReqGenHeader += "FF";
			strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
 			objConnectSM.Send(strReq);
  
  		return list;
	}
   

 	/**
 	 * One principal's access to a target: the login name, the permission string built in
 	 * parseResponseAce, and whether it is a user rather than a group. As an inner class, each
 	 * instance is bound to the Download that created it.
 	 */
 	public class TargetAccess {
 		String _LoginName;
 		String _Access;
 		boolean _isUser;
	
 		public TargetAccess(String LoginName, String Access, boolean isUser) {
 			_LoginName = LoginName;
 			_Access = Access;
 			_isUser = isUser;
 		}
	
 			public String getLoginName() {
 		return _LoginName;
 	}
	
 			public String getAccess() {
 		return _Access;
 	}
	
  			public boolean isUser() {
  		return _isUser;
  	}	


 	}

 
}
