package branobex.connector.sm;

import connector.common.Util;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

import branobex.connector.AbstractConnector;
import branobex.connector.AbstractObjectIterator;
import branobex.object.ResourceObject;

/**
 * Connector whose SMIterator checks the resourceTypeList configuration and ends the wrapper's
 * download session on close.
 */
public class SMConnector   extends AbstractConnector {

    private static Log log;

    /**
     * Iterates ResourceObjects of type _objectType and collects the names of incomplete objects
     * for the closing log.
     */
    protected class SMIterator extends AbstractObjectIterator<ResourceObject> {

        private Iterator<Map<String, Object>> _iterator;
        boolean preparePermissionsLog;
        List<String> incompleteObjectsList;
        private SMWrapper _smWrapper;
        String _objectType;

        List<Map> resTypeList;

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
