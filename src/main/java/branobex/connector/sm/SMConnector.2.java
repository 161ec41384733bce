package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;

import branobex.connector.AbstractConnector;
import branobex.connector.AuthenticationFailedException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AccountRequest.Operation;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Connector whose account requests are provisioned through SMWrapper calls. Results are recorded
 * on the request and its attribute requests, not returned.
 */
public class SMConnector extends AbstractConnector {

    private static Log log;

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
        AttributeDefinition attrDef1 = schema.getAttributeDefinition("groups");
        if (null != attrDef1) {
            strGroupAttr = "groups";
        }
        if (log.isTraceEnabled()) {
            log.trace("Group Attribue:" + strGroupAttr);
        }
        Operation op = accountReq.getOperation();
        // A request with no operation is handled as Modify.
        if (op == null) {
            op = Operation.Modify;
        }

        // With useMSAdminDefined = "Y", the calls run as the msAdmin argument. Without it, only a
        // password Set from the interceptor source falls back to the application user. Every other
        // request is refused.
        String shouldUseMSAdminDefined = (String) SMCommon.getAttribute(app, "useMSAdminDefined", new String());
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
        if ((accountId == null) && (op == Operation.Create)) {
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
        HashMap<String,String> splAceAttrs = (HashMap<String, String>) SMCommon.getAttribute(app,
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
                            setDefaultGroupAndAccountOwner && op == Operation.Create) {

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
                    } else if (op == Operation.Modify) {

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
                                Map<String, Object> resData = attrRequest.getArguments();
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
                                            systemAccessLst.add("NO" + (String) attrRequest.getValue().toString());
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
                                            systemAccessLst.add((String) attrRequest.getValue().toString());
                                        } else {
                                            groupsLst.add((String) attrRequest.getValue().toString());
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
                                    Map<String, Object> resData = attrRequest.getArguments();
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

                                Map<String, Object> resData = attrRequest.getArguments();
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
                    HashMap<String, String> splKeyMap = (HashMap<String, String>) SMCommon.getAttribute(app,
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
                        log.debug("Populated MFA.MAP in data : " + (data.toString()));
                    }
                    putFactorsPoliciesinMap(data, app, addFactorsList,
                            delFactorsList, setFactorsList, addPoliciesList,
                            delPoliciesList, setPoliciesList);
                }

                if (op == Operation.Create) {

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

                } else if (op == Operation.Modify) {
                    SMCommon.validateAccountRequestAttributeType(accountReq, "UG_DEF", new String());
                    // On Modify, a UG_DEF given in the request becomes the default group that is
                    // kept out of Add connection requests.
                    if (Util.isNotNullOrEmpty((String) data.get("UG_DEF"))) {
                        userDefaultGrp = data.get("UG_DEF").toString();
                    }
                }

                if (op == Operation.Create || op == Operation.Modify) {
                    // Auto populate CONNECTION_OWNER
                    Map<String, String> connectionKwds = null;
                    connectionKwds = (Map<String, String>) SMCommon.getAttribute(app,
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

        String strDisableHotpathForUpdate = (String)
                SMCommon.getAttribute(app, "disableHotpathForUpdate", new String());

        if (strDisableHotpathForUpdate != null && strDisableHotpathForUpdate.equals("true")) {
            isHotpathDisabled = true;

        }

        Boolean isConnectionHotpathDisabled = false;

        if (isHotpathDisabled) {
            isConnectionHotpathDisabled = true;
        } else {
            String strConnectionHotpathForUpdate = (String)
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
                if (op.equals(Operation.Create)) {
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
                if (op.equals(Operation.Create)) {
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
                if (op.equals(Operation.Create)) {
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
                if (op.equals(Operation.Create)) {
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

            if (op.equals(Operation.Create)) {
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

            } else if (op.equals(Operation.Delete)) {
                result = this.getSMWrapper(msAdmin).deleteUser(accountId, data, app.getSchema("account"), app);

            } else if (op.equals(Operation.Disable)) {

                app.getAttributes();
                String strRevokeKey = (String) SMCommon.getAttribute(app, "RevokeKey", new String());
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

                Map<String, String> splAcntAttr = (Map<String, String>) SMCommon.getAttribute(app,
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
                    String strIsHotpathDisabled = (String)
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

            } else if (op.equals(Operation.Enable)) {

                app.getAttributes();
                String strRevokeKey = (String) SMCommon.getAttribute(app, "RevokeKey", new String());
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
                Map<String, String> splAcntAttr = (Map<String, String>) SMCommon.getAttribute(app,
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
                    String strIsHotpathDisabled = (String)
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

            } else if (op.equals(Operation.Unlock)) {

                // Unlock only clears RU_LOCKED and reports the unlocked flag. No revoke key or
                // status is involved.
                data.put("RU_LOCKED", "N");
                accountReq.add(new AttributeRequest("IIQLocked", ProvisioningPlan.Operation.Set, "false"));

                if (!isHotpathDisabled) {
                    String strIsHotpathDisabled = (String)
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

            } else if (op.equals(Operation.Modify)) {

                // Verify the current password if given
                if (!Util.isNullOrEmpty(_currentPassword)) {
                    Map<String, Object> userMap = new HashMap<String, Object>();
                    userMap.put("VERIFY_PWD", "Y");
                    userMap.put("USER_PWD", _currentPassword);
                    //    Check if user exists on device
                    try {
                        if (!isHotpathDisabled) {
                            //Check if isHotpathDisabled disabled for change password command
                            String strIsHotpathDisabled = (String)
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
                                    // "ERROR_OTHER:<5>Hello", strTemp is "<5>Hello", strLen is "5"
                                    // and msgStartIndex is 0 + 1 + 2 = 3, so five bytes from index
                                    // 3 are decoded.
                                    String strTemp = res.substring(res.indexOf("ERROR_OTHER") + 12);

                                    String ebcdicCharSet = getApplication().getStringAttributeValue("IBMcharacterSet");
                                    ebcdicCharSet = SMCommon.getCharacterSet(ebcdicCharSet).name();
                                    byte[] msgInBytes = strTemp.getBytes(ebcdicCharSet);
                                    String strLen = strTemp.substring(strTemp.indexOf('<') + 1, strTemp.indexOf('>'));
                                    int msgStartIndex = strTemp.indexOf('<') + strLen.length() + 2;
                                    // Character offsets from strTemp are used as byte offsets into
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
                        String strIsHotpathDisabled = (String)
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
            if ((op.equals(Operation.Enable) ||
                    op.equals(Operation.Disable) ||
                    op.equals(Operation.Modify) ||
                    op.equals(Operation.Create) ||
                    op.equals(Operation.Unlock)) &&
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
                // For One by One GroupAccess
                for (Map.Entry<String, Set<String>> entry : groupAccessMap.entrySet()) {
                    String group = entry.getKey();
                    Set<String> accessSet = entry.getValue();
                    String operation = null;
                    try {

                        Map<String, String> connectionKwds = null;
                        connectionKwds = (Map<String, String>) SMCommon.getAttribute(app, "splConnectionAttributes",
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
                                    

                                    if (groupsToRemove.size() > 0) {
                                        for (String xGroup : groupsToRemove) {
                                            // Requested groups that already exist are updated instead of removed
                                            if (groupAccessMap.containsKey(xGroup)) {
                                                if (!processedConnections.contains(xGroup)) {
                                                    Set<String> tmpAccess = groupAccessMap.get(xGroup);
                                                    removeOperations(tmpAccess);
                                                    data.put("CONNECTION_ATTRIBUTES", getAddRemoveConnectionAttributes(tmpAccess, strGroupAttr));
                                                    res = getSMWrapper(msAdmin).updateConnection(accountId, data,
                                                            app, xGroup, isConnectionHotpathDisabled);

                                                    // If result has been updated one time no need to more any operations
                                                    res.clear();
                                                    res = null;
                                                    processedConnections.add(xGroup);
                                                }
                                                // if crud == 0 : Do nothing
                                            }
                                            /* Existing groups that are not requested are deleted, connection attributes are skipped */
                                            if (!processedConnections.contains(xGroup) && (!isConnectionAttribute(xGroup))) {


                                                res = getSMWrapper(msAdmin).deleteConnection(accountId, xGroup, data,
                                                        connectionKwds, app, isConnectionHotpathDisabled);
                                                res.clear();
                                                res = null;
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
                    // res is the result of whichever call ran last for this group. It is checked
                    // against the return-code status and recorded on every attribute request for
                    // that group.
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
                    if (Util.isNotNullOrEmpty((String) result.get("UG_DEF")) && accountReq.getOperation().equals(ProvisioningPlan.AccountRequest.Operation.Create)) {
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
}
