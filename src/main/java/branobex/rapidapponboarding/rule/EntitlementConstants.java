/*
 * Declares the shared string keys used to read and write entitlement model paths, workflow inputs
 * and variables, configuration attribute names, request types and status values. The class has no
 * state or behaviour of its own beyond these fields. Most fields are compile-time constants, so
 * Java copies their values into every class that references them, and a changed value reaches
 * those classes only after they are recompiled. The dotted model paths are built by joining a
 * prefix constant to a suffix, so editing a prefix moves every path built on it.
 */
package branobex.rapidapponboarding.rule;

/**
 * Declares only static fields and no methods, so callers reach each key through the class name.
 * Nothing here checks or normalises a key, so a caller that spells a key differently from these
 * values will not match it.
 */
public class EntitlementConstants {

  /**
   * No other constant in this class is built from this one, unlike MODEL_SYS, MODEL_DISPLAYONLY
   * and MODEL_DELTAS.
   */
  public static final String MODEL_BASE = "base";

  /**
   * Prefix for the system section of the model: each MODEL_SYS_* key and each sys-side added or
   * removed key below joins it to a dot and a suffix. For example, MODEL_SYS_APP_NAME evaluates to
   * "sys.application.name" and MODEL_SYS_OWNER evaluates to "sys.owner".
   */
  public static final String MODEL_SYS = "sys";
  public static final String MODEL_SYS_APP_NAME = MODEL_SYS + ".application.name";
  public static final String MODEL_SYS_APP_ID = MODEL_SYS + ".application.id";
  public static final String MODEL_SYS_TYPE = MODEL_SYS + ".type";
  public static final String MODEL_SYS_ID = MODEL_SYS + ".id";
  public static final String MODEL_SYS_ATTRIBUTE = MODEL_SYS + ".attribute";
  public static final String MODEL_SYS_DISPLAYNAME = MODEL_SYS + ".displayName";
  public static final String MODEL_SYS_DESCRIPTION = MODEL_SYS + ".description";
  public static final String MODEL_SYS_REQUESTABLE = MODEL_SYS + ".requestable";
  public static final String MODEL_SYS_NATIVEIDENTITY = MODEL_SYS + ".nativeIdentity";
  public static final String MODEL_SYS_OWNER = MODEL_SYS + ".owner";

  public static final String MODEL_DISPLAYONLY = "displayOnly";
  public static final String MODEL_EXTENDED = "extended";
  public static final String MODEL_PREVIOUS = "previous";
  public static final String MODEL_DELTAS = "deltas";
  /**
   * Built from MODEL_SYS, so it evaluates to "sys.maxMembershipExceeded", even though it sits
   * among the top-level section names.
   */
  public static final String MODEL_SYS_IS_MEMBERSHIP_EXCEEDED = MODEL_SYS + ".maxMembershipExceeded";
  public static final String MODEL_ENTITLEMENT = "entitlementModel";
  /**
   * Evaluates to "displayOnly.isNewEntitlement" because it is joined to MODEL_DISPLAYONLY.
   */
  public static final String MODEL_IS_NEW_ENTITLEMENT = MODEL_DISPLAYONLY + ".isNewEntitlement";
  public static final String MODEL_ENTITLEMENT_CHANGES = "changes";
  /**
   * Written as a full literal rather than built from MODEL_DISPLAYONLY, so renaming that prefix
   * leaves this path at "displayOnly.comment". The two must be kept in step by hand.
   */
  public static final String MODEL_ENTITLEMENT_COMMENT = "displayOnly.comment";
  /**
   * Also a full literal, not built from MODEL_EXTENDED, so it stays "extended.entPrivileged" if
   * that prefix changes.
   */
  public static final String MODEL_ENTITLEMENT_PRIVILEGED = "extended.entPrivileged";
  public static final String MODEL_ENTITLEMENT_AUDIT_ACTION = "entmgt_audit";
  /**
   * PLAN_SOURCE and PLAN_LAUNCHER hold the same strings as WORKFLOW_SOURCE and WORKFLOW_LAUNCHER
   * further down. They are separate declarations, so changing one leaves the other as it is.
   */
  public static final String PLAN_REQUESTER = "requester";
  public static final String PLAN_SOURCE = "source";
  public static final String PLAN_REQUESTER_ADMIN = "spadmin";
  public static final String PLAN_LAUNCHER = "launcher";

