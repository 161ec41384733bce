/*
 * Wraps one ConnectSM connection and exposes user, group, resource, permission, download,
 * handshake and gateway-status operations on it. Every constructor and operation reports entry,
 * normal exit and any throw to a ConnectorTracingAspect. Most operations create a fresh helper
 * (SMUser, SMEntitlementObject, SMUtil or Handshake), pass it the shared m_objConnectSM, and close
 * that connection's sockets in a finally block, whether the helper returns or throws. Downloads
 * keep state instead: the first download or downloadResourceAndPermissions call creates a Download
 * and starts it, and later calls fetch further blocks over the same sockets. Those sockets close
 * only when the Download reports completion or downLoadEnd sends its end request. The static
 * initializer runs preClinit first because the tracing calls in the constructors and methods need
 * the JoinPoint static parts it builds.
 */
package branobex.connector.sm;

import connector.common.logging.ConnectorTracingAspect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * No method here synchronizes, and the download fields and m_objConnectSM are read and written
 * without any lock, so concurrent calls on one instance share the same connection and download
 * cursor.
 */
public class SMWrapper {
    /**
     * Connection used by every operation of this instance; it is created once in the constructor
     * and never replaced in this class, and most operations close its sockets when they finish.
     * Being public, it can also be reached and changed from outside.
     */
    public ConnectSM m_objConnectSM;
    /**
     * Cursor of the current download. It stays null until the first download or
     * downloadResourceAndPermissions call, so calling downloadNext or downloadNextResourceAndAce
     * before either of those throws NullPointerException.
     */
    Download dwnload;
    /**
     * Becomes true once the first download call has created and started dwnload. Nothing in this
     * class sets it back to false, so every later download call on the same instance skips setup
     * and only fetches the next block.
     */
    boolean downloadStarted;
    /**
     * Set only after downLoadEnd has sent its end request without an IOException, so later
     * downLoadEnd or downLoadEndAgent calls on this instance send nothing.
     */
    boolean _sentDownload;
    /**
     * Aspect instance created in the static initializer and returned by the localAspectOf
     * accessor; every trace call in this class goes to it.
     */
    private static transient ConnectorTracingAspect aspectInstance;
    /**
     * Logger used only by downLoadEnd and downLoadEndAgent to record the IOExceptions they
     * swallow.
     */
    private static Log log;

    /**
     * One static descriptor per traced constructor or method, plus one for the static initializer.
     * All of them are filled by preClinit and passed to Factory.makeJP so that each trace carries
     * the signature being run. They stay null until preClinit has run.
     */
    private static JoinPoint.StaticPart tjpConstructorFull;
    private static JoinPoint.StaticPart tjpConstructorShort;
    private static JoinPoint.StaticPart tjpAddConnection;
    private static JoinPoint.StaticPart tjpGetConnections;
    private static JoinPoint.StaticPart tjpDeleteConnection;
    private static JoinPoint.StaticPart tjpAddUser;
    private static JoinPoint.StaticPart tjpAddPermissionUser;
    private static JoinPoint.StaticPart tjpAddPermissionGroup;
    private static JoinPoint.StaticPart tjpUpdateUser;
    private static JoinPoint.StaticPart tjpDeleteUser;
    private static JoinPoint.StaticPart tjpGetUser;
    private static JoinPoint.StaticPart tjpGetUsersUsingFilter;
    private static JoinPoint.StaticPart tjpGetEntitlementObject;
    private static JoinPoint.StaticPart tjpAddGroup;
    private static JoinPoint.StaticPart tjpUpdateGroup;
    private static JoinPoint.StaticPart tjpDeleteEntitlementObject;
    private static JoinPoint.StaticPart tjpDeleteTargetPermission;
    private static JoinPoint.StaticPart tjpDeleteAcf2Permission;
    private static JoinPoint.StaticPart tjpDownloadResourceAndPermissions;
    private static JoinPoint.StaticPart tjpDownload;
    private static JoinPoint.StaticPart tjpDownloadNext;
    private static JoinPoint.StaticPart tjpDownloadNextResourceAndAce;
    private static JoinPoint.StaticPart tjpDownLoadEnd;
    private static JoinPoint.StaticPart tjpDownLoadEndAgent;
    private static JoinPoint.StaticPart tjpHandshake;
    private static JoinPoint.StaticPart tjpUpdateAdminPwd;
    private static JoinPoint.StaticPart tjpGetCgDetails;
    private static JoinPoint.StaticPart tjpParseCgResponse;
    private static JoinPoint.StaticPart tjpUpdateConnection;
    private static JoinPoint.StaticPart tjpStaticInit;

