package branobex.rapidapponboarding.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.object.Configuration;
import branobex.rapidapponboarding.logger.EntLogEnablement;
import branobex.tools.GeneralException;

/**
 * Holds settings read from the global configuration in public static fields, so every caller in
 * the JVM shares one copy. None of the loads are synchronized, and the fields keep their values
 * until they are reloaded.
 */
public class EntitlementMgtGlobalInit {

	private static Log entitlementMgtLogger = LogFactory.getLog("rapidapponboarding.rules");

	/**
	 * These keys are entries of the global Configuration object. Each one is expected to hold a
	 * List.
	 */
	private static final String GLOBAL_KEY_CONFIG_COMMA_KEY = "commaSeparatedKeys";
	private static final String GLOBAL_KEY_CONFIG_APPROVER_KEYS_COLLAPSE = "approvalKeysToCollapse";
	private static final String GLOBAL_KEY_CONFIG_TRANSLATION_KEYS = "translationKeys";
	
	/**
	 * Each of these two constants holds the key named like the field it fills.
	 */
	private static final String GLOBAL_KEY_ATTR_INHERITING = "inheritingEntGroupNames";
	private static final String GLOBAL_KEY_ATTR_INHERITED = "inheritedEntGroupNames";
	private static final String GLOBAL_KEY_ATTR_MEMBERS = "memberDisplayNames";
	private static final String GLOBAL_KEY_ATTR_OWNERS = "ownerDisplayNames";
	private static final String GLOBAL_KEY_ATTR_STEWARDS = "stewardsDisplayNames";
	private static final String GLOBAL_KEY_ATTR_CUSTODIANS ="custodiansDisplayNames";
	private static final String GLOBAL_KEY_ATTR_COUNT_LIMIT ="commitLimit";
	/**
	 * These are read through getGlobalDefinitionAttribute rather than straight from the
	 * Configuration object, unlike the keys above.
	 */
	private static final String GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP ="ownershipSyncCertificationApplication";
	private static final String GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP_ATTR ="ownershipSyncCertificationApplicationAttr";
	private static final String GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP_TYPE ="ownershipSyncCertificationApplicationType";
	
	private static final String GLOBAL_KEY_ATTR_SELF_ACCESSREQUEST_ATTR ="selfAccessRequestAttr";
	private static final String GLOBAL_KEY_ATTR_SELF_ACCESSREQUEST ="selfAccessRequest";
	private static final String GLOBAL_KEY_ATTR_SELF_CAMPAIGN ="selfCampaign";
	private static final String GLOBAL_KEY_ATTR_SELF_CREATE_IIQ_ME ="createIIQMe";
	private static final String GLOBAL_KEY_ATTR_SELF_UPDATE_IIQ_ME ="updateIIQMe";
	private static final Log globalInitLogger = LogFactory.getLog("rapidapponboarding.rules");
	
	
	/**
	 * List of attributes whose values are comma separated
	 */
	public static  List<String> commaSeparatedKeys= new ArrayList<String>();
    /**
     * List of attribute for which the approvers will not be collapsed into a single approval work item.
     */
	public static  List<String> approverKeys= new ArrayList<String>();
	
	/**
	 * List of entitlements which need to be translated
	 */
	public static  List<String> translationKeys= new ArrayList<String>();
	
	/**
	 * String for Global Variable of Field Names Used for Inherited Items
	 */
	public static  String inheritedEntGroupNames= null;
	/**
	 * String for Global Variable of Field Names Used for Inheriting Items
	 */
	public static  String inheritingEntGroupNames = null;
	
	/**
	 * String for Global Variable of Field Names Used for Owner Display Names
	 */
	public static  String ownersDisplayName = null;
	/**
	 * String for Global Variable of Field Names Used for Stewards
	 */
	public static  String stewardsDisplayName = null;
	/**
	 * String for Global Variable of Field Names Used for Custodians
	 */
	public static  String custodiansDisplayName = null;
	/**
	 * String Value Defining the Name of the Group Members attributes.
	 */
	public static  String membersDisplayName= null;
	/**
	 * Commit Limit
	 */
	public static  int commitLimit= 1000;
	
	
	/**
	 * String Used to Identify IdentityIQ Application Name
	 */
	public static  String wgIdentityIQAppName= null;
	
