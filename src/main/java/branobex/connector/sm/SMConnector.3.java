package branobex.connector.sm;

import connector.common.JsonUtil;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SMConnector.class);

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
            oobPolicies = (Map<String, Object>) SMCommon.getAttribute(app, "MFA.OOBPOLICY",
                            new HashMap<>());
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
                        //Call delete
                        log.debug("Permission string : " + permissionString);
                        try {
                            delResult = getSMWrapper(msAdmin).deleteACF2Permission(permissionString, strAceUserName,
                                    strAceType, app);
                        } catch (Exception e) {
                            log.error("Error while deleting permission : " + permissionString);
                            log.error("Exception during deletion : " + e.toString());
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
            for (Object systemaccess1 : (List) systemAccess) {
                sysAccess = (String)systemaccess1;
                if (!systemAccessLst.contains(sysAccess)){
                    isInvalid = true;
                    break;
                }
            }
        }
        else if(Util.isNotNullOrEmpty((String)systemAccess)){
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

}