  /**
   * Owner changes come in two parallel pairs: sys-side keys such as "sys.addedOwners" and
   * deltas-side keys such as "deltas.addedOwners". The steward, custodian, parent and child groups
   * below follow the same four-key pattern.
   */
  public static final String MODEL_ADDED_OWNERS = MODEL_SYS + ".addedOwners";
  public static final String MODEL_REMOVED_OWNERS = MODEL_SYS + ".removedOwners";
  public static final String MODEL_DELTAS_ADDED_OWNERS = MODEL_DELTAS + ".addedOwners";
  public static final String MODEL_DELTAS_REMOVED_OWNERS = MODEL_DELTAS + ".removedOwners";

  public static final String MODEL_ADDED_STEWARDS = MODEL_SYS + ".addedStewards";
  public static final String MODEL_REMOVED_STEWARDS = MODEL_SYS + ".removedStewards";
  public static final String MODEL_DELTAS_ADDED_STEWARDS = MODEL_DELTAS + ".addedStewards";
  public static final String MODEL_DELTAS_REMOVED_STEWARDS = MODEL_DELTAS + ".removedStewards";

  public static final String MODEL_ADDED_CUSTODIANS = MODEL_SYS + ".addedCustodians";
  public static final String MODEL_REMOVED_CUSTODIANS = MODEL_SYS + ".removedCustodians";
  public static final String MODEL_DELTAS_ADDED_CUSTODIANS = MODEL_DELTAS + ".addedCustodians";
  public static final String MODEL_DELTAS_REMOVED_CUSTODIANS = MODEL_DELTAS + ".removedCustodians";

  public static final String MODEL_ADDED_PARENTS = MODEL_SYS + ".addedParents";
  public static final String MODEL_REMOVED_PARENTS = MODEL_SYS + ".removedParents";
  public static final String MODEL_DELTAS_ADDED_PARENTS = MODEL_DELTAS + ".addedParents";
  public static final String MODEL_DELTAS_REMOVED_PARENTS = MODEL_DELTAS + ".removedParents";

  public static final String MODEL_ADDED_CHILDRENS = MODEL_SYS + ".addedChildrens";
  public static final String MODEL_REMOVED_CHILDRENS = MODEL_SYS + ".removedChildrens";
  public static final String MODEL_DELTAS_ADDED_CHILDRENS = MODEL_DELTAS + ".addedChildrens";
  public static final String MODEL_DELTAS_REMOVED_CHILDRENS = MODEL_DELTAS + ".removedChildrens";

  /**
   * Membership changes have only the sys-side pair: "sys.addedMembers" and "sys.removedMembers".
   * No deltas-side member key is declared in this class.
   */
  public static final String MODEL_ADDED_MEMBERS = MODEL_SYS + ".addedMembers";
  public static final String MODEL_REMOVED_MEMBERS = MODEL_SYS + ".removedMembers";

  /**
   * Held as the string "10" rather than a number, so any caller that needs a count must parse it,
   * for example with Integer.parseInt.
   */
  public static final String PROV_LINK_MAX = "10";

  public static final String WORKFLOW_APP_ID = "appId";

  public static final String WORKFLOW_ENT_APP_ID = "entitlementApplicationId";
  public static final String WORKFLOW_ENT_TYPE = "entitlementAttributeType";
  public static final String WORKFLOW_ENT_OPERATION = "entitlementOperation";
  public static final String WORKFLOW_ENT_VALUE = "entitlementValue";
  public static final String WORKFLOW_ENT_ID = "managedAttributeId";

