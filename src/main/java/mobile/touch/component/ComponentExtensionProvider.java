/*
 * Chooses the custom extension object for a UI component by matching two integer ids that the
 * component reports against the constant table in this class. create first switches on the
 * component's definition id and then on its original id. A match in the second switch replaces
 * whatever the first one built, and a component matching neither gets null. All ids are static
 * final int literals, so they can serve as case labels, and fall-through groups let several ids
 * share one extension class. When Debug.isDebug() is true, create throws LibraryException instead
 * of returning an extension that is not a BaseComponentCustomExtension.
 */
package mobile.touch.component;

import zallatia.common.Debug;
import zallatia.common.SpannableTextUtils;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IComponentExtensionProvider;
import zallatia.common.exception.LibraryException;

import mobile.touch.component.actionschema.ActionSchemaFilterDefinitionExtension;
import mobile.touch.component.actionschema.PartyContextListDefinitionExtension;
import mobile.touch.component.actionschema.PartyRoleListDefinitionExtension;
import mobile.touch.component.amountdocument.AmountDocumentWizardExtension;
import mobile.touch.component.availabilitydocument.AvailabilityCheckDocumentLinePanelCheckBoxExtension;
import mobile.touch.component.availabilitydocument.AvailabilityCheckDocumentSummaryStepExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentMenuItemExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentPositionListExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentProductListExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentProductListWithMultiplicationExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentSerialNumberExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentWithMultiplicationMenuItemExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentWithoutMultiplicationMenuItemExtension;
import mobile.touch.component.availabilitydocument.AvailabilityDocumentWizardExtension;
import mobile.touch.component.availabilitydocument.NewAvailabilityDocumentWizardExtension;
import mobile.touch.component.basicdocument.AmountBasicDocumentWizardExtension;
import mobile.touch.component.basicdocument.BasicDocumentHeaderStepExtenstion;
import mobile.touch.component.basicdocument.BasicDocumentInPromotionMenuItemExtension;
import mobile.touch.component.basicdocument.BasicDocumentMenuItemExtension;
import mobile.touch.component.basicdocument.BasicDocumentPositionDetailsValidationPanelExtension;
import mobile.touch.component.basicdocument.BasicDocumentPreHeaderMainPanelExtension;
import mobile.touch.component.basicdocument.BasicDocumentPreHeaderWizardStepExtension;
import mobile.touch.component.basicdocument.BasicDocumentProductListExtension;
import mobile.touch.component.basicdocument.BasicDocumentProductListWithMultiplicationExtension;
import mobile.touch.component.basicdocument.BasicDocumentProductListWithoutMultiplicationExtension;
import mobile.touch.component.basicdocument.BasicDocumentPromotionSetListExtension;
import mobile.touch.component.basicdocument.BasicDocumentSerialNumberExtension;
import mobile.touch.component.basicdocument.BasicDocumentWizardExtension;
import mobile.touch.component.basicdocument.DocumentCardHeaderMainPanelExtension;
import mobile.touch.component.basicdocument.DocumentCardMainPanelExtension;
import mobile.touch.component.basicdocument.DocumentCardRemarksLabelExtension;
import mobile.touch.component.basicdocument.DocumentPositionListExtension;
import mobile.touch.component.basicdocument.DocumentProductListStepExtension;
import mobile.touch.component.basicdocument.DocumentProductMultiplicityListSelectedItemsMenuExtension;
import mobile.touch.component.basicdocument.DocumentProductWithoutMultiplicityListSelectedItemsMenuExtension;
import mobile.touch.component.basicdocument.DocumentSplitStepExtension;
import mobile.touch.component.basicdocument.MenuEditDocumentOnDocumentCardExtension;
import mobile.touch.component.basicdocument.PriceReductionDocumentWizardExtension;
import mobile.touch.component.basicdocument.ProductStoryMainPanelExtension;
import mobile.touch.component.document.DocumentHeaderReviewPanelExtension;
import mobile.touch.component.extension.ActivityAssignedFilterExtension;
import mobile.touch.component.extension.ActivityListForTodayExtension;
import mobile.touch.component.extension.ActivityStatusFilterExtension;
import mobile.touch.component.extension.ActivityTypeChooseListExtension;
import mobile.touch.component.extension.ActivityTypeFilterExtension;
import mobile.touch.component.extension.AlertListExtension;
import mobile.touch.component.extension.ApplicationSettingsListExtension;
import mobile.touch.component.extension.AspectDefinitionUserConfigurationListExtension;
import mobile.touch.component.extension.AvailabilityCheckControlExtension;
import mobile.touch.component.extension.AvailableDocumentTypesToGenerateListExtension;
import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.component.extension.BasicDocumentLineDetailUnitIdLabelExtension;
import mobile.touch.component.extension.BudgetListMultiRowListExtension;
import mobile.touch.component.extension.BudgetLogListExtension;
import mobile.touch.component.extension.BudgetTypeChoiceListExtension;
import mobile.touch.component.extension.BudgetValueLabelExtension;
import mobile.touch.component.extension.CRMTaskCreatorEmployeeListExtension;
import mobile.touch.component.extension.CalendarExtension;
import mobile.touch.component.extension.CarEventWizardExtension;
import mobile.touch.component.extension.ChooseMultipliProductControlExtension;
import mobile.touch.component.extension.CommunicationAuditStepSwitcherExtension;
import mobile.touch.component.extension.CommunicationContextActionListExtension;
import mobile.touch.component.extension.CommunicationDatePlannedExtension;
import mobile.touch.component.extension.CommunicationEmployeeDialogBoxExtension;
import mobile.touch.component.extension.CommunicationExecutionCloseTypeListExtension;
import mobile.touch.component.extension.CommunicationExecutionElementListExtension;
import mobile.touch.component.extension.CommunicationExecutionWizardExtension;
import mobile.touch.component.extension.CommunicationGoalListExtension;
import mobile.touch.component.extension.CommunicationGoalWizardExtension;
import mobile.touch.component.extension.CommunicationHistoricalReviewStartButtonExtension;
import mobile.touch.component.extension.CommunicationHourChangePanelExtension;
import mobile.touch.component.extension.CommunicationReviewExtension;
import mobile.touch.component.extension.CommunicationReviewStartButtonExtension;
import mobile.touch.component.extension.CommunicationSummaryAllTargetsListExtension;
import mobile.touch.component.extension.CommunicationSummaryTabControlExtension;
import mobile.touch.component.extension.CommunicationWizardExtension;
import mobile.touch.component.extension.ConsumerInformationBudgetButtonExtension;
import mobile.touch.component.extension.ConsumerPromotionActivitiesInRealizationExtension;
import mobile.touch.component.extension.ConsumerPromotionActivitiesListExtension;
import mobile.touch.component.extension.ConsumerPromotionActivityWizardExtension;
import mobile.touch.component.extension.ConsumerPromotionGalleryExtension;
import mobile.touch.component.extension.ConsumerPromotionListExtension;
import mobile.touch.component.extension.ConsumerPromotionObjectCardProductCardButtonExtension;
import mobile.touch.component.extension.ConsumerPromotionObjectInRealizationDeleteButton;
import mobile.touch.component.extension.ConsumerPromotionObjectInRealizationList;
import mobile.touch.component.extension.ConsumerPromotionObjectValidationPanelExtension;
import mobile.touch.component.extension.ConsumerPromotionProductListExtension;
import mobile.touch.component.extension.ConsumerPromotionRealizationAttrListControlExtension;
import mobile.touch.component.extension.ConsumerPromotionRealizationWizardExtension;
import mobile.touch.component.extension.ConsumerPromotionRoleInRealizationListExtension;
import mobile.touch.component.extension.ConsumerPromotionWizardExtension;
import mobile.touch.component.extension.CreateAuditCommunicationsWizardExtension;
import mobile.touch.component.extension.DashboardExtension;
import mobile.touch.component.extension.DocumentDefinitionListExtension;
import mobile.touch.component.extension.DocumentHeaderAttributeDialogValidationPanelExtension;
import mobile.touch.component.extension.DocumentListExtension;
import mobile.touch.component.extension.DocumentPartyRoleListViewExtension;
import mobile.touch.component.extension.DocumentPartyRoleSummaryListViewExtension;
import mobile.touch.component.extension.DocumentProductScopeDetailsListExtension;
import mobile.touch.component.extension.DocumentSaveActionTypeListExtension;
import mobile.touch.component.extension.DocumentSplitTableExtension;
import mobile.touch.component.extension.DocumentStatusListDefinitionExtension;
import mobile.touch.component.extension.ElementListFilteringButtonExtension;
import mobile.touch.component.extension.EmployeeListExtension;
import mobile.touch.component.extension.FirstKPIListExtension;
import mobile.touch.component.extension.GenericReportListExtension;
import mobile.touch.component.extension.GoToStepButtonExtension;
import mobile.touch.component.extension.GrantedGiftBenefitsListExtension;
import mobile.touch.component.extension.GrantedGiftBenefitsValidationPanelExtension;
import mobile.touch.component.extension.GroupMarkerPartyRolesMultichoiceDialogExtension;
import mobile.touch.component.extension.IncentiveComponentListContainerExtension;
import mobile.touch.component.extension.IncentiveRankingListViewExtension;
import mobile.touch.component.extension.InventoryEntryListExtension;
import mobile.touch.component.extension.InventoryValueLabelExtension;
import mobile.touch.component.extension.KPICardProductCardMenu;
import mobile.touch.component.extension.LocalConsumerPromotionTypeListExtension;
import mobile.touch.component.extension.LoggedUserActivitiesListExtension;
import mobile.touch.component.extension.MessageDetailsExtension;
import mobile.touch.component.extension.MessageTabPageExtension;
import mobile.touch.component.extension.OfferPresentationProductListExtension;
import mobile.touch.component.extension.OfferPresentationProductListFilterExtension;
import mobile.touch.component.extension.OfferPresentationReviewButtonDialogExtension;
import mobile.touch.component.extension.PartyRoleAdditionalActionMenuItemExtension;
import mobile.touch.component.extension.PartyRoleCardExtension;
import mobile.touch.component.extension.PartyRoleChoiceListInCommunicationWizardExtension;
import mobile.touch.component.extension.PartyRoleChoiceListInMultipleCommunicationWizardExtension;
import mobile.touch.component.extension.PartyRoleGeoAddressListExtension;
import mobile.touch.component.extension.PartyRoleInformationContainerBoxExtension;
import mobile.touch.component.extension.PositionDetailsQuantityFieldExtension;
import mobile.touch.component.extension.PreHeaderSurveyPanelExtension;
import mobile.touch.component.extension.PriceReductionQuantityLabelExtension;
import mobile.touch.component.extension.PrintContainerListExtension;
import mobile.touch.component.extension.ProductInCatalogListExtension;
import mobile.touch.component.extension.ProductInstanceCardMenuButtonExtension;
import mobile.touch.component.extension.ProductScopeKPIRemarksPanelExtension;
import mobile.touch.component.extension.ProductScopeObjectPropertiesListExtension;
import mobile.touch.component.extension.RAOAspectListExtension;
import mobile.touch.component.extension.RAOFilterViewExtension;
import mobile.touch.component.extension.ReportPanelWithColumnListExtension;
import mobile.touch.component.extension.SalesPromotionGalleryExtension;
import mobile.touch.component.extension.SalesPromotionProductListExtension;
import mobile.touch.component.extension.SectionSupplierChoiceListExtension;
import mobile.touch.component.extension.SendAllContainerDataOnClickComponentExtension;
import mobile.touch.component.extension.SignatureDialogValidationPanelExtension;
import mobile.touch.component.extension.StatusButtonOnDocumentCardExtension;
import mobile.touch.component.extension.SupplierChoiceListExtension;
import mobile.touch.component.extension.SurveyDefinitionListIdentifierControlExtension;
import mobile.touch.component.extension.SurveyListIdentifierControlExtension;
import mobile.touch.component.extension.TargetOfferPresentationListExtension;
import mobile.touch.component.extension.TargetRankingListViewExtension;
import mobile.touch.component.extension.TargetRealizationRankingButtonExtension;
import mobile.touch.component.extension.TargetThisDayTabPageExtension;
import mobile.touch.component.extension.TaskGeneratedWithSurveyExtension;
import mobile.touch.component.extension.UnrealizedMandatoryTaskListExtension;
import mobile.touch.component.extension.UserHouseGeolocalizationButtonExtension;
import mobile.touch.component.extension.nearbyclients.MapPointDetailsExtension;
import mobile.touch.component.extension.nearbyclients.NearbyClientsMapControlExtension;
import mobile.touch.component.extension.nearbyclients.NearbyClientsMapExtension;
import mobile.touch.component.extension.nearbyclients.PartyRoleListShowOnMapMenuItemExtension;
import mobile.touch.component.pricereductiondocument.PriceReductionDocumentPositionListExtension;
import mobile.touch.component.pricereductiondocument.PriceReductionDocumentProductListExtension;
import mobile.touch.component.pricereductiondocument.PriceReductionDocumentProductListStepExtension;
import mobile.touch.component.pricereductiondocument.SelectedLinesMenuItemsWithMultiplicationExtension;
import mobile.touch.component.pricereductiondocument.SelectedLinesMenuItemsWithoutMultiplicationExtension;
import mobile.touch.component.promotions.ConsumerPromotionCardHeaderExtension;
import mobile.touch.component.promotions.ConsumerPromotionDetailsListExtension;
import mobile.touch.component.promotions.ConsumerPromotionForPartyListExtension;
import mobile.touch.component.promotions.ConsumerPromotionRoleMainComponentExtension;
import mobile.touch.component.promotions.PromotionListExtension;
import mobile.touch.component.promotions.SuggestedPromotionsListExtension;
import mobile.touch.component.relation.RelationListAddMenuExtension;
import mobile.touch.component.relation.SelectPartyRoleForRelationshipListExtension;
import mobile.touch.component.relation.SelectPartyRoleTypeForRelationExtension;
import mobile.touch.component.settlementdocument.SettlementDocumentPositionListExtension;
import mobile.touch.component.settlementdocument.SettlementDocumentPositionReviewListExtension;
import mobile.touch.component.settlementdocument.SettlementDocumentPositionStepExtension;
import mobile.touch.component.settlementdocument.SettlementDocumentWizardExtension;
import mobile.touch.component.summarizingdialogindocument.BottomButtonsInDocumentSummarizingDialogExtension;
import mobile.touch.component.summarizingdialogindocument.DocumentProductScopeDetailsExtension;
import mobile.touch.component.survey.PartyRoleForSurveyComboBoxExtension;
import mobile.touch.component.survey.SurveyExecutionLevelComboBoxExtension;
import mobile.touch.component.survey.SurveyHeaderComboBoxExtension;
import mobile.touch.component.survey.SurveyHeaderWizardExtension;
import mobile.touch.component.survey.SurveyHeaderWizardStepExtension;

