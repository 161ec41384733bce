/*
 * Parses fixed-layout byte responses into keyword maps, builds request headers, and supplies
 * helpers for agent version checks, charset lookup and typed application attributes. parseResponse
 * reads the common header at fixed widths and checks a one-character status, then passes its
 * cursor to the entitlement or resource parser. Those parsers read fields that carry a hex length
 * prefix, followed by add-info entries. The cursor is an int passed by value, so each parser
 * advances its own copy and no caller learns where parsing stopped. In multi-valued add-info
 * values, char 2 is replaced by the column separator and char 1 splits the entries.
 */
package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;

@Untraced
public class SMCommon {

	/**
	 * One static logger shared by all helpers; each warning is prefixed with the current thread
	 * id.
	 */
	private static Log	log	= LogFactory.getLog(SMCommon.class);

	/**
	 * Removes every dot, parses what remains as a decimal integer and returns true only when it is
	 * above 4010; null, empty or non-numeric input returns false, and a parse failure is logged as
	 * a warning.
	 */
	public static boolean isRoleAndSourceTypeSupportedForAgent(String agentVersion) {
		try {
			if (!Util.isNotNullOrEmpty(agentVersion))
				return false;
			if (agentVersion.contains(".")) {
				agentVersion = agentVersion.replace(".", "");
			}
			return Integer.parseInt(agentVersion) > 4010;
		} catch (NumberFormatException e) {
			log.warn("ThreadId: " + Thread.currentThread().getId() + " Failed to read the agent version.");
			return false;
		}

	}

	public static boolean isRoleAndSourceProvisioningSupportedByAgent(String agentVersion) {
		try {
			if (!Util.isNotNullOrEmpty(agentVersion))
				return false;
			if (agentVersion.contains(".")) {
				agentVersion = agentVersion.replace(".", "");
			}
			return Integer.parseInt(agentVersion) > 4020;
		} catch (NumberFormatException e) {
			log.warn("ThreadId: " + Thread.currentThread().getId() + " Failed to read the agent version.");
			return false;
		}

	}