  public static final String WORKFLOW_IDENTITYWORKFLOW_VAR = "identityWorkflow";
  public static final String WORKFLOW_IDENTITYREQUESTTYPE_VAR = "identityRequestType";
  public static final String WORKFLOW_REASSIGN_TO = "reassignTo";
  /**
   * Holds the same string, "systemEntOwners", as SYSTEMENTOWNERS and
   * ATTR_IDENTITY_OWNERSHIP_NAMES. The three are independent fields, so editing one does not
   * change the others.
   */
  public static final String WORKFLOW_SYSTEMENTOWNERS = "systemEntOwners";
  public static final String WORKFLOW_ADD_INHERITING_IDS = "inheritingAddIds";
  public static final String WORKFLOW_REMOVE_INHERITING_IDS = "inheritingRemoveIds";
  public static final String WORKFLOW_INHERITED_IDS = "inheritedIds";
  public static final String WORKFLOW_MANAGED_ENT_ID = "managedAttributeEntitlementId";
  public static final String WORKFLOW_REQ_DISP_NAME = "requesterDisplayName";
  /**
   * WORKFLOW_ORPHAN_WORKITEM_DESC and WORKFLOW_EXPIRING_WORKITEM_DESC equal their GLOBAL_
   * counterparts. The leaver entry is different: here it is "leaverWorkItemDescription", while
   * GLOBAL_WORKFLOW_LEAVERSYNC_WORKITEM_DESC is "leaverSyncWorkItemDescription", so the two leaver
   * keys do not match.
   */
  public static final String WORKFLOW_ORPHAN_WORKITEM_DESC = "orphanWorkItemDescription";
  public static final String WORKFLOW_EXPIRING_WORKITEM_DESC = "expiringWorkItemDescription";
  public static final String WORKFLOW_LEAVER_WORKITEM_DESC = "leaverWorkItemDescription";
  public static final String WORKFLOW_REQ_NAME = "requesterName";
  /**
   * These two share their strings with WORKFLOW_VAR_PROVSTATUSVAR and WORKFLOW_VAR_PROVERRORSVAR,
   * so either name yields the same key text. Keep each pair identical if one of them is edited.
   */
  public static final String WORKFLOW_PROV_STATUS = "entitlementProvStatus";
  public static final String WORKFLOW_PROV_ERRORS = "entitlementProvErros";
  public static final String WORKFLOW_REQUESTTYPE = "requestType";

  // Constants for Workflow Inputs
  public static final String WORKFLOW_FLOW = "flow";
  /**
   * WORKFLOW_SOURCE and WORKFLOW_LAUNCHER repeat the values of PLAN_SOURCE and PLAN_LAUNCHER.
   */
  public static final String WORKFLOW_SOURCE = "source";
  public static final String WORKFLOW_SUMMARYNAME = "summaryName";
  public static final String WORKFLOW_APPROVALSET = "approvalSet";
  public static final String WORKFLOW_LAUNCHER = "launcher";

  // Constants for Workflow Variables
  public static final String WORKFLOW_VAR_PROVERRORSVAR = "entitlementProvErros";
  public static final String WORKFLOW_VAR_PROVSTATUSVAR = "entitlementProvStatus";
  public static final String WORKFLOW_VAR_RETRIES = "retries";
  public static final String WORKFLOW_VAR_ITEM_COMMENTS = "itemComments";
  public static final String WORKFLOW_VAR_WORK_ITEM_COMMENTS = "workItemComments";
  public static final String WORKFLOW_VAR_ITEM_COMPLETER = "itemCompleter";
  public static final String WORKFLOW_VAR_SUMMARY_STARTDATE = "approvalStartDate";
  public static final String WORKFLOW_VAR_WORKITEM_ID = "workItemId";
  public static final String WORKFLOW_VAR_IDENTITY_REQUEST = "identityRequest";
  public static final String WORKFLOW_VAR_ENT_DISPLAY_NAME = "entitlementDisplayName";
  public static final String WORKFLOW_VAR_AUTO_REJECTED = "autoReject";
  public static final String WORKFLOW_VAR_REJECTED = "rejected";
  /**
   * Unlike the fields around them, these three are not declared final, so they are not
   * compile-time constants. Callers read the current field value at run time, and any code can
   * assign a new value to them.
   */
  public static String WORKFLOW_VAR_EMAILSUBJECT = "emailSubject";
  public static String WORKFLOW_LEAVER_VAR_MAS = "listOfOwnedApproversEntitlementIds";
  public static String WORKFLOW_LEAVER_VAR_DMAS = "listOfOwnedEntitlementDisplayNames";

