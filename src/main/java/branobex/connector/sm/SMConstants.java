/*
 * Holds fixed PE2 protocol fields and attribute keys for the SM connector, a per-application agent
 * version registry, and helpers that build and send PE2 requests as text. Each variable field is
 * written as a fixed-width uppercase hex length from ConvertToHexString followed by its text. The
 * fields are placed after a header from SMCommon, and the whole request is framed as "a " plus an
 * 8-digit hex length before ConnectSM.Send. The static appAgentVersion map is shared state:
 * setAppAgentVersion fills it, and getAppAgentVersion and the Add Info length helpers read it. An
 * application's version must therefore be registered before sendStartService for the wider length
 * field to be sent.
 */
package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the constants class for the SM connector.
 *
 */
@Untraced
public class SMConstants {

	/**
	 * Data Center ID
	 */
	public static final String strDataCenterID = "OG";

	/**
	 * Application ID
	 */
	public static final String strAppID = "S";

	/**
	 * Workstation ID
	 */
	public static final String strWorkstationID = "01";

	/**
	 * Workstation user ID
	 */
	public static final String strWorkstationUserID = "SAILPOIN";

	public static final String strHotPath = "1";

	public static final String strTransactionID = "0000";

	public static final String strTransactionIDForUTF8 = "UTF8";

	public static final String strActionID = "0000";

	public static final int nSocketReadSize = 1024;

	public static final String groupAttribute = "groups";

	public static final String strPE2Version = "007PE2V:04";

	/**
	 * The Add Info length helpers compare a registered agent version against this threshold: at
	 * 4040 or above they give 5 or "005", otherwise 4 or "004".
	 */
	public static final int agentVersionSupportMsgSize = 4040;

	public static final String USERGRP_DEFAULT = "UG_DEF";

	public static final String USERGRP_DEFAULT_TSS = "DFLTGRP";

	public static final String CONNECTION_OWNER = "CONNECTION_OWNER";
	
	public static final String CONNECTION_OWNER_SELF = "self";
	
	public static final String APPTYPE_ACF2_FULL = "ACF2 - Full";
	
	public static final String APPTYPE_TOPSECRET_FULL = "TopSecret - Full";
	
	public static final String APPTYPE_RACF_FULL = "RACF - Full";
	
	public static final String KEY_OWNER = "OWNER";
	
	public static final String setDefaultGroupAndAccountOwner = "setDefaultGroupAndAccountOwner";
	
	public static final String removeDefaultGroup = "removeDefaultGroupConnection";

	public static final String CONN_OWNER = "CONN_OWNER";

	public static final String SPECIAL = "SPECIAL";

	public static final String OPERATIONS = "OPERATIONS";

	public static final String AUDITOR = "AUDITOR";

	public static final String ROAUDIT = "ROAUDIT";

	public static final String NO = "NO";

	public static final String DOT = ".";

	public static final String COMMA = ",";
	
	public static final String CONNECTION_ATTRIBUTES = "CONNECTION_ATTRIBUTES";
	
	public static final String SYSTEM_ACCESS = "SYSTEM_ACCESS";

	public static final String CG_CERT_SUBJECT = "CGCertSubject";

	public static final String DISABLE_HOSTNAME_VERIFICATION = "disableHostnameVerification";

	public static final String enablePE2TLSAuth = "enablePE2TLSAuth";

	public static final String keystorePath = "keystorePath";

	public static final String keystorePassword = "keystorePassword";

	public static final String keyPassword = "keyPassword";
	
	public static final String ATTRIBUTE_ACC_DIRECT_PERMISSIONS = "AccountDirectPermissions";
	
	public static final String ATTRIBUTE_ACC_INDIRECT_PERMISSIONS = "AccountIndirectPermissions";
	
	public static final String ATTRIBUTE_GRP_DIRECT_PERMISSIONS = "GroupDirectPermissions";

	public static final String ATTRIBUTE_ROLE_DIRECT_PERMISSIONS = "RoleDirectPermissions";
	
	public static final String ATTRIBUTE_ACC_ROLE_DIRECT_PERMISSIONS = "AccountRoleDirectPermissions";
	
	public static final String ATTRIBUTE_ACC_ROLE_INDIRECT_PERMISSIONS = "AccountRoleIndirectPermissions";
	
	public static final String ATTRIBUTE_MFA_FACTORS = "MFA.FACTORS";

	public static final String ATTRIBUTE_MFA_POLICIES = "MFA.POLICIES";

	public static final String ATTRIBUTE_MFA_OOBPOLICY = "MFA.OOBPOLICY";

	public static final String ATTRIBUTE_MFA_ENABLED = "MFA.ENABLED";

