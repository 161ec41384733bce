package branobex.connector.sm;
import connector.common.Util;
import connector.common.logging.Traceable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

@Traceable(injectLogger=true)
public class SMConnector extends AbstractConnector {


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
        			Filter.CompositeFilter couter = (Filter.CompositeFilter) filter;
        			// Take the identity from the first child leaf filter
        			List childList = couter.getChildren();

        			Iterator iterator = childList.iterator();
        			if (iterator.hasNext()) {
        				Filter f = (Filter) iterator.next();
        				Filter.LeafFilter lf = (Filter.LeafFilter) f;
        				identity = (String) lf.getValue();
        			}
        		}
            
        		schema = getApplication().getSchema(objectType);

            
        		// Get list of identity accounts matching the filter.
        		smIdentitiesList = (List<Map<String, Object>>) getSMWrapper(null)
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

        			List controllerGroupSet = new ArrayList();

        			if (strGroupAttr != null && "groups".equals(strGroupAttr)) {


        				controllerGroupSet = getSMWrapper(null).getConnections((String) userMap.get("USER_ID"));

        				if (log.isTraceEnabled()) {
        					log.trace("ThreadId: "+Thread.currentThread().getId()+" connectionList: " + controllerGroupSet);
        				}

        				userMap.put("groups", controllerGroupSet);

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
			int nPort = Integer.valueOf((String) application.getStringAttributeValue("port"));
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
					(String) getApplication().getStringAttributeValue("disableHostnameVerification"));
			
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
					ProvisioningPlan.AttributeRequest attrList = iteratorlist.next();			
					String userAttrName = attrList.getName();
					String userAttrValue = attrList.getValue().toString();		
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
	
		
}
