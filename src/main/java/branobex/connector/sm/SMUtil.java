package branobex.connector.sm;

import connector.common.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;

/**
 * Builds delete-permission requests for the session held by ConnectSM and encodes add-info
 * keywords into the request body.
 */
public class SMUtil {

	private static Log log = LogFactory.getLog(SMUtil.class);

	public SMUtil() {
	}

	/*
	 * Method Name : deleteTargetPermission Description : This method deletes
	 * the access for the given permissions
	 * 
	 * @PARM : ConnectSM objConnectSM: ConnectSM Object, String target:
	 * resource, type, attribute, name and access control type String rights:
	 * resource permissions as keyword=value pairs Application app: application
	 * 
	 * Return Type : boolean Throws : Exception;
	 */

	public boolean deleteTargetPermission(ConnectSM objConnectSM, String target, String rights, Application app)
			 throws Exception {

		Boolean rc = true;

		String encoding = objConnectSM.getEbcdicCharset();
		if (log.isDebugEnabled()) {
			log.debug("encoding --> " + encoding);
		}
		
		// A missing or empty attribute falls back to '#' between fields and ';' between list
		// items.
		String strFieldDelimiter = SMCommon.getAttribute(app, "fieldDelimiter", "");
		if (strFieldDelimiter == null || strFieldDelimiter.isEmpty()) {
			strFieldDelimiter = "#";
		}
		// String.split takes a regular expression, so a delimiter such as '|' or '.' must be
		// escaped before it is used.
		strFieldDelimiter = Util.escapeMetaCharacters(strFieldDelimiter);

		String strListDelimiter = SMCommon.getAttribute(app, "listDelimiter", "");
		if (strListDelimiter == null || strListDelimiter.isEmpty()) {
			strListDelimiter = ";";
		}
		strListDelimiter = Util.escapeMetaCharacters(strListDelimiter);

		// The target needs at least five fields (resource, type, ACE attribute, name, ACE type);
		// with fewer, an ArrayIndexOutOfBoundsException is thrown.
		String[] targetDetails = target.split(strFieldDelimiter);

		String strResource = targetDetails[0];
		String strResourceType = targetDetails[1];
		String strAceAttr = targetDetails[2];
		// replace ' with '' --> Nothing to do with this variable, since '' is
		// not valid in GROUP Name
		String strAceUserName = targetDetails[3];
		String strAceType = targetDetails[4];

		// Limit -1 keeps trailing empty fields. Each entry must contain '=' or reading kwdPair[1]
		// throws, so even an empty rights string fails.
		String[] targetPermissions = rights.split(strFieldDelimiter, -1);

		int noOfKwds = targetPermissions.length;
		int index = 0, noOfAddInfoKwds = 0;
		StringBuilder addInfoMaster = new StringBuilder();

		while (noOfKwds > 0) {
			String[] kwdPair = targetPermissions[index].split("=", -1);
			String kwdName = kwdPair[0];
			String kwdValue = kwdPair[1];// Is there any possibility of adding
											// a value w/ =

			index++;
			noOfKwds--;

			// Keywords with an empty value are left out of both the body and the count, so the two
			// stay in step.
			if (kwdValue != null && !kwdValue.isEmpty()) {
				noOfAddInfoKwds++;
				addInfoMaster.append(addInfoKeywords(kwdName, kwdValue, strListDelimiter, encoding, app));
			}
		}

		rc = deletePermissionRequest(objConnectSM, strResource, strResourceType, strAceAttr, strAceUserName, strAceType,
				addInfoMaster, noOfAddInfoKwds, app);

		return rc;
	}

	/*
	 * Method Name : deletePermissionRequest Description : This method creates
	 * the body request for delete permissions and sends it. And finally ends
	 * the transaction properly by calling endTransaction.
	 * 
	 * @PARM : ConnectSM objConnectSM: ConnectSM Object, String strResource:
	 * resource name
	 * 
	 * String strResourceType: resource type String strAceAttr: GROUP / USER
	 * Keyword String strAceUserName: User Name or Group Name String strAceType:
	 * access control type -- USER or GROUP StringBuilder addInfoMaster: encoded
	 * add info keywords int noOfAddInfoKwds: number of add info keywords
	 * Application app: application output : encode the input, create complete
	 * packet and send it to mainframe.
	 */