  // Constants for Hierarchy
  public static final String ATTR_HIERARCHY_INHERITED_IDS = "inheritedGroupIds";
  /**
   * Both hierarchy keys end in "GroupIds", while the matching workflow names above,
   * WORKFLOW_INHERITED_IDS and WORKFLOW_ADD_INHERITING_IDS, use different text, so they cannot be
   * swapped for each other.
   */
  public static final String ATTR_HIERARCHY_INHERITING_IDS = "inheritingGroupIds";
  public static final String ATTR_IDENTITY_MEMBERSHIP_IDS = "identityMembership";
  public static final String ATTR_IDENTITY_OWNERSHIP_NAMES = "systemEntOwners";
  public static final String ATTR_OPTION_INCLUDE_PREVIOUS = "includePrevious";
  public static final String ATTR_OPTION_INCLUDE_MEMBERS = "includeMembership";
  public static final String ATTR_OPTION_REMOVE_ATTRIBUTE_ASSIGNMENTS = "removeAttributeAssignments";
  public static final String ATTR_OPTION_COLLAPSE_APPROVERS = "collapseApprovers";
  public static final String ATTR_OPTION_COLLAPSE_OWNERS = "collapseOwners";
  public static final String ATTR_OPTION_INCLUDE_INHERITANCE = "includeInheritance";
  public static final String ATTR_OPTION_MULI_OWNERS = "createOwnersWorkGroup";
  public static final String ATTR_OPTION_MULI_APPROVERS = "createApproversWorkGroup";
  public static final String ATTR_OPTION_MAX_MEMBERSHIP_TO_MANAGE = "maxMembershipToManage";
  public static final String ATTR_OPTION_REQ_NAME = "requestorName";
  public static final String ATTR_OPTION_IMPLICIT_APPROVAL_INCLUDE_WORKGROUPS = "implicitApprovalIncludeWorkgroups";

  public static final String DEFAULTFEATURE = "REQUEST MANAGER FEATURE";
  public static final String CART_REQUEST_FEATURE = "CART REQUEST FEATURE";

  public static final String DEFAULTWORKFLOW = "Workflow-FrameWork-Wrapper";
  public static final String SCHEME_NORMAL = "Normal";
  public static final String SCHEME_BYPASS = "Bypass";

  public static final String FORM_DISPLAYONLY_ADVANCED_SETTINGS_NAME = "advancedSettings";
  public static final String FORM_STEWARD_SCOPING = "allowStewardsScoping";
  public static final String FORM_CUSTODIAN_SCOPING = "allowCustodiansScoping";

  public static final String LEAVER_STEWARD_SCOPING = "leaverSyncStewards";
  public static final String LEAVER_CUSTODIAN_SCOPING = "leaverSyncCustodians";

  /**
   * Most TARGET_AGG_* entries hold key names. TARGET_AGG_TYPE_VALUE holds "group" and
   * TARGET_AGG_DESC_DEFAULT_VALUE_LOCALE_VALUE holds "en_US", which are the values stored under
   * their sibling keys.
   */
  public static final String TARGET_AGG_REFRESHRULE = "accountGroupRefreshRule";
  public static final String TARGET_AGG_TYPE = "aggregationType";
  public static final String TARGET_AGG_TYPE_VALUE = "group";
  public static final String TARGET_AGG_APPLICATIONS = "applications";
  public static final String TARGET_AGG_CHECKDELETED = "checkDeleted";
  public static final String TARGET_AGG_DESC_ATTR = "descriptionAttribute";
  public static final String TARGET_AGG_DESC_DEFAULT_VALUE = "description";
  public static final String TARGET_AGG_DESC_DEFAULT_VALUE_LOCALE = "descriptionLocale";
  public static final String TARGET_AGG_DESC_DEFAULT_VALUE_LOCALE_VALUE = "en_US";

