package branobex.connector.sm;
import connector.common.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Application.Feature;
import branobex.object.AttributeDefinition;
import branobex.object.Configuration;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SMConnector.class);

	private boolean areKeywordsSynchronized = false;
	private boolean isTestConfig = false;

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
				(Map<String, String>) SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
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
				getSMWrapper(msAdmin).deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);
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
				(Map<String, String>) SMCommon.getAttribute(app, "splTargetPermissionsInterestingKwds",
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
				getSMWrapper(msAdmin).deleteTargetPermission(target, rights, addInfoKeys, accountDetails, app);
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
				e.printStackTrace();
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
		String appUserName = (String) getApplication().getStringAttributeValue("user");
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
		String isSyncSchemaPresent = SMCommon.getAttribute(getApplication(), "syncSchema", new String());
		// A non-null application value decides on its own. The system config is consulted only
		// when it is null. Anything other than "true" (any case) turns sync off.
		if (isSyncSchemaPresent != null) {
			if (Boolean.parseBoolean(isSyncSchemaPresent)) {
				synchSchema = true;
			} else {
				synchSchema = false;
			}
		} else {
			isSyncSchemaPresent =
					(String) Configuration.getSystemConfig().get("syncSchema");
			if (isSyncSchemaPresent != null) {
				if (!Boolean.parseBoolean(isSyncSchemaPresent)) {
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
}
