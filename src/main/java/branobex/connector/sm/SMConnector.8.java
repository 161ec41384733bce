package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.ConnectorTracingAspect;
import java.util.List;

import org.apache.commons.logging.Log;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.AbstractConnector;
import branobex.connector.InvalidConfigurationException;

public class SMConnector extends AbstractConnector {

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

    private static Log log;
    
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
}