  /**
   * Its text is APPROVALMODE followed by GLOBAL_APPROVER_MAP_KEY_PREFIX ("apEntAppMode" +
   * "TranslationKeysMap"), but it is written as a full literal. Editing either of those fields
   * therefore does not change it.
   */
  public static final String GLOBAL_APPROVER_OWNER_KEY = "apEntAppModeTranslationKeysMap";
  public static final String GLOBAL_APPROVER_MAP_KEY_PREFIX = "TranslationKeysMap";
  public static final String GLOBAL_WORKFLOWCASENAME_ADD = "AddCaseName";
  public static final String GLOBAL_WORKFLOWCASENAME_REMOVE = "RemoveCaseName";
  public static final String GLOBAL_WORKFLOW_ORPHAN_WORKITEM_DESC = "orphanWorkItemDescription";
  public static final String GLOBAL_WORKFLOW_EXPIRING_WORKITEM_DESC = "expiringWorkItemDescription";
  public static final String GLOBAL_WORKFLOW_LEAVERSYNC_WORKITEM_DESC = "leaverSyncWorkItemDescription";
  public static final String GLOBAL_WORKFLOW_LEAVERSYNC_REQ_NAME = "requestorLeaverSyncName";

  public static final String GLOBAL_KEY_ATTR_REQ_EXPIRING = "requestorExpiringName";
  public static final String GLOBAL_KEY_ATTR_REQ_EXPIRED = "requestorExpiredName";
  public static final String GLOBAL_KEY_ATTR_REQ_ORPHAN = "requestorOrphanName";
  /**
   * Each workgroup prefix attribute has a matching "Separator" attribute whose string is the
   * prefix name with "Separator" appended, for example "apWorkgroupPrefixOwners" and
   * "apWorkgroupPrefixOwnersSeparator".
   */
  public static final String GLOBAL_ATTR_WORKGROUPAPPROVERSONE = "apWorkgroupPrefixLevelOne";
  public static final String GLOBAL_ATTR_WORKGROUPAPPROVERSTWO = "apWorkgroupPrefixLevelTwo";
  public static final String GLOBAL_ATTR_WORKGROUPOWNERS = "apWorkgroupPrefixOwners";
  public static final String GLOBAL_ATTR_WORKGROUPAPPROVERSONESEP = "apWorkgroupPrefixLevelOneSeparator";
  public static final String GLOBAL_ATTR_WORKGROUPAPPROVERSTWOSEP = "apWorkgroupPrefixLevelTwoSeparator";
  public static final String GLOBAL_ATTR_WORKGROUPOWNERSSEP = "apWorkgroupPrefixOwnersSeparator";

  public static final String SYNC_GROUPS_ENT_SCOPING = "entitlementsScoping";
  public static final String SYNC_GROUPS_SYNC_MEMBERS = "syncMembers";
  public static final String SYNC_GROUPS_NO_OWNERSHIP_MODEL = "noOwnerShipModel";
  public static final String SYNC_GROUPS_ADD_OWNERS_APPROVERS_AS_MEMBERS = "addOwnersApproversAsMembers";
  public static final String SYNC_GROUPS_ADD_MEMERS_AS_MEMBERS = "addMembersAsMembers";
  public static final String SYNC_GROUPS_ADD_MEMERS_AS_MEMBERS_STEWARDS_ONLY = "addMembersAsMembersStewardsOnly";
  public static final String SYNC_GROUPS_ADD_MEMERS_AS_MEMBERS_CUSTODIANS_ONLY = "addMembersAsMembersCustodiansOnly";
  public static final String SYNC_GROUPS_SELF_CAMPAIGN = "selfCampaign";
  public static final String SYNC_GROUPS_SELF_REQUEST = "selfAccessRequest";
  public static final String SYNC_GROUPS_CREATE_IIQ_ME = "createIIQMe";
  /**
   * Declared as Object rather than String, like ELECTRONICSIGNATURE below. They cannot be passed
   * where a String is required without a cast, but equals comparisons and use as map keys behave
   * as they would for the string itself.
   */
  public static final Object SYNC_GROUP_UPDATE_IIQ_ME = "updateIIQMe";
  public static final Object SYNC_GROUP_TARGETED_APPS = "targetApps";

