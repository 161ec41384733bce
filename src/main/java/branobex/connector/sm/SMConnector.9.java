package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {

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
         * If the map cannot be built, the ConnectorException is only printed and this throws
         * NoSuchElementException instead. A null result ends the same way.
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
                e.printStackTrace();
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
    }

    private static Log log = LogFactory.getLog(SMConnector.class);

}
