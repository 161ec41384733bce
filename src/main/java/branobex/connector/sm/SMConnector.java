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
    
}
