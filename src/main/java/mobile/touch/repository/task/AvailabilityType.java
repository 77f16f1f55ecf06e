package mobile.touch.repository.task;

/**
 * Constant order defines ordinal() and the order of values(); inserting or reordering constants
 * shifts both. AvailabilityUnknown is ordinal 0.
 */
public enum AvailabilityType
{
    AvailabilityUnknown,  // indefinite type
    AvailabilityPartyRole,  // party role record
    AvailabilityPartyRoleAll,  // all party roles
    AvailabilityPartyType,  // party type record
    AvailabilityPartyRoleAttribute,  // party role attribute
    AvailabilityPartyTypeAttribute,  // party type attribute
    AvailabilityRelationTypeAll,  // party relation type
    AvailabilityRelationTypeAttribute,  // party relation type
    AvailabilityGeographic,  // geographic place
    AvailabilityPartyRoleGeo, //party geographic place
    AvailabilityPartyTypeGeo,  // party type geographic place
    AvailabilityPartyRoleStatus, //party role status
    AvailabilityPartyRoleRAO, //party role history of activity assignment
    AvailabilityUserOrgStructure, //organization structure of logged user
    AvailabilityDocumentDefinition,  // document definition record
    AvailabilityDocumentDefinitionAttribute,  // document definition attribute
    AvailabilityConsumerPromotionDefinition,  // consumer promotion definition record
    AvailabilitySelectedConsumerPromotionDefinition, //selected (assignment) consumer promotions
    AvailabilitySelectedConsumerPromotionDefinitionForCentral, //selected (assignment) consumer promotions for central
    AvailabilityConsumerPromotionDefinitionAttribute,  // consumer promotion definition attribute
    AvailabilityMessageDefinition,  // message definition record
    AvailabilityMessageDefinitionAttribute,  // message definition attribute
    AvailabilityCommunicationDefinition,  // communication definition record
    AvailabilityCommunicationAdditionalActivity,  // additional activities for communication
    AvailabilityCommunicationDefinitionAttribute,  // communication definition attribute
    AvailabilityCommunicationGoal,  // communication goal
    AvailabilityTaskDefinition,  // task definition record
    AvailabilityTaskDefinitionAttribute,  // task definition attribute
    AvailabilityDocumentStatus,  // document status
    AvailabilityDocumentVarianceStatus,  // variance status for document status
    AvailabilityActivityStatus,  // activity status
    AvailabilityConsumerPromotionStatus,  // consumer promotion status
    AvailabilityProduct,  // product
    AvailabilityProductAttribute,  // product attribute
    AvailabilityProductTypeAttribute,  // product type attribute
    /**
     * These constants have no descriptions; their names are all that identify them.
     */
    AvailabilityProductCatalog,
    AvailabilityProductCatalogAttribute,
    AvailabilityPartyRoleKPI,
    AvailabilitySurvey,
    AvailabilitySurveyDefinition,
    AvailabilitySalesPromotionType,
    AvailabilitySalesPromotionDefinitions,
    AvailabilityProductCatalogEntry,
    /**
     * This is the only constant without the Availability prefix, so valueOf must be given this
     * exact name.
     */
    UserSalesChannel
}