/**
 * Class that provides custom extensions for components.
 */
public class ComponentExtensionProvider implements IComponentExtensionProvider
{
    /* PartyRoleList definition extension. */
    private static final int PartyRoleListDefinitionIdentifier = 15;
    /**
     * Definition id that shares a case group with 15 in the definition switch. A component with
     * definition 23 therefore also receives a PartyRoleListDefinitionExtension, unless its
     * original id matches a case in the second switch.
     */
    private static final int PartyRelationListDefinitionIdentifier = 23;
    /* PartyContextList definition extension. */
    private static final int PartyContextListDefinitionIdentifier = 95;
    /**
     * Second definition id routed to PartyContextListDefinitionExtension, together with 95.
     * Another context-list definition would need a label in that same fall-through group.
     */
    private static final int PartyContextList19DefinitionIdentifier = 499;
    /* DocumentList definition extension. */
    private static final int DocumentListIdentifier = 208;
    // UserDocumentList definition extension
    public static final int UserDocumentListComponentDefinitionIdentifier = 695;
    /* DocumentPartyRoleListView definition extension. */
    private static final int DocumentPartyRoleListView = 219;
    /* Document status list definition extension. */
    private static final int DocumentStatusListDefinitionIdentifier = 253;
    /* Document party role summary list definition extension. */
    private static final int DocumentPartyRoleSummaryListView = 685;
    /* ActionSchemaFilterDefinition extension. */
    private static final int ActionSchemaFilterDefinitionIdentifier = 616;
    /* AvailableDocumentTypesToGenerateListComponentDefinitionIdentifier. */
    private static final int AvailableDocumentTypesToGenerateListComponentDefinitionIdentifier = 986;

    /* Activity filters. */
    private static final int ActivityTypeFilterIdentifier = 2304;
    /**
     * Original-id constant, like the other activity ids in this group. create matches it against
     * getOriginalId, so a component gets ActivityStatusFilterExtension from it whatever its
     * definition id is.
     */
    private static final int ActivityStatusFilterIdentifier = 2305;
    /**
     * Sent to ActivityAssignedFilterExtension. The type, status and assignment filter ids each get
     * their own class rather than sharing one.
     */
    private static final int ActivityAssignmentFilterIdentifier = 2337;
    /**
     * Mapped one to one onto ActivityTypeChooseListExtension in the original-id switch.
     */
    private static final int ActivityTypeChooseListId = 15867;
    /**
     * Shares a fall-through group with ActivityListForTodayIdentifier, so both original ids build
     * ActivityListForTodayExtension. The extension receives only the component and must query it
     * to tell the two apart.
     */
    private static final int ActivityListForMapIdentifier = 66686;
    private static final int ActivityListForTodayIdentifier = 74405;
    
    /* PartyRoleCard extensions. */
    private static final int PartyRolePersonCardIdentifier = 1720;
    /**
     * Original id 1739 joins the person card id 1720 in one case group, and both produce
     * PartyRoleCardExtension.
     */
    private static final int PartyRoleOrganizationCardIdentifier = 1739;
    /**
     * Person and organization information boxes (1730 and 1747) share
     * PartyRoleInformationContainerBoxExtension through one fall-through group.
     */
    private static final int PersonPartyRoleInformationContainerBoxIdentifier = 1730;
    private static final int OrganizationPartyRoleInformationContainerBoxIdentifier = 1747;
    /**
     * Matched against the original id, even though its value, 918, is as low as several definition
     * ids. Case labels only need to be distinct within one switch, so values in the two id spaces
     * may overlap.
     */
    private static final int PartyRoleGeoAddressListIdentifier = 918;

    /* Product in catalog list. */
    private static final int ProductInCatalogListIdentifier = 2118;
    