	public boolean deletePermissionRequest(ConnectSM objConnectSM, String strResource, String strResourceType,
			String strAceAttr, String strAceUserName, String strAceType, StringBuilder addInfoMaster,
			int noOfAddInfoKwds, Application app) throws Exception {
		Boolean rc = true;

		String strAceUser = "", strAceGrp = "";

		String encoding = objConnectSM.getEbcdicCharset();
		if (log.isDebugEnabled()) {
			log.debug("encoding --> " + encoding);
		}

		String strSIID = SMConstants.GenerateSIID();
		// A fresh SIID opens the service; the same SIID goes into the request header and into
		// endTransaction.
		SMConstants.sendStartService(objConnectSM, strSIID, "T", false);

		String strResponse = objConnectSM.Receive();

		if (log.isDebugEnabled()) {
			log.debug("Response = " + strResponse);
		}

		String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";

		// Responses are read and discarded until one carries T plus the encryption type plus CC.
		while (!strResponse.contains(strExpectedConf)) {

			strResponse = objConnectSM.Receive();
			strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";

			if (log.isDebugEnabled()) {
				log.debug("Response = " + strResponse);
			}

		}

		// build command
		String strReqGenHeader = "T";
		strReqGenHeader += strSIID;
		strReqGenHeader += "000002";
		strReqGenHeader += "OG";
		strReqGenHeader += "S";
		strReqGenHeader += "01";
		strReqGenHeader += "SAILPOIN";
		strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
		strReqGenHeader += "DG001";

		// Each variable field is a 3-digit hex byte length, measured in the EBCDIC charset,
		// followed by the text. Empty fields still send their length.
		String strReqRSHeader = "0000";
		strReqRSHeader += "0000";

		String strTargetLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length, 3);
		strReqRSHeader += strTargetLen;
		strReqRSHeader += strResource;
		String strResTypeLen = SMConstants.ConvertToHexString(strResourceType.getBytes(encoding).length, 3);
		strReqRSHeader += strResTypeLen;
		strReqRSHeader += strResourceType;
		String strParentCont = "";
		String strParentContLen = SMConstants.ConvertToHexString(strParentCont.getBytes(encoding).length, 3);
		strReqRSHeader += strParentContLen;
		strReqRSHeader += strParentCont;
		String strAceTypeLen = SMConstants.ConvertToHexString(strAceType.getBytes(encoding).length, 3);
		strReqRSHeader += strAceTypeLen;
		strReqRSHeader += strAceType;

		// ACE type "2" puts the name in the group field and leaves the user field empty. Any other
		// type does the reverse.
		if (strAceType != null && "2".equals(strAceType)) {
			strAceGrp = strAceUserName;
		} else {
			strAceUser = strAceUserName;
		}

		String strAceUserLen = SMConstants.ConvertToHexString(strAceUser.getBytes(encoding).length, 3);
		strReqRSHeader += strAceUserLen;
		strReqRSHeader += strAceUser;
		String strAceGrpLen = SMConstants.ConvertToHexString(strAceGrp.getBytes(encoding).length, 3);
		strReqRSHeader += strAceGrpLen;
		strReqRSHeader += strAceGrp;
		String strOE = "";
		String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
		strReqRSHeader += strOELen;
		strReqRSHeader += strOE;
		String strAttribute = strAceAttr;
		String strAttributeLen = SMConstants.ConvertToHexString(strAttribute.getBytes(encoding).length, 3);
		strReqRSHeader += strAttributeLen;
		strReqRSHeader += strAttribute;
		strReqRSHeader += "000";