	/**
	 * String Used to Identify IdentityIQ Account Name Attribute Name
	 */
	public static  String wgIdentityIQAppNameAttr= null;
	
	/**
	 * String Used to Identify IdentityIQ Application Certification Type
	 */
	public static  String wgIdentityIQAppNameType= null;
	
	/**
	 * Map of self access request attributes
	 */
	public static  Map selfAccessRequestAttrMap= null;
	
	/**
	 * Boolean to determine if self access request is available.
	 */
	public static  boolean selfAccessRequest= true;
	
	/**
	 * Boolean to determine if self campaign is available.
	 */
	public static  boolean selfCampaign= true;
	
	/**
	 * Boolean to determine if IdentityIQ Account can be created.
	 */
	public static  boolean createIIQMe= true;
	
	/**
	 * Boolean to determine if IdentityIQ Account needs to be updated.
	 */
	public static  boolean updateIIQMe= false; 
	
	/**
	 * Function to initialize Global Variables
	 * @param context
	 * @throws GeneralException
	 */
	public static void initGlobalVariables(BranoBexContext context) throws GeneralException {

		/**
		 * Code for setting commit limit value. Keeps the current value if not specified
		 */
		Integer myDefValue = new Integer(commitLimit);
		// The fallback is the value held before this call, not a constant. At first load with
		// nothing configured the limit stays 1000. If it was later set to 500 and the entry is
		// then removed, it stays 500.
		Integer intValue = null;
		try {
			intValue = EntitlementMgtUtil.getIntConfig(context, GLOBAL_KEY_ATTR_COUNT_LIMIT);
		} catch (Exception ex) {
			// Any failure in the lookup is logged and swallowed, so the fallback value below
			// applies.
			EntLogEnablement.isLogErrorEnabled(globalInitLogger, "..Unable to get commit limit.." + ex.getMessage());
		}
		if (intValue != null) {
			commitLimit = intValue;
		} else {
			commitLimit = myDefValue;
		}
		
		/**
		 * Code for WG Ownership Certification Application Section
		 */
		wgIdentityIQAppName = (String)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP);
		// These casts fail with a ClassCastException if the stored value has a different type.
		wgIdentityIQAppNameAttr = (String)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP_ATTR);
		wgIdentityIQAppNameType = (String)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_IDENTITYIQ_WG_APP_TYPE);
		selfAccessRequestAttrMap= (Map)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_SELF_ACCESSREQUEST_ATTR);
		// A key that is not defined gives the field's declared default.
		selfCampaign=!Boolean.FALSE.equals((Boolean)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_SELF_CAMPAIGN));
		selfAccessRequest=!Boolean.FALSE.equals((Boolean)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_SELF_ACCESSREQUEST));
		createIIQMe=!Boolean.FALSE.equals((Boolean)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_SELF_CREATE_IIQ_ME));
		updateIIQMe=Boolean.TRUE.equals((Boolean)EntitlementMgtUtil.getGlobalDefinitionAttribute(context, GLOBAL_KEY_ATTR_SELF_UPDATE_IIQ_ME));
		
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..wgIdentityIQAppName.." + wgIdentityIQAppName);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  ".wgIdentityIQAppNameAttr.." + wgIdentityIQAppNameAttr);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  ".wgIdentityIQAppNameType.." + wgIdentityIQAppNameType);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..selfAccessRequestAttrMap.." + selfAccessRequestAttrMap);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..selfCampaign.." + selfCampaign);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..selfAccessRequest.." + selfAccessRequest);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..createIIQMe.." + createIIQMe);
		EntLogEnablement.isLogDebugEnabled(globalInitLogger,  "..updateIIQMe.." + updateIIQMe);
	}
	
	/**
	 *
	 * Initialize the Global Variable Keys
	 * Also get and load the Keys Set in EntitlementMgtGlobalInit
	 * 
	 * @param context			BranoBexContext
	 */
	public static void initializeKeyLists(BranoBexContext context) {
		/**
		 * Code to Initialize Comma Separated Keys
		 */
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start initializeKeyLists");
		Configuration bconfigObject=null;
		try {
			// On failure the configuration stays null and every list below is left unchanged.
			bconfigObject = EntitlementMgtUtil.getConfigurationGlobal(context);
		} catch (GeneralException e) {
			EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "Unable to Initialize Global Config  "  + e.getMessage());
			e.printStackTrace();
		}
		// Loads only while the list is empty, so once filled it is never refreshed by later calls.
		// A changed configuration needs the list emptied first. Values that are not a List are
		// ignored and leave the list as it was.
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_CONFIG_COMMA_KEY) && commaSeparatedKeys.size() <= 0) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_CONFIG_COMMA_KEY);
			if (bconfigObject1 != null && bconfigObject1 instanceof List) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Comma Separated Lists are Re-Initialized..");
				// This replaces the list reference instead of adding to the existing list.
				commaSeparatedKeys = (List)bconfigObject1;
			}
		} else {
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Comma Separated Keys Exists..");
		}
		
		/**
		 * Code to Initialize Approver Keys
		 */
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_CONFIG_APPROVER_KEYS_COLLAPSE) && approverKeys.size() <= 0) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_CONFIG_APPROVER_KEYS_COLLAPSE);
			if (bconfigObject1 != null && bconfigObject1 instanceof List) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Approver Keys are Re-Initialized..");
				approverKeys = (List)bconfigObject1;
			}
		} else {
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Approver Keys Exists..");
		}
		
		/**
		 * Code to Initialize Translation Keys
		 */
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_CONFIG_TRANSLATION_KEYS) && translationKeys.size() <= 0) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_CONFIG_TRANSLATION_KEYS);
			if (bconfigObject1 != null && bconfigObject1 instanceof List) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Translation Keys are Re-Initialized..");
				translationKeys = (List)bconfigObject1;
			}
		} else {
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Translation Keys Exists..");
		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End initializeKeyLists");
	}//End of initializeKeyLists
	
	/**
	 * Reads the attribute field names from the global configuration. Each field is set only while
	 * it is still null, so the first non-null String wins until the field is cleared. Missing keys
	 * and non-String values leave a field null.
	 */
	public static void globalDefinitionVariableInit(BranoBexContext context) {

		/**
		 * Code for inherited, inheriting, owner, steward, custodian and member field names
		 */
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start approverOrOwnerInit");
		Configuration bconfigObject= null;
		try {
			// On failure every field below keeps its current value, which may still be null.
			bconfigObject = EntitlementMgtUtil.getConfigurationGlobal(context);
		} catch (GeneralException e) {
			EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "Unable to Initialize Global Config  "  + e.getMessage());
			e.printStackTrace();
		}
		// The inherited names field is read from the key held in GLOBAL_KEY_ATTR_INHERITED.
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_INHERITED) && (inheritedEntGroupNames == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_INHERITED);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Inherited String is Initialized..");
				inheritedEntGroupNames = (String)bconfigObject1;
			}
		} 
		
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_OWNERS) && (ownersDisplayName == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_OWNERS);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Owner String is Initialized..");
				ownersDisplayName = (String)bconfigObject1;
			}
		} 
		
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_STEWARDS) && (stewardsDisplayName == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_STEWARDS);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Stewards String is Initialized..");
				stewardsDisplayName = (String)bconfigObject1;
			}
		} 
		
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_CUSTODIANS) && (custodiansDisplayName == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_CUSTODIANS);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Custodian String is Initialized..");
				custodiansDisplayName = (String)bconfigObject1;
			}
		} 
		
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_MEMBERS) && (membersDisplayName == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_MEMBERS);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Members String is Initialized..");
				membersDisplayName = (String)bconfigObject1;
			}
		} 
		
		// The inheriting names field is read from the key held in GLOBAL_KEY_ATTR_INHERITING.
		if (bconfigObject != null && bconfigObject.containsKey(GLOBAL_KEY_ATTR_INHERITING) && (inheritingEntGroupNames == null)) {
			Object bconfigObject1 = bconfigObject.get(GLOBAL_KEY_ATTR_INHERITING);
			if (bconfigObject1 != null && bconfigObject1 instanceof String) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Inheriting String is Initialized..");
				inheritingEntGroupNames = (String)bconfigObject1;
			}
		} 
				
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End approverOrOwnerInit");
	}//End of globalDefinitionVariableInit 

}
