package branobex.connector.sm;
import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class SMConnector extends AbstractConnector {
    
    private static Log log = LogFactory.getLog(SMConnector.class);

	public static Set<String>	failedRCSet;
	public static Set<String> successRCSet;

	/**
	 * Applies one group, role, source or resource request to the target through SMWrapper. It
	 * records the outcome on the request, and on each "permission" attribute request. Timeouts and
	 * other failures are rethrown after a result has been set on the request.
	 */
	private void handleObjectRequest(ObjectRequest req) throws Exception {

        //The SM provisioning result
        ProvisioningResult provResult = new ProvisioningResult();

        //The SM Results
        Map<String, Object> result = null;
        Map<String, Object> resultPermission = null;
        String strGroupOE = "";
        String strGroupPR = "";
        String strResType = "";

        // Name of the application in this provisioning request
        String appName = req.getApplication();

        Map<String, Object> object = null;

        Application app = getApplication();

        if (app == null) {
            throw new GeneralException("Unable to find application named["
                    + appName + "]");
        }

        String objectType = req.getType();

        Schema schema = app.getSchema(objectType);

        if (schema == null) {
            throw new GeneralException(
                    "Unable to find group schema for application named["
                            + appName + "]");
        }

        List<AttributeDefinition> attrDefs = schema.getAttributes();
        
        String shouldUseMSAdminDefined = (String)SMCommon.getAttribute(app,"useMSAdminDefined",new String());

        String msAdmin = null;
        
        // The MS administrator is required only when useMSAdminDefined is exactly "Y"
        // (case-sensitive). Otherwise msAdmin stays null.
        if(Util.isNotNullOrEmpty(shouldUseMSAdminDefined) && shouldUseMSAdminDefined.equals("Y")) {

        	msAdmin = (String)req.getArgument("msAdmin");
        	
        	if(Util.isNullOrEmpty(msAdmin))
        		throw new GeneralException("Unable to find MS Administrator associated to IIQ Administrator for ["+ appName+"]");

        }

        // request attributes
        Map<String, Object> data = new HashMap<String, Object>();
        Map<String, Object> permissionData = new HashMap<String, Object>();
        List<Map<String, Object>> permissionDataList = new ArrayList<Map<String, Object>>();     
        HashMap<String, String> splAceAttrs = (HashMap<String, String>)SMCommon.getAttribute(app,"splAceAttributes",new HashMap<String, String>());
                
        ObjectOperation op = req.getOp();
        String groupId = (String) req.getNativeIdentity();
        String identityAttribute = schema.getIdentityAttribute();   
                
        boolean isRoleSrcProvSupported = isRoleAndSourceProvisioningSupported();
        
        // Without role/source support, only group and resource types may be provisioned.
        if( !isRoleSrcProvSupported )
        	if(	!(objectType.equalsIgnoreCase("group") || objectType.equalsIgnoreCase("resource") ) )
        		throw new InvalidConfigurationException(op.name()+ " "+ objectType +" is not supported.", "Upgrade Mainframe Connector to the latest version.", null);
        	
        //Step 1 - identify attributes for provisioning
        // identify attributes and its values
        List<AttributeRequest> attrRequests = req.getAttributeRequests();
        
		ResourceObject resultResObject = null;

		// The Attributes into the request.
        if (attrRequests != null && attrRequests.size() > 0) {

            final ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
            // Declared outside the loop so the fetched values carry over across attribute
            // requests.
            List<String> currentValue = null;

            while (iterator.hasNext()) {
                final AttributeRequest attrRequest = iterator.next();
                final String attrName = attrRequest.getName();

                // GROUP_OE_PR and GROUP_PR are kept out of the data map and passed separately.
                // GROUP_OE_PR is used only on Create.
                if ("GROUP_OE_PR".equals(attrName)) {

                    strGroupOE = (String) attrRequest.getValue().toString();

                } 
                else if ("GROUP_PR".equals(attrName)) {

                    strGroupPR = (String) attrRequest.getValue().toString();

                }  
                else if (schema.getIdentityAttribute().equals(attrName)) {

                
                	// The request's native identity takes precedence. The identity attribute value
                	// is used only when the native identity is null.
                	if(groupId == null)
                		groupId = attrRequest.getValue().toString();
                    
                } 
                else if (app.getType().equals("ACF2 - Full") && attrName.equals("GroupDirectPermissions")) {
                    removeACF2Permissions(attrRequests,attrRequest,app, msAdmin, req, "2");                                    
                }
                else if (app.getType().equals("ACF2 - Full") && (attrName.equalsIgnoreCase("IncludeList") || attrName.equalsIgnoreCase("ExcludeList"))) {
                    List<String> newValue = new ArrayList<String>();
                    Object lvalue = attrRequest.getValue();
                    String attrOp = "";
                    int index = 0;
                    if(data.containsKey(attrName)) {
                        newValue = (List<String>)data.get(attrName) ;  
                        if (!Util.isEmpty(newValue)) {
                        	index = newValue.size() - 1;
                        	attrOp =  (String)newValue.get(index); 
                        	char delimitForCol = 2 ;
                        	attrOp = attrOp + delimitForCol ;
                        } 
                        
                    }  
                    if( attrRequest.getOperation().equals(Operation.Remove)) {
                      attrOp = attrOp + "DEL";
                    }                    
                    else if(attrRequest.getOperation().equals(Operation.Set)){
                      attrOp = attrOp + "REP";
                    }
                    else{
                      attrOp = attrOp + "ADD";
                    }
                    // Only the first request for the attribute reaches add(); later ones replace
                    // the last element with the extended value.
                    if ( index >= newValue.size() ){
                    	newValue.add(attrOp);
                    }else{
                    	newValue.set(index,attrOp);
                    }
                    
                    if(lvalue instanceof List) {
                       for (Iterator it=((List<String>)lvalue).iterator();it.hasNext();){
                          String itValue = (String) it.next();
                          if((itValue != null) && (itValue.length() != 0))
                             newValue.add(itValue);
                       }
                    }
                    else {
                       // A single empty or null value is kept as "", so the code still has a value
                       // slot. Empty items inside a list value are dropped instead.
                       if(( attrRequest.getValue() != null) && ( attrRequest.getValue().toString().length() != 0 ))
                          newValue.add(attrRequest.getValue().toString());
                       else
                          newValue.add("");
                    }  
                    data.put(attrName,newValue);
                } 
                else if (app.getType().equals("ACF2 - Full") && attrName.equalsIgnoreCase("disableRefresh")) {
                    
                    Object lvalue = attrRequest.getValue();

                    if(lvalue instanceof String) {

                		if(lvalue.toString().equalsIgnoreCase("true"))
                    		data.put("REFRESH", "N"); 
                    	else 
                    		data.put("REFRESH", "Y"); 

                    }
                }
                else if (app.getType().equals("ACF2 - Full") && 
                		 (attrName.equalsIgnoreCase("RoleName") || attrName.equalsIgnoreCase("SourceName"))) {

                } 
                else if (op == ObjectOperation.Modify) {

                    List<AttributeDefinition> attrDefs2 = schema.getAttributes();
                    AttributeDefinition attrDef = null;
                    attrDef = schema.getAttributeDefinition(attrRequest.getName());

                    // Attributes outside the schema are passed through as they are. The exception
                    // is "permission", which is collected with its request arguments plus RES_ID
                    // and applied after the object itself.
                    if (attrDef == null) {
                    	 if (attrRequest.getName().equalsIgnoreCase("permission")){
                         	Map<String, Object> resData = attrRequest.getArguments();
                         	resData.put("RES_ID", attrRequest.getValue());
                     		permissionDataList.add(resData);
                           }else
                        	data.put(attrRequest.getName(), attrRequest
                                .getValue());
                        continue;
                    }

                    // Clearing a single-valued attribute is sent as an empty string.
                    if (!attrDef.isMulti()
                            && attrRequest.getOperation().equals(
                                    Operation.Remove)) {
                    	data.put(attrRequest.getName(), "");
                    } else if (attrDef.isMulti()
                            && !attrRequest.getOperation().equals(
                                    Operation.Set)) {
                        // The current object is read from the target at most once per request, and
                        // only when a multi-valued Add or Remove needs the existing values to
                        // merge with.
                        if (object == null) {
                            object = this.getSMWrapper(msAdmin).getEntitlementObject(
                                    groupId, schema, app);
                            currentValue = (List<String>) object
                                    .get(attrDef.getInternalOrName());
                        }

                        // A missing or empty current value starts from an empty list, so Add still
                        // works on an attribute that has no values yet.
                        if (currentValue == null || currentValue.size() == 0) {
                            currentValue = new ArrayList<String>();
                        }

                        // List.remove drops only the first matching occurrence. Values that are
                        // absent are ignored.
                        if (attrRequest.getOperation().equals(Operation.Remove)) {
                            Object lvalue = attrRequest.getValue();

                            if (lvalue instanceof List) {
                                Iterator it = ((List<String>) lvalue).iterator();

                                while (it.hasNext()) {
                                    String itValue = (String) it.next();

                                    if ((itValue != null) && (itValue.length() != 0))
                                        currentValue.remove(itValue);
                                }

                            } else {
                                if ((attrRequest.getValue() != null)
                                        && (attrRequest.getValue().toString()
                                                .length() != 0))
                                    currentValue.remove(attrRequest.getValue()
                                            .toString());
                            }

                        } else if (attrRequest.getOperation().equals(Operation.Add)) {
                            Object lvalue = attrRequest.getValue();

                            if (lvalue instanceof List) {
                                Iterator it = ((List<String>) lvalue).iterator();

                                while (it.hasNext()) {
                                    String itValue = (String) it.next();

                                    if ((itValue != null) && (itValue.length() != 0))
                                        currentValue.add(itValue);
                                }

                            } else {
                                if ((attrRequest.getValue() != null)
                                        && (attrRequest.getValue().toString()
                                                .length() != 0))
                                    currentValue.add(attrRequest.getValue()
                                            .toString());
                            }
                        }

                        data.put(attrRequest.getName(), currentValue);
                    } else if (attrDef.isMulti()
                            && attrRequest.getOperation().equals(Operation.Set)) {
                        List<String> newValue = new ArrayList<String>();
                        Object lvalue = attrRequest.getValue();

                        if (lvalue instanceof List) {
                            Iterator it = ((List<String>) lvalue).iterator();

                            while (it.hasNext()) {
                                String itValue = (String) it.next();

                                if ((itValue != null) && (itValue.length() != 0))
                                    newValue.add(itValue);
                            }

                        } else {
                            if ((attrRequest.getValue() != null)
                                    && (attrRequest.getValue().toString()
                                            .length() != 0))
                                newValue.add(attrRequest.getValue().toString());
                        }                       

                        data.put(attrRequest.getName(), newValue);

                    } else {
                        if (attrRequest.getName().equalsIgnoreCase("permission")){
                         	Map<String, Object> resData = attrRequest.getArguments();
                         	resData.put("RES_ID", attrRequest.getValue());
                     		permissionDataList.add(resData);
                           }else
                        	data.put(attrRequest.getName(), attrRequest.getValue());
                    }
                } else {
                    if (attrRequest.getName().equalsIgnoreCase("permission")){
                    	Map<String, Object> resData = attrRequest.getArguments();
                    	resData.put("RES_ID", attrRequest.getValue());
                		permissionDataList.add(resData);
                      }else
                    data.put(attrRequest.getName(), attrRequest.getValue());
                }

            } // while()
         }

        // Tags the log lines, so that concurrent provisioning threads can be told apart.
        long ThreadId = Thread.currentThread().getId();		
		
        // CREATE || DELETE || MODIFY Scenario
        if( isConnectionAttribute(groupId) ){
			String errorString = op.name() + " group failed. [" + groupId + "] is not a valid group.";

			provResult.setStatus("failed");

			provResult.addError( errorString );
			req.setResult( provResult );
			
			log.error( errorString );

		}
		else if( Util.isNullOrEmpty(groupId) ){
	   	  	InvalidConfigurationException ex = new InvalidConfigurationException();
	   	  	
	   	  	ex.setDetailedError("err_msg_pe2_empty_IdentityAttribute",	new Object[] { objectType, identityAttribute });
	   	  	ex.setPossibleSuggestion("sugg_msg_pe2_empty_IdentityAttribute", new Object[] {identityAttribute});
	   	  	throw ex;
	   	}
        else {
            try{
                //Setting the Type for Group, Role and Source
            	if( app.getType().equals("ACF2 - Full")  && isRoleSrcProvSupported ) {       		
                	// Any type other than group or role is sent as Source.
                	if(objectType.equalsIgnoreCase("Group")) 
                		data.put("TYPE", "Group");
                	else if(objectType.equalsIgnoreCase("Role"))
            			data.put("TYPE", "Role");
            		else
            			data.put("TYPE", "Source");
            
                	// A disableRefresh value from the request wins. Only when none was given does
                	// the application-level setting decide REFRESH.
                	if( (objectType.equalsIgnoreCase("role") || objectType.equalsIgnoreCase("source")) && !data.containsKey("REFRESH"))
            			if (app.getBooleanAttributeValue("disableRefresh"))
                    		data.put("REFRESH", "N"); 
            			else
                    		data.put("REFRESH", "Y"); 

            	}
            	if( (op.equals(ObjectOperation.Create) || op.equals(ObjectOperation.Delete) || op.equals(ObjectOperation.Modify)) )
                {
                    if(objectType.equalsIgnoreCase("resource"))
                    {
                    	groupId = groupId.toUpperCase();
                    	
                    	// The uppercased ID must contain " OF " before " TYPE ". Example: "payroll
                    	// of type saf" becomes "PAYROLL OF TYPE SAF" and passes. The uppercased
                    	// form is also what gets sent to the wrapper.
                    	if(!groupId.contains(" OF ") || !groupId.contains(" TYPE ") || (groupId.indexOf(" OF ") > groupId.indexOf(" TYPE ")))
                    	{
                    		String errorString = op.name() + " resource failed. [" + groupId + "] is not in valid format. Provide in \"RES_ID of type RES_TYPE\" format";
                            provResult.setStatus("failed");
                            provResult.addError(errorString);
                            req.setResult(provResult);
                            log.error(errorString);
                            return;
                    	}
                    }
                }    
                if( op.equals(ObjectOperation.Delete) ){
                    result = this.getSMWrapper(msAdmin).DeleteEntitlementObject(groupId, data, app
                                    .getSchema(objectType), app, objectType);
                
                } else if(op.equals(ObjectOperation.Create)) {
                    SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    result = smWrapperObj.AddGroup(groupId, data,
                                    strGroupOE, strGroupPR,
                                    app.getSchema(objectType), app, objectType);
                    
                    // Success is detected by the word "successfully" in SP_ActualMsg, not by a
                    // return code.
                    if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
                        resultResObject = buildResourceObjectFromMap(schema, result, 
                        		smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
                    }
                        
                } else if(op.equals(ObjectOperation.Modify)) {

                    // A Modify with no attributes and no GROUP_PR skips the target call. result
                    // stays null, so no request-level result is set below.
                    if( data.size() > 0 || Util.isNotNullOrEmpty(strGroupPR) ) {
                    	SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
                    	result = smWrapperObj.UpdateGroup(groupId, data,
                                strGroupPR, app.getSchema(objectType),
                                app, objectType);
                    
	                    if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
	                        resultResObject = buildResourceObjectFromMap(schema, result, 
	                        		smWrapperObj.m_objConnectSM.disableOnePhaseAggregation);
	                    }
                    }
                }
                    
                int i = 0;
                // Permissions follow every Modify, but a Create only when the object was created.
                if(	( op.equals(ObjectOperation.Modify) || 
                		( op.equals(ObjectOperation.Create) && (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) ) )
                    
                	&& !permissionDataList.isEmpty()){
               
	            	for(i=0; i<permissionDataList.size();i++){
	                	permissionData = permissionDataList.get(i);
	                	
	                	String resID = (String)permissionData.get("RES_ID");
	                	String resIDUpper = resID.toUpperCase();
	                	
	                	
	                	// The format is checked on an uppercased copy. The original resID is still
	                	// used below to find the matching attribute request, because that request
	                	// holds the value as it was given.
	                	if(resIDUpper.contains(" OF ") && resIDUpper.contains(" TYPE ") && (resIDUpper.indexOf(" OF ") < resIDUpper.indexOf(" TYPE ")) ){
	                		SMWrapper smWrapperObj = this.getSMWrapper(msAdmin);
		                	resultPermission = smWrapperObj.addPermissionGroup(groupId, permissionData, app);
	     	                // Each permission gets its own result, decided from the three return
	     	                // codes rather than the message text.
	     	                String prepostFailed = this.checkRcStatus(resultPermission);
	     	               	ProvisioningResult pResult = new ProvisioningResult();
	     	                
	     	                if (prepostFailed.equals("Rc_Success")) {
	     	                    pResult.setStatus("committed");
	     	                   	pResult.setRequestID((String)resultPermission.get("SP_SIID"));
	     	                   	
	     	                    req.getAttributeRequest("permission", resID).setResult(pResult);
	     	                } 
	     	                else {
		     	               	pResult.setStatus("failed");
		     	               	pResult.setRequestID((String)resultPermission.get("SP_SIID"));
		     	               	String preScriptResult = "PreScript Message: " + (String)resultPermission.get("SP_PreMsg") + "  ";
		     	               	String pstScriptResult = "PostScript Message: " + (String)resultPermission.get("SP_PostMsg") + "  ";
		     	               	String ActualResult = "ActualMsg: " + (String)resultPermission.get("SP_ActualMsg") + "  ";
		     	               	
		     	               	pResult.addError(preScriptResult + ActualResult + pstScriptResult);        		
		     	               	req.getAttributeRequest("permission", resID).setResult(pResult);
		     	               	
		     	               	log.error(preScriptResult + ActualResult + pstScriptResult);   
	     	                }
	                	}else{
	                		String errorString = "Add permission failed. [" + permissionData.get("RES_ID").toString() + "] is not in valid format. Provide in \"RES_ID of type RES_TYPE\" format";
	                        ProvisioningResult pResult = new ProvisioningResult();
	                		pResult.setStatus("failed");
	                		pResult.addError( errorString );
	                        req.getAttributeRequest("permission", permissionData.get("RES_ID")).setResult(pResult);          		
	                				
	                		// RES_ID was added to the argument map only for the wrapper call. Take
	                		// it out when no call is made.
	                		permissionData.remove("RES_ID");
	                		log.error( errorString );
	                	}
	                } 
            	}else{
            		for(i=0; i<permissionDataList.size();i++){
	                	permissionData = permissionDataList.get(i);
	                	// Permissions are not sent here, e.g. after a failed create, so RES_ID is
	                	// removed from every collected argument map.
	                	permissionData.remove("RES_ID");
            		}
            	}
	            /*handling exceptions for provisioner */
            }  catch (TimeoutException e) {			
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" TimeoutException in provision:" + e.getMessage(), e);
				
	            ProvisioningResult pResult = new ProvisioningResult();
	            pResult.setStatus("retry");
	            req.setResult( pResult );
				throw e;
			} catch (GeneralException e) {
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" GeneralException in provision:" + e.getMessage(), e);
				
	            ProvisioningResult pResult = new ProvisioningResult();
	            pResult.setStatus("retry");
	            req.setResult( pResult );
				throw e;
            } catch (Exception e) {
				if( log.isErrorEnabled() )
					log.error("ThreadId: "+ThreadId+" Exception in provision:" + e.getMessage(), e);
				
                ProvisioningResult pResult = new ProvisioningResult();

                
                // For other exceptions, shouldRetry decides the status.
                this.shouldRetry(e, null, pResult);

                pResult.addError(e);

                req.setResult(pResult);
                throw e;
            }

            // Checking the provisioning result SP return codes
            if( result != null ){
            	
				// On success SP_SIID must be present, because toString is called on it. The
				// failure path tolerates its absence.
				if (result.get("SP_ActualMsg").toString().indexOf("successfully") > -1) {
					provResult.setStatus("committed");
					provResult.setRequestID(result.get("SP_SIID").toString());
					
					
					// Setting the provisioning result object with the
					// ResourceObject built from the result
					if (resultResObject != null ) {
						if ( op.equals(ProvisioningPlan.AccountRequest.Operation.Create)) {
					                provResult.setObject(resultResObject);
					        }  
					}
					
				} else {
					provResult.setStatus("failed");
					provResult.setRequestID((String)result.get("SP_SIID"));
					provResult.addError((String)result.get("SP_ActualMsg"));
				}
				provResult.setObject(resultResObject);
				req.setResult(provResult);
				
				if( log.isDebugEnabled() ){
					log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.getRequestID() + " -- " + provResult.getStatus() + " -- " + provResult.getErrors() );
					log.debug("ThreadId: "+ThreadId+" provResult --> " + provResult.toXml());
				}
            }
        }
    }

    /**
     * Returns "Rc_Success" or "Rc_Failed" from the actual, pre and post return codes. The checks
     * run in this order: null result, a missing code, a code in failedRCSet, a code configured as
     * failure, and last, all three in successRCSet. failedRCSet and successRCSet must be filled
     * before the first call.
     */
    private String checkRcStatus(Map<String, Object> res) throws ConnectorException {
        String rtnStat = "";
        
        //If the result is null - return Failed
        if (res == null) {
            if (log.isDebugEnabled())
                log.debug("checkRcStatus() returned failure since result was null");
            rtnStat = "Rc_Failed";
            return rtnStat;
        }
        
        // All three codes must be present; one missing code fails the call.
        if( res.get("SP_ActualReturnCode") == null 
        		|| res.get("SP_PreReturnCode") == null
        		|| res.get("SP_PostReturnCode") == null
        	)
        {
            if (log.isDebugEnabled())
                log.debug("checkRcStatus() returned failure since Actual "
                        + "or Pre or Post return code was null");
            rtnStat = "Rc_Failed";
            return rtnStat;
        }

        //If Actual or Pre or Post is a failed return code then return failure status        	
        if(   failedRCSet.contains( res.get("SP_ActualReturnCode") ) 
           || failedRCSet.contains( res.get("SP_PreReturnCode") )
           || failedRCSet.contains( res.get("SP_PostReturnCode") )
          )
        {
            if (log.isDebugEnabled()) 
                log.debug("checkRcStatus() returned failure since Actual "
                        + "or Pre or Post return code was ERROR or FATAL");

            rtnStat = "Rc_Failed";
            return rtnStat;
        }
        
		// Trace only; the configured values are read again for the log message.
		if( log.isTraceEnabled() )
			log.trace("Configured return codes status: failWhenSkip = " + SMCommon.getAttribute(getApplication(),"failWhenSkip",new String())
					+ " failWhenWarn = " + SMCommon.getAttribute(getApplication(),"failWhenWarn",new String()) );



        // WARN and SKIP return codes may be configured to be treated as failure.
		if ( isRCConfiguredAsFailure( res.get("SP_ActualReturnCode") )
				|| isRCConfiguredAsFailure( res.get("SP_PreReturnCode") ) 
				|| isRCConfiguredAsFailure( res.get("SP_PostReturnCode") )
		) 
		{
			if (log.isDebugEnabled()) {
				log.debug("checkRcStatus() returned failure since SKIP or WARN " 
							+ "return code was configured to fail "  
							+ "failWhenSkip = " + SMCommon.getAttribute(getApplication(),"failWhenSkip",new String())
							+ " failWhenWarn = " + SMCommon.getAttribute(getApplication(),"failWhenWarn",new String()) 
						);
			}
			rtnStat = "Rc_Failed";
			return rtnStat;
		}

        // A code in neither set still fails, because success needs all three codes to be known
        // successes.
        if (successRCSet.contains( res.get("SP_ActualReturnCode") ) 
        		&& successRCSet.contains( res.get("SP_PreReturnCode") )
        		&& successRCSet.contains( res.get("SP_PostReturnCode") )	
        		)
			rtnStat = "Rc_Success";
        else
	        //Return failed by default if none of the conditions were met
			rtnStat = "Rc_Failed";

        return rtnStat;
    }
}