    /* Basic document. */
    public static final int BasicDocumentProductListIdentifier = 2561;
    /**
     * Public, so code outside this class can refer to the same number. In create it heads a
     * four-label group (2560, 4825, 27077, 28746) that builds DocumentProductListStepExtension.
     */
    public static final int DocumentProductListStepIdentifier = 2560;
    /**
     * Original id for BasicDocumentWizardExtension. The amount, availability, settlement and
     * price-reduction wizards each use separate ids and classes.
     */
    private static final int BasicDocumentWizardExtensionIdentifier = 2543;
    /**
     * Shares BasicDocumentHeaderStepExtenstion with NewDocumentHeaderIdentifier (27078) through
     * one fall-through group in the original-id switch.
     */
    private static final int DocumentHeaderStepIdentifier = 2654;
    /**
     * Maps to DocumentCardHeaderMainPanelExtension. It is kept apart from
     * DocumentCardMainPanelIdentifier (20994), which maps to DocumentCardMainPanelExtension.
     */
    private static final int DocumentCardHeaderMainPanelIdentifier = 19520;
    private static final int DocumentCardMainPanelIdentifier = 20994;
    /**
     * Builds DocumentHeaderReviewPanelExtension, the only class here imported from the document
     * package rather than basicdocument.
     */
    private static final int DocumentHeaderReviewPanelIdentifier = 19531;
    private static final int DocumentCardRemarksLabelIdentifier = 19541;
    /**
     * DocumentPositionListExtension serves this id. The availability (19594), settlement (46920)
     * and price-reduction (36133) position lists each have their own class.
     */
    private static final int DocumentPositionListIdentifier = 19542;
    /**
     * This int has the same simple name as the imported class
     * BasicDocumentPositionDetailsValidationPanelExtension. Java keeps variables and types in
     * separate namespaces, so the case label reads this field and the new expression names the
     * class.
     */
    private static final int BasicDocumentPositionDetailsValidationPanelExtension = 2565;
    /**
     * Original id that create hands to PositionDetailsQuantityFieldExtension. The class name does
     * not follow the constant's name, so trace it by the case label.
     */
    private static final int QuantityFieldIdentifier = 2574;
    /**
     * With-multiplicity (26713) and without-multiplicity (27119) product lists get different
     * classes: BasicDocumentProductListWithMultiplicationExtension and
     * BasicDocumentProductListWithoutMultiplicationExtension.
     */
    private static final int BasicDocumentProductMultiplicityListIdentifier = 26713;
    private static final int BasicDocumentProductWithoutMultiplicityListIdentifier = 27119;
    /**
     * Builds AmountBasicDocumentWizardExtension. AmoundDocumentWizardIdentifier (36646) is a
     * different id and builds AmountDocumentWizardExtension from the amountdocument package.
     */
    private static final int AmountBasicDocumentWizardExtensionIdentifier = 27075;
    /**
     * Selected-items menu for the multiplicity list, mapped to
     * DocumentProductMultiplicityListSelectedItemsMenuExtension.
     */
    private static final int DocumentProductMultiplicityListSelectedItemsMenuIdentifier = 27090;
    /**
     * Counterpart of 27090, mapped to
     * DocumentProductWithoutMultiplicityListSelectedItemsMenuExtension.
     */
    private static final int DocumentProductListSelectedItemsMenuIdentifier = 27165;
    /**
     * The three scope-summary menu ids (113125, 113202, 113212) fall through with
     * BasicDocumentProductListSelectedItemsMenuIdentifier (2760) into one case, so all four menus
     * get BasicDocumentMenuItemExtension.
     */
    private static final int BasicDocumentProductListScopeSummaryMenuIdentifier = 113125;
    private static final int BasicDocumentProductListWithoutMultiplicationScopeSummaryMenuIdentifier = 113202;
    private static final int BasicDocumentProductListWithMultiplicationScopeSummaryMenuIdentifier = 113212;
    private static final int AmoundDocumentWizardIdentifier = 36646;

	/* Task generated with survey. */
	private static final int TaskGeneratedWithSurveyListIdentifier = 54899;

    /* Calendar. */
    private static final int CalendarIdentifier = 1953;
    
    /* Basic Document Pre header. */
    private static final int PanelForProductCatalogIdentifier = 2553;
    /**
     * Builds BasicDocumentPreHeaderMainPanelExtension. PanelForProductCatalogIdentifier (2553) in
     * this group builds BasicDocumentPreHeaderWizardStepExtension instead.
     */
    private static final int BasicDocumentPreHeaderMainPanelIdentifier = 26726;
    
    /* Quantity Document. */
    private static final int BasicDocumentProductListSelectedItemsMenuIdentifier = 2760;
    /**
     * Joins QuantityDocumentProductListInPromotionMenuIdentifier (60105) in one group that builds
     * BasicDocumentInPromotionMenuItemExtension.
     */
    private static final int BasicDocumentProductListInPromotionMenuIdentifier = 6743;
    /**
     * Public. In create it falls through with GiftBenefitsListIdentifier (6369) and
     * GrantedGiftBenefitsListInDocumentSummaryIdentifier (51996) to
     * SalesPromotionProductListExtension.
     */
    public static final int PromotedProductListIdentifier = 6597;
    /**
     * Shares BasicDocumentPromotionSetListExtension with
     * QuantityDocumentPromotionSetListIdentifier (60614).
     */
    private static final int PromotionSetListIdentifier = 6718;
    private static final int QuantityDocumentPromotionSetListIdentifier = 60614;
    private static final int QuantityDocumentProductListInPromotionMenuIdentifier = 60105;
    
    /* Generic Report */
    private static final int GenericReportListIdentifier = 26184;
    
    /* HTML choice list. */
	private static final int HTMLChoiceListIdentifier = 108095;
    
    /* Settlement document */
    private static final int SettlementDocumentPositionReviewListIdentifier = 876;

    /* SelectPartyRoleForRelationship. */
    private static final int SelectPartyRoleForRelationshipListIdentifier = 2788;
    /**
     * Original id for RelationListAddMenuExtension. The other two relation ids split across the
     * switches: 2788 is matched by original id and 1053 by definition id.
     */
    private static final int RelationListAddMenuIdentifier = 14515;
    /**
     * Matched in the definition switch. Any component built from definition 1053 gets
     * SelectPartyRoleTypeForRelationExtension, unless its original id also matches a case in the
     * second switch.
     */
    private static final int SelectPartyRoleTypeForRelationDefinitionIdentier = 1053;

    /* Motivation incentive.*/
    private static final int IncentiveRankingListViewIdentifier = 1449;

    /* Target ranking list.*/
    private static final int TargetRankingListViewIdentifier = 1458;

    /* Incentive component ranking list.*/
    private static final int IncentiveComponentRankingListViewIdentifier = 1451;
    /**
     * Original id for IncentiveComponentListContainerExtension. The 1449 and 1451 above are
     * definition ids that share IncentiveRankingListViewExtension.
     */
    private static final int IncentiveComponentListContainerIdentifier = 102604;

    /* Communication form. */
    private static final int CommunicationWizardDialogIdentifier = 3057;
    /**
     * Adjacent to the dialog id 3057 but mapped to a different class: 3057 builds
     * CommunicationEmployeeDialogBoxExtension, and 3058 builds CommunicationWizardExtension.
     */
    private static final int CommunicationWizardIdentifier = 3058;
    /**
     * Execution wizard (3083) and review (3084) each get their own class in the original-id
     * switch.
     */
    private static final int CommunicationExecutionWizardIdentifier = 3083;
    private static final int CommunicationReviewIdentifier = 3084;
    private static final int CommunicationDatePlannedIdentifier = 3174;
    /**
     * Start button for reviews. The historical variant 92018 builds a separate
     * CommunicationHistoricalReviewStartButtonExtension.
     */
    private static final int CommunicationReviewStartButtonIdentifier = 3275;
    private static final int CommunicationHistoricalReviewStartButtonIdentifier = 92018;
    /**
     * Single and multiple communication wizards use different choice-list classes: 3062 builds
     * PartyRoleChoiceListInCommunicationWizardExtension, and 15855 builds
     * PartyRoleChoiceListInMultipleCommunicationWizardExtension.
     */
    private static final int PartyRoleChoiceListInCommunicationWizardIdentifier = 3062;
    private static final int PartyRoleChoiceListInMultipleCommunicationWizardIdentifier = 15855;
    /* Context action list. */
	private static final int CommunicationContextActionList = 6821;
    /* Communication execution element list. */
    private static final int CommunicationExecutionStepElementListIdentifier = 3569;
    /**
     * The add-document (3588) and add-task (3759) lists fall through with 3569, so all three share
     * CommunicationExecutionElementListExtension.
     */
    private static final int CommunicationExecutionStepElementListAddDocumentIdentifier = 3588;
    private static final int CommunicationExecutionStepElementListAddCRMTaskIdentifier = 3759;
    /* Communication execution close type list context list. */
    private static final int CommunicationExecutionCloseTypeListIdentifier = 146850;
    /* Communication hour change panel. */
    private static final int CommunicationHourChangePanelIdentifier = 91348;

    /* Employee list. */
    private static final int EmployeeListIdentifier = 41640;

    /* Messages. */
    private static final int MessageTabPageIdentifier = 43729;
    /**
     * Builds MessageDetailsExtension. The constant name and the class name differ, so trace it by
     * the case label.
     */
    private static final int UserActivityTimeLogIdentifier = 43728;

    /*  RAO. */
    private static final int RAOFilterViewDefinitionIdentifier = 1092;
    /**
     * Original id for RAOAspectListExtension. RAOFilterViewDefinitionIdentifier above is matched
     * by definition id instead.
     */
    private static final int RAOAspectList = 69740;
    
    /* Task list. */
    private static final int CRMTaskCreatorEmployeeListIdentifier = 1374;
    
    /* Applicaton settings list. */
    private static final int ApplicationSettingsListDefinitionIdentifier = 1348;
    
    /* Aspect definition user configuration. */
    private static final int AspectDefinitionUserConfigurationListDefinitionIdentifier = 1349;

    /* Party role additional action menu item. */
    private static final int PartyRoleAdditionalActionMenuItemIdentifier = 71552;

    /* Logged user activities list. */
    private static final int LoggedUserActivitiesListIdentifier = 41606;

    /* Go to step buttons. */
    private static final int GoToStepButtonExtensionIdentifier = 73226;
    /**
     * Shares GoToStepButtonExtension with 73226 through one fall-through group.
     */
    private static final int GoToStepUnblockedButtonExtensionIdentifier = 73628;