	/**
	 * Reads three length-prefixed fields starting at nCurIndex, then hands the advanced cursor to
	 * an add-info parser that writes into the same map; the cursor must already sit past the
	 * header and the status byte.
	 */
	public static Map<String, Object> parseResponseEntitlementObject(byte[] strMsg, Schema schema, Application app,
			String encoding, int nCurIndex) throws UnsupportedEncodingException, ConnectorException {
		int nTempLen = 0;
		Map<String, Object> mapKeywords = new HashMap<String, Object>();

		// Parse Group Id
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;

		String groupId = new String(strMsg, nCurIndex, nTempLen, encoding);
		// The id is stored under whatever attribute the schema names as its identity.
		mapKeywords.put(schema.getIdentityAttribute(), groupId);
		nCurIndex += nTempLen;

		// Parse Group's OE Permissions
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;

		mapKeywords.put("GROUP_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
		nCurIndex += nTempLen;

		// Parse Group's Permissions
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;

		mapKeywords.put("GROUP_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
		nCurIndex += nTempLen;

		// The group-specific add-info parser is used only when the application type is exactly
		// "ACF2 - Full" and the object type is "group"; every other combination uses the generic
		// parser.
		if ((!app.getType().equals("ACF2 - Full")) || !schema.getObjectType().equals("group")) {
			// Passing an empty String only supplies the expected runtime type; if the attribute is
			// absent this yields null, which the add-info parser replaces with "#".
			parseAddInfo(strMsg, schema, mapKeywords, nCurIndex, encoding,
					getAttribute(app, "multiColumnSeperator", new String()), app.getName());
		} else {
			parseAddInfoForGroup(strMsg, schema, mapKeywords, nCurIndex, encoding,
					getAttribute(app, "multiColumnSeperator", new String()), app.getName());
		}

		return mapKeywords;
	}

	/**
	 * Parses a resource record: id, type and one permissions field, each with a three-hex-digit
	 * length, followed by an add-info section parsed inline instead of through parseAddInfo.
	 */
	public static Map<String, Object> parseResponseResource(byte[] strMsg, Schema schema, Application app,
			String encoding, int nCurIndex) throws UnsupportedEncodingException, ConnectorException {
		char delimit = 1;
		char delimitForCol = 2;
		Map<String, Object> mapKeywords = new HashMap<String, Object>();
		int nTempLen = 0;
		// fetch the resource id
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;
		String resourceId = new String(strMsg, nCurIndex, nTempLen, encoding);

		nCurIndex += nTempLen;
		// fetch the resource type
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;
		String strResType = new String(strMsg, nCurIndex, nTempLen, encoding);
		mapKeywords.put("RES_TYP", strResType);
		// The identity combines id and type, so id "PAYROLL" with type "DATASET" is stored as
		// "PAYROLL of type DATASET", while the bare type is also kept under RES_TYP.
		mapKeywords.put(schema.getIdentityAttribute(), resourceId + " of type " + strResType);
		nCurIndex += nTempLen;
		// fetch the resource's OE permissions
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;
		mapKeywords.put("RES_OE_PR", new String(strMsg, nCurIndex, nTempLen, encoding));
		nCurIndex += nTempLen;
		// Check add info
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;
		String smMultiColumnSeperator = getAttribute(app, "multiColumnSeperator", new String());
		// Only null is defaulted here, so an empty configured separator stays empty, whereas
		// parseAddInfo also replaces an empty one with "#".
		if (smMultiColumnSeperator == null) {
			smMultiColumnSeperator = "#";
		}

		// if add info is present then add it into the returned map
		for (int i = 0; i < nAddInfoCount; i++) {
			// Two characters ahead of each keyword length are skipped without being read.
			nCurIndex += 2;
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding), 16);// keyword
			// length
			nCurIndex += 2;
			String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			// add info length
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, SMConstants.getAddInfoLengthInt(app.getName()),
					encoding), 16);
			// The width of the value-length prefix varies per application, so the cursor must
			// advance by that same width to land on the value.
			nCurIndex += SMConstants.getAddInfoLengthInt(app.getName());
			String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			if (schema.isMultiValued(strKeyword)) {
				if (strValue.length() > 0) {
					String newVal = "";
					for (int k = 0; k < strValue.length(); k++) {
						char ch = strValue.charAt(k);
						if (ch == delimitForCol) {
							newVal += smMultiColumnSeperator;
						} else
							newVal += ch;
					}
					strValue = newVal;
				}

				// StringTokenizer drops empty tokens, so adjacent char-1 delimiters add no empty
				// entries and an empty value yields an empty list.
				StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
				List<String> tmpList = new ArrayList<String>();
				while (st.hasMoreTokens())
					tmpList.add(st.nextToken());

				mapKeywords.put(strKeyword, tmpList);

			} else {
				// A keyword repeated in the same record overwrites the earlier value in the map.
				mapKeywords.put(strKeyword, strValue);
			}
		}

		return mapKeywords;
	}

	/**
	 * Parse the add info entries of the message into the given map
	 * 
	 * @param strMsg
	 *            Response bytes from SM
	 * @param mapKeywords
	 *            Map receiving the add info keywords and values
	 * @throws UnsupportedEncodingException
	 */
	private static void parseAddInfo(byte[] strMsg, Schema schema, Map<String, Object> mapKeywords, int nCurIndex,
			String encoding, String smMultiColumnSeperator, String appName) throws UnsupportedEncodingException {
		// Char 1 separates list entries and char 2 separates columns within an entry; these values
		// must match what the response sends.
		char delimit = 1;
		char delimitForCol = 2;

		// Check add info
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;

		// Null or empty separator settings both fall back to "#".
		if (!Util.isNotNullOrEmpty(smMultiColumnSeperator)) {
			smMultiColumnSeperator = "#";
		}

		// if add info is present then add it into the returned map
		for (int i = 0; i < nAddInfoCount; i++) {
			// Same record layout as the resource add-info loop: two skipped characters, a
			// two-hex-digit keyword length, the keyword, a per-application-width value length,
			// then the value.
			nCurIndex += 2;
			int nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding), 16);// keyword
																							// length
			nCurIndex += 2;
			String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			// add info length
			nTempLen = Integer.valueOf(
					new String(strMsg, nCurIndex, SMConstants.getAddInfoLengthInt(appName), encoding), 16);
			nCurIndex += SMConstants.getAddInfoLengthInt(appName);
			String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			if (schema.isMultiValued(strKeyword)) {
				if (strValue.length() > 0) {
					String newVal = "";
					for (int k = 0; k < strValue.length(); k++) {
						char ch = strValue.charAt(k);
						if (ch == delimitForCol) {
							newVal += smMultiColumnSeperator;
						} else
							newVal += ch;
					}
					strValue = newVal;
				}

				StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
				List<String> tmpList = new ArrayList<String>();
				while (st.hasMoreTokens())
					tmpList.add(st.nextToken());

				mapKeywords.put(strKeyword, tmpList);

			} else {
				mapKeywords.put(strKeyword, strValue);
			}
		}
	}

	/**
	 * Identical to parseAddInfo except that it normalises the case of one keyword before the
	 * schema lookup.
	 */
	private static void parseAddInfoForGroup(byte[] strMsg, Schema schema, Map<String, Object> mapKeywords,
			int nCurIndex, String encoding, String smMultiColumnSeperator, String appName)
			throws UnsupportedEncodingException {
		char delimit = 1;
		char delimitForCol = 2;

		// Check add info
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);// 3
		nCurIndex += 3;

		if (!Util.isNotNullOrEmpty(smMultiColumnSeperator)) {
			smMultiColumnSeperator = "#";
		}

		// if add info is present then add it into the returned map
		for (int i = 0; i < nAddInfoCount; i++) {
			nCurIndex += 2;
			int nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2, encoding), 16);// keyword
																							// length
			nCurIndex += 2;
			String strKeyword = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			// add info length
			nTempLen = Integer.valueOf(
					new String(strMsg, nCurIndex, SMConstants.getAddInfoLengthInt(appName), encoding), 16);
			nCurIndex += SMConstants.getAddInfoLengthInt(appName);
			String strValue = new String(strMsg, nCurIndex, nTempLen, encoding);
			nCurIndex += nTempLen;

			// Any casing of this keyword is rewritten to one exact spelling, so the isMultiValued
			// check and the map key both use the name the schema is expected to hold.
			if (strKeyword.equalsIgnoreCase("GroupDirectPermissions")) {
				strKeyword = "GroupDirectPermissions";
			}

			if (schema.isMultiValued(strKeyword)) {
				if (strValue.length() > 0) {
					String newVal = "";
					for (int k = 0; k < strValue.length(); k++) {
						char ch = strValue.charAt(k);
						if (ch == delimitForCol) {
							newVal += smMultiColumnSeperator;
						} else
							newVal += ch;
					}
					strValue = newVal;
				}

				StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
				List<String> tmpList = new ArrayList<String>();
				while (st.hasMoreTokens())
					tmpList.add(st.nextToken());

				mapKeywords.put(strKeyword, tmpList);

			} else {
				mapKeywords.put(strKeyword, strValue);
			}
		}
	}

	/**
	 * Builds the application specific header
	 * 
	 * @param serviceID
	 *            ServiceId
	 * @param SIID
	 *            SIID of the request
	 * @return String application header string
	 */
	public static String createCommonAndApplicationHeader(String serviceID, String SIID, int seqNo, boolean isLastMsg,
			String encryption, String msgAndRecordType, int noOfMessages) {
		// The header is made of service id, SIID, a six-wide sequence number, fixed
		// site/application/workstation fields, L for the last message or T otherwise, the
		// encryption flag, the message/record type and an optional three-wide message count.
		StringBuilder strReqGenHeader = new StringBuilder(serviceID);

		/* SIID */
		strReqGenHeader.append(SIID);
		/* Sequence Number */
		strReqGenHeader.append(SMConstants.ConvertToIntString(seqNo, 6));

		/* Datacenter ID */
		strReqGenHeader.append("OG");
		/* ApplicationID */
		strReqGenHeader.append("S");
		/* Workstation ID */
		strReqGenHeader.append("01");
		/* Workstation User ID */
		strReqGenHeader.append("SAILPOIN");

		/* islastmessage */
		if (isLastMsg)
			strReqGenHeader.append("L");
		else
			strReqGenHeader.append("T");
		/* Compresed encrypt */
		strReqGenHeader.append(encryption);
		/* msg Type */
		strReqGenHeader.append(msgAndRecordType);

		// With message/record type "FF" the count field is omitted entirely, so the header is
		// three characters shorter.
		if (!msgAndRecordType.equals("FF"))
			strReqGenHeader.append(SMConstants.ConvertToIntString(noOfMessages, 3));

		return strReqGenHeader.toString();
	}

	/**
	 * Parse the response string got from the SM. Returns the Map of status and
	 * Object depending on the object type of the schema
	 * 
	 * @param strMsg
	 *            Response string from SM
	 * @param objSchema
	 *            Schema of the group, role, source or resource object
	 * @return Map
	 * @throws ConnectorException
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, Object> parseResponse(byte[] strMsg, Schema objSchema, String encoding, Application app)
			throws UnsupportedEncodingException, ConnectorException {
		// Parsing starts at index 1, so the first byte of the response is never read.
		int nCurIndex = 1;

		// used for return
		Map<String, Object> mapKeywords = new HashMap<String, Object>();

		// Header fields are read at fixed widths and stored as raw strings; their order and widths
		// must match the response layout exactly.
		mapKeywords.put("SP_SIID", new String(strMsg, nCurIndex, 9, encoding));
		nCurIndex += 9;
		mapKeywords.put("SP_SequenceNumber", new String(strMsg, nCurIndex, 6, encoding));
		nCurIndex += 6;
		mapKeywords.put("SP_DataCenterID", new String(strMsg, nCurIndex, 2, encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_ApplicationID", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_WorkstationLanId", new String(strMsg, nCurIndex, 2, encoding));
		nCurIndex += 2;
		mapKeywords.put("SP_WorkstationUserID", new String(strMsg, nCurIndex, 8, encoding));
		nCurIndex += 8;
		mapKeywords.put("SP_LastOrTempLast", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_CompressedEncrypt", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageType", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_RecordType", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_MessageCount", new String(strMsg, nCurIndex, 3, encoding));
		nCurIndex += 3;
		// Agents at or above the message-size version use a 5-char length and a 3-char transaction
		// id, older ones use 4 and 4; both total 8 characters, so the offsets that follow are
		// identical.
		if(SMConstants.getAppAgentVersion(app.getName()) >= SMConstants.agentVersionSupportMsgSize){
			mapKeywords.put("SP_RSSMsgLen", new String(strMsg, nCurIndex, 5, encoding));
			nCurIndex += 5;
			mapKeywords.put("SP_TransactionID", new String(strMsg, nCurIndex, 3, encoding));
			nCurIndex += 3;
		}else{
			mapKeywords.put("SP_RSSMsgLen", new String(strMsg, nCurIndex, 4, encoding));
			nCurIndex += 4;
			mapKeywords.put("SP_TransactionID", new String(strMsg, nCurIndex, 4, encoding));
			nCurIndex += 4;
		}
		mapKeywords.put("SP_ActionID", new String(strMsg, nCurIndex, 4, encoding));
		nCurIndex += 4;
		mapKeywords.put("SP_PreReturnCode", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_ActualReturnCode", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		mapKeywords.put("SP_PostReturnCode", new String(strMsg, nCurIndex, 1, encoding));
		nCurIndex += 1;
		// Each of the three message lengths is stored both as raw text and decoded as hex to size
		// the message read next, e.g. "00C" reads 12 bytes.
		mapKeywords.put("SP_PreMsgLen", new String(strMsg, nCurIndex, 3, encoding));

		int nPreMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
		nCurIndex += 3;
		mapKeywords.put("SP_PreMsg", new String(strMsg, nCurIndex, nPreMsgLen, encoding));
		nCurIndex += nPreMsgLen;
		mapKeywords.put("SP_ActualMsgLen", new String(strMsg, nCurIndex, 3, encoding));
		int nActualMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
		nCurIndex += 3;
		mapKeywords.put("SP_ActualMsg", new String(strMsg, nCurIndex, nActualMsgLen, encoding));
		nCurIndex += nActualMsgLen;
		mapKeywords.put("SP_PostMsgLen", new String(strMsg, nCurIndex, 3, encoding));
		int nPostMsgLen = Integer.valueOf(new String(strMsg, nCurIndex, 3, encoding), 16);
		nCurIndex += 3;
		mapKeywords.put("SP_PostMsg", new String(strMsg, nCurIndex, nPostMsgLen, encoding));
		nCurIndex += nPostMsgLen;

		// The status character after the post message decides the result: "3", "4" or "5" set
		// SP_Exist to "3", "2" sets it to "0", and both return the header fields only; any other
		// character is skipped and the object body is parsed.
		String statusCode = new String(strMsg, nCurIndex, 1, encoding);
		if (statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3")
				|| statusCode.equalsIgnoreCase("4")) {
			// Unable to get the object from SM
			mapKeywords.put("SP_Exist", "3");
			return mapKeywords;
		} else if (statusCode.equalsIgnoreCase("2")) {
			mapKeywords.put("SP_Exist", "0");
			return mapKeywords;
		} else
			nCurIndex++;

		// get the Map Object from the response
		Map<String, Object> mapObjectKeywords = null;

		// Object types group, role and source share the entitlement layout; account, and any type
		// not listed, leave the object map null, so only header fields are returned.
		String objectType = objSchema.getObjectType();
		if (objectType.equals("group")
				|| objectType.equals("role")
				|| objectType.equals("source")) {
			mapObjectKeywords = parseResponseEntitlementObject(strMsg, objSchema, app, encoding, nCurIndex);
		} else if (objectType.equals("account")) {
			// accounts are not parsed from this response
		} else if (objectType.equalsIgnoreCase("resource")) {
			mapObjectKeywords = parseResponseResource(strMsg, objSchema, app, encoding, nCurIndex);
		}

		// A null or empty object map is skipped, and object keys that equal a header key overwrite
		// the header value.
		if (!Util.isEmpty(mapObjectKeywords))
			mapKeywords.putAll(mapObjectKeywords);

		return mapKeywords;
	}

	/**
	 * True only when isIncomplete holds the string "Y"; a missing key gives false, and a
	 * non-String value would fail the cast.
	 */
	public static boolean isObjectIncomplete(Map<String, Object> record) {
		return record.get("isIncomplete") != null
				? ((String) record.get("isIncomplete")).equals("Y") : false;
	}

	/**
	 * Looks the name up among the charsets the JVM supports, keyed by canonical name; a null,
	 * empty or unmatched name logs a warning and falls back to IBM1047.
	 */
	public static Charset getCharacterSet(String charsetName) {
		SortedMap<String, Charset> charsets;
		charsets = Charset.availableCharsets();
		Charset ch = null;
		if (Util.isNotNullOrEmpty(charsetName))
			ch = charsets.get(charsetName);
		if (ch == null) {
			log.warn("ThreadId: " + Thread.currentThread().getId()
					+ ". IBMcharacterSet is either Invalid or Empty. Using default character set: IBM1047");
			ch = charsets.get("IBM1047");
		}
		return ch;
	}

	@SuppressWarnings("unchecked")
	public static <T> T getAttribute(Application app, String attributeName, T type) throws ConnectorException {
		if (app.getAttributes().get(attributeName) != null) {
			// isInstance checks against the sample's exact runtime class, so passing new String()
			// requires the stored value to be a String.
			if (!type.getClass().isInstance(app.getAttributeValue(attributeName))) {
				InvalidConfigurationException ex = new InvalidConfigurationException();
				ex.setDetailedError("err_msg_pe2_invalid_attribute_type", new Object[] { attributeName });
				ex.setPossibleSuggestion("sugg_msg_pe2_invalid_attribute_type",
						new Object[] { attributeName, type.getClass().getSimpleName() });
				SMExceptionHandler.checkException(ex);
			} else {
				return (T) app.getAttributeValue(attributeName);
			}
		}
		return null;
	}

	/**
	 * Applies the same type check to an account request attribute's value; an attribute that is
	 * not present passes, and a mismatch is routed to SMExceptionHandler.
	 */
	public static <T> void validateAccountRequestAttributeType(ProvisioningPlan.AccountRequest accountReq,
			String attributeName, T type) throws ConnectorException {
		if (accountReq.getAttributeRequest(attributeName) != null
				&& !type.getClass().isInstance(accountReq.getAttributeRequest(attributeName).getValue())) {
			InvalidConfigurationException ex = new InvalidConfigurationException();
			ex.setDetailedError("err_msg_pe2_invalid_AttributeRequest_type", new Object[] { attributeName });
			ex.setPossibleSuggestion("sugg_msg_pe2_invalid_AttributeRequest_type",
					new Object[] { attributeName, type.getClass().getSimpleName() });
			SMExceptionHandler.checkException(ex);
		}
	}
}