    /**
     * Constructor marked deprecated that takes an extra charset argument. It otherwise clears the
     * download flags and builds the ConnectSM the same way as the shorter constructor.
     */
    @Deprecated
    public SMWrapper(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin, String strEncrypt, String desKeyFileName, String charset, int sm_timeout, boolean limitNoOftrans, String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation, String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password, boolean disableHostnameVerification, String cgCertSubject, boolean NeedPe2Auth, String keystorePath, String keystorePassword, String keyPassword) throws GeneralException {
        // The argument array follows the parameter order. Primitives are boxed through Conversions
        // so that the aspect receives every value as an Object.
        JoinPoint jp = Factory.makeJP(tjpConstructorFull, (Object) this, this, new Object[]{appName, strHost, Conversions.intObject(nPort), strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt, desKeyFileName, charset, Conversions.intObject(sm_timeout), Conversions.booleanObject(limitNoOftrans), ebcdicCharset, Conversions.booleanObject(isSSLEnabled), Conversions.booleanObject(disableOnePhaseAggregation), smSocketConnectRetry, strMaxActiveTrans, appUserName, password, Conversions.booleanObject(disableHostnameVerification), cgCertSubject, Conversions.booleanObject(NeedPe2Auth), keystorePath, keystorePassword, keyPassword});
        JoinPoint point = jp;
        try {
            // Entry is reported before any field is assigned, so the trace covers the ConnectSM
            // construction and any failure it raises.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.downloadStarted = false;
            this._sentDownload = false;
            // If ConnectSM construction throws, for example with GeneralException, the catch below
            // reports the failure and rethrows it, and no instance reaches the caller.
            this.m_objConnectSM = new ConnectSM(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans, ebcdicCharset, isSSLEnabled, disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject, NeedPe2Auth, keystorePath, keystorePassword, keyPassword);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable th) {
            // Any Throwable, checked or unchecked, is reported with the same join point and then
            // rethrown unchanged, so callers see the original exception type.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, th);
            throw th;
        }
    }