    /* Consumer promotions extension. */
	private static final int ConsumerPromotionListIdentifier = 117218;
	/**
	 * Falls through with SalesPromotionListInPartyRoleCardIdentifier (77989) into
	 * PromotionListExtension from the promotions package.
	 */
	private static final int SalesPromotionListIdentifier = 117207;
	/**
	 * Together with 117362 below, routed to ConsumerPromotionForPartyListExtension.
	 */
	private static final int ConsumerPromotionForPartyListIdentifier = 9835;
	private static final int ConsumerPromotionForPartyListNewIdentifier = 117362;
	/**
	 * Builds OfferPresentationProductListExtension. The filter for the same list has its own id,
	 * 50322, and its own class.
	 */
	private static final int OfferPresentationProductListIdentifier = 44283;
	/**
	 * Original id mapped to OfferPresentationReviewButtonDialogExtension.
	 */
	private static final int OfferPresentationReviewButtonIdentifier = 73662;
	/**
	 * Builds ConsumerPromotionProductListExtension, a class name that does not echo the constant.
	 */
	private static final int ConsumerPromotionObjectListIdentifier = 9672;
	private static final int ConsumerPromotionWizardIdentifier = 9506;
	/**
	 * Original id for ConsumerPromotionActivitiesListExtension. The in-realization activities list
	 * (9928) uses ConsumerPromotionActivitiesInRealizationExtension.
	 */
	private static final int ConsumerPromotionActivitiesListIdentifier = 9732;
	/**
	 * Builds ConsumerPromotionCardHeaderExtension from the promotions package.
	 */
	private static final int ConsumerPromotionCardHeaderIdentifier = 9836;
	/**
	 * Falls through with SuggestedPromotionsListIdentifier (31116), so both build
	 * SuggestedPromotionsListExtension.
	 */
	private static final int CloseToBeRealizedListIdentifier = 40577;
	private static final int ConsumerPromotionObjectValidationPanelIdentifier = 9939;
	private static final int ConsumerPromotionDetailsListId = 10383;
	/**
	 * Sales (7383) and consumer (8774) promotion galleries map to separate gallery extensions.
	 */
	private static final int SalesPromotionGalleryIdentifier = 7383;
	private static final int ConsumerPromotionGalleryIdentifier = 8774;
	private static final int ConsumerPromotionRealizationAttrListControlIdentifier = 9851;
    /**
     * Builds ConsumerPromotionObjectInRealizationList. That class lacks the Extension suffix but
     * is still assigned as an IComponentCustomExtension.
     */
    private static final int ConsumerPromotionObjectInRealizationListIdentifier = 9927;
    /**
     * The card id builds ConsumerPromotionObjectInRealizationDeleteButton.
     */
    private static final int ConsumerPromotionObjectInRealizationCardIdentifier = 9984;
    private static final int ConsumerPromotionMultiRoleCheckBoxIdentifier = 102581;
    /**
     * Realization wizard (52845) and activity wizard (9950) each have their own wizard extension.
     */
    private static final int ConsumerPromotionRealizationWizardIdentifier = 52845;
    private static final int ConsumerPromotionActivityWizardIdentifier = 9950;
    private static final int LocalConsumerPromotionTypeListIdentifier = 30342;
    private static final int ConsumerPromotionAcitivitiesInRealizationListIdentifier = 9928;
    /**
     * Role main component (102688) and role-in-realization list (102689) map to
     * ConsumerPromotionRoleMainComponentExtension and
     * ConsumerPromotionRoleInRealizationListExtension respectively.
     */
    private static final int ConsumerPromotionRoleMainComponentIdentifier = 102688;
    private static final int ConsumerPromotionRoleInRealizationListExtensionIdentifier = 102689;

    /* Suggested promotions extension. */
	private static final int SuggestedPromotionsListIdentifier = 31116;
	
    /* Survey list identifier. */
    private static final int SurveyListIdentifier  = 87629;
    /**
     * Builds SurveyHeaderWizardExtension. The survey list id above (87629) builds
     * SurveyListIdentifierControlExtension instead.
     */
    private static final int SurveyWizardIdentifier  = 29460;

    /* Survey definition list identifier. */
    private static final int SurveyDefinitionListIdentifier  = 87411;

    /* Product instance card. */
    private static final int ProductInstanceCardMenuButtonIdentifier = 111744;

    /* Available documents list. */
    private static final int AvailabilityDocumentPositionListIdentifier = 19594;

    /* Availability document. */
    private static final int AvailabilityDocumentCheckBoxPanelIdentifier = 4927;
    /**
     * First of three ids (4929, 25928, 44767) that fall through to
     * AvailabilityCheckControlExtension, so the tristate buttons and the checkable text box share
     * one class.
     */
    private static final int AvailabilityCheckDocumentTristateButtonIdentifier = 4929;
    private static final int OrderDocumentTristateButtonIdentifier = 25928;
    private static final int OrderDocumentCheckableTextBoxIdentifier = 44767;
    /**
     * Builds AvailabilityDocumentSerialNumberExtension. The basic document serial-number ids 38702
     * and 38744 share BasicDocumentSerialNumberExtension instead.
     */
    private static final int AvailabilityCheckDocumentSerialNumberIdentifier = 38774;
    /**
     * Current and old product-list ids (28757, 4826) share
     * AvailabilityDocumentProductListExtension.
     */
    private static final int AvailabilityDocumentProductListIdentifier = 28757;
    private static final int OldAvailabilityDocumentProductListIdentifier = 4826;
    /**
     * Original id mapped to AvailabilityDocumentMenuItemExtension.
     */
    private static final int AvailabilityDocumentProductListSelectedItemsMenuIdentifier = 4843;
    /**
     * This id and the next two are among the four step ids that create sends to the shared
     * DocumentProductListStepExtension.
     */
    private static final int AvailabilityDocumentProductListStepIdentifier = 4825;
    private static final int NewDocumentProductListStepIdentifier = 27077;
    private static final int NewAvailabilityDocumentProductListStepIdentifier = 28746;
    /**
     * Builds NewAvailabilityDocumentWizardExtension. The 4812 below builds
     * AvailabilityDocumentWizardExtension.
     */
    private static final int NewAvailabilityDocumentWizardExtensionIdentifier = 28744;
    /**
     * Shares ProductStoryMainPanelExtension with BasicDocumentProductStoryMainPanelIdentifier
     * (39885).
     */
    private static final int AvailabilityCheckDocumentProductStoryMainPanelIdentifier = 39565;
    /**
     * Original id mapped to AvailabilityCheckDocumentSummaryStepExtension.
     */
    private static final int AvailabilityDocumentSummaryStepIdentifier = 28748;
    /**
     * Original id mapped to AvailabilityDocumentProductListWithMultiplicationExtension.
     */
    private static final int AvailabilityDocumentProductListWithtMultiplicationIdentifier = 28376;
    /**
     * The selected-items menu with multiplication (28378) and its scope-summary menu (113186)
     * share AvailabilityDocumentWithMultiplicationMenuItemExtension.
     */
    private static final int AvailabilityDocumentProductListWithMultiplicationSelectedItemsMenuIdentifier = 28378;
    /**
     * Without multiplication, 28759 and 113176 share
     * AvailabilityDocumentWithoutMultiplicationMenuItemExtension.
     */
    private static final int AvailabilityDocumentProductListWithoutMultiplicationSelectedItemsMenuIdentifier = 28759;
    private static final int AvailabilityDocumentSummaryIdentifier = 4841;
    private static final int AvailabilityDocumentWizardExtensionIdentifier = 4812;
    private static final int AvailabilityDocumentProductListWithoutMultiplicationScopeSummaryMenuIdentifier = 113176;
    private static final int AvailabilityDocumentProductListWithMultiplicationScopeSummaryMenuIdentifier = 113186;

    /* Nearby clients map. */
    private static final int NearbyClientsMapControlIdentifier = 7086;
    /**
     * Map control (7086), map (65791) and point details dialog (65249) each build a different
     * class from the nearbyclients package.
     */
    private static final int NearbyClientsMapIdentifier = 65791;
    private static final int PointOnMapDetailsDialogIdentifier = 65249;

    /* Communication goal list. */
    private static final int CommunicationGoalListIdentifier = 11177;
    /**
     * Goal list (11177) and goal wizard (11370) map to CommunicationGoalListExtension and
     * CommunicationGoalWizardExtension.
     */
    private static final int CommunicationGoalWizardIdentifier = 11370;
    
    /* Communication summary Audit. */
    private static final int CommunicationAuditStepSwitcherIdentifier = 73100;
    /**
     * Builds CreateAuditCommunicationsWizardExtension. The step switcher above builds
     * CommunicationAuditStepSwitcherExtension.
     */
    private static final int CreateAuditCommunicationsWizardIdentifier = 57909;

    /* Products story box. */
    private static final int BasicDocumentProductStoryMainPanelIdentifier = 39885;

    /* Communication summary. */
    private static final int CommunicationSummaryTabControlIdentifier = 76091;

    /* Communication summary all targets activity. */
    private static final int CommunicationSummaryAllTargetsListIdentifier = 95640;

    /* Budget log. */
    private static final int BudgetLogListIdentifier = 64775;

    /* Budget value label. */
    private static final int BudgetValueLabelIdentifier = 37869;

    /* Product scope details list. */
    private static final int DocumentProductScopeDetailsListIdentifier = 45880;

    /* Product details in document summarizing dialog. */
    private static final int DocumentProductScopeDetailsIdentifier = 46159;

    /**
     * Builds BottomButtonsInDocumentSummarizingDialogExtension from the
     * summarizingdialogindocument package.
     */
    private static final int BottomButtonsInDocumentSummarizingDialogIdentifier = 46424;
    /**
     * Original id mapped to SignatureDialogValidationPanelExtension.
     */
    private static final int SignatureDialogValidationPanelIdentifier = 54842;

    /* Granted gift benefits. */
    private static final int GrantedGiftBenefitsListIdentifier = 6849;
    /**
     * This id is grouped with granted gift benefits here, but in create it falls through to
     * SalesPromotionProductListExtension with 6369 and 6597, not to
     * GrantedGiftBenefitsListExtension.
     */
    private static final int GrantedGiftBenefitsListInDocumentSummaryIdentifier = 51996;
    /**
     * Original id mapped to GrantedGiftBenefitsValidationPanelExtension.
     */
    private static final int GrantedGiftBenefitsValidationPanelIdentifier = 55957;

    /* Report panel with column list.*/
    private static final int ReportMainPanelIdentifier = 48745;

    /**
     * Original id mapped to DocumentHeaderAttributeDialogValidationPanelExtension.
     */
    private static final int DocumentHeaderAttributeDialogValidationPanelIdentifier = 76376;

    /**
     * Public, so outside code can use the same number. create maps it to
     * ShoppingCartElementsListExtension.
     */
    public static final int ShoppingCartElementsListIdentifier = 119083;

    /* Element list filtering button. */
    private static final int ElementListFilteringButtonIdentifier = 4932;

    /* Inventory entry list. */
    private static final int InventoryEntryListIdentifier = 16998;

    /* Inventory value label. */
    private static final int InventoryValueLabelIdentifier = 47488;

