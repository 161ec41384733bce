package branobex.connector.sm;
import connector.common.Util;
import connector.common.logging.Untraced;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.SchemaNotDefinedException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.TimeoutException;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ResourceObject;
import connector.common.JsonUtil;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.Operation;
import java.util.Arrays;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import branobex.object.Application.Feature;
import branobex.object.Configuration;
import branobex.object.ProvisioningPlan.PermissionRequest;
import connector.common.logging.Traceable;
import java.util.StringTokenizer;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.tools.CloseableIterator;
import connector.common.logging.ConnectorTracingAspect;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;
import java.util.NoSuchElementException;
import branobex.connector.AbstractObjectIterator;

/**
 * Connector whose account requests are provisioned through SMWrapper calls. Results are recorded
 * on the request and its attribute requests, not returned.
 * Connector whose SMIterator checks the resourceTypeList configuration and ends the wrapper's
 * download session on close.
 */
@Traceable(injectLogger=true)
public class SMConnector extends AbstractConnector {
    private static Log log;
    public static final String CONFIG_AUTH_SEARCH_ATTRIBUTES = "authSearchAttributes";
    public static final String CONNECTOR_TYPE = "Service Manager";
    public static final String RC_SUCCESS = "Rc_Success";
    public static final String RC_FAILED = "Rc_Failed";
    public static final String RC_UNDEFINED = "Rc_Undefined";

    public static final String SP_ACTUALRC = "SP_ActualReturnCode";
    public static final String SP_PRERC = "SP_PreReturnCode";
    public static final String SP_POSTRC = "SP_PostReturnCode";
    public static final String SP_RC_FAILED_3 = "3";
    public static final String SP_RC_FAILED_4 = "4";
    public static final String SP_RC_SUCCESS_A = "A";
    public static final String SP_RC_SUCCESS_0 = "0";
    public static final String SP_RC_SUCCESS_1 = "1";
    public static final String SP_RC_WARN_2 = "2";
    public static final String FAIL_WHEN_SKIP="failWhenSkip";
    public static final String FAIL_WHEN_WARN="failWhenWarn";

    public static Map<String,Integer> activeTransMap;
    private boolean areKeywordsSynchronized;
    private boolean isTestConfig;
    private static Map<String,String> appAdminDetails;
    public static Set<String> failedRCSet;
    public static Set<String> successRCSet;
    public static final String CON_MAINFRAME_SET_ATTRIBUTE_LEVEL_RESULT = "CON_MAINFRAME_SET_ATTRIBUTE_LEVEL_RESULT";
    
    static {
        // The join point parts and the aspect instance come first: the woven methods and initLogger read them.
        ajc$preClinit();
        ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.sm.SMConnector");
        try {
        log = LogFactory.getLog(SMConnector.class);

        //Initialization of multi application variables
        activeTransMap = new HashMap<String,Integer>();
        // Static, so every connector instance shares these digests per application name.
        appAdminDetails= new ConcurrentHashMap<String, String>();

        failedRCSet= new HashSet<String>();
        successRCSet= new HashSet<String>();
        
        
        failedRCSet.add(SP_RC_FAILED_3);
        failedRCSet.add(SP_RC_FAILED_4);

        successRCSet.add(SP_RC_SUCCESS_A);
        successRCSet.add(SP_RC_SUCCESS_0);
        successRCSet.add(SP_RC_SUCCESS_1);
        // Warning code "2" counts as success here.
        successRCSet.add(SP_RC_WARN_2);

        } catch (Throwable e) {
            if (e instanceof ExceptionInInitializerError) {
                throw ((ExceptionInInitializerError) e);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(SMConnector.ajc$tjp_49);
            throw e;
        }
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(SMConnector.ajc$tjp_49);
    }

    @Untraced
    private String getAppAdminDetails (String applicationName) {
        return appAdminDetails.get(applicationName);
    }

    @Untraced
    private void setAppAdminDetails (String applicationName,String usernameAndPassword) {
        appAdminDetails.put(applicationName,usernameAndPassword);
    }

    @Untraced
    private void removeAppAdminDetails(String appicationName) {
        if (appAdminDetails.containsKey(appicationName))
            appAdminDetails.remove(appicationName);
    }

    @Untraced
    private String encryptUsernameAndPassword(String username, String password) throws NoSuchAlgorithmException {
        MessageDigest messageDigestinstance=null;
        messageDigestinstance = MessageDigest.getInstance("SHA-256");
        StringBuffer encryptedUsernamePassword = new StringBuffer();
        byte[] byteData;
        // With a null password only the username is hashed. The username must not be null, or
        // getBytes below throws.
        if(password!=null)
            username= username + password;
        // getBytes uses the platform default charset, so the same credentials hash the same way
        // only under the same default encoding.
        messageDigestinstance.update(username.getBytes());
        byteData = messageDigestinstance.digest();
        for (int i = 0; i < byteData.length; i++)
        {
            // Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces a
            // three-digit value and substring(1) drops the leading "1". For example, 0x0a becomes
            // 0x10a, which is "10a" and then "0a". A SHA-256 digest therefore yields 64
            // characters.
            encryptedUsernamePassword.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }
        return encryptedUsernamePassword.toString();
    }
    
    /**
     * Method to check Application and it's multi-application attribute
     */
    private boolean validateApplication(String applicationName) throws GeneralException, ConnectorException {
        try {
            boolean validated = false;
            String username = this.getRequiredStringAttribute("user");
            String password = this.getEncryptedAttribute("password");
            String encryptedUsernamePassword = encryptUsernameAndPassword(username, password);
            // The cache is keyed by application name and holds the credential digest. A matching
            // digest skips testConfiguration. A different digest evicts the entry so the locked
            // re-check sees no entry and runs testConfiguration.
            if(appAdminDetails.containsKey(applicationName)) {
                String mapEncryptedUsernamePassword = getAppAdminDetails(applicationName);
                if(encryptedUsernamePassword.equals(mapEncryptedUsernamePassword)) {
                    validated = true;
                }
                else {
                    removeAppAdminDetails(applicationName);
                    callTestConfiguration(encryptedUsernamePassword, applicationName);
                    validated = true;
                }
            }
            else {
                callTestConfiguration(encryptedUsernamePassword, applicationName);
                validated = true;
            }
            // This is always true on return; any failure leaves through the catch instead.
            return validated;
        }
        catch (Exception e) {
            SMExceptionHandler.checkException(e);
            // When checkException returns, the failure is rethrown with only its message, and the
            // original cause is not attached.
            throw new GeneralException(e.getMessage());
        }
    }

    /**
     * Method to synchronize calls to testConfiguration()
     */
    private synchronized void callTestConfiguration(String encryptedUsernamePassword, String applicationName) throws Exception {
        // The map is checked again under the instance lock because another call may have changed
        // the entry since validateApplication looked at it.
        if(appAdminDetails.containsKey(applicationName)) {
            String mapEncryptedUsernamePassword = getAppAdminDetails(applicationName);
            if(!encryptedUsernamePassword.equals(mapEncryptedUsernamePassword))
                testConfiguration();
        }
        else
            testConfiguration();
    }

    public SMConnector(Application app) {
        super(app);
        areKeywordsSynchronized = false;
        isTestConfig=false;
    }
    
    /** Provide the default list of auth search attributes: the identity and display
     * attributes of the account schema of the Application. */
    public List<String> getDefaultAuthAttrs() {
        List<String> attrs = new ArrayList<String>();
        // add the identity and display attributes of the Application schema
        Schema userSchema = getApplication().getSchema("account");
        if (userSchema != null) {
            String idAttr = userSchema.getIdentityAttribute();
            // This check prevents a duplicate when the identity and display attributes are the
            // same.
            if (!attrs.contains(idAttr))
                attrs.add(idAttr);
            String nameAttr = userSchema.getDisplayAttribute();
            if (!attrs.contains(nameAttr))
                attrs.add(nameAttr);
        }
        return attrs;
    }
    
    /* Uses the configured auth search attributes, or the defaults when none are configured. */
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        List<String> configuredAttrs = getListAttribute(CONFIG_AUTH_SEARCH_ATTRIBUTES);
        List<String> attrs = new ArrayList<String>();
        // An empty configured list is kept as is; defaults apply only when the attribute is
        // absent.
        if (configuredAttrs != null)
            attrs.addAll(configuredAttrs);
        else
          attrs = getDefaultAuthAttrs();
        return attrs;
    }

    public ProvisioningResult provision(ProvisioningPlan plan) throws GeneralException, ConnectorException {

        ProvisioningResult result =null;
        // The thread id prefixes log lines so concurrent provisioning calls can be told apart.
        long ThreadId = Thread.currentThread().getId();
        if (plan != null) {
            // The guard avoids building the plan XML unless debug logging is on.
            if (log.isDebugEnabled())
                log.debug("ThreadId: " + ThreadId + " Provisioning plan: " + getLoggingPlan(plan).toXml());
            
            List<ProvisioningPlan.AccountRequest> accounts= plan.getAccountRequests();
            String accountId = plan.getNativeIdentity(); 
            String source = plan.getSource();
            if(Util.size(accounts)>0){
                for(ProvisioningPlan.AccountRequest account:accounts) {
                    try{
                        Application app=getApplication();
                        // For these full mainframe types the plan identity is uppercased before
                        // each account request; a null or empty identity is passed unchanged.
                        if ((app.getType().equalsIgnoreCase("ACF2 - Full") || app.getType().equalsIgnoreCase("TopSecret - Full") || app.getType().equalsIgnoreCase("RACF - Full")) &&
                                Util.isNotNullOrEmpty(accountId)) {
                            accountId = accountId.toUpperCase();
                        }
                        handleAccountRequest(account, accountId,source);
                    }catch(Exception e){
                        if(log.isErrorEnabled()) {
                            log.error("ThreadId: " + ThreadId + " Exception handling accountRequest: " + e.getMessage(), e);
                        }
                        // Each failure replaces the previous result, so the returned result
                        // reflects only the last failure. It is null when everything succeeds or
                        // the plan is null.
                        result = new ProvisioningResult();
                        result.setStatus("failed");
                        result.addError(e.getMessage());
                        // The extra operation-specific error is added only when the account
                        // already has a result that carries no errors.
                        if(account.getResult()!= null && account.getResult().getErrors()==null)
                            result.addError(account.getOperation()+" account failed with error: "+e.getMessage());
                    }
                }
            }
            // Permission requests run only after every account request has been attempted, whether
            // or not that attempt failed.
            List<ProvisioningPlan.AccountRequest> _accounts= plan.getAccountRequests();
            if(Util.size(_accounts)>0){
                for(ProvisioningPlan.AccountRequest account:_accounts) {
                    List<ProvisioningPlan.PermissionRequest> perms = account.getPermissionRequests();
                    if (perms != null) {
                        for (ProvisioningPlan.PermissionRequest perm : perms) {
                            try{
                                handlePermissionRequest(perm,account);
                            }catch(Exception e){
                                if(log.isErrorEnabled()) {
                                    log.error("ThreadId: " + ThreadId + " Exception handling permission request: " + e.getMessage(), e);
                                }
                                result= new ProvisioningResult();
                                result.setStatus("failed");
                                result.addError(e.getMessage());
                                // Permission failures are also recorded on the request itself,
                                // unlike account request failures, which appear only in the
                                // returned result.
                                perm.setResult(result);
                            }
                        }
                    }
                }
            }
            // Object permission requests are handled before the object requests themselves.
            List<ProvisioningPlan.ObjectRequest> _objects= plan.getObjectRequests();
            if(Util.size(_objects)>0){
                for(ProvisioningPlan.ObjectRequest _object:_objects) {
                    List<ProvisioningPlan.PermissionRequest> perms = _object.getPermissionRequests();
                    if (perms != null) {
                        for (ProvisioningPlan.PermissionRequest perm : perms) {
                            try{
                                handleObjectPermissionRequest(perm,_object);
                            }catch(Exception e){
                                if(log.isErrorEnabled()) {
                                    log.error("ThreadId: " + ThreadId + " Exception handling permission request: " + e.getMessage(), e);
                                }
                                result= new ProvisioningResult();
                                result.setStatus("failed");
                                result.addError(e.getMessage());
                                perm.setResult(result);
                            }
                        }
                    }
                }
            }
            List<ProvisioningPlan.ObjectRequest> objects= plan.getObjectRequests();
            if(Util.size(objects)>0){
                for(ProvisioningPlan.ObjectRequest object:objects) {
                    try{
                        handleObjectRequest(object);
                    }catch(Exception e){
                        if(log.isErrorEnabled()) {
                            log.error("ThreadId: " + ThreadId + " Exception handling objectRequest: " + e.getMessage(), e);
                        }
                        result= new ProvisioningResult();
                        result.setStatus("failed");
                        result.addError(e.getMessage());
                        object.setResult(result);
                    }
                }
            }
        }
        return result;
    }
    