  public static final String STATUS_SUCCESS = "Success";
  public static final String STATUS_FAILED = "Failed";
  public static final String STATUS_RETRY = "Retry";
  public static final String GENERATE_REQUEST_ID = "generateRequestId";
  /**
   * The three "Processed" statuses contain a space ("Orphan Processed"), whereas ORPHAN, EXPIRED
   * and EXPIRING are single words, so a prefix or equality match between them needs that space.
   */
  public static final String ORPHANPROCESSED = "Orphan Processed";
  public static final String ORPHAN = "Orphan";
  public static final String CREATE = "Create";
  public static final String EDIT = "Edit";
  public static final String EXPIRING = "Expiring";
  public static final String EXPIRED = "Expired";
  public static final String LEAVERSYNC = "LeaverSync";
  public static final String EXPIREDPROCESSED = "Expired Processed";
  public static final String EXPIRINGPROCESSED = "Expiring Processed";
  public static final String DEFAULTAPPROVALMODEKEY = "defaultApprovalMode";
  public static final String NOELECTRONICSIG = "No Electronic Signature Required";
  public static final Object ELECTRONICSIGNATURE = "electronicSignature";
  public static final String DEFAULTWORKITEMCONFIG = "DefaultWorkItemConfig";
  public static final String APPROVAL_ELIGIBLE_TYPE = "EligibleRequestTypeApprovals";
  public static final String APPROVALMODE = "apEntAppMode";
  public static final String NONE = "None";
  public static final String SYSTEMENTOWNERS = "systemEntOwners";
  /**
   * By name, each of these attributes pairs with a *RULE entry below. Only GLOBALENTADMINRULE is
   * its partner plus "Rule". The others differ inside the string, such as "entBusApprovers" versus
   * "entBusEntMgtApproversRule", so a rule name cannot be derived by appending text.
   */
  public static final String LEVELONEAPPROVER = "entBusApprovers";
  public static final String LEVELTWOAPPROVER = "additionalEntBusApprovers";
  public static final String GLOBALENTADMIN = "apEntMgmtAdminApprover";
  public static final String SYSTEMENTOWNERSRULE = "apsystemEntMgtOwnersRule";
  public static final String LEVELONEAPPROVERRULE = "entBusEntMgtApproversRule";
  public static final String LEVELTWOAPPROVERRULE = "additionalEntMgtBusApproversRule";
  public static final String GLOBALENTADMINRULE = "apEntMgmtAdminApproverRule";
  /**
   * Each REQUEST_TYPE_* value is "Entitlement" followed by the matching short value above: CREATE
   * gives "EntitlementCreate" and LEAVERSYNC gives "EntitlementLeaverSync". Each is still its own
   * literal.
   */
  public static final String REQUEST_TYPE_CREATE = "EntitlementCreate";
  public static final String REQUEST_TYPE_EDIT = "EntitlementEdit";
  public static final String REQUEST_TYPE_EXPIRING = "EntitlementExpiring";
  public static final String REQUEST_TYPE_EXPIRED = "EntitlementExpired";
  public static final String REQUEST_TYPE_ORPHAN = "EntitlementOrphan";
  public static final String REQUEST_TYPE_LEAVER = "EntitlementLeaverSync";
  /**
   * The three application attribute names share the "apEntMgmt" text but are written separately.
   * Changing that text in one of them leaves the others unchanged.
   */
  public static final String APP_MANAGE_IDENTITY_MEMBERSHIP = "apEntMgmtIdentityMembership";
  public static final String APP_MANAGE_ENTITLEMENT_HIERARCH = "apEntMgmtHierarchyMembership";
  public static final String APP_MANAGE_ENTITLEMENT_OWNER_WORKGROUP_PREFIX = "apEntMgmtOwnerWorkgroupPrefix";
  /**
   * These two name configuration objects, not attributes. Their hyphenated form differs from the
   * camel-case keys elsewhere in this class, so the two styles should not be mixed when looking
   * values up.
   */
  public static final String GLOBALENTCONFIGURATION = "Entitlement-Mgmt-Configuration-Config";
  public static final String CONFIGURATION_APPROVAL = "Configure-Entitlement-Mgmt-ApprovalFrameWorkMappings";
  public static final String WORKITEM_AUTO_APPROVE_MESSAGE = "autoApproveMessage";
  public static final String WORKITEM_AUTO_REJECT_MESSAGE = "autoRejectMessage";

}