    /* Settlement document wizard. */
    private static final int SettlementDocumentWizardIdentifier = 46764;
    /**
     * The wizard (46764), position step (46766) and position list (46920) each build their own
     * settlement class. The settlement review list is matched by definition id (876) instead.
     */
    private static final int SettlementDocumentPositionStepIdentifier = 46766;
    private static final int SettlementDocumentPositionListIdentifier = 46920;

    /* Document status button on document card. */
    private static final int StatusButtonOnDocumentCardExtensionIdentifier = 121980;

    /* Price reduction document. */
    private static final int PriceReductionDocumentWizardIdentifier = 34825;
    /**
     * Unlike the rest of this group, this id is matched in the definition switch. Every component
     * built from definition 730 gets PriceReductionDocumentProductListExtension, unless its
     * original id matches in the second switch.
     */
    private static final int PriceReductionDocumentProductListIdentifier = 730;
    private static final int PriceReductionDocumentProductListStepIdentifier = 34858;
    /**
     * With (35179) and without (36130) multiplication, the selected-lines menus build separate
     * classes from the pricereductiondocument package.
     */
    private static final int PriceReductionDocumentSelectedLinesMenuItemsWithMultiplicationIdentifier = 35179;
    private static final int PriceReductionDocumentSelectedLinesMenuItemsWithoutMultiplicationIdentifier = 36130;
    /**
     * Original id mapped to PriceReductionQuantityLabelExtension.
     */
    private static final int PriceReductionDocumentQuantityLabel = 35480;
    /**
     * Original id mapped to PriceReductionDocumentPositionListExtension.
     */
    private static final int PriceReductionDocumentPositionListIdentifier = 36133;

    /**
     * Original id mapped to MenuEditDocumentOnDocumentCardExtension.
     */
    private static final int MenuEditDocumentOnDocumentCardIdentifier = 56507;

    /* Historical photos. */
    private static final int HistoricalPhotoListShowOnMapMenuItemIdentifier = 93008;
    /**
     * Original id mapped to HistoricalPhotoContextBarExtension.
     */
    private static final int HistoricalPhotoContextButtonIdentifier = 92095;
    /**
     * The client-targets and historical-photo show-on-map items both fall through to
     * PartyRoleListShowOnMapMenuItemExtension, as do the four party-role ids and the planner id.
     */
    private static final int ClientTargetsListShowOnMapMenuItemIdentifier = 91882;
    /**
     * Original id mapped to HistoricalPhotoListExtension.
     */
    private static final int HistoricalPhotoListIdentifier = 91638;

    /*PartyRole list extension. */
    private static final int PartyRoleListShowOnMapMenuItemIdentifier = 76524;
    /**
     * These three join 76524, 87619, 91882 and 93008 in one seven-label group in the original-id
     * switch.
     */
    private static final int PartyRoleOrganizationListShowOnMapMenuItemIdentifier = 76592;
    private static final int PartyRoleInRelationListShowOnMapMenuItemIdentifier = 76643;
    private static final int PartyRoleOrganizationInRelationListShowOnMapMenuItemIdentifier = 76644;

    /**
     * Shares BasicDocumentHeaderStepExtenstion with DocumentHeaderStepIdentifier (2654).
     */
    private static final int  NewDocumentHeaderIdentifier =  27078;
    /**
     * Original id mapped to DocumentSaveActionTypeListExtension.
     */
    private static final int DocumentSaveActionTypeListIdentifier = 67376;

    /**
     * Builds SupplierChoiceListExtension. PanelSupplierChoiceListIdentifier (80331) builds
     * SectionSupplierChoiceListExtension instead.
     */
    private static final int SupplierChoiceListIdentifier = 80507;

    /**
     * Two KPI list ids (74563, 77980) share FirstKPIListExtension through one group.
     */
    private static final int FirstKPIListIdentifier = 74563;
    private static final int FirstKPIListIdentifier2 = 77980;
    private static final int ProductScopeKPIRemarksPanelIdentifier = 75019;
    /**
     * Original id mapped to KPICardProductCardMenu.
     */
    private static final int KPICardProductCardMenuIdentifier = 75077;
    /**
     * Original id mapped to ProductScopeObjectPropertiesListExtension.
     */
    private static final int ProductScopeObjectPropertiesListIdentifier = 49482;
    
    /**
     * Joins the promoted-product group, so it builds SalesPromotionProductListExtension.
     */
    private static final int GiftBenefitsListIdentifier = 6369;

    /**
     * Split step (102167) and split table (101296) map to DocumentSplitStepExtension and
     * DocumentSplitTableExtension.
     */
    private static final int DocumentSplitStepIdentifier = 102167;
    private static final int DocumentSplitTableIdentifier = 101296;

    /**
     * Shares BasicDocumentSerialNumberExtension with BasicDocumentAmountSerialNumberIdentifier
     * (38744).
     */
    private static final int BasicDocumentSerialNumberIdentifier = 38702;

    /**
     * Original id mapped to UnrealizedMandatoryTaskListExtension.
     */
    private static final int UnrealizedMandatoryTaskListIdentifier = 5373;

    private static final int PanelSupplierChoiceListIdentifier = 80331;

    /**
     * Builds HTMLListForEntityExtension. The HTML choice list (108095) builds
     * SendAllContainerDataOnClickComponentExtension instead.
     */
    private static final int HTMLListForEntityIdentifier = 111303;

	/**
	 * Original id mapped to BudgetListMultiRowListExtension.
	 */
	private static final int BudgetListMultiRowListIdentifier = 37787;

    /**
     * Original id mapped to ChooseMultipliProductControlExtension.
     */
    private static final int ChooseMultipliProductIdentifier = 85803;

    /**
     * This is an int id, not a class. Despite the Extension suffix, it is one of the seven labels
     * that build PartyRoleListShowOnMapMenuItemExtension.
     */
    private static final int PlannerShowOnMapMenuItemExtension = 87619;

    /**
     * Original id mapped to BudgetTypeChoiceListExtension.
     */
    private static final int BudgetTypeChoiceListIdentifier = 82066;

    /**
     * Original id mapped to ConsumerPromotionObjectCardProductCardButtonExtension.
     */
    private static final int ProductCardButtonIdentifier = 107011;

	/**
	 * Original id mapped to ConsumerInformationBudgetButtonExtension.
	 */
	private static final int ConsumerInformationBudgetButtonIdentifier = 37819;
    /**
     * Original id mapped to OfferPresentationProductListFilterExtension.
     */
    private static final int OfferPresentationProductListFilterIdentifier = 50322;
    
    /**
     * Original id mapped to AlertListExtension.
     */
    private static final int AlertListIdentifier = 79627;
    
    /**
     * The survey-related ids 29468, 29469, 29470, 29472 and 51723 each map to their own class.
     * This one builds PreHeaderSurveyPanelExtension.
     */
    private static final int PreHeaderSurveyPanelIdentifier = 29470;
    private static final int SurveyExecutionLevelComboBoxId = 51723;
    private static final int SurveyHeaderComboBoxId = 29468;
    private static final int PartyRoleForSurveyComboBoxId = 29472;
    private static final int SurveyHeaderWizardStepIdentifier = 29469;
    /**
     * Original id mapped to CarEventWizardExtension.
     */
    private static final int CarEventWizardIdentifier = 29675;
    
    private static final int BasicDocumentAmountSerialNumberIdentifier = 38744;

	/**
	 * Original id mapped to BasicDocumentLineDetailUnitIdLabelExtension.
	 */
	private static final int BasicDocumentLineDetailUnitIdLabelIdentifier = 2581;

	/**
	 * Original id mapped to TargetOfferPresentationListExtension.
	 */
	private static final int TargetOfferPresentationListIdentifier = 96022;

    /**
     * Original id for DashboardExtension. Like every label in the second switch, it replaces any
     * extension the definition switch chose.
     */
    private static final int DashboardMainComponentIdentifier = 398;

    /**
     * Original id mapped to PrintContainerListExtension.
     */
    private static final int PrintContainerListIdentifier = 73113;

    /**
     * Original id mapped to TargetThisDayTabPageExtension.
     */
    private static final int TargetThisDayTabPageIdentifier = 95990;

    /**
     * Shares PromotionListExtension with SalesPromotionListIdentifier (117207).
     */
    private static final int SalesPromotionListInPartyRoleCardIdentifier = 77989;

    /**
     * An int id despite the class-like name. It builds
     * GroupMarkerPartyRolesMultichoiceDialogExtension.
     */
    private static final int GroupMarkerPartyRolesMultichoiceDialog = 113587;

    /**
     * Public, like the 573 below. Both fall through to TargetRealizationRankingButtonExtension.
     */
    public static final int TargetRealizationRankingButtonComponentIdentifier = 103814;
    public static final int TargeKPItRealizationRankingButtonComponentIdentifier = 105496;
	/**
	 * Matched by original id and mapped to DocumentDefinitionListExtension.
	 */
	private static final int DocumentDefinitionListIdentifier = 2613;
	/**
	 * Original id mapped to UserHouseGeolocalizationButtonExtension.
	 */
	private static final int HouseGeolocalizationButtonIdentifier = 65616;