    /**
     * Provisions one account request: walks the attribute requests, runs the
     * account operation and the connection changes, and records the results.
     */
    private void handleAccountRequest(AccountRequest accountReq, String accntId, String source) throws Exception {

        ProvisioningResult provResult = new ProvisioningResult();
        Map<String, Object> user = null;
        Map<String, Object> result = null;
        /** forcefully change password **/
        boolean isPasswordChangedForcefully = false;
        // Rc_Undefined means no status has been checked yet. It is treated as success when the
        // overall result is worked out.
        String prepostFailed = "Rc_Undefined";
        /** Check if it is just a change password operation **/
        boolean changePwdCmd = false;
        String _currentPassword = "";

        String userDefaultGrp = "";

        boolean sysAttributeSet = false;

        boolean isAttributeOrGroupResultsCommitted = false;
        boolean isAttributeOrGroupResultsFailed = false;
        String rcStatus = "Rc_Undefined";
        ProvisioningResult provStatus = new ProvisioningResult();
        boolean isMultiEntitlementsProvided = false;

        String appName = accountReq.getApplication();
        accountReq.getType();
        Application app = getApplication();

        String strGroupAttr = "";
        List<String> lstGrpAttrValue = new ArrayList< String >();
        Map<String, Object> object = null;
        boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");

        if (null == app) {
            throw new GeneralException("Unable to find application named[" + appName + "]");
        }

        Schema schema = app.getSchema("account");
        if (null == schema) {
            throw new GeneralException("Unable to find account schema for application named[" + appName + "]");
        }

        /** Find if Application support groups. */
        AttributeDefinition groupsAttrDef = schema.getAttributeDefinition("groups");
        if (null != groupsAttrDef) {
            strGroupAttr = "groups";
        }
        if (log.isTraceEnabled()) {
            log.trace("Group Attribue:" + strGroupAttr);
        }
        AccountRequest.Operation op = accountReq.getOperation();
        // A request with no operation is handled as Modify.
        if (op == null) {
            op = AccountRequest.Operation.Modify;
        }

        // With useMSAdminDefined = "Y", the calls run as the msAdmin argument. Without it, only a
        // password Set from the interceptor source falls back to the application user. Every other
        // request is refused.
        String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
        String msAdmin = null;
        if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {
            msAdmin = (String) accountReq.getArgument("msAdmin");
            if (Util.isNullOrEmpty(msAdmin)) {
                AttributeRequest attReq = accountReq
                        .getAttributeRequest("password");

                if (attReq != null && (attReq.getOperation().equals(ProvisioningPlan.Operation.Set)) && Util.isNotNullOrEmpty(source)
                        && source.equals("PasswordInterceptor")) {
                    msAdmin = app.getStringAttributeValue("user");
                } else {
                    throw new GeneralException(
                            "Unable to find MS Administrator associated to IIQ Administrator (Requester) for ["
                                    + appName + "]");
                }
            }
        }
        String accountId;
        /** Create case, where Native Id is null: take the id from USER_ID or from accntId. */
        accountId = accountReq.getNativeIdentity();

        // A create without a native identity takes the USER_ID request value, then accntId. Other
        // operations keep the native identity as given.
        if ((accountId == null) && (op == AccountRequest.Operation.Create)) {
            AttributeRequest attreq = accountReq.getAttributeRequest("USER_ID");
            if (null != attreq) {
                accountId= Util.otos(attreq.getValue());
            }
            if ((accountId==null) && (accntId != null)) {
                accountId = accntId;
            }
        }

        if (Util.isNullOrEmpty(accountId)) {
            SMExceptionHandler.checkException(new GeneralException("Missing account identity"));
        }

        /** Use the application user when msAdmin is the account itself */
        if (null != msAdmin && (msAdmin.equals(accountId))) {
            msAdmin = app.getStringAttributeValue("user");
        }

        List attrRequests = accountReq.getAttributeRequests();

        Map<String, Object> data = new HashMap<String, Object>();

        /** Permission related data */
        Map<String, Object> resultPermission = null;
        Map<String, Object> permissionData = new HashMap<String, Object>();
        List< Map<String, Object> > permissionDataList = new ArrayList<Map<String, Object>>();

        List<Object[]> permissionsList = new ArrayList<Object[]>();

        List<String> groupsToRemove = new ArrayList<String>();
        ResourceObject resultResObject = null;
        boolean isUserAdminAndSystemAccess = false;
        boolean isOperationsAndSystemAccessOperations = false;
        boolean sendMfaMap=false;
        SMWrapper smWrapperObj= null;
        HashMap<String,String> splAceAttrs = SMCommon.getAttribute(app,
                "splAceAttributes", new HashMap<String, String>());
        app.getSchema("resource");
        String tempDefaultGrp ="";
        if ((attrRequests != null) && (attrRequests.size() > 0)) {
            ListIterator<?> iterator = attrRequests.listIterator();
            List groupsLst = null;
        List systemAccessLst = null;
        boolean isGroupsAttr = false;
        HashSet<String> addFactorsList = new HashSet<String>();
        HashSet<String> delFactorsList = new HashSet<String>();
        HashSet<String> setFactorsList = new HashSet<String>();
        HashSet<String> addPoliciesList = new HashSet<String>();
        HashSet<String> delPoliciesList = new HashSet<String>();
        HashSet<String> setPoliciesList = new HashSet<String>();
            while (iterator.hasNext()) {
                AttributeRequest attrRequest = (AttributeRequest) iterator.next();
                String attrName = attrRequest.getName();
                // Attribute requests without an operation are handled as Add. The operation is
                // written back onto the request.
                if (attrRequest.getOperation() == null)
                    attrRequest.setOperation(ProvisioningPlan.Operation.Add);

                // if the attribute is password then put in seperate section
                if ("password".equalsIgnoreCase(attrName)) {
                    SMCommon.validateAccountRequestAttributeType(accountReq, attrName, new String());
                    data.put("USER_PWD", attrRequest.getValue());

                    // A currentPassword argument on the password request makes the Modify path
                    // check it before the change.
                    if((attrRequest.getArgs() != null) && attrRequest.getArgs().containsKey("currentPassword")) {
                        _currentPassword = (String) attrRequest.getArgs().get("currentPassword");
                    }
                }
                else if ((null != strGroupAttr) && (strGroupAttr.equals(attrName))) {
                    if (app.getType().equalsIgnoreCase("RACF - Full") &&
                            setDefaultGroupAndAccountOwner && op == AccountRequest.Operation.Create) {

                        // On a create of this type with the default-group setting, the first group
                        // value seen becomes the default candidate. A second value, either in the
                        // same list or in another group request, marks the request as having
                        // several entitlements.
                        if(Util.isNullOrEmpty(tempDefaultGrp)) {
                            if (attrRequest.getValue()  instanceof List  ) {
                                List grpList=(List)attrRequest.getValue();
                                // For a list value, the first element is the candidate. A list
                                // longer than one sets the several-entitlements flag at once.
                                tempDefaultGrp = (String) (( List)attrRequest.getValue()).get(0);
                                if (grpList.size() >1) {
                                    isMultiEntitlementsProvided = true;
                                }
                            } else {
                                tempDefaultGrp= (String) attrRequest.getValue();
                            }
                        } else {
                            isMultiEntitlementsProvided = true;
                        }
                    }
                }
                else
                    if ((app.getType().equals("ACF2 - Full") && ((attrName.equals("AccountDirectPermissions")) || (attrName.equals("AccountIndirectPermissions")))) || (app.getType().equals("ACF2 - Full") && ((attrName.equals("Roles")) || (attrName.equals("Sources"))))) {

                        /** Special case of ACF2 - Full we should ignore this
                         * attribute during PO creation as this will be deanged with
                         * connection ADMIN */
                        continue;
                    } else if ((app.getType().equals("RACF - Full")) && ((attrName.equals("MFA.POLICIES")) || (attrName.equals("MFA.FACTORS")))){
                            // MFA policy and factor values are split into add, delete and set sets
                            // by their operation. Empty values are skipped. The sets are only
                            // written into data afterwards, for this type.
                            sendMfaMap=true;
                            Object lvalue = attrRequest.getValue();
                            if( lvalue instanceof List) {
                                Iterator it=((List) lvalue).iterator();
                                while (it.hasNext()){
                                    String itValue=(String) it.next();
                                    if (Util.isNotNullOrEmpty(itValue))
                                        populateMFAData(
                                                itValue,
                                                attrRequest.getOperation(),
                                                attrName,
                                                addFactorsList,
                                                delFactorsList,
                                                setFactorsList,
                                                addPoliciesList,
                                                delPoliciesList,
                                                setPoliciesList);
                                }
                            }else {
                                if ((attrRequest.getValue() != null) && (Util.isNotNullOrEmpty(attrRequest.getValue().toString()))){
                                    String value = attrRequest.getValue().toString();
                                    populateMFAData(value, attrRequest.getOperation(), attrName,addFactorsList,delFactorsList,setFactorsList,addPoliciesList,delPoliciesList,setPoliciesList);
                                }

                            }
                    } else if (op == AccountRequest.Operation.Modify) {

                        // MFA.PWFALLBACK and any MFA.*.ACTIVE attribute only accept "Y" or "N".
                        // Any other value stops the whole request with a configuration error.
                        if (attrRequest.getName().equals("MFA.PWFALLBACK") &&
                                (!(attrRequest.getValue().equals("Y"))) &&
                                (!(attrRequest.getValue().equals("N"))))
                                    {
                                InvalidConfigurationException ex = new InvalidConfigurationException();
                                ex.setDetailedError("err_msg_pe2_invalid_attribute_type", new Object[]{attrRequest.getName()});
                                ex.setPossibleSuggestion("sugg_msg_pe2_invalid_AttributeRequest_value", new Object[]{attrRequest.getName()});
                                throw ex;
                            }

                        if (attrRequest.getName().startsWith("MFA.")){
                            if ((attrRequest.getName().endsWith(".ACTIVE") &&
                                    (!(attrRequest.getValue().equals("Y"))) && (!(attrRequest.getValue().equals("N"))))) {
                                InvalidConfigurationException ex = new InvalidConfigurationException();
                                ex.setDetailedError("err_msg_pe2_invalid_attribute_type", new Object[]{attrRequest.getName()});
                                ex.setPossibleSuggestion("sugg_msg_pe2_invalid_AttributeRequest_value", new Object[]{attrRequest.getName()});
                                throw ex;
                            }
                            sendMfaMap = true;
                        }
                        schema.getAttributes();
                        AttributeDefinition attrDef = null;
                        attrDef = schema.getAttributeDefinition(attrRequest.getName());
                        // if attribute Def is null then adding it into top level object.
                        if (null == attrDef) {
                            if (attrRequest.getName().equalsIgnoreCase("permission")){
                                Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                                resData.put("RES_ID", attrRequest.getValue());
                                permissionDataList.add(resData);
                            }
                            else {
                                data.put(attrRequest.getName(), attrRequest.getValue());
                            }
                        } else {
                            // We have definiation. Single Valued attribute support SET and REMOVE.
                            if ((!attrDef.isMulti()) && (attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove))) {
                                data.put(attrRequest.getName(), "");
                            } else if ((attrDef.isMulti()) && (!attrRequest.getOperation().equals(ProvisioningPlan.Operation.Set))) {
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    if (systemAccessLst == null)
                                        systemAccessLst = new ArrayList<String>();
                                } else {
                                    if (groupsLst == null) {
                                        // For a multi-valued attribute other than SYSTEM_ACCESS,
                                        // the current values are read from the target once per
                                        // request. Adds and removes are then applied to that list,
                                        // so the full resulting list is sent.
                                        object = getSMWrapper(msAdmin).getUser(accountId, schema, getApplication(), false);
                                        groupsLst = (List<String>) object.get(attrDef.getInternalOrName());
                                        /// Fix for Empty/NULL Object exists.
                                        if (groupsLst == null)
                                            groupsLst = new ArrayList<String>();
                                    }
                                }
                                if (attrRequest.getOperation().equals(ProvisioningPlan.Operation.Remove)) {
                                    Object lvalue = attrRequest.getValue();
                                    if( lvalue instanceof List) {
                                        Iterator it=((List) lvalue).iterator();
                                        if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                            while (it.hasNext()){
                                                // Removing a SYSTEM_ACCESS value is sent as that
                                                // value with "NO" in front. For example, SPECIAL
                                                // becomes NOSPECIAL.
                                                systemAccessLst.add("NO" + (String) it.next());
                                            }
                                        } else {
                                            while (it.hasNext()){
                                                String toRemove=(String) it.next();
                                                groupsLst.remove(toRemove);
                                            }
                                        }
                                    } else {
                                        if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                            systemAccessLst.add("NO" + attrRequest.getValue().toString());
                                        } else {
                                            groupsLst.remove(attrRequest.getValue().toString());
                                        }
                                    }
                                } else if (attrRequest.getOperation().equals(ProvisioningPlan.Operation.Add)) {
                                    Object lvalue = attrRequest.getValue();
                                    if( lvalue instanceof List) {
                                        Iterator it=((List) lvalue).iterator();
				// Fix for Multivalued groups
                                        if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                            while (it.hasNext()){
                                                systemAccessLst.add(it.next());
					}
                                        } else {
                                            while (it.hasNext()){
                                                groupsLst.add(it.next());
					}
                                        }

                                    } else {
                                        if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                            systemAccessLst.add(attrRequest.getValue().toString());
                                        } else {
                                            groupsLst.add(attrRequest.getValue().toString());
                                        }
                                    }
                                }
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    data.put(attrRequest.getName(), systemAccessLst);
                                } else {
                                    data.put(attrRequest.getName(), groupsLst);
                                }
                            } else {
                                if (attrRequest.getName().equals("SYSTEM_ACCESS")) {
                                    if(Util.isEmpty(systemAccessLst))
                                        systemAccessLst = new ArrayList<String>();

                                    if(attrRequest.getValue() instanceof List){
                                        systemAccessLst.addAll((List<String>) attrRequest.getValue());
                                    }else {
                                        systemAccessLst.add((String) attrRequest.getValue());
                                    }
                                    // A Set on SYSTEM_ACCESS adds to whatever list earlier
                                    // requests built. The result is deduplicated through a HashSet
                                    // before conversion.
                                    data.put(attrRequest.getName(), getAddRemoveConnectionAttributes(new HashSet<String>(systemAccessLst),attrRequest.getName()));
                                } else if (attrRequest.getName().equalsIgnoreCase("permission")){
                                    Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                                    resData.put("RES_ID", attrRequest.getValue());
                                    permissionDataList.add(resData);
                                }
                                else
                                    data.put(attrRequest.getName(), attrRequest.getValue());
                            }
                        }
                    } else {

                        if (attrRequest.getName().startsWith("MFA.")){
                            sendMfaMap = true;
                        }
                        AttributeDefinition defn = schema.getAttributeDefinition(attrRequest.getName());
                        // Outside Modify, values of a multi-valued schema attribute add up across
                        // requests with the same name. Non-list values are cast to String.
                        if ((null != defn) && (defn.isMulti())) {
                            // If we have Multi-value
                            if (data.get(attrRequest.getName()) == null) {
                                // If it does not exist then we need to add a list.
                                List< String > listLocal = new ArrayList< String >();

                                if( attrRequest.getValue() instanceof List) {
                                    listLocal.addAll((List<String>) attrRequest.getValue());
                                } else {
                                    listLocal.add((String)attrRequest.getValue());
                                }

                                data.put(attrRequest.getName(), listLocal);
                            } else { // If it does exist we must retrieve it.
                                // We must get value from data map to avoid
                                // missing user added attributes.
                                List< String > listLocal = (List<String>) data.get(attrRequest.getName());
                                if( attrRequest.getValue() instanceof List) {
                                    listLocal.addAll((List<String>) attrRequest.getValue());
                                } else {
                                    listLocal.add((String)attrRequest.getValue());
                                }

                                data.put(attrRequest.getName(), listLocal);
                            }
                        } else {
                            if (attrRequest.getName().equalsIgnoreCase("permission")){

                                Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                                resData.put("RES_ID", attrRequest.getValue());
                                permissionDataList.add(resData);
                            }
                            else
                                data.put(attrRequest.getName(), attrRequest.getValue());
                        }
                    }

                // Any password request makes the Modify path send PASSWORD_LIFE and allows the
                // change-password hotpath switch.
                if ((attrRequest.getName().equalsIgnoreCase("password")) ) {
                    changePwdCmd = true;
                }

                // If forced password changed is required
                if ((attrRequest.getName().equalsIgnoreCase("password")) && ("true".equalsIgnoreCase(attrRequest.getString("preExpire")))) {
                    isPasswordChangedForcefully = true;
                }
            }

            if (app.getType().equalsIgnoreCase("RACF - Full")) {
                if (sendMfaMap) {
                    HashMap<String, String> splKeyMap = SMCommon.getAttribute(app,
                            "splAccountAttributes", new HashMap<String, String>());
                    Iterator it = null;

                    if (!Util.isEmpty(splKeyMap)) {
                        it = splKeyMap.keySet().iterator();
                    }

                    if (it != null) {
                        while (it.hasNext()) {
                            String splKey = (String) it.next();
                            if (splKey.startsWith("MFA.MAP")) {
                                // When any MFA attribute is present, every MFA.MAP key from
                                // splAccountAttributes is sent with an empty value along with the
                                // factor and policy sets.
                                data.put(splKey,"");
                            }
                        }
                        // the keys only: data holds the new password
                        log.debug("Populated MFA.MAP in data : " + data.keySet());
                    }
                    putFactorsPoliciesinMap(data, app, addFactorsList,
                            delFactorsList, setFactorsList, addPoliciesList,
                            delPoliciesList, setPoliciesList);
                }

                if (op == AccountRequest.Operation.Create) {

                    SMCommon.validateAccountRequestAttributeType(accountReq, "UG_DEF", new String());
                    if (setDefaultGroupAndAccountOwner) {

                        if (Util.isNullOrEmpty((String) data.get("UG_DEF"))) {

                            // With the default-group setting on, a create needs either UG_DEF or
                            // exactly one group. For example, groups [A] and no UG_DEF makes A the
                            // default. Groups [A, B] and no UG_DEF fails the request without
                            // calling the target.
                            if (isMultiEntitlementsProvided || (!Util.isNotNullOrEmpty(tempDefaultGrp))) {
                                String errorString = "Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                                if (isMultiEntitlementsProvided) {
                                    errorString += " Specifying default group is mandatory when more than one entitlement is requested.";
                                } else {
                                    errorString += " Specifying default group or one membership is mandatory.";
                                }

                                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                                provResult.addError(errorString);
                                accountReq.setResult(provResult);
                                log.error(errorString);
                                return;
                            } else {
                                // The single requested group becomes UG_DEF only after
                                // isPrivilegedAccessRequest has processed it with data.
                                tempDefaultGrp=isPrivilegedAccessRequest(tempDefaultGrp,data);
                                data.put("UG_DEF", tempDefaultGrp);
                                userDefaultGrp = tempDefaultGrp;
                            }
                        } else {
                            userDefaultGrp = data.get("UG_DEF").toString();
                        }
                    } else {
                        if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
                            userDefaultGrp = data.get("UG_DEF").toString();
                        }
                    }
                    // Auto populate OWNER
                    SMCommon.validateAccountRequestAttributeType(accountReq, "OWNER", new String());
                    if (Util.isNullOrEmpty((String) data.get("OWNER"))
                            && setDefaultGroupAndAccountOwner) {
                        // With the setting on and no OWNER given, the account owner defaults to
                        // the default group. The default group is empty if neither source gave
                        // one.
                        data.put("OWNER", userDefaultGrp);
                    }

                } else if (op == AccountRequest.Operation.Modify) {
                    SMCommon.validateAccountRequestAttributeType(accountReq, "UG_DEF", new String());
                    // On Modify, a UG_DEF given in the request becomes the default group that is
                    // kept out of Add connection requests.
                    if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
                        userDefaultGrp = data.get("UG_DEF").toString();
                    }
                }

                if (op == AccountRequest.Operation.Create || op == AccountRequest.Operation.Modify) {
                    // Auto populate CONNECTION_OWNER
                    Map<String, String> connectionKwds = null;
                    connectionKwds = SMCommon.getAttribute(app,
                            "splConnectionAttributes",
                            new HashMap<String, String>());

                    if ((null != connectionKwds) && (connectionKwds.containsKey("CONNECTION_OWNER"))
                            && ( connectionKwds.get("CONNECTION_OWNER")).equalsIgnoreCase(Boolean.TRUE.toString())) {

                        SMCommon.validateAccountRequestAttributeType(accountReq, "CONNECTION_OWNER", new String());
                        if (Util.isNullOrEmpty((String) data.get("CONNECTION_OWNER"))) {
                            // When CONNECTION_OWNER is flagged "true" in splConnectionAttributes
                            // and not supplied, it is set to "self". On Create, "self" is later
                            // resolved to the default group.
                            data.put("CONNECTION_OWNER", "self");
                        }
                    }
                }
            }

            if (app.getType().equalsIgnoreCase("TopSecret - Full")) {
                SMCommon.validateAccountRequestAttributeType(accountReq, "DFLTGRP", new String());
                // For this type, the default group is read from DFLTGRP instead of UG_DEF.
                if (Util.isNotNullOrEmpty((String) data.get("DFLTGRP"))) {
                    userDefaultGrp = data.get("DFLTGRP").toString();
                }
            }
            object = null;
        }

        long ThreadId = Thread.currentThread().getId();
        // Turning off hotpath for updates also turns it off for connections. The per-operation
        // switches below can only turn hotpath off, never back on.
        Boolean isHotpathDisabled=false;

        String strDisableHotpathForUpdate =
                SMCommon.getAttribute(app, "disableHotpathForUpdate", new String());

        if (strDisableHotpathForUpdate != null && strDisableHotpathForUpdate.equals("true")) {
            isHotpathDisabled = true;

        }

        Boolean isConnectionHotpathDisabled = false;

        if (isHotpathDisabled) {
            isConnectionHotpathDisabled = true;
        } else {
            String strConnectionHotpathForUpdate =
                    SMCommon.getAttribute(app, "disableHotpathForConnection", new String());
            if (strConnectionHotpathForUpdate != null && strConnectionHotpathForUpdate.equals("true")) {
                isConnectionHotpathDisabled = true;
            }
        }

        try {

            // These flags only add warnings to a successful result. They are worked out before the
            // checks, which may end the request early.
            isUserAdminAndSystemAccess = checkUserAdminAndSystemAccess(data);
            isOperationsAndSystemAccessOperations = checkOperationsAndSystemAccessOperations(data);
            // Each check below fails the request without touching the target. It sets a failed
            // result and returns, not throws.
            if (isInvalidSystemAccess(data.get("SYSTEM_ACCESS"))) {
                String errorString="";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString="Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString="Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString+=" Provide a valid SYSTEM_ACCESS value. Supported values are SPECIAL, OPERATIONS, AUDITOR and ROAUDIT";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            // UG_DEF, OWNER and CONNECTION_OWNER are rejected when isConnectionAttribute holds for
            // their value.
            if (isConnectionAttribute((String) data.get("UG_DEF"))) {
                String errorString="";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString="Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString="Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString+="["+(String) data.get("UG_DEF")+"] is not a valid default group.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            SMCommon.validateAccountRequestAttributeType(accountReq, "OWNER", new String());
            if (isConnectionAttribute((String) data.get("OWNER"))) {
                String errorString="";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString="Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString="Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString+="["+(String) data.get("OWNER")+"] is not a valid account owner.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            if (isConnectionAttribute((String) data.get("CONNECTION_OWNER"))) {
                String errorString="";
                if (op.equals(AccountRequest.Operation.Create)) {
                    errorString="Create account request for [" + accountReq.getNativeIdentity() + "] failed.";
                } else {
                    errorString="Update account request for [" + accountReq.getNativeIdentity() + "] failed.";
                }
                errorString+="["+(String) data.get("CONNECTION_OWNER")+"] is not a valid connection owner.";
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                provResult.addError(errorString);
                accountReq.setResult(provResult);
                log.error(errorString);
                return;
            }

            SMCommon.validateAccountRequestAttributeType(accountReq, "USER_OE_PR", new String());
            SMCommon.validateAccountRequestAttributeType(accountReq, "USER_ADMIN", new String());
            SMCommon.validateAccountRequestAttributeType(accountReq, "PWD_LIFE", new String());

            if (op.equals(AccountRequest.Operation.Create)) {
                // A create with no attribute requests throws. The catch below still records a
                // failed result before rethrowing.
                if ((Util.size(attrRequests)) == 0) {
                    throw new Exception("AccountRequest for [" + accountReq.getNativeIdentity() + "] for ["
                            + accountReq.getApplication() + "] did not have any attribute requests.");
                }
                smWrapperObj = getSMWrapper(msAdmin);

                // Every key containing one of the segments below sets that segment's _SWITCH flag
                // to "Y". For example, the key "OMVS.HOME" adds OMVS_SWITCH = Y.
                Map<String, Object> creatdata = new HashMap<String, Object>(data);
                Set<?> dataEntries = data.entrySet();
                Iterator<?> dataIterator = dataEntries.iterator();
                while (dataIterator.hasNext()) {
                    Map.Entry<String, Object> dataEntry = (Map.Entry<String, Object>) dataIterator.next();
                    String key = dataEntry.getKey();
                    // Flags are written into a copy because putting into data while iterating its
                    // entry set would fail with ConcurrentModificationException. The match uses
                    // contains, not a prefix test. The else-if chain means each key raises at most
                    // one flag, for the first segment it contains.
                    if (key.contains("WORKATTR.")) {
                        creatdata.put("WORKATTR_SWITCH", "Y");
                    }
                    else if (key.contains("CICS.")) {
                        creatdata.put("CICS_SWITCH", "Y");
                    }
                    else if(key.contains("DCE.")) {
                        creatdata.put("DCE_SWITCH", "Y");
                    }
                    else if (key.contains("KERB.")) {
                        creatdata.put("KERB_SWITCH", "Y");
                    }
                    else if (key.contains("KERBLINK.")) {
                        creatdata.put("KERBLINK_SWITCH", "Y");
                    }
                    else if (key.contains("LANGUAGE.")) {
                        creatdata.put("LANGUAGE_SWITCH", "Y");
                    }
                    else if (key.contains("LINUX.")) {
                        creatdata.put("LINUX_SWITCH", "Y");
                    }
                    else if (key.contains("LNOTES.")) {
                        creatdata.put("LNOTES_SWITCH", "Y");
                    }
                    else if (key.contains("NDS.")) {
                        creatdata.put("NDS_SWITCH", "Y");
                    }
                    else if (key.contains("NETVIEW.")) {
                        creatdata.put("NETVIEW_SWITCH", "Y");
                    }
                    else if (key.contains("OMVS.")) {
                        creatdata.put("OMVS_SWITCH", "Y");
                    }
                    else if (key.contains("OPERPARM.")) {
                        creatdata.put("OPERPARM_SWITCH", "Y");
                    }
                    else if (key.contains("KEYRING.")) {
                        creatdata.put("KEYRING_SWITCH", "Y");
                    }
                    else if (key.contains("CERTDATA.")) {
                        creatdata.put("CERTDATA_SWITCH", "Y");
                    }
                    else if (key.contains("PWPHRASE.")) {
                        creatdata.put("PWPHRASE_SWITCH", "Y");
                    }
                    else if (key.contains("PROXY.")) {
                        creatdata.put("PROXY_SWITCH", "Y");
                    }
                    else if (key.contains("PASSWORD.")) {
                        creatdata.put("PASSWORD_SWITCH", "Y");
                    }
                }

                data=creatdata;

                result = smWrapperObj.addUser(accountId, data, app.getSchema("account"), app);
                prepostFailed = checkRcStatus(result);
                // On a failed create the method returns at once. No connection, permission or
                // group step runs for an account that was not added.
                if (!prepostFailed.equals("Rc_Success")) {
                    provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                    //add SP_SIID in Result
                    provResult.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsFailed = true;
                    String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                    String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                    String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                    provResult.addError(preScriptResult + ActualResult + pstScriptResult);
                    accountReq.setResult(provResult);
                    log.error(preScriptResult + ActualResult + pstScriptResult);
                    return;
                }
                //add SP_SIID in Result
                provStatus.setStatus(ProvisioningResult.STATUS_COMMITTED);
                provStatus.setRequestID((String) result.get("SP_SIID"));
                isAttributeOrGroupResultsCommitted = true;
                // Build the ResourceObject
                resultResObject = buildResourceObjectFromMap(schema, result, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);

                // Set the connection owner of the default group connection
                if (app.getType().equalsIgnoreCase("RACF - Full")) {
                    String connectionOwner= (String) data.get("CONNECTION_OWNER");
                    if ((Util.isNotNullOrEmpty(userDefaultGrp)) &&
                            ( Util.isNotNullOrEmpty(connectionOwner)) &&
                            connectionOwner.equals("self")) {

                        // "self" is the placeholder put in at Create time. Here it becomes the
                        // default group, so the default group connection is owned by that group.
                        connectionOwner = userDefaultGrp;
                    }

                    String accountOwner = (String) data.get("OWNER");

                    // The connection is only updated when its owner differs from the account
                    // owner. The default group connection is assumed to be created with the
                    // account owner already.
                    if (Util.isNotNullOrEmpty(connectionOwner) &&
                            (Util.isNotNullOrEmpty(userDefaultGrp)) &&
                            !connectionOwner.equals(accountOwner)) {

                        smWrapperObj = getSMWrapper(msAdmin);
                        Map<String, Object> resUpdateConn = smWrapperObj.updateConnection(accountId, data, app,
                                userDefaultGrp,isConnectionHotpathDisabled);

                        prepostFailed = checkRcStatus(resUpdateConn);
                        if (!prepostFailed.equals("Rc_Success")) {
                            provResult.addWarning("Update Connection owner for connection with "+userDefaultGrp+" failed.");
                            log.warn("Update Connection owner for connection with "+userDefaultGrp+" failed.");
                        } else {
                            // With connection hotpath on, a successful update that returns the
                            // group attribute replaces the result object built from the create.
                            if (!isConnectionHotpathDisabled) {
                                if (resUpdateConn != null && resUpdateConn.containsKey(strGroupAttr)) {
                                    smWrapperObj = getSMWrapper(msAdmin);
                                    resultResObject = buildResourceObjectFromMap(schema, resUpdateConn,smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                                    result = resUpdateConn;
                                }
                            }
                        }

                    }

                }

            } else if (op.equals(AccountRequest.Operation.Delete)) {
                result = this.getSMWrapper(msAdmin).deleteUser(accountId, data, app.getSchema("account"), app);
                prepostFailed = checkRcStatus(result);

            } else if (op.equals(AccountRequest.Operation.Disable)) {

                app.getAttributes();
                String strRevokeKey = SMCommon.getAttribute(app, "RevokeKey", new String());
                // With RevokeKey configured, disabling sets that key to "Y". Without it, User_STA
                // is set to "1". The matching requests are added so their results are reported.
                if (strRevokeKey != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Revoke Key = " + strRevokeKey);
                    }
                    data.put(strRevokeKey, "Y");
                    accountReq.add(new AttributeRequest(strRevokeKey, ProvisioningPlan.Operation.Set, "Y"));
                } else {
                    // User_STA "1" is the disable value here. Enable uses "2".
                    data.put("User_STA", "1");
                    accountReq.add(new AttributeRequest("User_STA", ProvisioningPlan.Operation.Set, "1"));
                }

                Map<String, String> splAcntAttr = SMCommon.getAttribute(app,
                        "splAccountAttributes", new HashMap<String, String>());
                if (splAcntAttr != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("splAcntAttr = " + splAcntAttr);
                    }
                    String strRuSuspended = splAcntAttr.get("RU_SUSPENDED");
                    if (strRuSuspended != null) {
                        // RU_SUSPENDED is only sent when splAccountAttributes names it.
                        data.put("RU_SUSPENDED", "Y"); //Set Account Disabled to True
                    }
                }
                // The disabled flag is added as a Set request, so the account request itself
                // reports the new state.
                accountReq.add(new AttributeRequest("IIQDisabled", ProvisioningPlan.Operation.Set, "true"));

                if (!isHotpathDisabled) {
                    String strIsHotpathDisabled =
                            SMCommon.getAttribute(app, "disableHotpathForManageAcntOp", new String());

                    if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                        isHotpathDisabled = true;

                    }
                }

                smWrapperObj = getSMWrapper(msAdmin);

                result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                rcStatus = checkRcStatus(result);
                if (rcStatus.equals("Rc_Success")) {
                    provStatus.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsCommitted = true;
                } else {

                    provStatus.setStatus(ProvisioningResult.STATUS_FAILED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsFailed = true;
                    String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                    String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                    String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                    provStatus.addError(preScriptResult + ActualResult + pstScriptResult);
                    log.error(preScriptResult + ActualResult + pstScriptResult);
                }

                // The returned object is only built from this result when hotpath is on for this
                // call.
                if (!isHotpathDisabled) {
                    resultResObject = buildResourceObjectFromMap(schema, result, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                }

            } else if (op.equals(AccountRequest.Operation.Enable)) {

                app.getAttributes();
                String strRevokeKey = SMCommon.getAttribute(app, "RevokeKey", new String());
                if (strRevokeKey != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("ThreadId: " + ThreadId + " Revoke Key = " + strRevokeKey);
                    }
                    // This mirrors Disable: the revoke key becomes "N", or User_STA "2" without
                    // one.
                    data.put(strRevokeKey, "N");
                    accountReq.add(new AttributeRequest(strRevokeKey, ProvisioningPlan.Operation.Set, "N"));
                } else {
                    data.put("User_STA", "2");
                    accountReq.add(new AttributeRequest("User_STA", ProvisioningPlan.Operation.Set, "2"));
                }
                Map<String, String> splAcntAttr = SMCommon.getAttribute(app,
                        "splAccountAttributes", new HashMap<String, String>());

                if (splAcntAttr != null) {
                    if (log.isTraceEnabled()) {
                        log.trace("ThreadId: " + ThreadId + " splAcntAttr = " + splAcntAttr);
                    }
                    String strRuSuspended = splAcntAttr.get("RU_SUSPENDED");
                    if (strRuSuspended != null) {
                        data.put("RU_SUSPENDED", "N"); //Set Account Suspended to False
                    }
                }
                accountReq.add(new AttributeRequest("IIQDisabled", ProvisioningPlan.Operation.Set, "false"));

                if (!isHotpathDisabled) {
                    String strIsHotpathDisabled =
                            SMCommon.getAttribute(app, "disableHotpathForManageAcntOp", new String());

                    if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                        isHotpathDisabled = true;
                    }
                }

                smWrapperObj = getSMWrapper(msAdmin);
                result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                rcStatus = checkRcStatus(result);

                if (rcStatus.equals("Rc_Success")) {
                    provStatus.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsCommitted = true;
                } else {

                    provStatus.setStatus(ProvisioningResult.STATUS_FAILED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsFailed = true;
                    String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                    String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                    String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                    provStatus.addError(preScriptResult + ActualResult + pstScriptResult);
                    log.error(preScriptResult + ActualResult + pstScriptResult);
                }

                if (!isHotpathDisabled) {
                    resultResObject = buildResourceObjectFromMap(schema, result, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                }

            } else if (op.equals(AccountRequest.Operation.Unlock)) {

                // Unlock only clears RU_LOCKED and reports the unlocked flag. No revoke key or
                // status is involved.
                data.put("RU_LOCKED", "N");
                accountReq.add(new AttributeRequest("IIQLocked", ProvisioningPlan.Operation.Set, "false"));

                if (!isHotpathDisabled) {
                    String strIsHotpathDisabled =
                            SMCommon.getAttribute(app, "disableHotpathForManageAcntOp", new String());

                    if (strIsHotpathDisabled != null && "true".equals(strIsHotpathDisabled)) {
                        isHotpathDisabled = true;

                    }
                }

                smWrapperObj = getSMWrapper(msAdmin);
                result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                rcStatus = checkRcStatus(result);

                if (rcStatus.equals("Rc_Success")) {
                    provStatus.setStatus(ProvisioningResult.STATUS_COMMITTED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsCommitted = true;
                } else {

                    provStatus.setStatus(ProvisioningResult.STATUS_FAILED);
                    //add SP_SIID in Result
                    provStatus.setRequestID((String) result.get("SP_SIID"));
                    isAttributeOrGroupResultsFailed = true;
                    String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                    String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                    String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                    provStatus.addError(preScriptResult + ActualResult + pstScriptResult);
                    log.error(preScriptResult + ActualResult + pstScriptResult);
                }

                if (!isHotpathDisabled) {
                    resultResObject = buildResourceObjectFromMap(schema, result, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                }

            } else if (op.equals(AccountRequest.Operation.Modify)) {

                // Verify the current password if given
                if (!Util.isNullOrEmpty(_currentPassword)) {
                    Map<String, Object> userMap = new HashMap<String, Object>();
                    userMap.put("VERIFY_PWD", "Y");
                    userMap.put("USER_PWD", _currentPassword);
                    //    Check if user exists on device
                    try {
                        if (!isHotpathDisabled) {
                            //Check if isHotpathDisabled disabled for change password command
                            String strIsHotpathDisabled =
                                    SMCommon.getAttribute(app, "disableHotpathForChgPwd", new String());

                            // The change-password hotpath switch only applies when a password
                            // attribute is in this request.
                            if ((strIsHotpathDisabled != null) && ("true".equals(strIsHotpathDisabled)) &&
                                    changePwdCmd) {
                                isHotpathDisabled = true;

                            }
                        }

                        user = getSMWrapper(msAdmin).updateUser(accountId, userMap, getSchema("account"), getApplication(), isHotpathDisabled);

                        // SP_Exist "0" means the account is absent. That is reported as
                        // ObjectNotFoundException, not as a wrong password.
                        if ((user.get("SP_Exist") != null) && (user.get("SP_Exist").equals("0")) ) {
                            throw new ObjectNotFoundException();
                        } else {
                            String res = (String) user.get("SP_ActualMsg");
                            // Any message not containing "successfull" counts as a failed check.
                            // "Must change" and "expired" still let the change go ahead. Each
                            // listed error maps to its own message key. Anything else is an
                            // invalid current password.
                            if (null == res || (!res.contains("successfull"))) {
                                boolean _resetOrExpirePassword = false;
                                if ((res.indexOf("ERROR_PASSWORD_MUST_CHANGE") > -1)
                                        || (res.indexOf("ERROR_PASSWORD_EXPIRED") > -1)) {
                                    _resetOrExpirePassword = true;
                                } else if (res.indexOf("ERROR_ACCOUNT_LOCKED_OUT") > -1){
                                    throw new AuthenticationFailedException("pe2_auth_failure_locked_user");
                                } else if (res.indexOf("ERROR_ACCOUNT_DISABLED") > -1){
                                    throw new AuthenticationFailedException("pe2_auth_failure_disabled_user");
                                } else if (res.indexOf("ERROR_INVALID_LOGON_HOURS") > -1){
                                    throw new AuthenticationFailedException("pe2_auth_failure_invalid_logon_hours");
                                } else if (res.indexOf("ERROR_ACCOUNT_RESTRICTION") > -1){
                                    throw new AuthenticationFailedException("pe2_auth_failure_account_restriction");
                                } else if (res.indexOf("ERROR_ACCOUNT_EXPIRED") > -1){
                                    throw new AuthenticationFailedException("pe2_auth_failure_account_expired");
                                } else if (res.indexOf("ERROR_OTHER") > -1){

                                    // The offset 12 skips the 11 characters of ERROR_OTHER plus
                                    // one separator. The rest is read as "<len>text". For
                                    // "ERROR_OTHER:<5>Hello", strErrorText is "<5>Hello", strLen is "5"
                                    // and msgStartIndex is 0 + 1 + 2 = 3, so five bytes from index
                                    // 3 are decoded.
                                    String strErrorText = res.substring(res.indexOf("ERROR_OTHER") + 12);

                                    String ebcdicCharSet = getApplication().getStringAttributeValue("IBMcharacterSet");
                                    ebcdicCharSet = SMCommon.getCharacterSet(ebcdicCharSet).name();
                                    byte[] msgInBytes = strErrorText.getBytes(ebcdicCharSet);
                                    String strLen = strErrorText.substring(strErrorText.indexOf('<') + 1, strErrorText.indexOf('>'));
                                    int msgStartIndex = strErrorText.indexOf('<') + strLen.length() + 2;
                                    // Character offsets from strErrorText are used as byte offsets into
                                    // msgInBytes. They only line up when the configured charset
                                    // encodes each character as one byte.
                                    String strMsg = new String(msgInBytes, msgStartIndex, Integer.parseInt(strLen), ebcdicCharSet);

                                    throw new AuthenticationFailedException(strMsg);
                                }

                                if(!_resetOrExpirePassword)
                                    throw new AuthenticationFailedException("pe2_login_invalid_current_password");
                            }
                        }

                    } catch (GeneralException e) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" Connection refused:"+e.getMessage(), e);
                        }
                        throw e;
                    } catch (ObjectNotFoundException e) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" Object not found:"+e.getMessage(), e);
                        }
                        throw e;
                    } catch (AuthenticationFailedException e) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" Authentication Failed:"+e.getMessage(), e);
                        }
                        throw e;
                    } catch (Exception e) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" Actual Exception:"+e.getMessage(), e);
                        }
                        throw new AuthenticationFailedException("pe2_login_invalid_current_password");
                    }
                }

                // If there is any attributes other than password then change the
                // attributes and change the password if applicable
                if (changePwdCmd) {
                    if(isPasswordChangedForcefully) {
                        // A password change also sends PASSWORD_LIFE: "2" when preExpire was
                        // "true" on the password request, otherwise "1".
                        data.put("PASSWORD_LIFE", "2");
                    } else {
                        data.put("PASSWORD_LIFE", "1");
                    }
                }

                // Update the user unless CONNECTION_OWNER is the only attribute
                if ((data.size() > 0) && (!((data.size() == 1) && (data.containsKey("CONNECTION_OWNER"))))) {

                    if (!isHotpathDisabled) {
                        //Check if isHotpathDisabled disabled for change password command
                        String strIsHotpathDisabled =
                                SMCommon.getAttribute(app, "disableHotpathForChgPwd", new String());

                        if ((strIsHotpathDisabled != null) && ("true".equals(strIsHotpathDisabled)) &&
                                changePwdCmd) {
                            isHotpathDisabled = true;

                        }
                    }

                    smWrapperObj = getSMWrapper(msAdmin);
                    Map<String, Object> updtdata = new HashMap<String, Object>(data);
                    Set<?> updateEntries = data.entrySet();
                    Iterator<?> updateIterator = updateEntries.iterator();
                    while (updateIterator.hasNext()) {
                        Map.Entry<String, Object> updateEntry = (Map.Entry<String, Object>) updateIterator.next();
                        String key = updateEntry.getKey();
                        // This uses the same segment-to-switch table as the create path. The two
                        // lists have to stay in step.
                        if (key.contains("WORKATTR.")) {
                            updtdata.put("WORKATTR_SWITCH", "Y");
                        }
                        else if (key.contains("CICS.")) {
                            updtdata.put("CICS_SWITCH", "Y");
                        }
                        else if(key.contains("DCE.")) {
                            updtdata.put("DCE_SWITCH", "Y");
                        }
                        else if (key.contains("KERB.")) {
                            updtdata.put("KERB_SWITCH", "Y");
                        }
                        else if (key.contains("KERBLINK.")) {
                            updtdata.put("KERBLINK_SWITCH", "Y");
                        }
                        else if (key.contains("LANGUAGE.")) {
                            updtdata.put("LANGUAGE_SWITCH", "Y");
                        }
                        else if (key.contains("LINUX.")) {
                            updtdata.put("LINUX_SWITCH", "Y");
                        }
                        else if (key.contains("LNOTES.")) {
                            updtdata.put("LNOTES_SWITCH", "Y");
                        }
                        else if (key.contains("NDS.")) {
                            updtdata.put("NDS_SWITCH", "Y");
                        }
                        else if (key.contains("NETVIEW.")) {
                            updtdata.put("NETVIEW_SWITCH", "Y");
                        }
                        else if (key.contains("OMVS.")) {
                            updtdata.put("OMVS_SWITCH", "Y");
                        }
                        else if (key.contains("OPERPARM.")) {
                            updtdata.put("OPERPARM_SWITCH", "Y");
                        }
                        else if (key.contains("KEYRING.")) {
                            updtdata.put("KEYRING_SWITCH", "Y");
                        }
                        else if (key.contains("CERTDATA.")) {
                            updtdata.put("CERTDATA_SWITCH", "Y");
                        }
                        else if (key.contains("PWPHRASE.")) {
                            updtdata.put("PWPHRASE_SWITCH", "Y");
                        }
                        else if (key.contains("PROXY.")) {
                            updtdata.put("PROXY_SWITCH", "Y");
                        }
                        else if (key.contains("PASSWORD.")) {
                            updtdata.put("PASSWORD_SWITCH", "Y");
                        }
                    }

                    data=updtdata;

                    result = smWrapperObj.updateUser(accountId, data, app.getSchema("account"), app, isHotpathDisabled);
                    rcStatus = checkRcStatus(result);
                    if (rcStatus.equals("Rc_Success")) {
                        provStatus.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        provStatus.setRequestID((String) result.get("SP_SIID"));
                        isAttributeOrGroupResultsCommitted = true;
                    } else {

                        provStatus.setStatus(ProvisioningResult.STATUS_FAILED);
                        provStatus.setRequestID((String) result.get("SP_SIID"));
                        isAttributeOrGroupResultsFailed = true;
                        String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                        String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                        String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                        provStatus.addError(preScriptResult + ActualResult + pstScriptResult);
                        log.error(preScriptResult + ActualResult + pstScriptResult);
                    }

                    if (!isHotpathDisabled) {
                        resultResObject = buildResourceObjectFromMap(schema, result, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }

                }
            }

            //Need to add operation incase op is enable/ disable/create/modify
            if ((op.equals(AccountRequest.Operation.Enable) ||
                    op.equals(AccountRequest.Operation.Disable) ||
                    op.equals(AccountRequest.Operation.Modify) ||
                    op.equals(AccountRequest.Operation.Create) ||
                    op.equals(AccountRequest.Operation.Unlock)) &&
                    (!permissionDataList.isEmpty())) {
                // Permissions are only sent after the account operation has run, and never on
                // Delete. Each one is sent in its own call and its outcome does not change the
                // overall status.
                for (int itr=0;itr<permissionDataList.size();itr++){

                    permissionData = permissionDataList.get(itr);

                    String resID = (String) permissionData.get("RES_ID");

                    String resIDUpper = resID.toUpperCase();
                    // RES_ID must contain " OF " before " TYPE ", ignoring case. "A.B of type
                    // DATASET" passes. "A type B of C" and "A of B" are rejected without a call.
                    if ((resIDUpper.contains(" OF ")) && (resIDUpper.contains(" TYPE ")) &&
                            ((resIDUpper.indexOf(" OF ") < resIDUpper.indexOf(" TYPE ")))) {
                        smWrapperObj = getSMWrapper(msAdmin);
                        resultPermission = smWrapperObj.addPermissionUser(accountId, permissionData, app);
                        prepostFailed = checkRcStatus(resultPermission);
                        if (prepostFailed.equals("Rc_Success")) {

                            ProvisioningResult pResult = new ProvisioningResult();
                            pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                            pResult.setRequestID((String) resultPermission.get("SP_SIID"));

                            // The result goes on the permission request whose value equals this
                            // RES_ID, so each permission is reported on its own.
                            accountReq.getAttributeRequest("permission", resID).setResult(pResult);
                        } else {

                            ProvisioningResult pResult = new ProvisioningResult();
                            pResult.setStatus(ProvisioningResult.STATUS_FAILED);
                            pResult.setRequestID((String) resultPermission.get("SP_SIID"));
                            String preScriptResult = "PreScript Message: " + (String) resultPermission.get("SP_PreMsg") + "  ";
                            String pstScriptResult = "PostScript Message: " + (String) resultPermission.get("SP_PostMsg") + "  ";
                            String ActualResult = "ActualMsg: " + (String) resultPermission.get("SP_ActualMsg") + "  ";
                            pResult.addError(preScriptResult + ActualResult + pstScriptResult);

                            accountReq.getAttributeRequest("permission", resID).setResult(pResult);
                            log.error(preScriptResult + ActualResult + pstScriptResult);
                        }
                    }
                    else {
                        String errorString = "Add permission failed. ["+permissionData.get("RES_ID").toString() +
                                "] is not in valid format. Provide in \"RES_ID of     type RES_TYPE\" format";
                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.setStatus(ProvisioningResult.STATUS_FAILED);
                        pResult.addError(errorString);
                        accountReq.getAttributeRequest("permission", permissionData.get("RES_ID")).setResult(pResult);
                        // RES_ID is removed after the failure is recorded. The map is the
                        // request's argument map, taken at collection time.
                        permissionData.remove("RES_ID");
                        log.error(errorString);
                    }
                }
            }

        } catch (TimeoutException e) {
            if ( log.isErrorEnabled() ) {
                log.error("ThreadId: "+ThreadId+" TimeoutException in provision:"+e.getMessage(), e);
            }

            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + e.getMessage());
            pResult.setStatus(ProvisioningResult.STATUS_RETRY);
            accountReq.setResult(pResult);
            throw e;
        } catch(GeneralException ex) {
            if ( log.isErrorEnabled() ) {
                log.error("ThreadId: "+ThreadId+" GeneralException in provision:"+ex.getMessage(), ex);
            }
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + ex.getMessage());
            shouldRetry(ex, op + " account failed with error: " + ex.getMessage(), pResult);
            accountReq.setResult(pResult);
            throw ex;
        } catch (Exception  e) {
            if ( log.isErrorEnabled() ) {
                log.error("ThreadId: "+ThreadId+" Exception in provision:"+e.getMessage(), e);
            }
            ProvisioningResult pResult = new ProvisioningResult();
            pResult.addError(op + " account failed with error: " + e.getMessage());
            shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
            accountReq.setResult(pResult);
            throw e;
        }

        // Create a new AccountRequest to set the attributes-Result later
        AccountRequest newAccReq = (AccountRequest) getConnectorServices().deepCopy(accountReq);

        setSchemaAttributeResult(attrRequests , sysAttributeSet, strGroupAttr, provStatus, newAccReq);

        Map<String, Object> res = null;
        Map<String, Set<String>> groupAccessMap = new HashMap<String, Set<String>>();
        boolean getConnection=true;
        if ((attrRequests != null) && (attrRequests.size() > 0)) {

            ListIterator<?> iterator = attrRequests.listIterator();
            String groupStr = "";
            List<String> objectsList = new ArrayList<String>();
            while (iterator.hasNext()) {
                AttributeRequest attrReq = null;
                attrReq = (AttributeRequest) iterator.next();
                String attrName = attrReq.getName();
                if ((strGroupAttr != null && strGroupAttr.equals(attrName)) ||
                        (attrName.equals("Roles")) || (attrName.equals("Sources")) ) {

                    /** Handle Only Connection not capabilities!! */
                    String type = null;
                    if (app.getType().equals("ACF2 - Full")) {
                        if (strGroupAttr.equals(attrName)) {
                            type = "Group";
                        } else if (attrName.equals("Roles")) {
                            type = "Role";
                        } else if (attrName.equals("Sources")) {
                            type = "Source";
                        }
                    }

                    Object attrVal = attrReq.getValue();
                    if (attrVal instanceof List) {
                        objectsList = (List<String>) attrVal;
                        for (String group : objectsList) {
                            generateGroupAccessMap(groupAccessMap, group, attrReq.getOperation(), type);
                        }
                    } else {
                        // For Direct,Single value case
                        groupStr = (String) attrReq.getValue();
                        generateGroupAccessMap(groupAccessMap, groupStr, attrReq.getOperation(), type);
                    }
                } else if ((app.getType().equals("ACF2 - Full")) && ((attrName.equals("AccountDirectPermissions")) || (attrName.equals("AccountIndirectPermissions")))) {
                    removeACF2Permissions(attrRequests, attrReq, app, msAdmin, newAccReq, "1");
                }
            }
            // Nothing to process for an empty groupAccessMap
            if(!Util.isEmpty(groupAccessMap)) {
                List<String> processedConnections = new ArrayList<String>();
                // Results of the updates that a replace made for requested groups already connected
                Map<String, Map<String, Object>> replaceUpdateResults = new HashMap<String, Map<String, Object>>();
                // For One by One GroupAccess
                for (Map.Entry<String, Set<String>> entry : groupAccessMap.entrySet()) {
                    String group = entry.getKey();
                    Set<String> accessSet = entry.getValue();
                    String operation = null;
                    try {

                        Map<String, String> connectionKwds = null;
                        connectionKwds = SMCommon.getAttribute(app, "splConnectionAttributes",
                                new HashMap<String, String>());
                        if (log.isTraceEnabled()) {
                            log.trace("ThreadId: "+ThreadId+" Connection Keywords: " + connectionKwds);
                            log.trace("ThreadId: "+ThreadId+" Add-Info Keywords: " + data);
                        }
                        if (!(Util.isEmpty(accessSet))) {

                            boolean disableRefresh = app.getBooleanAttributeValue("disableRefresh");
                            // Operations are checked in the order Add, Remove, Set. A group whose
                            // access set holds more than one of them is handled only as the first
                            // one found.
                            if (accessSet.contains("Add")) {
                                operation = "ADD";
                                if ((null != group) && (0 != group.length())) {
                                    // An Add whose only entry is the operation itself, for the
                                    // user's default group, is skipped. userDefaultGrp is only
                                    // non-empty when UG_DEF or DFLTGRP was set in this request.
                                    if(userDefaultGrp.equalsIgnoreCase(group) &&
                                            (accessSet.size() == 1)){
                                        continue;
                                    }
                                    // The access set mixes operation names with connection
                                    // attributes. The operation names are stripped here, after
                                    // they have chosen the branch and before the set is passed on
                                    // as attributes.
                                    removeOperations(accessSet);
                                    // If member then pass it with add-info
                                    data.remove("CONNECTION_ATTRIBUTES");
                                    populateConnectionAttributes(app.getType(), data, accessSet, disableRefresh);
                                    res = getSMWrapper(msAdmin).addConnection(accountId, group, data, connectionKwds, app,isConnectionHotpathDisabled);

                                }
                            }
                            else if (accessSet.contains("Remove")) {
                                operation = "DEL";
                                if ((null != group) && (0 != group.length())) {
                                    removeOperations(accessSet);

                                    // A removal drops the whole connection when no attributes
                                    // remain, or, for this application type, when exactly one
                                    // remains. Otherwise only the listed connection attributes are
                                    // updated.
                                    if (((app.getType().equals("ACF2 - Full")) && (accessSet.size() == 1)) ||
                                            (Util.isEmpty(accessSet)))
                                    {
                                        populateConnectionAttributes(app.getType(), data, accessSet, disableRefresh);

                                        res = getSMWrapper(msAdmin).deleteConnection(accountId, group, data, connectionKwds, app,isConnectionHotpathDisabled);
                                    } else {
                                        data.put("CONNECTION_ATTRIBUTES", (new ArrayList<String>(accessSet)));
                                        res = getSMWrapper(msAdmin).updateConnection(accountId, data, app, group,isConnectionHotpathDisabled);
                                    }
                                }
                            }
                            else if (accessSet.contains("Set")) {
                                operation = "REP";
                                removeOperations(accessSet);

                                /** If in case of refresh, we want to remove alll related
                                 * connections for the user. */
                                if (getConnection) { // Remove All
                                    
                                    Map<String, Object> retObject = null;
                                    retObject = getSMWrapper(msAdmin).getUser(accountId, schema, app, true);

                                    /// Fix for ACF2 Add Conection data
                                    if (app.getType().equals("ACF2 - Full")) {
                                        populateConnectionAttributes(app.getType(), data, accessSet, disableRefresh);
                                    }
                                    String type = (String) data.get("TYPE");
                                    if (Util.isNotNullOrEmpty(type)) {
                                        if (type.equals("Role")) {
                                            groupsToRemove = (List<String>) retObject.get("Roles");
                                        } else if (type.equals("Source")) {
                                            groupsToRemove = (List<String>) retObject.get("Sources");
                                        }
                                    } else {
                                        groupsToRemove = (List<String>) retObject.get(strGroupAttr);
                                    }
                                    

                                    if (groupsToRemove != null && groupsToRemove.size() > 0) {
                                        for (String xGroup : groupsToRemove) {
                                            // Requested groups that already exist are updated instead of removed
                                            if (groupAccessMap.containsKey(xGroup)) {
                                                if (!processedConnections.contains(xGroup)) {
                                                    Set<String> tmpAccess = groupAccessMap.get(xGroup);
                                                    removeOperations(tmpAccess);
                                                    data.put("CONNECTION_ATTRIBUTES", getAddRemoveConnectionAttributes(tmpAccess, strGroupAttr));
                                                    res = getSMWrapper(msAdmin).updateConnection(accountId, data,
                                                            app, xGroup, isConnectionHotpathDisabled);

                                                    // kept: that group's result is judged from it below
                                                    replaceUpdateResults.put(xGroup, res);
                                                    processedConnections.add(xGroup);
                                                }
                                                // if crud == 0 : Do nothing
                                            }
                                            /* Existing groups that are not requested are deleted, connection attributes are skipped */
                                            if (!processedConnections.contains(xGroup) && (!isConnectionAttribute(xGroup))) {


                                                res = getSMWrapper(msAdmin).deleteConnection(accountId, xGroup, data,
                                                        connectionKwds, app, isConnectionHotpathDisabled);
                                                processedConnections.add(xGroup);
                                            }
                                        }
                                    }
                                    retObject.clear();
                                    getConnection = false;
                                }

                                // Requested groups that were not connected before are added.
                                // Groups already handled by the replace pass above are skipped.
                                if ((null != group) && (0 != group.length()) && (!processedConnections.contains(group))) {
                                    if (Util.isEmpty(accessSet)) {
                                        data.remove("CONNECTION_ATTRIBUTES");
                                    }
                                    populateConnectionAttributes(app.getType(), data, accessSet, disableRefresh);
                                    res = getSMWrapper(msAdmin).addConnection(accountId, group, data, connectionKwds,
                                            app, isConnectionHotpathDisabled);
                                    processedConnections.add(group);
                                }
                                // if crud == 0 : DO nothing
                            }
                        }
                    } catch( TimeoutException e ) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" TimeoutException in provision:"+e.getMessage(), e);
                        }
                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + e.getMessage());
                        pResult.setStatus(ProvisioningResult.STATUS_RETRY);
                        // A failure on one group only marks that group's requests. The loop moves
                        // on to the next group.
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, group, pResult);
                        continue;
                    }catch(GeneralException ex) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" GeneralException in provision:"+ex.getMessage(), ex);
                        }

                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + ex.getMessage());
                        shouldRetry(ex, op + " account failed with error: " + ex.getMessage(), pResult);
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, group, pResult);
                        continue;
                    }
                    catch (Exception e) {
                        if ( log.isErrorEnabled() ) {
                            log.error("ThreadId: "+ThreadId+" ConnectorException in provision:"+e.getMessage(), e);
                        }

                        ProvisioningResult pResult = new ProvisioningResult();
                        pResult.addError(op + " account failed with error: " + e.getMessage());
                        shouldRetry(e, op + " account failed with error: " + e.getMessage(), pResult);
                        setProvisioningResult(strGroupAttr, attrRequests, newAccReq, group, pResult);
                        continue;
                    }
                    // res is the result of whichever call ran last for this group, or of its update
                    // in a replace. It is checked against the return-code status and recorded on
                    // every attribute request for that group.
                    if (replaceUpdateResults.containsKey(group)) {
                        res = replaceUpdateResults.get(group);
                    }
                    ProvisioningResult pResult = new ProvisioningResult();
                    prepostFailed = checkRcStatus(res);
                    if (prepostFailed.equals("Rc_Success")) {

                        pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        //add SP_SIID in Result
                        pResult.setRequestID((String) res.get("SP_SIID"));
                        isAttributeOrGroupResultsCommitted = true;
                        populateResultForRolesAndSources(pResult, accessSet, accountId, operation, group, res);

                    } else {
                        pResult.setStatus(ProvisioningResult.STATUS_FAILED);
                        isAttributeOrGroupResultsFailed = true;
                        if (res != null) {

                            pResult.setRequestID((String) res.get("SP_SIID"));
                            String preScriptResult = "PreScript Message: " + (String) res.get("SP_PreMsg") + "  ";
                            String pstScriptResult = "PostScript Message: " + (String) res.get("SP_PostMsg") + "  ";
                            String ActualResult = "ActualMsg: " + (String) res.get("SP_ActualMsg") + "  ";
                            // These two message ids do not fail the group. The group counts as
                            // committed and the message is kept as a warning.
                            if(Util.isNotNullOrEmpty(ActualResult) && (ActualResult.contains("CTS1120E") || ActualResult.contains("CTS1121E"))) {
                                pResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                                pResult.addWarning(ActualResult);
                            } else {
                                pResult.addError(preScriptResult + ActualResult + pstScriptResult);
                            }

                        }
                    }
                    setProvisioningResult(strGroupAttr, attrRequests, newAccReq, group, pResult);
                }

                // The last connection result replaces the result object only if it carries the
                // group attribute and connection hotpath is on.
                if((!isConnectionHotpathDisabled) && (null != res) && (res.containsKey(strGroupAttr))) {
                    smWrapperObj = getSMWrapper(msAdmin);
                    resultResObject = buildResourceObjectFromMap(schema,
                            res, smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);

                    result = res;
                }
            }

            // remove existing attributeRequest
            iterator = attrRequests.listIterator();
            // The original attribute list is emptied through its own iterator. attrRequests still
            // points at that list until it is reassigned below.
            while (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }

            // copy newAccountRequest attr to accountRequest
            attrRequests = newAccReq.getAttributeRequests();
            // The copy's requests, now carrying results, are added back to the caller's request.
            // This includes any requests added during the account operation.
            iterator = attrRequests.listIterator();
            while (iterator.hasNext()) {
                ProvisioningPlan.GenericRequest attrReq = (ProvisioningPlan.GenericRequest) iterator.next();
                accountReq.add(attrReq);
            }
        }
        // The overall status is only set when some call produced a result map. Failure rules: on
        // Create, an early failure has already returned. With no attribute requests, only the
        // account call's result can be set here.
        if (result != null) {
            // Work out the overall result
            if(Util.isIdentityNow() && !isFeatureFlagEnabledForIdentityNow()) {
                // In this mode without the feature flag, the overall status comes only from
                // result. result is the last map assigned to it, not the per-group outcomes.
                prepostFailed = checkRcStatus(result);
            }else {
                // Committed is checked after failed, so a request with at least one success counts
                // as Rc_Success. The mixed case gets the warning below.
                if (isAttributeOrGroupResultsFailed) {
                    prepostFailed = "Rc_Failed";
                }
                if (isAttributeOrGroupResultsCommitted) {
                    prepostFailed = "Rc_Success";
                }
            }
            // Rc_Undefined counts as success here. That is the case when no status was ever
            // checked.
            if (!prepostFailed.equals("Rc_Success") && !prepostFailed.equals("Rc_Undefined")) {
                provResult.setStatus(ProvisioningResult.STATUS_FAILED);
                // add SP_SIID in result
                provResult.setRequestID((String) result.get("SP_SIID"));
                String preScriptResult = "PreScript Message: " + (String) result.get("SP_PreMsg") + "  ";
                String pstScriptResult = "PostScript Message: " + (String) result.get("SP_PostMsg") + "  ";
                String ActualResult = "ActualMsg: " + (String) result.get("SP_ActualMsg") + "  ";
                provResult.addError(preScriptResult+ActualResult+pstScriptResult);
            }
            else {
                provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                // add SP_SIID in result
                provResult.setRequestID(result.get("SP_SIID").toString());
                if(!Util.isIdentityNow() || isFeatureFlagEnabledForIdentityNow()) {
                    if(isAttributeOrGroupResultsFailed && isAttributeOrGroupResultsCommitted) {
                        String actualResult = "Portions of the request may have failed. Check provisioning results and try again if necessary.";
                        provResult.addWarning(actualResult);
                    }
                }
                if (resultResObject != null) {

                    // Without one-phase aggregation, fetch the current connections
                    if (smWrapperObj == null || (smWrapperObj != null && smWrapperObj.m_objConnectSM.disableOnePhaseAggregation)) {
                        List groups = getSMWrapper(msAdmin).getConnections(accountId);
                        resultResObject.setAttribute(strGroupAttr, groups);
                    }

                    provResult.setObject(resultResObject);
                    // A created account's default group is reported as a committed Add on the
                    // group attribute. Aggregation then sees the membership, even though no group
                    // request named it.
                    if (Util.isNotNullOrEmpty((String) result.get("UG_DEF")) && op.equals(ProvisioningPlan.AccountRequest.Operation.Create)) {
                        /** Report the default group of a created account as an added group. */
                        AttributeRequest defGrpAttrReq = new AttributeRequest(strGroupAttr, result.get("UG_DEF").toString());
                        defGrpAttrReq.setOperation(ProvisioningPlan.Operation.Add);
                        ProvisioningResult newResult = new ProvisioningResult();
                        newResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
                        newResult.setRequestID((String) result.get("SP_SIID"));
                        defGrpAttrReq.setResult(newResult);
                        accountReq.add(defGrpAttrReq);
                    }
                    if (isUserAdminAndSystemAccess) {
                        provResult.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring USER_ADMIN");
                    }
                    if (isOperationsAndSystemAccessOperations) {
                        provResult.addWarning("Processing SYSTEM_ACCESS attribute request; ignoring OPERATIONS");
                    }
                }
            }
            accountReq.setResult(provResult);
            if ( log.isDebugEnabled() ) {
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.getRequestID() + " -- " + provResult.getStatus() + " -- " + provResult.getErrors());
                log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.toXml());
            }
        }
        return;
    }


    private void populateMFAData(String attrReqValue, Operation attrRequestOp, String attrName,
                                 HashSet<String> addFactorsList, HashSet<String> delFactorsList,
                                 HashSet<String> setFactorsList, HashSet<String> addPoliciesList,
                                 HashSet<String> delPoliciesList, HashSet<String> setPoliciesList)
    {
        if(attrName.equalsIgnoreCase("MFA.FACTORS"))
        {
            if(attrRequestOp.equals(Operation.Remove))
            {
                delFactorsList.add(attrReqValue);
                log.debug("Adding factor : delFactorsList : " + delFactorsList.toString());
            }
            else if(attrRequestOp.equals(Operation.Set))
            {
                setFactorsList.add(attrReqValue);
                log.debug("Adding factor : setFactorsList : " + setFactorsList.toString());
            }
            else
            {
                addFactorsList.add(attrReqValue);
                log.debug("Adding factor : addFactorsList : " + addFactorsList.toString());
            }
        }
        else
        {
            if(attrRequestOp.equals(Operation.Remove))
            {
                delPoliciesList.add(attrReqValue);
                log.debug("Adding policies : delPoliciesList : " + delPoliciesList.toString());
            }
            else if(attrRequestOp.equals(Operation.Set))
            {
                setPoliciesList.add(attrReqValue);
                log.debug("Adding policies : setPoliciesList : " + setPoliciesList.toString());
            }
            else
            {
                addPoliciesList.add(attrReqValue);
                log.debug("Adding policies : addPoliciesList : " + addPoliciesList.toString());
            }
        }
    }

    private void putFactorsPoliciesinMap(Map<String, Object> data, Application app, HashSet<String > addFactorsList, HashSet<String > delFactorsList,
                                         HashSet<String > setFactorsList, HashSet<String > addPoliciesList,
                                         HashSet<String > delPoliciesList, HashSet<String > setPoliciesList) throws Exception {
        Map<String, Object> oobPolicies = new HashMap<>();
        List<String > newValue = new ArrayList<>();
        char delimitForCol = '\u0002';
        if((!addFactorsList.isEmpty()) || (!setFactorsList.isEmpty()))
        {
            oobPolicies = SMCommon.getAttribute(app, "MFA.OOBPOLICY",
                            new HashMap<String, Object>());
            if (oobPolicies == null) oobPolicies = new HashMap<>(); // getAttribute gives null when MFA.OOBPOLICY is unset
            log.debug("Poplualted OOBPOLICY from app XML : " + oobPolicies.toString());
            String oobPolicyKey;
            if(!setFactorsList.isEmpty())
            {
                for(String setFactorVal : setFactorsList)
                {
                    List<String> oobPoliciesVal = (List<String>)oobPolicies.get(setFactorVal);
                    if(!Util.isEmpty(oobPoliciesVal)) {
                        oobPolicyKey = "MFA." + setFactorVal + ".OOBPOLICY";
                        data.put(oobPolicyKey, oobPoliciesVal);
                    }
                }
                newValue.add("SET");
                newValue.addAll(setFactorsList);
            }
            if(!addFactorsList.isEmpty())
            {
                for(String addFactorVal : addFactorsList)
                {
                    List<String> oobPoliciesVal = (List<String>)oobPolicies.get(addFactorVal);
                    if(!Util.isEmpty(oobPoliciesVal)) {
                        oobPolicyKey = "MFA." + addFactorVal + ".OOBPOLICY";
                        data.put(oobPolicyKey, oobPoliciesVal);
                    }
                }
                if(!Util.isEmpty(newValue))
                {
                    int index = newValue.size() - 1;
                    String valToReplace = newValue.get(index);
                    valToReplace = valToReplace + String.valueOf(delimitForCol).concat("ADD");
                    newValue.set(index, valToReplace);
                }
                else
                {
                    newValue.add("ADD");
                }
                newValue.addAll(addFactorsList);
            }
        }
        if(!Util.isEmpty(delFactorsList))
        {
            if(!Util.isEmpty(newValue))
            {
                int index = newValue.size() - 1;
                String valToReplace = newValue.get(index);
                valToReplace = valToReplace + String.valueOf(delimitForCol).concat("DEL");
                newValue.set(index, valToReplace);
            }
            else
            {
                newValue.add("DEL");
            }
            newValue.addAll(delFactorsList);
        }
        if(!Util.isEmpty(newValue))
        {
            data.put("MFA.FACTORS", new ArrayList<>(newValue));
        }
        newValue.clear();
        if(!setPoliciesList.isEmpty())
        {
            newValue.add("SET");
            newValue.addAll(setPoliciesList);
        }
        if(!addPoliciesList.isEmpty())
        {
            if(!Util.isEmpty(newValue))
            {
                int index = newValue.size() - 1;
                String valToReplace = newValue.get(index);
                valToReplace = valToReplace + String.valueOf(delimitForCol).concat("ADD");
                newValue.set(index, valToReplace);
            }
            else
            {
                newValue.add("ADD");
            }
            newValue.addAll(addPoliciesList);
        }
        if(!Util.isEmpty(delPoliciesList))
        {
            if(!Util.isEmpty(newValue))
            {
                int index = newValue.size() - 1;
                String valToReplace = newValue.get(index);
                valToReplace = valToReplace + String.valueOf(delimitForCol).concat("DEL");
                newValue.set(index, valToReplace);
            }
            else
            {
                newValue.add("DEL");
            }

            newValue.addAll(delPoliciesList);
        }
        if(!Util.isEmpty(newValue))
        {
            data.put("MFA.POLICIES", newValue);
        }
    }

    private void populateResultForRolesAndSources(ProvisioningResult pResult, Set<String> accessSet, String accountId, String operation,
                                                  String group, Map<String, Object> res) {

        String attribute = null;
        if(accessSet.contains("Role")) {
            attribute = "Roles";
        }
        else if (accessSet.contains("Source")){
            attribute = "Sources";
        }

        if((accessSet.contains("Role") || accessSet.contains("Source"))&& res.containsKey(attribute))
        {
            Object roData = res.get(attribute);
            Map requestData = new HashMap();
            requestData.put("USER_ID", accountId);
            requestData.put("SP_SIID", (String) res.get("SP_SIID"));
            if(roData instanceof List) {
                List roDataList = (List) roData;
                if((operation.equalsIgnoreCase("ADD") || operation.equalsIgnoreCase("REP")) && !roDataList.contains(group)){
                    pResult.setStatus("queued");
                    requestData.put(attribute, group);
                    requestData.put("OPERATION", "ADD");
                    pResult.setRequestID(JsonUtil.toJson(requestData));
                }
                else if(operation.equalsIgnoreCase("DEL") && roDataList.contains(group)) {
                    pResult.setStatus("queued");
                    requestData.put(attribute, group);
                    requestData.put("OPERATION", "DEL");
                    pResult.setRequestID(JsonUtil.toJson(requestData));
                }
            }
        }
    }

    @Override
    public ProvisioningResult checkStatus(final String id) throws ConnectorException, GeneralException {
        Map requestData = JsonUtil.toMap(id);
        ProvisioningResult result = new ProvisioningResult();
        result.setStatus("queued");
        result.setRequestID(id);
        String accountID = (String)requestData.get("USER_ID");
        if (Util.isNotNullOrEmpty(accountID)) {
            String op = (String)requestData.get("OPERATION");
            ResourceObject obj = this.getObject("account", accountID, null);
            if(requestData.containsKey("Roles"))
            {
                String requestedRole = (String)requestData.get("Roles");
                List roles = (List)obj.getAttribute("Roles");
                if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(roles) && roles.contains(requestedRole)) ||
                        (op.equalsIgnoreCase("DEL") && (Util.isEmpty(roles) || !roles.contains(requestedRole)))) {
                    result.setStatus("committed");
                    result.setObject(obj);
                }
            }
            if(requestData.containsKey("Sources"))
            {
                String requestedSource = (String)requestData.get("Sources");
                List sources = (List)obj.getAttribute("Sources");
                if(((op.equalsIgnoreCase("ADD") || op.equalsIgnoreCase("REP")) && !Util.isEmpty(sources) && sources.contains(requestedSource)) ||
                        (op.equalsIgnoreCase("DEL") && (Util.isEmpty(sources) || !sources.contains(requestedSource)))) {
                    result.setStatus("committed");
                    result.setObject(obj);
                }
            }
        }
        else {
            result.setStatus("failed");
        }
        return result;
    }

    private void populateConnectionAttributes(String appType, Map<String, Object> data, Set<String> accessSet,
                                               boolean disableRefresh) {
        if(appType.equals("ACF2 - Full"))
        {
            for(String type : accessSet)
            {
                data.put("TYPE", type);
                data.remove("REFRESH"); // a role's or source's REFRESH must not reach the next group
                if(!type.equals("Group"))
                {
                    data.put("REFRESH", disableRefresh ? "N" : "Y");
                }
                break;
            }
        }
        else if(!Util.isEmpty(accessSet))
        {
            data.put("CONNECTION_ATTRIBUTES", new ArrayList<>(accessSet));
        }
    }


    private void removeACF2Permissions(List<AttributeRequest> attrRequests, AttributeRequest attrRequest,
                                       Application app, String msAdmin, AbstractRequest request, String strAceType)
    {
        String attrName = attrRequest.getName();
        String strAceUserName = request.getNativeIdentity();
        ProvisioningResult pResult = new ProvisioningResult();
        try {
            if (!(attrRequest.getOperation().equals(Operation.Remove) && (attrName.equals("AccountDirectPermissions") ||
                    attrName.equals("GroupDirectPermissions")))) {
                String err = "Operation :" + attrRequest.getOperation() + " is not supported for attribute : " + attrName;
                log.error(err);
                pResult.addError(err);
                pResult.setStatus("failed");
                attrRequest.setResult(pResult);
            } else {
                boolean delResult = false;
                Object permission = attrRequest.getValue();
                if (permission instanceof List) {
                    Iterator it = ((List) permission).iterator();
                    String permissionString = null;
                    while (it.hasNext()) {
                        permissionString = ((String) it.next()).toString();
                        // each permission gets a result of its own
                        pResult = new ProvisioningResult();
                        //Call delete
                        log.debug("Permission string : " + permissionString);
                        try {
                            delResult = getSMWrapper(msAdmin).deleteACF2Permission(permissionString, strAceUserName,
                                    strAceType, app);
                        } catch (Exception e) {
                            log.error("Error while deleting permission : " + permissionString);
                            log.error("Exception during deletion : " + e.toString());
                            delResult = false;
                            pResult.addError(e);
                        }

                        if (delResult) {
                            pResult.setStatus("committed");
                        } else {
                            pResult.setStatus("failed");
                        }
                        setProvisioningResult(null, attrRequests, request, permissionString, pResult);
                    }
                } else {
                    //Call delete
                    delResult = getSMWrapper(msAdmin).deleteACF2Permission(permission.toString(), strAceUserName,
                            strAceType, app);
                    if (delResult) {
                        pResult.setStatus("committed");
                    } else {
                        pResult.setStatus("failed");
                    }
                    attrRequest.setResult(pResult);
                }
            }
        } catch (TimeoutException e) {
            log.error("TimeoutException in provision : " + e.getMessage(), e);
            pResult.addError( e);
            pResult.setStatus("retry");
            attrRequest.setResult(pResult);
        } catch (Exception e) {
            log.error("Exception in provision : " + e.getMessage(), e);
            pResult.addError( e);
            pResult.setStatus("failed");
            attrRequest.setResult(pResult);
        }

    }

    private boolean isInvalidSystemAccess(Object systemAccess)
    {
        boolean isInvalid = false;
        String sysAccess;
        List systemAccessLst = null;

        if(systemAccess instanceof List && !Util.isEmpty((List)systemAccess)) {
            systemAccessLst = getDefaultSystemAccess();
            for (Object value : (List) systemAccess) {
                sysAccess = (String)value;
                if (!systemAccessLst.contains(sysAccess)){
                    isInvalid = true;
                    break;
                }
            }
        }
        else if(systemAccess instanceof String && Util.isNotNullOrEmpty((String)systemAccess)){
            systemAccessLst = getDefaultSystemAccess();
            if (!systemAccessLst.contains(systemAccess)){
                isInvalid = true;
            }
        }
        return isInvalid;
    }

    private List<String> getDefaultSystemAccess() {
        List<String> defaultSysAccessLst = new ArrayList<>();
        defaultSysAccessLst.add("SPECIAL");
        defaultSysAccessLst.add("NOSPECIAL");
        defaultSysAccessLst.add("OPERATIONS");
        defaultSysAccessLst.add("NOOPERATIONS");
        defaultSysAccessLst.add("AUDITOR");
        defaultSysAccessLst.add("NOAUDITOR");
        defaultSysAccessLst.add("ROAUDIT");
        defaultSysAccessLst.add("NOROAUDIT");
        return defaultSysAccessLst;
    }

    private void removeOperations(Set<String> accessSet) {
        accessSet.remove("Add");
        accessSet.remove("Remove");
        accessSet.remove("Set");
    }


   /**
    * Moves each request's result onto matching attribute requests. A list value is split into one
    * copy per match, so every value carries its own result.
    */
   private void setProvisioningResult(String strGroup, List<AttributeRequest> attrRequests, AbstractRequest req, String attribute, ProvisioningResult provRes) throws Exception {
        AttributeRequest attr = null;
        for(ListIterator i = attrRequests.listIterator(); i.hasNext();) {
            attr = (AttributeRequest)i.next();
            String attributeName = attr.getName();
            Object objectValue = attr.getValue();
            AttributeRequest newAttr = null;
            
            // Group values match by substring, so a prefixed value like "SPECIAL.Admins" still
            // matches "Admins".
            if(strGroup != null && strGroup.equals(attributeName)) {
                if(objectValue instanceof List) {
                    List<String> groups = (List)objectValue;
                    setResultForMergedAttributeRequests(req, attr, groups, attribute, provRes);
                    // The merged original is dropped once its matching values have been re-added
                    // as single-value copies.
                    req.remove(attr);
                } else {
                    String strValue = (String)objectValue;
                    if(strValue.contains(attribute)) {
                        newAttr = (AttributeRequest)getConnectorServices().deepCopy(attr);
                        newAttr.setResult(provRes);
                        req.add(newAttr);
                        req.remove(attr);
                    }
                }
            } else if((strGroup == null && attributeName.equals("AccountDirectPermissions")) ||
                    attributeName.equals("GroupDirectPermissions")) {
                newAttr = (AttributeRequest)getConnectorServices().deepCopy(attr);
                newAttr.setResult(provRes);
                newAttr.setValue(attribute);
                req.add(newAttr);
                req.remove(attr); 
            } else if(attributeName.equals("Sources") || attributeName.equals("Roles")) {
                // Sources and Roles match by exact equality, unlike groups.
                if(objectValue instanceof List) {
                    List<String> sources = (List<String>)objectValue;
                    AttributeRequest dummyAttr = null;
                    for(String source : sources) {
                        if(source.equals(attribute)) {
                            dummyAttr = (AttributeRequest)getConnectorServices().deepCopy(attr);
                            dummyAttr.setValue(source);
                            dummyAttr.setResult(provRes);
                            req.add(dummyAttr); 
                        }
                    }
                    req.remove(attr);
                } else {
                    String value = (String)attr.getValue();
                    if(value.equals(attribute)) {
                        attr.setResult(provRes);
                        req.add(attr); 
                    }
                }
            }
        }
    }

    // Each access flag is either kept or turned into its "NO" counterpart; ROAUDIT only for SYSTEM_ACCESS.
    private List<String> getAddRemoveConnectionAttributes(Set<String> accessLst, String reqName) {
        List<String> addRemoveAccessLst = new ArrayList<String>();
        if(!Util.isEmpty(accessLst)) {
            if(accessLst.contains("SPECIAL"))
                addRemoveAccessLst.add("SPECIAL");
            else
                addRemoveAccessLst.add("NOSPECIAL");
            
            if(accessLst.contains("OPERATIONS"))
                addRemoveAccessLst.add("OPERATIONS");
            else
                addRemoveAccessLst.add("NOOPERATIONS");
            
            if(accessLst.contains("AUDITOR"))
                addRemoveAccessLst.add("AUDITOR");
            else
                addRemoveAccessLst.add("NOAUDITOR");
            
            if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")) {
                if(accessLst.contains("ROAUDIT"))
                    addRemoveAccessLst.add("ROAUDIT");
                else
                    addRemoveAccessLst.add("NOROAUDIT");
            }
        } else {
            addRemoveAccessLst.add("NOSPECIAL");
            addRemoveAccessLst.add("NOOPERATIONS");
            addRemoveAccessLst.add("NOAUDITOR");
            if(Util.isNotNullOrEmpty(reqName) && reqName.equals("SYSTEM_ACCESS")) 
                addRemoveAccessLst.add("NOROAUDIT");
        }
        return addRemoveAccessLst;
    }

    
    /**
     * Case-insensitive prefix test, while generateGroupAccessMap and isPrivilegedAccessRequest
     * compare prefixes case-sensitively.
     */
    private boolean isConnectionAttribute(String group) {
        boolean special = false;
        if(Util.isNotNullOrEmpty(group) &&
           (group.toUpperCase().startsWith("SPECIAL.") || 
            group.toUpperCase().startsWith("OPERATIONS.") ||
            group.toUpperCase().startsWith("AUDITOR.")))
            special = true;
        return special;
    }

    
    /**
     * SYSTEM_ACCESS wins over OPERATIONS. Returns true only when OPERATIONS was dropped.
     */
    private boolean checkOperationsAndSystemAccessOperations(Map<String, Object> data) {
        boolean opRemoved=false;
        if(data.containsKey("OPERATIONS") && data.containsKey("SYSTEM_ACCESS")) {
        	data.remove("OPERATIONS");
        	opRemoved=true;
        }
        return opRemoved;
    }
    
    /**
     * SYSTEM_ACCESS wins over USER_ADMIN. Returns true only when USER_ADMIN was dropped.
     */
    private boolean checkUserAdminAndSystemAccess(Map<String, Object> data) {
        boolean userAdminRemoved=false;
        if(data.containsKey("USER_ADMIN") && data.containsKey("SYSTEM_ACCESS")) {
        	data.remove("USER_ADMIN");
        	userAdminRemoved=true;
        }
        return userAdminRemoved;
    }
    
    
    private void setResultForMergedAttributeRequests(AbstractRequest accountReq, AttributeRequest attrReq, List<String> groupList, String group, ProvisioningResult provRes) throws Exception {
        AttributeRequest dummyAttr = null;
        for(String strGroup : groupList) {
            if(strGroup.contains(group)) {
                dummyAttr = (AttributeRequest)getConnectorServices().deepCopy(attrReq);
                dummyAttr.setValue(strGroup);
                dummyAttr.setResult(provRes); 
                accountReq.add(dummyAttr);
            }
        }
    }
    
    
    /**
     * Collects operations and access flags per plain group name. For example, "SPECIAL.Admins"
     * with Remove stores Admins -> {Remove, NOSPECIAL}. group must be non-null.
     */
    private void generateGroupAccessMap(Map<String, Set<String>> groupAccessMap, String group, Operation operation, String type) {
        String access="";
        String groupName="";
        if(group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || 
                group.startsWith("AUDITOR.")) {
            // Splits at the first dot only, so "AUDITOR.a.b" keeps "a.b" as the group name.
            access = group.substring(0, group.indexOf("."));
            if(operation.equals(Operation.Remove))
                access = "NO" + access;
            groupName = group.substring(group.indexOf(".")+1, group.length());
        } else 
            groupName = group;
        if(groupAccessMap.containsKey(groupName)) {
            Set<String> accessSet = groupAccessMap.get(groupName); 
            if(operation.name().equals("Remove")) {
                // A set that is exactly {Remove} is left unchanged by further removes.
                if(!accessSet.contains("Remove") || accessSet.size() != 1) {
                    // A plain remove, with no access prefix, wipes earlier flags so the group is
                    // only removed.
                    if(accessSet.contains("Remove") && Util.isNullOrEmpty(access)) {
                        accessSet.clear();
                        accessSet.add("Remove");
                    } else {
                        accessSet.add(operation.name());
                        if(Util.isNotNullOrEmpty(access))
                            accessSet.add(access);
                    }
                }
            } else {
                accessSet.add(operation.name());
                if(Util.isNotNullOrEmpty(access))
                    accessSet.add(access);
            }
            groupAccessMap.put(groupName, accessSet);
        } else {
            Set<String> opsSet = new HashSet<String>();
            opsSet.add(operation.name());
            // type is recorded only when the group is first seen.
            if(Util.isNotNullOrEmpty(type))
                opsSet.add(type);
            if(Util.isNotNullOrEmpty(access))
                opsSet.add(access);
            groupAccessMap.put(groupName, opsSet);
        }
    }
    
    /**
     * Returns the group without its access prefix. For example, "AUDITOR.Ops" returns "Ops" and
     * puts [AUDITOR] under CONNECTION_ATTRIBUTES.
     */
    private String isPrivilegedAccessRequest(String group, Map<String, Object> data) {
        if(group.startsWith("SPECIAL.") || group.startsWith("OPERATIONS.") || 
                group.startsWith("AUDITOR.")) {
            String access = group.substring(0, group.indexOf("."));
            data.put("CONNECTION_ATTRIBUTES", Arrays.asList(access));
            group = group.substring(group.indexOf(".")+1, group.length());
        } else
            data.remove("CONNECTION_ATTRIBUTES");
        return group;
    }
    


	/**
	 * Applies one group, role, source or resource request to the target through SMWrapper. It
	 * records the outcome on the request, and on each "permission" attribute request. Timeouts and
	 * other failures are rethrown after a result has been set on the request.
	 */
	private void handleObjectRequest(ObjectRequest req) throws Exception {

        //The SM provisioning result
        ProvisioningResult provResult = new ProvisioningResult();

        //The SM Results
        Map<String, Object> result = null;
        Map<String, Object> resultPermission = null;
        String strGroupOE = "";
        String strGroupPR = "";
        String strResType = "";

        // Name of the application in this provisioning request
        String appName = req.getApplication();

        Map<String, Object> object = null;

        Application app = getApplication();

        if (app == null) {
            throw new GeneralException("Unable to find application named["
                    + appName + "]");
        }

        String objectType = req.getType();

        Schema schema = app.getSchema(objectType);

        if (schema == null) {
            throw new GeneralException(
                    "Unable to find group schema for application named["
                            + appName + "]");
        }

        List<AttributeDefinition> attrDefs = schema.getAttributes();
        
        String shouldUseMSAdminDefined = SMCommon.getAttribute(app,"useMSAdminDefined",new String());

        String msAdmin = null;
        
        // The MS administrator is required only when useMSAdminDefined is exactly "Y"
        // (case-sensitive). Otherwise msAdmin stays null.
        if(Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {

        	msAdmin = (String)req.getArgument("msAdmin");
        	
        	if(Util.isNullOrEmpty(msAdmin))
        		throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for ["+ appName+"]");

        }

        // request attributes
        Map<String, Object> data = new HashMap<String, Object>();
        Map<String, Object> permissionData = new HashMap<String, Object>();
        List<Map<String, Object>> permissionDataList = new ArrayList<Map<String, Object>>();     
        HashMap<String, String> splAceAttrs = SMCommon.getAttribute(app,"splAceAttributes",new HashMap<String, String>());
                
        ObjectOperation op = req.getOp();
        String groupId = req.getNativeIdentity();
        String identityAttribute = schema.getIdentityAttribute();   
                
        boolean isRoleSrcProvSupported = isRoleAndSourceProvisioningSupported();
        
        // Without role/source support, only group and resource types may be provisioned.
        if( !isRoleSrcProvSupported )
        	if(	!(objectType.equalsIgnoreCase("group") || objectType.equalsIgnoreCase("resource") ) )
        		throw new InvalidConfigurationException(op.name()+ " "+ objectType +" is not supported.", "Upgrade Mainframe Connector to the latest version.", null);
        	
        //Step 1 - identify attributes for provisioning
        // identify attributes and its values
        List<AttributeRequest> attrRequests = req.getAttributeRequests();
        
		ResourceObject resultResObject = null;

		// The Attributes into the request.
        if (attrRequests != null && attrRequests.size() > 0) {

            final ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
            // Set for each multi-valued Add or Remove to the values of its own attribute.
            List<String> currentValue = null;

            while (iterator.hasNext()) {
                final AttributeRequest attrRequest = iterator.next();
                final String attrName = attrRequest.getName();

                // GROUP_OE_PR and GROUP_PR are kept out of the data map and passed separately.
                // GROUP_OE_PR is used only on Create.
                if ("GROUP_OE_PR".equals(attrName)) {

                    strGroupOE = attrRequest.getValue().toString();

                } 
                else if ("GROUP_PR".equals(attrName)) {

                    strGroupPR = attrRequest.getValue().toString();

                }  
                else if (schema.getIdentityAttribute().equals(attrName)) {

                
                	// The request's native identity takes precedence. The identity attribute value
                	// is used only when the native identity is null.
                	if(groupId == null)
                		groupId = attrRequest.getValue().toString();
                    
                } 
                else if (app.getType().equals("ACF2 - Full") && attrName.equals("GroupDirectPermissions")) {
                    removeACF2Permissions(attrRequests,attrRequest,app, msAdmin, req, "2");                                    
                }
                else if (app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("IncludeList") || attrName.equalsIgnoreCase("ExcludeList"))) {
                    List<String> newValue = new ArrayList<String>();
                    Object lvalue = attrRequest.getValue();
                    String attrOp = "";
                    int index = 0;
                    if(data.containsKey(attrName)) {
                        newValue = (List<String>)data.get(attrName) ;  
                        if (!Util.isEmpty(newValue)) {
                        	index = newValue.size() - 1;
                        	attrOp =  newValue.get(index); 
                        	char delimitForCol = 2 ;
                        	attrOp = attrOp + delimitForCol ;
                        } 
                        
                    }  
                    if( attrRequest.getOperation().equals(Operation.Remove)) {
                      attrOp = attrOp + "DEL";
                    }                    
                    else if(attrRequest.getOperation().equals(Operation.Set)){
                      attrOp = attrOp + "REP";
                    }
                    else{
                      attrOp = attrOp + "ADD";
                    }
                    // Only the first request for the attribute reaches add(); later ones replace
                    // the last element with the extended value.
                    if ( index >= newValue.size() ){
                    	newValue.add(attrOp);
                    }else{
                    	newValue.set(index,attrOp);
                    }
                    
                    if(lvalue instanceof List) {
                       for (Iterator it=((List<String>)lvalue).iterator();it.hasNext();){
                          String itValue = (String) it.next();
                          if((itValue != null) && (itValue.length() != 0))
                             newValue.add(itValue);
                       }
                    }
                    else {
                       // A single empty or null value is kept as "", so the code still has a value
                       // slot. Empty items inside a list value are dropped instead.
                       if(( attrRequest.getValue() != null) && ( attrRequest.getValue().toString().length() != 0 ))
                          newValue.add(attrRequest.getValue().toString());
                       else
                          newValue.add("");
                    }  
                    data.put(attrName,newValue);
                } 
                else if (app.getType().equals("ACF2 - Full") && attrName.equalsIgnoreCase("disableRefresh")) {
                    
                    Object lvalue = attrRequest.getValue();

                    if(lvalue instanceof String) {

                		if(lvalue.toString().equalsIgnoreCase("true"))
                    		data.put("REFRESH", "N"); 
                    	else 
                    		data.put("REFRESH", "Y"); 

                    }
                }
                else if (app.getType().equals("ACF2 - Full") && 
                		 (attrName.equalsIgnoreCase("RoleName") || attrName.equalsIgnoreCase("SourceName"))) {

                } 
                else if (op == ObjectOperation.Modify) {

                    List<AttributeDefinition> attrDefs2 = schema.getAttributes();
                    AttributeDefinition attrDef = null;
                    attrDef = schema.getAttributeDefinition(attrRequest.getName());

                    // Attributes outside the schema are passed through as they are. The exception
                    // is "permission", which is collected with its request arguments plus RES_ID
                    // and applied after the object itself.
                    if (attrDef == null) {
                    	 if (attrRequest.getName().equalsIgnoreCase("permission")){
                         	Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                         	resData.put("RES_ID", attrRequest.getValue());
                     		permissionDataList.add(resData);
                           }else
                        	data.put(attrRequest.getName(), attrRequest
                                .getValue());
                        continue;
                    }

                    // Clearing a single-valued attribute is sent as an empty string.
                    if (!attrDef.isMulti()
                            && attrRequest.getOperation().equals(
                                    Operation.Remove)) {
                    	data.put(attrRequest.getName(), "");
                    } else if (attrDef.isMulti()
                            && !attrRequest.getOperation().equals(
                                    Operation.Set)) {
                        // The current object is read from the target at most once per request, and
                        // only when a multi-valued Add or Remove needs the existing values to
                        // merge with. Each attribute merges into its own values: those an earlier
                        // request for it left in data, else the current ones.
                        if (object == null) {
                            object = this.getSMWrapper(msAdmin).getEntitlementObject(
                                    groupId, schema, app);
                        }
                        currentValue = data.containsKey(attrRequest.getName())
                                ? (List<String>) data.get(attrRequest.getName())
                                : (List<String>) object.get(attrDef.getInternalOrName());

                        // A missing or empty current value starts from an empty list, so Add still
                        // works on an attribute that has no values yet.
                        if (currentValue == null || currentValue.size() == 0) {
                            currentValue = new ArrayList<String>();
                        }

                        // List.remove drops only the first matching occurrence. Values that are
                        // absent are ignored.
                        if (attrRequest.getOperation().equals(Operation.Remove)) {
                            Object lvalue = attrRequest.getValue();

                            if (lvalue instanceof List) {
                                Iterator it = ((List<String>) lvalue).iterator();

                                while (it.hasNext()) {
                                    String itValue = (String) it.next();

                                    if ((itValue != null) && (itValue.length() != 0))
                                        currentValue.remove(itValue);
                                }

                            } else {
                                if ((attrRequest.getValue() != null)
                                        && (attrRequest.getValue().toString()
                                                .length() != 0))
                                    currentValue.remove(attrRequest.getValue()
                                            .toString());
                            }

                        } else if (attrRequest.getOperation().equals(Operation.Add)) {
                            Object lvalue = attrRequest.getValue();

                            if (lvalue instanceof List) {
                                Iterator it = ((List<String>) lvalue).iterator();

                                while (it.hasNext()) {
                                    String itValue = (String) it.next();

                                    if ((itValue != null) && (itValue.length() != 0))
                                        currentValue.add(itValue);
                                }

                            } else {
                                if ((attrRequest.getValue() != null)
                                        && (attrRequest.getValue().toString()
                                                .length() != 0))
                                    currentValue.add(attrRequest.getValue()
                                            .toString());
                            }
                        }

                        data.put(attrRequest.getName(), currentValue);
                    } else if (attrDef.isMulti()
                            && attrRequest.getOperation().equals(Operation.Set)) {
                        List<String> newValue = new ArrayList<String>();
                        Object lvalue = attrRequest.getValue();

                        if (lvalue instanceof List) {
                            Iterator it = ((List<String>) lvalue).iterator();

                            while (it.hasNext()) {
                                String itValue = (String) it.next();

                                if ((itValue != null) && (itValue.length() != 0))
                                    newValue.add(itValue);
                            }

                        } else {
                            if ((attrRequest.getValue() != null)
                                    && (attrRequest.getValue().toString()
                                            .length() != 0))
                                newValue.add(attrRequest.getValue().toString());
                        }                       

                        data.put(attrRequest.getName(), newValue);

                    } else {
                        if (attrRequest.getName().equalsIgnoreCase("permission")){
                         	Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                         	resData.put("RES_ID", attrRequest.getValue());
                     		permissionDataList.add(resData);
                           }else
                        	data.put(attrRequest.getName(), attrRequest.getValue());
                    }
                } else {
                    if (attrRequest.getName().equalsIgnoreCase("permission")){
                    	Map<String, Object> resData = attrRequest.getArguments() != null ? attrRequest.getArguments() : new HashMap<String, Object>();
                    	resData.put("RES_ID", attrRequest.getValue());
                		permissionDataList.add(resData);
                      }else
                    data.put(attrRequest.getName(), attrRequest.getValue());
                }

            } // while()
         }

        // Tags the log lines, so that concurrent provisioning threads can be told apart.
        long ThreadId = Thread.currentThread().getId();		
		
        // CREATE || DELETE || MODIFY Scenario
        if( isConnectionAttribute(groupId) ){
			String errorString = op.name() + " group failed. [" + groupId + "] is not a valid group.";

			provResult.setStatus("failed");

			provResult.addError( errorString );
			req.setResult( provResult );
			
			log.error( errorString );

		}
		else if( Util.isNullOrEmpty(groupId) ){
	   	  	InvalidConfigurationException ex = new InvalidConfigurationException();
	   	  	
	   	  	ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute",	new Object[] { objectType, identityAttribute });
	   	  	ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute", new Object[] {identityAttribute});
	   	  	throw ex;
	   	}
        else {
            try{
                //Setting the Type for Group, Role and Source
            	if( app.getType().equals("ACF2 - Full")  && isRoleSrcProvSupported ) {       		
                	// Any type other than group or role is sent as Source.
                	if(objectType.equalsIgnoreCase("Group")) 
                		data.put("TYPE", "Group");
                	else if(objectType.equalsIgnoreCase("Role"))
            			data.put("TYPE", "Role");
            		else
            			data.put("TYPE", "Source");
            
                	// A disableRefresh value from the request wins. Only when none was given does
                	// the application-level setting decide REFRESH.
                	if( (objectType.equalsIgnoreCase("role") || objectType.equalsIgnoreCase("source")) && !data.containsKey("REFRESH"))
            			if (app.getBooleanAttributeValue("disableRefresh"))
                    		data.put("REFRESH", "N"); 
            			else
                    		data.put("REFRESH", "Y"); 

            	}
            	if( (op.equals(ObjectOperation.Create) || op.equals(ObjectOperation.Delete) || op.equals(ObjectOperation.Modify)) )
                {
                    if(objectType.equalsIgnoreCase("resource"))
                    {
                    	groupId = groupId.toUpperCase();
                    	
                    	// The uppercased ID must contain " OF " before " TYPE ". Example: "payroll
                    	// of type saf" becomes "PAYROLL OF TYPE SAF" and passes. The uppercased
                    	// form is also what gets sent to the wrapper.
                    	if(!groupId.contains(" OF ") || !groupId.contains(" TYPE ") || (groupId.indexOf(" OF ") > groupId.indexOf(" TYPE ")))
                    	{
                    		String errorString = op.name() + " resource failed. [" + groupId + "] is not in valid format. Provide in \"RES_ID of type RES_TYPE\" format";
                            provResult.setStatus("failed");
                            provResult.addError(errorString);
                            req.setResult(provResult);
                            log.error(errorString);
                            return;
                    	}
                    }
                }    
                if( op.equals(ObjectOperation.Delete) ){
                    result = this.getSMWrapper(msAdmin).DeleteEntitlementObject(groupId, data, app
                                    .getSchema(objectType), app, objectType);
                
                } else if(op.equals(ObjectOperation.Create)) {
                    SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.AddGroup(groupId, data,
                                    strGroupOE, strGroupPR,
                                    app.getSchema(objectType), app, objectType);
                    
                    // Success is detected by the word "successfully" in SP_ActualMsg, not by a
                    // return code.
                    if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
                        resultResObject = buildResourceObjectFromMap(schema, result, 
                        		smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
                        
                } else if(op.equals(ObjectOperation.Modify)) {

                    // A Modify with no attributes and no GROUP_PR skips the target call. result
                    // stays null, so no request-level result is set below.
                    if( data.size() > 0 || Util.isNotNullOrEmpty(strGroupPR) ) {
                    	SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    	result = smWrapperObj.UpdateGroup(groupId, data,
                                strGroupPR, app.getSchema(objectType),
                                app, objectType);
                    
	                    if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
	                        resultResObject = buildResourceObjectFromMap(schema, result, 
	                        		smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
	                    }
                    }
                }
                    
                int i = 0;
                // Permissions follow every Modify, but a Create only when the object was created.
                if(	( op.equals(ObjectOperation.Modify) || 
                		( op.equals(ObjectOperation.Create) && (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) ) )
                    
                	&& !permissionDataList.isEmpty()){
               
	            	for(i=0; i<permissionDataList.size();i++){
	                	permissionData = permissionDataList.get(i);
	                	
	                	String resID = (String)permissionData.get("RES_ID");
	                	String resIDUpper = resID.toUpperCase();
	                	
	                	
	                	// The format is checked on an uppercased copy. The original resID is still
	                	// used below to find the matching attribute request, because that request
	                	// holds the value as it was given.
	                	if(resIDUpper.contains(" OF ") && resIDUpper.contains(" TYPE ") && (resIDUpper.indexOf(" OF ") < resIDUpper.indexOf(" TYPE ")) ){
	                		SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
		                	resultPermission = smWrapperObj.addPermissionGroup(groupId, permissionData, app);
	     	                // Each permission gets its own result, decided from the three return
	     	                // codes rather than the message text.
	     	                String prepostFailed = this.checkRcStatus(resultPermission);
	     	               	ProvisioningResult pResult = new ProvisioningResult();
	     	                
	     	                if (prepostFailed.equals("Rc_Success")) {
	     	                    pResult.setStatus("committed");
	     	                   	pResult.setRequestID((String)resultPermission.get("SP_SIID"));
	     	                   	
	     	                    req.getAttributeRequest("permission", resID).setResult(pResult);
	     	                } 
	     	                else {
		     	               	pResult.setStatus("failed");
		     	               	pResult.setRequestID((String)resultPermission.get("SP_SIID"));
		     	               	String preScriptResult = "PreScript Message: " + (String)resultPermission.get("SP_PreMsg") + "  ";
		     	               	String pstScriptResult = "PostScript Message: " + (String)resultPermission.get("SP_PostMsg") + "  ";
		     	               	String ActualResult = "ActualMsg: " + (String)resultPermission.get("SP_ActualMsg") + "  ";
		     	               	
		     	               	pResult.addError(preScriptResult + ActualResult + pstScriptResult);        		
		     	               	req.getAttributeRequest("permission", resID).setResult(pResult);
		     	               	
		     	               	log.error(preScriptResult + ActualResult + pstScriptResult);   
	     	                }
	                	}else{
	                		String errorString = "Add permission failed. [" + permissionData.get("RES_ID").toString() + "] is not in valid format. Provide in \"RES_ID of type RES_TYPE\" format";
	                        ProvisioningResult pResult = new ProvisioningResult();
	                		pResult.setStatus("failed");
	                		pResult.addError( errorString );
	                        req.getAttributeRequest("permission", permissionData.get("RES_ID")).setResult(pResult);          		
	                				
	                		// RES_ID was added to the argument map only for the wrapper call. Take
	                		// it out when no call is made.
	                		permissionData.remove("RES_ID");
	                		log.error( errorString );
	                	}
	                } 
            	}else{
            		for(i=0; i<permissionDataList.size();i++){
	                	permissionData = permissionDataList.get(i);
	                	// Permissions are not sent here, e.g. after a failed create, so RES_ID is
	                	// removed from every collected argument map.
	                	permissionData.remove("RES_ID");
            		}
            	}
	            /*handling exceptions for provisioner */
            }  catch (TimeoutException e) {			
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" TimeoutException in provision:" + e.getMessage(), e);
				
	            ProvisioningResult pResult = new ProvisioningResult();
	            pResult.setStatus("retry");
	            req.setResult( pResult );
				throw e;
			} catch (GeneralException e) {
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" GeneralException in provision:" + e.getMessage(), e);
				
	            ProvisioningResult pResult = new ProvisioningResult();
	            pResult.setStatus("retry");
	            req.setResult( pResult );
				throw e;
            } catch (Exception e) {
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" Exception in provision:" + e.getMessage(), e);
				
                ProvisioningResult pResult = new ProvisioningResult();

                
                // For other exceptions, shouldRetry decides the status.
                this.shouldRetry(e, null, pResult);

                pResult.addError(e);

                req.setResult(pResult);
                throw e;
            }

            // Checking the provisioning result SP return codes
            if( result != null ){
            	
				// On success SP_SIID must be present, because toString is called on it. The
				// failure path tolerates its absence.
				if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
					provResult.setStatus("committed");
					provResult.setRequestID(result.get("SP_SIID").toString());
					
					
					// Setting the provisioning result object with the
					// ResourceObject built from the result
					if (resultResObject != null ) {
						if ( op.equals(ProvisioningPlan.AccountRequest.Operation.Create)) {
					                provResult.setObject(resultResObject);
					        }  
					}
					
				} else {
					provResult.setStatus("failed");
					provResult.setRequestID((String)result.get("SP_SIID"));
					provResult.addError((String)result.get("SP_ActualMsg"));
				}
				provResult.setObject(resultResObject);
				req.setResult(provResult);
				
				if( log.isDebugEnabled() ){
					log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.getRequestID() + " -- " + provResult.getStatus() + " -- " + provResult.getErrors() );
					log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.toXml());
				}
            }
        }
    }

    /**
     * Returns "Rc_Success" or "Rc_Failed" from the actual, pre and post return codes. The checks
     * run in this order: null result, a missing code, a code in failedRCSet, a code configured as
     * failure, and last, all three in successRCSet. failedRCSet and successRCSet must be filled
     * before the first call.
     */
    private String checkRcStatus(Map<String, Object> res) throws ConnectorException {
        String rtnStat = "";
        
        //If the result is null - return Failed
        if (res == null) {
            if (log.isDebugEnabled())
                log.debug("checkRcStatus() returned failure since result was null");
            rtnStat = "Rc_Failed";
            return rtnStat;
        }
        
        // All three codes must be present; one missing code fails the call.
        if( res.get("SP_ActualReturnCode") == null 
        		|| res.get("SP_PreReturnCode") == null
        		|| res.get("SP_PostReturnCode") == null
        	)
        {
            if (log.isDebugEnabled())
                log.debug("checkRcStatus() returned failure since Actual "
                        + "or Pre or Post return code was null");
            rtnStat = "Rc_Failed";
            return rtnStat;
        }

        //If Actual or Pre or Post is a failed return code then return failure status        	
        if(   failedRCSet.contains( res.get("SP_ActualReturnCode") ) 
           || failedRCSet.contains( res.get("SP_PreReturnCode") )
           || failedRCSet.contains( res.get("SP_PostReturnCode") )
          )
        {
            if (log.isDebugEnabled()) 
                log.debug("checkRcStatus() returned failure since Actual "
                        + "or Pre or Post return code was ERROR or FATAL");

            rtnStat = "Rc_Failed";
            return rtnStat;
        }
        
		// Trace only; the configured values are read again for the log message.
		if( log.isTraceEnabled() )
			log.trace("Configured return codes status: failWhenSkip = " + SMCommon.getAttribute(getApplication(),"failWhenSkip",new String())
					+ " failWhenWarn = " + SMCommon.getAttribute(getApplication(),"failWhenWarn",new String()) );



        // WARN and SKIP return codes may be configured to be treated as failure.
		if ( isRCConfiguredAsFailure( res.get("SP_ActualReturnCode") )
				|| isRCConfiguredAsFailure( res.get("SP_PreReturnCode") ) 
				|| isRCConfiguredAsFailure( res.get("SP_PostReturnCode") )
		) 
		{
			if (log.isDebugEnabled()) {
				log.debug("checkRcStatus() returned failure since SKIP or WARN " 
							+ "return code was configured to fail "  
							+ "failWhenSkip = " + SMCommon.getAttribute(getApplication(),"failWhenSkip",new String())
							+ " failWhenWarn = " + SMCommon.getAttribute(getApplication(),"failWhenWarn",new String()) 
						);
			}
			rtnStat = "Rc_Failed";
			return rtnStat;
		}

        // A code in neither set still fails, because success needs all three codes to be known
        // successes.
        if (successRCSet.contains( res.get("SP_ActualReturnCode") ) 
        		&& successRCSet.contains( res.get("SP_PreReturnCode") )
        		&& successRCSet.contains( res.get("SP_PostReturnCode") )	
        		)
			rtnStat = "Rc_Success";
        else
	        //Return failed by default if none of the conditions were met
			rtnStat = "Rc_Failed";

        return rtnStat;
    }



	/**
	 * Return true if the return code is configured as a failure
	 * 
	 * @param rc
	 *            the return code as a string
	 * @return true or false
	 */
	private boolean isRCConfiguredAsFailure(Object rc) throws ConnectorException {
		// Return code "1" fails only when failWhenSkip is exactly "true"; "2" fails unless
		// failWhenWarn is exactly "false", so a missing setting counts "2" as a failure. Any other
		// code never fails.
		boolean result = false;
		String failWhenSkip = SMCommon.getAttribute(getApplication(), "failWhenSkip", new String());
		String failWhenWarn = SMCommon.getAttribute(getApplication(), "failWhenWarn", new String());
		if (rc.equals("1")) {
			if (Util.isNotNullOrEmpty(failWhenSkip) && failWhenSkip.equals("true")) {
				result = true;
			}
		} else if ((rc.equals("2"))
				&& ((!Util.isNotNullOrEmpty(failWhenWarn) || !failWhenWarn.equals("false")))) {
			result = true;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void handlePermissionRequest(PermissionRequest perm, AccountRequest account) throws Exception {

		ProvisioningResult provResult = new ProvisioningResult();

		String target = perm.getTarget();
		String rights = perm.getRights();
		Map<String, String> addInfoKeys = new HashMap<String, String>();
		Map<String, Object> accountDetails = new HashMap<String, Object>();

		Application app = this.getApplication();

		addInfoKeys =
				SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
						new HashMap<String, String>());
		String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
		String msAdmin = null;

		String appName = account.getApplicationName();
		// With useMSAdminDefined set to exactly "Y", the request must carry an msAdmin argument.
		// Otherwise the configured administrator is used and the test-connection check applies.
		if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {

			msAdmin = (String) account.getArgument("msAdmin");
			if (Util.isNullOrEmpty(msAdmin)) {
				throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for ["
						+ appName + "]");
			}

		}

		// The permission is always removed, whatever operation the request names. The outcome is
		// recorded only on the request, not thrown.
		boolean result =
				getSMWrapper(msAdmin).deleteTargetPermission(target, rights, accountDetails, addInfoKeys, app);
		provResult = new ProvisioningResult();
		if (result) {
			provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		} else {
			provResult.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		perm.setResult(provResult);
	}

	@SuppressWarnings("unchecked")
	private void handleObjectPermissionRequest(PermissionRequest perm, ObjectRequest object) throws Exception {

		ProvisioningResult provResult = new ProvisioningResult();

		String target = perm.getTarget();
		String rights = perm.getRights();
		Map<String, String> addInfoKeys = new HashMap<String, String>();
		Map<String, Object> accountDetails = new HashMap<String, Object>();

		Application app = this.getApplication();

		addInfoKeys =
				SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
						new HashMap<String, String>());
		String shouldUseMSAdminDefined = SMCommon.getAttribute(app, "useMSAdminDefined", new String());
		String msAdmin = null;

		String appName = object.getApplicationName();
		// Same rule as account permissions: "Y" requires msAdmin on the object request.
		if (Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {

			msAdmin = (String) object.getArgument("msAdmin");
			if (Util.isNullOrEmpty(msAdmin)) {
				throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for ["
						+ appName + "]");
			}

		}

		boolean result =
				getSMWrapper(msAdmin).deleteTargetPermission(target, rights, accountDetails, addInfoKeys, app);
		provResult = new ProvisioningResult();
		if (result) {
			provResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		} else {
			provResult.setStatus(ProvisioningResult.STATUS_FAILED);
		}
		perm.setResult(provResult);
	}

	@SuppressWarnings({"unchecked", "unused"})
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
			throws ConnectorException {
		Map object = null;
		Schema schema = null;
		SMWrapper objWrapper = null;
		if (objectType.equals("account")) {
			try {
				schema = getApplication().getSchema("account");
				objWrapper = getSMWrapper(null);
				object = objWrapper.getUser(identity, schema, getApplication(), true);
				// Must be set right before the second getSMWrapper call, because any getSMWrapper
				// call clears it.
				isTestConfig = true;// lets the next getSMWrapper call skip the test connection check
				String strGroupAttr = "";
				if (schema.getAttributeDefinition("groups") != null) {
					strGroupAttr = "groups";
				}
				List<String> connectionList = new ArrayList<String>();
				// Group connections are fetched separately only when one-phase aggregation is
				// disabled and the account schema defines "groups".
				if (objWrapper.m_objConnectSM.disableOnePhaseAggregation
						&& strGroupAttr != null && ("groups".equals(strGroupAttr))) {
					connectionList = getSMWrapper(null).getConnections(identity);
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + Thread.currentThread().getId() + "connectionList: " + connectionList);
					}
					object.put("groups", connectionList);
				}

			} catch (ObjectNotFoundException onfe) {
				// The not-found exception is rethrown as is, so callers can tell a missing object
				// apart from a wrapped ConnectorException.
				SMExceptionHandler.checkException(onfe);
				throw onfe;
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		} else if (objectType.equals("group") || objectType.equals("role")
				|| objectType.equals("source")) {
			if (objectType.equals("role") || objectType.equals("source")) {
				// Role and source lookups are validated before any connection is opened.
				validateRoleAndSourceAggregationSupported(objectType, "Get object");
			}

			try {
				schema = getSchema(objectType);
				object = getSMWrapper(null).getEntitlementObject(identity, schema, getApplication());

			} catch (ObjectNotFoundException onfe) {
				SMExceptionHandler.checkException(new ObjectNotFoundException("Object does not exist"));
				throw onfe;
			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		} else if (objectType.equalsIgnoreCase("resource")) {
			schema = getSchema(objectType);
			try {
				object = getSMWrapper(null).getEntitlementObject(identity, schema, getApplication());

			} catch (ObjectNotFoundException onfe) {
				SMExceptionHandler.checkException(new ObjectNotFoundException("Object does not exist"));
				throw onfe;

			} catch (Exception e) {
				throw new ConnectorException(e);
			}
		}
		// Without an account wrapper, as for group, role, source and resource, the object is built
		// as if one-phase aggregation were disabled.
		if (objWrapper == null) {
			return buildResourceObjectFromMap(schema, object, true);
		} else {
			return buildResourceObjectFromMap(schema, object, objWrapper.m_objConnectSM.disableOnePhaseAggregation);
		}

	}

	/**
	 * This method - Establishes the connection with SM - If connection is not already established. -
	 * Synch-up the Schema
	 * 
	 * @return SMWrapper - wrapper for connection SM
	 * @throws GeneralException
	 * @throws ConnectorException
	 */
	SMWrapper getSMWrapper(String msAdmin) throws GeneralException, ConnectorException {
		/* Adding condition to check whether the admin needs to be authenticated or not */
		boolean validateAppAdmin = true;
		if (Util.isNotNullOrEmpty(msAdmin)) {
			validateAppAdmin = false;
		}

		long ThreadId = Thread.currentThread().getId();
		// The administrator check runs only for the configured application user. An msAdmin
		// argument, a pending isTestConfig or skipTestConnection each bypass it.
		if (validateAppAdmin && !(isTestConfig) && !(getBooleanAttribute("skipTestConnection"))) {
			if (!validateApplication(getApplication().getName())) {
				throw new GeneralException(
						"Perform Test Connection to authenticate administrator before performing any operation.");
			}
		}
		// The flag is single-use: it is cleared on every call, so each caller that wants to skip
		// the check must set it again just before calling.
		isTestConfig = false;
		SMWrapper objSMWrapper = null;

		String host = getRequiredStringAttribute("host");
		int port = 0;
		try {
			// A non-numeric port is reported as a configuration error rather than a
			// NumberFormatException.
			port = Integer.parseInt(getRequiredStringAttribute("port"));
		} catch (NumberFormatException ex) {
			throw new GeneralException("Invalid input:- Please check the port configured");
		}
		String protocol = getStringAttribute("Protocol");
		String encryption = getStringAttribute("Encryption");
		String desKeyFileName = getStringAttribute("EncryptionKeyFileName");
		String user;
		// An explicit msAdmin replaces the configured user for this connection.
		if (Util.isNullOrEmpty(msAdmin)) {
			user = getRequiredStringAttribute("user");
		} else {
			user = msAdmin;
		}
		String password = getStringAttribute("password");
		String mscsName = getRequiredStringAttribute("MscsName");
		String mscsType = getRequiredStringAttribute("MscsType");
		boolean isSSLEnabled;
		String ebcdicCharSet = SMCommon.getAttribute(getApplication(), "IBMcharacterSet", new String());
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " EBCDIC charSet --> " + ebcdicCharSet);
		}
		String timeOut = SMCommon.getAttribute(getApplication(), "smReadTimeout", new String());

		if (Util.isNullOrEmpty(timeOut)) {
			timeOut =
					(String) Configuration.getSystemConfig().get("smReadTimeout");
		}
		int sm_timeout = 10;
		// The application value wins, then the system config. An empty or non-numeric value leaves
		// the default of 10.
		if (timeOut != null && !"".equals(timeOut)) {
			try {
				sm_timeout = Integer.parseInt(timeOut);
			} catch (NumberFormatException nfe) {
			}
		}
		isSSLEnabled = this.getApplication().getBooleanAttributeValue("TLSEnabled");
		// both spellings of the attribute are accepted
		boolean limitNumbOftrans = this.getApplication().getBooleanAttributeValue("limitNumberOfTransactions");
		if (!limitNumbOftrans) {
			limitNumbOftrans = this.getApplication().getBooleanAttributeValue("limitNumberOftransactions");
		}
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " SM Read timeout value in minutes: " + sm_timeout);
		}
		String smSocketConnectRetry =
				SMCommon.getAttribute(getApplication(), "smSocketConnectRetry", new String());
		String strMaxActiveTrans =
				SMCommon.getAttribute(getApplication(), "smMaxActiveTransactions", new String());
		String appUserName = getApplication().getStringAttributeValue("user");
		boolean disableHostnameVerification =
				Util.atob(getApplication().getStringAttributeValue("disableHostnameVerification"));
		String cgCertSubject = getApplication().getStringAttributeValue("CGCertSubject");
		boolean enablePE2TLSAuth = getApplication().getBooleanAttributeValue("enablePE2TLSAuth");
		String keystorePath = getApplication().getStringAttributeValue("keystorePath");
		String keystorePassword = getEncryptedAttribute("keystorePassword");
		String keyPassword = getEncryptedAttribute("keyPassword");

		objSMWrapper =
				new SMWrapper(getApplication().getName(), host, port, mscsName, mscsType, user, encryption,
						desKeyFileName, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
						Util.atob(getApplication().getStringAttributeValue("disableOnePhaseAggregation")),
						smSocketConnectRetry, strMaxActiveTrans, appUserName, password,
						disableHostnameVerification, cgCertSubject, enablePE2TLSAuth, keystorePath,
						keystorePassword, keyPassword);
		// Keywords are synchronized when no lastSchemaSyncTime is recorded, or when a schema was
		// modified after it while this instance has not yet synchronized.
		boolean syncReq = false;
		Date lastSchemaSynch = null;
		boolean synchSchema = true;
		String strSyncSchema = SMCommon.getAttribute(getApplication(), "syncSchema", new String());
		// A non-null application value decides on its own. The system config is consulted only
		// when it is null. Anything other than "true" (any case) turns sync off.
		if (strSyncSchema != null) {
			if (Boolean.parseBoolean(strSyncSchema)) {
				synchSchema = true;
			} else {
				synchSchema = false;
			}
		} else {
			strSyncSchema =
					(String) Configuration.getSystemConfig().get("syncSchema");
			if (strSyncSchema != null) {
				if (!Boolean.parseBoolean(strSyncSchema)) {
					synchSchema = false;
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " synchSchema --> " + synchSchema);
		}
		if (objSMWrapper != null && synchSchema) {
			lastSchemaSynch = Util.getDate(getApplication().getAttributeValue("lastSchemaSyncTime"));
			if (lastSchemaSynch != null) {
				List<Schema> schemaList = getApplication().getSchemas();
				for (Schema schemaObj : schemaList) {
					Date schemaModifiedTime = schemaObj.getModified();
					if ((!areKeywordsSynchronized)) {
						if (schemaModifiedTime != null && (schemaModifiedTime.after(lastSchemaSynch))) {
							syncReq = true;
						}
					}
				}
			}
			if (syncReq || lastSchemaSynch == null) {
				try {
					try {
						Application app = getApplication();
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId + " Setting interested keywords");
						}
						objSMWrapper.handshake(app);
						// State is saved and the flag set only for a persisted application.
						// Without an id, every call repeats the handshake.
						if (app.getId() != null) {
							// The stored time is one second ahead. A sync at T ms records T+1000,
							// so schema changes stamped up to T+1000 do not trigger another sync.
							setConnectorState("lastSchemaSyncTime", Long.valueOf(System.currentTimeMillis() + 1000));
							saveConnectorState();
							areKeywordsSynchronized = true;
						}
						// A fresh wrapper is built after the handshake, and that one is returned
						// instead of the handshaken instance.
						objSMWrapper =
								new SMWrapper(getApplication().getName(), host, port, mscsName, mscsType,
										user, encryption, desKeyFileName, sm_timeout, limitNumbOftrans,
										ebcdicCharSet, isSSLEnabled,
										Util
												.atob(getApplication().getStringAttributeValue(
														"disableOnePhaseAggregation")),
										smSocketConnectRetry, strMaxActiveTrans, appUserName, password,
										disableHostnameVerification, cgCertSubject, enablePE2TLSAuth,
										keystorePath, keystorePassword, keyPassword);
					} catch (Exception e) {
						// Any handshake failure is logged and rethrown as GeneralException, so no
						// wrapper is returned.
						if (log.isErrorEnabled()) {
							log.error("ThreadId: " + ThreadId + " " + e.getMessage(), e);
						}
						throw new GeneralException(e);
					}
				} finally {
				}
			}
		}
		return objSMWrapper;
	}

	public void testConfiguration() throws ConnectorException {
		try {

			validateFilters();

			String encryption = getStringAttribute("Encryption");
			// A value of "-" means no encryption key file is needed. Any other value requires the
			// key file to exist before connecting.
			if (encryption != null && !encryption.equals("-")) {
				String desKeyFileName = getRequiredStringAttribute("EncryptionKeyFileName");
				File desKeyFile = new File(desKeyFileName);
				if (!desKeyFile.exists()) {
					throw new FileNotFoundException("The encryption key file " + desKeyFileName + " does not exists. " +
							"Please check the file name");
				}
			}
			// Lets this call connect before the administrator has been validated.
			isTestConfig = true; // lets getSMWrapper skip the test connection check
			String password = getStringAttribute("password");
			SMWrapper objSMWrapper = getSMWrapper(null);
			// The configured password is pushed to the wrapper before the encrypted credentials
			// are cached for the application.
			objSMWrapper.updateAdminPwd(password);

			String username = getRequiredStringAttribute("user");
			String encryptedUsernamePassword = encryptUsernameAndPassword(username, password);
			setAppAdminDetails(this.getApplication().getName(), encryptedUsernamePassword);

			// The agent version is recorded per application name for later lookups.
			SMConstants.setAppAgentVersion(this.getApplication().getName(),
					objSMWrapper.m_objConnectSM.getAgentVersion());

			if (this.log.isTraceEnabled()) {
				this.log.trace("Added application " + this.getApplication().getName() + " with agent version "
						+ objSMWrapper.m_objConnectSM.getAgentVersion());
			}

		} catch (Exception e) {
			// On any failure the cached administrator details are removed, so a failed test does
			// not leave earlier credentials in place.
			removeAppAdminDetails(this.getApplication().getName());
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + Thread.currentThread().getId() + " Exception in testConfiguration : "
						+ e.getMessage(), e);
			}
			SMExceptionHandler.checkException(e);
		}
	}

	/**
	 * Health check for aggregation and provisioning to SM
	 */
	@Override
	public Map doHealthCheck(Map<String, Object> options)
			throws ConnectorException, UnsupportedOperationException {
		StringBuilder logStatement = new StringBuilder();
		logStatement.append("Health Check for Provisioning Engine connector");
		if (Util.isNullOrEmpty(getStringAttribute("password"))) {
			logStatement.append("Administrator is configured with no password.");
		} else {
			logStatement.append("Administrator is configured with password.");
		}
		logStatement.append(" TLSEnabled : " + this.getApplication().getBooleanAttributeValue("TLSEnabled"));
		// The summary is logged at warn level so it shows under default logging; the returned map
		// comes from getDependencyData.
		log.warn(logStatement);

		return getDependencyData();

	}

	@Override
	public List<Feature> getSupportedFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		features.add(Feature.PROXY);
		features.add(Feature.ENABLE);
		features.add(Feature.UNLOCK);
		features.add(Feature.AUTHENTICATE);
		return features;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();

		config.add(new AttributeDefinition("host", AttributeDefinition.TYPE_STRING, "SM Host", true));
		config.add(new AttributeDefinition("port", AttributeDefinition.TYPE_STRING, "SM Port", true));
		config.add(new AttributeDefinition("MscsName", AttributeDefinition.TYPE_STRING, "MSCS Name", true));
		config.add(new AttributeDefinition("MscsType", AttributeDefinition.TYPE_STRING, "MSCS Type", true));
		config.add(new AttributeDefinition("Protocol", AttributeDefinition.TYPE_STRING, "SM Protocol", false));
		config.add(new AttributeDefinition("Encryption", AttributeDefinition.TYPE_STRING, "SM Encryption", false));
		config.add(new AttributeDefinition("user", AttributeDefinition.TYPE_STRING, "SM User", true));
		config.add(new AttributeDefinition("password", AttributeDefinition.TYPE_SECRET, "SM UserPassword", false));
		// Marked required, with "1000" as the default page size.
		config.add(new AttributeDefinition("pageSize", AttributeDefinition.TYPE_STRING,
				"How many object to get in a single page", true, "1000"));
		AttributeDefinition authSearchAttributes =
				new AttributeDefinition(
						"authSearchAttributes",
						AttributeDefinition.TYPE_STRING,
						"Attribute that will be used when authenticating to this application using pass-through authentication",
						false, getDefaultAuthAttrs());
		// Multi-valued, so several attributes can be used for pass-through authentication.
		authSearchAttributes.setMulti(true);
		config.add(authSearchAttributes);
		return config;
	}


    /**
     * No default schemas are provided by this connector.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        // A null return means no default schemas are offered.
        return null;
    }

    /**
     * Method to provide product name.
     */
    @Override
    public String getConnectorType() {
        return "Service Manager";
    }

    /**
     * Process a filter list and return all accounts that match.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getObjectUsingFilter(String objectType, Filter filter, String identity) throws ConnectorException {
               

        List<Map<String, Object>> smIdentitiesList = null;

        Schema schema = null;
        if (objectType.equals("account")) {
        	try {

        		if (identity == null) {
        			// This assumes a composite filter whose first child is a leaf filter. A cast
        			// failure becomes a ConnectorException below, and a filter with no children
        			// leaves identity null.
        			Filter.CompositeFilter compositeFilter = (Filter.CompositeFilter) filter;
        			// Take the identity from the first child leaf filter
        			List childList = compositeFilter.getChildren();

        			Iterator iterator = childList.iterator();
        			if (iterator.hasNext()) {
        				Filter f = (Filter) iterator.next();
        				Filter.LeafFilter lf = (Filter.LeafFilter) f;
        				identity = (String) lf.getValue();
        			}
        		}
            
        		schema = getApplication().getSchema(objectType);

            
        		// Get list of identity accounts matching the filter.
        		smIdentitiesList = getSMWrapper(null)
        				.getUsersUsingFilter(identity, schema, getApplication());


        		// When exactly one account matches, fetch its connections and update
        		// the groups attribute
        		if (smIdentitiesList.size() == 1) {


        			String strGroupAttr = "";
        			Map<String, Object> userMap = new HashMap<String, Object>();;
        			smIdentitiesList.contains("USER_ID");
        			userMap = smIdentitiesList.get(0);
        			smIdentitiesList.remove(0);

        			if (schema.getAttributeDefinition("groups") != null) {
        				strGroupAttr = "groups";
        			}

        			List connectionList = new ArrayList();

        			if (strGroupAttr != null && "groups".equals(strGroupAttr)) {


        				connectionList = getSMWrapper(null).getConnections((String) userMap.get("USER_ID"));

        				if (log.isTraceEnabled()) {
        					log.trace("ThreadId: "+Thread.currentThread().getId()+" connectionList: " + connectionList);
        				}

        				userMap.put("groups", connectionList);

        			}
        			smIdentitiesList.add(userMap);
        		}

        	} catch (ObjectNotFoundException nfe) {
        		throw nfe;
        	} catch (Exception e) {
        		throw new ConnectorException(e);
        	}

        }

        // The result is null for any object type other than "account".
        return smIdentitiesList;
    }

 
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options)
            throws ConnectorException {
        validateFilters();
        String containerNames = getStringAttribute("container");
        List<String> containeList = null;
        if(containerNames != null) {
            containeList = new ArrayList<String>();
            // Container names are separated by ";", and StringTokenizer drops empty entries. The
            // list stays null when no container is configured.
            StringTokenizer strChildTokenizer = new StringTokenizer(containerNames, ";");
            while (strChildTokenizer.hasMoreTokens()) {
                String child = strChildTokenizer.nextToken();
                containeList.add(child);
            }
        }

        // Role and source aggregation requires a supporting agent version
        if(objectType.equals("role") || objectType.equals("source")) {
        	validateRoleAndSourceAggregationSupported(objectType, "Aggregation");
        }
        
        SMIterator smIterator = new SMIterator(getSchema(objectType), filter, objectType, options, containeList);
        // The iterator is prepared before it is returned, so setup errors surface from
        // iterateObjects itself.
        smIterator.prepare();
        return smIterator;
    }

	private void validateRoleAndSourceAggregationSupported(String objectType, String operation) throws ConnectorException {
		SMWrapper smWrapper = null;
		boolean notSupported = false;
		try {
			smWrapper = getSMWrapper(null);
			Map<String, Object> cgDetails=smWrapper.getCGDetails();
			String mfAgentVersion= (String) cgDetails.get("MF Agent Version");
			// If the cached gateway details have no agent version, or an unsupported one, the
			// admin password is refreshed and the version is read again from the live connection
			// before support is refused.
			if (Util.isNullOrEmpty(mfAgentVersion)  || !(SMCommon.isRoleAndSourceTypeSupportedForAgent(mfAgentVersion))) {
				String password=getStringAttribute("password");
				SMWrapper initializeSMWrapper=getSMWrapper(null);
				initializeSMWrapper.updateAdminPwd(password);
				if(!SMCommon.isRoleAndSourceTypeSupportedForAgent(initializeSMWrapper.m_objConnectSM.getAgentVersion()))  {
					notSupported = true;
				} 
			}
		
		}  catch (Exception e) {
			SMExceptionHandler.checkException(e);
			throw new ConnectorException(e);
		}
		// This is thrown outside the try so that the catch-all above does not wrap the
		// InvalidConfigurationException in a ConnectorException.
		if (notSupported) {
			throw new InvalidConfigurationException(operation + " for " + objectType + " is not supported.", "Upgrade Mainframe Connector to the latest version.", null);
		}
	}
    
    private boolean isRoleAndSourceProvisioningSupported() throws ConnectorException {
    	boolean isRoleAndSourceTypeSupported = false;
    	SMWrapper smWrapper = null;   	
		try 
		{
			smWrapper = getSMWrapper(null);
			Map<String, Object> cgDetails = smWrapper.getCGDetails();
			String mfAgentVersion= (String) cgDetails.get("MF Agent Version");
			// This uses the same two-step check as aggregation: the cached version first, then the
			// connection's version after a password refresh.
			if (Util.isNullOrEmpty(mfAgentVersion)  || !(SMCommon.isRoleAndSourceProvisioningSupportedByAgent(mfAgentVersion))) {
					String password=(String) getAttribute("password");
					SMWrapper initializeSMWrapper=getSMWrapper(null);
					initializeSMWrapper.updateAdminPwd(password);
					if(SMCommon.isRoleAndSourceProvisioningSupportedByAgent(initializeSMWrapper.m_objConnectSM.getAgentVersion()))  {
						isRoleAndSourceTypeSupported=true;
					} 
			} 
			else 
			{				
				isRoleAndSourceTypeSupported=true;
			}
		}
		catch (Exception e) 
		{
			throw new ConnectorException(e);			
		}
		
		return isRoleAndSourceTypeSupported;     	
    }
    
    
    public ResourceObject buildResourceObjectFromMap(Schema schema, Map<String, Object> map, boolean disableOnePhaseAggregation) throws ConnectorException {
        ResourceObject obj = AbstractConnector.defaultTransformObject(schema, map, false);
        
        // With one-phase aggregation disabled, the object is flagged incomplete.
        if (disableOnePhaseAggregation)
            obj.setIncomplete(true);
        
        // A record holding only USER_ID and groups is a groups-only update. Other attributes are
        // not nulled, account status is not set, and the object is not marked as a final update.
        if(map.containsKey("USER_ID") && map.containsKey("groups") && map.size() == 2) {
            if(obj.getAttribute("groups") == null)
                obj.setAttribute("groups", null);
        } else {
            addNullAttributesToMap(obj, schema, map);           
            if(schema.getObjectType().equals("account")) {
                setAccountStatus(map, obj);
            }    
            obj.setFinalUpdate(true);
        }
        
        if(map.containsKey("directPermissions")) {
        	if (schema.includePermissions()) {
        		if(log.isTraceEnabled()){
        			log.trace("ThreadId: "+Thread.currentThread().getId()+" Converting DirectPermissions into Permission Object ");
        		}
        		
        		String smMultiColumnSeperator = SMCommon.getAttribute(getApplication(), "multiColumnSeperator", new String());
        		// This falls back to "#" when no separator is configured.
        		if(smMultiColumnSeperator == null)
        			smMultiColumnSeperator="#"; 
        		
        		@SuppressWarnings("unchecked")
        		List<String> permissions = (List<String>)map.get("directPermissions"); 
                List<Permission> perms = new ArrayList<Permission>();
                
                if(permissions!= null) {
                	for(String p:permissions){
                		
                		// collects the annotation from the trailing tokens
                		StringBuffer anoteStr = new StringBuffer();
                	
                		// The separator goes to String.split, so it is read as a regular
                		// expression, and trailing empty tokens are dropped. With "#", the entry
                		// "A#B#R#x#y" gives target "A#B", rights "R" and annotation "x#y#", since
                		// every annotation token is followed by the separator.
                		String[] tokens = p.split(smMultiColumnSeperator);
                		
                		// Entries with three or fewer tokens make no Permission and are silently
                		// left out of the list.
                		if(tokens.length > 3 ) { 
                			String right = "";
                			String target = "";
                			target = tokens[0] + smMultiColumnSeperator +tokens[1];
                			right = tokens[2];
                			if(right.equals("") || right == null)
                				right = "ACCESS";
                			Permission perm = new Permission();                
                			perm.setRights(right);
                			perm.setTarget(target);
                			String anote = "";
                			
                			/* Tokens from index 3 onward form the annotation */
                			for(int i =3;i <tokens.length ;i++){
                	  			anoteStr.append(tokens[i]);
                	  			anoteStr.append(smMultiColumnSeperator);
                			}
                			perm.setAnnotation(anoteStr.toString());                
                			perms.add(perm);
                		}
                	  }
                	obj.setAttribute("directPermissions", perms);
                }
            }
            else {
        		// If the schema does not include permissions, the raw directPermissions strings
        		// are not passed on.
        		obj.remove("directPermissions");
            }		
        }
                
        return obj;
    }

    private void setAccountStatus(Map<String, Object> record, ResourceObject obj) {
        // Missing keys default to "", so the comparisons below treat an absent flag like any other
        // value that is not "Y" or "N".
        String ruSuspended = "";
        if(record.containsKey("RU_SUSPENDED")){
            ruSuspended = (String)record.get("RU_SUSPENDED");
        }
        
        String userSta = "";
        if(record.containsKey("User_STA")){
            userSta = (String)record.get("User_STA");
        }
        
        String ruLocked = "";
        if(record.containsKey("RU_LOCKED")){
            ruLocked = (String)record.get("RU_LOCKED");
        }
        
        // When User_STA is "1", the account is disabled if RU_SUSPENDED is "Y" or RU_LOCKED is not
        // "Y". IIQLocked is set only when RU_LOCKED is exactly "Y" or "N".
        if(userSta.equals("1") ){
            if(ruSuspended.equals("Y")){ 
                obj.setAttribute("IIQDisabled", new Boolean(true));
            } else {
                if(ruLocked.equals("Y")){
                }else{
                    obj.setAttribute("IIQDisabled", new Boolean(true));
                }
            }
            if (ruLocked.equals("Y")){ 
                obj.setAttribute("IIQLocked", new Boolean(true));
            } else if(ruLocked.equals("N")){
                obj.setAttribute("IIQLocked", new Boolean(false));
            }
        }else{
            // Otherwise, RU_SUSPENDED "N" means enabled, and also unlocked when RU_LOCKED is "N".
            // Any other RU_SUSPENDED value gives unlocked for RU_LOCKED "N", and enabled for any
            // other RU_LOCKED value.
            if(ruSuspended.equals("N")){
                obj.setAttribute("IIQDisabled", new Boolean(false));
                if(ruLocked.equals("N")){
                    obj.setAttribute("IIQLocked", new Boolean(false));
                }
            }else{
                if(ruLocked.equals("N")){
                    obj.setAttribute("IIQLocked", new Boolean(false));
                }else{
                    obj.setAttribute("IIQDisabled", new Boolean(false));
                }
            }
        }
    }

    private void addNullAttributesToMap(ResourceObject obj, Schema schema, Map<String, Object> map) {
        // Schema attributes missing from the record are set to null so the object carries every
        // attribute. groups is skipped so that a groups-only update is not overwritten.
        for (AttributeDefinition ad : Util.iterate(schema.getAttributes())) {
            String attributeName = ad.getInternalOrName();
            if (attributeName != null) {
                if(!(attributeName.equals("groups"))){
                    if (obj.getAttribute(attributeName) == null) {
                        obj.setAttribute(attributeName, null); // force nulls out
                    }
                }
            }
        }
    }

	public Map<String, Object> getDependencyData() throws ConnectorException {

		Map<String, Object> state = new HashMap<String, Object>();
		Map<String, Object> result = new HashMap<String, Object>();
		SMWrapper smWrapper = null;
		try {
			Application application = super.getApplication();
			String appName = application.getName();
			String strHost = application.getStringAttributeValue("host");
			String strMSCSName = application.getStringAttributeValue("MscsName");
			String strMSCSType = application.getStringAttributeValue("MscsType");
			String strMSCSAdmin = application.getStringAttributeValue("user");
			// A missing or non-numeric port throws NumberFormatException, which is wrapped in a
			// ConnectorException by the catch-all below.
			int nPort = Integer.valueOf(application.getStringAttributeValue("port"));
			String desKeyFileName = application.getStringAttributeValue("EncryptionKeyFileName");
			String strEncrypt = application.getStringAttributeValue("Encryption");
			String password = application.getStringAttributeValue("password");
			boolean isSSLEnabled = getApplication().getBooleanAttributeValue("TLSEnabled");
			// An empty or missing Encryption value is passed to the wrapper as "-".
			if (Util.isNullOrEmpty(strEncrypt)) {
				strEncrypt = "-";
			}
			String ebcdicCharSet = application.getStringAttributeValue("IBMcharacterSet");

			boolean limitNumbOftrans = application.getBooleanAttributeValue("limitNumberOfTransactions");

			// fall back to the alternate spelling of the attribute
			if (!limitNumbOftrans) {
				limitNumbOftrans = application.getBooleanAttributeValue("limitNumberOftransactions");
			}

			// Timeout passed to the wrapper
			int sm_timeout = 2;

			String smSocketConnectRetry = SMCommon.getAttribute(getApplication(), "smSocketConnectRetry",
					new String());

			String strMaxActiveTrans = SMCommon.getAttribute(getApplication(), "smMaxActiveTransactions",
					new String());

			// get the hostname verification flag
			boolean disableHostnameVerification =  Util.atob(
					getApplication().getStringAttributeValue("disableHostnameVerification"));
			
			// get the cert subject from application
			String cgCertSubject = getApplication().getStringAttributeValue("CGCertSubject");
			
			// TLS Authentication(MFA)- get from the application attribute
			boolean enablePE2TLSAuth = getApplication().getBooleanAttributeValue("enablePE2TLSAuth");
			String keystorePath = getApplication().getStringAttributeValue("keystorePath");
			String keystorePassword = getEncryptedAttribute("keystorePassword");
			String keyPassword = getEncryptedAttribute("keyPassword");
			smWrapper = new SMWrapper(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt,
					desKeyFileName, sm_timeout, limitNumbOftrans, ebcdicCharSet, isSSLEnabled,
					Util.atob(application.getStringAttributeValue("disableOnePhaseAggregation")),
					smSocketConnectRetry, strMaxActiveTrans, strMSCSAdmin, password, disableHostnameVerification, 
					cgCertSubject, enablePE2TLSAuth, keystorePath, keystorePassword, keyPassword);
			// The certificate validation log is written at warn level even on success, so it is
			// visible without trace logging.
			this.log.warn(smWrapper.m_objConnectSM.getCertValidationLog());
			result.putAll(smWrapper.getCGDetails());
			this.log.warn("Connector Gateway details: " + result.values());

		} catch (GeneralException ge) {
			// smWrapper is still null here if its constructor threw, so only a wrapper that was
			// built has its certificate log written.
			if (smWrapper != null && smWrapper.m_objConnectSM.getCertValidationLog() != null) {
			    this.log.error(smWrapper.m_objConnectSM.getCertValidationLog());
            }
			this.log.error("Exception in getDependancyData" + ge);
			throw new ConnectorException(ge);
		} catch (Exception e) {
			if (smWrapper != null && smWrapper.m_objConnectSM.getCertValidationLog() != null) {
			    this.log.error(smWrapper.m_objConnectSM.getCertValidationLog());
			    }
			this.log.error("Exception in getDependancyData" + e);
			throw new ConnectorException(e);
		}

		// The gateway details are nested under one key rather than merged into the returned map.
		state.put("Connector Gateway", result);
		return state;
	}
	private void setSchemaAttributeResult(List<ProvisioningPlan.AttributeRequest> attrRequests,
			boolean sysAttributeSet, String strGroupAttr, ProvisioningResult provStatus, 
			ProvisioningPlan.AccountRequest newAccReq) throws Exception
	{
		// This runs outside IdentityNow, or inside it only when the feature flag is enabled.
		if(!Util.isIdentityNow() || isFeatureFlagEnabledForIdentityNow())
		{
			ListIterator<ProvisioningPlan.AttributeRequest> iteratorlist = attrRequests.listIterator();

			if(!sysAttributeSet)
			{
				sysAttributeSet = true;			
				while(iteratorlist.hasNext())
				{
					ProvisioningPlan.AttributeRequest attrRequest = iteratorlist.next();			
					String userAttrName = attrRequest.getName();
					String userAttrValue = attrRequest.getValue().toString();		
					// The group attribute is left out and gets no per-attribute provisioning
					// result from this loop.
					if(!userAttrName.equals(strGroupAttr))
					{
						setProvisioningResult(userAttrName, attrRequests, newAccReq, userAttrValue , provStatus);
					}
				}
			}
		}		
	}
	
		

    /**
     * Only on IdentityNow: reads the attribute level result feature flag, treating a missing value as disabled.
     */
    private boolean isFeatureFlagEnabledForIdentityNow() {
        // Join point for this call; tjp_46 must stay paired with the
        // isFeatureFlagEnabledForIdentityNow signature built in ajc$preClinit, or traces will name
        // the wrong method.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_46, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            boolean enabled;
            // Off IdentityNow the flag service is never queried, so the result is false whatever
            // the flag holds there.
            if (!Util.isIdentityNow()) {
                enabled = false;
            } else {
                Boolean featureFlagEnabled =
                        getFeatureFlagValue("CON_MAINFRAME_SET_ATTRIBUTE_LEVEL_RESULT", false);
                // Logs the raw value before the null check, so a null written here means the
                // lookup itself yielded nothing.
                log.warn("CON_MAINFRAME_SET_ATTRIBUTE_LEVEL_RESULT Feature flag value : " + featureFlagEnabled);
                // getFeatureFlagValue returns null when the connector services reject flag
                // lookups, even though false is passed as the default; this maps that case to
                // disabled instead of letting unboxing throw.
                if(null == featureFlagEnabled ){
                    enabled = false;
                }else{
                    enabled = featureFlagEnabled;
                }
            }

            // The primitive is boxed so the tracing aspect records the actual return value on
            // exit.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, Conversions.booleanObject(enabled));
            return enabled;
        } catch (Throwable t) {
            // Tracing only observes the failure; the same Throwable is rethrown, so callers see
            // the original exception type and stack.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }

    /**
     * Looks up a feature flag through the connector services. Returns the services' value, which
     * applies defaultValue, or null when those services throw UnsupportedOperationException.
     * Callers must handle null and not rely on defaultValue alone.
     */
    public Boolean getFeatureFlagValue(String name, boolean defaultValue) {
        // The flag name and the boxed default are passed as join point arguments so the entry
        // trace shows which flag was asked for; tjp_47 must match this method's signature.
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_47, this, this, name, Conversions.booleanObject(defaultValue));
        try {
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
                Boolean featureFlagValue = null;
                try {
                    // Only UnsupportedOperationException is absorbed here; any other failure from
                    // the services propagates through the outer catch.
                    featureFlagValue = getConnectorServices().getFeatureFlagValue(name, defaultValue);
                    log.debug("featureflag is:" + featureFlagValue);
                } catch (UnsupportedOperationException ex) {
                    // feature flags not supported by the connector services; value stays null
                }
                // May record null on exit when the lookup was unsupported.
                ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, featureFlagValue);
                return featureFlagValue;
        } catch (Throwable t) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }

    /**
     * Rejects the account start filters before use. A missing or empty list passes. Null or empty
     * entries are skipped. Any other entry fails if it contains "*" anywhere or is 8 or more
     * characters after trimming.
     */
    private void validateFilters() throws InvalidConfigurationException {
        JoinPoint joinPoint = Factory.makeJP(ajc$tjp_48, this, this);
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(joinPoint);
            // Read from the application attribute accountStartsWithFilter; may be null or empty.
            List<String> userFilter = getListAttribute("accountStartsWithFilter");

            if (!Util.isEmpty(userFilter)) {
                for (String filterCondition : userFilter) {
                    // The wildcard test runs on the untrimmed string and the length test on the
                    // trimmed one. Example: "  ABCDEFG  " trims to 7 characters and passes,
                    // "ABCDEFGH" is 8 and fails, and "AB*" fails on the wildcard. The first bad
                    // entry throws, and later entries are not checked.
                    if (Util.isNotNullOrEmpty(filterCondition) && (filterCondition.contains("*") || filterCondition.trim().length() >= 8)) {
                        // The message's 7-character limit matches the >= 8 check above; change
                        // both together.
                        throw new InvalidConfigurationException("Invalid filter string.", "Ensure that any of the configured Start Filter Condition for Accounts do not contain wildcard characters (for example \"*\") or is not more than 7 characters long.", null);
                    }
                }
            }
            // A void method, so the exit trace carries null as its result. Reached only when every
            // entry passed.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(joinPoint, null);

        } catch (Throwable t) {
            // InvalidConfigurationException is traced here as a throw and then rethrown unchanged
            // to the caller.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(joinPoint, t);
            throw t;
        }
    }

    
    private static transient ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    
    /**
     * Every traced method reaches the tracing aspect through this accessor, which returns the
     * shared static instance held in the field above.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return ajc$connector_common_logging_ConnectorTracingAspect$ptwAspectInstance;
    }
    /**
     * Static join point descriptors, one per traced execution of this class. Each is filled in
     * ajc$preClinit. The index used in a method's makeJP call must match the signature stored
     * under that index.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;
    private static JoinPoint.StaticPart ajc$tjp_1;
    private static JoinPoint.StaticPart ajc$tjp_2;
    private static JoinPoint.StaticPart ajc$tjp_3;
    private static JoinPoint.StaticPart ajc$tjp_4;
    private static JoinPoint.StaticPart ajc$tjp_5;
    private static JoinPoint.StaticPart ajc$tjp_6;
    private static JoinPoint.StaticPart ajc$tjp_7;
    private static JoinPoint.StaticPart ajc$tjp_8;
    private static JoinPoint.StaticPart ajc$tjp_9;
    private static JoinPoint.StaticPart ajc$tjp_10;
    private static JoinPoint.StaticPart ajc$tjp_11;
    private static JoinPoint.StaticPart ajc$tjp_12;
    private static JoinPoint.StaticPart ajc$tjp_13;
    private static JoinPoint.StaticPart ajc$tjp_14;
    private static JoinPoint.StaticPart ajc$tjp_15;
    private static JoinPoint.StaticPart ajc$tjp_16;
    private static JoinPoint.StaticPart ajc$tjp_17;
    private static JoinPoint.StaticPart ajc$tjp_18;
    private static JoinPoint.StaticPart ajc$tjp_19;
    private static JoinPoint.StaticPart ajc$tjp_20;
    private static JoinPoint.StaticPart ajc$tjp_21;
    private static JoinPoint.StaticPart ajc$tjp_22;
    private static JoinPoint.StaticPart ajc$tjp_23;
    private static JoinPoint.StaticPart ajc$tjp_24;
    private static JoinPoint.StaticPart ajc$tjp_25;
    private static JoinPoint.StaticPart ajc$tjp_26;
    private static JoinPoint.StaticPart ajc$tjp_27;
    private static JoinPoint.StaticPart ajc$tjp_28;
    private static JoinPoint.StaticPart ajc$tjp_29;
    private static JoinPoint.StaticPart ajc$tjp_30;
    private static JoinPoint.StaticPart ajc$tjp_31;
    private static JoinPoint.StaticPart ajc$tjp_32;
    private static JoinPoint.StaticPart ajc$tjp_33;
    private static JoinPoint.StaticPart ajc$tjp_34;
    private static JoinPoint.StaticPart ajc$tjp_35;
    private static JoinPoint.StaticPart ajc$tjp_36;
    private static JoinPoint.StaticPart ajc$tjp_37;
    private static JoinPoint.StaticPart ajc$tjp_38;
    private static JoinPoint.StaticPart ajc$tjp_39;
    private static JoinPoint.StaticPart ajc$tjp_40;
    private static JoinPoint.StaticPart ajc$tjp_41;
    private static JoinPoint.StaticPart ajc$tjp_42;
    private static JoinPoint.StaticPart ajc$tjp_43;
    private static JoinPoint.StaticPart ajc$tjp_44;
    private static JoinPoint.StaticPart ajc$tjp_45;
    private static JoinPoint.StaticPart ajc$tjp_46;
    private static JoinPoint.StaticPart ajc$tjp_47;
    private static JoinPoint.StaticPart ajc$tjp_48;
    private static JoinPoint.StaticPart ajc$tjp_49;

    /**
     * Builds every join point descriptor for the class. It must run before any traced method
     * executes, since the methods read these fields when they build their join points.
     */
    private static void ajc$preClinit() {
        // The file name and class given here are what the descriptors report as their source
        // location.
        Factory factory = new Factory("SMConnector.java", SMConnector.class);
        // Each method signature string encodes modifiers, name, declaring type, parameter types,
        // parameter names, declared exceptions and return type, with lists separated by ':'.
        // Editing a traced method's signature means editing its entry here too.
        SMConnector.ajc$tjp_0 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateApplication", "branobex.connector.sm.SMConnector", "java.lang.String", "applicationName", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "boolean"), 129);
        SMConnector.ajc$tjp_1 = factory.makeSJP("method-execution", factory.makeMethodSig("22", "callTestConfiguration", "branobex.connector.sm.SMConnector", "java.lang.String:java.lang.String", "encryptedUsernamePassword:applicationName", "java.lang.Exception", "void"), 161);
        SMConnector.ajc$tjp_2 = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.sm.SMConnector", "branobex.object.Application", "app", ""), 76);
        SMConnector.ajc$tjp_3 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAuthAttrs", "branobex.connector.sm.SMConnector", "", "", "", "java.util.List"), 177);
        SMConnector.ajc$tjp_4 = factory.makeSJP("method-execution", factory.makeMethodSig("4", "getAuthSearchAttrs", "branobex.connector.sm.SMConnector", "", "", "branobex.connector.SchemaNotDefinedException", "java.util.List"), 194);
        SMConnector.ajc$tjp_5 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "provision", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan", "plan", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "branobex.object.ProvisioningResult"), 209);
        SMConnector.ajc$tjp_6 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleAccountRequest", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$AccountRequest:java.lang.String:java.lang.String", "accountReq:accntId:source", "java.lang.Exception", "void"), 321);
        SMConnector.ajc$tjp_7 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateMFAData", "branobex.connector.sm.SMConnector", "java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet", "attrReqValue:attrRequestOp:attrName:addFactorsList:delFactorsList:setFactorsList:addPoliciesList:delPoliciesList:setPoliciesList", "", "void"), 1771);
        SMConnector.ajc$tjp_8 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "putFactorsPoliciesinMap", "branobex.connector.sm.SMConnector", "java.util.Map:branobex.object.Application:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet:java.util.HashSet", "data:app:addFactorsList:delFactorsList:setFactorsList:addPoliciesList:delPoliciesList:setPoliciesList", "java.lang.Exception", "void"), 1817);
        SMConnector.ajc$tjp_9 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateResultForRolesAndSources", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningResult:java.util.Set:java.lang.String:java.lang.String:java.lang.String:java.util.Map", "pResult:accessSet:accountId:operation:group:res", "", "void"), 1930);
        SMConnector.ajc$tjp_10 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "checkStatus", "branobex.connector.sm.SMConnector", "java.lang.String", "id", "branobex.connector.ConnectorException:branobex.tools.GeneralException", "branobex.object.ProvisioningResult"), 1971);
        SMConnector.ajc$tjp_11 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "populateConnectionAttributes", "branobex.connector.sm.SMConnector", "java.lang.String:java.util.Map:java.util.Set:boolean", "appType:data:accessSet:disableRefresh", "", "void"), 2029);
        SMConnector.ajc$tjp_12 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeACF2Permissions", "branobex.connector.sm.SMConnector", "java.util.List:branobex.object.ProvisioningPlan$AttributeRequest:branobex.object.Application:java.lang.String:branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String", "attrRequests:attrRequest:app:msAdmin:request:strAceType", "", "void"), 2056);
        SMConnector.ajc$tjp_13 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isInvalidSystemAccess", "branobex.connector.sm.SMConnector", "java.lang.Object", "systemAccess", "", "boolean"), 2129);
        SMConnector.ajc$tjp_14 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getDefaultSystemAccess", "branobex.connector.sm.SMConnector", "", "", "", "java.util.List"), 2163);
        SMConnector.ajc$tjp_15 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "removeOperations", "branobex.connector.sm.SMConnector", "java.util.Set", "accessSet", "", "void"), 2181);
        SMConnector.ajc$tjp_16 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setProvisioningResult", "branobex.connector.sm.SMConnector", "java.lang.String:java.util.List:branobex.object.ProvisioningPlan$AbstractRequest:java.lang.String:branobex.object.ProvisioningResult", "strGroupAttr:attrRequests:newReq:attrValue:pResult", "java.lang.Exception", "void"), 2207);
        SMConnector.ajc$tjp_17 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "getAddRemoveConnectionAttributes", "branobex.connector.sm.SMConnector", "java.util.Set:java.lang.String", "accessLst:reqName", "", "java.util.List"), 2265);
        SMConnector.ajc$tjp_18 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isConnectionAttribute", "branobex.connector.sm.SMConnector", "java.lang.String", "group", "", "boolean"), 2315);
        SMConnector.ajc$tjp_19 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkOperationsAndSystemAccessOperations", "branobex.connector.sm.SMConnector", "java.util.Map", "data", "", "boolean"), 2333);
        SMConnector.ajc$tjp_20 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkUserAdminAndSystemAccess", "branobex.connector.sm.SMConnector", "java.util.Map", "data", "", "boolean"), 2351);
        SMConnector.ajc$tjp_21 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setResultForMergedAttributeRequests", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$AbstractRequest:branobex.object.ProvisioningPlan$AttributeRequest:java.util.List:java.lang.String:branobex.object.ProvisioningResult", "accountReq:attrReq:groupList:group:pResult", "java.lang.Exception", "void"), 2378);
        SMConnector.ajc$tjp_22 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "generateGroupAccessMap", "branobex.connector.sm.SMConnector", "java.util.Map:java.lang.String:branobex.object.ProvisioningPlan$Operation:java.lang.String", "groupAccessMap:group:operation:type", "", "void"), 2406);
        SMConnector.ajc$tjp_23 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isPrivilegedAccessRequest", "branobex.connector.sm.SMConnector", "java.lang.String:java.util.Map", "group:data", "", "java.lang.String"), 2468);
        SMConnector.ajc$tjp_24 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectRequest", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$ObjectRequest", "objectReq", "java.lang.Exception", "void"), 2483);
        SMConnector.ajc$tjp_25 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "checkRcStatus", "branobex.connector.sm.SMConnector", "java.util.Map", "res", "branobex.connector.ConnectorException", "java.lang.String"), 2913);
        SMConnector.ajc$tjp_26 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRCConfiguredAsFailure", "branobex.connector.sm.SMConnector", "java.lang.Object", "returnCode", "branobex.connector.ConnectorException", "boolean"), 2956);
        SMConnector.ajc$tjp_27 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handlePermissionRequest", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$PermissionRequest:branobex.object.ProvisioningPlan$AccountRequest", "perm:account", "java.lang.Exception", "void"), 2971);
        SMConnector.ajc$tjp_28 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "handleObjectPermissionRequest", "branobex.connector.sm.SMConnector", "branobex.object.ProvisioningPlan$PermissionRequest:branobex.object.ProvisioningPlan$ObjectRequest", "perm:object", "java.lang.Exception", "void"), 3004);
        SMConnector.ajc$tjp_29 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObject", "branobex.connector.sm.SMConnector", "java.lang.String:java.lang.String:java.util.Map", "objectType:identity:options", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 3039);
        SMConnector.ajc$tjp_30 = factory.makeSJP("method-execution", factory.makeMethodSig("0", "getSMWrapper", "branobex.connector.sm.SMConnector", "java.lang.String", "msAdmin", "branobex.tools.GeneralException:branobex.connector.ConnectorException", "branobex.connector.sm.SMWrapper"), 3111);
        SMConnector.ajc$tjp_31 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "testConfiguration", "branobex.connector.sm.SMConnector", "", "", "branobex.connector.ConnectorException", "void"), 3300);
        SMConnector.ajc$tjp_32 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "doHealthCheck", "branobex.connector.sm.SMConnector", "java.util.Map", "options", "branobex.connector.ConnectorException:java.lang.UnsupportedOperationException", "java.util.Map"), 3340);
        SMConnector.ajc$tjp_33 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getSupportedFeatures", "branobex.connector.sm.SMConnector", "", "", "", "java.util.List"), 3355);
        SMConnector.ajc$tjp_34 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultAttributes", "branobex.connector.sm.SMConnector", "", "", "", "java.util.List"), 3365);
        SMConnector.ajc$tjp_35 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDefaultSchemas", "branobex.connector.sm.SMConnector", "", "", "", "java.util.List"), 3394);
        SMConnector.ajc$tjp_36 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getConnectorType", "branobex.connector.sm.SMConnector", "", "", "", "java.lang.String"), 3400);
        SMConnector.ajc$tjp_37 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getObjectUsingFilter", "branobex.connector.sm.SMConnector", "java.lang.String:branobex.object.Filter:java.lang.String", "objectType:filter:identity", "branobex.connector.ConnectorException", "java.util.List"), 3406);
        SMConnector.ajc$tjp_38 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "iterateObjects", "branobex.connector.sm.SMConnector", "java.lang.String:branobex.object.Filter:java.util.Map", "objectType:filter:options", "branobex.connector.ConnectorException", "branobex.tools.CloseableIterator"), 3465);
        SMConnector.ajc$tjp_39 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateRoleAndSourceAggregationSupported", "branobex.connector.sm.SMConnector", "java.lang.String:java.lang.String", "objectType:operation", "branobex.connector.ConnectorException", "void"), 3504);
        SMConnector.ajc$tjp_40 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isRoleAndSourceProvisioningSupported", "branobex.connector.sm.SMConnector", "", "", "branobex.connector.ConnectorException", "boolean"), 3538);
        SMConnector.ajc$tjp_41 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "buildResourceObjectFromMap", "branobex.connector.sm.SMConnector", "branobex.object.Schema:java.util.Map:boolean", "schema:attrs:disableOnePhaseAggregation", "branobex.connector.ConnectorException", "branobex.object.ResourceObject"), 4046);
        SMConnector.ajc$tjp_42 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setAccountStatus", "branobex.connector.sm.SMConnector", "java.util.Map:branobex.object.ResourceObject", "record:obj", "", "void"), 4133);
        SMConnector.ajc$tjp_43 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "addNullAttributesToMap", "branobex.connector.sm.SMConnector", "branobex.object.ResourceObject:branobex.object.Schema:java.util.Map", "obj:schema:attrs", "", "void"), 4171);
        SMConnector.ajc$tjp_44 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getDependencyData", "branobex.connector.sm.SMConnector", "", "", "branobex.connector.ConnectorException", "java.util.Map"), 4184);
        SMConnector.ajc$tjp_45 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "setSchemaAttributeResult", "branobex.connector.sm.SMConnector", "java.util.List:boolean:java.lang.String:branobex.object.ProvisioningResult:branobex.object.ProvisioningPlan$AccountRequest", "attrRequests:sysAttributeSet:strGroupAttr:provStatus:newAccReq", "java.lang.Exception", "void"), 4252);
        // Pairs with the tjp_46 lookup in isFeatureFlagEnabledForIdentityNow.
        SMConnector.ajc$tjp_46 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "isFeatureFlagEnabledForIdentityNow", "branobex.connector.sm.SMConnector", "", "", "", "boolean"), 4270);
        // Pairs with the tjp_47 lookup in getFeatureFlagValue; the parameter names here match the
        // arguments passed to makeJP there.
        SMConnector.ajc$tjp_47 = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getFeatureFlagValue", "branobex.connector.sm.SMConnector", "java.lang.String:boolean", "name:defaultValue", "", "java.lang.Boolean"), 4286);
        // Pairs with the tjp_48 lookup in validateFilters; the declared
        // InvalidConfigurationException matches that method's throws clause.
        SMConnector.ajc$tjp_48 = factory.makeSJP("method-execution", factory.makeMethodSig("2", "validateFilters", "branobex.connector.sm.SMConnector", "", "", "branobex.connector.InvalidConfigurationException", "void"), 4308);
        // This descriptor covers the static initialization of the class rather than a method
        // execution.
        SMConnector.ajc$tjp_49 = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.sm.SMConnector"), 55);
    }

    protected class SMIterator extends AbstractObjectIterator<ResourceObject>{

        public SMIterator(Schema schema, Filter filter, String objectType,
                          Map<String, Object> ops, List<String> containers)
        {
            super(schema);
            _filter = filter;
            _options = ops;
            _objectType = objectType;
            incompleteObjectsList = new ArrayList<String>();
            // Checked once per iterator, so next does not look up the schema for every record.
            isIncompletePresentInSchema = getSchema().getAttributeDefinition("isIncomplete") !=
                    null;
        }


        public void prepare() throws ConnectorException
        {
            // Page sizes below 1 fall back to blocks of 1000 records.
            _blockSize = getIntAttribute("pageSize");
            if(_blockSize < 1)
                _blockSize = 1000;
            try {
                //initialize connection with SM implementation for iterator
                _smWrapper = getSMWrapper(null);
            } catch (GeneralException e) {
                // Lets the handler act on the failure before it is wrapped as a
                // ConnectorException.
                SMExceptionHandler.checkException(e);
                throw new ConnectorException(e);
            }

            /*
             * Check if the log level is set to debug and schema contains direct/indirect permission, then only
             * execute the below statements
             */
            if(log.isDebugEnabled() && getApplication().getType().equalsIgnoreCase("ACF2 - Full") &&
                    (_objectType.equalsIgnoreCase("account") ||
                    _objectType.equalsIgnoreCase("group") ||
                    _objectType.equalsIgnoreCase("role"))) {
                List<AttributeDefinition> attrDefList = getSchema().getAttributes();
                String attrName;

                if (attrDefList != null) {
                    for (AttributeDefinition attr : attrDefList) {
                        attrName = attr.getName();
                        if (attrName.equals("AccountDirectPermissions") ||
                            attrName.equals("AccountIndirectPermissions") ||
                            attrName.equals("GroupDirectPermissions") ||
                            attrName.equals("RoleDirectPermissions") ||
                            attrName.equals("AccountRoleDirectPermissions") ||
                            attrName.equals("AccountRoleIndirectPermissions")) {
                            preparePermissionsLog = true;
                            break;
                        }
                    }
                }
            }

        }

        public boolean hasNext()
        {
            boolean hasNext = false;
            // Each call runs this loop until the current iterator has a record or no more records
            // can be fetched. With a filter, the first pass loads the whole search result at once.
            // When that result is used up, the iterator is cleared and the loop ends. Without a
            // filter, each pass fetches one more block from the wrapper.
            do {
                if (_iterator != null )
                {
                    hasNext = _iterator.hasNext();
                    if (hasNext)
                        break;
                }
                // current block is exhausted: fetch the search result or the next block
                try
                {
                    if(log.isTraceEnabled())
                        log.trace("Getting next record.");
                    if(_filter != null)
                        if (_iterator == null) {
                            List<Map<String, Object>> search_list = null;
                            try {
                                search_list = getObjectUsingFilter(_objectType, _filter, null);
                            } catch (ObjectNotFoundException ob) {
                                return false;
                            }
                            _iterator = search_list.iterator();
                        } else
                            _iterator = null;
                    else
                        _iterator = getNextBlockOfRecords();

                    if (_iterator == null) {
                        if(log.isDebugEnabled())
                            log.debug("ran out of records.");
                        break;
                    }
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            } while(true);
            return hasNext;
        }

        /**
         * If the map cannot be built, the ConnectorException is thrown wrapped in a
         * RuntimeException. A null result throws NoSuchElementException.
         */
        public ResourceObject next()
        {
            Map<String, Object> acctMap = _iterator.next();
            Schema schema = getSchema();
            // Incomplete objects are collected by identity value only when debug logging is on and
            // the schema defines isIncomplete.
            if(log.isDebugEnabled() && isIncompletePresentInSchema && SMCommon.isObjectIncomplete(acctMap))
                incompleteObjectsList.add((String)acctMap.get(schema.getIdentityAttribute()));

            ResourceObject ro = null;
            try {
                ro = buildResourceObjectFromMap(schema, acctMap,
                        _smWrapper.m_objConnectSM.disableOnePhaseAggregation);
            } catch (ConnectorException e) {
                throw new RuntimeException(e);
            }
            if(ro != null) {
                if(preparePermissionsLog)
                    calculatePermissions(ro);
                return ro;
            }
            throw new NoSuchElementException();
        }

        /**
         * This method is used to calculate the following:
         * 1) Calculate total direct permissions for the object.
         * 2) Calculate direct permissions count for the object.
         * 3) Calculate indirect permissions count for the given account.
         * 4) Calculate permissions count for the acf2 role.
         * 4.a) Calculate direct/indirect roles separately.
         * 5) Store max direct permissions.
         * 6) Store max indirect permissions.
         * 7) Store max acf2 direct/indirect role permissions.
         *
         * @param resourceObject
         */
        private void calculatePermissions(ResourceObject resourceObject) {
            Object directPermissions = null;
            int directPermissionsPerUser = 0;

            if (_objectType.equals("account")) {

                directPermissions = resourceObject.get("AccountDirectPermissions");

                Object indirectPermissions = resourceObject.get("AccountIndirectPermissions");
                if (indirectPermissions != null && indirectPermissions instanceof List) {
                    int indirectPermissionsPerUser = ((List) indirectPermissions).size();
                    totalAccountIndirectPermissions += indirectPermissionsPerUser;
                    if(indirectPermissionsPerUser > maxIndirectPermissionsUser) {
                        maxIndirectPermissionsUser = indirectPermissionsPerUser;
                        userOrGroupWithMaxIndirectPermissions = (String) resourceObject.get("USER_ID");
                    }
                }

                calculateAccRolePermissionData(resourceObject);
            } else if (_objectType.equals("group")) {
                directPermissions = resourceObject.get("GroupDirectPermissions");
            } else if(_objectType.equals("role")) {
                directPermissions = resourceObject.get("RoleDirectPermissions");
            }

            // Calculate Direct Permissions if its either Account/Group/Role
            if(directPermissions != null && directPermissions instanceof List){
                directPermissionsPerUser = ((List) directPermissions).size();
                totalAccountOrGroupDirectPermissions += directPermissionsPerUser;
                if(directPermissionsPerUser > maxDirectPermissionsUserOrGroup) {
                    maxDirectPermissionsUserOrGroup = directPermissionsPerUser;
                    if (_objectType.equals("account"))
                        userOrGroupWithMaxDirectPermissions = (String) resourceObject.get("USER_ID");
                    else if (_objectType.equals("group"))
                        userOrGroupWithMaxDirectPermissions = (String) resourceObject.get("GROUP_ID");
                    else if (_objectType.equals("role"))
                        userOrGroupWithMaxDirectPermissions = (String) resourceObject.get("RoleName");
                }
            }
        }

        /**
         * Tracks direct and indirect account role permissions the same way: sum of list sizes,
         * plus the USER_ID holding the largest count.
         */
        private void calculateAccRolePermissionData(ResourceObject resourceObject){
            Object directRolePermissions = resourceObject.get("AccountRoleDirectPermissions");
            int directRolePermissionsPerUser = 0;

            if (directRolePermissions != null && directRolePermissions instanceof List){
                directRolePermissionsPerUser = ((List) directRolePermissions).size();
                totalAccountRoleDirectPermissions += directRolePermissionsPerUser;
                if(directRolePermissionsPerUser > maxRoleDirectPermissionsUser) {
                    maxRoleDirectPermissionsUser = directRolePermissionsPerUser;
                    userWithMaxRoleDirectPermissions = (String) resourceObject.get("USER_ID");
                }
            }

            // The count variable is reused here to hold the indirect role count.
            Object indirectRolePermissions = resourceObject.get("AccountRoleIndirectPermissions");
            if (indirectRolePermissions != null && indirectRolePermissions instanceof List) {
                directRolePermissionsPerUser = ((List) indirectRolePermissions).size();
                totalAccountRoleIndirectPermissions += directRolePermissionsPerUser;
                if (directRolePermissionsPerUser > maxRoleIndirectPermissionsUser) {
                    maxRoleIndirectPermissionsUser = directRolePermissionsPerUser;
                    userWithMaxRoleIndirectPermissions = (String) resourceObject.get("USER_ID");
                }
            }
        }

        /**
         * Builds one debug message from the running totals. Account lines add indirect and role
         * figures. The thread id separates output from iterators running on different threads.
         */
        private void printLog(){
            long ThreadId = Thread.currentThread().getId();
            StringBuilder logStr = new StringBuilder();

            logStr.append("ThreadId: " + ThreadId +" Application: " + getApplication().getName()
                    +" (" + _objectType + "). " + "Total Direct permissions aggregated: "
                    + totalAccountOrGroupDirectPermissions);

            if(_objectType.equals("account")) {
                logStr.append(" Total Indirect permissions aggregated: " + totalAccountIndirectPermissions);
                logStr.append("\nUser with maximum Direct permissions: "+ userOrGroupWithMaxDirectPermissions
                        + ". "+ "Total permissions: "+maxDirectPermissionsUserOrGroup);
                logStr.append("\nUser with maximum Indirect permissions: "+ userOrGroupWithMaxIndirectPermissions
                        + ". " + "Total permissions: "+maxIndirectPermissionsUser);
                logStr.append("\nTotal account role direct permissions aggregated: "
                        + totalAccountRoleDirectPermissions);
                logStr.append("\nUser with maximum role direct permissions: " + userWithMaxRoleDirectPermissions
                        + ". " + "Total permissions: " + maxRoleDirectPermissionsUser);
                logStr.append("\nTotal account role indirect permissions aggregated: "
                        + totalAccountRoleIndirectPermissions);
                logStr.append("\nUser with maximum role indirect permissions: " + userWithMaxRoleIndirectPermissions
                        + ". " + "Total permissions: " + maxRoleIndirectPermissionsUser);
            }else if(_objectType.equals("group")){
                logStr.append("\nGroup with maximum Direct permissions: "+ userOrGroupWithMaxDirectPermissions
                        + ". "+ "Total permissions: "+maxDirectPermissionsUserOrGroup);
            }else if(_objectType.equals("role")){
                logStr.append("\nRole with maximum Direct permissions: "+ userOrGroupWithMaxDirectPermissions
                        + ". "+ "Total permissions: "+maxDirectPermissionsUserOrGroup);
            }

            log.debug(logStr.toString());
        }

        private Iterator<Map<String, Object>> getNextBlockOfRecords() throws ConnectorException {
             List<Map<String, Object>> listAccts;
            try {
                listAccts = null;
                if(_objectType.equalsIgnoreCase("resource")) {
                    // The list and index are loaded and reset only before the download starts.
                    // Later calls continue from the saved index.
                    if (!_smWrapper.downloadStarted) {
                        resTypeList = getApplication().getListAttributeValue("resourceTypeList");
                        validateResourceList();
                        index = 0;
                    }

                    Map objectList = new HashMap();

                    // walk the configured resource types until one of them returns records
                    int resListSize = (listAccts == null) ? 0 : listAccts.size();
                    // Walks the configured resource types from the saved index until one returns
                    // records. Index advances after every entry, so the next call resumes at the
                    // entry after the last one asked. For example, with three entries, if the
                    // first returns nothing and the second returns rows, index ends at 2 and the
                    // next call starts at the third entry.
                    while (resListSize == 0 && index < resTypeList.size()) {
                        objectList.put("RES.NAME", (String) resTypeList.get(index).get("resourceName"));
                        objectList.put("RES.TYPE", (String) resTypeList.get(index).get("resourceType"));
                        objectList.put("GET.TYPE", (String) resTypeList.get(index).get("useResourceNameAs"));
                        objectList.put("GET.GENERIC", (String) resTypeList.get(index).get("isGeneric"));
                        objectList.put("GET.UNIT", (String) resTypeList.get(index).get("unit"));
                        objectList.put("GET.VOLUME", (String) resTypeList.get(index).get("volume"));

                        // Once a download has started, a new wrapper is obtained before the next
                        // resource type is asked.
                        if (_smWrapper.downloadStarted)
                            _smWrapper = getSMWrapper(null);
                        listAccts = _smWrapper.downloadResourceAndPermissions(_objectType, _blockSize,
                                getApplication(), objectList, null);
                        resListSize = listAccts.size();
                        index++;
                    }
                } else
                    listAccts = _smWrapper.download(_objectType, _blockSize, getSchema(), getApplication());

                // An empty or null result clears the iterator, which tells hasNext that no records
                // remain.
                if(Util.size(listAccts) > 0){
                    if(log.isTraceEnabled())
                        log.trace("records.size: " + listAccts.size());
                    _iterator = listAccts.iterator();
                } else {
                    _iterator = null;
                }
            } catch (Exception e) {
                _iterator = null;
                if (log.isErrorEnabled()) {
                    log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. " +
                                e.getMessage(), e);
                }
                SMExceptionHandler.checkException(e);
                throw new RuntimeException("Error while iterating. " + e.toString(), e);
            }

            return _iterator;
        }

        Map<String, Object> _options;

        private Iterator<Map<String, Object>> _iterator;

        boolean preparePermissionsLog = false;
        int totalAccountOrGroupDirectPermissions = 0;
        int totalAccountIndirectPermissions = 0;
        int totalAccountRoleDirectPermissions = 0;
        int totalAccountRoleIndirectPermissions = 0;
        int maxRoleDirectPermissionsUser = 0;
        int maxRoleIndirectPermissionsUser = 0;
        int maxDirectPermissionsUserOrGroup = 0;
        int maxIndirectPermissionsUser = 0;
        String userOrGroupWithMaxDirectPermissions = null;
        String userOrGroupWithMaxIndirectPermissions = null;
        String userWithMaxRoleDirectPermissions = null;
        String userWithMaxRoleIndirectPermissions = null;
        List<String> incompleteObjectsList = null;
        boolean isIncompletePresentInSchema =false;

        private SMWrapper _smWrapper = null;
        String _objectType = null;
        Filter _filter;
        int _blockSize ;
        /**
         * Entries read from resourceTypeList. Each supplies the six RES and GET values sent for
         * one download.
         */
        List<Map> resTypeList;
        /**
         * Position in resTypeList of the next resource type to download. It persists across block
         * fetches.
         */
        int index;



        /**
         *  Validate the resource type list.
         * @throws RuntimeException when the resource list is not correct
         */
        private void validateResourceList() {
            // A missing list stops aggregation, but an empty list passes because the loop below
            // never runs.
            if (resTypeList == null){
                log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                        + "Configure resourceTypeList in Application to aggregate resources.");
                throw new RuntimeException("Configure resourceTypeList in Application to aggregate resources.");
            }

            // Entries are checked in order, and the first bad entry throws, so later entries go
            // unchecked.
            for (Map resType : resTypeList) {

                // A key that is present with a null value counts as missing.
                if ( !( resType.containsKey("resourceType") && resType.get("resourceType") != null ) ) {

                    log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                            + "Provide resourceType in resTypeList.");
                    throw new RuntimeException("Provide resourceType in resTypeList.");

                } else {
                    // The values are cast to String, so a non-String value throws
                    // ClassCastException rather than one of the messages below.
                    String resTypeVal = (String) resType.get("resourceType");
                    // At most 8 characters are allowed: "ABCDEFGH" passes and "ABCDEFGHI" (9) is
                    // rejected.
                    if (resTypeVal.length() > 8) {
                        log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. resourceType length greater then 8 for " +
                                (String) resType.get("resourceType") + ". Maximum allowed length is 8.");
                        throw new RuntimeException("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. resourceType length greater then 8 for " +
                                (String) resType.get("resourceType") + ". Maximum allowed length is 8.");
                    }


                    // resourceType is checked first because every later error message includes it
                    // to name the failing entry.
                    if ( !( resType.containsKey("resourceName") && resType.get("resourceName") != null ) ) {

                        log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                                + "Provide resourceName in resTypeList for "+ resType.get("resourceType") + " resource type.");
                        throw new RuntimeException("Provide resourceName in resTypeList for " + resType.get("resourceType") + " resource type.");

                    } else {

                        if ( !( resType.containsKey("useResourceNameAs") && resType.get("useResourceNameAs") != null ) ) {

                            log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                                    + "Provide useResourceNameAs in resTypeList for " + resType.get("resourceType") + " resource type.");
                            throw new RuntimeException("Provide useResourceNameAs in resTypeList for " + resType.get("resourceType") + " resource type.");

                        } else {

                            if ( !( resType.containsKey("isGeneric") && resType.get("isGeneric") != null ) ) {

                                log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                                        + "Provide isGeneric in resTypeList for " + resType.get("resourceType") + " resource type.");
                                throw new RuntimeException("Provide isGeneric in resTypeList for " + resType.get("resourceType") + " resource type.");

                            } else {
                                // The comparison is case-sensitive, so "id" or "prefix" is
                                // rejected.
                                if (! ( ((String) resType.get("useResourceNameAs")).equals("ID")
                                        || ((String) resType.get("useResourceNameAs")).equals("PREFIX") ) ) {
                                    log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                                            + "Provide valid value for key useResourceNameAs for  "
                                            + resType.get("resourceType") + " resource type. Valid values are \"ID\" or \"PREFIX\" .");
                                    throw new RuntimeException("Provide valid value for key useResourceNameAs for  "
                                            + resType.get("resourceType") + " resource type. Valid values are \"ID\" or \"PREFIX\" .");

                                } else {
                                    // Only the exact strings "Y" and "N" are accepted, not Boolean
                                    // values or lowercase.
                                    if (! (  ((String) resType.get("isGeneric")).equals("N")
                                            || ((String) resType.get("isGeneric")).equals("Y") ) ) {
                                        log.error("ThreadId: " + Thread.currentThread().getId() + " Error while iterating. "
                                                + "Provide valid value for key isGeneric for  "
                                                + resType.get("resourceType") + " resource type. Valid values are \"Y\" or \"N\" .");
                                        throw new RuntimeException("Provide valid value for key isGeneric for  "
                                                + resType.get("resourceType") + " resource type. Valid values are \"Y\" or \"N\" .");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void close() {

            // The iterator is dropped before the download ends, so it cannot be used after close.
            _iterator = null;

            // The agent download is ended before the general download end.
            _smWrapper.downLoadEndAgent();
             _smWrapper.downLoadEnd();
            if (preparePermissionsLog){
                printLog();
            }
            // Incomplete objects are reported only at debug level and only when at least one was
            // recorded.
            if(!Util.isEmpty(incompleteObjectsList)){
                    log.debug("ThreadId: " + Thread.currentThread().getId() + " " + "Application: " + SMConnector.this.getApplication().getName() + " (" + _objectType + ")" + " "+
                            "Total incomplete objects received: " + incompleteObjectsList.size() +
                            ". Incomplete objects: " + incompleteObjectsList.toString());
            }

        }

    }
}
