/*
 * Maps integer entity type ids to named constants, each carrying that id, a read-only flag and one
 * Entity built from the id. Constants use either an explicit flag or the one-argument constructor,
 * which leaves the flag false. Once every constant exists, the static block fills a map keyed by
 * id. getType resolves an int through that map and falls back to Unknown for any id no constant
 * declares. getEntity returns the same Entity for a constant on every call, so other code, such as
 * GlobalDataProvider, can use it as a stable key.
 */
package mobile.touch.domain;

import zallatia.common.entity.Entity;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum EntityType 
{
	/**
	 * Negative ids are ordinary keys too, so getType(-377) returns StackElement just as positive
	 * ids resolve. The declarations are not sorted by id.
	 */
	StackElement(-377),
	ValueFromRepository(-374),
	DefaultContainerAction(-322),
	LogicalOr(-292),
	LogicalAnd(-291),
	ButtonProperties(-230),
	ElementSelection(-234),
	Replication(-228),
	ContainerProperties(-200),
	ListProperties(-197),
	NearbyClients(-196),
	Location(-195),
	AssignableEntityElementSelection(-176),
	DataRange(-171),
	Image(-169),
	EmailAddressSys(-168),
	TelecomAddressSys(-167),
	WebAddressSys(-166),
	GeographicAddressSys(-165),
	InfoForUser(-163),
	EntityElement(-151),
	ComponentColumnLayout(-139),
	ComponentColumn(-130),
	EntityElementSelection(-129),
	Period(-127),
	AppplicationUser(-123),
	Entity(-102),
	EntityField(-103),
	/**
	 * Unknown has id 0 and is also what getType falls back to. So getType(0) and getType(11), an
	 * id no constant uses, both return Unknown, and a caller cannot tell the two cases apart from
	 * the result.
	 */
	Unknown(0),
	SessionLog(1),
	AppUser(2),
	/**
	 * A second argument of true makes isReadOnly report true; constants built with one argument
	 * report false.
	 */
	OrgStructureEntry(3, true),
	OrgStructureLevel(4),
	UserRole(5),
	Permission(6),
	PermissionScopeStereotype(7),
	PermissionScope(8),
	OrgStructurePermission(9),
	PermissionLog(10),
	LoggedUser(12),
	UserCurrentApplication(13),
	UserCurrentDictionary(14),
	Attribute(15, true),
	AttributeAssignment(16, true),
	AttributeEntry(17),
	TextAttributeValue(18),
	IntegerAttributeValue(19),
	DecimalAttributeValue(20),
	BooleanAttributeValue(21),
	OneOfManyAttributeValue(22),
	ManyOfManyAttributeValue(23),
	DateTimeAttributeValue(24),
	BinaryAttributeValue(25),
	BinaryCollectionAttributeValue(26),
	AttributeValueBinary(27),
	AttributeValueType(28),
	Party(29),
	PartyType(30, true),
	RegisteredIdentifierType(31, true),
	PartyRelationshipType(32, true),
	PartyRole(33),
	PartyRoleType(34, true),
	PartyRelationDirection(35),
	PartyRelationship(36),
	PartyName(37),
	GeographicAddress(38),
	EmailAddress(40),
	TelecomAddress(41),
	WebAddress(42),
	GeographicAddressLine(43),
	OrganizationName(44),
	PersonName(45),
	AttributeValue(46),
	Coordinate(48),
	RegisteredIdentifier(53),
	TaskDefinition(54, true),
	Task(55),
	TaskPriority(56, true),
	Status(57, true),
	ActionContext(58),
	StatusWorkflowDefinition(63),
	AppUserDef(67),
	TaskLog(73),
	ProductType(75, true),
	AttributeValuePhoto(78),
	AttributeValuePhotoCollection(79),
	ProductCatalog(80, true),
	Product(82),
	SalesTaxPolicy(83, true),
	ProductCatalogEntry(84),
	Unit(85),
	ProductIdentifierType(89),
	ProductIdentifier(90, true),
	PriceList(91),
	PriceType(95),
	Currency(97, true),
	ActionDefinitionAvailability(99, true),
	ActionDefinitionSchedule(103),
	Province(105),
	Subprovince(106),
	DocumentDefinition(109, true),
	Document(114),
	BasicDocumentLine(118),
	BasicDocument(119),
	DocumentRoleType(120),
	EntityElementsByEntity(128),
	TaskContext(130),
	CommunicationContentDefinition(134),
	CommunicationStepDefinition(137, true),
	CommunicationStepElementDefinition(138, true),
	CommunicationContentType(139, true),
	CommunicationDefinition(140, true),
	TaskActivity(141),
	Communication(142),
	CommunicationExecution(143),
	CommunicationStep(144),
	CommunicationStepElement(145),
	CommunicationTask(146),
	CommunicationTaskExecution(147),
	ActivitySelection(148),
	CommunicationLack(149),
	CommunicationContentAssignment(151),
	AddressSelection(152),
	AvailabilityCheckDocumentLine(153),
	AvailabilityCheckDocument(154),
	TimePeriodType(159, true),
	TimePeriod(161, true),
	Survey(162),
	SurveyPage(163),
	SurveySection(164),
	SurveySectionEntry(165),
	SurveyDefinition(166, true),
	SurveyPageDefinition(167, true),
	SurveySectionEntryDefinition(168),
	SurveySectionDefinition(175, true),
	SurveyCustomFieldEntry(176),
	SurveySectionEntrySelectedValue(178),
	ProductSet(187),
	SalesPromotionObjectDefiniton(191),
	SalesPromotionDefinition(192, true),
	SalesPromotionConditionDefinition(197, true),
	SalesPromotionConditionThresholdDefinition(198, true),
	SalesPromotionGiftBenefit(199),
	SalesPromotionGiftBenefitDefinition(202, true),
	SalesPromotion(203),
	SalesPromotionPriceBenefit(204),
	SalesPromotionContent(205),
	SalesPromotionPriceBenefitDefinition(207, true),
	SalesPromotionConditionThreshold(208),
	ConsumerPromotionObjectCategory(219, true),
	ConsumerPromotionDefinition(220, true),
	ConsumerPromotionType(221, true),
	ConsumerPromotion(222),
	ConsumerPromotionAttribute(223),
	ConsumerPromotionAcitvityAttribute(224),
	ConsumerPromotionActivityType(225, true),
	ConsumerPromotionActivityDefinition(226, true),
	ConsumerPromotionActivity(227),
	/**
	 * Declared out of id order, with 368 among the 220s. Only the value matters to getType, but
	 * the map keeps declaration order.
	 */
	ConsumerPromotionLog(368),
	ConsumerPromotionObject(228),
	ConsumerPromotionTypeAvailableActivityType(229, true),
	ConsumerPromotionTypeObjectCategory(231, true),
	ActivityContextFilterDefinition(232),
	ActivityContextFilterContentDefinition(233),
	ActivityContextFilterRoleDefinition(234),
	SurveyDefinitionLink(235),
	CommunicationGoal(237),
	CommunicationActualGoal(239),
	CommunicationPossibleContentDefinition(240),
	SurveySectionEntryBinaryValue(247),
	AdditionalFactInstance(248),
	AdditionalFactDefinition(249, true),
	AdditionalFactDefinitionAssignment(252, true),
	SurveySectionEntryProperty(254),
	ProductScopeType(255, true),
	ProductScopeDefinition(256, true),
	ProductScope(258),
	ManyActivityDefinition(259),
	ActivityModification(261),
	ProductScopeObject(264),
	InventoryType(265, true),
	InventoryEntry(266),
	SalesAggregateDefinition(268, true),
	Algorithm(272),
	AlgorithmDefinition(273),
	Post(278, true),
	TerritorialDivision(279),
	AppParameterValue(285),
	AppParameter(292),
	ProductsAssignment(293),
	ActionSchema(300),
	ShortDateAttributeValue(302),
	TimeAttributeValue(303),
	GenericReport(304, true),
	GeolocationLog(308),
	GeolocationDefinition(309),
	GeolocationExecutionPointConfigurationElement(310),
	GPSSupport(312),
	AttributesForDocumentLineEntityId(319),
	Batch(320, true),
	CarEventType(323, true),
	CarEventStereotype(325),
	CarEvent(326),
	AttributesForInventoryState(328),
	ProductScopePresentationSet(333,true),
	DocumentPartySummary(336),
	PriceReductionDocument(358),
	PriceReductionDocumentLine(359),
	UnitMarkerDefinition(360),
	DocumentClassification(364),
	AmountDocument(365),
	DeviceInformationLog(366),
	PromotionalCampaign(367),
	BudgetType(369),
	BudgetDimensionElementDefinition(371),
	Budget(374),
	BudgetUseTriggerDefinition(375),
	BudgetLog(378),
	DocumentClassificationDefinition(380),
	DocumentClassificationDocumentDefinition(381),
	AppUserInfo(390, true),
	DistributionHistoryFactDefinition(391),
	DistributionHistoryFactType(393),
	DistributionHistoryFactDefinitionList(397),
	Inventory(398),
	InventoryEntryLog(402),
	ActivityTypeChoiceList(407),
	SalesChannel(409),
	OfferPresentationDefinition(410, true),
	OfferPresentationType(411, true),
	Message(418),
	MessageDefinition(419, true),
	UserMessageStatus(420),
	UserActivityTimeLog(425),
	TabProperties(429),
	DocumentDerivationDefinition(434),
	SettlementDocumentLine(436),
	SettlementDocument(438),
	ProductScopeObjectAttributes(449),
	ConsumerPromotionObjectAttribute(457),
	ActivityTriggerDefinition(462, true),
	Signature(464),
	SignatureDefinition(465, true),
	SignatureLackReason(466),
	SignatureCollectionDefinition(467, true),
	SignatureCollectionAssignment(468, true),
	SignatureCollection(469),
	AddressCollection(473),
	AddressCollectionItem(474),
	AddressCollectionDefinition(475, true),
	AddressCollectionItemDefinition(476, true),
	AddressCollectionAssignment(477, true),
	SalesPromotionType(529),
	/**
	 * A negative id declared among positive ones; getType(-299) still finds it, because lookup
	 * goes by value alone.
	 */
	StringConcatenation(-299),
	PlannerManager(566),
	PartyRoleOwner(569),
	PartyRoleOwnerType(565, true),
	RAOIndicatorType(567, true),
	RAOIndicatorDefinition(568, true),
	RAOIndicatorStereotype(570),
	RAODefinitionAssignment(572),
	RAOIndicatorAssignment(573),
	RAOIndicator(575),
	FilterAttributeListProperties(579),
	DocumentEvent(287),
	RAORouteOptimalization(581),
	LackActivityFilter(584),
	PrintContainer(592),
	OfferPresentationTechnicalContent(595),
	OfferPresentationTechnicalContentApplication(596),
	OfferPresentation(598),
	Threshold(604, true),
	ThresholdValue(606),
	ProductScopeObjectUnitMarker(631),
	ReminderDefinition(633),
	AlertType(635),
	AlertDefinition(636),
	AlertManager(638),
	ReminderMechanism(649),
	UnsupportedPartyRole(653),
	ProductScopeLineDetail(658),
	Gratis(663),
	Gift(664),
	SurveySectionLineDefinition(172),
	GenericReportDetail(700),
	SurveyType(705),
	Target(169),
	TargetTemplate(160, true),
	TargetCalculator(711),
	TargetManager(713),
	ActionReminderTime(716),
	AspectDefinitionUserConfiguration(720, true),
	ConsumerPromotionActivityCategory(718),
	ConsumerPromotionTypeActivityCategory(719),
	ReportDefinition(727),
	SalesPromotionPartyRoleValuationDefinition(734),
	SalesPromotionPartyRoleValuation(735),
	IncentiveSystemType(740),
	IncentiveDefinition(741, true),
	Incentive(742),
	IncentiveSystemKind(743),
	IncentiveComponentType(744),
	ConsumerPromotionRoleDefinition(747),
	IncentiveComponentDefinition(748, true),
	ConsumerPromotionRoleType(749),
	PartyRoleOwnerDefinition(750),
	ConsumerPromotionRole(753),
	ConsumerPromotionRoleAssignment(754),
	IncentiveComponent(765),
	ActivityTriggerAttributeValueDefinition(766),
	AreaAssignmentRestrictionDefinition(767),
	TargetRankingDefinition(772, true),
	TargetKind(779, true),
	AttributeValueHTMLPresentation(787),
	ProductInstanceAttribute(793),
	ProductInstance(794),
	ConsumerPromotionObjectCategoryEntity(795),
	EntityFinder(796),
	ProductScopeLine(798),
	AvailableOrgStructureLevel(811),
	DummyEntityForProductCatalogHTMLVisualization(812),
	EmergencyDispatchDocument(820),
	FileGeneratorContainer(821, true),
	ShoppingCartElement(831),
	ShoppingCart(832),
	ShoppingCartManager(833),
	CommunicationTaskRAOIndicator(839),
	RAOIndicatorCommunication(842),
	AttributeClassification(855, true),
	AttributeClassificationDefinition(857, true),
	SalesPromotionsAndContractsHTMLVisualization(876, true),
	DocumentSplitSuggestion(885),
	DocumentSplitStatusDefinition(887, true),
	AddressGeoDefinition(893, true),
	AddressGeoDefinitionElement(894, true),
	County(277, true),
	Country(274, true),
	Street(915, true),
	City(916, true);

	/**
	 * Keyed by the autoboxed int id; the LinkedHashMap keeps declaration order. If two constants
	 * ever shared an id, put would keep only the one declared later, since EnumSet.allOf iterates
	 * in declaration order.
	 */
	private static final Map<Integer, EntityType> _lookup = new LinkedHashMap<Integer, EntityType>();
		/**
		 * Enum static fields are initialized only after all constants are constructed, and this
		 * block follows the map's initializer. So when the loop runs, _lookup is non-null and
		 * every constant already holds its value.
		 */
		static
		{
			for (EntityType attr : EnumSet.allOf(EntityType.class))
	         _lookup.put(attr.getValue(), attr);
		}
	
	/**
	 * The id, used both as the map key and as the argument to new Entity. These fields are
	 * assigned only in the constructors.
	 */
	private int _value;
	private boolean _isReadOnly;
	/**
	 * Created once per constant from the same id and never replaced, so all callers of getEntity
	 * share this instance.
	 */
	private Entity _entity;
	
	/**
	 * Builds the Entity from the same value that is stored, so a constant's id and its Entity
	 * always agree.
	 */
	private EntityType(int value, boolean isReadOnly) 
	{
		this._value = value;
		this._isReadOnly = isReadOnly;
		this._entity = new Entity(value);
	}

	/**
	 * Behaves like the two-argument constructor with isReadOnly set to false.
	 */
	private EntityType(int value) 
	{
		this._value = value;
		this._isReadOnly = false;
		this._entity = new Entity(value);
	}

	/**
	 * A single map lookup; for example, getType(57) returns Status. An undeclared id yields
	 * Unknown instead of null, so this method never returns null.
	 */
	public static EntityType getType(int value) 
	{
		EntityType result = _lookup.get(value);
		
		if(result == null)
		{
			return Unknown;
		}
		else
		{
			return result;
		}
	}
	
	/**
	 * GlobalDataProvider uses PartyRole's entity both inline and through a saved local. Both refer
	 * to this same object.
	 */
	public Entity getEntity()
	{
		return this._entity;
	}

	public int getValue() 
	{
		return _value;
	}
	
	/**
	 * True only for constants declared with true as their second argument, for example Status and
	 * Currency.
	 */
	public boolean isReadOnly()
	{
		return _isReadOnly;
	}
}