    /**
     * Builds the extension for one component in two passes: a switch on getDefinitionId, then a
     * switch on getOriginalId whose match overwrites the first result. For example, a component
     * with definition id 15 and original id 1720 first gets a PartyRoleListDefinitionExtension,
     * which is then replaced by a PartyRoleCardExtension. With definition 208 and an unlisted
     * original id, the DocumentListExtension survives. With neither id listed, the result is null.
     * Exceptions from an extension constructor propagate through the throws clause, and the debug
     * check below may throw LibraryException.
     */
    @Override
    public IComponentCustomExtension create(IComponent component)
        throws Exception
    {
        // Stays null when neither switch matches. A null result is returned as is and skips the
        // debug type check.
        IComponentCustomExtension customExtension = null;

        /* Extensions chosen by the component definition. */
        switch (component.getDefinitionId())
        {
            // Two definition ids, one class. The empty first label falls through to the second, so
            // definitions 15 and 23 both end here.
            case PartyRoleListDefinitionIdentifier:
            case PartyRelationListDefinitionIdentifier:
                customExtension = new PartyRoleListDefinitionExtension(component);
                break;

            case PartyContextListDefinitionIdentifier:
            case PartyContextList19DefinitionIdentifier:
                customExtension = new PartyContextListDefinitionExtension(component);
                break;

            // UserDocumentListComponentDefinitionIdentifier is public, yet it is matched here
            // against the definition id like its private neighbour 208.
            case DocumentListIdentifier:
            case UserDocumentListComponentDefinitionIdentifier:
                customExtension = new DocumentListExtension(component);
                break;

            case DocumentPartyRoleListView:
	            customExtension = new DocumentPartyRoleListViewExtension(component);
                break;

            case DocumentStatusListDefinitionIdentifier:
                customExtension = new DocumentStatusListDefinitionExtension(component);
                break;

	        case ActionSchemaFilterDefinitionIdentifier:
	            customExtension = new ActionSchemaFilterDefinitionExtension(component);
                break;

            case DocumentPartyRoleSummaryListView:
                customExtension = new DocumentPartyRoleSummaryListViewExtension(component);
                break;

            // A price-reduction id in the definition switch. A component with definition 730 keeps
            // PriceReductionDocumentProductListExtension only if its original id is not listed in
            // the second switch.
            case PriceReductionDocumentProductListIdentifier:
                customExtension = new PriceReductionDocumentProductListExtension(component);
                break;

            case SettlementDocumentPositionReviewListIdentifier:
                customExtension = new SettlementDocumentPositionReviewListExtension(component);
                break;

            case AvailableDocumentTypesToGenerateListComponentDefinitionIdentifier:
                customExtension = new AvailableDocumentTypesToGenerateListExtension(component);
                break;

	        case SelectPartyRoleTypeForRelationDefinitionIdentier:
	            customExtension = new SelectPartyRoleTypeForRelationExtension(component);
                break;

            case RAOFilterViewDefinitionIdentifier:
                customExtension = new RAOFilterViewExtension(component);
                break;

            case ApplicationSettingsListDefinitionIdentifier:
                customExtension = new ApplicationSettingsListExtension(component);
                break;

            case AspectDefinitionUserConfigurationListDefinitionIdentifier:
                customExtension = new AspectDefinitionUserConfigurationListExtension(component);
                break;

            case IncentiveRankingListViewIdentifier:
            case IncentiveComponentRankingListViewIdentifier:
	            customExtension = new IncentiveRankingListViewExtension(component);
                break;

            case TargetRankingListViewIdentifier:
	            customExtension = new TargetRankingListViewExtension(component);
                break;
        }

        /* Extensions chosen by the component itself; these replace a definition extension. */
        switch (component.getOriginalId())
        {
            // From here on, a match overwrites customExtension. Any object built by the definition
            // switch has already been constructed, so its constructor has run, and the object is
            // then dropped.
            case DashboardMainComponentIdentifier:
                customExtension = new DashboardExtension(component);
                break;

            case PartyRoleGeoAddressListIdentifier:
                customExtension = new PartyRoleGeoAddressListExtension(component);
                break;

            case CRMTaskCreatorEmployeeListIdentifier:
                customExtension = new CRMTaskCreatorEmployeeListExtension(component);
                break;

            // Example: definition 15 with original 1739 ends here, and PartyRoleCardExtension
            // replaces the party-role list extension built earlier.
            case PartyRolePersonCardIdentifier:
            case PartyRoleOrganizationCardIdentifier:
                customExtension = new PartyRoleCardExtension(component);
                break;

            case PersonPartyRoleInformationContainerBoxIdentifier:
            case OrganizationPartyRoleInformationContainerBoxIdentifier:
                customExtension = new PartyRoleInformationContainerBoxExtension(component);
                break;

            case CalendarIdentifier:
                customExtension = new CalendarExtension(component);
                break;

            case ProductInCatalogListIdentifier:
                customExtension = new ProductInCatalogListExtension(component);
                break;

            case ActivityTypeFilterIdentifier:
                customExtension = new ActivityTypeFilterExtension(component);
                break;

            case ActivityStatusFilterIdentifier:
                customExtension = new ActivityStatusFilterExtension(component);
                break;

            case ActivityAssignmentFilterIdentifier:
                customExtension = new ActivityAssignedFilterExtension(component);
                break;

            case BasicDocumentWizardExtensionIdentifier:
                customExtension = new BasicDocumentWizardExtension(component);
                break;

            case PanelForProductCatalogIdentifier:
                customExtension = new BasicDocumentPreHeaderWizardStepExtension(component);
                break;

            // Four step ids from the basic and availability document groups reach one class here.
            // Adding a label to this group gives another step the same extension.
            case DocumentProductListStepIdentifier:
            case AvailabilityDocumentProductListStepIdentifier:
            case NewDocumentProductListStepIdentifier:
            case NewAvailabilityDocumentProductListStepIdentifier:
                customExtension = new DocumentProductListStepExtension(component);
                break;

            case BasicDocumentProductListIdentifier:
                customExtension = new BasicDocumentProductListExtension(component);
                break;

            // Renaming the field without updating this label leaves a name that denotes only the
            // class, not an int, and the switch then fails to compile.
            case BasicDocumentPositionDetailsValidationPanelExtension:
                customExtension = new BasicDocumentPositionDetailsValidationPanelExtension(component);
                break;

            case QuantityFieldIdentifier:
                customExtension = new PositionDetailsQuantityFieldExtension(component);
                break;

            case BasicDocumentLineDetailUnitIdLabelIdentifier:
                customExtension = new BasicDocumentLineDetailUnitIdLabelExtension(component);
                break;

            case DocumentDefinitionListIdentifier:
                customExtension = new DocumentDefinitionListExtension(component);
                break;

            case DocumentHeaderStepIdentifier:
            case NewDocumentHeaderIdentifier:
                customExtension = new BasicDocumentHeaderStepExtenstion(component);
                break;

            // Four menu ids fall through to one class, so the scope-summary menus 113125, 113202
            // and 113212 get the same extension as the selected-items menu 2760.
            case BasicDocumentProductListSelectedItemsMenuIdentifier:
            case BasicDocumentProductListScopeSummaryMenuIdentifier:
            case BasicDocumentProductListWithoutMultiplicationScopeSummaryMenuIdentifier:
            case BasicDocumentProductListWithMultiplicationScopeSummaryMenuIdentifier:
                customExtension = new BasicDocumentMenuItemExtension(component);
                break;

	        case SelectPartyRoleForRelationshipListIdentifier:
		        customExtension = new SelectPartyRoleForRelationshipListExtension(component);
                break;

            case CommunicationWizardDialogIdentifier:
                customExtension = new CommunicationEmployeeDialogBoxExtension(component);
                break;

            case CommunicationWizardIdentifier:
                customExtension = new CommunicationWizardExtension(component);
                break;

            case PartyRoleChoiceListInCommunicationWizardIdentifier:
                customExtension = new PartyRoleChoiceListInCommunicationWizardExtension(component);
                break;

            case CommunicationExecutionWizardIdentifier:
                customExtension = new CommunicationExecutionWizardExtension(component);
                break;

            case CommunicationReviewIdentifier:
                customExtension = new CommunicationReviewExtension(component);
                break;

            case CommunicationDatePlannedIdentifier:
                customExtension = new CommunicationDatePlannedExtension(component);
                break;

            case CommunicationReviewStartButtonIdentifier:
                customExtension = new CommunicationReviewStartButtonExtension(component);
                break;

            case CommunicationExecutionStepElementListIdentifier:
            case CommunicationExecutionStepElementListAddDocumentIdentifier:
            case CommunicationExecutionStepElementListAddCRMTaskIdentifier:
                customExtension = new CommunicationExecutionElementListExtension(component);
                break;

            case AvailabilityDocumentWizardExtensionIdentifier:
                customExtension = new AvailabilityDocumentWizardExtension(component);
                break;

			case OldAvailabilityDocumentProductListIdentifier:
			case AvailabilityDocumentProductListIdentifier:
                customExtension = new AvailabilityDocumentProductListExtension(component);
                break;

            case AvailabilityDocumentProductListSelectedItemsMenuIdentifier:
                customExtension = new AvailabilityDocumentMenuItemExtension(component);
                break;

            case AvailabilityDocumentCheckBoxPanelIdentifier:
                customExtension = new AvailabilityCheckDocumentLinePanelCheckBoxExtension(component);
                break;

            case AvailabilityCheckDocumentTristateButtonIdentifier:
            case OrderDocumentTristateButtonIdentifier:
            case OrderDocumentCheckableTextBoxIdentifier:
                customExtension = new AvailabilityCheckControlExtension(component);
                break;

            case ElementListFilteringButtonIdentifier:
                customExtension = new ElementListFilteringButtonExtension(component);
                break;

            case UnrealizedMandatoryTaskListIdentifier:
                customExtension = new UnrealizedMandatoryTaskListExtension(component);
                break;

            case GiftBenefitsListIdentifier:
            case PromotedProductListIdentifier:
            case GrantedGiftBenefitsListInDocumentSummaryIdentifier:
                customExtension = new SalesPromotionProductListExtension(component);
                break;

            case PromotionSetListIdentifier:
            case QuantityDocumentPromotionSetListIdentifier:
                customExtension = new BasicDocumentPromotionSetListExtension(component);
                break;

            case BasicDocumentProductListInPromotionMenuIdentifier:
            case QuantityDocumentProductListInPromotionMenuIdentifier:
                customExtension = new BasicDocumentInPromotionMenuItemExtension(component);
                break;

            case CommunicationContextActionList:
                customExtension = new CommunicationContextActionListExtension(component);
                break;

            // Only 6849 reaches GrantedGiftBenefitsListExtension. The summary variant 51996 is
            // handled in the sales-promotion group above.
            case GrantedGiftBenefitsListIdentifier:
                customExtension = new GrantedGiftBenefitsListExtension(component);
                break;

            case NearbyClientsMapControlIdentifier:
                customExtension = new NearbyClientsMapControlExtension(component);
                break;

            case SalesPromotionGalleryIdentifier:
                customExtension = new SalesPromotionGalleryExtension(component);
                break;

            case ConsumerPromotionGalleryIdentifier:
                customExtension = new ConsumerPromotionGalleryExtension(component);
                break;

            case ConsumerPromotionWizardIdentifier:
                customExtension = new ConsumerPromotionWizardExtension(component);
                break;

            case ConsumerPromotionObjectListIdentifier:
                customExtension = new ConsumerPromotionProductListExtension(component);
                break;

            case ConsumerPromotionActivitiesListIdentifier:
                customExtension = new ConsumerPromotionActivitiesListExtension(component);
                break;

            case ConsumerPromotionForPartyListIdentifier:
            case ConsumerPromotionForPartyListNewIdentifier:
                customExtension = new ConsumerPromotionForPartyListExtension(component);
                break;

            case ConsumerPromotionCardHeaderIdentifier:
                customExtension = new ConsumerPromotionCardHeaderExtension(component);
                break;

            case ConsumerPromotionRealizationAttrListControlIdentifier:
                customExtension = new ConsumerPromotionRealizationAttrListControlExtension(component);
                break;

            case ConsumerPromotionObjectInRealizationListIdentifier:
                customExtension = new ConsumerPromotionObjectInRealizationList(component);
                break;

            case ConsumerPromotionAcitivitiesInRealizationListIdentifier:
                customExtension = new ConsumerPromotionActivitiesInRealizationExtension(component);
                break;

            case ConsumerPromotionObjectValidationPanelIdentifier:
                customExtension = new ConsumerPromotionObjectValidationPanelExtension(component);
                break;

            case ConsumerPromotionActivityWizardIdentifier:
                customExtension = new ConsumerPromotionActivityWizardExtension(component);
                break;

            case ConsumerPromotionObjectInRealizationCardIdentifier:
                customExtension = new ConsumerPromotionObjectInRealizationDeleteButton(component);
                break;

            case ConsumerPromotionDetailsListId:
                customExtension = new ConsumerPromotionDetailsListExtension(component);
                break;

            case CommunicationGoalListIdentifier:
                customExtension = new CommunicationGoalListExtension(component);
                break;

            case CommunicationGoalWizardIdentifier:
                customExtension = new CommunicationGoalWizardExtension(component);
                break;

            case RelationListAddMenuIdentifier:
                customExtension = new RelationListAddMenuExtension(component);
                break;

            case PartyRoleChoiceListInMultipleCommunicationWizardIdentifier:
                customExtension = new PartyRoleChoiceListInMultipleCommunicationWizardExtension(component);
                break;

	        case ActivityTypeChooseListId:
	            customExtension = new ActivityTypeChooseListExtension(component);
                break;

            case InventoryEntryListIdentifier:
                customExtension = new InventoryEntryListExtension(component);
                break;

            case DocumentCardHeaderMainPanelIdentifier:
                customExtension = new DocumentCardHeaderMainPanelExtension(component);
                break;

            case DocumentHeaderReviewPanelIdentifier:
                customExtension = new DocumentHeaderReviewPanelExtension(component);
                break;

            case DocumentCardRemarksLabelIdentifier:
                customExtension = new DocumentCardRemarksLabelExtension(component);
                break;

            case DocumentPositionListIdentifier:
                customExtension = new DocumentPositionListExtension(component);
                break;

            case AvailabilityDocumentPositionListIdentifier:
                customExtension = new AvailabilityDocumentPositionListExtension(component);
                break;

            case DocumentCardMainPanelIdentifier:
                customExtension = new DocumentCardMainPanelExtension(component);
                break;

            case GenericReportListIdentifier:
	            customExtension = new GenericReportListExtension(component);
                break;

            case BasicDocumentProductMultiplicityListIdentifier:
                customExtension = new BasicDocumentProductListWithMultiplicationExtension(component);
                break;

            case BasicDocumentPreHeaderMainPanelIdentifier:
				customExtension = new BasicDocumentPreHeaderMainPanelExtension(component);
                break;

            case AmountBasicDocumentWizardExtensionIdentifier:
                customExtension = new AmountBasicDocumentWizardExtension(component);
                break;

            case DocumentProductMultiplicityListSelectedItemsMenuIdentifier:
                customExtension = new DocumentProductMultiplicityListSelectedItemsMenuExtension(component);
                break;

            case BasicDocumentProductWithoutMultiplicityListIdentifier:
                customExtension = new BasicDocumentProductListWithoutMultiplicationExtension(component);
                break;

            case DocumentProductListSelectedItemsMenuIdentifier:
                customExtension = new DocumentProductWithoutMultiplicityListSelectedItemsMenuExtension(component);
                break;

            case AvailabilityDocumentProductListWithtMultiplicationIdentifier:
                customExtension = new AvailabilityDocumentProductListWithMultiplicationExtension(component);
                break;

            case AvailabilityDocumentProductListWithMultiplicationSelectedItemsMenuIdentifier:
            case AvailabilityDocumentProductListWithMultiplicationScopeSummaryMenuIdentifier:
                customExtension = new AvailabilityDocumentWithMultiplicationMenuItemExtension(component);
                break;

            case NewAvailabilityDocumentWizardExtensionIdentifier:
                customExtension = new NewAvailabilityDocumentWizardExtension(component);
                break;

            case AvailabilityDocumentSummaryStepIdentifier:
                customExtension = new AvailabilityCheckDocumentSummaryStepExtension(component);
                break;

            case AvailabilityDocumentProductListWithoutMultiplicationSelectedItemsMenuIdentifier:
            case AvailabilityDocumentProductListWithoutMultiplicationScopeSummaryMenuIdentifier:
                customExtension = new AvailabilityDocumentWithoutMultiplicationMenuItemExtension(component);
                break;

            case SurveyWizardIdentifier:
                customExtension = new SurveyHeaderWizardExtension(component);
                break;

            case SurveyHeaderComboBoxId:
                customExtension = new SurveyHeaderComboBoxExtension(component);
                break;

            case SurveyHeaderWizardStepIdentifier:
                customExtension = new SurveyHeaderWizardStepExtension(component);
                break;

            case PreHeaderSurveyPanelIdentifier:
                customExtension = new PreHeaderSurveyPanelExtension(component);
                break;

            case PartyRoleForSurveyComboBoxId:
                customExtension = new PartyRoleForSurveyComboBoxExtension(component);
                break;

            case CarEventWizardIdentifier:
                customExtension = new CarEventWizardExtension(component);
                break;

            case LocalConsumerPromotionTypeListIdentifier:
                customExtension = new LocalConsumerPromotionTypeListExtension(component);
                break;

            case SuggestedPromotionsListIdentifier:
            case CloseToBeRealizedListIdentifier:
                customExtension = new SuggestedPromotionsListExtension(component);
                break;

            case PriceReductionDocumentWizardIdentifier:
                customExtension = new PriceReductionDocumentWizardExtension(component);
                break;

            case PriceReductionDocumentProductListStepIdentifier:
                customExtension = new PriceReductionDocumentProductListStepExtension(component);
                break;

            case PriceReductionDocumentSelectedLinesMenuItemsWithMultiplicationIdentifier:
                customExtension = new SelectedLinesMenuItemsWithMultiplicationExtension(component);
                break;

            case PriceReductionDocumentQuantityLabel:
                customExtension = new PriceReductionQuantityLabelExtension(component);
                break;

            case PriceReductionDocumentSelectedLinesMenuItemsWithoutMultiplicationIdentifier:
                customExtension = new SelectedLinesMenuItemsWithoutMultiplicationExtension(component);
                break;

            case PriceReductionDocumentPositionListIdentifier:
                customExtension = new PriceReductionDocumentPositionListExtension(component);
                break;

            case AmoundDocumentWizardIdentifier:
	            customExtension = new AmountDocumentWizardExtension(component);
                break;

            case BudgetListMultiRowListIdentifier:
                customExtension = new BudgetListMultiRowListExtension(component);
                break;
            
            case ConsumerInformationBudgetButtonIdentifier:
                customExtension = new ConsumerInformationBudgetButtonExtension(component);
                break;

            case BudgetValueLabelIdentifier:
                customExtension = new BudgetValueLabelExtension(component);
                break;
                
            case BasicDocumentSerialNumberIdentifier:
            case BasicDocumentAmountSerialNumberIdentifier:
                customExtension = new BasicDocumentSerialNumberExtension(component);
                break;

            case AvailabilityCheckDocumentSerialNumberIdentifier:
                customExtension = new AvailabilityDocumentSerialNumberExtension(component);
                break;

            case AvailabilityCheckDocumentProductStoryMainPanelIdentifier:
            case BasicDocumentProductStoryMainPanelIdentifier:
                customExtension = new ProductStoryMainPanelExtension(component);
                break;

            case LoggedUserActivitiesListIdentifier:
                customExtension = new LoggedUserActivitiesListExtension(component);
                break;

            case EmployeeListIdentifier:
                customExtension = new EmployeeListExtension(component);
                break;

            case UserActivityTimeLogIdentifier:
                customExtension = new MessageDetailsExtension(component);
                break;

            case MessageTabPageIdentifier:
                customExtension = new MessageTabPageExtension(component);
                break;

            case OfferPresentationProductListIdentifier:
                customExtension = new OfferPresentationProductListExtension(component);
                break;

            case DocumentProductScopeDetailsListIdentifier:
                customExtension = new DocumentProductScopeDetailsListExtension(component);
                break;

            case DocumentProductScopeDetailsIdentifier:
                customExtension = new DocumentProductScopeDetailsExtension(component);
                break;

            case BottomButtonsInDocumentSummarizingDialogIdentifier:
                customExtension = new BottomButtonsInDocumentSummarizingDialogExtension(component);
                break;

            case SettlementDocumentWizardIdentifier:
                customExtension = new SettlementDocumentWizardExtension(component);
                break;

            case SettlementDocumentPositionStepIdentifier:
                customExtension = new SettlementDocumentPositionStepExtension(component);
                break;

            case SettlementDocumentPositionListIdentifier:
                customExtension = new SettlementDocumentPositionListExtension(component);
                break;

            case InventoryValueLabelIdentifier:
                customExtension = new InventoryValueLabelExtension(component);
                break;

            case ReportMainPanelIdentifier:
                customExtension = new ReportPanelWithColumnListExtension(component);
                break;

            case ProductScopeObjectPropertiesListIdentifier:
                customExtension = new ProductScopeObjectPropertiesListExtension(component);
                break;

            case OfferPresentationProductListFilterIdentifier:
                customExtension = new OfferPresentationProductListFilterExtension(component);
                break;

            case SurveyExecutionLevelComboBoxId:
                customExtension = new SurveyExecutionLevelComboBoxExtension(component);
                break;

            case ConsumerPromotionRealizationWizardIdentifier:
                customExtension = new ConsumerPromotionRealizationWizardExtension(component);
                break;

            case SignatureDialogValidationPanelIdentifier:
                customExtension = new SignatureDialogValidationPanelExtension(component);
                break;

            case TaskGeneratedWithSurveyListIdentifier:
                customExtension = new TaskGeneratedWithSurveyExtension(component);
                break;

            case GrantedGiftBenefitsValidationPanelIdentifier:
                customExtension = new GrantedGiftBenefitsValidationPanelExtension(component);
                break;

            case MenuEditDocumentOnDocumentCardIdentifier:
                customExtension = new MenuEditDocumentOnDocumentCardExtension(component);
                break;

            case CreateAuditCommunicationsWizardIdentifier:
                customExtension = new CreateAuditCommunicationsWizardExtension(component);
                break;

            case BudgetLogListIdentifier:
                customExtension = new BudgetLogListExtension(component);
                break;

            case PointOnMapDetailsDialogIdentifier:
                customExtension = new MapPointDetailsExtension(component);
                break;

            case HouseGeolocalizationButtonIdentifier:
                customExtension = new UserHouseGeolocalizationButtonExtension(component);
                break;

            case NearbyClientsMapIdentifier:
                customExtension = new NearbyClientsMapExtension(component);
                break;

            // The map list 66686 and the today list 74405 share one extension. After this point,
            // create keeps nothing that distinguishes them.
            case ActivityListForMapIdentifier:
            case ActivityListForTodayIdentifier:
                customExtension = new ActivityListForTodayExtension(component);
                break;

            case DocumentSaveActionTypeListIdentifier:
                customExtension = new DocumentSaveActionTypeListExtension(component);
                break;

            case RAOAspectList:
                customExtension = new RAOAspectListExtension(component);
                break;

            case PartyRoleAdditionalActionMenuItemIdentifier:
                customExtension = new PartyRoleAdditionalActionMenuItemExtension(component);
                break;

            case CommunicationAuditStepSwitcherIdentifier:
                customExtension = new CommunicationAuditStepSwitcherExtension(component);
                break;

            case PrintContainerListIdentifier:
                customExtension = new PrintContainerListExtension(component);
                break;

            case GoToStepButtonExtensionIdentifier:
            case GoToStepUnblockedButtonExtensionIdentifier:
                customExtension = new GoToStepButtonExtension(component);
                break;

            case OfferPresentationReviewButtonIdentifier:
                customExtension = new OfferPresentationReviewButtonDialogExtension(component);
                break;
            
            case FirstKPIListIdentifier:
            case FirstKPIListIdentifier2:
                customExtension = new FirstKPIListExtension(component);
                break;

            case ProductScopeKPIRemarksPanelIdentifier:
                customExtension = new ProductScopeKPIRemarksPanelExtension(component);
                break;

            case KPICardProductCardMenuIdentifier:
                customExtension = new KPICardProductCardMenu(component);
                break;

            case CommunicationSummaryTabControlIdentifier:
                customExtension = new CommunicationSummaryTabControlExtension(component);
                break;

            case DocumentHeaderAttributeDialogValidationPanelIdentifier:
                customExtension = new DocumentHeaderAttributeDialogValidationPanelExtension(component);
                break;

            // Seven ids, covering party-role lists, the planner, client targets and historical
            // photos, end in one show-on-map class.
            case PartyRoleListShowOnMapMenuItemIdentifier:
            case PartyRoleOrganizationListShowOnMapMenuItemIdentifier:
            case PartyRoleInRelationListShowOnMapMenuItemIdentifier:
            case PartyRoleOrganizationInRelationListShowOnMapMenuItemIdentifier:
            case PlannerShowOnMapMenuItemExtension:
            case ClientTargetsListShowOnMapMenuItemIdentifier:
            case HistoricalPhotoListShowOnMapMenuItemIdentifier:
                customExtension = new PartyRoleListShowOnMapMenuItemExtension(component);
                break;

            case SalesPromotionListInPartyRoleCardIdentifier:
            case SalesPromotionListIdentifier:
                customExtension = new PromotionListExtension(component);
                break;

            case AlertListIdentifier:
                customExtension = new AlertListExtension(component);
                break;

            case PanelSupplierChoiceListIdentifier:
                customExtension = new SectionSupplierChoiceListExtension(component);
                break;

            case SupplierChoiceListIdentifier:
                customExtension = new SupplierChoiceListExtension(component);
                break;

            case BudgetTypeChoiceListIdentifier:
                customExtension = new BudgetTypeChoiceListExtension(component);
                break;

            case ChooseMultipliProductIdentifier:
                customExtension = new ChooseMultipliProductControlExtension(component);
                break;

            case SurveyDefinitionListIdentifier:
                customExtension = new SurveyDefinitionListIdentifierControlExtension(component);
                break;

            case SurveyListIdentifier:
                customExtension = new SurveyListIdentifierControlExtension(component);
                break;

            case CommunicationHourChangePanelIdentifier:
                customExtension = new CommunicationHourChangePanelExtension(component);
                break;

            // HistoricalPhotoListExtension and HistoricalPhotoContextBarExtension have no import,
            // so Java resolves them from this class's own package, mobile.touch.component.
            case HistoricalPhotoListIdentifier:
                customExtension = new HistoricalPhotoListExtension(component);
                break;

            case CommunicationHistoricalReviewStartButtonIdentifier:
                customExtension = new CommunicationHistoricalReviewStartButtonExtension(component);
                break;

            case HistoricalPhotoContextButtonIdentifier:
                customExtension = new HistoricalPhotoContextBarExtension(component);
                break;

            case CommunicationSummaryAllTargetsListIdentifier:
                customExtension = new CommunicationSummaryAllTargetsListExtension(component);
                break;

            case TargetThisDayTabPageIdentifier:
                customExtension = new TargetThisDayTabPageExtension(component);
                break;

            case TargetOfferPresentationListIdentifier:
                customExtension = new TargetOfferPresentationListExtension(component);
                break;

            case DocumentSplitTableIdentifier:
                customExtension = new DocumentSplitTableExtension(component);
                break;

            case DocumentSplitStepIdentifier:
                customExtension = new DocumentSplitStepExtension(component);
                break;

            case IncentiveComponentListContainerIdentifier:
                customExtension = new IncentiveComponentListContainerExtension(component);
                break;

            case ConsumerPromotionRoleMainComponentIdentifier:
                customExtension = new ConsumerPromotionRoleMainComponentExtension(component);
                break;

            case ConsumerPromotionRoleInRealizationListExtensionIdentifier:
                customExtension = new ConsumerPromotionRoleInRealizationListExtension(component);
                break;

            case TargetRealizationRankingButtonComponentIdentifier:
            case TargeKPItRealizationRankingButtonComponentIdentifier:
                customExtension = new TargetRealizationRankingButtonExtension(component);
                break;

            case ProductCardButtonIdentifier:
                    customExtension = new ConsumerPromotionObjectCardProductCardButtonExtension(component);
                break;

            case HTMLChoiceListIdentifier:
                customExtension = new SendAllContainerDataOnClickComponentExtension(component);
                break;

            // HTMLListForEntityExtension has no import, so it resolves from the package
            // mobile.touch.component.
            case HTMLListForEntityIdentifier:
                customExtension = new HTMLListForEntityExtension(component);
                break;
            
            case ProductInstanceCardMenuButtonIdentifier:
                customExtension = new ProductInstanceCardMenuButtonExtension(component);
                break;

            case GroupMarkerPartyRolesMultichoiceDialog:
                customExtension = new GroupMarkerPartyRolesMultichoiceDialogExtension(component);

                break;

            case ConsumerPromotionListIdentifier:
                customExtension = new ConsumerPromotionListExtension(component);
                break;

            // ShoppingCartElementsListExtension has no import either, so it too resolves from this
            // class's package.
            case ShoppingCartElementsListIdentifier:
                customExtension = new ShoppingCartElementsListExtension(component);
                break;

            case StatusButtonOnDocumentCardExtensionIdentifier:
                customExtension = new StatusButtonOnDocumentCardExtension(component);
                break;

            // Last original-id case. A new original-id mapping belongs in this switch. A new
            // definition mapping belongs in the first switch, where a match here can still
            // override it.
            case CommunicationExecutionCloseTypeListIdentifier:
                customExtension = new CommunicationExecutionCloseTypeListExtension(component);
                break;
        }

        // Runs only when Debug.isDebug() is true and something was built. The null test matters
        // because instanceof is false for null, so without the test a null result would enter the
        // block and getClass would throw NullPointerException.
        if (Debug.isDebug() && customExtension != null && !(customExtension instanceof BaseComponentCustomExtension))
        {
            // getSimpleName gives the class name without its package, for example
            // DashboardExtension rather than mobile.touch.component.extension.DashboardExtension.
            final String customExtensionName = customExtension.getClass().getSimpleName();
            // The message joins a literal prefix, the simple name and a literal suffix that names
            // BaseComponentCustomExtension and IComponentCustomExtension. Because the throw
            // replaces the return, such an extension never reaches the caller in debug mode.
            throw new LibraryException(SpannableTextUtils.joinAsText("Klasa ", customExtensionName, " powinna rozszerzać BaseComponentCustomExtension zamiast bezpośrednio implementować IComponentCustomExtension"));
        }

        // Returns the definition-based extension, the original-id extension that replaced it, or
        // null. When Debug.isDebug() is false, no type check has been applied to the result.
        return customExtension;
    }
}
