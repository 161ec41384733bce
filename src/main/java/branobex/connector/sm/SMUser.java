package branobex.connector.sm;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Holds no instance state. Each call keeps its own buffers, SIID and sequence counter, so between
 * calls only the ConnectSM passed in and the static logger are shared.
 */
public class SMUser {
	
	private static Log log = LogFactory.getLog(SMUser.class);
	
	/**
	 * Adds the User
	 * 
	 * @param strUser Username
	 * @param objConnectSM Connection object
	 * @param AddInfoKeys Additional key-value pairs
	 * @return Response of the command as key-value pairs
	 * @throws Exception
	 */
	public Map<String, Object> addUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Schema schemaObj, Application app) throws Exception {
		Map rMap=null;
		// The counter is 1 for the start-service message, 2 for the add request and 3 for the
		// end-transaction message. Each send bumps it, and the general header writes it as a
		// six-digit field.
		short shortSeqNo = 1;
		StringBuffer strReqGenHeader = new StringBuffer("");
		StringBuffer strReqRSHeader = new StringBuffer("");
		// One SIID is generated per transaction and written into every message of it. Incoming
		// replies are matched against it so that traffic from other transactions on the same
		// connection is skipped.
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
			log.trace("Sending start service");
		}
		// Opens the transaction. The confirmation read next must arrive before the request is
		// built, because checkNewAgent and getIgnoreCharacter both read from it.
		SMConstants.sendStartService(objConnectSM, strSIID,"T",false); 
		shortSeqNo++;
       		try{
			String strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			// Reads until a reply carries this SIID at offsets 1 to 9 and, at offsets 29 to 32,
			// the four flag characters "T", the encryption type and "CC". Any other reply is
			// logged and dropped. There is no retry limit, so the loop waits as long as Receive
			// keeps returning other transactions. The four characters can only match when
			// GetEncryptionType yields a single character.
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
           		}	
			
			// checkNewAgent inspects the confirmation unless disableOnePhaseAggregation is set.
			// Its return value is not kept here.
			if(!objConnectSM.disableOnePhaseAggregation)
				SMConstants.checkNewAgent(strResponse, objConnectSM);
			// The general header is the kind letter, the SIID, the six-digit sequence number,
			// fixed origin fields, "T" plus the encryption type, and the action code "AA001". The
			// RS length is appended only after the body is complete, because it depends on the
			// body's size.
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("AA001");
			// The RS body opens with two four-digit zero fields. After them comes a run of fields,
			// each a three-digit length followed by that many bytes.
			strReqRSHeader.append("0000");
			strReqRSHeader.append("0000");       
			// The length is taken in bytes of the target charset rather than in Java chars, so
			// names with multi-byte characters are sized correctly. A zero length writes only
			// "000" with no value.
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
			strReqRSHeader.append(strUserLen);
			if(!strUserLen.equalsIgnoreCase("000")) strReqRSHeader.append(strUser);
			// Operations and Privileges
			String strOE = (String)addInfoKeys.get("USER_OE_PR");
			// Consumed keys are removed from the caller's map so they do not reappear among the
			// keyword pairs sent later. The caller sees the map without them after the call.
			addInfoKeys.remove("USER_OE_PR");
			if(strOE != null) {
				String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
				strReqRSHeader.append(strOELen);
				if(!strOELen.equalsIgnoreCase("000")) strReqRSHeader.append(strOE);
			}
			else {
			// A missing value becomes an empty field, "000" with no bytes after it, so the field
			// count in the body stays fixed.
			strReqRSHeader.append("000");
			}
			// Default Group
			String strPG = (String)addInfoKeys.get("UG_DEF");
			addInfoKeys.remove("UG_DEF");
			if(strPG != null) {
				String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
				strReqRSHeader.append(strPGLen);
				if(!strPGLen.equalsIgnoreCase("000")) strReqRSHeader.append(strPG);
			}
			else {
			strReqRSHeader.append("000");
			}
			// Password
			String strPwd = (String)addInfoKeys.get("USER_PWD");
			addInfoKeys.remove("USER_PWD");
			if(strPwd != null) {
				String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length, 3);
				strReqRSHeader.append(strPwdLen);
				if(!strPwdLen.equalsIgnoreCase("000")) strReqRSHeader.append(strPwd);
			}
			else {
			strReqRSHeader.append("000");
			}
			
			// Reset Password
			String strPwdLife = (String)addInfoKeys.get("PWD_LIFE");
			addInfoKeys.remove("PWD_LIFE");
			// Password life is always a one-byte field, so its length is the constant "001"
			// instead of a computed one.
			String strPwdLifeLen = "001";
			strReqRSHeader.append(strPwdLifeLen);
			if(strPwdLife != null) {
				// Only "1", "2" and "3" pass through unchanged. Anything else, including null or
				// "5", is replaced by "2". For example "3" is sent as "0013" and "x" as "0012".
				if(strPwdLife.contentEquals("1") || strPwdLife.contentEquals("2") || strPwdLife.contentEquals("3")) {
				}
				else {
					strPwdLife="2";
				}
			}
			else {
				strPwdLife="2";
			}
			strReqRSHeader.append(strPwdLife);

			// Suspension Status
			String strSuspensionStatus = (String)addInfoKeys.get("User_STA");
			addInfoKeys.remove("User_STA");
			String strSuspensionStatusLen = "001";
			strReqRSHeader.append(strSuspensionStatusLen);
			if(strSuspensionStatus != null) {
				// Suspension status accepts only "1" or "2". Null and any other value fall back to
				// "2", so the field is always one byte.
				if(strSuspensionStatus.contentEquals("1") || strSuspensionStatus.contentEquals("2")) {
				}
				else {
					strSuspensionStatus="2";
				}
			}
			else {
				strSuspensionStatus="2";
			}
			strReqRSHeader.append(strSuspensionStatus);
			String ignoreCharForUserAdmin=null;
			// getIgnoreCharacter reads a placeholder value from the confirmation. The user-admin
			// slot uses "5" when that placeholder is "3" and the placeholder itself otherwise.
			String ignoreChar=SMConstants.getIgnoreCharacter(strResponse); 
			if(ignoreChar.equals("3"))
			{
				ignoreCharForUserAdmin="5";
			}
			else{
				ignoreCharForUserAdmin=ignoreChar;
			}
			//User Admin
			Map userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String, String>());
			String userAdmin = (String)addInfoKeys.get("USER_ADMIN");
			if(userAdmin != null) 
			{
				// a label the map does not hold is sent as given, as without a map
				if(userAdminMap != null && userAdminMap.containsValue(userAdmin))
				{
					// Reverse lookup: the first key whose label equals the given value is written
					// as "001" plus that key. With a map of "1" to "Full", the value "Full"
					// produces "0011". The fixed "001" prefix assumes a one-character code.
					for (Iterator<Entry<String, String>> iterator = userAdminMap.entrySet().iterator(); iterator.hasNext(); ) {
						Map.Entry<String, String> cursor = iterator.next();
						String fieldValue = cursor.getKey();
						String fieldLabel = (String)userAdminMap.get(fieldValue);
						if(userAdmin.equals(fieldLabel))
						{
							strReqRSHeader.append("001" + fieldValue.toString());
							break; 
						}
					}
				}
				else
				{
					strReqRSHeader.append("001" + userAdmin);
				}
				// USER_ADMIN is removed only after it has been written, so it is not repeated
				// among the keyword pairs.
				addInfoKeys.remove("USER_ADMIN");
			}
			else
			{
				// Without USER_ADMIN the slot still gets a one-byte field, holding the user-admin
				// placeholder chosen above.
				strReqRSHeader.append("001" + ignoreCharForUserAdmin);
			}
			// Default group action
			strReqRSHeader.append("001");
			strReqRSHeader.append("3");

			// The copy lets the connection keywords be dropped without changing the caller's map.
			// Only the keys of splConnectionAttributes matter here; their values are ignored.
			Map dataWoConnKwd = new HashMap(addInfoKeys); // parse out the keywords specific to connection
			Map connectionKwds = null;
			connectionKwds = SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,String>());
			if(connectionKwds != null && dataWoConnKwd != null){
				for (Iterator<Entry<String, String>> iterator = connectionKwds.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<String, String> cursor = iterator.next();
					String kwdToRemove = cursor.getKey();
					dataWoConnKwd.remove(kwdToRemove);
				}
			}
			// The three-digit pair count must equal the number of entries written below, which is
			// why it is taken from the filtered copy and not from addInfoKeys.
			String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3); 
			strReqRSHeader.append(includePairs);
			Set entrySet = dataWoConnKwd.entrySet();
			Iterator it = entrySet.iterator();
			schemaObj.getAttributeInternalOrNames();
		      
		      // Get multiColumnSeperator from the application and escape every character so replaceAll matches it literally
		      String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		      if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
		    	  smMultiColumnSeperator = "#";
		      }
		      else { 			
		    	  // Each character is prefixed with a backslash, so a separator of "|" becomes the
		    	  // regex "\|" and replaceAll matches a literal pipe. The null fallback "#" is
		    	  // used unescaped, as it has no special meaning in a regex.
		    	  char[] sepChars = smMultiColumnSeperator.toCharArray();
		    	  String newSepStr = "";
		    	  for (char ch: sepChars) {
		    		  newSepStr = newSepStr + "\\" + ch;
		    	  }
		    	  smMultiColumnSeperator = newSepStr;
		      }
			
			while (it.hasNext()) {
			Map.Entry m = (Entry) it.next();
				String key = (String)m.getKey();
				String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2);
				boolean multi=false;
				// For the application type named in this test, keys ending in ".OOBPOLICY" are
				// always sent as multi-valued. Every other key takes its multi-valued flag from
				// the schema.
				if(app.getType().equalsIgnoreCase("RACF - Full") && key.endsWith(".OOBPOLICY"))
				{
					multi=true;
				}
				else
				{
					multi=schemaObj.isMultiValued(key);
				}
				// U+0001 separates list items on the wire. U+0002 stands in for the configured
				// column separator inside a single item.
				char delimit = 0x0001;
				char delimitForCol = 0x0002;
				if(multi) {
					// A "1B" entry marks a multi-valued keyword. It is followed by a two-digit key
					// length, the key, a value length whose width comes from getAddInfoLengthInt
					// for the application name, and the value.
					strReqRSHeader.append("1B");
					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);
					String strValue=new String();
					if(m.getValue() != null && m.getValue() instanceof List){
						List value=(List)m.getValue();
						// Items are joined in list order, and null or empty items are skipped.
						// With "#" as separator, ["G1#S", "G2"] becomes "G1", U+0002, "S", U+0001,
						// "G2".
						for(int j=0; j<value.size(); j++)
						{
							String tmpStr = (String)value.get(j);
							if(tmpStr != null && tmpStr.length() > 0)
							{
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
								strValue=strValue+tmpStr;
								if(j<value.size()-1)
								{
									strValue=strValue+delimit;
								}
							}
						}
					}
					else
					{
						// A non-list value for a multi-valued key is sent as its string form. The
						// separator is replaced as above, and each newline becomes U+0001, so
						// "A\nB" travels as two items "A" and "B".
						strValue="";
						if(m.getValue() != null){
							strValue=String.valueOf(m.getValue());
						}
                                        
						if(strValue != null && strValue .length() > 0){
							strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
							String newVal = "";
							for(int k=0;k < strValue.length();k++){
								char ch = strValue.charAt(k);
								if(ch == '\n')
									ch = delimit;
								newVal  = newVal + ch;                			
							}
							strValue = newVal;		
						}
					}
					// The value length is in bytes of the charset, and its digit count varies by
					// application name. The receiver reads it with the same width.
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(strValue);
				}
				else {
					// A "1A" entry is single-valued. A null value is sent as an empty string with
					// a zero length.
					strReqRSHeader.append("1A");
					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);
					String value="";
					if(m.getValue() != null)
					{
						value=String.valueOf(m.getValue());
					}
					String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(value);
				}
			}
			// The RS length counts its own four digits, so a 100-byte body is announced as 104.
			strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length,4));
			strReqGenHeader.append(strReqRSHeader);
			// The frame is "a " followed by an eight-digit length of the general header, which by
			// now includes the RS body.
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo++;
			strResponse = "";       
			// A blank at offset 29 of a reply means more segments follow. Each later segment
			// contributes only the characters from offset 33 on, dropping its own header, so
			// parseResponse sees one header followed by the joined bodies. Segments of 50 and 60
			// characters give 50 + 27 = 77.
			String strResp = objConnectSM.Receive();
			strResponse = strResp;
			while(strResp.substring(29,30).equals(" ")) {
				strResp = objConnectSM.Receive();
                	strResponse = strResponse + strResp.substring(33);
			}
			if(log.isTraceEnabled()){
			log.trace("Final strResponse: " + strResponse);		
			}
			// The transaction is closed before parsing, with sequence number 3, so it is not left
			// open when parsing throws.
			SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
			rMap = parseResponse(strResponse, schemaObj, app, encoding);
			// SP_Exist is present only when the status byte was "1" or "2". The add then counts as
			// failed when SP_ActualReturnCode is anything but "0", "1" or "A", and the exception
			// carries SP_ActualMsg.
			if(rMap.get("SP_Exist") != null)
			{
				String actualCode=(String)rMap.get("SP_ActualReturnCode");
				if(actualCode!=null && !actualCode.equals("0") && !actualCode.equals("1") && !actualCode.equals("A"))
					 throw new Exception(rMap.get("SP_ActualMsg").toString());
			}
		}
       		catch(Exception e){
			if(log.isErrorEnabled())
			{
				log.error("Exception in addUser:"+ e.getMessage(), e);
		    	}
			
			// Exceptions whose text contains "Name is invalid" are first passed to
			// SMExceptionHandler.checkException. If that call returns, the original exception is
			// still rethrown.
			if(null != e.toString() && e.toString().contains("Name is invalid"))
				{
				SMExceptionHandler.checkException(e);
				}
			throw e;
		}
		return rMap;
	}

	/**
	 * Adds permission group
	 * 
	 * @param strUser 
	 * @param objConnectSM
	 * @param AddInfoKeys
	 * @return Response of the command as key-value pairs
	 * @throws Exception
	 */
	public Map<String, Object> addPermissionUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Application app) throws Exception  {
		// The counter starts at 2 because the start-service message does not take it. The request
		// therefore carries 2 and the end message 3, the same numbers the other methods reach by
		// counting from 1.
		short shortSeqNo = 2;
		String encoding = objConnectSM.getEbcdicCharset();
		String strSIID = SMConstants.GenerateSIID();
		// No checkNewAgent or getIgnoreCharacter call follows here; the confirmation is only
		// awaited.
		SMConstants.sendStartService(objConnectSM, strSIID,"T",false);
		String strResponse = objConnectSM.Receive();
		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
		boolean cont=true;
		while(cont) {
			String strResponseSIID = strResponse.substring(1,10);
			String strResponseConf = strResponse.substring(29,33);
			if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
			cont=false;
			else {
			    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
			    strResponse = objConnectSM.Receive();
			}
       		}
		// Same general header layout as the other requests, built by string concatenation and
		// using action code "AG001".
		String strReqGenHeader = "T";
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
		strReqGenHeader += "OG";               
		strReqGenHeader += "S";                
		strReqGenHeader += "01";               
		strReqGenHeader += "SAILPOIN";                
		strReqGenHeader += "T" + objConnectSM.GetEncryptionType();                
		strReqGenHeader += "AG001";  
		String strReqRSHeader = "0000" ;
		strReqRSHeader += "0000";
		// Resource
		String strResource = null;
		String strResType = null;
		String strResTypeLen = null;
		String strResLen = null;
		// RES_ID is upper-cased and split on " OF " and " TYPE ". "abc.data of type xyz" gives the
		// resource "ABC.DATA" (text before " OF ") and the type "XYZ" (text from five past the
		// start of " TYPE ", trimmed).
		if(addInfoKeys.containsKey("RES_ID")) {
			strResource = addInfoKeys.get("RES_ID").toString();
			strResource = strResource.toUpperCase();
			strResType = strResource.substring(strResource.indexOf(" TYPE ")+5).trim();
			strResTypeLen = SMConstants.ConvertToHexString(strResType.getBytes(encoding).length, 3);
			strResource = strResource.substring(0,strResource.indexOf(" OF ")).trim();
			strResLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length, 3);
			addInfoKeys.remove("RES_ID");
		} 
		strReqRSHeader += strResLen;
		strReqRSHeader += strResource;
		strReqRSHeader += strResTypeLen;
		if(!strResTypeLen.equalsIgnoreCase("000")) strReqRSHeader += strResType;
		// Resource Owner
		String strResOEPR="" ;
		if(addInfoKeys.containsKey("RES_OE_PR")) {
			strResOEPR = addInfoKeys.get("RES_OE_PR").toString();
			addInfoKeys.remove("RES_OE_PR");
		} 
		String strPGLen = SMConstants.ConvertToHexString(strResOEPR.getBytes(encoding).length, 3);
		strReqRSHeader += strPGLen;
		if(!strPGLen.equalsIgnoreCase("000")) strReqRSHeader += strResOEPR;
		// Access
		// Type
		String strAceType ="1" ;
		String strAceTypeLen = SMConstants.ConvertToHexString(strAceType.getBytes(encoding).length, 3);
		strReqRSHeader += strAceTypeLen;
		if(!strAceTypeLen.equalsIgnoreCase("000")) strReqRSHeader += strAceType;
		// User
		String strAceUser =strUser ;
		String strAceUserLen = SMConstants.ConvertToHexString(strAceUser.getBytes(encoding).length, 3);
		strReqRSHeader += strAceUserLen;
		if(!strAceUserLen.equalsIgnoreCase("000")) strReqRSHeader += strAceUser;
		// Group
		String strAceGroup ="";
		String strAceGroupLen = SMConstants.ConvertToHexString(strAceGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strAceGroupLen;
		if(!strAceGroupLen.equalsIgnoreCase("000")) strReqRSHeader += strAceGroup;
		// OE  
		String strAceOE ="";
		String strAceOELen = SMConstants.ConvertToHexString(strAceOE.getBytes(encoding).length, 3);
		strReqRSHeader += strAceOELen;
		if(!strAceOELen.equalsIgnoreCase("000")) strReqRSHeader += strAceOE;
		// Attribute
		String strAceAttr ="2";
		String strAceAttrLen = SMConstants.ConvertToHexString(strAceAttr.getBytes(encoding).length, 3);
		strReqRSHeader += strAceAttrLen;
		if(!strAceAttrLen.equalsIgnoreCase("000")) strReqRSHeader += strAceAttr;
		// Related Access
		// Type
		String strRelAceType ="1" ;
		String strRelAceTypeLen = SMConstants.ConvertToHexString(strRelAceType.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceTypeLen;
		if(!strAceTypeLen.equalsIgnoreCase("000")) strReqRSHeader += strRelAceType;
		// User
		String strRelAceUser ="";
		String strRelAceUserLen = SMConstants.ConvertToHexString(strRelAceUser.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceUserLen;
		if(!strRelAceUserLen.equalsIgnoreCase("000")) strReqRSHeader += strRelAceUser;
		// Group
		String strRelAceGroup ="";
		String strRelAceGroupLen = SMConstants.ConvertToHexString(strRelAceGroup.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceGroupLen;
		if(!strRelAceGroupLen.equalsIgnoreCase("000")) strReqRSHeader += strRelAceGroup;
		// OE 
		String strRelAceOE ="";
		String strRelAceOELen = SMConstants.ConvertToHexString(strRelAceOE.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceOELen;
		if(!strRelAceOELen.equalsIgnoreCase("000")) strReqRSHeader += strRelAceOE;
		// Attribute
		String strRelAceAttr =strAceAttr;
		String strRelAceAttrLen = SMConstants.ConvertToHexString(strRelAceAttr.getBytes(encoding).length, 3);
		strReqRSHeader += strRelAceAttrLen;
		if(!strAceAttrLen.equalsIgnoreCase("000")) strReqRSHeader += strRelAceAttr;
		// Places
		String strAcePlace ="5";
		String strAcePlaceLen = SMConstants.ConvertToHexString(strAcePlace.getBytes(encoding).length, 3);
		strReqRSHeader += strAcePlaceLen;
		if(!strAcePlaceLen.equalsIgnoreCase("000")) strReqRSHeader += strAcePlace;
		strReqRSHeader += "000";
		// The pair count covers whatever remains in addInfoKeys after RES_ID and RES_OE_PR were
		// removed from the caller's map.
		String includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(),3);
		includePairs = SMConstants.ConvertToHexString(addInfoKeys.size(),3); 
		strReqRSHeader += includePairs;
		Set entrySet = addInfoKeys.entrySet();
		Iterator it = entrySet.iterator();
 
		// Get multiColumnSeperator from the application and escape every character so replaceAll matches it literally
		String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
		if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
			smMultiColumnSeperator = "#";
		}
		else { 			
			char[] sepChars = smMultiColumnSeperator.toCharArray();
			String newSepStr = "";
			for (char ch: sepChars) {
				newSepStr = newSepStr + "\\" + ch;
			}
			smMultiColumnSeperator = newSepStr;
		}
       
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();			
			String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length, 2);                                
			// multi starts false and nothing in this loop sets it, so each pair is written as a
			// single-valued "1A" entry.
			boolean multi=false;
			char delimit = 0x0001;
			char delimitForCol = 0x0002;
			if(multi) {
				strReqRSHeader += "1B";
				strReqRSHeader += keyLen;
				strReqRSHeader += key;
				String strValue = new String();
				if(m.getValue() != null && m.getValue() instanceof List) {
					List value = (List) m.getValue();
					for(int j=0; j<value.size(); j++)
					{	
						String tmpStr = (String)value.get(j);
						if(tmpStr != null && tmpStr.length() > 0)
						{
							if(!SMConstants.groupAttributesWOMultipleColumns.contains(key)){
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
							}
							strValue=strValue+tmpStr;
							if(j<value.size()-1)
							{
								strValue=strValue+delimit;
							}
						}
					}
				}
				else {
					strValue="";
					if(m.getValue() != null)
					{
						strValue=String.valueOf(m.getValue());
					}	
					if(strValue != null && strValue .length() > 0) {
						strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
						String newVal = "";
						for(int k=0;k < strValue.length();k++) {
							char ch = strValue.charAt(k);
							if(ch == '\n')
							ch = delimit;
							newVal  = newVal + ch;                			
						}
					strValue = newVal;		
					}
				}
			String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
			strReqRSHeader += valueLen;
			strReqRSHeader += strValue;
			}
			else {
				strReqRSHeader += "1A";
				strReqRSHeader += keyLen;
				strReqRSHeader += key;
				String value="";
				if(m.getValue() != null) {
					value=String.valueOf(m.getValue());
				}
				String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.getAddInfoLengthInt(app.getName()));
				strReqRSHeader += valueLen;
				strReqRSHeader += value;
			}
		}
		// A trailing empty field "000" follows the keyword pairs in this request.
		strReqRSHeader += "000";
		
		strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length, 4);
		strReqGenHeader += strReqRSHeader;
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length,8) + strReqGenHeader;
		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
       
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		while(strResp.substring(29,30).equals(" ")) {
			strResp = objConnectSM.Receive();
           	strResponse = strResponse + strResp.substring(33);
        }
		if(log.isTraceEnabled()){
	    	log.trace("Final strResponse: " + strResponse);
		}
		SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
		Schema tmpSchemaForAce = null ;
		// An "ace" schema is passed to the parser only when splAceAttributes is non-empty;
		// otherwise the schema is null. SMCommon.parseResponse receives the reply as bytes in the
		// connection charset.
		if(Util.isEmpty(SMCommon.getAttribute(app, "splAceAttributes", new HashMap<String,String>()))==false){
			tmpSchemaForAce = new Schema("ace", "ace");
		}
		return SMCommon.parseResponse(strResponse.getBytes(encoding), tmpSchemaForAce, encoding, app);
	}

    /**
	 * Updates the User Attributes
     * 
	 * @param strUser Username
     * @param objConnectSM Connection object
	 * @param AddInfoKeys Additional key-value pairs
	 * @return Response of the command as key-value pairs
     */
	public Map<String, Object> updateUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Schema schemaObj, Application app, boolean isHotpathDisabled) throws Exception {
		StringBuffer strReqGenHeader = new StringBuffer("");
		StringBuffer strReqRSHeader = new StringBuffer("");
		short shortSeqNo = 1;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
			log.trace("Sending start service");
		}
		// IIQDisabled is dropped from the caller's map before anything is built, so it is never
		// sent as a keyword.
		addInfoKeys.remove("IIQDisabled");
		// Unlike addUser, the start-service call passes the caller's isHotpathDisabled flag.
		SMConstants.sendStartService(objConnectSM, strSIID,"T",isHotpathDisabled);
		shortSeqNo++;
		String strResponse = "";
		try{
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
			}        
              if(!objConnectSM.disableOnePhaseAggregation)
                SMConstants.checkNewAgent(strResponse, objConnectSM);
             // The placeholder from the confirmation fills every fixed field this update leaves
             // unchanged.
             String ignoreChar=SMConstants.getIgnoreCharacter(strResponse); 
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			String strPwd = (String)addInfoKeys.get("USER_PWD");
			addInfoKeys.remove("USER_PWD");
			String strResetPwd = (String)addInfoKeys.get("PASSWORD_LIFE");
			addInfoKeys.remove("PASSWORD_LIFE");
			// the schema attribute PWD_LIFE (as addUser reads it) goes in the same field
			if(strResetPwd == null) strResetPwd = (String)addInfoKeys.remove("PWD_LIFE");
			String strUserStatus = (String)addInfoKeys.get("User_STA");
			addInfoKeys.remove("User_STA");
			// "PA001" is chosen only when a password is given, no status is given and the map is
			// otherwise empty. USER_OE_PR, UG_DEF and USER_ADMIN are still in the map at this
			// point and so count as other changes. A map holding only USER_PWD gives PA001, adding
			// UG_DEF gives UA001, and an empty map gives UA001 because the password is null.
			if(addInfoKeys.size()>0 || strUserStatus != null || strPwd ==null)
				strReqGenHeader.append("UA001");
            else {
                strReqGenHeader.append("PA001");
            }
			strReqRSHeader.append("0000");
			strReqRSHeader.append("0000");
			// User Id 
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3); 
			strReqRSHeader.append(strUserLen);
			// The user name is written after its length even when that length is "000".
			strReqRSHeader.append(strUser);
			// OE
			String strOE = (String)addInfoKeys.get("USER_OE_PR");
			addInfoKeys.remove("USER_OE_PR");
			if(strOE != null) {
				String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
				strReqRSHeader.append(strOELen);
				if(!strOELen.equalsIgnoreCase("000")) strReqRSHeader.append(strOE);
			}
			else {
				// A missing field is sent as a one-byte field holding the placeholder, where
				// addUser sends an empty field.
				strReqRSHeader.append("001" + ignoreChar);
			}
			// Default Group
			String strPG = (String)addInfoKeys.get("UG_DEF");
			addInfoKeys.remove("UG_DEF");
			if(strPG != null) {
				String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
				strReqRSHeader.append(strPGLen);
				if(!strPGLen.equalsIgnoreCase("000")) strReqRSHeader.append(strPG);
			}
			else {
				strReqRSHeader.append("001" + ignoreChar);
			}

			// Password
			if(strPwd != null) {
				String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length, 3);
				strReqRSHeader.append(strPwdLen);
				strReqRSHeader.append(strPwd);
			}
			else {
				strReqRSHeader.append("001" + ignoreChar);
			}
			
			// Reset Password
			if(strResetPwd != null) {
				String strResetPwdLen = "001";
				strReqRSHeader.append(strResetPwdLen);
				// Unlike addUser, the reset value is sent unchanged with no range check, and it
				// must be one byte long to fit the "001" length.
				strReqRSHeader.append(strResetPwd);
			}
			else {
				strReqRSHeader.append("001" + ignoreChar);
			}
			
			// Suspension Status
			if(strUserStatus != null) {
					strReqRSHeader.append("001" + strUserStatus);
					// User_STA was already removed when it was read, so this removal changes
					// nothing.
					addInfoKeys.remove("User_STA");
			}
			else {
				strReqRSHeader.append("001" + ignoreChar);
			}

			String ignoreCharForUserAdmin=null;
			if(ignoreChar.equals("3"))
			{
				ignoreCharForUserAdmin="5";
			}
			else{
				ignoreCharForUserAdmin=ignoreChar;
			}
			//User Admin
			Map userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String, String>());
			String userAdmin = (String)addInfoKeys.get("USER_ADMIN");
			if(userAdmin != null) 
			{
				// a label the map does not hold is sent as given, as without a map
				if(userAdminMap != null && userAdminMap.containsValue(userAdmin))
				{
					for (Iterator<Entry<String, String>> iterator = userAdminMap.entrySet().iterator(); iterator.hasNext(); ) {
						Map.Entry<String, String> cursor = iterator.next();
						String fieldValue = cursor.getKey();
						String fieldLabel = (String)userAdminMap.get(fieldValue);
						if(userAdmin.equals(fieldLabel))
						{
							strReqRSHeader.append("001" + fieldValue.toString());
							break; 
						}
					}
				}
				else
				{
					strReqRSHeader.append("001" + userAdmin);
				}
				addInfoKeys.remove("USER_ADMIN");
			}
			else
			{
				strReqRSHeader.append("001" + ignoreCharForUserAdmin);
			}

			// With removeDefaultGroupConnection set and a non-empty default group, the default
			// group action field carries "2"; otherwise it carries the placeholder.
			boolean removeDefaultGroup = app.getBooleanAttributeValue("removeDefaultGroupConnection");
			if(removeDefaultGroup && Util.isNotNullOrEmpty(strPG))
			{
				strReqRSHeader.append("0012");
			}
			else
			{
				strReqRSHeader.append("001" + ignoreChar);
			}
			// isOwnerPresent becomes false only when OWNER is added below, so that OWNER is
			// removed again after the request is built.
			boolean isOwnerPresent = true;
			if(Util.isNotNullOrEmpty(strPG))
			{
	            // CONN_OWNER is set only when a default group is given. A CONNECTION_OWNER of
	            // "self" maps to the default group and any other value is used as given. Without
	            // CONNECTION_OWNER, the default group is used when splConnectionAttributes maps
	            // CONNECTION_OWNER to "true" in any case.
	            String connectionOwner = (String)addInfoKeys.get("CONNECTION_OWNER");
	            if(Util.isNotNullOrEmpty(connectionOwner)){
	            	if(connectionOwner.equals("self"))
	            	{
	            		addInfoKeys.put("CONN_OWNER", strPG);
	            	}	            	
	            	else
	            	{
	            		addInfoKeys.put("CONN_OWNER", connectionOwner);
	            	}
	            }else{
	            	Map connectionKwds = null;
	    			connectionKwds = SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,String>());
	    			if(connectionKwds != null && connectionKwds.containsKey("CONNECTION_OWNER") && ((String)connectionKwds.get("CONNECTION_OWNER")).equalsIgnoreCase(Boolean.TRUE.toString()))
	    			{
	    				addInfoKeys.put("CONN_OWNER", strPG);
	    			}
	            }
				// When setDefaultGroupAndAccountOwner is on and no OWNER was supplied, the default
				// group is sent as OWNER for this request only.
				boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");
				String owner = (String)addInfoKeys.get("OWNER");
				if(Util.isNullOrEmpty(owner) && setDefaultGroupAndAccountOwner)
				{
					isOwnerPresent = false;
					addInfoKeys.put("OWNER", strPG);
				}
			}
			// The copy is taken after CONN_OWNER and OWNER were added, so those temporary keys are
			// sent unless splConnectionAttributes lists them.
			Map dataWoConnKwd = new HashMap(addInfoKeys); // parse out the keywords specific to connection
			Map connectionKwds = null;
			connectionKwds = SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,String>());
			if(connectionKwds != null && addInfoKeys != null){
				for(Iterator<Entry<String, String>> iterator = connectionKwds.entrySet().iterator(); iterator.hasNext(); ) {
					Map.Entry<String, String> cursor = iterator.next();
					String kwdToRemove = cursor.getKey();
					dataWoConnKwd.remove(kwdToRemove);
				}
			}
			// CONNECTION_OWNER is not sent in the request, so it is not counted either
			dataWoConnKwd.remove("CONNECTION_OWNER");
			String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3);
			strReqRSHeader.append(includePairs);
			Set entrySet = dataWoConnKwd.entrySet();
			Iterator it = entrySet.iterator();
			// Get multiColumnSeperator from the application and escape every character so replaceAll matches it literally
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
				smMultiColumnSeperator = "#";
			}
			else { 			
				char[] sepChars = smMultiColumnSeperator.toCharArray();
				String newSepStr = "";
				for (char ch: sepChars) {
					newSepStr = newSepStr + "\\" + ch;
				}
				smMultiColumnSeperator = newSepStr;
			}
			
			while (it.hasNext()) {
				Map.Entry m = (Map.Entry) it.next();
				String key = (String) m.getKey();
				// Here the key length is taken in Java chars, where addUser counts bytes.
				String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
				boolean multi=false;
				if(app.getType().equalsIgnoreCase("RACF - Full") && key.endsWith(".OOBPOLICY"))
				{
					multi=true;
				}
				else
				{
					multi=schemaObj.isMultiValued(key);
				}
				char delimit = 0x0001;
				char delimitForCol = 0x0002;
				// Multi-valued values are encoded the same way as in addUser: list items joined by
				// U+0001, separator replaced by U+0002, and newlines in a plain string turned into
				// U+0001.
				if(multi) {
					strReqRSHeader.append("1B");
					strReqRSHeader.append(keyLen);
					strReqRSHeader.append(key);
					String strValue=new String();
					if(m.getValue() != null && m.getValue() instanceof List){
						List value=(List)m.getValue();
						for(int j=0; j<value.size(); j++)
						{	
							String tmpStr = (String)value.get(j);
							if(tmpStr != null && tmpStr.length() > 0)
							{
								tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
								strValue=strValue+tmpStr;
								if(j<value.size()-1)
								{
									strValue=strValue+delimit;
								}
							}
						}
					}
					else
					{
						strValue="";
						if(m.getValue() != null){
							strValue=String.valueOf(m.getValue());
						}
						
						
						if(strValue != null && strValue .length() > 0){
							strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
	                		String newVal = "";
	                		for(int k=0;k < strValue.length();k++){
	                			char ch = strValue.charAt(k);
	                			if(ch == '\n')
	                				ch = delimit;
	                			newVal  = newVal + ch;                			
	                		}
	                		strValue = newVal;		
						}
					}
					String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.getAddInfoLengthInt(app.getName()));
					strReqRSHeader.append(valueLen);
					strReqRSHeader.append(strValue);
				}
				else {
					// CONNECTION_OWNER is not sent in the request
					if(!key.equals("CONNECTION_OWNER"))
					{
						strReqRSHeader.append("1A");
						strReqRSHeader.append(keyLen);
						strReqRSHeader.append(key);
						String value="";
						if(m.getValue() != null)
						{
							value=String.valueOf(m.getValue());
						}	
						String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
						strReqRSHeader.append(valueLen);
						strReqRSHeader.append(value);
					}
				}
			}
			// The temporary keys are taken back out of the caller's map. CONN_OWNER is removed
			// whenever it is present, even if the caller supplied it.
			if(!isOwnerPresent)
			{
				addInfoKeys.remove("OWNER");
			}
			if(addInfoKeys.containsKey("CONN_OWNER"))
			{
				addInfoKeys.remove("CONN_OWNER");
			}
			strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq = "a " + 	SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo++;
			strResponse = "";
          
			String strResp = objConnectSM.Receive();
			strResponse = strResp;
			while(strResp.substring(29,30).equals(" ")) {
				strResp = objConnectSM.Receive();
				strResponse = strResponse + strResp.substring(33);
			}
			if(log.isTraceEnabled()){
				log.trace("Final strResponse: " + strResponse);
			}
		}catch(Exception e) {
			if(log.isErrorEnabled())
			{
				log.error("Exception in updateUser:"+ e.getMessage(), e);
			}
			throw e;
		} 
		// The transaction is ended only when no exception escaped the try block, because the catch
		// rethrows first.
		SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
		return parseResponse(strResponse, schemaObj, app, encoding);
	}

	/**
	 * Deletes the specified user account
	 * 
	 * @param strUser Username
	 * @param objConnectSM Connection object
	 * @param AddInfoKeys Additional key-value pairs
	 * @return Response of the command as key-value pairs
	 * @throws Exception
	 */
	public Map<String, Object> deleteUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
		String strResponse = "";
		short shortSeqNo = 1;
		StringBuffer strReqGenHeader = new StringBuffer("");;
		StringBuffer strReqRSHeader = new StringBuffer("");;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
		}
		SMConstants.sendStartService(objConnectSM, strSIID,"T",false);
		shortSeqNo++;
		try{
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
			}        
		if(!objConnectSM.disableOnePhaseAggregation)
			SMConstants.checkNewAgent(strResponse, objConnectSM);
	      String ignoreChar=SMConstants.getIgnoreCharacter(strResponse); 
		strReqGenHeader = new StringBuffer("T");
		strReqGenHeader.append(strSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("DA001");
		// The second four-digit field is "0503" instead of zeros, the same value getUser sends.
		strReqRSHeader = new StringBuffer("0000");
		strReqRSHeader.append( "0503"); 
		String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
		strReqRSHeader.append(strUserLen);
		strReqRSHeader.append(strUser);

		String ignoreCharForUserAdmin=null;
		if(ignoreChar.equals("3"))
		{
			ignoreCharForUserAdmin="5";
		}
		else{
			ignoreCharForUserAdmin=ignoreChar;
		}
	
		// Seven one-byte placeholder fields follow, in the positions addUser uses for OE, default
		// group, password, password life, status, user admin and default group action. The sixth
		// takes the user-admin variant of the placeholder.
		strReqRSHeader.append("001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreCharForUserAdmin +"001" + ignoreChar); 
		Set entrySet = addInfoKeys.entrySet();
		Iterator it = entrySet.iterator();
		// Nothing is filtered: every entry of the caller's map is counted and sent as a
		// single-valued "1A" pair.
		String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
		strReqRSHeader.append(addNum);
	       
		while (it.hasNext()) {
			strReqRSHeader.append("1A");
			Map.Entry m = (Map.Entry) it.next();
			String key = (String) m.getKey();
			// The key length is taken in Java chars, while the value length below is in charset
			// bytes.
			String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
			strReqRSHeader.append(keyLen);
			strReqRSHeader.append(key);
			String value="";
			if(m.getValue() != null)
			{
				value=String.valueOf(m.getValue());
			}
			String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.getAddInfoLengthInt(app.getName()));
			strReqRSHeader.append(valueLen);
			strReqRSHeader.append(value);
		}
		strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
		strReqGenHeader.append(strReqRSHeader);
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
       
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		while(strResp.substring(29,30).equals(" ")) {
			strResp = objConnectSM.Receive();
	            	strResponse = strResponse + strResp.substring(33);
		}
		if(log.isTraceEnabled()){
	    	log.trace("Final strResponse: " + strResponse);
		}
		} catch(Exception e) {
	    if(log.isErrorEnabled())
	    	{
	    		log.error("Exception in deleteUser:"+ e.getMessage(), e);
	    	}
	    	throw e;
		}
		SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
		return parseResponse(strResponse, objSchema, app, encoding);
   }

    /**
	 * Gets details of the specified user account
     * 
	 * @param strUser Username
     * @param objConnectSM Connection object
	 * @return Response HashMap
	 * @throws Exception
     */
	public Map<String, Object> getUser(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app, String strGroupAttr,boolean getConnection) throws Exception {
		Map rMap=null;
		String strResponse = "";
		short shortSeqNo = 1;
		StringBuffer strReqGenHeader = new StringBuffer("");;
		StringBuffer strReqRSHeader = new StringBuffer("");;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
		}
		// Read operations use the kind letter "F" in the start-service call, the general header
		// and endTransaction, where the changing calls use "T".
		SMConstants.sendStartService(objConnectSM, strSIID,"F",false);
		shortSeqNo++;
		try{
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
			}        
          
		if(!objConnectSM.disableOnePhaseAggregation)
			SMConstants.checkNewAgent(strResponse, objConnectSM);
	       String ignoreChar=SMConstants.getIgnoreCharacter(strResponse); 
		strReqGenHeader = new StringBuffer("F");
		strReqGenHeader.append(strSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("IA001");
		strReqRSHeader= new StringBuffer("");
		strReqRSHeader.append("0000");
		strReqRSHeader.append("0503");
		String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
		strReqRSHeader.append(strUserLen);
		strReqRSHeader.append(strUser);

		String ignoreCharForUserAdmin=null;
		if(ignoreChar.equals("3"))
		{
			ignoreCharForUserAdmin="5";
		}
		else{
			ignoreCharForUserAdmin=ignoreChar;
		}
		
		// The same seven placeholders as deleteUser are sent, followed by "000000".
		strReqRSHeader.append("001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreChar +"001" + ignoreCharForUserAdmin +"001" + ignoreChar +"000000"); 
		strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
		strReqGenHeader.append(strReqRSHeader);
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
		objConnectSM.Send(strReq);
		shortSeqNo++;
		strResponse = "";
       
		String strResp = objConnectSM.Receive();
		strResponse = strResp;
		while(strResp.substring(29,30).equals(" ")) {
			strResp = objConnectSM.Receive();
	           	strResponse = strResponse + strResp.substring(33);
		}
		if(log.isTraceEnabled()){
	    	log.trace("Final strResponse: " + strResponse);
		}
        
		 
		} catch(Exception e) {
		if(log.isErrorEnabled())
		{
			log.error("Exception in getUser:"+ e.getMessage(), e);
	    	}
	     	throw e;
		}
		SMConstants.endTransaction(objConnectSM, "F",strSIID, shortSeqNo);
		rMap = parseResponse(strResponse, objSchema, app, encoding);
		// SP_Exist is "0" only when the status byte was "2". That case becomes
		// ObjectNotFoundException, thrown after the transaction has already been ended.
		if(rMap.get("SP_Exist") != null && rMap.get("SP_Exist").equals("0"))
		{
			ObjectNotFoundException e =new ObjectNotFoundException("Object does not exist");
			log.error(e.getMessage());
			throw e;
		}
		return rMap;
   }

   /**
	 * Gets details of the specified user account
	 * 
	 * @param strUser Username
	 * @param objConnectSM Connection object
	 * @return List of users with filter applied.
	 * @throws Exception
	 */
	public List<Map<String, Object>> getUsersUsingFilter(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app, String strGroupAttr) throws Exception {
		Map rMap=null;
		String strResponse = "";
		short shortSeqNo = 1;
		StringBuffer strReqGenHeader = new StringBuffer();
		StringBuffer strReqRSHeader = new StringBuffer();
		List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
		}
		SMConstants.sendStartService(objConnectSM, strSIID,"F",false); 
		shortSeqNo++;
		try{
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
           		}        
          
			if(!objConnectSM.disableOnePhaseAggregation)
				SMConstants.checkNewAgent(strResponse, objConnectSM);
			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("IA001");
			strReqRSHeader= new StringBuffer("");
			strReqRSHeader.append("0000");
			strReqRSHeader.append("0503");
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
			strReqRSHeader.append(strUserLen);
			strReqRSHeader.append(strUser);
			// In Java source "\\" is a single backslash, so this writes seven one-byte fields that
			// each hold a backslash, where getUser writes the placeholder, followed by "000000".
			strReqRSHeader.append("001\\001\\001\\001\\001\\001\\001\\000000"); 
			strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq = "a " + 	SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo++;
			strResponse = "";
        
			String strResp = objConnectSM.Receive();
			strResponse = strResp;
			while(strResp.substring(29,30).equals(" ")) {
				strResp = objConnectSM.Receive();
		    	strResponse = strResponse + strResp.substring(33);
			}
			if(log.isTraceEnabled()){
		    	log.trace("Final strResponse: " + strResponse);
			}
			// When the reply text contains this duplicate-key marker, a list of two entries with
			// the same USER_ID is returned. The list size is what sets this case apart from the
			// single record returned below.
			int indexDup = strResponse.indexOf("rc = *DUPLICATE KEY");
			if(indexDup > -1)
			{
				Map<String, Object> userRecord = new HashMap<String, Object>();
				Map<String, Object> userRecord1 = new HashMap<String, Object>();
				userRecord.put("USER_ID", strUser);
				userRecord1.put("USER_ID", strUser);
				userList.add(userRecord);
				userList.add(userRecord1);
				// The transaction is ended here as well, because this early return skips the end
				// call after the try block.
				SMConstants.endTransaction(objConnectSM, "F",strSIID, shortSeqNo);
				return userList;
			}
        
		} catch(Exception e) {
			if(log.isErrorEnabled())
			{
			log.error("Exception in getUser:"+ e.getMessage(), e);
	    	}
	     	throw e;
		}
		SMConstants.endTransaction(objConnectSM, "F",strSIID, shortSeqNo);
		rMap = parseResponse(strResponse, objSchema, app, encoding);
		if(rMap.get("SP_Exist") != null && rMap.get("SP_Exist").equals("0"))
		{
			ObjectNotFoundException e =new ObjectNotFoundException("Object does not exist");
			log.error(e.getMessage());
			throw e;
		}
		// Outside the duplicate case the list always holds exactly one parsed record.
		userList.add(rMap);
		return userList;
	}

   /**
	 * Gets list of groups of which the specified user is a part of
     * 
     * @param objConnectSM Connection object
	 * @param userId Username
	 * @return List of groups
	 * @throws Exception
     */
    public List<String> getConnections(ConnectSM objConnectSM, String userId) throws Exception {
		String strResponse = "";
		int shortSeqNo = 1;
		StringBuffer strReqGenHeader = null;
		StringBuffer strReqRSHeader = null;
		List<String> pGroupsList = new ArrayList<String>();
		String strReq = "";
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
		}
		SMConstants.sendStartService(objConnectSM,strSIID,"F",false);
		shortSeqNo++;
       
		try {
			// Wait for CC
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
           		}

			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType()); 
			strReqGenHeader.append("IC001");
			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0000");
			// The group is always empty, so only "000" is written for it.
			String strGroup = "";
			String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(), 3);
			strReqRSHeader.append(strGroupLen);
			if(!strGroupLen.equalsIgnoreCase("000"))
				strReqRSHeader.append(strGroup);
			String strUser = userId;
			String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
			strReqRSHeader.append(strUserLen);
			// An empty user id is written as "000" followed by the character "0", not as an empty
			// field.
			if(strUserLen.equalsIgnoreCase("000")) {
				strReqRSHeader.append("0");
			}
			else {
				strReqRSHeader.append(strUser);
			}

			// As in getUsersUsingFilter, "\\" is one backslash: two one-byte fields holding a
			// backslash, then "000".
			strReqRSHeader.append("001\\001\\000");
			strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
			strReqGenHeader.append(strReqRSHeader);
			strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo++;
              
			String next = "";
           
			// Each received segment is parsed on its own. The loop stops after the segment whose
			// offset-29 flag is not blank.
			do {
           		strResponse = objConnectSM.Receive();
				next = strResponse.substring(29,30);
             	// Ignore the header and extract pG attribute from the response and add to the pGroupList
             	StringBuffer buf = new StringBuffer(strResponse);
             	// Removes the first 36 characters, the part up to and including the three-digit
             	// message count at offsets 33 to 35 in parseResponse's layout. The rest is
             	// converted to bytes, so every later offset counts bytes.
             	buf.delete(0, 36);
    			byte[] byteResponse = buf.toString().getBytes(encoding);
    			int nCurrIndex=0;
    			int addK;
    			// Each record begins 18 bytes in. A three-digit hex length follows, then that many
    			// bytes and three more are skipped before a one-byte flag. A length field of "00A"
    			// skips 10 bytes.
    			while(byteResponse.length > nCurrIndex){
    				nCurrIndex=nCurrIndex+18;
    				int msgLen=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    				
    				nCurrIndex=nCurrIndex+3;
    				// When msgLen is 0 the else branch does exactly the same work, so a change to
    				// record parsing must be made in both branches.
    				if(msgLen != 0) {
    					nCurrIndex=nCurrIndex+msgLen;
    					nCurrIndex=nCurrIndex+3;
    					// Only records whose flag byte is "1" carry a group name. Any other flag
    					// just advances one byte, and the next record is read from there.
    					if((new String(byteResponse,nCurrIndex,1,encoding)).equals("1")) 
        				{
    						nCurrIndex=nCurrIndex+1;
    						int usgLen=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    						nCurrIndex=nCurrIndex+3;
    						// The group name is usgLen bytes long and decoded in the connection
    						// charset.
    						pGroupsList.add(new String(byteResponse,nCurrIndex,usgLen,encoding));
    	
    			    	
        					nCurrIndex=nCurrIndex+usgLen;
        					// The remaining fields are skipped to reach the next record: a
        					// length-prefixed field, 8 fixed bytes, another length-prefixed field,
        					// then addK keyword pairs. Each pair is 2 bytes, a two-digit key
        					// length, the key, a value length of application-specific width, and
        					// the value.
        					int uuLen=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
        					nCurrIndex=nCurrIndex+3;
        					nCurrIndex=nCurrIndex+uuLen;
        					nCurrIndex=nCurrIndex+8;
        					int defG=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
        					nCurrIndex=nCurrIndex+3;
        					nCurrIndex=nCurrIndex+defG;
        					addK=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
        					nCurrIndex=nCurrIndex+3;
    						for (int k=0; k<addK; k++){           
    							nCurrIndex=nCurrIndex+2;
    	            	      		int keyL=Integer.valueOf(new String(byteResponse,nCurrIndex,2,encoding),16);
    	            	      		nCurrIndex=nCurrIndex+2;
    	            	      		nCurrIndex=nCurrIndex+keyL;
    	            	      		// The value-length width comes from the application name
    	            	      		// stored on the connection, since no Application is passed to
    	            	      		// this method.
    	            	      		int dataL=Integer.valueOf(new String(byteResponse,nCurrIndex,SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName),encoding),16);
    	            	      		nCurrIndex=nCurrIndex+SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName);
    	            	      		nCurrIndex =nCurrIndex+dataL;
    	    		        	}	
        				}
    					else
    					{
    						nCurrIndex=nCurrIndex+1;
    					}
    	              }
    				else {
    					
    					nCurrIndex=nCurrIndex+3;
    					if((new String(byteResponse,nCurrIndex,1,encoding)).equals("1")) 
    					{
    						nCurrIndex=nCurrIndex+1;
    						int usgLen=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    						nCurrIndex=nCurrIndex+3;
    						pGroupsList.add(new String(byteResponse,nCurrIndex,usgLen,encoding));
                			
    						nCurrIndex=nCurrIndex+usgLen;
    						int uuLen=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    						nCurrIndex=nCurrIndex+3;
    						nCurrIndex=nCurrIndex+uuLen;
    						nCurrIndex=nCurrIndex+8;
    						int defG=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    						nCurrIndex=nCurrIndex+3;
    						nCurrIndex=nCurrIndex+defG;
    						addK=Integer.valueOf(new String(byteResponse,nCurrIndex,3,encoding),16);
    						nCurrIndex=nCurrIndex+3;
    						for (int k=0; k<addK; k++){         
        						nCurrIndex=nCurrIndex+2;
        		        		int keyL=Integer.valueOf(new String(byteResponse,nCurrIndex,2,encoding),16);
        		        		nCurrIndex=nCurrIndex+2;
        		        		nCurrIndex=nCurrIndex+keyL;
        		        		int dataL=Integer.valueOf(new String(byteResponse,nCurrIndex,SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName),encoding),16);
        		        		nCurrIndex=nCurrIndex+SMConstants.getAddInfoLengthInt(objConnectSM.m_strAppName);
        		        		nCurrIndex =nCurrIndex+dataL;
        		        	}	
    					}
    					else
    					{
    						nCurrIndex=nCurrIndex+1;
    					}
    	      		}	
    	          
    	      	}
	                   
	    }
	    while(next.equals(" "));

	    if(log.isDebugEnabled()){
	    	log.debug(pGroupsList);}
    	}catch(Exception e) {
        	if(log.isErrorEnabled())
        	{
		log.error("Exception in getConnections:"+ e.getMessage(), e);
	    	}
	    	throw e;
    	}
		SMConstants.endTransaction(objConnectSM, "F",strSIID, shortSeqNo);
		return pGroupsList;
   }
    
    /**
     * Returns response HashMap after parsing the ReturnMsg for a specified user account
     * 
     * @param strMsg ReturnMsg
     * @return HashMap
     * @throws UnsupportedEncodingException 
     */
    @SuppressWarnings("unchecked")
	private Map<String, Object> parseResponse(String strMsg, Schema objSchema, Application app, String encoding) throws UnsupportedEncodingException, ConnectorException  {
    	// The reply is converted to bytes, so every offset below is a byte position in the
    	// connection charset.
    	byte[] msgBytes = strMsg.getBytes(encoding);
    	Map<String, Object> mapKeywords = new HashMap<String, Object>();
        //Parsing of Header        
        int nCurIndex = 1;
    	
        mapKeywords.put("SP_SIID", new String(msgBytes,nCurIndex,9,encoding)); 
        nCurIndex = nCurIndex+9;
        mapKeywords.put("SP_SequenceNumber", new String(msgBytes,nCurIndex,6,encoding)); 
        nCurIndex = nCurIndex+6;
        mapKeywords.put("SP_DataCenterID", new String(msgBytes,nCurIndex,2,encoding));
        nCurIndex = nCurIndex+2;
        mapKeywords.put("SP_ApplicationID", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_WorkstationLanId", new String(msgBytes,nCurIndex,2,encoding));
        nCurIndex = nCurIndex+2;
        mapKeywords.put("SP_WorkstationUserID", new String(msgBytes,nCurIndex,8,encoding));
        nCurIndex = nCurIndex+8;
        // Offset 29 is the flag that callers test for a continuation. Offsets 29 to 32 are the
        // four characters compared with "T", the encryption type and "CC".
        mapKeywords.put("SP_LastOrTempLast", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_CompressedEncrypt", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_MessageType", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_RecordType", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex = nCurIndex+1;
        mapKeywords.put("SP_MessageCount", new String(msgBytes,nCurIndex,3,encoding));
        nCurIndex = nCurIndex+3;
        // Both branches consume 8 bytes, so later offsets do not depend on agent version: ActionID
        // sits at 44, the three return codes at 48 to 50 and PreMsgLen at 51.
        if(SMConstants.getAppAgentVersion(app.getName()).intValue()>=SMConstants.agentVersionSupportMsgSize)
        {
        	mapKeywords.put("SP_RSSMsgLen", new String(msgBytes,nCurIndex,5,encoding));
        	nCurIndex = nCurIndex+5;
        	mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,3,encoding));
        	nCurIndex = nCurIndex+3;
        }
        else
        {
        	mapKeywords.put("SP_RSSMsgLen", new String(msgBytes,nCurIndex,4,encoding));
        	nCurIndex = nCurIndex+4;
        	mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,4,encoding));
        	nCurIndex = nCurIndex+4;
        }
        mapKeywords.put("SP_ActionID", new String(msgBytes,nCurIndex,4,encoding));
        nCurIndex = nCurIndex+4;
        mapKeywords.put("SP_PreReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_ActualReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_PostReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_PreMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        // Length fields are three hex digits, so "01A" means 26 bytes of message text follow.
        int nPreMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_PreMsg", new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
        nCurIndex = nCurIndex+nPreMsgLen;
        mapKeywords.put("SP_ActualMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_ActualMsg", new String(msgBytes,nCurIndex,nActualMsgLen,encoding));
        nCurIndex = nCurIndex+nActualMsgLen;
        mapKeywords.put("SP_PostMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_PostMsg", new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
        nCurIndex = nCurIndex+nPostMsgLen;
		
		//Parsing of ReturnMessage
        String statusCode = (new String(msgBytes,nCurIndex,1,encoding));
		
		// Statuses "5", "3" and "4" return only the header fields. "2" also sets SP_Exist to "0".
		// "1" sets SP_Exist to "1" and continues. Any other status continues without SP_Exist.
		if(statusCode.equalsIgnoreCase("5"))
        {  
        	return mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("3"))
        {
        	return	mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("4"))
        {
        	return	mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("2")) 
        {
        	mapKeywords.put("SP_Exist", "0");
        	return mapKeywords;
        } 
        else {
        	if(statusCode.equalsIgnoreCase("1")) {
        		mapKeywords.put("SP_Exist", "1");
        		nCurIndex = nCurIndex+1;
        	}
        	else
        	{
        	nCurIndex = nCurIndex+1;
        	}

    		// The fixed fields come in the order the requests write them: USER_ID, USER_OE_PR,
    		// UG_DEF, password, PWD_LIFE, User_STA, USER_ADMIN and DEF_UG_ACT. Each has a
    		// three-digit hex length.
    		int nTempLen=0;
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("USER_ID", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    		nCurIndex = nCurIndex+nTempLen;

    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("USER_OE_PR", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    		nCurIndex = nCurIndex+nTempLen;
    			
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("UG_DEF", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    		nCurIndex = nCurIndex+nTempLen;
    			
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("password", new String(msgBytes,nCurIndex,nTempLen,encoding));
    		nCurIndex = nCurIndex+nTempLen;
    	
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("PWD_LIFE", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    		nCurIndex = nCurIndex+nTempLen;
    			
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("User_STA", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    		nCurIndex = nCurIndex+nTempLen;
    			
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;

    		Map userAdminMap = SMCommon.getAttribute(app, "UserAdminMap", new HashMap<String, String>());

			// The user-admin code is turned into its label through UserAdminMap. A code the map
			// does not hold is stored as received.
			String UserAdminVal = new String(msgBytes,nCurIndex,nTempLen,encoding);
			String UserAdminLabel = UserAdminVal;
    		if(userAdminMap != null && userAdminMap.get(UserAdminVal) != null)
    		{
    			UserAdminLabel = (String)userAdminMap.get(UserAdminVal);
    		}
    		mapKeywords.put("USER_ADMIN", new String(UserAdminLabel));


    		nCurIndex = nCurIndex+nTempLen;
    			
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("DEF_UG_ACT", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
    	    nCurIndex = nCurIndex+nTempLen;
    			
    		// The three-digit hex count says how many keyword pairs follow.
    		int nAddInfoCount=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		char delimit = 0x0001;
			char delimitForCol = 0x0002;
			
			// Column delimiters in multi-valued values are replaced with multiColumnSeperator
			String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
			if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
				smMultiColumnSeperator = "#";
			}
			
    		for(int i=0; i<nAddInfoCount; i++) {
    			// Each pair skips the two-byte tag, the "1A" or "1B" seen in the requests. It then
    			// reads a two-digit key length and the key, a value length of application-specific
    			// width, and the value.
    			nCurIndex = nCurIndex+2;
    			nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,2,encoding),16);
    			nCurIndex = nCurIndex+2;
    			String strKeyword=new String(msgBytes,nCurIndex,nTempLen,encoding);
    			nCurIndex = nCurIndex+nTempLen;
    			nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,SMConstants.getAddInfoLengthInt(app.getName()),encoding),16);
    			nCurIndex = nCurIndex+SMConstants.getAddInfoLengthInt(app.getName());
    			String strValue=new String(msgBytes,nCurIndex,nTempLen,encoding);
    			
    			nCurIndex = nCurIndex+nTempLen;
    			// The USER_ADMIN keyword is skipped so it does not overwrite the label already
    			// stored from the fixed field.
    			if(strKeyword.equals("USER_ADMIN")) // Ignore USER_ADMIN as it is already added to connectorkeywords
    			{
    				continue;
    			}
    			// For the application type named in the test, these two keywords are rewritten to
    			// this exact case so the schema lookup and the map key match it.
    			if(app.getType().equalsIgnoreCase("ACF2 - Full")){
    				if(strKeyword.equalsIgnoreCase("AccountDirectPermissions")){
    					strKeyword = "AccountDirectPermissions";
    				}else if(strKeyword.equalsIgnoreCase("AccountIndirectPermissions")){
    					strKeyword = "AccountIndirectPermissions";
    				}
    			}
    			// U+0002 is turned back into the separator and the value is split on U+0001.
    			// StringTokenizer drops empty items, so consecutive separators yield no blank
    			// entries, and an empty value gives an empty list.
    			if(objSchema.isMultiValued(strKeyword)){
    				if(strValue.length() > 0) {
    					String newVal = "";
    					for(int k=0;k<strValue.length();k++){
    						char ch = strValue.charAt(k);
    						if(ch == delimitForCol)
    							newVal  = newVal + smMultiColumnSeperator;                			
    						else
    							newVal = newVal + ch;
    					}
            			strValue = newVal;	
    				}
    				StringTokenizer st = new StringTokenizer(strValue,String.valueOf(delimit));
	    			List tmpList = new ArrayList();
	    			while (st.hasMoreTokens()) {
	    				tmpList.add(st.nextToken());
	    			}
	    			mapKeywords.put(strKeyword, tmpList);
    			}
    			else{
    				mapKeywords.put(strKeyword, strValue);
    			}
    		}
    		/* Parse the keywords coming from connection part */
    		// if group attribute is present in schema for the account, need to parse out them and attach to parent group attributes
    		String strGroupAttr = "";
    		// Group post-processing runs only when the schema defines a "groups" attribute; the
    		// value must then be a List, which the multi-valued branch produces.
    		if(objSchema.getAttributeDefinition("groups") != null) {

    			strGroupAttr = "groups";
    		}
    		if( (strGroupAttr != null) && (("groups".equals(strGroupAttr))) ) {

    			List groupList = (List)mapKeywords.get(strGroupAttr);
	    		if(!Util.isEmpty(groupList)) {
	    			// managePrivilegedAccess decides whether permission entries are added next to
	    			// each group name.
	    			boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");

	    			groupList = parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
	    				mapKeywords.put(strGroupAttr, groupList);	    			
	    		}
    		}
    	} 
    	return mapKeywords;
    }

    /**
     * Parses the connection attributes for given groups
     * 
     * @param tmpList connection attributes for groups
     * @param smMultiColumnSeparator
     * @param isManagePrivilegedAccess whether permission entries are added for each group
     * Once the parsing is done the group attribute in map is replaced with parsed connections 
     * e.g. in groups=[G2, GroupX#S#O#A]
     * the attribute groups=[G2, GroupX, SPECIAL.GroupX, OPERATIONS.GroupX, AUDITOR.GroupX] 
     */
    private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {

    	// The separator is matched as plain text with indexOf, not as a regex.
    	String delimit = smMultiColumnSeparator; // configured on the application
    	
    	List parsedConnections = new ArrayList();
    	int prevIndex = 0;
    	int index = 0;
    	String groupName = "";
    	String permissionName = "";
    	for( String tmpStr : tmpList ) {
    		// An entry without the separator is kept unchanged. Otherwise the text before the
    		// first separator is taken as the group name and added first.
    		index = tmpStr.indexOf(delimit);
    		if(index == -1) {
    			parsedConnections.add(tmpStr);
    		}
    		else {
    			groupName = tmpStr.substring(0, index);
    			parsedConnections.add(groupName);
    			// Without managePrivilegedAccess only the group name is kept, and any permission
    			// letters are dropped.
    			if(!isManagePrivilegedAccess)
    				continue;
	    		prevIndex=index;
	    		index = tmpStr.indexOf(delimit, prevIndex+1);
	    		// Each piece between separators is a permission letter, and the text after the
	    		// last separator is one more. "GroupX#S#O#A" adds SPECIAL.GroupX,
	    		// OPERATIONS.GroupX and AUDITOR.GroupX after GroupX. The +1 steps assume a
	    		// one-character separator.
	    		while(index > 0) {
    				permissionName = tmpStr.substring(prevIndex+1, index);
    				permissionName = getFullPermissionName(permissionName);
    				parsedConnections.add(permissionName+"."+groupName);
	    			prevIndex = index;
	    			index = tmpStr.indexOf(delimit, prevIndex+1);
	    		}
	    		permissionName = tmpStr.substring(prevIndex+1);
	    		permissionName = getFullPermissionName(permissionName);
				parsedConnections.add(permissionName+"."+groupName);
    		}
    	}
    	return parsedConnections;
    }


    /**
     * Maps "S", "A" and "O" exactly, in that case, to SPECIAL, AUDITOR and OPERATIONS. Any other
     * letter logs a warning and returns an empty string, so the caller adds an entry such as
     * ".GroupX".
     */
    private String getFullPermissionName(String permissionName) {
    	String fullPermissionName = "";
    	switch(permissionName) {
    	case "S":
    		fullPermissionName = "SPECIAL";
    		break;
    	case "A":
    		fullPermissionName = "AUDITOR";
    		break;
    	case "O":
    		fullPermissionName = "OPERATIONS";
    		break;
    	default:
    		log.warn("Ignoring invalid permission name");
    	}
    	return fullPermissionName;
    }
    
	/**
	 * Reads the same header and status codes as parseResponse, but a successful reply yields only
	 * USER_ID. Status "1" does not set SP_Exist here. Used for connection replies when
	 * isGetUserResponse is false.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> parseResponseForConnection(String strMsg, String encoding, Application app) throws UnsupportedEncodingException  {
    	byte[] msgBytes = strMsg.getBytes(encoding);
    	Map<String, Object> mapKeywords = new HashMap<String, Object>();
        //Parsing of Header        
        int nCurIndex = 1;
    	
        mapKeywords.put("SP_SIID", new String(msgBytes,nCurIndex,9,encoding)); 
        nCurIndex = nCurIndex+9;
        mapKeywords.put("SP_SequenceNumber", new String(msgBytes,nCurIndex,6,encoding)); 
        nCurIndex = nCurIndex+6;
        mapKeywords.put("SP_DataCenterID", new String(msgBytes,nCurIndex,2,encoding));
        nCurIndex = nCurIndex+2;
        mapKeywords.put("SP_ApplicationID", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_WorkstationLanId", new String(msgBytes,nCurIndex,2,encoding));
        nCurIndex = nCurIndex+2;
        mapKeywords.put("SP_WorkstationUserID", new String(msgBytes,nCurIndex,8,encoding));
        nCurIndex = nCurIndex+8;
        mapKeywords.put("SP_LastOrTempLast", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_CompressedEncrypt", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_MessageType", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_RecordType", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex = nCurIndex+1;
        mapKeywords.put("SP_MessageCount", new String(msgBytes,nCurIndex,3,encoding));
        nCurIndex = nCurIndex+3;
        if(SMConstants.getAppAgentVersion(app.getName()).intValue()>=SMConstants.agentVersionSupportMsgSize)
        {
        	mapKeywords.put("SP_RSSMsgLen", new String(msgBytes,nCurIndex,5,encoding));
        	nCurIndex = nCurIndex+5;
        	mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,3,encoding));
        	nCurIndex = nCurIndex+3;
        }
        else
        {
        	mapKeywords.put("SP_RSSMsgLen", new String(msgBytes,nCurIndex,4,encoding));
        	nCurIndex = nCurIndex+4;
        	mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,4,encoding));
        	nCurIndex = nCurIndex+4;
        }
        mapKeywords.put("SP_ActionID", new String(msgBytes,nCurIndex,4,encoding));
        nCurIndex = nCurIndex+4;
        mapKeywords.put("SP_PreReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_ActualReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_PostReturnCode", new String(msgBytes,nCurIndex,1,encoding));
        nCurIndex ++;
        mapKeywords.put("SP_PreMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        int nPreMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_PreMsg", new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
        nCurIndex = nCurIndex+nPreMsgLen;
        mapKeywords.put("SP_ActualMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_ActualMsg", new String(msgBytes,nCurIndex,nActualMsgLen,encoding));
        nCurIndex = nCurIndex+nActualMsgLen;
        mapKeywords.put("SP_PostMsgLen", new String(msgBytes,nCurIndex,3,encoding));
        int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
        nCurIndex = nCurIndex+3;
        mapKeywords.put("SP_PostMsg", new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
        nCurIndex = nCurIndex+nPostMsgLen;
		
		//Parsing of ReturnMessage
        String statusCode = (new String(msgBytes,nCurIndex,1,encoding));
		
		if(statusCode.equalsIgnoreCase("5") )
        {  
        	return	mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("3"))
        {
        	return	mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("4"))
        {
        	return	mapKeywords;
        }
        if(statusCode.equalsIgnoreCase("2")) 
        {
        	mapKeywords.put("SP_Exist", "0");
        	return mapKeywords;
        } 
        else {
            nCurIndex = nCurIndex+1;
            int nTempLen=0;
    		nTempLen=Integer.valueOf(new String(msgBytes,nCurIndex,3,encoding),16);
    		nCurIndex = nCurIndex+3;
    		mapKeywords.put("USER_ID", new String(msgBytes,nCurIndex,nTempLen,encoding)); 
        }
    	return mapKeywords;
    }

    /**
	 * Adds a connection of the user to a group
     * 
     * @param objConnectSM Connection object
	 * @param group Name of the group
	 * @param user Name of the user
	 * @param addInfoKeys Additional key-value pairs
	 * @param connectionKwds Connection attributes
	 * @return Response of the command as key-value pairs
     */
    public Map<String, Object> addConnection(ConnectSM objConnectSM, String group,String user, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
		int shortSeqNo = 1;
		Map rMap=null;
		StringBuffer strReqGenHeader = new StringBuffer("");;
		StringBuffer strReqRSHeader = new StringBuffer("");;
		String strSIID = SMConstants.GenerateSIID();
		String encoding = objConnectSM.getEbcdicCharset();
		if(log.isTraceEnabled()){
			log.trace("encoding --> "+encoding);
		}
		// isConnectionHotpathDisabled must not be null, since it is unboxed when passed to
		// isGetUserResponse after the send.
		SMConstants.sendStartService(objConnectSM, strSIID,"T",isConnectionHotpathDisabled);
		shortSeqNo++;
		String strResponse;
		String strCCResponse;
		try{
			// wait for CC
			strResponse = objConnectSM.Receive();
			String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
			        String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
           		}
			// The confirmation is kept so that checkNewAgent can be called on it again after the
			// transaction ends.
			strCCResponse = strResponse;
			// Here checkNewAgent runs whatever disableOnePhaseAggregation says, because its result
			// decides whether TYPE and REFRESH are dropped from the caller's map.
			checkTypeConnectionAttributeSupport(app.getType(), addInfoKeys, SMConstants.checkNewAgent(strCCResponse, objConnectSM));
			strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(strSIID);
			strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("AC001");
               
			strReqRSHeader = null;
			strReqRSHeader = new StringBuffer("0000");
			strReqRSHeader.append("0000");
               
			// An empty group name is written as "000" followed by the character "0"; the user name
			// below follows the same rule.
			String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
			strReqRSHeader.append(strGroupLen);
			if(strGroupLen.equalsIgnoreCase("000"))
				strReqRSHeader.append("0");
			else
				strReqRSHeader.append(group);
                
			String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length, 3);
			strReqRSHeader.append(strUserLen);
			if(strUserLen.equalsIgnoreCase("000"))  
				strReqRSHeader.append("0");
			else
				strReqRSHeader.append(user);

			// Two one-byte fields with the constant "1" follow. Their value is replaced by "0"
			// when the user name is empty, because the test checks strUserLen.
			String U2UG_MSC = "1"; 
			String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(), 3);
			strReqRSHeader.append(U2UG_MSC_len);
			if(strUserLen.equalsIgnoreCase("000"))
				strReqRSHeader.append("0");
			else
				strReqRSHeader.append(U2UG_MSC);
                
			String U2UG_ATR = "1"; 
			String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(), 3);
			strReqRSHeader.append(U2UG_ATR_len);
			if(strUserLen.equalsIgnoreCase("000"))
					strReqRSHeader.append("0");
			else
					strReqRSHeader.append(U2UG_ATR);
			strReqRSHeader.append("000");

			// Only keys that connectionKwds knows are kept. The loop walks a second copy, so
			// removing from dataConnKwd does not disturb its iterator.
			Map dataConnKwd = new HashMap(addInfoKeys);
			if(connectionKwds != null && dataConnKwd != null)
			{
		     Map addInfoKeysTmp = new HashMap(dataConnKwd);
		     for(Iterator<Entry<String, String>> iterator = addInfoKeysTmp.entrySet().iterator(); iterator.hasNext(); ){
		      Map.Entry<String, String> cursor = iterator.next();
		      String addinfokwd=cursor.getKey();
		      if(!connectionKwds.containsKey(addinfokwd)){
		        dataConnKwd.remove(addinfokwd);
		      }
		     }       
			}
			 
			if(connectionKwds != null && dataConnKwd != null)
			{
                 
				String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
				strReqRSHeader.append(includePairs);
				Set entrySet = dataConnKwd.entrySet();
				Iterator it = entrySet.iterator();
	
				// Get multiColumnSeperator from the application and escape every character so replaceAll matches it literally
				String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
				if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
					smMultiColumnSeperator = "#";
				}
				else { 			
					char[] sepChars = smMultiColumnSeperator.toCharArray();
					String newSepStr = "";
					for (char ch: sepChars) {
						newSepStr = newSepStr + "\\" + ch;
					}
					smMultiColumnSeperator = newSepStr;
				}
	
				while (it.hasNext()) {
					Map.Entry m = (Entry) it.next();
					String key = (String) m.getKey();
					String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
					String val=connectionKwds.get(key);
					// This is reached only when connectionKwds maps the key to null, because keys
					// it does not hold were already filtered out.
					if(val == null)
						throw new Exception("Keyword - "+key+" is not present in the Connection Attributes");
					char delimit = 0x0001;
					char delimitForCol = 0x0002;
					// A connection attribute marked "true" is sent as multi-valued, except
					// CONNECTION_OWNER, which is always single-valued.
					if(val.equalsIgnoreCase("true") && !key.equals("CONNECTION_OWNER")){
						strReqRSHeader.append("1B");
						strReqRSHeader.append(keyLen);
						strReqRSHeader.append(key);
						String strValue=new String();
						if(m.getValue() != null && m.getValue() instanceof List){
							List value=(List)m.getValue();
							for(int j=0; j<value.size(); j++)
							{	
								String tmpStr = (String)value.get(j);
								// List items must be non-null here, since length() is called on
								// each one without a check.
								if(tmpStr.length() > 0)
								{
									// Keys in accAttributesWOMultipleColumns keep the separator
									// characters as they are, instead of having them replaced by
									// U+0002.
									if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
										tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
									}
									strValue=strValue+tmpStr;
									if(j<value.size()-1)
									{
										strValue=strValue+delimit;
									}
								}
							}
						}
						else
						{
							if(m.getValue() != null){
								strValue=String.valueOf(m.getValue());
							}
							if(strValue.length() > 0){
								strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
	                    	    String newVal = "";
	                    	    for(int k=0;k < strValue.length();k++){
	                    	    	char ch = strValue.charAt(k);
	                    	    	if(ch == '\n')
	                    	    		ch = delimit;
	                    	    	newVal  = newVal + ch;                			
	                    	    }
	                    	    strValue = newVal;               			
							}
						}
						
	                
						// In this method value lengths are counted in Java chars.
						String valueLen = SMConstants.ConvertToHexString(strValue.length(),SMConstants.getAddInfoLengthInt(app.getName()));
						strReqRSHeader.append(valueLen);
						strReqRSHeader.append(strValue);
					}
					else {
							strReqRSHeader.append("1A");
							// For the application type named in the test, CONNECTION_OWNER is sent
							// under the key OWNER, with a key length of 5.
							if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER"))
							{
								String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(), 2);
								strReqRSHeader.append(ownerKeyLen);
								strReqRSHeader.append("OWNER");
							}
							else
							{
							strReqRSHeader.append(keyLen);
							strReqRSHeader.append(key);
							}
							String value=new String();
							if(m.getValue() != null)
							{
								value=String.valueOf(m.getValue());
							}
							// For that same type, an owner of "self" in any case is replaced by
							// the group being connected.
							if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self"))
							{
								value = group;
							}
							String valueLen = SMConstants.ConvertToHexString(value.length(),SMConstants.getAddInfoLengthInt(app.getName()));
							strReqRSHeader.append(valueLen);
							strReqRSHeader.append(value);
					}
					
				}
			}
			else
			{
				strReqRSHeader.append("000");
			}
			strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
			strReqGenHeader.append(strReqRSHeader);
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
			objConnectSM.Send(strReq);
			shortSeqNo++;
			strResponse = "";
			String strResp = objConnectSM.Receive();
			strResponse = strResp;
			while(strResp.substring(29,30).equals(" ")) {
				strResp = objConnectSM.Receive();
	            strResponse = strResponse + strResp.substring(33);
			}
			if(log.isTraceEnabled()){
	    		log.trace("Final strResponse: " + strResponse);
			}
		}catch(Exception e) {
			if(log.isErrorEnabled())
			{
			log.error("Error in addConnection:"+ e.getMessage(), e);
	    		}
			throw e;
		}
		SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
		// The agent version is read again from the stored confirmation. Together with the hotpath
		// flag it decides whether the reply is parsed as a full account or only for USER_ID.
		String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
		if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)) {
			rMap = parseResponse(strResponse,app.getSchema("account"),app,encoding);
		}else {
			rMap = parseResponseForConnection(strResponse, encoding, app);
		}
		return rMap;
	}
	
	 /**
     * Deletes a connection
     * 
     * @param objConnectSM Connection object
     * @param group Name of the group
     * @param user Name of the user
     * @param addInfoKeys
     * @return Response
     */
	
        public Map<String, Object> deleteConnection(ConnectSM objConnectSM, String group,String user, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
        	int shortSeqNo = 1;
			Map rMap=null;
			StringBuffer strReqGenHeader = new StringBuffer("");;
			StringBuffer strReqRSHeader = new StringBuffer("");
			String strSIID = SMConstants.GenerateSIID();
			String encoding = objConnectSM.getEbcdicCharset();
			if(log.isTraceEnabled()){
				log.trace("encoding --> "+encoding);
			}
			SMConstants.sendStartService(objConnectSM, strSIID,"T",isConnectionHotpathDisabled); 
			shortSeqNo++;
			String strResponse;
			String strCCResponse;
			try{
				// wait for CC
				strResponse = objConnectSM.Receive();
				String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
				boolean cont=true;
				while(cont) {
					String strResponseSIID = strResponse.substring(1,10);
					String strResponseConf = strResponse.substring(29,33);
					if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
					cont=false;
					else {
					    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
					    strResponse = objConnectSM.Receive();
					}
           			}
				strCCResponse = strResponse;
				checkTypeConnectionAttributeSupport(app.getType(), addInfoKeys, SMConstants.checkNewAgent(strCCResponse, objConnectSM));
				String ignoreChar=SMConstants.getIgnoreCharacter(strResponse);
				strReqGenHeader = new StringBuffer("T");
				strReqGenHeader.append(strSIID);
				strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
				strReqGenHeader.append("OG");
				strReqGenHeader.append("S");
				strReqGenHeader.append("01");
				strReqGenHeader.append("SAILPOIN");
				strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
				// Same frame as addConnection, with "DC001" and an RS body that starts with eight
				// zeros.
				strReqGenHeader.append("DC001");
					
				strReqRSHeader = null;
				strReqRSHeader = new StringBuffer("00000000");
               
				String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
				strReqRSHeader.append(strGroupLen);
				if(strGroupLen.equalsIgnoreCase("000"))
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(group);
                
				String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length, 3);
				strReqRSHeader.append(strUserLen);
				if(strUserLen.equalsIgnoreCase("000"))  
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(user);
					
				// After group and user come two one-byte placeholder fields and an empty field.
				strReqRSHeader.append("001" + ignoreChar +"001" + ignoreChar +"000"); 
	
				Map dataConnKwd = new HashMap(addInfoKeys);
				if(connectionKwds != null && dataConnKwd != null)
				{
					Map addInfoKeysTmp = new HashMap(dataConnKwd);
					for(Iterator<Entry<String, String>> iterator = addInfoKeysTmp.entrySet().iterator(); iterator.hasNext(); ){
						Map.Entry<String, String> cursor = iterator.next();
						String addinfokwd=cursor.getKey();
						if(!connectionKwds.containsKey(addinfokwd)){
							dataConnKwd.remove(addinfokwd);
						}
					}       
				}
				 
				if(connectionKwds != null && dataConnKwd != null)
				{
                 
					String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
					strReqRSHeader.append(includePairs);
					Set entrySet = dataConnKwd.entrySet();
					Iterator it = entrySet.iterator();
					
					// Get multiColumnSeperator from the application and escape every character so replaceAll matches it literally
					String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
					if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
						smMultiColumnSeperator = "#";
					}
					else { 			
						char[] sepChars = smMultiColumnSeperator.toCharArray();
						String newSepStr = "";
						for (char ch: sepChars) {
							newSepStr = newSepStr + "\\" + ch;
						}
						smMultiColumnSeperator = newSepStr;
					}
	
					while (it.hasNext()) {
						Map.Entry m = (Entry) it.next();
						String key = (String) m.getKey();
						String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
						String val=connectionKwds.get(key);
						if(val == null)
							throw new Exception("Keyword - "+key+" is not present in the Connection Attributes");
						char delimit = 0x0001;
						char delimitForCol = 0x0002;
						// Any key whose connection attribute is "true" is multi-valued here,
						// CONNECTION_OWNER included, and owner keys are not renamed.
						if(val.equalsIgnoreCase("true")){
							strReqRSHeader.append("1B");
							strReqRSHeader.append(keyLen);
							strReqRSHeader.append(key);
							String strValue=new String();
							if(m.getValue() != null && m.getValue() instanceof List){
								List value=(List)m.getValue();
								for(int j=0; j<value.size(); j++)
								{	
									String tmpStr = (String)value.get(j);
									if(tmpStr.length() > 0)
									{
										if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
											tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
										}
										strValue=strValue+tmpStr;
										if(j<value.size()-1)
										{
											strValue=strValue+delimit;
										}
									}
								}
							}
							else
							{
								if(m.getValue() != null){
									strValue=String.valueOf(m.getValue());
								}
								if(strValue.length() > 0){
									strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
	                    		    String newVal = "";
	                    		    for(int k=0;k < strValue.length();k++){
	                    		    	char ch = strValue.charAt(k);
	                    		    	if(ch == '\n')
	                    		    		ch = delimit;
	                    		    	newVal  = newVal + ch;                			
	                    		    }
	                    		    strValue = newVal;
								}
								
							}
		                
							// Unlike addConnection, value lengths here are counted in charset
							// bytes.
							String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
							strReqRSHeader.append(valueLen);
							strReqRSHeader.append(strValue);
						}
						else {
							strReqRSHeader.append("1A");
							strReqRSHeader.append(keyLen);
							strReqRSHeader.append(key);
							String value=new String();
							if(m.getValue() != null)
							{
								value=String.valueOf(m.getValue());
							}
							String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,SMConstants.getAddInfoLengthInt(app.getName()));
							strReqRSHeader.append(valueLen);
							strReqRSHeader.append(value);
		               	 
						}
					}
				}
				else
				{
					strReqRSHeader.append("000");
				}
				strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
				strReqGenHeader.append(strReqRSHeader);
				String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
				objConnectSM.Send(strReq);
				shortSeqNo++;
				strResponse = "";
				String strResp = objConnectSM.Receive();
				strResponse = strResp;
				while(strResp.substring(29,30).equals(" ")) {
					strResp = objConnectSM.Receive();
					strResponse = strResponse + strResp.substring(33);
				}
				if(log.isTraceEnabled()){
		    		log.trace("Final strResponse: " + strResponse);
				}
			}catch(Exception e) {
				if(log.isErrorEnabled())
				{
					log.error("Exception in deleteConnection: "+ e.getMessage(), e);
		    		   }
				throw e;
			}
			SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
			String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
			if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)) {
				rMap = parseResponse(strResponse,app.getSchema("account"),app,encoding);
			}else {
				rMap = parseResponseForConnection(strResponse, encoding, app);
			}
			return rMap;
		}
		
    /**
     * Updates the password of the administraor account 
     * 
     * @param objConnectSM Connection object
     * @param password Updated password
     */    
    public void updateAdminPwd (ConnectSM objConnectSM, String password) throws Exception {
        int shortSeqNo = 1;
        StringBuffer strReqGenHeader = new StringBuffer("");;
        StringBuffer strReqRSHeader = new StringBuffer("");;
        // The admin id comes from the connection, and the password is the only changing field.
        objConnectSM.GetMSCSType();
        String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
        String strSIID = SMConstants.GenerateSIID();
        // The admin password change uses the kind letter "A" for start, header and end.
        SMConstants.sendStartService(objConnectSM,strSIID,"A",false);
        shortSeqNo++;
        try {
        	// wait for CC
        	String strResponse = objConnectSM.Receive();
        	String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
			boolean cont=true;
			while(cont) {
				String strResponseSIID = strResponse.substring(1,10);
				String strResponseConf = strResponse.substring(29,33);
				if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
				cont=false;
				else {
				    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
				    strResponse = objConnectSM.Receive();
				}
           		}
        	// The agent version found in the confirmation is stored on the connection for later
        	// use.
        	objConnectSM.setAgentVersion(SMConstants.checkNewAgent(strResponse, objConnectSM));
         	strReqGenHeader = new StringBuffer("A");
            strReqGenHeader.append(strSIID);
            strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
            strReqGenHeader.append("OG");
            strReqGenHeader.append("S");
            strReqGenHeader.append("01");
            strReqGenHeader.append("SAILPOIN");
            strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
            strReqGenHeader.append("UT001");
            strReqRSHeader = new StringBuffer("0000");
            strReqRSHeader.append("0000");
            // Lengths in this request are counted in Java chars, not charset bytes.
            strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(), 3));
            strReqRSHeader.append(strMSCSAdmin);

            // A null password is sent as an empty field, "000".
            if(password == null) 
            	strReqRSHeader.append("000");
            else {
            strReqRSHeader.append(SMConstants.ConvertToHexString(password.length(), 3));
            strReqRSHeader.append(password);
            }
            strReqRSHeader.append("001N000000");
            // The RS length again counts its own four digits: a 40-character body is announced as
            // 44.
            strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.length(), 4));
            strReqGenHeader.append(strReqRSHeader);
            
            String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
            objConnectSM.Send(strReq);
            shortSeqNo++;

             // Wait for the UT response
            strResponse = objConnectSM.Receive();
            // Replies are read until one contains "T", the encryption type and "UT" anywhere in
            // its text. No SIID check is made.
            strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "UT";
            while(!strResponse.contains(strExpectedConf)) {
                strResponse = objConnectSM.Receive();
            }

            String strMsg = strResponse;             
            Map<String, Object> mapKeywords = new HashMap<String, Object>();
            // The header is read with character offsets and the older 4 + 4 layout for the length
            // and transaction id, whatever the agent version.
            int nCurIndex = 1;
            mapKeywords.put("SIID", strMsg.substring(nCurIndex,nCurIndex+9));
            nCurIndex = nCurIndex+9;
            mapKeywords.put("SequenceNumber", strMsg.substring(nCurIndex,nCurIndex+6));
            nCurIndex = nCurIndex+6;
            mapKeywords.put("DataCenterID", strMsg.substring(nCurIndex,nCurIndex+2));
            nCurIndex = nCurIndex+2;
            mapKeywords.put("ApplicationID", new String(strMsg.substring(nCurIndex,nCurIndex+1)));
            nCurIndex ++;
            mapKeywords.put("WorkstationLanId", strMsg.substring(nCurIndex,nCurIndex+2));
            nCurIndex = nCurIndex+2;
            mapKeywords.put("WorkstationUserID", strMsg.substring(nCurIndex,nCurIndex+8));
            nCurIndex = nCurIndex+8;
            mapKeywords.put("LastOrTempLast", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("CompressedEncrypt", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("MessageType", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("RecordType", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("MessageCount", strMsg.substring(nCurIndex,nCurIndex+3));
            nCurIndex = nCurIndex+3;
            mapKeywords.put("RSSMsgLen", strMsg.substring(nCurIndex,nCurIndex+4));
            nCurIndex = nCurIndex+4;
            mapKeywords.put("TransactionID", strMsg.substring(nCurIndex,nCurIndex+4));
            nCurIndex = nCurIndex+4;
            mapKeywords.put("ActionID", strMsg.substring(nCurIndex,nCurIndex+4));
            nCurIndex = nCurIndex+4;
            mapKeywords.put("PreReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("ActualReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("PostReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
            nCurIndex ++;
            mapKeywords.put("PreMsgLen", strMsg.substring(nCurIndex,nCurIndex+3));
            int nPreMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16);
            nCurIndex = nCurIndex+3;
            mapKeywords.put("PreMsg", strMsg.substring(nCurIndex,nCurIndex+nPreMsgLen));
            nCurIndex += nPreMsgLen;
            mapKeywords.put("ActualMsgLen", strMsg.substring(nCurIndex,nCurIndex+3));
            int nActualMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16);
            nCurIndex = nCurIndex+3;
            mapKeywords.put("ActualMsg", strMsg.substring(nCurIndex,nCurIndex+nActualMsgLen));
            nCurIndex += nActualMsgLen;
            mapKeywords.put("PostMsgLen", strMsg.substring(nCurIndex,nCurIndex+3));
            int nPostMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3),16);
            nCurIndex = nCurIndex+3;
            mapKeywords.put("PostMsg", strMsg.substring(nCurIndex,nCurIndex+nPostMsgLen));
            nCurIndex += nPostMsgLen;

            // The transaction is ended only on success. The catch rethrows the exception
            // unchanged, without logging it.
            SMConstants.endTransaction(objConnectSM, "A",strSIID, shortSeqNo);
        }catch(Exception e) {
        	throw e;
        }
   }

    /**
     * Updates the parameters of the connection
     * 
     * @param strUser Username
     * @param objConnectSM Connection object
     * @param addInfoKeys Additional key-value pairs
     * @param group Name of the group
     * @return Response of the command as key-value pairs
     */
    public Map<String, Object> updateConnection(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Application app,String group,Boolean isConnectionHotpathDisabled) throws Exception {
		StringBuffer strReqGenHeader = new StringBuffer("");;
		StringBuffer strReqRSHeader = new StringBuffer("");;
		int shortSeqNo = 1;
			Map rMap=null;
			String strSIID = SMConstants.GenerateSIID();
			String encoding = objConnectSM.getEbcdicCharset();
			if(log.isTraceEnabled()){
				log.trace("encoding --> "+encoding);
			}
			SMConstants.sendStartService(objConnectSM, strSIID,"T",isConnectionHotpathDisabled);
			shortSeqNo++;
			String strResponse;
			String strCCResponse;
			try{
				// wait for CC
				strResponse = objConnectSM.Receive();
				String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
				boolean cont=true;
				while(cont) {
					String strResponseSIID = strResponse.substring(1,10);
					String strResponseConf = strResponse.substring(29,33);
					if(strResponseConf.equals(strExpectedConf) && strResponseSIID.equals(strSIID))
					cont=false;
					else {
					    log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
					    strResponse = objConnectSM.Receive();
					}
			        }        
				strCCResponse = strResponse;
				if(!objConnectSM.disableOnePhaseAggregation)
					SMConstants.checkNewAgent(strResponse, objConnectSM);
				strReqGenHeader = new StringBuffer("T");
				strReqGenHeader.append(strSIID);
				strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
				strReqGenHeader.append("OG");
				strReqGenHeader.append("S");
				strReqGenHeader.append("01");
				strReqGenHeader.append("SAILPOIN");
				strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
				// Same layout as addConnection with "UC001", except that the connection keywords
				// come from the application's splConnectionAttributes instead of a parameter.
				strReqGenHeader.append("UC001");
			
						
				strReqRSHeader = null;
				strReqRSHeader = new StringBuffer("0000");
				strReqRSHeader.append("0000");

				String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
				strReqRSHeader.append(strGroupLen);
				if(strGroupLen.equalsIgnoreCase("000"))
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(group);
				
				String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
				strReqRSHeader.append(strUserLen);
				if(strUserLen.equalsIgnoreCase("000")) 
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(strUser);
				
				String U2UG_MSC = "1";
				String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(), 3);
				strReqRSHeader.append(U2UG_MSC_len);
				if(strUserLen.equalsIgnoreCase("000"))
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(U2UG_MSC);
					
				String U2UG_ATR = "1";
				String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(), 3);
				strReqRSHeader.append(U2UG_ATR_len);
				if(strUserLen.equalsIgnoreCase("000"))
					strReqRSHeader.append("0");
				else
					strReqRSHeader.append(U2UG_ATR);
				strReqRSHeader.append("000");


				// The application's splConnectionAttributes serves both as the filter for keys
				// sent and as the multi-valued flag for each one.
				Map connectionKwds = null;
				connectionKwds = SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String,String>());
				Map dataConnKwd = new HashMap(addInfoKeys);
				if(connectionKwds != null && dataConnKwd != null)
				{
					Map addInfoKeysTmp = new HashMap(dataConnKwd);
					for(Iterator<Entry<String, String>> iterator = addInfoKeysTmp.entrySet().iterator(); iterator.hasNext(); ){
						Map.Entry<String, String> cursor = iterator.next();
						String addinfokwd=cursor.getKey();
						if(!connectionKwds.containsKey(addinfokwd)){
							dataConnKwd.remove(addinfokwd);
						}
					}       
				}
				 
				if(connectionKwds != null && dataConnKwd != null)
				{
                 
					String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
					strReqRSHeader.append(includePairs);
					Set entrySet = dataConnKwd.entrySet();
					Iterator it = entrySet.iterator();
					String smMultiColumnSeperator = SMCommon.getAttribute(app, "multiColumnSeperator", new String());
					if(smMultiColumnSeperator == null) { 			// if no multiColumnSeperator is defined, take # as default
						smMultiColumnSeperator = "#";
					}
					else { 			
						char[] sepChars = smMultiColumnSeperator.toCharArray();
						String newSepStr = "";
						for (char ch: sepChars) {
							newSepStr = newSepStr + "\\" + ch;
						}
						smMultiColumnSeperator = newSepStr;
					}
					while (it.hasNext()) {
						Map.Entry m = (Entry) it.next();
						String key = (String) m.getKey();
						String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
						String val=(String)connectionKwds.get(key);
						if(val == null)
							throw new Exception("Keyword - "+key+" is not present in the Connection Attributes");
						char delimit = 0x0001;
						char delimitForCol = 0x0002;
						if(val.equalsIgnoreCase("true") && !key.equals("CONNECTION_OWNER")){
							strReqRSHeader.append("1B");
							strReqRSHeader.append(keyLen);
							strReqRSHeader.append(key);
							String strValue=new String();
							if(m.getValue() != null && m.getValue() instanceof List){
								List value=(List)m.getValue();
								for(int j=0; j<value.size(); j++)
								{	
									String tmpStr = (String)value.get(j);
									if(tmpStr.length() > 0)
									{
										if(!SMConstants.accAttributesWOMultipleColumns.contains(key)){
											tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
										}
										strValue=strValue+tmpStr;
										if(j<value.size()-1)
										{
											strValue=strValue+delimit;
										}
									}
								}
							}
							else
							{
								if(m.getValue() != null){
									strValue=String.valueOf(m.getValue());
								}
								if(strValue.length() > 0){
									strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol) );
		                    	    String newVal = "";
		                    	    for(int k=0;k < strValue.length();k++){
		                    	    	char ch = strValue.charAt(k);
		                    	    	if(ch == '\n')
		                    	    		ch = delimit;
		                    	    	newVal  = newVal + ch;                			
		                    	    }
		                    	    strValue = newVal;
	
	                    		}
								
							}
		                
							// As in addConnection, multi-valued and single-valued lengths in this
							// method are Java char counts.
							String valueLen = SMConstants.ConvertToHexString(strValue.length(),SMConstants.getAddInfoLengthInt(app.getName()));
							strReqRSHeader.append(valueLen);
							strReqRSHeader.append(strValue);
						}
						else {
							strReqRSHeader.append("1A");
							if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER"))
							{
								String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(), 2);
								strReqRSHeader.append(ownerKeyLen);
								strReqRSHeader.append("OWNER");
							}
							else
							{
								strReqRSHeader.append(keyLen);
								strReqRSHeader.append(key);
							}
							String value=new String();
							if(m.getValue() != null)
							{
								value=String.valueOf(m.getValue());
							}
							if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self"))
							{
								value = group;
							}
							String valueLen = SMConstants.ConvertToHexString(value.length(),SMConstants.getAddInfoLengthInt(app.getName()));
							strReqRSHeader.append(valueLen);
							strReqRSHeader.append(value);
						}
					}
				}
				else
				{
					strReqRSHeader.append("000");
				}
				strReqGenHeader.append(SMConstants.ConvertToHexString(4+strReqRSHeader.toString().getBytes(encoding).length, 4));
				strReqGenHeader.append(strReqRSHeader);
				String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
				objConnectSM.Send(strReq);
				shortSeqNo++;
				strResponse = "";
				String strResp = objConnectSM.Receive();
				strResponse = strResp;
				while(strResp.substring(29,30).equals(" ")) {
					strResp = objConnectSM.Receive();
		            strResponse = strResponse + strResp.substring(33);
				}
				if(log.isTraceEnabled()){
		    		log.trace("Final strResponse: " + strResponse);
				}
			}catch(Exception e) {
				if(log.isErrorEnabled())
				{
				log.error("Error in addConnection:"+ e.getMessage(), e);
		    		}
				throw e;
			}
			SMConstants.endTransaction(objConnectSM, "T",strSIID, shortSeqNo);
			String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
			if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)) {
				rMap = parseResponse(strResponse,app.getSchema("account"),app,encoding);
			}else {
				rMap = parseResponseForConnection(strResponse, encoding, app);
			}
			return rMap;
   }
    
    /**
     * For the application type named in the test, TYPE and REFRESH are removed from the caller's
     * map when SMCommon says the agent version lacks support. This runs before the connection
     * keywords are filtered, so those keys are never sent.
     */
    private void checkTypeConnectionAttributeSupport(String appType, Map<String, Object> addInfoKeys, String agentVersion){
		if(appType.equals("ACF2 - Full") && !SMCommon.isRoleAndSourceTypeSupportedForAgent(agentVersion)){
			addInfoKeys.remove("TYPE");
			addInfoKeys.remove("REFRESH");
		}
	}

    /**
     * This method checks whether to get the user reponse or not.
     * @param isConnectionHotpathDisabled
     * @param strAgentVersion
     * @return
     */
    public static boolean isGetUserResponse(boolean isConnectionHotpathDisabled, String strAgentVersion) {
		// Returns true only when the hotpath is not disabled and the agent version is a non-empty
		// number of at least 4010. "4010" gives true, "4009" and null give false. A non-numeric
		// version makes Integer.parseInt throw NumberFormatException.
		boolean isGetUserResponse = false;
		if(!isConnectionHotpathDisabled && Util.isNotNullOrEmpty(strAgentVersion) && Integer.parseInt(strAgentVersion) >= 4010) {
			isGetUserResponse = true;
		}
		return isGetUserResponse;
	}

}
