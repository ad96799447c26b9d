/*
 * Builds per-application notification email text for a provisioning project and resolves email
 * subjects and recipient addresses. A template label is first translated through the work item
 * config, then through the global definition map. The resulting name selects static text from a
 * shared Configuration, nested by request type, template, application and operation. That text is
 * rendered with Velocity, using the request's attribute values plus the application's own
 * attributes. The Configuration sits in a static field that is loaded on first use or replaced by
 * forceLoad, so every caller shares it.
 */
package branobex.rapidapponboarding.rule;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

import branobex.api.ObjectUtil;
import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Configuration;
import branobex.object.Identity;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.Workflow;
import branobex.rapidapponboarding.logger.EntLogEnablement;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class EntitlementMgtNotificationLibrary {

	/**
	 * Logs under the "rapidapponboarding.rules" category, and most debug output goes through
	 * EntLogEnablement.
	 */
	private static final Log notificationLogger = LogFactory.getLog("rapidapponboarding.rules");
	/**
	 * Shared cache of the email text Configuration; getStaticAppText reloads it whenever it is
	 * null or its attributes are null.
	 */
	private static Configuration configurationEmail=null;
	/**
	 * Name of the Configuration whose attributes hold nested maps: reqType → template name →
	 * application name → operation → static text.
	 */
	private static final String CONFIGEMAILNAME="Configuration-Entitlement-Mgmt-EmailTextMapping";

	/**
	 * Method to generate Dynamic Text Email By Workflow default templates.
	 * 
	 * @param context BranoBexContext
	 * @param project ProvisioningProject
	 * @param templateName String
	 * @param reqType String
	 * @param workItemConfig Attributes
	 * @param entitlementModel Map
	 * @return Map
	 * @throws GeneralException 
	 * @throws IOException 
	 * @throws ResourceNotFoundException 
	 * @throws MethodInvocationException 
	 * @throws ParseErrorException 
	 */
	public static Map generateDynamicTextEmailTemplate(final BranoBexContext context, final ProvisioningProject project, 
			String templateName, final String reqType, final Attributes workItemConfig, 
			final Map entitlementModel) throws GeneralException, ParseErrorException, MethodInvocationException, ResourceNotFoundException, IOException
			{

		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Enter getDynamicTextEmailTemplate -> "+reqType);
		EntLogEnablement.isLogDebugEnabled(notificationLogger," Before templateName-> "+templateName);
		EntLogEnablement.isLogDebugEnabled(notificationLogger," workItemConfig ->"+workItemConfig);
		// Only the labels Approval, Reminder and Escalation are translated, in any case; any other
		// name, or a null workItemConfig, goes unchanged to the five-argument overload.
		if (workItemConfig!=null && templateName != null && (templateName.equalsIgnoreCase("Approval")||
				templateName.equalsIgnoreCase("Reminder")||
				templateName.equalsIgnoreCase("Escalation"))
				) {
			
			// For example "reminder" becomes the key "reminderEmailTemplate", which is then looked
			// up in workItemConfig.
			if(templateName.equalsIgnoreCase("Approval")){
				templateName="notifyEmailTemplate";
			}else if(templateName.equalsIgnoreCase("Reminder")){
				templateName="reminderEmailTemplate";
			}else if(templateName.equalsIgnoreCase("Escalation")){
				templateName="escalationEmailTemplate";
			}
			
			
			if(workItemConfig!=null){
				// When the key is absent, the translated key itself (e.g. "notifyEmailTemplate")
				// falls through to the last return, so it must match a global or configuration key
				// directly.
				if (workItemConfig.containsKey(templateName)) {
					templateName = (String) workItemConfig.get(templateName);
					EntLogEnablement.isLogDebugEnabled(notificationLogger," After templateName ->"+templateName);
					// The overload may rename the template once more through the global definition
					// map.
					return generateDynamicTextEmailTemplate(context, project, templateName, reqType, entitlementModel);
				}
			}
		}//if end
		return generateDynamicTextEmailTemplate(context, project, templateName, reqType, entitlementModel);
	}


	/**
	 * Does a single lookup: returns the global map's value when templateName is one of its keys,
	 * otherwise the input unchanged, including null; mapped values are not looked up again.
	 */
	public static String getGlobalDefinitionEmailTemplate(final BranoBexContext context, final ProvisioningProject provProject, String templateName, final Map entitlementModel) throws GeneralException {
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Enter getGlobalDefinitionEmailTemplate");
		EntLogEnablement.isLogDebugEnabled(notificationLogger, " getGlobalDefinitionEmailTemplate Before Template "+templateName);
		Map entryObj = EntitlementMgtUtil.getConfigurationGlobalMap(context);
		if (templateName != null 
				&& entryObj != null
				&& entryObj.containsKey(templateName)) {
			templateName = (String) entryObj.get(templateName);
			EntLogEnablement.isLogDebugEnabled(notificationLogger, " getGlobalDefinitionEmailTemplate After Template "+templateName);
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "End getGlobalDefinitionEmailTemplate");
		return templateName;
	}
	

	/**
	 * Method to generate Dynamic Text Email
	 * 
	 * @param context BranoBexContext
	 * @param project ProvisioningProject
	 * @param templateName String
	 * @param reqType String
	 * @param entitlementModel Map
	 * @return Map of application name to dynamic text, or null if none
	 * @throws GeneralException 
	 * @throws IOException 
	 * @throws ResourceNotFoundException 
	 * @throws MethodInvocationException 
	 * @throws ParseErrorException 
	 */
	public static Map generateDynamicTextEmailTemplate(final BranoBexContext context, final ProvisioningProject project, 
			String templateName, final String reqType, final Map entitlementModel) throws GeneralException, ParseErrorException, MethodInvocationException, ResourceNotFoundException, IOException 
			{
		// Keyed by application name, so a later ObjectRequest for the same application overwrites
		// an earlier one's text.
		final Map dynamicAppContent=new HashMap();
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Enter getDynamicTextEmailTemplate "+reqType);
		if (templateName!=null) {
			templateName = getGlobalDefinitionEmailTemplate(context, project, templateName, entitlementModel);
		}
		if(project!=null){
			List<ProvisioningPlan> planList=project.getPlans();
			if(planList!=null){
				for(ProvisioningPlan plan : planList){
					List<ProvisioningPlan.AbstractRequest> requests=plan.getAllRequests();
					if(requests!=null){
						for(ProvisioningPlan.AbstractRequest req : requests){
							// Only ObjectRequests produce text; every other request type is logged
							// and skipped.
							if (req instanceof ProvisioningPlan.ObjectRequest){
								String appName=req.getApplication();
								// Holds attribute name to value for this request; attributes with
								// null values are left out, and a repeated name keeps its last
								// value.
								Map textMap=new HashMap();
								List<ProvisioningPlan.AttributeRequest> atts=req.getAttributeRequests();
								if(atts!=null){
									for(ProvisioningPlan.AttributeRequest att : atts ){
										if(att!=null && att.getValue()!=null){
											Object value=att.getValue();
											String name=att.getName();
											textMap.put(name,value);
										}
									}
								}
								EntLogEnablement.isLogDebugEnabled(notificationLogger, "appName "+appName);
								EntLogEnablement.isLogDebugEnabled(notificationLogger, " req.getOp() "+req.getOp());
								EntLogEnablement.isLogDebugEnabled(notificationLogger, " textMap "+textMap);
								String staticText=null;
								// A request with no operation is looked up under the "Modify" key.
								if(req.getOp()!=null){
									staticText=getStaticAppText(context, reqType, templateName, appName, req.getOp().toString());
								}else{
									staticText=getStaticAppText(context, reqType, templateName, appName, "Modify");
								}

								if(staticText!=null){
									// Application attributes go in after the request values, so a
									// non-null application attribute with the same name replaces
									// the request's value.
									injectApplicationAttributes(context,appName,textMap);
									// Returns null when textMap is empty, so static text with no
									// variables to bind yields no entry for this application.
									String dynamicText=getDynamicContent(textMap, staticText);
									EntLogEnablement.isLogDebugEnabled(notificationLogger, " dynamicText "+dynamicText);
									if(dynamicText!=null){
										dynamicAppContent.put(appName, dynamicText);
									}
								}

							}else{
								EntLogEnablement.isLogDebugEnabled(notificationLogger, " Ignoring Account Request for Dynamic Email Content .."+req.getApplicationName());	 
							}	
						}
					}
				}
			}
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, " dynamicAppContent "+dynamicAppContent);
		// The map itself is never null here; an empty result is turned into null, so callers must
		// check for null rather than emptiness.
		if(dynamicAppContent!=null && dynamicAppContent.size()>0) {
			return dynamicAppContent;
		}
		return null;
			}






	/**
	 * Loads the application by name and copies each non-null attribute into textMap; a null name,
	 * a null map or an unknown application leaves textMap unchanged.
	 */
	public static void injectApplicationAttributes(final BranoBexContext context, final String appName, final Map textMap) 
			throws GeneralException {

		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Start injectApplicationAttributes..");
		Application application =null;
		if(appName!=null && textMap!=null){
			application = context.getObjectByName(Application.class, appName);
			Attributes appAttributes=application!=null ? application.getAttributes() : null;
			if(appAttributes!=null && !appAttributes.isEmpty()){
				List<String> nameKeys=appAttributes.getKeys();
				if(nameKeys!=null){
					for(String nameKey:nameKeys){
						if (appAttributes.get(nameKey)!=null){
							textMap.put(nameKey, appAttributes.get(nameKey));
						}
					}
				}
			}
			if(application!=null){
				// Decaches the application only after its attributes have been copied into
				// textMap.
				context.decache(application);
			}
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "After Application Injection Attributes.."+textMap);
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "End injectApplicationAttributes..");
	}



	/**
	 * Method to generate Dynamic Content
	 * 
	 * @param mapAttributeRequestAttrs Map
	 * @param staticText String
	 * @return String
	 * @throws IOException 
	 * @throws ResourceNotFoundException 
	 * @throws MethodInvocationException 
	 * @throws ParseErrorException 
	 */

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static String getDynamicContent(final Map<String,String> mapAttributeRequestAttrs, final String staticText) throws ParseErrorException, MethodInvocationException, ResourceNotFoundException, IOException
	{
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Start getDynamicContent..");
		StringWriter body = new StringWriter();
		String dynamicContent=null;

		VelocityContext velocityContext = new VelocityContext();
		// The values are copied as they come; callers pass raw maps, so values may be lists or
		// other objects despite the declared String type.
		if (staticText!=null && mapAttributeRequestAttrs!=null){
			for (String vkey : mapAttributeRequestAttrs.keySet()) {
				velocityContext.put(vkey, mapAttributeRequestAttrs.get(vkey));
			}
			EntLogEnablement.isLogDebugEnabled(notificationLogger, " velocityContext.."+velocityContext);
			// Velocity runs only when at least one variable is available. With a null or empty map
			// the result is null even though staticText is set.
			if (mapAttributeRequestAttrs!=null&&mapAttributeRequestAttrs.size()>0){
				// Velocity uses this string as the log tag when it reports errors in the template.
				String tag="None";
				if(staticText!=null){
					// Parse and invocation errors propagate to the caller; e.g. text "Added
					// $groups" with groups=Admins renders as "Added Admins", and by Velocity's
					// default an unknown reference stays as written.
					Velocity.evaluate(velocityContext, body, tag, staticText);
					if(body != null){
						dynamicContent=body.toString();
					}
				}
			}
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "End getDynamicContent.."+dynamicContent);
		return dynamicContent;
	}


	/**
	 * Method To fetch static App Text
	 * 
	 * @param context BranoBexContext
	 * @param reqType String
	 * @param templateName String
	 * @param appName String
	 * @param operationName String
	 * @return String
	 * @throws GeneralException 
	 */
	public static String getStaticAppText(final BranoBexContext context, final String reqType, final String templateName, final String appName, final String operationName) throws GeneralException {
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Start getStaticAppText..");
		String appText=null;
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Find Custom Email..");
		// Reload only when nothing is cached or the cached object has lost its attributes;
		// otherwise the shared copy is reused.
		if((null==configurationEmail) || (configurationEmail.getAttributes()==null)){
			EntLogEnablement.isLogDebugEnabled(notificationLogger, "Get New Custom Email..");
			configurationEmail=getconfigurationEmail(context);
		}
		if(configurationEmail!=null){
			Attributes customMap=configurationEmail.getAttributes();
			// Each level must exist and be non-null, or the result is null; e.g. reqType R,
			// template T, app A, op Add reads customMap[R][T][A]["Add"]. Intermediate values are
			// cast to Map and the leaf to String.
			if(reqType!=null && customMap!=null && customMap.containsKey(reqType) && customMap.get(reqType)!=null){
				Map reqTypeMap=(Map) customMap.get(reqType);
				EntLogEnablement.isLogDebugEnabled(notificationLogger,"reqTypeMap.."+reqTypeMap);
				if(templateName!=null && reqTypeMap!=null && reqTypeMap.containsKey(templateName) && reqTypeMap.get(templateName)!=null){
					Map templateMap=(Map) reqTypeMap.get(templateName);
					if(appName!=null && templateMap!=null && templateMap.containsKey(appName) && templateMap.get(appName)!=null){
						Map appMap=(Map) templateMap.get(appName);
						EntLogEnablement.isLogDebugEnabled(notificationLogger,"appMap.."+appMap);
						if(operationName!=null && appMap!=null && appMap.containsKey(operationName) && appMap.get(operationName)!=null){
							appText=(String) appMap.get(operationName);
						}
					}
				}
				EntLogEnablement.isLogDebugEnabled(notificationLogger, "End getStaticAppText.."+appText);
				// Returns the same appText as the final return; the early exit only skips the
				// second pass through the outer checks.
				return appText;
			}
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "End getStaticAppText.."+appText);
		return appText;
	}



	/**
	 * Synchronized and re-checks the cache, so concurrent first callers issue one load at a time
	 * and reuse a result that is already present.
	 */
	synchronized static Configuration getconfigurationEmail(final BranoBexContext context) throws GeneralException {
		if((null==configurationEmail) || (null==configurationEmail.getAttributes())){
			configurationEmail=context.getObjectByName(Configuration.class,CONFIGEMAILNAME);
		}
		return configurationEmail;
	}


	/**
	 * Unconditionally replaces the cached Configuration; if none is found the cache becomes null
	 * and the next lookup tries to load it again.
	 */
	public synchronized static void forceLoad(final BranoBexContext context) throws GeneralException {
		configurationEmail=context.getObjectByName(Configuration.class,CONFIGEMAILNAME);
	}
	
	/**
	 * The global definition subject wins over the workflow's own subject; the winner is stored in
	 * the workflow variable and returned.
	 */
	public static String getEmailSubject(final BranoBexContext context, final Workflow workflow, final String globalKey, final String emailSubjectFromWorkflow) throws GeneralException {
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "Start setEmailSubject.."+globalKey);
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "defaultEmailSubject.."+emailSubjectFromWorkflow);
		String finalEmailSubject=null;
		// The global definition value is cast to String, so a non-string entry under globalKey
		// throws a ClassCastException.
		final String emailSubjectFromGlobal=(String) EntitlementMgtUtil.getGlobalDefinitionAttribute(context, globalKey);
		if(emailSubjectFromGlobal!=null && emailSubjectFromGlobal.length()>0){
			finalEmailSubject=emailSubjectFromGlobal;
			workflow.put(EntitlementConstants.WORKFLOW_VAR_EMAILSUBJECT, finalEmailSubject);
			EntLogEnablement.isLogDebugEnabled(notificationLogger, "Set Global Definition Email Subject.."+emailSubjectFromGlobal);
		}else if(emailSubjectFromWorkflow!=null && emailSubjectFromWorkflow.length()>0){
			finalEmailSubject=emailSubjectFromWorkflow;
			workflow.put(EntitlementConstants.WORKFLOW_VAR_EMAILSUBJECT, finalEmailSubject);
			EntLogEnablement.isLogDebugEnabled(notificationLogger,"Set Default Email Subject.."+emailSubjectFromWorkflow);
		}else{
			EntLogEnablement.isLogDebugEnabled(notificationLogger,"Fall Back To Email Template for Subject..");
		}
		EntLogEnablement.isLogDebugEnabled(notificationLogger, "End setEmailSubject.."+finalEmailSubject);
		return finalEmailSubject;
	}
	
	/**
	 * Returns a String that keeps all effective emails for a given Identity,
	 * joined as CSV so it can be processed by a template.
	 * 
	 * @param context BranoBexContext
	 * @param systemEntOwners Identity name used for searching
	 * @return string contains the concatenated emails as CSV
	 * @throws GeneralException
	 */
	public static String getEffectiveEmailsCsv(final BranoBexContext context, final String systemEntOwners) throws GeneralException {
		// Missing inputs are logged as errors and return null instead of throwing.
		if (context == null || Util.isEmpty(systemEntOwners)) {
			notificationLogger.error("One of required parameters is empty: BranoBexContext, systemEntOwners");
			return null;
		}
		
		if (notificationLogger.isDebugEnabled()) {
			notificationLogger.debug(String.format("Getting effective emails for identity: %s", systemEntOwners));
		}
		
		// The identity is fetched using the given systemEntOwners string; an unknown value logs an
		// error and returns null.
		Identity ownerIdentity = context.getObject(Identity.class, systemEntOwners);
		
		if (ownerIdentity == null) {
			notificationLogger.error(String.format("Identity with name: %s does not exists in the system", systemEntOwners));
			return null;
		}
		
		// The identity's effective email list from ObjectUtil is joined into one comma-separated
		// string that a template can consume.
		String csvEmails = Util.listToCsv(ObjectUtil.getEffectiveEmails(context, ownerIdentity));
		
		if (notificationLogger.isDebugEnabled()) {
			notificationLogger.debug(String.format("Returning effective emails: %s for identity: %s", csvEmails, systemEntOwners));
		}
		
		return csvEmails;
	}

}