    /**
     * Main constructor. It starts with no download in progress and creates the ConnectSM that
     * every later operation on this instance shares.
     */
    public SMWrapper(String appName, String strHost, int nPort, String strMSCSName, String strMSCSType, String strMSCSAdmin, String strEncrypt, String desKeyFileName, int sm_timeout, boolean limitNoOftrans, String ebcdicCharset, boolean isSSLEnabled, boolean disableOnePhaseAggregation, String smSocketConnectRetry, String strMaxActiveTrans, String appUserName, String password, boolean disableHostnameVerification, String cgCertSubject, boolean NeedPe2Auth, String keystorePath, String keystorePassword, String keyPassword) throws GeneralException {
        JoinPoint jp = Factory.makeJP(tjpConstructorShort, (Object) this, this, new Object[]{appName, strHost, Conversions.intObject(nPort), strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt, desKeyFileName, Conversions.intObject(sm_timeout), Conversions.booleanObject(limitNoOftrans), ebcdicCharset, Conversions.booleanObject(isSSLEnabled), Conversions.booleanObject(disableOnePhaseAggregation), smSocketConnectRetry, strMaxActiveTrans, appUserName, password, Conversions.booleanObject(disableHostnameVerification), cgCertSubject, Conversions.booleanObject(NeedPe2Auth), keystorePath, keystorePassword, keyPassword});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorEntry(point);
            this.downloadStarted = false;
            this._sentDownload = false;
            // Every argument except the join point bookkeeping goes straight into ConnectSM, in
            // the same order as this constructor's parameters.
            this.m_objConnectSM = new ConnectSM(appName, strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt, desKeyFileName, sm_timeout, limitNoOftrans, ebcdicCharset, isSSLEnabled, disableOnePhaseAggregation, smSocketConnectRetry, strMaxActiveTrans, appUserName, password, disableHostnameVerification, cgCertSubject, NeedPe2Auth, keystorePath, keystorePassword, keyPassword);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorExit(point);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceConstructorThrow(point, th);
            throw th;
        }
    }

    static {
        // This must run first. It fills every descriptor, including tjpStaticInit, which both
        // initLogger calls below need.
        preClinit();
        // The aspect is created before the logger, so initLogger can run on the failure path as
        // well as the normal one.
        aspectInstance = ConnectorTracingAspect.ajc$createAspectInstance("branobex.connector.sm.SMWrapper");
        try {
            // Only the logger lookup sits inside the try, so only a failure here takes the catch
            // path.
            log = LogFactory.getLog(SMWrapper.class);
        } catch (Throwable e) {
            // An ExceptionInInitializerError is rethrown as is, without initLogger. Any other
            // Throwable first lets the aspect run initLogger and is then rethrown.
            if (e instanceof ExceptionInInitializerError) {
                throw ((ExceptionInInitializerError) e);
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(tjpStaticInit);
            throw e;
        }
        // On the normal path initLogger runs once, after the logger exists, with the
        // static-initialization descriptor.
        ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().initLogger(tjpStaticInit);
    }

    /**
     * Adds a user's connection to a group through SMUser and returns the helper's map unchanged.
     * The helper takes the group before the user, the reverse of this method's parameter order.
     */
    public Map<String, Object> addConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpAddConnection, (Object) this, this, new Object[]{strUser, strGroup, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled});
        JoinPoint point = jp;
        try {
            // Entry is traced before the helper is created, so a failure while constructing SMUser
            // is also reported by the catch below.
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> ret = null;
            try {
                SMUser objUser = new SMUser();
                // Argument order here is connection, group, then user; keep it aligned with SMUser
                // if either signature changes.
                ret = objUser.addConnection(this.m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
            } finally {
                // The sockets close whether the helper returns or throws. If closeSockets itself
                // throws, its exception replaces the helper's exception on the way out.
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> returnObj = ret;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, returnObj);
            return returnObj;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Lists a user's connections through SMUser. Because there is a single argument, makeJP
     * receives the user directly instead of an array.
     */
    public List<String> getConnections(String strUser) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpGetConnections, this, this, strUser);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            List<String> ret = null;
            try {
                SMUser objUser = new SMUser();
                // The list is returned exactly as the helper produced it, with no copying or null
                // check.
                ret = objUser.getConnections(this.m_objConnectSM, strUser);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            List<String> returnObj = ret;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, returnObj);
            return returnObj;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Removes a user's connection to a group. As in addConnection, the helper receives the group
     * before the user.
     */
    public Map<String, Object> deleteConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDeleteConnection, (Object) this, this, new Object[]{strUser, strGroup, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> ret = null;
            try {
                SMUser objUser = new SMUser();
                ret = objUser.deleteConnection(this.m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> returnObj = ret;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, returnObj);
            return returnObj;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Creates a user through SMUser.addUser, which takes the user name before the connection,
     * unlike the connection methods above.
     */
    public Map<String, Object> addUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpAddUser, (Object) this, this, new Object[]{strUser, addInfoKeys, objSchema, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMUser objUser = new SMUser();
                // The helper's result is assigned inside the try, so it is returned only if
                // closeSockets also completes without throwing.
                returnObj = objUser.addUser(strUser, this.m_objConnectSM, addInfoKeys, objSchema, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseUser = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseUser);
            return responseUser;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Grants a permission to a user through SMUser and returns the helper's map as is.
     */
    public Map<String, Object> addPermissionUser(String strUser, Map<String, Object> addInfoKeys, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpAddPermissionUser, (Object) this, this, new Object[]{strUser, addInfoKeys, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMUser objUser = new SMUser();
                returnObj = objUser.addPermissionUser(strUser, this.m_objConnectSM, addInfoKeys, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responsePermission = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responsePermission);
            return responsePermission;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Group counterpart of addPermissionUser, delegated to SMEntitlementObject instead of SMUser.
     */
    public Map<String, Object> addPermissionGroup(String strGroupID, Map<String, Object> addInfoKeys, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpAddPermissionGroup, (Object) this, this, new Object[]{strGroupID, addInfoKeys, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMEntitlementObject objGroup = new SMEntitlementObject();
                returnObj = objGroup.addPermissionGroup(strGroupID, this.m_objConnectSM, addInfoKeys, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responsePermission = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responsePermission);
            return responsePermission;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Updates a user. isHotpathDisabled is boxed only for the trace and reaches SMUser as the
     * primitive value.
     */
    public Map<String, Object> updateUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app, boolean isHotpathDisabled) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpUpdateUser, (Object) this, this, new Object[]{strUser, addInfoKeys, objSchema, app, Conversions.booleanObject(isHotpathDisabled)});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMUser objUser = new SMUser();
                returnObj = objUser.updateUser(strUser, this.m_objConnectSM, addInfoKeys, objSchema, app, isHotpathDisabled);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseUser = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseUser);
            return responseUser;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Deletes a user through SMUser with the same argument order as addUser.
     */
    public Map<String, Object> deleteUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDeleteUser, (Object) this, this, new Object[]{strUser, addInfoKeys, objSchema, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMUser objUser = new SMUser();
                returnObj = objUser.deleteUser(strUser, this.m_objConnectSM, addInfoKeys, objSchema, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseUser = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseUser);
            return responseUser;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Reads one user. getConnection is forwarded, so SMUser decides whether connection data is
     * fetched as well.
     */
    public Map<String, Object> getUser(String strUser, Schema objSchema, Application app, boolean getConnection) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpGetUser, (Object) this, this, new Object[]{strUser, objSchema, app, Conversions.booleanObject(getConnection)});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> object = null;
            try {
                SMUser objUser = new SMUser();
                String strGroupAttr = "";
                // objSchema must be non-null, or this throws NullPointerException after entry is
                // traced; the finally still closes the sockets. The group attribute is looked up
                // under the name "group" and passed to SMUser with the schema.
                strGroupAttr = objSchema.getGroupAttribute("group");
                object = objUser.getUser(strUser, this.m_objConnectSM, objSchema, app, strGroupAttr, getConnection);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseUser = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseUser);
            return responseUser;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Searches for users using strUser as the filter. The group attribute is resolved from the
     * schema as in getUser, so a null schema fails the same way.
     */
    public List<Map<String, Object>> getUsersUsingFilter(String strUser, Schema objSchema, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpGetUsersUsingFilter, (Object) this, this, new Object[]{strUser, objSchema, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            List<Map<String, Object>> object = null;
            try {
                SMUser objUser = new SMUser();
                objSchema.getAttributes();
                String strGroupAttr = "";
                strGroupAttr = objSchema.getGroupAttribute("group");
                object = objUser.getUsersUsingFilter(strUser, this.m_objConnectSM, objSchema, app, strGroupAttr);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            List<Map<String, Object>> userList = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, userList);
            return userList;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Reads one group or resource through SMEntitlementObject.getObject and returns its map
     * unchanged.
     */
    public Map<String, Object> getEntitlementObject(String strGroup, Schema objSchema, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpGetEntitlementObject, (Object) this, this, new Object[]{strGroup, objSchema, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> object = null;
            try {
                SMEntitlementObject objEntitlementObject = new SMEntitlementObject();
                object = objEntitlementObject.getObject(strGroup, this.m_objConnectSM, objSchema, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseGroup = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseGroup);
            return responseGroup;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Creates either a resource or a group, choosing by objectType, and returns the helper's map.
     */
    public Map<String, Object> AddGroup(String strGroup, Map<String, Object> addInfoKeys, String strGroupOE, String strParGroup, Schema objSchema, Application app, String objectType) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpAddGroup, (Object) this, this, new Object[]{strGroup, addInfoKeys, strGroupOE, strParGroup, objSchema, app, objectType});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> object = null;
            try {
                SMEntitlementObject objGroup = new SMEntitlementObject();
                // The match ignores case, so "resource" and "RESOURCE" both take the resource
                // branch. Any other value, including an empty string, creates a group, and a null
                // objectType throws NullPointerException. The resource branch takes neither
                // strGroupOE nor strParGroup.
                if (objectType.equalsIgnoreCase("resource")) {
                    object = objGroup.AddResource(strGroup, this.m_objConnectSM, addInfoKeys, objSchema, app);
                } else {
                    object = objGroup.AddGroup(strGroup, this.m_objConnectSM, addInfoKeys, strGroupOE, strParGroup, objSchema, app);
                }
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseGroup = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseGroup);
            return responseGroup;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Updates a resource or a group with the same objectType rule as AddGroup. strGroupPR is
     * passed in both branches.
     */
    public Map<String, Object> UpdateGroup(String strGroup, Map<String, Object> addInfoKeys, String strGroupPR, Schema objSchema, Application app, String objectType) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpUpdateGroup, (Object) this, this, new Object[]{strGroup, addInfoKeys, strGroupPR, objSchema, app, objectType});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> object = null;
            try {
                SMEntitlementObject objGroup = new SMEntitlementObject();
                // The comparison is case-insensitive, and a null objectType throws
                // NullPointerException before either helper is called.
                if (objectType.equalsIgnoreCase("resource")) {
                    object = objGroup.updateResource(strGroup, this.m_objConnectSM, addInfoKeys, strGroupPR, objSchema, app);
                } else {
                    object = objGroup.UpdateGroup(strGroup, this.m_objConnectSM, addInfoKeys, strGroupPR, objSchema, app);
                }
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseGroup = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseGroup);
            return responseGroup;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Deletes a group or resource. objectType is forwarded unchanged, so SMEntitlementObject makes
     * the choice, not this method.
     */
    public Map<String, Object> DeleteEntitlementObject(String strGroup, Map<String, Object> addInfoKeys, Schema objSchema, Application app, String objectType) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDeleteEntitlementObject, (Object) this, this, new Object[]{strGroup, addInfoKeys, objSchema, app, objectType});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> object = null;
            try {
                SMEntitlementObject objGroup = new SMEntitlementObject();
                object = objGroup.DeleteEntitlementObject(strGroup, this.m_objConnectSM, addInfoKeys, objSchema, app, objectType);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseGroup = object;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseGroup);
            return responseGroup;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Removes a target permission through SMUtil. The boolean is boxed only for the exit trace and
     * is returned as the helper gave it.
     */
    public boolean deleteTargetPermission(String target, String rights, Map<String, Object> addInfoKeys, Map<String, String> accountDetails, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDeleteTargetPermission, (Object) this, this, new Object[]{target, rights, addInfoKeys, accountDetails, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The false default is only seen if SMUtil's own call completes, since a throw skips
            // the return entirely.
            boolean result = false;
            try {
                SMUtil smUtil = new SMUtil();
                result = smUtil.deleteTargetPermission(this.m_objConnectSM, target, rights, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            boolean deleted = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(deleted));
            return deleted;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Removes an ACF2 permission for the given ACE user and type through SMUtil, with the same
     * trace and socket handling as deleteTargetPermission.
     */
    public boolean deleteACF2Permission(String permission, String strAceUserName, String strAceType, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDeleteAcf2Permission, (Object) this, this, new Object[]{permission, strAceUserName, strAceType, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            boolean result = false;
            try {
                SMUtil smUtil = new SMUtil();
                result = smUtil.deleteACF2Permission(this.m_objConnectSM, permission, strAceUserName, strAceType, app);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            boolean deleted = result;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, Conversions.booleanObject(deleted));
            return deleted;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Each call returns one block of resources and ACEs. The first call also starts the download,
     * and later calls continue it.
     */
    public List<Map<String, Object>> downloadResourceAndPermissions(String objType, int blockSize, Application app, Map<String, String> objectList, String strAgentVersion) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDownloadResourceAndPermissions, (Object) this, this, new Object[]{objType, Conversions.intObject(blockSize), app, objectList, strAgentVersion});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // The agent version is recorded under app's name on every call that supplies one,
            // before the started check, so a later call can change it. app must be non-null
            // whenever strAgentVersion is.
            if (null != strAgentVersion) {
                SMConstants.setAppAgentVersion(app.getName(), strAgentVersion);
            }
            // Only the first call creates the Download, using that call's objType and blockSize,
            // and sends the initial request with objectList. Later calls ignore blockSize and
            // objectList.
            if (!this.downloadStarted) {
                this.dwnload = new Download(objType, blockSize);
                this.dwnload.downloadResourceAndAce(this.m_objConnectSM, objType, app, objectList);
                // The flag is set only after the initial request succeeds. If it throws, the next
                // call creates a new Download and tries again.
                this.downloadStarted = true;
            }
            // The first call also returns a block, so callers get data straight away rather than
            // an empty start.
            List<Map<String, Object>> list = downloadNextResourceAndAce(objType, app);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, list);
            return list;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Entry download. Each call returns one block, and the first call also starts the download for
     * objType.
     */
    public List<Map<String, Object>> download(String objType, int blockSize, Schema schema, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDownload, (Object) this, this, new Object[]{objType, Conversions.intObject(blockSize), schema, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // As in downloadResourceAndPermissions, only the first call on this instance builds
            // the Download and sends the start request, and later calls ignore blockSize.
            if (!this.downloadStarted) {
                this.dwnload = new Download(objType, blockSize);
                schema.getAttributes();
                String strGroupAttr = "";
                strGroupAttr = schema.getGroupAttribute("group");
                this.dwnload.download(this.m_objConnectSM, objType, app);
                // The flag is set only after dwnload.download succeeds, so a failed start is
                // retried with a fresh Download on the next call.
                this.downloadStarted = true;
            }
            // schema is used for every block, so it must be non-null on every call, not only the
            // first.
            List<Map<String, Object>> list = downloadNext(schema, objType, app);
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, list);
            return list;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Fetches the next block of the current download. It needs an earlier download call, otherwise
     * dwnload is null and this throws NullPointerException.
     */
    public List<Map<String, Object>> downloadNext(Schema schema, String objType, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDownloadNext, this, this, new Object[]{schema, objType, app});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            List<Map<String, Object>> listKeywords = new ArrayList<>();
            // hasMore is cleared before each fetch, so a true value afterwards can only have been
            // set during this fetch.
            this.dwnload.hasMore = false;
            listKeywords = this.dwnload.downloadNext(this.m_objConnectSM, schema, objType, app);
            // The sockets close only when the Download marks itself complete with the value 1.
            // Otherwise they stay open for the next block, and a download stopped early is ended
            // through downLoadEnd.
            if (this.dwnload.complete == 1) {
                this.m_objConnectSM.closeSockets();
            }
            List<Map<String, Object>> list = listKeywords;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, list);
            return list;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Resource-and-ACE counterpart of downloadNext, with the same precondition on dwnload. With
     * two arguments, makeJP takes them directly instead of an array.
     */
    public List<Map<String, Object>> downloadNextResourceAndAce(String objType, Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpDownloadNextResourceAndAce, this, this, objType, app);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            List<Map<String, Object>> resourceList = new ArrayList<>();
            this.dwnload.hasMore = false;
            // The list is replaced by the Download's result, so the empty list created above is
            // returned only if that call returns it.
            resourceList = this.dwnload.downloadNextResourceAndAce(this.m_objConnectSM, objType, app);
            if (this.dwnload.complete == 1) {
                this.m_objConnectSM.closeSockets();
            }
            List<Map<String, Object>> list = resourceList;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, list);
            return list;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Ends a download that stopped before completion by sending an end request and closing the
     * sockets.
     */
    public void downLoadEnd() {
        JoinPoint jp = Factory.makeJP(tjpDownLoadEnd, this, this);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // All three conditions must hold: a download has started, it is not complete, and no
            // end request was sent. downloadStarted is tested first so dwnload is never read while
            // null. After the last block complete is 1, so nothing is sent.
            if (this.downloadStarted && this.dwnload.complete != 1 && !this._sentDownload) {
                try {
                    this.dwnload.DownloadEnd(this.m_objConnectSM);
                    // The flag is set only after DownloadEnd returns. If DownloadEnd throws
                    // IOException, the flag stays false, the sockets stay open and a later call
                    // will try again.
                    this._sentDownload = true;
                    this.m_objConnectSM.closeSockets();
                } catch (IOException e) {
                    // The IOException is logged at warn level and swallowed, so the caller returns
                    // normally; any other exception goes to the outer catch and is rethrown.
                    if (log.isWarnEnabled()) {
                        log.warn(e.getMessage(), e);
                    }
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Agent variant. It sends DownloadEndAgent under the same three conditions, but it neither
     * sets _sentDownload nor closes the sockets, so each call while a download is unfinished sends
     * again.
     */
    public void downLoadEndAgent() {
        JoinPoint jp = Factory.makeJP(tjpDownLoadEndAgent, this, this);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            if (this.downloadStarted && this.dwnload.complete != 1 && !this._sentDownload) {
                try {
                    this.dwnload.DownloadEndAgent(this.m_objConnectSM);
                } catch (IOException e) {
                    // The IOException is logged at error level with its message and is not
                    // rethrown.
                    log.error("IOException in downLoadEndAgent: " + e.getMessage(), e);
                }
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Synchronizes keywords for app through a new Handshake over the shared connection, then
     * closes the sockets whether that succeeds or fails.
     */
    public void handshake(Application app) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpHandshake, this, this, app);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            try {
                Handshake handshake = new Handshake();
                handshake.syncKeywords(app, this.m_objConnectSM);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Changes the administrator password through SMUser and then closes the sockets; nothing is
     * returned.
     */
    public void updateAdminPwd(String password) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpUpdateAdminPwd, this, this, password);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            try {
                SMUser objUser = new SMUser();
                objUser.updateAdminPwd(this.m_objConnectSM, password);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, null);
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Sends a status request to the connector gateway and returns the parsed reply with a status
     * entry added. The sockets are closed afterwards on every path.
     */
    public Map<String, Object> getCGDetails() throws Exception {
        JoinPoint jp = Factory.makeJP(tjpGetCgDetails, this, this);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> response = null;
            try {
                // Connector gateway status request header
                StringBuffer strReqGenHeader = new StringBuffer("T");
                // The header starts with the value from SMConstants.GenerateSIID, followed by
                // fixed literal fields. Its length feeds the length field below, so every appended
                // character changes the request.
                strReqGenHeader.append(SMConstants.GenerateSIID());
                strReqGenHeader.append("000001");
                strReqGenHeader.append("OG");
                strReqGenHeader.append("S");
                strReqGenHeader.append("01");
                strReqGenHeader.append("SAILPOIN");
                strReqGenHeader.append("T-");
                strReqGenHeader.append("CG001");
                // The request is "a ", then the header length as formatted by ConvertToHexString
                // with width 8, then the header itself.
                String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
                String strResponse = "";
                // Send sits outside the inner try, so its failures propagate unwrapped. Only
                // Receive, parsing and the map update are wrapped in ConnectorException.
                this.m_objConnectSM.Send(strReq);
                try {
                    strResponse = this.m_objConnectSM.Receive();
                    // Parsing starts at index strReq.length() - 10 of the reply. For a
                    // 40-character request, the first 30 reply characters are skipped. A shorter
                    // reply throws StringIndexOutOfBoundsException, which is wrapped below.
                    response = parseCGResponse(strResponse.substring(strReq.length() - 10));
                    // This entry is added after parsing, so every reply that parses is marked
                    // "Running". It also overwrites a parsed keyword with the same name.
                    response.put("Connector Gateway Status", "Running");
                } catch (Exception e) {
                    // Every failure in receiving or parsing reaches the caller as
                    // ConnectorException, with the original exception kept as its cause.
                    throw new ConnectorException(e);
                }
            } finally {
                // This runs after the wrapping, so the sockets close even when a
                // ConnectorException is thrown.
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> map = response;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
            return map;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Parses a response of a 4-digit hex total length followed by entries of
     * a 2-digit hex keyword length, the keyword, a 2-digit hex value length and the value.
     */
    public Map<String, Object> parseCGResponse(String strRes) {
        JoinPoint jp = Factory.makeJP(tjpParseCgResponse, this, this, strRes);
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            // A new map is built on each call, so callers may change the result freely.
            Map<String, Object> response = new HashMap<>();
            int currentIndex = 0;
            int lengthStart = currentIndex;
            currentIndex += 4;
            // The length is read in radix 16, so "000D" gives 13. It counts from the start of
            // strRes, including these four characters, which is why it is compared directly with
            // currentIndex.
            int totalLength = Integer.valueOf(strRes.substring(lengthStart, currentIndex), 16).intValue();
            // Example: in "000D03KEY02ok" the total is 13. The loop reads keyword length 3 and
            // "KEY", reaching index 9, then value length 2 and "ok", reaching index 13, and stops
            // because 13 is not below 13, giving {KEY=ok}. A total of 4 or less gives an empty
            // map.
            while (currentIndex < totalLength) {
                int keywordLengthStart = currentIndex;
                currentIndex += 2;
                // Two hex digits limit each keyword, and each value below, to 255 characters. A
                // non-hex pair throws NumberFormatException, which is reported to the aspect and
                // rethrown.
                int lenKeyword = Integer.valueOf(strRes.substring(keywordLengthStart, currentIndex), 16).intValue();
                // If strRes ends before a declared length is reached, substring throws
                // StringIndexOutOfBoundsException. An entry that starts before totalLength is read
                // in full even if it runs past that total.
                String keyword = strRes.substring(currentIndex, currentIndex + lenKeyword);
                currentIndex += lenKeyword;
                int valueLengthStart = currentIndex;
                currentIndex += 2;
                int lenValue = Integer.valueOf(strRes.substring(valueLengthStart, currentIndex), 16).intValue();
                String value = strRes.substring(currentIndex, currentIndex + lenValue);
                currentIndex += lenValue;
                // A repeated keyword overwrites its earlier value. Values are always Strings,
                // although the map's value type is Object.
                response.put(keyword, value);
            }
            Map<String, Object> map = response;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, map);
            return map;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Updates a user's connection through SMUser. The group is passed after app, matching the
     * helper's order rather than that of addConnection.
     */
    public Map<String, Object> updateConnection(String strUser, Map<String, Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception {
        JoinPoint jp = Factory.makeJP(tjpUpdateConnection, (Object) this, this, new Object[]{strUser, addInfoKeys, app, group, isConnectionHotpathDisabled});
        JoinPoint point = jp;
        try {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodEntry(point);
            Map<String, Object> returnObj = null;
            try {
                SMUser objUser = new SMUser();
                returnObj = objUser.updateConnection(strUser, this.m_objConnectSM, addInfoKeys, app, group, isConnectionHotpathDisabled);
            } finally {
                this.m_objConnectSM.closeSockets();
            }
            Map<String, Object> responseUser = returnObj;
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodExit(point, responseUser);
            return responseUser;
        } catch (Throwable th) {
            ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf().traceMethodThrow(point, th);
            throw th;
        }
    }

    /**
     * Returns the aspect created in the static initializer. Every constructor and traced method
     * here runs after that initializer, so they always receive the instance.
     */
    public static ConnectorTracingAspect ajc$connector_common_logging_ConnectorTracingAspect$localAspectOf() {
        return aspectInstance;
    }

    /**
     * Builds every descriptor from the member kind, a modifier string ("1" is public, "8" is
     * static in java.lang.reflect.Modifier), the declaring type, colon-separated parameter types
     * and names, declared exceptions and the return type. The trailing numbers are passed as
     * given.
     */
    private static void preClinit() {
        Factory factory = new Factory("SMWrapper.java", SMWrapper.class);
        tjpConstructorFull = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:int:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:int:boolean:java.lang.String:boolean:boolean:java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String:boolean:java.lang.String:java.lang.String:java.lang.String", "appName:strHost:nPort:strMSCSName:strMSCSType:strMSCSAdmin:strEncrypt:desKeyFileName:charset:sm_timeout:limitNoOftrans:ebcdicCharset:isSSLEnabled:disableOnePhaseAggregation:smSocketConnectRetry:strMaxActiveTrans:appUserName:password:disableHostnameVerification:cgCertSubject:NeedPe2Auth:keystorePath:keystorePassword:keyPassword", "branobex.tools.GeneralException"), 24);
        tjpConstructorShort = factory.makeSJP("constructor-execution", factory.makeConstructorSig("1", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:int:java.lang.String:java.lang.String:java.lang.String:java.lang.String:java.lang.String:int:boolean:java.lang.String:boolean:boolean:java.lang.String:java.lang.String:java.lang.String:java.lang.String:boolean:java.lang.String:boolean:java.lang.String:java.lang.String:java.lang.String", "appName:strHost:nPort:strMSCSName:strMSCSType:strMSCSAdmin:strEncrypt:desKeyFileName:sm_timeout:limitNoOftrans:ebcdicCharset:isSSLEnabled:disableOnePhaseAggregation:smSocketConnectRetry:strMaxActiveTrans:appUserName:password:disableHostnameVerification:cgCertSubject:NeedPe2Auth:keystorePath:keystorePassword:keyPassword", "branobex.tools.GeneralException"), 24);
        tjpGetUser = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUser", "branobex.connector.sm.SMWrapper", "java.lang.String:branobex.object.Schema:branobex.object.Application:boolean", "strUser:objSchema:app:getConnection", "java.lang.Exception", "java.util.Map"), 171);
        tjpGetUsersUsingFilter = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getUsersUsingFilter", "branobex.connector.sm.SMWrapper", "java.lang.String:branobex.object.Schema:branobex.object.Application", "strUser:objSchema:app", "java.lang.Exception", "java.util.List"), 210);
        tjpGetEntitlementObject = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getEntitlementObject", "branobex.connector.sm.SMWrapper", "java.lang.String:branobex.object.Schema:branobex.object.Application", "strGroup:objSchema:app", "java.lang.Exception", "java.util.Map"), 248);
        tjpAddGroup = factory.makeSJP("method-execution", factory.makeMethodSig("1", "AddGroup", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:java.lang.String:java.lang.String:branobex.object.Schema:branobex.object.Application:java.lang.String", "strGroup:addInfoKeys:strGroupOE:strParGroup:objSchema:app:objectType", "java.lang.Exception", "java.util.Map"), 261);
        tjpUpdateGroup = factory.makeSJP("method-execution", factory.makeMethodSig("1", "UpdateGroup", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:java.lang.String:branobex.object.Schema:branobex.object.Application:java.lang.String", "strGroup:addInfoKeys:strGroupPR:objSchema:app:objectType", "java.lang.Exception", "java.util.Map"), 281);
        tjpDeleteEntitlementObject = factory.makeSJP("method-execution", factory.makeMethodSig("1", "DeleteEntitlementObject", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Schema:branobex.object.Application:java.lang.String", "strGroup:addInfoKeys:objSchema:app:objectType", "java.lang.Exception", "java.util.Map"), 296);
        tjpDeleteTargetPermission = factory.makeSJP("method-execution", factory.makeMethodSig("1", "deleteTargetPermission", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:java.util.Map:java.util.Map:branobex.object.Application", "target:rights:addInfoKeys:accountDetails:app", "java.lang.Exception", "boolean"), 310);
        tjpDeleteAcf2Permission = factory.makeSJP("method-execution", factory.makeMethodSig("1", "deleteACF2Permission", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:java.lang.String:branobex.object.Application", "permission:strAceUserName:strAceType:app", "java.lang.Exception", "boolean"), 333);
        tjpDownloadResourceAndPermissions = factory.makeSJP("method-execution", factory.makeMethodSig("1", "downloadResourceAndPermissions", "branobex.connector.sm.SMWrapper", "java.lang.String:int:branobex.object.Application:java.util.Map:java.lang.String", "objType:blockSize:app:objectList:strAgentVersion", "java.lang.Exception", "java.util.List"), 348);
        tjpDownload = factory.makeSJP("method-execution", factory.makeMethodSig("1", "download", "branobex.connector.sm.SMWrapper", "java.lang.String:int:branobex.object.Schema:branobex.object.Application", "objType:blockSize:schema:app", "java.lang.Exception", "java.util.List"), 363);
        tjpAddConnection = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addConnection", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:java.util.Map:java.util.Map:branobex.object.Application:java.lang.Boolean", "strUser:strGroup:addInfoKeys:connectionKwds:app:isConnectionHotpathDisabled", "java.lang.Exception", "java.util.Map"), 60);
        tjpDownloadNext = factory.makeSJP("method-execution", factory.makeMethodSig("1", "downloadNext", "branobex.connector.sm.SMWrapper", "branobex.object.Schema:java.lang.String:branobex.object.Application", "schema:objType:app", "java.lang.Exception", "java.util.List"), 397);
        tjpDownloadNextResourceAndAce = factory.makeSJP("method-execution", factory.makeMethodSig("1", "downloadNextResourceAndAce", "branobex.connector.sm.SMWrapper", "java.lang.String:branobex.object.Application", "objType:app", "java.lang.Exception", "java.util.List"), 410);
        tjpDownLoadEnd = factory.makeSJP("method-execution", factory.makeMethodSig("1", "downLoadEnd", "branobex.connector.sm.SMWrapper", "", "", "", "void"), 422);
        tjpDownLoadEndAgent = factory.makeSJP("method-execution", factory.makeMethodSig("1", "downLoadEndAgent", "branobex.connector.sm.SMWrapper", "", "", "", "void"), 435);
        tjpHandshake = factory.makeSJP("method-execution", factory.makeMethodSig("1", "handshake", "branobex.connector.sm.SMWrapper", "branobex.object.Application", "app", "java.lang.Exception", "void"), 446);
        tjpUpdateAdminPwd = factory.makeSJP("method-execution", factory.makeMethodSig("1", "updateAdminPwd", "branobex.connector.sm.SMWrapper", "java.lang.String", "password", "java.lang.Exception", "void"), 455);
        tjpGetCgDetails = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getCGDetails", "branobex.connector.sm.SMWrapper", "", "", "java.lang.Exception", "java.util.Map"), 463);
        tjpParseCgResponse = factory.makeSJP("method-execution", factory.makeMethodSig("1", "parseCGResponse", "branobex.connector.sm.SMWrapper", "java.lang.String", "strRes", "", "java.util.Map"), 500);
        tjpUpdateConnection = factory.makeSJP("method-execution", factory.makeMethodSig("1", "updateConnection", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Application:java.lang.String:java.lang.Boolean", "strUser:addInfoKeys:app:group:isConnectionHotpathDisabled", "java.lang.Exception", "java.util.Map"), 529);
        // Descriptor for the static initializer. Both initLogger calls in the static block use it,
        // so it must be assigned before they run.
        tjpStaticInit = factory.makeSJP("staticinitialization", factory.makeInitializerSig("8", "branobex.connector.sm.SMWrapper"), 20);
        tjpGetConnections = factory.makeSJP("method-execution", factory.makeMethodSig("1", "getConnections", "branobex.connector.sm.SMWrapper", "java.lang.String", "strUser", "java.lang.Exception", "java.util.List"), 73);
        tjpDeleteConnection = factory.makeSJP("method-execution", factory.makeMethodSig("1", "deleteConnection", "branobex.connector.sm.SMWrapper", "java.lang.String:java.lang.String:java.util.Map:java.util.Map:branobex.object.Application:java.lang.Boolean", "strUser:strGroup:addInfoKeys:connectionKwds:app:isConnectionHotpathDisabled", "java.lang.Exception", "java.util.Map"), 86);
        tjpAddUser = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addUser", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Schema:branobex.object.Application", "strUser:addInfoKeys:objSchema:app", "java.lang.Exception", "java.util.Map"), 100);
        tjpAddPermissionUser = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addPermissionUser", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Application", "strUser:addInfoKeys:app", "java.lang.Exception", "java.util.Map"), 114);
        tjpAddPermissionGroup = factory.makeSJP("method-execution", factory.makeMethodSig("1", "addPermissionGroup", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Application", "strGroupID:addInfoKeys:app", "java.lang.Exception", "java.util.Map"), 128);
        tjpUpdateUser = factory.makeSJP("method-execution", factory.makeMethodSig("1", "updateUser", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Schema:branobex.object.Application:boolean", "strUser:addInfoKeys:objSchema:app:isHotpathDisabled", "java.lang.Exception", "java.util.Map"), 142);
        tjpDeleteUser = factory.makeSJP("method-execution", factory.makeMethodSig("1", "deleteUser", "branobex.connector.sm.SMWrapper", "java.lang.String:java.util.Map:branobex.object.Schema:branobex.object.Application", "strUser:addInfoKeys:objSchema:app", "java.lang.Exception", "java.util.Map"), 156);
    }
}
