package branobex.connector.sm;

import connector.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Builds the fixed-format group management requests for groups, roles and resources and runs each
 * one as a single transaction on a ConnectSM connection. Every method starts a service, waits for
 * the matching confirmation, sends one request at sequence 2, collects the continuation frames,
 * ends the transaction at sequence 3 and parses the reply.
 */
public class SMEntitlementObject {
  /** The Log object to write log for SM Connector. */
  private static Log log = LogFactory.getLog(SMEntitlementObject.class);

	public SMEntitlementObject() {
	}

	// The Application is passed on so that its attributes can be used to
	// parse the response.
	public Map<String, Object> getObject(String strObjectName,
			ConnectSM objConnectSM, Schema objSchema, Application app)
			throws Exception {
		// An empty or null name fails with InvalidConfigurationException naming the schema's
		// identity attribute, before any service is started.
		if (Util.isNullOrEmpty(strObjectName)) {
			InvalidConfigurationException ex = new InvalidConfigurationException();
			ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute",
					new Object[] { objSchema.getObjectType(), objSchema.getIdentityAttribute() });
			ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute",
					new Object[] { objSchema.getIdentityAttribute() });
			throw ex;
		}
		String strResType = "";
		if (objSchema.getObjectType().equalsIgnoreCase("resource")) {
			strObjectName = strObjectName.toUpperCase();
			// The identifier must read "RES_ID OF TYPE RES_TYPE", with " OF " before " TYPE ". The
			// string has already been uppercased, so "r1 of type file" is accepted too. This check
			// runs before any traffic is sent.
			if (!strObjectName.contains(" OF ") || !strObjectName.contains(" TYPE ") ||
					strObjectName.indexOf(" OF ") >= strObjectName.indexOf(" TYPE ") )
				throw new ObjectNotFoundException("Invalid input for Resource Identifier, Provide in \"RES_ID of type RES_TYPE\" format");
			
			// " TYPE " is six characters long, so adding 5 lands on its trailing space, which
			// trim() then removes. For "R1 OF TYPE FILE", indexOf(" TYPE ") is 5 and substring(10)
			// is " FILE", which gives "FILE". The next line cuts before " OF " at index 2, which
			// gives "R1".
			strResType = strObjectName.substring(strObjectName.indexOf(" TYPE ")+5).trim();
			strObjectName = strObjectName.substring(0, strObjectName.indexOf(" OF ")).trim();
		}
		String strResponse = null;
		String strReq = null;
		// Sequence 2 is used for the request. It is raised to 3 after Send, and that value closes
		// the transaction in endTransaction.
		short shortSeqNo = 2;// Since this can come only after Start Service
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		// The "F" passed here must match the one in the header and in endTransaction below. The
		// add, update and delete methods use "T" in all three places.
		SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
		try {
			strResponse = objConnectSM.Receive();
			// Ensure we have multiplex and same SIID
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont = true;
			while (cont) {
				// Replies carry the SIID in characters 1 to 9 and a four-character confirmation
				// code in characters 29 to 32. Frames with another SIID or code are logged and
				// dropped. The loop waits with no limit until the expected "T<encryption>CC"
				// confirmation for this SIID arrives. A frame shorter than 33 characters makes
				// substring throw.
				String strResponseSIID = strResponse.substring(1, 10);
				String strResponseConf = strResponse.substring(29, 33);
				if (strResponseConf.equals(strExpectedConf)
						&& strResponseSIID.equals(strSIID)) {
					cont = false;
				} else {
					log.error ("Incorrect transaction received on this connection for expecting SIID :"
							+ strSIID
							+ " received transaction with SIID: "
							+ strResponseSIID);
					strResponse = objConnectSM.Receive();
				}
			}
			// Provide Group Management Layer Header and other details
			String msgTypeRecrdType = "I" + getRecordType(objSchema.getObjectType());
			StringBuilder strReqGeneralHeader = new StringBuilder(
					SMCommon.createCommonAndApplicationHeader(
							"F", strSIID,
							shortSeqNo, false,
							objConnectSM.GetEncryptionType(), msgTypeRecrdType, 1));

			// Build RS header
			StringBuilder strReqRSHeader = new StringBuilder("0000");// STSign(NA)
			strReqRSHeader.append("0503");
			// Lengths count bytes in the connection's EBCDIC charset, not Java chars. They are
			// written as three zero-padded digits, which the "000" checks elsewhere rely on.
			strReqRSHeader.append(SMConstants.ConvertToHexString( strObjectName.getBytes(encoding).length, 3));// Object name length
			strReqRSHeader.append(strObjectName);
			if (objSchema.getObjectType().equalsIgnoreCase("resource")) {
				String strResTypeLen = SMConstants.ConvertToHexString( strResType.getBytes(encoding).length, 3);
				strReqRSHeader.append(strResTypeLen);	
				strReqRSHeader.append(strResType);
				String strResOEPR = "";
				String strPGLen = SMConstants.ConvertToHexString(strResOEPR.getBytes(encoding).length, 3);
				strReqRSHeader.append(strPGLen);
				// For a resource lookup the owner field is always empty here. The request
				// therefore carries the type length and type, then "000" twice.
				if (!strPGLen.equalsIgnoreCase("000"))
					strReqRSHeader.append(strResOEPR);
				strReqRSHeader.append("000");
			}else{
				// Adding flag to retrieve the span of schema attributes
				strReqRSHeader.append("001\\001\\001\\001\\001\\001\\001\\000000");
			}

			// Preparing final request from General header and RS header
			strReqGeneralHeader.append(SMConstants.ConvertToHexString((4 + strReqRSHeader.toString().getBytes(encoding).length), 4));
			strReqGeneralHeader.append(strReqRSHeader);
			// The outer frame is "a " plus an eight-digit length covering everything after it, the
			// general header and RS header together.
			strReq = "a "
					+ SMConstants.ConvertToHexString(strReqGeneralHeader
							.toString().getBytes(encoding).length, 8)
					+ strReqGeneralHeader.toString();

			objConnectSM.Send(strReq);
			shortSeqNo++;
			strResponse = "";
			String strResp = objConnectSM.Receive();
			strResponse = strResp;
			// Same number, continue.
			if (strResp.substring(29, 30).equals(" ")) {
				while (strResp.substring(29, 30).equals(" ")) {
					// There's more, keep receiving
					strResp = objConnectSM.Receive();
					// Append the response
					strResponse += strResp.substring(33);
				}
			}
			if (log.isTraceEnabled())
				log.trace("Final strResponse: " + strResponse);

		} catch (Exception e) {
			if (log.isErrorEnabled())
				log.error(
						"Exception in getEntitlementObject:" + e.getMessage(), e);
			throw e;
		}
		// This is reached only after the exchange above succeeded. An exception rethrown from the
		// catch leaves the method before the transaction is ended.
		SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);
		// The joined reply is encoded back with the same charset that was used to compute the
		// request lengths.
		Map<String, Object> response = SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
		// SP_Exist "0" means no such object, and "3" carries the host message in SP_ActualMsg. Any
		// other value, or a missing SP_Exist key, returns the parsed map.
		if(null!=response.get("SP_Exist") && response.get("SP_Exist").equals("0")){
			log.debug("Object does not exist");
			throw new ObjectNotFoundException();
		}else if(null!=response.get("SP_Exist") && response.get("SP_Exist").equals("3")){
			log.debug("Error occured while getObject.");
			throw new ObjectNotFoundException((String)response.get("SP_ActualMsg"));
		}
		return response;
	}

	/**
	 * strGroup, strOE and strPG must be non-null because their encoded lengths are taken. The
	 * parsed reply is returned without the SP_Exist checks that getObject applies.
	 */
	public Map<String, Object> AddGroup(String strGroup,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys, String strOE,String strPG,Schema objSchema, Application app)
			throws Exception {
		String strResponse = null;
		short shortSeqNo = 2;
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);//STransaction
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :" + strSIID
						+ " received transaction with SIID: " + strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}
		
		// Provide Group Management Layer Header and other details
		String strReqGenHeader = "T";//STTransaction
		strReqGenHeader += strSIID;
		// The sequence number is written as six decimal digits, unlike the hex length fields.
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";//HOST Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		// The second letter of the function code matches getRecordType. It is "B" for groups in
		// AB001, UB001 and DB001, and "D" for resources in AD001, UD001 and DD001.
		strReqGenHeader += "AB001";

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0503";
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strGroupLen;// Group Length
		// An empty group name writes only the length "000". The OE and PG fields below follow the
		// same rule.
		if (strGroupLen.equalsIgnoreCase("000"))
			strReqRSHeader += "";
		else
			strReqRSHeader += strGroup;
		String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
		strReqRSHeader += strOELen;
		if (strOELen.equalsIgnoreCase("000"))
			strReqRSHeader += "";
		else
			strReqRSHeader += strOE;

		String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
		strReqRSHeader += strPGLen;
		if (strPGLen.equalsIgnoreCase("000"))
			strReqRSHeader += "";
		else
			strReqRSHeader += strPG;


		// Add parms
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys
				.size(), 3);// AddInfoCount
		// The count is addInfoKeys.size(), and every entry is then written, with null values sent
		// as empty strings. The count and the entries written therefore always agree.
		strReqRSHeader += includePairs;
		Set S = addInfoKeys.entrySet();
		Iterator it = S.iterator();
		// With no multiColumnSeperator attribute, "#" is used as the pattern. A configured value
		// has every character backslash-escaped so replaceAll matches it literally; "||" becomes
		// "\|\|". A backslash before a letter or digit has its own regex meaning, so the separator
		// should be punctuation.
		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		if(smMultiColumnSeperator==null){
			smMultiColumnSeperator = "#";
		}else{
			// Escape each separator character for use in a regular expression
			char[] sepChars = smMultiColumnSeperator.toCharArray();
			String newSepStr = "";
			for(char ch:sepChars){
				newSepStr += "\\"+ch;
			}
			smMultiColumnSeperator = newSepStr;
		}
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();
			String keyLen = SMConstants.ConvertToHexString(
					key.getBytes(encoding).length, 2);// Add Info Key Length	
			boolean multi = objSchema.isMultiValued(key);
			// Char 1 separates list values and char 2 separates columns within one value. With
			// separator "#", the list ["A#B", "C"] goes out as A, char 2, B, char 1, C.
			char delimit = 1, delimitForCol = 2;
			if (multi) {
				// New lines in multi-valued attributes are sent as value separators
				strReqRSHeader += "1B";// add value type list 
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String strValue = new String();
				if (m.getValue() != null
						&& m.getValue() instanceof java.util.List) {
					java.util.List value = (java.util.List) m.getValue();
					// Values would be in List
					for (int j = 0; j < value.size(); j++) {
						// List entries must be Strings; any other element type throws
						// ClassCastException.
						String tmpStr = (String) value.get(j);
						if (tmpStr != null && tmpStr.length() > 0) {
							// If the attribute to be send to SM is  supports multiple columns
							// then append its value with delimiter(2)
							if(!SMConstants.groupAttributesWOMultipleColumns.contains(key))
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));							
							strValue += tmpStr;
							if (j < (value.size() - 1)) {
								strValue += delimit;
							}// end if
						}// end if
					}// End for
				} else {
					strValue = "";
					if (m.getValue() != null)
						strValue = String.valueOf(m.getValue());
					// A non-list value for a multi-valued key has the separator replaced by char 2
					// and each newline replaced by char 1.
					if(strValue!=null && strValue.length()>0){
						strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
						String newVal="";
						for(int k=0;k<strValue.length();k++){
							char ch = strValue.charAt(k);
							if(ch=='\n')
								ch=delimit;
							newVal += ch;
						}
						strValue = newVal;
					}	
				}// end else
				// The width of the value length comes from getAddInfoLengthInt for this
				// application. Key lengths use two digits and the entry count uses three.
				String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += strValue;
			} else {
				strReqRSHeader += "1A";// add value type
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String value = "";
				if (m.getValue() != null)
					value = String.valueOf(m.getValue());
				String valueLen = SMConstants.ConvertToHexString(value
						.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += value;
			}// End else
		}// End while (it.hasNext())
		// Add parms code end

		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString((4 + strReqRSHeader.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader
						.getBytes(encoding).length, 8) + strReqGenHeader;

		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		if (strResp.substring(29, 30).equals(" ")) {
			// Same number, continue.
			while (strResp.substring(29, 30).equals(" ")) {
				strResp = objConnectSM.Receive();
				// There's more, keep receiving
				strResponse += strResp.substring(33);
			}
		}
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);			
		SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);

		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
	}

	/**
	 * strResId must be in "RES_ID OF TYPE RES_TYPE" form. RES_OE_PR, when present, is taken out of
	 * addInfoKeys and sent as the owner field.
	 */
	public Map<String, Object> AddResource(String strResId,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Schema objSchema,Application app) throws Exception {
		String strResponse = null;
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);//STransaction
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf)
					&& strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :"
						+ strSIID
						+ " received transaction with SIID: "
						+ strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}
		short shortSeqNo = 2;// Since this can come only after Start Service
		// Provide Group Management Layer Header and other details
		String strReqGenHeader = "T";// STTransaction
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";// Host Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		strReqGenHeader += "AD001";

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0000";

		// Adding resource Type if length>0
		String strResType = strResId.substring(strResId.indexOf(" TYPE ") + 5).trim();
		String strResTypeLen = SMConstants.ConvertToHexString(strResType.getBytes(encoding).length, 3);
		strResId = strResId.substring(0, strResId.indexOf(" OF ")).trim();
		log.debug("strResource after parsing "+strResId);
		String strResLen = SMConstants.ConvertToHexString(strResId.getBytes(encoding).length, 3);
		strReqRSHeader += strResLen;
		strReqRSHeader += strResId;

		// An empty type writes only "000".
		strReqRSHeader += strResTypeLen;
		if (!strResTypeLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strResType;
		}// end if

		// Adding resource Owner and PR if length>0
		if (addInfoKeys.containsKey("RES_OE_PR")) {
			String strResOEPR = (String) addInfoKeys.get("RES_OE_PR");//ROE:PR
			String strPGLen = SMConstants.ConvertToHexString(strResOEPR.getBytes(encoding).length, 3);
			strReqRSHeader += strPGLen;
			if (!strPGLen.equalsIgnoreCase("000")) {
				strReqRSHeader += strResOEPR;
			}
			// RES_OE_PR is removed from the caller's map before the parameter count is taken. It
			// therefore goes out only as the owner field and not again as a parameter.
			addInfoKeys.remove("RES_OE_PR");
		} else {
			strReqRSHeader += "000";
		} // end if

		strReqRSHeader += "000";
		// Add parms
		include_parms: {
			String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);// AddInfoCount
			strReqRSHeader += includePairs;
			Set S = addInfoKeys.entrySet();
			Iterator it = S.iterator();
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(smMultiColumnSeperator==null){
				smMultiColumnSeperator = "#";
			}else{
				// Escape each separator character for use in a regular expression
				char[] sepChars = smMultiColumnSeperator.toCharArray();
				String newSepStr = "";
				for(char ch:sepChars){
					newSepStr += "\\"+ch;
				}
				smMultiColumnSeperator = newSepStr;
			}
			while (it.hasNext()) {
				Map.Entry m = (Map.Entry) it.next();
				String key = (String) m.getKey();
				String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2);// Add
																				// Info
																				// Key
																				// Length
				boolean multi = objSchema.isMultiValued(key);
				char delimit = 1, delimitForCol = 2;
				if (multi) {
					// New lines in multi-valued attributes are sent as value separators
					strReqRSHeader += "1B";// add value type list
					strReqRSHeader += keyLen;// Add Info Key Length
					strReqRSHeader += key;
					String strValue = new String();
					if (m.getValue() != null&& m.getValue() instanceof java.util.List) {
						java.util.List value = (java.util.List) m.getValue();
						// Values would be in List
						for (int j = 0; j < value.size(); j++) {
							String tmpStr = (String) value.get(j);
							if (tmpStr != null && tmpStr.length() > 0) {
								// If the attribute to be send to SM is  supports multiple columns
								// then append its value with delimiter(2)
								if(!SMConstants.groupAttributesWOMultipleColumns.contains(key))
									tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));							
								strValue += tmpStr;
								if (j < (value.size() - 1)) {
									strValue += delimit;
								}// end if
							}// end if
						}// End for
					} else {
						strValue = "";
						if (m.getValue() != null)
							strValue = String.valueOf(m.getValue());
						if(strValue!=null && strValue.length()>0){
							strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
							String newVal="";
							for(int k=0;k<strValue.length();k++){
								char ch = strValue.charAt(k);
								if(ch=='\n')
									ch=delimit;
								newVal += ch;
							}
							strValue = newVal;
						}	
					}// end else
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader += valueLen;
					strReqRSHeader += strValue;
				} else {
					strReqRSHeader += "1A";// add value type
					strReqRSHeader += keyLen;// Add Info Key Length
					strReqRSHeader += key;
					String value = "";
					if (m.getValue() != null)
						value = String.valueOf(m.getValue());
					String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader += valueLen;
					strReqRSHeader += value;
				}// End else
			}// End while (it.hasNext())
		}// End add_parms

		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString((4 + strReqRSHeader.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8) + strReqGenHeader;

		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		// Same number, continue.
		while (strResp.substring(29, 30).equals(" ")) {
			strResp = objConnectSM.Receive();
			// There's more, keep receiving
			strResponse += strResp.substring(33);
		}// End while (strResp.substring(29,30).equals(" "))
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);			
		SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
        
		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
	}// End addResource

	/**
	 * strGroupPR must be non-null; an empty value writes only "000".
	 */
	public Map<String, Object> UpdateGroup(String strGroup,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			String strGroupPR, Schema objSchema, Application app) throws Exception {
		String strResponse = null;
		short shortSeqNo = 2;// Since this can come only after Start Service
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);// STransaction
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf)
					&& strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :"
						+ strSIID
						+ " received transaction with SIID: "
						+ strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}
		// Provide Group Management Layer Header and other details
		String strReqGenHeader = "T";// STTransaction
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";// Host Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		strReqGenHeader += "UB001";

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0503";
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strGroupLen;// Group Length
		strReqRSHeader += strGroup;
		// A fixed "001\" field, with one real backslash, sits between the group name and the PR
		// length.
		strReqRSHeader += "001\\";

		String strPGLen = SMConstants.ConvertToHexString(strGroupPR.getBytes(encoding).length, 3);
		strReqRSHeader += strPGLen;
		if (strPGLen.equalsIgnoreCase("000"))
			strReqRSHeader += "";
		else
			strReqRSHeader += strGroupPR;

		// Add parms
		include_parms: {
			String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);// AddInfoCount
			strReqRSHeader += includePairs;
			Set S = addInfoKeys.entrySet();
			Iterator it = S.iterator();
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(smMultiColumnSeperator==null){
				smMultiColumnSeperator = "#";
			}else{
				// Escape each separator character for use in a regular expression
				char[] sepChars = smMultiColumnSeperator.toCharArray();
				String newSepStr = "";
				for(char ch:sepChars){
					newSepStr += "\\"+ch;
				}
				smMultiColumnSeperator = newSepStr;
			}
			while (it.hasNext()) {
				Map.Entry m = (Map.Entry) it.next();
				String key = (String) m.getKey();
				// This key length counts chars, while AddGroup counts encoded bytes. The two agree
				// only for single-byte charsets.
				String keyLen = SMConstants.ConvertToHexString(key.length(), 2);// Add
																				// Info
																				// Key
																				// Length
				boolean multi = objSchema.isMultiValued(key);
				char delimit = 1, delimitForCol = 2;
				if (multi) {
					// New lines in multi-valued attributes are sent as value separators
					strReqRSHeader += "1B";// add value type list
					strReqRSHeader += keyLen;// Add Info Key Length
					strReqRSHeader += key;
					String strValue = new String();
					if (m.getValue() != null
							&& m.getValue() instanceof java.util.List) {
						java.util.List value = (java.util.List) m.getValue();
						// Values would be in List
						for (int j = 0; j < value.size(); j++) {
							String tmpStr = (String) value.get(j);
							if (tmpStr != null && tmpStr.length() > 0) {
								// If the attribute to be send to SM is  supports multiple columns
								// then append its value with delimiter(2)
								if(!SMConstants.groupAttributesWOMultipleColumns.contains(key))
									tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));							
								strValue += tmpStr;
								if (j < (value.size() - 1)) {
									strValue += delimit;
								}// end if
							}// end if
						}// End for
					} else {
						strValue = "";
						if (m.getValue() != null)
							strValue = String.valueOf(m.getValue());
						if(strValue!=null && strValue.length()>0){
							strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
							String newVal="";
							for(int k=0;k<strValue.length();k++){
								char ch = strValue.charAt(k);
								if(ch=='\n')
									ch=delimit;
								newVal += ch;
							}
							strValue = newVal;
						}	
					}// end else
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader += valueLen;
					strReqRSHeader += strValue;
				} else {
					strReqRSHeader += "1A";// add value type
					strReqRSHeader += keyLen;// Add Info Key Length
					strReqRSHeader += key;
					String value = "";
					if (m.getValue() != null)
						value = String.valueOf(m.getValue());
					String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader += valueLen;
					strReqRSHeader += value;
				}// End else
			}// End while (it.hasNext())
		}// End add_parms

		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString((4 + strReqRSHeader.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader
						.getBytes(encoding).length, 8) + strReqGenHeader;

		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		// Same number, continue.
		while (strResp.substring(29, 30).equals(" ")) {
			strResp = objConnectSM.Receive();
			// There's more, keep receiving
			strResponse += strResp.substring(33);
		}// End while (strResp.substring(29,30).equals(" "))
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);			
		SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
	}// End update

	/**
	 * strResPR must be non-null; an empty value writes only "000". The parsed reply is returned
	 * without existence checks.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> updateResource(String strResource,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			String strResPR, Schema objSchema,Application app) throws Exception {
		String strResponse = null;
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf)
					&& strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :"
						+ strSIID
						+ " received transaction with SIID: "
						+ strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}

		// Provide Group Management Layer Header and other details
		short shortSeqNo = 2;// Since this can come only after Start Service

		String strReqGenHeader = "T";// STTransaction
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";//Host Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		strReqGenHeader += "UD001";

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0000";

		// Adding resource Type if length>0 
		String strResType = strResource.substring(strResource.indexOf(" TYPE ") + 5).trim();
		String strResTypeLen = SMConstants.ConvertToHexString(strResType.getBytes(encoding).length, 3);
		strResource = strResource.substring(0, strResource.indexOf(" OF ")).trim();
		String strResLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length, 3);
		strReqRSHeader += strResLen;
		strReqRSHeader += strResource;
		strReqRSHeader += strResTypeLen;
		if (!strResTypeLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strResType;
		}

		String strRESPRLen = SMConstants.ConvertToHexString(strResPR.getBytes(encoding).length, 3);
		strReqRSHeader += strRESPRLen;
		if (strRESPRLen.equalsIgnoreCase("000"))
			strReqRSHeader += "";
		else
			strReqRSHeader += strResPR;

		strReqRSHeader += "000";

		// Add parms
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);// AddInfoCount
		strReqRSHeader += includePairs;
		Set S = addInfoKeys.entrySet();
		Iterator it = S.iterator();
		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		if(smMultiColumnSeperator==null){
			smMultiColumnSeperator = "#";
		}else{
			// Escape each separator character for use in a regular expression
			char[] sepChars = smMultiColumnSeperator.toCharArray();
			String newSepStr = "";
			for(char ch:sepChars){
				newSepStr += "\\"+ch;
			}
			smMultiColumnSeperator = newSepStr;
		}
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();
			// The key length counts chars, as in UpdateGroup.
			String keyLen = SMConstants.ConvertToHexString(key.length(), 2);// Add	Info Key Length
			boolean multi = objSchema.isMultiValued(key);
			char delimit = 1, delimitForCol = 2;
			if (multi) {
				// New lines in multi-valued attributes are sent as value separators
				strReqRSHeader += "1B";// add value type list 
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String strValue = new String();
				if (m.getValue() != null&& m.getValue() instanceof java.util.List) {
					java.util.List value = (java.util.List) m.getValue();
					// Values would be in List
					for (int j = 0; j < value.size(); j++) {
						String tmpStr = (String) value.get(j);
						if (tmpStr != null && tmpStr.length() > 0) {
							// If the attribute to be send to SM is  supports multiple columns
							// then append its value with delimiter(2)
							if(!SMConstants.groupAttributesWOMultipleColumns.contains(key))
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));							
							strValue += tmpStr;
							if (j < (value.size() - 1)) {
								strValue += delimit;
							}// end if
						}// end if
					}// End for
				} else {
					strValue = "";
					if (m.getValue() != null)
						strValue = String.valueOf(m.getValue());
					if(strValue!=null && strValue.length()>0){
						strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
						String newVal="";
						for(int k=0;k<strValue.length();k++){
							char ch = strValue.charAt(k);
							if(ch=='\n')
								ch=delimit;
							newVal += ch;
						}
						strValue = newVal;
					}	
				}// end else
				String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += strValue;
			} else {
				strReqRSHeader += "1A";// add value type
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String value = "";
				if (m.getValue() != null)
					value = String.valueOf(m.getValue());
				String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += value;
			}// End else
		}// End while (it.hasNext())
		// Add parms code end

		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString((4 + strReqRSHeader
						.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		// Same number, continue.
		while (strResp.substring(29, 30).equals(" ")) {
			strResp = objConnectSM.Receive();
			// There's more, keep receiving
			strResponse += strResp.substring(33);
		}// End while (strResp.substring(29,30).equals(" "))
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);
		SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
	}// End updateResource

	// DD001 deletes a resource, DB001 a group or role
	@SuppressWarnings("unchecked")
	public Map<String, Object> DeleteEntitlementObject(String strObject,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
			Schema objSchema,Application app, String objectType) throws Exception {
		String strResponse = null;
		String strReq = null;
		String strResType = "";
		String function;
		String skipAttributes;
		// objectType, not the schema, picks the function code and the layout. Resources add the
		// type field and "000000"; groups and roles add "001\001\".
		if (objectType.equalsIgnoreCase("resource")) {
			function = "DD001";
			skipAttributes ="000000";
			// For resources, strObject must contain uppercase " OF " and " TYPE ". The split runs
			// before the service is started, so a malformed value fails before any traffic is
			// sent.
			strResType = strObject.substring(strObject.indexOf(" TYPE ") + 5).trim();
			strObject = strObject.substring(0, strObject.indexOf(" OF ")).trim();
		} else {
			function = "DB001";
			skipAttributes ="001\\001\\";
		}
		short shortSeqNo = 2;// Since this can come only after Start Service
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);//STransaction
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf)
					&& strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :"
						+ strSIID
						+ " received transaction with SIID: "
						+ strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}
		String strReqGenHeader = "T";// STTransaction
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";// Host Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		strReqGenHeader += function;

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0000";

		// Object Length
		String strGroupLen = SMConstants.ConvertToHexString(strObject.getBytes(encoding).length, 3);
		strReqRSHeader += strGroupLen;
		strReqRSHeader += strObject;
		// Adding resource Type for resources
		if (objectType.equalsIgnoreCase("resource")) {
			String strResTypeLen = SMConstants.ConvertToHexString(strResType.getBytes(encoding).length, 3);
			strReqRSHeader += strResTypeLen;
			strReqRSHeader += strResType;
		}
		strReqRSHeader += skipAttributes;

		// Add parms
		Set S = addInfoKeys.entrySet();
		Iterator it = S.iterator();
		String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);// AddInfoCount
		strReqRSHeader += addNum;
		// Every parameter is sent as a single value "1A". A List value goes out as its
		// String.valueOf text.
		while (it.hasNext()) {
			strReqRSHeader += "1A";// add value type
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();
			// The key length counts chars, as in UpdateGroup.
			String keyLen = SMConstants.ConvertToHexString(key.length(), 2);// Add Info Key Length
			strReqRSHeader += keyLen;
			strReqRSHeader += key;
			String value = "";
			if (m.getValue() != null)
				value = String.valueOf(m.getValue());
			String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,
					SMConstants.getAddInfoLengthInt(app.getName()));
			strReqRSHeader += valueLen;
			strReqRSHeader += value;
		}
		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString(
						(4 + strReqRSHeader.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8)
				+ strReqGenHeader;
		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		// Same number, continue.
		while (strResp.substring(29, 30).equals(" ")) {
			strResp = objConnectSM.Receive();
			// There's more, keep receiving
			strResponse += strResp.substring(33);
		}// End while (strResp.substring(29,30).equals(" "))
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);

		SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),objSchema,encoding,app);
	}

	// Maps the object type to its group management record type
	public static String getRecordType(String objectType) {
		String recordType;
		// This switch is case-sensitive, unlike the equalsIgnoreCase checks in getObject. Any
		// other spelling, including "Group", falls back to "B". A null type throws
		// NullPointerException from the switch.
		switch (objectType) {
		case "group":
			recordType = "B";
			break;
		case "source":
			recordType = "U";
			break;
		case "role":
			recordType = "I";
			break;
		case "resource":
			recordType = "D";
			break;
		default:
			recordType = "B";
			break;
		}
		return recordType;
	}
	
	// Building add Permission Group for Role permission request
	public Map<String, Object> addPermissionGroup(String strGroup,
			ConnectSM objConnectSM, Map<String, Object> addInfoKeys,Application app) throws Exception {
		// The given group is placed in the ACE group field with the fixed ACE codes below. The
		// resource and its owner are taken out of addInfoKeys, and whatever keys remain are sent
		// as parameters.
		String strResponse = null;
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		SMConstants.sendStartService(objConnectSM, strSIID, "T",false);// STransaction
		strResponse = objConnectSM.Receive();
		// Ensure we have multiplex and same SIID
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont = true;
		while (cont) {
			String strResponseSIID = strResponse.substring(1, 10);
			String strResponseConf = strResponse.substring(29, 33);
			if (strResponseConf.equals(strExpectedConf)
					&& strResponseSIID.equals(strSIID)) {
				cont = false;
			} else {
				log.error ("Incorrect transaction received on this connection for expecting SIID :"
						+ strSIID
						+ " received transaction with SIID: "
						+ strResponseSIID);
				strResponse = objConnectSM.Receive();
			}
		}
		short shortSeqNo = 2;// Since this can come only after Start Service
		String strReqGenHeader = "T";// STTransaction
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";// Group Management Header
		strReqGenHeader += "S";// protocol level
		strReqGenHeader += "01";// Gspr level
		strReqGenHeader += "SAILPOIN";// Host Name
		strReqGenHeader += "T"+ objConnectSM.GetEncryptionType();
		strReqGenHeader += "AG001";

		// Build RS header
		String strReqRSHeader = "0000";// STSign(NA)
		strReqRSHeader += "0000";
		String strResource = null;
		String strResType = null;
		String strResTypeLen =null; 
		String strResLen=null;
		if(addInfoKeys.containsKey("RES_ID")){
			strResource = addInfoKeys.get("RES_ID").toString();
			strResource = strResource.toUpperCase();
			strResType = strResource.substring(strResource.indexOf(" TYPE ") + 5).trim();
			strResTypeLen = SMConstants.ConvertToHexString(strResType.getBytes(encoding).length, 3);
			strResource = strResource.substring(0, strResource.indexOf(" OF ")).trim();
			strResLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length, 3);
			// RES_ID is required. Without it, strResTypeLen stays null and the equalsIgnoreCase
			// check below throws NullPointerException. The value is uppercased, split like a
			// resource identifier, and removed from the caller's map so it is not repeated as a
			// parameter.
			addInfoKeys.remove("RES_ID");
		}
		strReqRSHeader += strResLen;
		strReqRSHeader += strResource;
		strReqRSHeader += strResTypeLen;
		if (!strResTypeLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strResType;
		}
		// The owner field is empty unless RES_OE_PR is supplied; an empty one writes only "000".
		String strResOEPR = "";
		if(addInfoKeys.containsKey("RES_OE_PR")){
			strResOEPR = addInfoKeys.get("RES_OE_PR").toString();
			// This removal comes before the parameter count is taken, as in AddResource, and it
			// also changes the caller's map.
			addInfoKeys.remove("RES_OE_PR");
		}
		
		String strPGLen = SMConstants.ConvertToHexString(strResOEPR.getBytes(encoding).length, 3);
		strReqRSHeader += strPGLen;
		if (!strPGLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strResOEPR;
		}
		// ACE type - 2 for Group, 1 for user
		String strAceType = "2";
		String strAceTypeLen = SMConstants.ConvertToHexString(strAceType.getBytes(encoding).length, 3);
		strReqRSHeader += strAceTypeLen;
		if (!strAceTypeLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAceType;
		}
		// ACE user id
		String strAceUser= "";
		String strAceUserLen = SMConstants.ConvertToHexString(strAceUser.getBytes(encoding).length, 3);
		strReqRSHeader += strAceUserLen;
		if (!strAceUserLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAceUser;
		}
		// ACE group id
		String strAceGroup= strGroup;
		String strAceGroupLen = SMConstants.ConvertToHexString(strAceGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strAceGroupLen;
		if (!strAceGroupLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAceGroup;
		}
		// ACE OE/PR
		String strAceOE= "";
		String strAceOELen = SMConstants.ConvertToHexString(strAceOE.getBytes(encoding).length, 3);
		strReqRSHeader += strAceOELen;
		if (!strAceOELen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAceOE;
		}
		// ACE attribute code
		String strAceAttr= "2";
		String strAceAttrLen = SMConstants.ConvertToHexString(strAceAttr.getBytes(encoding).length, 3);
		strReqRSHeader += strAceAttrLen;
		if (!strAceAttrLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAceAttr;
		}
		// Grantor type - same table as the ACE type
		String strRelAceType= "2";
		String strRelAceTypeLen = SMConstants.ConvertToHexString(strRelAceType.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceTypeLen;
		if (!strAceTypeLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strRelAceType;
		}
		// Grantor user id
		String strRelAceUser= "";
		String strRelAceUserLen = SMConstants.ConvertToHexString(strRelAceUser.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceUserLen;
		if (!strRelAceUserLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strRelAceUser;
		}
		// Grantor group id
		String strRelAceGroup= "";
		String strRelAceGroupLen = SMConstants.ConvertToHexString(strRelAceGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceGroupLen;
		if (!strRelAceGroupLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strRelAceGroup;
		}
		// Grantor OE/PR
		String strRelAceOE= "";
		String strRelAceOELen = SMConstants.ConvertToHexString(strRelAceOE.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceOELen;
		if (!strRelAceOELen.equalsIgnoreCase("000")) {
			strReqRSHeader += strRelAceOE;
		}
		// Grantor attribute code
		String strRelAceAttr= strAceAttr;
		String strRelAceAttrLen = SMConstants.ConvertToHexString(strRelAceAttr.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceAttrLen;
		if (!strAceAttrLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strRelAceAttr;
		}
		// Placement attribute code
		String strAcePlace= "5";
		String strAcePlaceLen = SMConstants.ConvertToHexString(strAcePlace.getBytes(encoding).length, 3);
		strReqRSHeader += strAcePlaceLen;
		if (!strAcePlaceLen.equalsIgnoreCase("000")) {
			strReqRSHeader += strAcePlace;
		}
		// Holdings
		strReqRSHeader += "000";
		// Add parms
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);// AddInfoCount
		strReqRSHeader += includePairs;

		Set S = addInfoKeys.entrySet();
		Iterator it = S.iterator();
		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		if(smMultiColumnSeperator==null){
			smMultiColumnSeperator = "#";
		}else{
			// Escape each separator character for use in a regular expression
			char[] sepChars = smMultiColumnSeperator.toCharArray();
			String newSepStr = "";
			for(char ch:sepChars){
				newSepStr += "\\"+ch;
			}
			smMultiColumnSeperator = newSepStr;
		}
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();
			String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2);// Add	Info Key Length	
			boolean multi = false;
			char delimit = 1, delimitForCol = 2;
			if (multi) {
				// New lines in multi-valued attributes are sent as value separators
				strReqRSHeader += "1B";// add value type list 
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String strValue = new String();
				if (m.getValue() != null&& m.getValue() instanceof java.util.List) {
					java.util.List value = (java.util.List) m.getValue();
					// Values would be in List
					for (int j = 0; j < value.size(); j++) {
						String tmpStr = (String) value.get(j);
						if (tmpStr != null && tmpStr.length() > 0) {
							// If the attribute to be send to SM is  supports multiple columns
							// then append its value with delimiter(2)
							if(!SMConstants.groupAttributesWOMultipleColumns.contains(key))
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));							
							strValue += tmpStr;
							if (j < (value.size() - 1)) {
								strValue += delimit;
							}// end if
						}// end if
					}// End for
				} else {
					strValue = "";
					if (m.getValue() != null)
						strValue = String.valueOf(m.getValue());
					if(strValue!=null && strValue.length()>0){
						strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
						String newVal="";
						for(int k=0;k<strValue.length();k++){
							char ch = strValue.charAt(k);
							if(ch=='\n')
								ch=delimit;
							newVal += ch;
						}
						strValue = newVal;
					}	
				}// end else
				String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += strValue;
			} else {
				strReqRSHeader += "1A";// add value type
				strReqRSHeader += keyLen;// Add Info Key Length
				strReqRSHeader += key;
				String value = "";
				if (m.getValue() != null)
					value = String.valueOf(m.getValue());
				String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += value;
			}// End else
		}// End while (it.hasNext())

		// A closing "000" follows the parameter list only in this request.
		strReqRSHeader += "000";
		// Preparing final request from General header and RS header
		strReqGenHeader += SMConstants.ConvertToHexString((4 + strReqRSHeader.getBytes(encoding).length), 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		// Same number, continue.
		while (strResp.substring(29, 30).equals(" ")) {
			strResp = objConnectSM.Receive();
			// There's more, keep receiving
			strResponse += strResp.substring(33);
		}// End while (strResp.substring(29,30).equals(" "))
		if (log.isTraceEnabled())
			log.trace("Final strResponse: " + strResponse);			
		SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
		// parseResponse gets an "ace" schema only when splAceAttributes is configured and
		// non-empty. Otherwise it is called with a null schema.
		Schema tmpSchemaForAce = null;
		if(!Util.isEmpty(SMCommon.getAttribute(app, "splAceAttributes", new HashMap<String, Object>()))){
			tmpSchemaForAce = new Schema("ace","ace");
		}
		// Returning parse result 
		return SMCommon.parseResponse(strResponse.getBytes(encoding),tmpSchemaForAce,encoding,app);
	}	
}
