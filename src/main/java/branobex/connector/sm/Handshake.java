/*
 * Runs a keyword handshake over a ConnectSM connection. It opens a service session under a freshly
 * generated session id and waits for its acknowledgement. It then sends one message per schema
 * listing the keywords of interest for that object type, waiting for each acknowledgement before
 * sending the next, and ends the transaction. Each message is built in layers: a keyword map per
 * object type, then encoded keyword entries, then a type and count header, then a length prefix,
 * then the common header and outer framing. The instance fields seqNo and strSIID are shared by
 * all these steps and change on every call.
 */
package branobex.connector.sm;

import connector.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * Every call to syncKeywords reassigns strSIID and advances seqNo, so two threads using one
 * instance interleave both values.
 */
public class Handshake {
	
	private static Log log = LogFactory.getLog(Handshake.class);
    /**
     * The start-service message is not given seqNo, but the counter still advances after it. On a
     * fresh instance the first keyword message therefore uses 2; with three schemas the messages
     * use 2, 3 and 4, and endTransaction gets 5. The counter is never reset, so a second call
     * continues numbering from where the first stopped.
     */
    int seqNo = 1;
    /**
     * Empty until syncKeywords assigns it; setInterestingKeywords reads it for every header, so it
     * must run after that assignment.
     */
    String strSIID = "";

    public void syncKeywords(Application app, ConnectSM objConnectSM) throws Exception {
        try {
        	// One id per handshake, reused in the start, every keyword header and the end message.
        	strSIID = SMConstants.GenerateSIID();
            SMConstants.sendStartService(objConnectSM, strSIID, "K", false);
            seqNo++;

            String strResponse = objConnectSM.Receive();

            // Wait for the start service acknowledgement
            String strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "CC";
            // Responses that lack the expected confirmation are discarded. The loop ends only on a
            // matching response or when Receive throws, which goes to the catch below.
            while (!strResponse.contains(strExpectedConf)) {
                strResponse = objConnectSM.Receive();
            }

            // Defaults to true, so role and source schemas are sent for every application type
            // except "ACF2 - Full", where the agent named in the acknowledgement decides.
            boolean syncRoleAndSourceSchema = true;
            
            if(app.getType().equals("ACF2 - Full")) {
            	// Reads the agent from the acknowledgement response just matched, so this must
            	// follow the wait loop.
            	String newAgent = SMConstants.checkNewAgent(strResponse, objConnectSM);
            	syncRoleAndSourceSchema = SMCommon.isRoleAndSourceTypeSupportedForAgent(newAgent);
            }

            // Runs between the acknowledged start and endTransaction, using the session id and
            // sequence number set above.
            setInterestingKeywords(app, objConnectSM, syncRoleAndSourceSchema);
            
            SMConstants.endTransaction(objConnectSM, "K", strSIID, seqNo);

        }catch(Exception e){
        		// Logs with the thread id and rethrows the same exception, so callers still see
        		// the original failure.
        		log.error("ThreadId: "+Thread.currentThread().getId()+" Exception druing syncKeywords: "+e);
        		throw e;
        	}

    }

    /**
     * Sends the keyword messages in schema-list order, one request and one acknowledgement at a
     * time. All removals and additions act on the list returned by getSchemas. The finally block
     * undoes only the temporary resource, ace and connection additions, not the role and source
     * removals.
     */
    private void setInterestingKeywords(Application app, ConnectSM objConnectSM, boolean syncRoleAndSourceSchema) throws Exception {
        List<Schema> schemaList = app.getSchemas();
        // When the agent does not support them, role and source are dropped so no keyword message
        // is sent for either.
        if(!syncRoleAndSourceSchema) {
        	schemaList.remove(app.getSchema("role"));
        	schemaList.remove(app.getSchema("source"));
        }
        StringBuilder msg;
        StringBuilder msgToSend;
        String strResponse;
        String strExpectedConf;

        boolean tempSchemaAdded = false;
        Schema tmpSchemaForResource = null;
        
        // A temporary resource schema is added only when the application has none and
        // splResourceAttributes is non-empty. The flag makes sure the finally block never removes
        // a real resource schema.
        if (app.getSchema("resource") == null && !Util.isEmpty(SMCommon.getAttribute(app, "splResourceAttributes", new HashMap<String, String>()))) {
            tmpSchemaForResource = new Schema("resource", "resource");
            schemaList.add(tmpSchemaForResource);
            tempSchemaAdded = true;
        }
        //Add tmpSchemaForAce to the schema list if splAceAttributes attribute is not empty
        Schema tmpSchemaForAce = null;
        // Unlike resource, an ace schema is added whenever splAceAttributes is non-empty, without
        // checking for an existing ace schema.
        if (!Util.isEmpty(SMCommon.getAttribute(app, "splAceAttributes", new HashMap<String, String>()))) {
            tmpSchemaForAce = new Schema("ace", "ace");
            schemaList.add(tmpSchemaForAce);
        }
        //Add tmpSchemaForConnection to the schema list if splConnectionAttributes attribute is not empty
        Schema tmpSchemaForConnection = null;
       
        if (!Util.isEmpty(SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String, String>()))) {
        	tmpSchemaForConnection = new Schema("connection", "connection");
            schemaList.add(tmpSchemaForConnection);
        }