	public static final String ATTRIBUTE_MFA_OOBPOLICY_SUFFIX = ".OOBPOLICY";

	public static final String ATTRIBUTE_MFA_PWFALLBACK = "MFA.PWFALLBACK";
	
	public static final String ATTRIBUTE_IS_INCOMPLETE = "isIncomplete";
	
	/**
	 * Arrays.asList gives fixed-size lists, so add or remove on these shared constants throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> groupAttributesWOMultipleColumns=Arrays.asList("IncludeList","ExcludeList","RoleDirectPermissions");
	
	public static final List<String> accAttributesWOMultipleColumns=Arrays.asList("Roles","RoleGroups","Sources","SourceGroups");
	
	public static final String ATTRIBUTE_VALUE_Y = "Y";
	
	public static final String ATTRIBUTE_SOURCES = "Sources";	
	
	public static final String ATTRIBUTE_ROLES = "Roles";
	
	public static final String TYPE_SOURCE = "Source";

	public static final String TYPE_ROLE = "Role";

	public static final String TYPE_GROUP = "Group";

	public static final String KEY_TYPE = "TYPE";

	public static final String KEY_REFRESH = "REFRESH";

	public static final String KPT_KWD = "KPT";

	public static final String UID_KWD = "UID";

	public static final String VOL_KWD = "VOL";
	
	public static final String OP_DEL = "DEL";
	
	public static final String OP_REP = "REP";
	
	public static final String OP_ADD = "ADD";

	public static final String OP_SET = "SET";

	public static final String ATTRIBUTE_INCLUDELIST = "IncludeList";
	
	public static final String ATTRIBUTE_EXCLUDELIST = "ExcludeList";
	
	public static final String DISABLE_REFRESH = "disableRefresh";

	public static final String ATTRIBUTE_ROLENAME = "RoleName";
	
	public static final String ATTRIBUTE_SOURCENAME = "SourceName";
	
	public static final String ATTRIBUTE_USER_ID = "USER_ID";

	public static final String ACC_OPERATION = "OPERATION";

	public static final String ACC_STARTS_WITH_FILTER = "accountStartsWithFilter";

	public static final String ROLE = "role";

	public static final String SOURCE = "source";

	public static final String RESOURCES = "resource";

	public static final String RESOURCE_TYPE = "RES_TYP";

	public static final String RESOURCE_ID = "RES_ID";

	public static final String RESOURCE_OE_PR = "RES_OE_PR";

	public static final String RESOURCE_TYPE_LIST = "resourceTypeList";

	public static final String RESOURCE_NAME = "resourceName";

	public static final String USE_RESOURCE_NAME_AS = "useResourceNameAs";

	public static final String RESOURCE_TYP = "resourceType";

	public static final String IS_GENERIC = "isGeneric";

	public static final String UNIT = "unit";

	public static final String VOLUME = "volume";
	
	public static final String RES_NAME = "RES.NAME";

	public static final String RES_TYPE = "RES.TYPE";

	public static final String GET_TYPE = "GET.TYPE";

	public static final String GET_VOLUME = "GET.VOLUME";

	public static final String GET_UNIT = "GET.UNIT";

	public static final String GET_GENERIC = "GET.GENERIC";

	public static final String PERMISSION = "permission";

	public static final String SP_SIID = "SP_SIID";

	public static final String ACCOUNT_PROVISIONING_ERRORMSG = " account failed with error: ";

	/**
	 * Static, so it is shared by every connector instance in the JVM; ConcurrentHashMap rejects
	 * null keys, so a null application name throws NullPointerException here.
	 */
	private static Map<String, Integer> appAgentVersion = new ConcurrentHashMap<String, Integer>();

	/**
	 * Method to set the agent version
	 *
	 * @param applicationName
	 * @param agentVersion
	 */
	public static void setAppAgentVersion(String applicationName, String agentVersion) {
		appAgentVersion.put(applicationName, Integer.parseInt(agentVersion));
	}

	/**
	 * Method to get the agent version
	 *
	 * @param applicationName
	 * @return
	 */
	public static Integer getAppAgentVersion(String applicationName) {
		// An application with no registered version gets 4000, which is below
		// agentVersionSupportMsgSize, so it is treated as lacking the wider Add Info length.
		if (appAgentVersion.containsKey(applicationName)) {
			return appAgentVersion.get(applicationName);
		}

		return 4000;
	}

