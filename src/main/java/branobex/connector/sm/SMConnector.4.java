package branobex.connector.sm;

import connector.common.Util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import branobex.connector.AbstractConnector;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;

public class SMConnector extends AbstractConnector {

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
        boolean perfRemoved=false;
        if(data.containsKey("USER_ADMIN") && data.containsKey("SYSTEM_ACCESS")) {
        	data.remove("USER_ADMIN");
        	perfRemoved=true;
        }
        return perfRemoved;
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
}