        try {
            msg = null;
            msgToSend = null;
            strResponse = null;
            strExpectedConf = null;

            for (Schema schemaObj : schemaList) {
                // Each message gets a fresh header carrying the current seqNo. The increment right
                // after gives the next message the following number.
                msg = new StringBuilder(SMCommon.createCommonAndApplicationHeader("K", strSIID, seqNo, false, objConnectSM.GetEncryptionType(), "AR", 1));
                seqNo++;

                msg.append(createRSSHeader(app, schemaObj));

                // Outer framing is "a ", then the body length passed through ConvertToHexString
                // with width 8, then the body. A body of 120 characters passes 120.
                msgToSend = new StringBuilder("a ");
                msgToSend.append(SMConstants.ConvertToHexString(msg.length(), 8));
                msgToSend.append(msg);

                objConnectSM.Send(msgToSend.toString());

                strResponse = objConnectSM.Receive();

                strExpectedConf = "T" + objConnectSM.GetEncryptionType() + "AR";
                // The next schema is sent only after this "T" + encryption type + "AR"
                // confirmation arrives, which keeps requests and acknowledgements in lockstep.
                while (!strResponse.contains(strExpectedConf)) {
                    strResponse = objConnectSM.Receive();
                }
            }

        } catch (Exception e) {
            // Rethrown unchanged; the finally block still removes the temporary schemas, and
            // syncKeywords logs the failure.
            throw e;
        } finally {
            if(tempSchemaAdded) {
                schemaList.remove(tmpSchemaForResource);
            }
            // removing ace schema and connection schema in finally block after all keywords handshake done
            schemaList.remove(tmpSchemaForAce);
            // The ace and connection removals run even when those schemas were never created,
            // passing null.
            schemaList.remove(tmpSchemaForConnection);
        }
    }

    /**
     * Prefixes the keyword message with its length plus 4, encoded with width 4. For a
     * 50-character message the value passed is 54.
     */
    private String createRSSHeader(Application app, Schema schemaObj) throws ConnectorException {
        String msg = createInterestingKwdMsg(app, schemaObj);
        StringBuilder rssHeader = new StringBuilder(SMConstants.ConvertToHexString(4 + msg.length(), 4));

        rssHeader.append(msg);
        return rssHeader.toString();
    }

    private String createInterestingKwdMsg(Application app, Schema schemaObj) throws ConnectorException {
        // Layout: eight "0" characters, the MscsType length (width 3) and its text, a two-letter
        // object-type code, the keyword count (width 3), and then the keyword entries. A
        // 5-character MscsType adds ConvertToHexString(5, 3) followed by those 5 characters.
        StringBuilder intKeywordMsg = new StringBuilder("00000000");

        String strMSCSType = SMCommon.getAttribute(app, "MscsType", new String());
        intKeywordMsg.append(SMConstants.ConvertToHexString(strMSCSType.length(), 3));
        intKeywordMsg.append(strMSCSType);

        HashMap<String, KeywordDefinition> keywords = null;

        String type = null;
        if (schemaObj != null) {
            type = schemaObj.getObjectType();
        }

        // A null type, from a null schema, makes this String switch throw NullPointerException. A
        // type outside these seven cases leaves keywords null, so keywords.size() below throws
        // instead.
        switch (type) {
            case "account":
                intKeywordMsg.append("AA");
                keywords = buildAccountKeywordMap(app, schemaObj);
                break;

            case "group":
                intKeywordMsg.append("AB");
                keywords = buildGroupKeywordMap(app, schemaObj);
                break;
            case "connection":
                intKeywordMsg.append("AC");
                keywords = buildConnectionKeywordMap(app);
                break;
            case "resource":
                intKeywordMsg.append("UD");
                keywords = buildResourceKeywordMap(app, schemaObj);
                break;
            case "ace":
                intKeywordMsg.append("AG");
                keywords = buildAceKeywordMap(app);
                break;
            case "role":
            	intKeywordMsg.append("AI");
            	keywords = buildRoleKeywordMap(schemaObj);
            	break;
            case "source":
            	intKeywordMsg.append("AU");
            	keywords = buildSourceKeywordMap(schemaObj);
            	break;	
        }

        // The count is the map size after duplicate names have collapsed, so it equals the number
        // of entries addKeywordsToMsg writes.
        intKeywordMsg.append(SMConstants.ConvertToHexString(keywords.size(), 3));
        intKeywordMsg.append(addKeywordsToMsg(keywords));

        return intKeywordMsg.toString();
    }

    /**
     * Builds the account keywords in three steps. Six fixed structured keys come first. Entries
     * from splAccountAttributes follow as predefined, multi-valued only when the value parses as
     * "true" ignoring case; these can replace a structured key of the same name. Schema attributes
     * are added last and never replace an existing name.
     */
    private HashMap<String, KeywordDefinition> buildAccountKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();

        String structuredKeys[] = {"USER_ID", "USER_OE_PR", "UG_DEF", "USER_PWD", "PWD_LIFE", "USER_STA"};
        for (String key : structuredKeys) {
            keyMap.put(key, new KeywordDefinition("account", "structured", false));
        }

        HashMap<String, String> splKeyMap = SMCommon.getAttribute(app, "splAccountAttributes", new HashMap<String, String>());
        Iterator it = null;

        if (splKeyMap != null) {
            it = splKeyMap.entrySet().iterator();
        }

        if (it != null) {
            while (it.hasNext()) {
                Map.Entry splKey = (Map.Entry) it.next();
                keyMap.put((String) splKey.getKey(), new KeywordDefinition("account", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
            }
        }

        List<String> keywords = schemaObj.getAttributeInternalOrNames();

        for (int i = 0; i < keywords.size(); i++) {
            String key = keywords.get(i);
            if (!keyMap.containsKey(key)) {
                boolean isMulti = schemaObj.isMultiValued(key);
                // For "ACF2 - Full" the two permission attributes are sent upper-cased whatever
                // their case, so "accountDirectPermissions" becomes "ACCOUNTDIRECTPERMISSIONS".
                // The containsKey check used the original spelling, so an entry already under the
                // upper-case name would be replaced.
                if(app.getType().equalsIgnoreCase("ACF2 - Full")) {
                	if(key.equalsIgnoreCase("AccountDirectPermissions")) {
                		key = "AccountDirectPermissions".toUpperCase();
                	}else if(key.equalsIgnoreCase("AccountIndirectPermissions")) {
                		key = "AccountIndirectPermissions".toUpperCase();
                	}
                }
                keyMap.put(key, new KeywordDefinition("account", "predefined", isMulti));
            }
        }

        return keyMap;
    }
    
    /**
     * Role keywords are the structured RoleName plus each schema attribute; no special-attribute
     * map is consulted. A schema attribute named RoleName keeps its structured entry.
     */
    private HashMap<String, KeywordDefinition> buildRoleKeywordMap(Schema schemaObj) {
    	HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();
    	String key = "RoleName";
    	keyMap.put(key, new KeywordDefinition("role", "structured", false));
    	List<String> keywords = schemaObj.getAttributeInternalOrNames();

    	for (int i = 0; i < keywords.size(); i++) {
    		key = keywords.get(i);
    		if (!keyMap.containsKey(key)) {
    			boolean isMulti = schemaObj.isMultiValued(key);
    			keyMap.put(key, new KeywordDefinition("role", "predefined", isMulti));
    		}
    	}

    	return keyMap;
    }

    /**
     * Same pattern as the role builder, with SourceName as the single structured keyword.
     */
    private HashMap<String, KeywordDefinition> buildSourceKeywordMap(Schema schemaObj) {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();
        String key = "SourceName";
        keyMap.put(key, new KeywordDefinition("source", "structured", false));
        List<String> keywords = schemaObj.getAttributeInternalOrNames();

        for (int i = 0; i < keywords.size(); i++) {
        	key = keywords.get(i);
            if (!keyMap.containsKey(key)) {
                boolean isMulti = schemaObj.isMultiValued(key);
                keyMap.put(key, new KeywordDefinition("source", "predefined", isMulti));
            }
        }

        return keyMap;
    }

    
    /**
     * Follows the account builder with three structured keys and splGroupAttributes. For "ACF2 -
     * Full" only GroupDirectPermissions is upper-cased.
     */
    private HashMap<String, KeywordDefinition> buildGroupKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();

        String structuredKeys[] = {"GROUP_ID", "GROUP_OE_PR", "GROUP_PR"};
        for (String key : structuredKeys) {
            keyMap.put(key, new KeywordDefinition("group", "structured", false));
        }

        Map<String, String> splKeyMap = SMCommon.getAttribute(app, "splGroupAttributes", new HashMap<String, String>());
        Iterator it = null;

        if (splKeyMap != null) {
            it = splKeyMap.entrySet().iterator();
        }

        if (it != null) {
            while (it.hasNext()) {
                Map.Entry splKey = (Map.Entry) it.next();
                keyMap.put((String) splKey.getKey(), new KeywordDefinition("group", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
            }
        }

        List<String> keywords = schemaObj.getAttributeInternalOrNames();

        for (int i = 0; i < keywords.size(); i++) {
            String key = keywords.get(i);
            if (!keyMap.containsKey(key)) {
                boolean isMulti = schemaObj.isMultiValued(key);
                if(app.getType().equalsIgnoreCase("ACF2 - Full")) {
                	if(key.equalsIgnoreCase("GroupDirectPermissions")) {
                		key = "GroupDirectPermissions".toUpperCase();
                	}
                }
                keyMap.put(key, new KeywordDefinition("group", "predefined", isMulti));
            }
        }

        return keyMap;
    }

    /**
     * Connection keywords come only from five structured keys and splConnectionAttributes; schema
     * attributes are not read here.
     */
    private HashMap<String, KeywordDefinition> buildConnectionKeywordMap(Application app) throws ConnectorException {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();

        String structuredKeys[] = {"USER_ID", "GROUP_ID", "U2UG_MSC", "U2UG_ATR", "U2UG_DEFUG"};
        for (String key : structuredKeys) {
            keyMap.put(key, new KeywordDefinition("connection", "structured", false));
        }
        HashMap<String, String> splKeyMap = SMCommon.getAttribute(app, "splConnectionAttributes", new HashMap<String, String>());
        Iterator it = null;

        if (splKeyMap != null) {
            if (log.isTraceEnabled()) {
                log.trace("splConnectionAttributes " + splKeyMap);
            }
            it = splKeyMap.entrySet().iterator();
        }

        if (it != null) {
            while (it.hasNext()) {
                Map.Entry splKey = (Map.Entry) it.next();
                String connKey = (String) splKey.getKey();
                // The entry CONNECTION_OWNER is sent under the name OWNER. For example,
                // CONNECTION_OWNER=true becomes a multi-valued predefined OWNER, which is encoded
                // as "1B".
                if(connKey.equals("CONNECTION_OWNER")) {
                	keyMap.put("OWNER", new KeywordDefinition("connection", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
                }else {
                keyMap.put((String) splKey.getKey(), new KeywordDefinition("connection", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
                }
            }
        }

        return keyMap;
    }


    /**
     * Uses the schema's attributes when there are any and splResourceAttributes only when there
     * are none, never both.
     */
    private HashMap<String, KeywordDefinition> buildResourceKeywordMap(Application app, Schema schemaObj) throws ConnectorException {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();

        String structuredKeys[] = { "RES_ID", "RES_TYP", "RES_OE_PR" };
        for (String key : structuredKeys) {
            keyMap.put(key, new KeywordDefinition("resource", "structured", false));
        }

        if (!schemaObj.getAttributeInternalOrNames().isEmpty()) {
            List<String> keywords = schemaObj.getAttributeInternalOrNames();
            for (int i = 0; i < keywords.size(); i++) {
                String key = keywords.get(i);
                if (!keyMap.containsKey(key)) {
                    boolean isMulti = schemaObj.isMultiValued(key);
                    keyMap.put(key, new KeywordDefinition("resource", "predefined", isMulti));
                }
            }
        }
        else {
            HashMap<String, String> splKeyMap = SMCommon.getAttribute(app, "splResourceAttributes", new HashMap<String, String>());
            Iterator it = null;

            if (splKeyMap != null) {
                if (log.isDebugEnabled()) {
                    log.debug("splResourceAttributes " + splKeyMap);
                }
                it = splKeyMap.entrySet().iterator();
            }

            if (it != null) {
                while (it.hasNext()) {
                    Map.Entry splKey = (Map.Entry) it.next();
                    keyMap.put((String) splKey.getKey(), new KeywordDefinition("resource", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
                }
            }
        }

        return keyMap;
    }
    
    /**
     * Six structured ace keys, followed by the splAceAttributes entries as predefined keywords
     * with multi-valued flags parsed from their values.
     */
    private HashMap<String, KeywordDefinition> buildAceKeywordMap(Application app) throws ConnectorException {
        HashMap<String, KeywordDefinition> keyMap = new HashMap<String, KeywordDefinition>();

        String structuredKeys[] = {"ACE_TYPE", "ACE_UG", "ACE_USR", "ACE_OE", "ACE_ATTR", "ACE_PLCE"};
        for (String key : structuredKeys) {
            keyMap.put(key, new KeywordDefinition("ace", "structured", false));
        }
        HashMap<String, String> splKeyMap = SMCommon.getAttribute(app, "splAceAttributes", new HashMap<String, String>());
        Iterator it = null;

        if (splKeyMap != null) {
            if (log.isTraceEnabled()) {
                log.trace("splAceAttributes " + splKeyMap);
            }
            it = splKeyMap.entrySet().iterator();
        }

        if (it != null) {
            while (it.hasNext()) {
                Map.Entry splKey = (Map.Entry) it.next();
                keyMap.put((String) splKey.getKey(), new KeywordDefinition("ace", "predefined", Boolean.parseBoolean((String) splKey.getValue())));
            }
        }

        return keyMap;
    }

    /**
     * Each entry is a two-character type code, then ConvertToHexString(2, 1), then the name length
     * with width 2, then the name. Entries follow HashMap iteration order, not insertion order. A
     * single-valued predefined keyword of 7 characters yields "1A", the value for 2, the value for
     * 7, and then the 7 characters.
     */
    private String addKeywordsToMsg(HashMap<String, KeywordDefinition> keyList) {
        StringBuilder addinfoKeys = new StringBuilder();
        Iterator it = keyList.entrySet().iterator();

        String key = null;
        KeywordDefinition keyDef = null;

        if (it != null) {
            
            while (it.hasNext()) {
            	Map.Entry pair = (Map.Entry)it.next();
            	key = (String) pair.getKey();
            	keyDef = (KeywordDefinition) pair.getValue();
                // Keyword type code: structured, single-valued or multi-valued predefined
                if (keyDef.keywordType.equalsIgnoreCase("structured")) {
                    addinfoKeys.append("00");
                } else if (keyDef.keywordType.equalsIgnoreCase("predefined")) {
                    if (keyDef.isMultivalued == false) {
                        addinfoKeys.append("1A");
                    } else {
                        addinfoKeys.append("1B");
                    }
                }
                addinfoKeys.append(SMConstants.ConvertToHexString(2, 1));
                addinfoKeys.append(SMConstants.ConvertToHexString(key.length(), 2));
                addinfoKeys.append(key);
            }
        }
        
        return addinfoKeys.toString();
    }

    /**
     * Holds one keyword's type and multi-valued flag. keywordType is compared case-insensitively
     * with "structured" and "predefined".
     */
    protected class KeywordDefinition {

        public String keywordType;
        public boolean isMultivalued;
        public String nativeObjectType;


        /**
         * The parameter order is native type, keyword type, multi-valued flag, which differs from
         * the order the fields are declared in.
         */
        public KeywordDefinition (String nativeType, String keyType, boolean multivalued) {
            nativeObjectType = nativeType;
            keywordType = keyType;
            isMultivalued = multivalued;
        }
    }

}