	/**
	 * Function : sendStartService
	 *
	 * Description : Sends a Start Service PE2 request
	 *
	 * @param objConnectSM
	 * @param strSIID
	 * @param reqSID
	 * @param isGetObjectDisabled
	 */
	public static void sendStartService(ConnectSM objConnectSM, String strSIID, String reqSID,
			boolean isGetObjectDisabled) throws IOException {

		// The admin group is always empty, so its field goes out as the length "000" with no text.
		String strMSCSAdminGroup = "";
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();

		String strAppUserName = objConnectSM.getM_strAppUserName();
		String strAppPassword = objConnectSM.getM_strAppPassword();
		// The generic header uses sequence 1 and type "RS"; its own length field is appended only
		// after the RS body is complete.
		StringBuilder strReqGenHeader = new StringBuilder(
				SMCommon.createCommonAndApplicationHeader(reqSID, strSIID, 1, false, objConnectSM.GetEncryptionType(),
						"RS", 1));

		StringBuilder strReqRSHeader = new StringBuilder();
		strReqRSHeader.append(SMConstants.strTransactionID);
		strReqRSHeader.append(SMConstants.strActionID);

		// Each MSCS field is a 3-digit hex length followed by its text; for example, a
		// 10-character name becomes "00A" plus the name. Lengths above 4095 produce 4 digits,
		// because ConvertToHexString pads but never truncates. Name, type, admin and app user name
		// must be non-null, or length() throws.
		strReqRSHeader.append(ConvertToHexString(strMSCSName.length(), 3));
		strReqRSHeader.append(strMSCSName);

		strReqRSHeader.append(ConvertToHexString(strMSCSType.length(), 3));
		strReqRSHeader.append(strMSCSType);

		strReqRSHeader.append(ConvertToHexString(strMSCSAdmin.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);

		strReqRSHeader.append(ConvertToHexString(strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);

		strReqRSHeader.append("001");
		// Request mode flag: "2" when get-object is disabled, otherwise "1"
        if(isGetObjectDisabled) {
        	strReqRSHeader.append("2");
        } else {
        	strReqRSHeader.append("1");
        }
		// This is "004" or "005", depending on the agent version registered under this application
		// name.
		strReqRSHeader.append(SMConstants.getAddInfoLengthStr(objConnectSM.m_strAppName));
		strReqRSHeader.append("0000000000");
		strReqRSHeader.append(SMConstants.strPE2Version);

		strReqRSHeader.append("PE2EX:");
		// ConvertToHexString(2, 1) yields "2".
		strReqRSHeader.append(SMConstants.ConvertToHexString(2, 1));

		strReqRSHeader.append(SMConstants.ConvertToHexString(strAppUserName.length(), 3));
		strReqRSHeader.append(strAppUserName);
		// A null or empty password is sent as the zero length "000" with no text after it.
		if (Util.isNotNullOrEmpty(strAppPassword)) {
			strReqRSHeader.append(SMConstants.ConvertToHexString(strAppPassword.length(), 3));
			strReqRSHeader.append(strAppPassword);
		} else {
			strReqRSHeader.append("000");
		}
		// The length written is the RS body length plus 4, as 4 hex digits; for example, a
		// 96-character body gives 100, which is "0064".
		strReqGenHeader.append(ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);

		// The frame length covers the generic header plus the body; for example, 150 characters
		// gives "00000096".
		String strReq = "a " + ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq);

	}

	/**
	 * This function sends the end-of-transaction PE2 request
	 *
	 * @param objConnectSM
	 * @param serviceID
	 * @param strSIID
	 * @param seqNo
	 * @throws IOException
	 */
	public static void endTransaction(ConnectSM objConnectSM, String serviceID, String strSIID, int seqNo) throws IOException {

        // Only the header is sent, with no body: the final flag is true, the type is "FF", and the
        // caller's sequence number is used.
        String msg = SMCommon.createCommonAndApplicationHeader(serviceID, strSIID, seqNo, true, objConnectSM.GetEncryptionType(), "FF", 1);
		String strReq = "a " + ConvertToHexString(msg.length(), 8) + msg;
		objConnectSM.Send(strReq);
	}

	/**
	 * This method set agent flag in connector instance variable
	 *
	 * @param msg message from agent
	 * @param objConnectSM object of connectSM
	 * @return agent version
	 */
	public static String checkNewAgent (String msg, ConnectSM objConnectSM) {
		String[] arrVersion = msg.split("AGENTV:");
		String strAgentVersion = null;
		if (arrVersion.length > 1 && Util.isNotNullOrEmpty(arrVersion[1])){
			strAgentVersion = arrVersion[1];
			strAgentVersion = strAgentVersion.replace(".", "");
		}
		// parseInt throws NumberFormatException if non-digit text, such as trailing whitespace,
		// follows the marker. A missing version or one below 4000 sets disableOnePhaseAggregation,
		// but only when a connection is passed in.
		if ( (Util.isNullOrEmpty(strAgentVersion) || Integer.parseInt(strAgentVersion) < 4000 || objConnectSM == null) && objConnectSM != null) {
			objConnectSM.disableOnePhaseAggregation = true;
		}
		// Returns null when the marker is missing or nothing follows it.
		return strAgentVersion;
	}

	/**
	 * This will return String for any given integer value
	 *
	 * @param nNumber
	 * @param nLen
	 * @return
	 */
	public static String ConvertToIntString(int nNumber, int nLen) {

		// Left-pads with zeros up to nLen and never truncates longer numbers; for example, (42, 5)
		// gives "00042". A negative number is padded with its sign inside, so (-5, 3) gives "0-5".
		String strLen = Integer.toString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		for (int i = 0; i < nLen - nActualLen; i++) {
			strReturn += '0';
		}
		strReturn += strLen;

		return strReturn;
	}

	/**
	 * This function will return Hex String for any given integer value
	 *
	 * @param nNumber
	 * @param nLen
	 * @return
	 */
	public static String ConvertToHexString(int nNumber, int nLen) {

		// Integer.toHexString treats negatives as unsigned, so -1 gives "FFFFFFFF" whatever nLen
		// is. For example, (255, 3) pads "ff" to "0ff", and the result is then upper-cased to
		// "0FF".
		String strLen = Integer.toHexString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		for (int i = 0; i < nLen - nActualLen; i++) {
			strReturn += '0';
		}
		strReturn += strLen;

		return strReturn.toUpperCase();
	}

	/**
	 * This function will generate SIID
	 *
	 * @return SIID - String value
	 */
	public static String GenerateSIID() {

		int nSIID = 0;
		String strReturn = "";
		// A new Random is made on each call; nextInt(999999999) yields 0 to 999999998. The number
		// is padded to 9 digits, so 4521 becomes "000004521".
		Random rand = new Random();
		nSIID = rand.nextInt(999999999);
		String strSIID = Integer.toString(nSIID);
		// The bound uses strSIID, whose length stays fixed, so the loop adds exactly 9 minus that
		// length zeros.
		for (int i = 0; i < 9 - strSIID.length(); i++) {
			strReturn += '0';
		}
		strReturn += strSIID;

		return strReturn;
	}

	/**
	 * This method will return Add Info String Length based on agent version
	 *
	 * @param appName
	 * @return String length value in integer
	 */
	public static int getAddInfoLengthInt(String appName) {
		// A null or empty name skips the lookup, which also avoids ConcurrentHashMap's
		// NullPointerException on a null key.
		int intLen = 4;
		if (Util.isNotNullOrEmpty(appName)) {
			if (appAgentVersion.containsKey(appName) && appAgentVersion.get(appName) >= agentVersionSupportMsgSize) {
				intLen = 5;
			}
		}

		return intLen;
	}

	/**
	 * This method will return Add Info String Length based on agent version
	 *
	 * @param appName
	 * @return String length value as string
	 */
	public static String getAddInfoLengthStr(String appName) {
		// Mirrors getAddInfoLengthInt as 3-digit text, so both methods must keep the same
		// threshold logic.
		String strLen = "004";
		if (Util.isNotNullOrEmpty(appName)) {
			if (appAgentVersion.containsKey(appName) && appAgentVersion.get(appName) >= agentVersionSupportMsgSize) {
				strLen = "005";
			}
		}

		return strLen;
	}

	/**
	 * This method copy the bytes into byte array
	 *
	 * @param original    - original byte array
	 * @param from
	 * @param to
	 * @return
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		// Unlike Arrays.copyOfRange, this does not pad. If to is past original.length, it throws
		// ArrayIndexOutOfBoundsException. If to is less than from, it throws
		// NegativeArraySizeException. Equal bounds give an empty array.
		byte[] retVal = new byte[to - from];
		int j = 0;
		for (int i = from; i < to; ++i) {
			retVal[j] = original[i];
			j++;
		}
		return retVal;
	}


    /**
     * USER, USERGROUP and RESOURCE are visible only inside this package, while GROUP is public.
     */
    static final String USER = "account";
    public static final String GROUP = "group";
    final static String USERGROUP = "accountgroup";
    final static String RESOURCE = "res";

    public static String getIgnoreCharacter(String agentResponse) {
        // A null connection makes checkNewAgent only parse the reply. The result is a backslash
        // when no version text is found and "3" otherwise, and a non-numeric version still throws.
        if (Util.isNullOrEmpty(checkNewAgent(agentResponse, null))) {
            return "\\";
        } else {
            return "3";
        }
    }
}