		// For "TopSecret - Full", the add-info count is sent as 000 and the encoded keywords are
		// not sent at all.
		if (app.getType().equalsIgnoreCase("TopSecret - Full")) {
			
			strReqRSHeader += "000";

			strReqGenHeader += SMConstants
					.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length, 4);
			strReqGenHeader += strReqRSHeader;

		} else {
			// Now place no of add info keywords
			String strAddNum = SMConstants.ConvertToHexString(noOfAddInfoKwds, 3);
			strReqRSHeader += strAddNum;

			// Now append add Info body
			strReqRSHeader = strReqRSHeader.concat(addInfoMaster.toString());

			strReqGenHeader += SMConstants
					.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length, 4);
			strReqGenHeader += strReqRSHeader;

		}

		// The frame is "a ", then the byte length of the general header as 8 hex digits, then the
		// header itself.
		String strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		if (log.isDebugEnabled()) {
			log.debug("strReq sent:" + strReq);
		}

		strResponse = objConnectSM.Receive();
		if (log.isDebugEnabled()) {
			log.debug("strResponse" + strResponse);
		}
		// The status character sits at offset 49. A response shorter than 50 characters throws
		// StringIndexOutOfBoundsException.
		String strStatus = strResponse.substring(49, 50);

		if (strStatus != null && strStatus.equals("0")) {
			// On success, responses are read until offset 29 holds 'T'. The status of that last
			// response decides the result.
			String TLast = strResponse.substring(29, 30);
			while (!TLast.equals("T")) {
				strResponse = objConnectSM.Receive();
				TLast = strResponse.substring(29, 30);
			}
			strStatus = strResponse.substring(49, 50);
			if (strStatus != null && strStatus.equals("0")) {
				rc = true;
			} else {
				rc = false;
			}
		} else {
			rc = false;
		}

		// Reached on both the success and failure paths, but not when an exception escapes
		// earlier.
		SMConstants.endTransaction(objConnectSM, "T", strSIID, 3);

		return rc;
	}

	/*
	 * Method Name : deleteACF2Permission Description : This method deletes the
	 * access for the given permissions
	 * 
	 * @PARM : ConnectSM objConnectSM: ConnectSM Object, String permission:
	 * complete access string String strAceUserName: User Name or Group Name
	 * String strAceType: access control type -- USER or GROUP Application app:
	 * application Return Type : boolean Throws : Exception
	 */

	public boolean deleteACF2Permission(ConnectSM objConnectSM, String permission, String strAceUserName,
			String strAceType, Application app) throws Exception {

		Boolean returnCode = true;
		String strResource = "", strResourceType = "", strAceAttr = "";
		int nextIndex = 0, curIndex = 0;
		StringBuilder addInfoMaster = new StringBuilder();

		if (Util.isNullOrEmpty(permission)) {
			throw new ConnectorException("Unable to revoke. Permission string is Null or Empty.");
		}

		// One pair of enclosing brackets is removed, so the first '[' and ']' found later belong
		// to the KPT part.
		if (permission.startsWith("[") && permission.endsWith("]")) {
			permission = permission.substring(1, permission.length() - 1);
		}

		// The resource runs up to and including the first ')'. With no ')', indexOf gives -1 and
		// the resource is empty.
		curIndex = permission.indexOf(")") + 1;
		strResource = permission.substring(0, curIndex);

		// Resource type is left empty as there is no such information in
		// the permission string.
		strResourceType = "";

		// Default ACE attribute is USER, i.e. attribute 1
		strAceAttr = "1";

		String encoding = objConnectSM.getEbcdicCharset();
		
		log.debug("encoding --> " + encoding);
		

		curIndex = permission.indexOf("has");

		if (curIndex == -1)
			throw new ConnectorException("Unable to revoke. Invalid permission string : " + permission);
		// Skips "has" and the single space after it.
		curIndex = curIndex + "has".length() + 1;

		nextIndex = permission.indexOf("[");
		if (nextIndex == -1)
			throw new ConnectorException("Unable to revoke. Invalid permission string : " + permission);

		// Match with format [ACCESS (read) [T1] ...]

		int noOfAddInfoKwds = 0;

		// Step 1 : Extract values between 'has ' and '['
		String permissions = permission.substring(curIndex, nextIndex);

		// Step 2 : From these values extract all possible keyword combinations.
		String[] splitPermission = permissions.split("\\) ");

		// Example: "X(Y) has READ VERIFY WRITE(A1) [T1]" yields the piece "READ VERIFY WRITE(A1".
		// That gives ACCESS=READ, VERIFY=Y and WRITE=A1, then KPT=T1, four keywords in all.
		for (int cnt = 0; cnt < splitPermission.length; cnt++) {
			// Here only extactions happens. No extra work with values.
			String addInfo = splitPermission[cnt].trim();
			Boolean hasMultipleInfo = true;
			while (hasMultipleInfo) {

				// When the piece has no '(', indexOf returns -1 and the test fails. Its words are
				// then handled by the plain-word branch below.
				int spaceIndex = addInfo.indexOf(" ");

				// A space-separated access value comes before the first bracket
				if (spaceIndex != -1 && spaceIndex < addInfo.indexOf("(")) {

					String KwdValue = addInfo.substring(0, spaceIndex);

					if (KwdValue.equalsIgnoreCase("VERIFY")) {
						addInfoMaster.append(addInfoKeywords("VERIFY", "Y", ",", encoding, app));
						noOfAddInfoKwds += 1;
					} else {
						addInfoMaster.append(addInfoKeywords("ACCESS", KwdValue.toUpperCase(), ",", encoding, app));
						noOfAddInfoKwds += 1;
					}

					addInfo = addInfo.substring(spaceIndex + 1);
				} else {
					hasMultipleInfo = false;
				}
			}

			// Now only remaining info is in form 'read(ACID2'
			if (addInfo.contains("(")) {
				String[] kwdPair = addInfo.split("\\(");

				// A piece with more than one '(' or nothing after it, e.g. "WRITE(", is dropped
				// and not counted.
				if (kwdPair.length == 2) {
					addInfoMaster.append(addInfoKeywords(kwdPair[0], kwdPair[1], ",", encoding, app));
					noOfAddInfoKwds += 1;
				}
			}// ends if (addInfo.contains("("))
			else {
				// Only plain access words remain. VERIFY becomes VERIFY=Y and every other word
				// becomes an upper-cased ACCESS value.
				String[] permValues = addInfo.trim().split(" ");
				for (int valCnt = 0; valCnt < permValues.length; valCnt++) {
					if (permValues[valCnt].trim().equalsIgnoreCase("VERIFY")) {
						addInfoMaster.append(addInfoKeywords("VERIFY", "Y", ",", encoding, app));
						noOfAddInfoKwds += 1;
					} else {
						addInfoMaster.append(
								addInfoKeywords("ACCESS", permValues[valCnt].trim().toUpperCase(), ",", encoding, app));
						noOfAddInfoKwds += 1;
					}
				}// ends for
			}

		}// ends outer for

		// Add Kpt part to add info master

		curIndex = nextIndex + 1;
		// KPT is the text between the first '[' and the first ']'. Without a ']', no KPT keyword
		// is added.
		nextIndex = permission.indexOf("]");

		if (nextIndex != -1) {
			String kptAddInfo = permission.substring(curIndex, nextIndex);
			addInfoMaster.append(addInfoKeywords("KPT", kptAddInfo, ",", encoding, app));
			noOfAddInfoKwds += 1;
		}

		// UID( and VOL( are searched in the whole string. The value ends at the next ')', and
		// without one substring throws.
		curIndex = permission.indexOf("UID".concat("("));
		if (curIndex != -1) {

			curIndex = curIndex + "UID".length() + 1;
			nextIndex = permission.indexOf(")", curIndex);
			String uid = permission.substring(curIndex, nextIndex);
			addInfoMaster.append(addInfoKeywords("UID", uid, ",", encoding, app));
			noOfAddInfoKwds += 1;

		}// ends if (curIndex != -1)

		curIndex = permission.indexOf("VOL".concat("("));
		if (curIndex != -1) {

			curIndex = curIndex + "VOL".length() + 1;
			nextIndex = permission.indexOf(")", curIndex);
			String volume = permission.substring(curIndex, nextIndex);
			addInfoMaster.append(addInfoKeywords("VOL", volume, ",", encoding, app));
			noOfAddInfoKwds += 1;

		}// ends if (curIndex != -1)

		returnCode = deletePermissionRequest(objConnectSM, strResource, strResourceType, strAceAttr, strAceUserName,
				strAceType, addInfoMaster, noOfAddInfoKwds, app);

		return returnCode;
	}

	/*
	 * Method Name : addInfoKeywords 
	 * Description : This method encodes one add info keyword with its value
	 * 
	 * @PARM : String kwdName, kwdValue, strListDelimiter, encoding; 
	 * Application app;
	 * Return Type : StringBuilder 
	 * Throws : UnsupportedEncodingException, ConnectorException
	 */

	public StringBuilder addInfoKeywords(String kwdName, String kwdValue, String strListDelimiter, String encoding,
			Application app) throws UnsupportedEncodingException, ConnectorException {

		// Keywords mapped to true in splAceAttributes are list-valued; all others are sent
		// unchanged.
		HashMap splKeyList = SMCommon.getAttribute(app, "splAceAttributes", new HashMap());

		String finalkwdValue = "";
		boolean isListKwd = Util.getBoolean(splKeyList, kwdName);
		char charDelim = (char) 1;
		String type = null;
		if (isListKwd) {
			// List items are joined with character 1 in place of the delimiter, e.g. A;B becomes
			// A, char 1, B.
			String[] attrs = kwdValue.split(strListDelimiter);
			for (int i = 0; i < attrs.length;) {
				finalkwdValue += attrs[i];
				i++;
				if (i < attrs.length) // if there is an element to add
					finalkwdValue += charDelim; // after the formatting
			}
			type = "1B"; // 1B type
		} else {
			finalkwdValue = kwdValue;
			type = "1A"; // 1A type
		}
		StringBuilder addInfoMaster = new StringBuilder();
		addInfoMaster.append(type);
		// The key length is the character count in 2 hex digits, e.g. 6 for ACCESS. The value
		// length is the EBCDIC byte count of the value as sent, after the join, in a width chosen
		// by application name.
		String keyLen = SMConstants.ConvertToHexString(kwdName.length(), 2);
		addInfoMaster.append(keyLen);
		addInfoMaster.append(kwdName);
		String valueLen = SMConstants.ConvertToHexString(finalkwdValue.getBytes(encoding).length,
				SMConstants.getAddInfoLengthInt(app.getName()));
		addInfoMaster.append(valueLen);
		addInfoMaster.append(finalkwdValue); 
		return addInfoMaster;

	}

}
