/*
 * Turns a sequence of availability group elements into SQL text that a subclass runs.
 * createDynamicQuery is called once per element: it picks the element's record type and hands it
 * to one append method, which writes into per-kind StringBuilder fragments such as _conditions,
 * _partyRoleConditions or _factConditions. State carried between calls decides whether an element
 * opens a new clause, extends the previous clause with another id, or starts a new union part.
 * That state is the previous type, group and element, plus the alias counters. Each clause is left
 * with its parentheses open, and closeLastType closes them when the type changes or a group ends.
 */
package mobile.touch.repository;

import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mobile.touch.core.AttributeData;
import mobile.touch.core.AttributeDataManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityGroupElement;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import mobile.touch.repository.task.AvailabilityType;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;

/**
 * The fragments, counters and previous-element state are instance fields, so one instance holds
 * one build's text at a time. A subclass supplies buildDynamicQuery to fold the fragments into
 * _dynamicQuery, and clearFields must run before a new build starts.
 */
abstract public class AvailabilityBaseRepository extends GenericDataDbRepository
{
    /**Entity id dla PartyRole*/
    protected static final int PartyRoleEntityId = EntityType.PartyRole.getValue();
    
    /**Entity id dla Attribute*/
    protected static final int AttributeEntityId = EntityType.Attribute.getValue();
    
    /**Entity Id dla PartyRoleType*/
    protected static final int PartyRoleTypeEntityId = EntityType.PartyRoleType.getValue();
    
    /** Last group id. */
    protected Integer _lastGroupId;
    
    /** Last record type. */
    protected AvailabilityType _lastType;
    
    /**
     * Opis ostatniego warunku dotyczącego adresacji (jaki obiekt i do którego obiektu biznesowego 
     * może być dopasowany).
     */
    protected AvailabilityGroupElement _lastAddressationInfo;
    
    /** Flaga informująca o tym czy zbudowane zostało zapytanie o komunikacje. */
    protected boolean _communicationStatusQueryAdded;
    
    /** Flaga informująca o tym czy zbudowane zostało zapytanie o Akcje promocji konsumenckich. */
    protected boolean _consumerPromotionStatusQueryAdded;
    
    /**
     * Zapytanie dla sprawdzenia co zawiera warunki czynności.
     */
    protected StringBuilder _activityConditions = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawiera warunki.
     */
    protected StringBuilder _conditions = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawiera warunki Akcji promocji konsumenckich.
     */
    protected StringBuilder _consumerPromotionConditions = new StringBuilder();
    
    /**Zapytania dla sprawdzenia co zawiera warunki dokumentów*/
    protected StringBuilder _documentConditions = new StringBuilder("");
    
    /**Cała kwerenda */
    protected StringBuilder _dynamicQuery = new StringBuilder("");
    
    /**Zapytanie dla sprawdzenia co zawiera warunki dotyczące typu faktu*/
    protected StringBuilder _factConditions = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawiera warunki wiadomości.
     */
    protected StringBuilder _messageConditions = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawierają warunki z danymi partnerami biznesowymi.
     */
    protected StringBuilder _partyRoleConditions = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawierają warunki partnerów biznesowych.
     */
    protected StringBuilder _partyRoleIdParameter = new StringBuilder("");
    
    /**
     * Zapytanie dla sprawdzenia co zawierają warunki typów partnerów biznesowych.
     */
    protected StringBuilder _partyTypeConditions = new StringBuilder("");
    
    /** Query conditions dla ProductCatalogEntry. */
    protected StringBuilder _productCatalogEntryConditions = new StringBuilder();
    
    /**Warunki dla produktów */
    protected StringBuilder _productConditions = new StringBuilder();
    
    /** Conditions dla promcji sprzedawczych.*/
    protected StringBuilder _salesPromotionConditions = new StringBuilder();
    
    /**Warunki dla ankiety */
    protected StringBuilder _surveyConditions = new StringBuilder();
    
    /** Entity id dla ConsumerPromotion */
    private static final int ConsumerPromotionEntityId = EntityType.ConsumerPromotion.getValue();
    
    /** Entity id dla ConsumerPromotionDefinition */
    private static final int ConsumerPromotionDefinitionEntityId = EntityType.ConsumerPromotionDefinition.getValue();
    
    /** Entity id dla Communication. */
    private static final int CommunicationEntityId = EntityType.Communication.getValue();
    
    /** Entity Id dla ProductScopeType. */
    protected static final int ProductScopeTypeId = EntityType.ProductScopeType.getValue();
    
    /**
     * Suffix for the cps/psl/prd aliases of each KPI join block. It is incremented before each
     * block, so the first block uses cps1, psl1 and prd1 and the next uses cps2, psl2 and prd2.
     * Only clearFields resets it, so aliases keep growing across the union parts of one build and
     * never collide.
     */
    private int _kpiAddressCounter;
    
    /** Entity id dla Document. */
    private static final int DocumentEntityId =  EntityType.Document.getValue();
    
    /** Entity id dla Message. */
    private static final int MessageEntityId = EntityType.Message.getValue();
    
    /**
     * These cached EntityType values are written into the SQL as the AttributeValue.EntityId
     * filter of the attribute joins, so each join only matches values stored for that kind of
     * record. They cover party relationships, products, product catalog entries, parties and
     * tasks.
     */
    private static final int PartyRelationshipEntityId = EntityType.PartyRelationship.getValue();
    
    private static final int ProductEntityId = EntityType.Product.getValue();
    
    private static final int ProductCatalogEntryEntityId = EntityType.ProductCatalogEntry.getValue();
    
    private static final int PartyEntityId = EntityType.Party.getValue();
    
    private static final int TaskEntityId = EntityType.Task.getValue();
    
    /**
     * Suffix for AttributeValue aliases (atv1, atv2, ...). Every attribute builder increments it
     * before writing a new join and reuses the current value for its ' or atvN' continuations, so
     * a continuation always refers to the most recent join. Only clearFields resets it, which
     * keeps aliases unique across all union parts of one build.
     */
    private int _atv;
    
    /** Date for chacking "is active" */
    protected Date _checkDate;
    
    /**
     *  User id (kiedy wywołanie odnosi się do innego niż 
     *  aktualnie zalogowany użytkownika)
     */
    protected Integer _userId;
    
    /**
     * Supplies extra join and where text. changeAddressationGroup passes both clauses to
     * buildDynamicQuery only when the group is not being built for user conditions; otherwise
     * empty strings are passed.
     */
    protected QueryHook _queryHook;
    
    /**
     * Product ids loaded by findLogicKPI. The field is null until the first KPI element, then a
     * set that lasts for the instance's life, since clearFields leaves it alone. Membership
     * decides whether a KPI filter compares KPIValue or lists ThresholdId values.
     */
    private Collection<Integer> _productWithBooleanKPIValue;
    
    /**
     * Created on the first consumer promotion attribute element, together with
     * _consumerPromotionAttributes. It is then kept, so the attribute map is loaded at most once
     * per instance.
     */
    private ConsumerPromotionTypeRepository _consumerPromotionTypeRepository;
    
    /**
     * Keyed by consumer promotion type id, which is the element's entity element id. Each set
     * lists the attribute ids that the attribute builder joins to the ConsumerPromotion row
     * instead of the definition row. A type with no entry is treated as having none.
     */
    private SparseArray<Set<Integer>> _consumerPromotionAttributes;
    
    /**
     * Maps an availability group id to a precomputed verdict for the user conditions.
     * satisfyUserCondition reads it, and a null map or an absent key counts as satisfied.
     */
    protected Map<Integer, Boolean> _auditedUserConditionsCache;
    
    /** Constructor. */
    public AvailabilityBaseRepository(RepositoryIdentity identity)
    {
        // Only passes the identity up. All fragments start empty, the counters start at zero and
        // no previous element is recorded.
        super(identity);
    }
    
    /**
     * Called from changeAddressationGroup after closeLastType has balanced the last clause and
     * before the fragments are cleared, so an implementation must read the fragments during this
     * call. Afterwards ' union ' is appended to _dynamicQuery. botHandQuery and queryHook carry
     * the QueryHook join and where clauses or empty strings, and forMobile is true on that path.
     */
    protected abstract void buildDynamicQuery(String botHandQuery, String queryHook, boolean conditionsFromUser, boolean forMobile) throws LibraryException;
    
    /**
     * Pobiera Id użytkownika.
     * @return Id użytkownika.
     */
    public Integer getUserId()
    {
		// An explicitly set id wins; otherwise the logged-in user from the application context is
		// used. The relationship and RAO builders unbox this result into an int, so it must not be
		// null when they run.
		Integer userId = _userId;
		
		if (userId == null)
		{
			userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		}
		
		return userId;
    }
    
    /**
     * Ustawia Id użytkownika.
     * @param userId Id użytkownika.
     */
    public void setUserId(Integer userId)
    {
    	// A non-null value also changes createDynamicQuery. Every element is then processed, and
    	// elements that concern the user are answered from _auditedUserConditionsCache instead of
    	// being written into SQL. Setting null falls back to the logged-in user.
    	_userId = userId;
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący wskaźników RAO partnera biznesowego.
     * @param isNewType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param entityElementId Id typu partnera biznesowego.
     * @param featureEntityElementId Id definicji wskaźnika RAO.
     */
    protected void appendAvailabiltyRAOIndicatorQuery(boolean isNewType, Integer entityElementId, Integer featureEntityElementId)
    {
		// A new RAO type opens one join and a first type/definition pair. Later RAO elements
		// either add a definition to the open in-list or start another pair in an or-chain. The
		// clause is left with three open parentheses: the outer 'and (', the pair's '(' and the
		// in-list. closeLastType closes all three with ') ) )'.
		if (isNewType)
		{
			closeLastType();
			
			// Unboxed into int here, so getUserId must return a value.
			int userId = this.getUserId();
			
			String tempDate = null;
			
			if (_checkDate != null)
			{
				 tempDate =	SqlDateFormatter.format(_checkDate);
			}
			
			// Example with user 17, no check date, type 5 and definition 7. The appended text is '
			// inner join dbo_RAOIndicator raoi on raoi.ConcernsPartyRoleId = pr.PartyRoleId and
			// (raoi.ConcernsUserId is null or raoi.ConcernsUserId = 17) and
			// date('now','localtime') between date(raoi.StartDate) and date(ifnull(raoi.EndDate,
			// date('now','localtime') )) and ( ( pr.PartyRoleTypeId = 5 and
			// raoi.RAOIndicatorDefinitionId in (7'.
			_conditions.append(" inner join dbo_RAOIndicator raoi on raoi.ConcernsPartyRoleId = pr.PartyRoleId");
			// An indicator with no ConcernsUserId applies to every user; otherwise only rows for
			// the current user pass.
			_conditions.append(" and (raoi.ConcernsUserId is null or raoi.ConcernsUserId = ");
			_conditions.append(userId); 
			_conditions.append(")");
			_conditions.append(" and");
			
			if (tempDate != null)
			{
				_conditions.append(" date('");
				_conditions.append(tempDate);
				_conditions.append("')");
			}
			else
			{
				_conditions.append(" date('now','localtime')");
			}
			
			// A null EndDate becomes the check date (or today), so an indicator without an end
			// counts as active from its StartDate up to the tested day.
			_conditions.append(" between date(raoi.StartDate) and date(ifnull(raoi.EndDate,");
			
			if (tempDate != null)
			{
				_conditions.append(" date('");
				_conditions.append(tempDate);
				_conditions.append("')");
			}
			else
			{
				_conditions.append(" date('now','localtime')");
			}
			
			_conditions.append(" ))");
			_conditions.append(" and ( ( pr.PartyRoleTypeId = ");
			_conditions.append(entityElementId);//PartyRoleTypeId
			_conditions.append(" and raoi.RAOIndicatorDefinitionId in (");
			_conditions.append(featureEntityElementId);//RaoIndicatorDefinitionId
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Another party role type closes the current in-list and pair, then ORs a new pair.
			// Continuing the example with type 6 and definition 9 appends ' ) ) or (
			// pr.PartyRoleTypeId = 6 and raoi.RAOIndicatorDefinitionId in (9'. A null previous
			// type skips this branch.
			if (tempEntityElementId != null && tempEntityElementId.compareTo(entityElementId) != 0)
			{
				_conditions.append(" ) ) or (");
				_conditions.append(" pr.PartyRoleTypeId = ");
				_conditions.append(entityElementId);//PartyRoleTypeId
				_conditions.append(" and raoi.RAOIndicatorDefinitionId in (");
				_conditions.append(featureEntityElementId);//RaoIndicatorDefinitionId
			}
			else if((tempFeatureEntityElementId != null && tempFeatureEntityElementId.compareTo(featureEntityElementId) != 0) || (tempFeatureEntityElementId == null && featureEntityElementId != null))
			{
				// Same type with another definition extends the open list: (5,7) followed by (5,8)
				// gives 'in (7, 8'. An identical pair matches neither branch and appends nothing.
				_conditions.append(", ");
				_conditions.append(featureEntityElementId);
			}
		}
    }
    
    /**
     * Metoda wywoływana prz zmianie grupy
     * @param conditionsFromUser - jeżeli true oznacza wykonywanie zapytania do warunków z użytkownikiem
     * @throws LibraryException
     */
    protected void changeAddressationGroup(boolean conditionsFromUser) throws LibraryException
    {
		// Closing first makes every fragment syntactically complete before buildDynamicQuery reads
		// it.
		this.closeLastType();
		
		String botHandQuery = "";
		String queryHook = "";
		// Hook clauses apply only when the availability itself is being built; a user-conditions
		// run passes empty strings.
		if (_queryHook != null && !conditionsFromUser)
		{
			botHandQuery = _queryHook.getJoinClause();
			queryHook = _queryHook.getWhereClause();
		}
		
		this.buildDynamicQuery(botHandQuery, queryHook, conditionsFromUser, true);
		
		// After each finished group the text ends in ' union ', ready for the next group's part.
		_dynamicQuery.append(" union ");
		
		// Only the fragments and _lastType are reset here. _atv, _kpiAddressCounter, _lastGroupId
		// and _lastAddressationInfo carry over, so aliases stay unique across union parts. Setting
		// _lastType to null makes the next element open a fresh clause, which closeLastType then
		// treats as having nothing to close.
		_conditions.setLength(0);
		_lastType = null;
		
		_partyRoleConditions.setLength(0);
		_partyTypeConditions.setLength(0);
		_documentConditions.setLength(0);
		_messageConditions.setLength(0);
		_consumerPromotionConditions.setLength(0);
		_activityConditions.setLength(0);
		_productConditions.setLength(0);
		_surveyConditions.setLength(0);
		_salesPromotionConditions.setLength(0);
		_productCatalogEntryConditions.setLength(0);
		_factConditions.setLength(0);
    }
    
	/**
     * Metoda sprawdzająca typ adresacji.
     * @param availibilityElement Element grupy dostępności.
     * @return Typ adresacji.
     */
    protected AvailabilityType checkRecordType(AvailabilityGroupElement availibilityElement)
            throws Exception
    {
    	// Protected so a subclass can map elements to another AvailabilityType. Every branching
    	// decision in createDynamicQuery comes from the value returned here.
    	return availibilityElement.getAvailabilityType();
    }
    
    /**
     * Clear fields only
     */
    protected void clearFields()
    {
		// Prepares for a new build by emptying every fragment including _dynamicQuery and dropping
		// the previous group, type and element. The lazily loaded KPI product set, the consumer
		// promotion map and the two status flags are not touched.
		_conditions.setLength(0);
		_lastType = null;
		_lastGroupId = null;
		_lastAddressationInfo = null;
		
		_partyRoleConditions.setLength(0);
		_partyTypeConditions.setLength(0);
		_documentConditions.setLength(0);
		_messageConditions.setLength(0);
		_consumerPromotionConditions.setLength(0);
		_activityConditions.setLength(0);
		_dynamicQuery.setLength(0);
		_factConditions.setLength(0);
		_productConditions.setLength(0);
		_productCatalogEntryConditions.setLength(0);
		_surveyConditions.setLength(0);
		_salesPromotionConditions.setLength(0);
		
		// Zeroing both counters restarts the aliases at atv1 and cps1/psl1/prd1 for the next
		// build.
		_atv = 0;
		_kpiAddressCounter = 0;
    }
    
    /**
     * Zamyka ostatnio dodany typ warunku w warunkach zapytania.
     */
    protected void closeLastType()
    {
		// Nothing is open before the first element, or right after changeAddressationGroup or
		// clearFields, since all three leave _lastType null.
		if (_lastType != null)
		{
			// Each case appends exactly the parentheses its builder leaves open, to the fragments
			// that builder wrote. Attribute and geo kinds open one parenthesis in their own
			// fragment and one in _conditions, so both get ' ) '. Types with no case here, such as
			// AvailabilityRelationTypeAll, leave nothing open. Adding a new builder needs a
			// matching case here, or the parentheses will not balance.
			switch (_lastType)
			{
				// Both openers leave two parentheses in _partyRoleConditions.
				// AvailabilityPartyRole leaves ' and ( pr.PartyRoleId in ( ', and
				// AvailabilityPartyRoleStatus leaves ' and ( pr.PartyRoleTypeId = t and
				// pr.StatusId in ( '.
				case AvailabilityPartyRole:
				case AvailabilityPartyRoleStatus:
				{
					_partyRoleConditions.append(" ) ) \n");
					break;
				}
				
				// The all-of-type builder leaves only ' and ( pr.PartyRoleTypeId = x' open.
				case AvailabilityPartyRoleAll:
				{
					_partyRoleConditions.append(" ) \n");
					break;
				}
				
				case AvailabilityPartyType:
				{
					_partyTypeConditions.append(" ) \n");
					break;
				}
				
				// One parenthesis is open in each fragment: the type filter in
				// _partyRoleConditions, and the value filter of the AttributeValue or AddressGeo
				// join in _conditions.
				case AvailabilityPartyRoleAttribute:
				case AvailabilityPartyRoleGeo:
				{
					_partyRoleConditions.append(" ) \n");
					_conditions.append(" ) \n");
					break;
				}
				
				case AvailabilityPartyTypeAttribute:
				case AvailabilityPartyTypeGeo:
				{
					_partyTypeConditions.append(" ) \n");
					_conditions.append(" ) \n");
					break;
				}
				
				// RelationTypeAttribute leaves only the value filter of its AttributeValue join
				// open, and Geographic only the 'and (' of its AddressGeo join.
				case AvailabilityRelationTypeAttribute:
				case AvailabilityGeographic:
				{
					_conditions.append(" ) \n");
					break;
				}
				
				// Matches the three parentheses that appendAvailabiltyRAOIndicatorQuery leaves
				// open.
				case AvailabilityPartyRoleRAO:
				{
					_conditions.append(") ) )\n");
					break;
				}
				
				// Closes the '(' that groups the five org structure comparisons.
				case AvailabilityUserOrgStructure:
				{
					_conditions.append(") \n");
					break;
				}
				
				case AvailabilityDocumentDefinition:
				{
					_documentConditions.append(") ");
					break;
				}
				case AvailabilityDocumentDefinitionAttribute:
				{
					_documentConditions.append(") \n");
					_conditions.append(") \n");
					break;
				}
				case AvailabilityConsumerPromotionDefinition:
				{
					_consumerPromotionConditions.append(") ");
					break;
				}
				// Both variants leave '( cp.ConsumerPromotionTypeId = t and
				// cp.ConsumerPromotionDefinitionId in ( ' open, which needs two closing
				// parentheses.
				case AvailabilitySelectedConsumerPromotionDefinition:
				case AvailabilitySelectedConsumerPromotionDefinitionForCentral:
				{
					_consumerPromotionConditions.append(") ) ");
					break;
				}
				case AvailabilityConsumerPromotionDefinitionAttribute:
				{
					_consumerPromotionConditions.append(") ");
					_conditions.append(") ");
					break;
				}
				case AvailabilityMessageDefinition:
				{
					_messageConditions.append(") ");
					break;
				}
				case AvailabilityMessageDefinitionAttribute:
				{
					_messageConditions.append(") ");
					_conditions.append(") ");
					break;
				}
				case AvailabilityCommunicationDefinition:
				case AvailabilityTaskDefinition:
				{
					_activityConditions.append(") ");
					break;
				}
				// Fact openers leave two parentheses open. Status facts open '( ...DefinitionId =
				// d and ...in ( ', and the communication goal opens 'exists ( ... in ('.
				case AvailabilityCommunicationGoal:
				case AvailabilityCommunicationAdditionalActivity:
				case AvailabilityDocumentStatus:
				case AvailabilityActivityStatus:
				case AvailabilityConsumerPromotionStatus:
				case AvailabilityDocumentVarianceStatus:
				{
					_factConditions.append(")) ");
					break;
				}
				case AvailabilityCommunicationDefinitionAttribute:
				case AvailabilityTaskDefinitionAttribute:
				{
					_activityConditions.append(") ");
					_conditions.append(") ");
					break;
				}
				// The product opener leaves ' and ( prd.ProductId in ( ' open.
				case AvailabilityProduct:
				{
					_productConditions.append(" ) ) ");
					break;
				}
				case AvailabilityProductAttribute:
				{
					_conditions.append(") ");
					break;
				}
				case AvailabilityProductTypeAttribute:
				{
					_conditions.append(") ");
					break;
				}
				// The catalog opener leaves only the in-list open.
				case AvailabilityProductCatalog:
				{
					_productCatalogEntryConditions.append("  ) ");
					break;
				}
				case AvailabilityProductCatalogAttribute:
				{
					_conditions.append(") ");
					break;
				}
				// Closes the '(' of the KPIValue filter or the ThresholdId in-list opened by the
				// most recent KPI block.
				case AvailabilityPartyRoleKPI:
				{
					_conditions.append(") \n");
					break;
				}
				// Both survey openers leave ' and ( ... in ( ' open.
				case AvailabilitySurvey:
				{
					_surveyConditions.append(" ) ) \n");
					break;
				}
				case AvailabilitySurveyDefinition:
				{
					_surveyConditions.append(" ) ) \n");
					break;
				}
				case AvailabilitySalesPromotionType:
				{
					_salesPromotionConditions.append(" ) \n");
					break;
				}
				case AvailabilitySalesPromotionDefinitions:
				{
					_salesPromotionConditions.append(" ) \n");
					// przechodzi dalej i zamyka również warunki ProductCatalogEntry
				}
				case AvailabilityProductCatalogEntry: 
				{ 
					_productCatalogEntryConditions.append(" ) \n");
					break;
				}
				// Closes the '( scha.SalesChannelId = ...' list. As the last case it needs no
				// break.
				case UserSalesChannel:
				{
					_conditions.append(")\n ");
				}
			}
		}
    }
    
	/**
     * Dodaje do zapytania warunek opisany przez element grupy dostępności.
     * @param availibilityElement Element grupy dostępności.
     * @param checkOnlyLeftSide Wartość logiczna ograniczająca sprawdzanie warunków.
	 * @param forUser - true oznacza sprawdzenie warunków dotyczących użytkownika
	 * @return Wartość logiczna informująca o tym, czy przetwarzać kolejne elementy.
     */
    protected boolean createDynamicQuery(AvailabilityGroupElement availibilityElement, boolean checkOnlyLeftSide, boolean forUser)
            throws Exception
    {
		// Stays true unless a user-concerning element is answered from the cache as unsatisfied.
		// The value is returned so the caller can stop feeding elements.
		boolean processOtherElements = true;
		Integer satisfyConditions = availibilityElement.getSatisfyConditions();
		Integer concernsUser = availibilityElement.getConcernsUser();
		Integer actionDefinitionAvailabilityGroupId = availibilityElement.getActionDefinitionAvailabilityGroupId();
		
		// && binds tighter than ||, so an element is processed in three cases. (a) Not a user run,
		// no explicit user, ConcernsUser 0, SatisfyConditions 1 and checkOnlyLeftSide false. (b)
		// Any element once an explicit user id is set. (c) In a user run, elements with
		// ConcernsUser 1. Example: forUser false, _userId null, ConcernsUser 0, SatisfyConditions
		// 0 is skipped and returns true. ConcernsUser and SatisfyConditions must be non-null
		// whenever they are evaluated.
		boolean update = false;
		if (!forUser && _userId == null 
				&& concernsUser.equals(0) 
				&& satisfyConditions.equals(1) 
				&& checkOnlyLeftSide == false 
				|| _userId != null 
				|| (forUser == true && concernsUser.equals(1)))
		{
			update = true;
		}
		
		if (update)
		{
			// With an explicit user outside a user run, an element about the user is not turned
			// into SQL. Its group's cached verdict becomes the return value, and the
			// previous-element state is left unchanged.
			if (concernsUser.equals(1) && _userId != null && !forUser)
			{
				processOtherElements = this.satisfyUserCondition(actionDefinitionAvailabilityGroupId);
			}
			else
			{
				AvailabilityType recordType = this.checkRecordType(availibilityElement);
				// A new union part starts when the group id changes. It also starts when a
				// relation-type element names a different relationship type than the previous
				// element, which keeps different relationship-type joins in separate union parts.
				if ((_lastGroupId != null && !_lastGroupId.equals(actionDefinitionAvailabilityGroupId)) || 
					((recordType == AvailabilityType.AvailabilityRelationTypeAll || 
					recordType == AvailabilityType.AvailabilityRelationTypeAttribute) && 
						_lastAddressationInfo != null && 
						!availibilityElement.getEntityElementId().equals(_lastAddressationInfo.getEntityElementId())))
				{
					this.changeAddressationGroup(forUser);
				}
				
				
				// Compared by identity with the previous type. After a group change _lastType is
				// null, so the first element of a new group always counts as a new type.
				boolean newBoolType = false;
				if (_lastType != recordType)
				{
					newBoolType = true;
				}
				
				Integer featureValueId = availibilityElement.getFeatureValueId();
				Integer tmpEntityElementId = availibilityElement.getEntityElementId();
				Integer featureEntityElementId = availibilityElement.getFeatureEntityElementId();
				Integer entityId = null;
				Integer featureEntityId = availibilityElement.getFeatureEntityId();
				entityId = availibilityElement.getEntityId();
				
				// Each case passes the element fields its builder needs, and argument order
				// differs between builders. For example, PartyRoleStatus takes the entity element
				// id before the feature value id, so check the signature when adding a case.
				switch (recordType)
				{
					case AvailabilityPartyRole:
					{
						this.appendAvailabilityPartyRoleQuery(newBoolType, featureValueId, tmpEntityElementId);
						break;
					}
					case AvailabilityPartyRoleAll:
					{
						this.appendAvailabilityPartyRoleAllQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityPartyType:
					{
						this.appendAvailabilityPartyTypeQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityPartyRoleAttribute:
					{
						this.appendAvailabilityPartyRoleAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;
					}
					case AvailabilityPartyTypeAttribute:
					{
						this.appendAvailabilityPartyTypeAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;
					}
					case AvailabilityRelationTypeAll:
					{
						this.appendAvailabilityRelationTypeAllQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityRelationTypeAttribute:
					{
						this.appendAvailabilityRelationTypeAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;
					}
					case AvailabilityGeographic:
					{
						this.appendAvailabilityGeographicQuery(newBoolType, tmpEntityElementId, entityId);
						break;
					}	
					case AvailabilityPartyRoleGeo:
					{
						this.appendAvailabilityPartyRoleGeoQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityId, entityId);
						break;
					}
					case AvailabilityPartyTypeGeo:
					{
						this.appendAvailabilityPartyTypeGeoQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityId, entityId);
						break;	
					}
					case AvailabilityPartyRoleStatus:
					{
						this.appendAvailabilityPartyRoleStatusQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;
					}
					case AvailabilityPartyRoleRAO:
					{
						this.appendAvailabiltyRAOIndicatorQuery(newBoolType, tmpEntityElementId, featureEntityElementId);
						break;
					}
					case AvailabilityUserOrgStructure:
					{
						this.appendAvailabilityOrgStructureEntry(newBoolType, featureValueId);
						break;	
					}
					case AvailabilityDocumentDefinition:
					{
						this.appendAvailabilityDocumentDefinitionQuery(newBoolType, tmpEntityElementId);
						break;	
					}
					case AvailabilityDocumentDefinitionAttribute:
					{
						this.appendAvailabilityDocumentDefinitionAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					case AvailabilityConsumerPromotionDefinition:
					{
						this.appendAvailabilityConsumerPromotionDefinitionQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilitySelectedConsumerPromotionDefinition:
					{
						this.appendAvailabilitySelectedConsumerPromotionDefinitionQuery(newBoolType, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					// Uses the same builder as the plain selected-definition case, but passes the
					// feature value id where that case passes the feature entity element id.
					case AvailabilitySelectedConsumerPromotionDefinitionForCentral:
					{
						this.appendAvailabilitySelectedConsumerPromotionDefinitionQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;	
					}
					case AvailabilityConsumerPromotionDefinitionAttribute:
					{
						this.appendAvailabilityConsumerPromotionDefinitionAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					case AvailabilityMessageDefinition:
					{
						this.appendAvailabilityMessageDefinitionQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityMessageDefinitionAttribute:
					{
						this.appendAvailabilityMessageDefinitionAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}	
					case AvailabilityCommunicationDefinition:
					{
						this.appendAvailabilityCommunicationDefinitionQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityCommunicationAdditionalActivity:
					{
						this.appendAvailabilityIsAdditionalActivityQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;
					}
					case AvailabilityCommunicationDefinitionAttribute:
					{
						this.appendAvailabilityCommunicationDefinitionAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					case AvailabilityCommunicationGoal:
					{
						this.appendAvailabilityCommunicationGoalQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;
					}
					case AvailabilityTaskDefinition:
					{
						this.appendAvailabilityTaskDefinitionQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilityTaskDefinitionAttribute:
					{
						this.appendAvailabilityTaskDefinitionAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					case AvailabilityDocumentStatus:
					{
						this.appendAvailabilityDocumentStatusQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;
					}
					case AvailabilityDocumentVarianceStatus:
					{
						this.appendAvailabilityDocumentVarianceStatusQuery(newBoolType, tmpEntityElementId, featureValueId);
						break;
					}
					case AvailabilityActivityStatus:
					{
						this.appendAvailabilityActivityStatusQuery(newBoolType, tmpEntityElementId, featureValueId);
						// Set for every activity-status element, new type or continuation; neither
						// changeAddressationGroup nor clearFields clears it.
						_communicationStatusQueryAdded = true;
						break;
					}
					case AvailabilityConsumerPromotionStatus:
					{
						this.appendAvailabilityConsumerPromotionStatusQuery(newBoolType, tmpEntityElementId, featureValueId);
						// Same rule as the activity flag: set on each consumer promotion status
						// element and never reset in this class.
						_consumerPromotionStatusQueryAdded = true;
						break;
					}
					case AvailabilityProduct:
					{
						this.appendAvailabilityProductQuery(newBoolType, featureValueId, tmpEntityElementId);
						break;
					}
					case AvailabilityProductAttribute:
					{
						this.appendAvailabilityProductAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;						
					}
					case AvailabilityProductTypeAttribute:
					{
						this.appendAvailabilityProductTypeAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;						
					}
					case AvailabilityProductCatalog:
					{
						this.appendAvailabilityProductCatalogQuery(newBoolType, tmpEntityElementId);
						break;						
					}
					case AvailabilityProductCatalogAttribute:
					{
						this.appendAvailabilityProductCatalogAttributeQuery(newBoolType, featureValueId, tmpEntityElementId, featureEntityElementId);
						break;	
					}
					case AvailabilityPartyRoleKPI:
					{
						this.appendAvailabilityPartyRoleKPIQuery(newBoolType, tmpEntityElementId, featureEntityElementId, featureValueId);
						break;
					}
					case AvailabilitySurvey:
					{
						this.appendAvailabilitySurveyQuery(newBoolType, featureValueId, tmpEntityElementId);
						break;
					}
					case AvailabilitySurveyDefinition:
					{
						this.appendAvailabilitySurveyDefinitionQuery(newBoolType, tmpEntityElementId);
						break;
					}	
					case AvailabilitySalesPromotionType:
					{
						this.appendAvailabilitySalesPromotionTypeQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case AvailabilitySalesPromotionDefinitions:
					{
						this.appendAvailabilitySalesPromotionDefinitionQuery(newBoolType, featureValueId);
						break;
					}
					case AvailabilityProductCatalogEntry:
					{
						this.appendAvailabilityProductCatalogEntryQuery(newBoolType, tmpEntityElementId);
						break;
					}
					case UserSalesChannel:
					{
						this.appendAvailabilityUserSalesChannelQuery(newBoolType, featureEntityElementId);
						break;
					}
					// Unknown types write nothing. A type change still closes the previous clause,
					// so the fragments stay balanced.
					default:
					{
						if (newBoolType)
						{
							this.closeLastType();
						}
						break;
					}
				}
				
				// Recorded after the builder ran, because the next element's builder compares
				// itself with this one through these three fields.
				_lastAddressationInfo = availibilityElement;
				_lastType = recordType;
				_lastGroupId = availibilityElement.getActionDefinitionAvailabilityGroupId();
			}
		}
		
		return processOtherElements;
    }
    
    /**
     * Restricts party roles to those with a SalesChannelAvailability row for one of the listed
     * channels. A new type closes the previous clause, joins the table and opens '(
     * scha.SalesChannelId = x'. Each further element ORs another channel, so channels 3 then 4
     * give '( scha.SalesChannelId = 3 or scha.SalesChannelId = 4', and closeLastType adds ')'.
     * Repeated channels are written again.
     */
    private void appendAvailabilityUserSalesChannelQuery(boolean newBoolType, Integer featureEntityElementId)
    {
		if (newBoolType)
		{
			this.closeLastType();
			
			_conditions.append(" inner join dbo_SalesChannelAvailability scha") ;
			_conditions.append(" on scha.EntityId = 2"); 
			_conditions.append(" and pr.PartyRoleId = scha.EntityElementId and ( scha.SalesChannelId = ");
			_conditions.append(featureEntityElementId); 
		}
		else
		{
			_conditions.append(" or scha.SalesChannelId = "); 
			_conditions.append(featureEntityElementId); 
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotykający typu dostępności korzystania z produktów.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityProductAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		// Both metadata lookups run on every call, continuations included. Their flags choose
		// which value comparison is written below.
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// A new type closes the previous clause, bumps _atv, joins a new AttributeValue alias to
		// the product row and opens '( atvN...' with the first value. Example: one-of-many
		// attribute 12, values 30 then 31, _atv 0 before. The result is ' inner join
		// dbo_AttributeValue atv1 on prd.ProductId = atv1.EntityElementId and atv1.EntityId = P
		// and atv1.AttributeId = 12 and ( atv1.AttributeEntryId = 30 or atv1.AttributeEntryId =
		// 31', where P is ProductEntityId. closeLastType then adds ') '.
		if (newType)
		{
			this.closeLastType();
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv) ;
			_conditions.append(" on prd.ProductId = atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityElementId and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(ProductEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			// One-of-many compares the chosen entry. Many-of-many also requires the entry row to
			// have Value = 1. Any other attribute type compares the stored Value directly.
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same entity element id and same attribute as the previous element: another value is
			// ORed onto the current alias. Continuations compare AttributeEntryId for both list
			// kinds and Value for the rest.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Anything else closes the open value filter and joins a fresh alias. Separate
				// attributes thus become separate inner joins that must all match: attribute 12
				// then attribute 14 yields atv1 and atv2.
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv) ;
				_conditions.append(" on prd.ProductId = atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityElementId and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(ProductEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutu katalogu produktów.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityProductCatalogAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// Same shape as the product attribute builder, but the join is on the catalog entry row
		// with the ProductCatalogEntry entity id.
		if (newType)
		{
			this.closeLastType();
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv) ;
			_conditions.append(" on prdce.ProductCatalogEntryId = atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityElementId and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(ProductCatalogEntryEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);

			// On a new type both product fragments are also narrowed to the element's catalog id.
			// Later elements of the same run with another catalog add only their attribute join,
			// not another catalog filter.
			_productConditions.append(" and prdce.ProductCatalogId = ");
			_productConditions.append(entityElementId);
			_productConditions.append(" ");
			_productCatalogEntryConditions.append(" and prdce.ProductCatalogId = ");
			_productCatalogEntryConditions.append(entityElementId);
			_productCatalogEntryConditions.append(" ");
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same catalog and attribute as the previous element: another value is ORed onto the
			// current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another catalog or attribute closes the value filter and starts the next alias.
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv) ;
				_conditions.append(" on prdce.ProductCatalogEntryId = atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityElementId and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(ProductCatalogEntryEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Collect all conditions for Availability Product Catalog (AvailabilityProductCatalog).
     * @param newType Typ nowy na jeden
     * @param productCatalogId Produkt id
     */
    private void appendAvailabilityProductCatalogQuery(boolean newType, Integer productCatalogId)
    {
		// A new type opens ' and prdce.ProductCatalogId in ( id'. A later element with the same id
		// as the previous element adds nothing, and any other id is appended, so 4, 4, 9 gives 'in
		// ( 4, 9'. Only consecutive repeats are skipped, so 4, 9, 4 lists 4 twice.
		if (newType)
		{
			this.closeLastType();
			
			_productCatalogEntryConditions.append(" and prdce.ProductCatalogId");
			_productCatalogEntryConditions.append(" in ( ");
			_productCatalogEntryConditions.append(productCatalogId);
		}
		else if (!_lastAddressationInfo.getEntityElementId().equals(productCatalogId))
		{
			_productCatalogEntryConditions.append(", ");
			_productCatalogEntryConditions.append(productCatalogId);
		}
    }
    
    /**
     * Collect all conditions for AvailabilityProductCatalogEntryQuery.
     * @param newType Typ nowy na jeden
     * @param productCatalogEntryId Produkt catalog entry id
     */
    private void appendAvailabilityProductCatalogEntryQuery(boolean newType, Integer productCatalogEntryId)
    {
		// Same rule as the catalog list, applied to catalog entry ids, in the same fragment.
		if (newType)
		{
			this.closeLastType();
			
			_productCatalogEntryConditions.append(" and prdce.ProductCatalogEntryId");
			_productCatalogEntryConditions.append(" in ( ");
			_productCatalogEntryConditions.append(productCatalogEntryId);
		}
		else if (!_lastAddressationInfo.getEntityElementId().equals(productCatalogEntryId))
		{
			_productCatalogEntryConditions.append(", ");
			_productCatalogEntryConditions.append(productCatalogEntryId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący typu produktu.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param productId
     * @param entityElementId
     */
    private void appendAvailabilityProductQuery(boolean newType, Integer productId, Integer entityElementId)
    {
		// Product ids are grouped by the element's entity element id. The same group extends the
		// in-list, while another group closes it and ANDs a new list. Example: group 1 with 10 and
		// 11, then group 2 with 20, gives ' and ( prd.ProductId in ( 10, 11 ) ) and (prd.ProductId
		// in ( 20'. closeLastType supplies the final ' ) ) '.
		if (newType)
		{
			this.closeLastType();
			
			_productConditions.append(" and ( prd.ProductId");
			_productConditions.append(" in ( ");
			_productConditions.append(productId);
		}
		//przejscie na ten sam typ
		else if (_lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_productConditions.append(", ");
			_productConditions.append(productId);
		}
		//przejscie na nowy typ
		else
		{
			_productConditions.append(" ) ) and (prd.ProductId");
			_productConditions.append(" in ( ");
			_productConditions.append(productId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutu typu produktu.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityProductTypeAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// Joins on the product row like the product attribute builder, but the element's entity
		// element id is a product type.
		if (newType)
		{
			this.closeLastType();
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv) ;
			_conditions.append(" on prd.ProductId = atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityElementId and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(ProductEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);

			// The product type filter is written once per run, with the first element's type id.
			// Later elements of the run with another type add only their attribute join.
			_productConditions.append(" and prd.ProductTypeId = ");
			_productConditions.append(entityElementId);
			_productConditions.append(" ");
			_productCatalogEntryConditions.append(" and prd.ProductTypeId = ");
			_productCatalogEntryConditions.append(entityElementId);
			_productCatalogEntryConditions.append(" ");
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same type and attribute as the previous element: another value is ORed onto the
			// current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another type or attribute closes the value filter and joins the next alias on
				// the same product row.
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv) ;
				_conditions.append(" on prd.ProductId = atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityElementId and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(ProductEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący adresacji geograficznej.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param entityElementId
     * @param entityId
     */
    private void appendAvailabilityGeographicQuery(boolean newType, Integer entityElementId, Integer entityId)
    {
		// The column comes from the element's entity id, so each element may test a different
		// level. For a Province element 8 the opener is ' inner join dbo_AddressGeo adg2 on
		// p.PrimaryGeoAddressId = adg2.AddressGeoId and ( adg2.ProvinceId = 8'. A following County
		// element 3 ORs ' or adg2.CountyId = 3', so a match at any listed level passes.
		String sgeo = getLevelGeo(entityId);
		if (newType)
		{
			this.closeLastType();
			
			_conditions.append(" inner join dbo_AddressGeo adg2 on p.PrimaryGeoAddressId = adg2.AddressGeoId "); 
			_conditions.append("and ( adg2.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(entityElementId);
		}
		else
		{
			_conditions.append(" or adg2.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(entityElementId);
		}
    }
    
    /**
     * Collects all condition for activity additional activity indicator.
     * @param newBoolType New type
     * @param activityDefinitionId Activity definition id
     * @param additionalActivityIndicator Is additional activity indicator
     */
    private void appendAvailabilityIsAdditionalActivityQuery(boolean newBoolType, Integer activityDefinitionId, Integer additionalActivityIndicator)
    {
		// A new type starts ' ( avv.DefinitionId = d and avv.IsAdditionalActivity in ( v'.
		// Continuations add further indicator values to the list without comparing the definition
		// id.
		if (newBoolType)
		{
			this.closeLastType();
			
			// Separate fact filters are joined with AND on their own line; the first filter in the
			// fragment gets no prefix.
			if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
			
			_factConditions.append(" ( avv.DefinitionId = ");
			_factConditions.append(activityDefinitionId);
			_factConditions.append(" and avv.IsAdditionalActivity in ( ");
			_factConditions.append(additionalActivityIndicator);
		}
		else
		{
			_factConditions.append(", ");
			_factConditions.append(additionalActivityIndicator);
		}
    }
    
    /**
     * Collects all conditions for Activity.
     * @param newBoolType Typ nowy
     * @param activityDefinitionId Activity definition id
     * @param statusId Activity status id
     */
    private void appendAvailabilityActivityStatusQuery(boolean newBoolType, Integer activityDefinitionId, Integer statusId)
    {
		// A new type opens ' ( avv.DefinitionId = d and avv.StatusId in ( s'. Continuations append
		// statuses, so 1 then 2 gives 'in ( 1, 2', closed later by ')) '.
		if (newBoolType)
		{
			this.closeLastType();
			
			if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
			
			_factConditions.append(" ( avv.DefinitionId = ");
			_factConditions.append(activityDefinitionId);
			_factConditions.append(" and avv.StatusId in ( ");
			_factConditions.append(statusId);
		}
		else
		{
			_factConditions.append(", ");
			_factConditions.append(statusId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutów czynności.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityCommunicationDefinitionAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// Writes two linked parts. _activityConditions gets the filter on the definition row
		// (advv), and _conditions gets an AttributeValue join on the activity row (avv). Both stay
		// open until closeLastType or the next definition.
		if (newType)
		{
			this.closeLastType();
			
			_activityConditions.append(" and ( advv.EntityId = 140 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);//CommunicationDefinitionId
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on avv.EntityId = 142 and avv.EntityElementId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(CommunicationEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same definition and attribute as the previous element: another value is ORed onto
			// the current alias, and the definition filter stays as it is.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another definition or attribute closes both open parts and opens new ones, with
				// the next alias, so the definitions are ANDed.
				_activityConditions.append(" ) and ( advv.EntityId = 140 and advv.EntityElementId = ");
				_activityConditions.append(entityElementId);//CommunicationDefinitionId
				
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on avv.EntityId = 142 and avv.EntityElementId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(CommunicationEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący adresacji do czynności.
     * @param isNewType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param entityElementId
     */
    private void appendAvailabilityCommunicationDefinitionQuery(boolean isNewType, Integer entityElementId)
    {
		// Every element gets its own parenthesised definition filter. The first opens '  and (
		// advv.EntityId = ... = a', and each later one closes the previous and opens ' ) and (
		// advv... = b'. Successive definitions are therefore ANDed rather than listed;
		// closeLastType supplies the last ')'.
		if (isNewType)
		{
			this.closeLastType();
			
			_activityConditions.append("  and ( advv.EntityId = 140 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);//CommunicationDefinitionId
		}
		else 
		{
			_activityConditions.append(" ) and ( advv.EntityId = 140 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);//CommunicationDefinitionId
		}
    }
    
    /**
     * Adds a fact filter: the activity row has definition d and at least one actual communication
     * goal from the listed ids. The first element writes ' avv.DefinitionId = d and exists (select
     * null from dbo_CommunicationActualGoal comag where ... in (g', and continuations add ', g'.
     * closeLastType closes the in-list and the subquery with ')) '. Unlike the status facts there
     * is no '(' before the definition id, and an AND line is still prefixed when _factConditions
     * already holds a filter.
     */
    private void appendAvailabilityCommunicationGoalQuery(boolean isNewType, Integer activityDefinitionId, Integer communicationGoalId)
    {
		if (isNewType)
		{
			this.closeLastType();
			
			if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
			
			_factConditions.append(" avv.DefinitionId = ").append(activityDefinitionId);
			_factConditions.append(
					" \nand exists (select null from dbo_CommunicationActualGoal comag where " +
					"comag.CommunicationId = avv.EntityElementId and comag.CommunicationGoalId in (");
			_factConditions.append(communicationGoalId);
		}
		else
		{
			_factConditions.append(", ");
			_factConditions.append(communicationGoalId);
		}
    }
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący atrybutu akcji promocji konsumenckich.
     * @param isNewType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param featureValueId 
     * @param entityElementId
     * @param featureEntityId
     * @throws Exception 
     */
    private void appendAvailabilityConsumerPromotionDefinitionAttributeQuery(boolean isNewType, Integer featureValueId,
    		Integer entityElementId, Integer featureEntityId) throws Exception
    {
		// featureEntityId receives the element's feature entity element id, the attribute id, so
		// the type lookups and the AttributeId filter use it.
		boolean oneOfMany = isOneOfManyAttribute(featureEntityId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityId);
		
		// The repository and its attribute map are created on first use and kept for the
		// instance's lifetime.
		if (_consumerPromotionTypeRepository == null)
		{
			_consumerPromotionTypeRepository = new ConsumerPromotionTypeRepository(null);
			_consumerPromotionAttributes = _consumerPromotionTypeRepository.getConsumerPromotionAttributes();
		}
		
		//Sprawdzanie czy atrybut należy do realizacji promocji.
		Set<Integer> attributeIds = _consumerPromotionAttributes.get(entityElementId);
		// A type with no map entry yields null and is treated as not a realization attribute.
		boolean isRealizationAttribute = (attributeIds != null) && attributeIds.contains(featureEntityId);
		
		int entityId;
		
		// Realization attributes are joined to the promotion row with the ConsumerPromotion entity
		// id. All others are joined to the definition row with the ConsumerPromotionDefinition
		// entity id.
		if (isRealizationAttribute)
		{
			entityId = ConsumerPromotionEntityId;
		}
		else
		{
			entityId = ConsumerPromotionDefinitionEntityId;
		}
		
		if (isNewType)
		{
			this.closeLastType();
			
			// Besides the join, the promotion type is filtered in _consumerPromotionConditions,
			// and that filter stays open for closeLastType.
			_consumerPromotionConditions.append(" and ( cp.ConsumerPromotionTypeId = ");
			_consumerPromotionConditions.append(entityElementId);
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			if (isRealizationAttribute)
			{
				_conditions.append(" on cp.ConsumerPromotionId = atv");
			}
			else
			{
				_conditions.append(" on cp.ConsumerPromotionDefinitionId = atv");
			}
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(entityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same type and attribute as the previous element: another value is ORed onto the
			// current alias; the join target chosen above is not revisited.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another type or attribute closes both open parts and opens a new type filter and
				// a new join with the next alias.
				_consumerPromotionConditions.append(" ) and ( cp.ConsumerPromotionTypeId = ");
				_consumerPromotionConditions.append(entityElementId);
				
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				if (isRealizationAttribute)
				{
					_conditions.append(" on cp.ConsumerPromotionId = atv");
				}
				else
				{
					_conditions.append(" on cp.ConsumerPromotionDefinitionId = atv");
				}
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(entityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący adresacji akcji promocji konsumenckich.
     * @param isNewType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param consumerPromotionDefinitionId Identyfikator definicji akcji promocji konsumenckich.
     */
    private void appendAvailabilityConsumerPromotionDefinitionQuery(boolean isNewType, Integer consumerPromotionDefinitionId)
    {
		// Each element becomes its own ANDed '( cp.ConsumerPromotionTypeId = x' group, with the
		// previous group closed by ' ) '. The value is compared with the promotion type column.
		if (isNewType)
		{
			this.closeLastType();
			
			_consumerPromotionConditions.append("  and ( cp.ConsumerPromotionTypeId = ");
			_consumerPromotionConditions.append(consumerPromotionDefinitionId);//ConsumerPromotionTypeId
		}
		else 
		{
			_consumerPromotionConditions.append(" ) and ( cp.ConsumerPromotionTypeId = ");
			_consumerPromotionConditions.append(consumerPromotionDefinitionId);//ConsumerPromotionTypeId
		}
    }
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący statusu akcji promocji konsumenckiej.
     * @param isNewType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param consumerPromotionDefinitionId Identyfikator definicji akcji promocji konsumenckich.
     * @param statusId Identyfikator statusu akcji promocji konsumenckiej.
     */
    private void appendAvailabilityConsumerPromotionStatusQuery(boolean isNewType, Integer consumerPromotionDefinitionId, Integer statusId)
    {
		// Follows the fact pattern: a new type opens ' ( cp.ConsumerPromotionTypeId = t and
		// cp.StatusId in ( s', continuations add ', s', and ')) ' closes it.
		if (isNewType)
		{
			this.closeLastType();
			
			if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
			
			_factConditions.append(" ( cp.ConsumerPromotionTypeId");
			_factConditions.append(" = ");
			_factConditions.append(consumerPromotionDefinitionId);
			_factConditions.append(" and cp.StatusId in ( ");	
			_factConditions.append(statusId);
		}
		else
		{
			_factConditions.append(", ");	
			_factConditions.append(statusId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutu ankiety.
     * @param newType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param featureValueId
     * @param entityElementId
     */
    private void appendAvailabilitySurveyQuery(boolean newType, Integer featureValueId, Integer entityElementId)
    {
		// Survey ids are grouped by the element's entity element id. The same group extends the
		// list, while another group ANDs a new one. Example: (group 1: 3, 4), (group 2: 9) gives '
		// and ( s.SurveyId in ( 3, 4 ) ) and (s.SurveyId in ( 9'.
		if (newType)
		{
			this.closeLastType();
			
			_surveyConditions.append(" and ( s.SurveyId");
			_surveyConditions.append(" in ( ");
			_surveyConditions.append(featureValueId);
		}
		
		//przejscie na ten sam typ
		else if (_lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_surveyConditions.append(", ");
			_surveyConditions.append(featureValueId);
		}
		
		//przejscie na nowy typ
		else
		{
			_surveyConditions.append(" ) ) and (s.SurveyId");
			_surveyConditions.append(" in ( ");
			_surveyConditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący rodzaju ankiety.
     * @param newType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param entityElementId
     */
    private void appendAvailabilitySurveyDefinitionQuery(boolean newType, Integer entityElementId)
    {
		// A new type opens ' and ( s.SurveyDefinitionId in ( id'. Later ids are appended unless
		// equal to the previous element's id, so 2, 2, 5 gives 'in ( 2, 5'.
		if (newType)
		{
			this.closeLastType();
			
			_surveyConditions.append(" and ( s.SurveyDefinitionId");
			_surveyConditions.append(" in ( ");
			_surveyConditions.append(entityElementId);
		}
		//przejscie na nowy typ
		else if (!_lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_surveyConditions.append(", ");
			_surveyConditions.append(entityElementId);
		}
    }
    
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący atrybutu czynności.
     * @param newType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityId
     */
    private void appendAvailabilityTaskDefinitionAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId,
            Integer featureEntityId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityId);
		
		// Same scheme as the communication definition attribute builder. Here the definition
		// filter and the join use the literal entity ids in these strings and TaskEntityId for the
		// AttributeValue row.
		if (newType)
		{
			this.closeLastType();
			
			_activityConditions.append(" and ( advv.EntityId = 54 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on avv.EntityId = 55 and avv.EntityElementId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(TaskEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same task definition and attribute as the previous element: another value is ORed
			// onto the current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another definition or attribute closes the definition filter and the value
				// filter, then opens new ones with the next alias.
				_activityConditions.append(" ) and ( advv.EntityId = 54 and advv.EntityElementId = ");
				_activityConditions.append(entityElementId);
				
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on avv.EntityId = 55 and avv.EntityElementId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(TaskEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący definicji czynności.
     * @param newType Wartość logiczna informująca o tym czy jest to nowy typ warunku.
     * @param entityElementId
     */
    private void appendAvailabilityTaskDefinitionQuery(boolean newType, Integer entityElementId)
    {
		// Each task definition becomes its own ANDed advv group, closed by the next element or by
		// closeLastType.
		if (newType)
		{
			this.closeLastType();
			
			_activityConditions.append("  and ( advv.EntityId = 54 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);
		}
		else 
		{
			_activityConditions.append(" ) and ( advv.EntityId = 54 and advv.EntityElementId = ");
			_activityConditions.append(entityElementId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutów dokumentu.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityDocumentDefinitionAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId,
            Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// A new type filters the document definition in _documentConditions and joins
		// AttributeValue on the document row with the Document entity id.
		if (newType)
		{
			this.closeLastType();
			
			_documentConditions.append(" and ( docd.DocumentDefinitionId = ");
			_documentConditions.append(entityElementId);//DocumentDefinitionId
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on doc.DocumentId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(DocumentEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same definition and attribute as the previous element: another value is ORed onto
			// the current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another definition or attribute closes both open parts and opens a new
				// definition filter and join with the next alias.
				_documentConditions.append(" ) and ( docd.DocumentDefinitionId = ");
				_documentConditions.append(entityElementId);//DocumentDefinitionId
				
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on doc.DocumentId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(DocumentEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący adresacji dokumentów.
     * @param isNewType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param entityElementId
     */
    private void appendAvailabilityDocumentDefinitionQuery(boolean isNewType, Integer entityElementId)
    {
		// Each document definition becomes its own ANDed '( docd.DocumentDefinitionId = x' group.
		if (isNewType)
		{
			this.closeLastType();
			
			_documentConditions.append("  and ( docd.DocumentDefinitionId = ");
			_documentConditions.append(entityElementId);//DocumentDefinitionId
		}
		else 
		{
			_documentConditions.append(" ) and ( docd.DocumentDefinitionId = ");
			_documentConditions.append(entityElementId);//DocumentDefinitionId
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący adresacji wiadomości.
     * @param isNewType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param entityElementId
     */
    private void appendAvailabilityMessageDefinitionQuery(boolean isNewType, Integer entityElementId)
    {
		// Both branches share the final append of the id; every element is its own ANDed message
		// definition group.
		if (isNewType)
		{
			this.closeLastType();
			
			_messageConditions.append("  and ( msgd.MessageDefinitionId = ");
		}
		else 
		{
			_messageConditions.append(" ) and ( msgd.MessageDefinitionId = ");
		}
		
		_messageConditions.append(entityElementId);//MessageDefinitionId
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutów wiadomości.
     * @param newType Wartość logiczna informująca o tym, czy wykonywana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityMessageDefinitionAttributeQuery(boolean newType, Integer featureValueId, Integer entityElementId,
            Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// A continuation of the same message definition and attribute is handled first and returns
		// early. Every other call writes a full new join, closing the previous groups only when
		// the type is unchanged.
		if (!newType && _lastAddressationInfo.getEntityElementId().equals(entityElementId) 
				&& _lastAddressationInfo.getFeatureEntityElementId().equals(featureEntityElementId))
		{
			_conditions.append(" or atv") ;
			_conditions.append(_atv);
			
			if (!(oneOfMany || manyOfMany))
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			else
			{
				_conditions.append(".AttributeEntryId = ");
			}
			
			_conditions.append(featureValueId);
			return;
		}
		
		if (newType)
		{
			this.closeLastType();
			
			_messageConditions.append(" and ( msgd.MessageDefinitionId = ");
		}
		else
		{
			// Same type but a different definition or attribute: both open groups are closed
			// before the new ones open.
			_messageConditions.append(" ) and ( msgd.MessageDefinitionId = ");
			_conditions.append(" ) ") ;
		}
		
		_messageConditions.append(entityElementId);//MessageDefinitionId
		
		// The join writer is shared by the new-type and switched-group paths. _atv is bumped
		// first, so each new join gets its own alias.
		_atv++;
		_conditions.append(" inner join dbo_AttributeValue atv") ;
		_conditions.append(_atv);
		_conditions.append(" on msg.MessageId = atv");
		_conditions.append(_atv);
		_conditions.append(".EntityElementId and atv");
		_conditions.append(_atv) ;
		_conditions.append(".EntityId = ") ;
		_conditions.append(MessageEntityId);
		_conditions.append(" and atv") ;
		_conditions.append(_atv) ;
		_conditions.append(".AttributeId = ") ;
		_conditions.append(featureEntityElementId);
		_conditions.append(" and ( atv") ;
		_conditions.append(_atv);
		
		if (oneOfMany)
		{
			_conditions.append(".AttributeEntryId = ");
		}
		else if(manyOfMany)
		{
			_conditions.append(".Value = 1 and  atv");
			_conditions.append(_atv);
			_conditions.append(".AttributeEntryId = ");
		}
		else
		{
			_conditions.append(".Value IS NOT NULL");
			_conditions.append(" and  atv");
			_conditions.append(_atv);
			_conditions.append(".Value = ");
		}
		
		_conditions.append(featureValueId);
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący statusu dokumentu.
     * @param newType Wartość logiczna informująca o tym, czy jest to nowy typ warunków zapytania.
     * @param documentDefinitionId ID definicji dokumentu.
     * @param statusId  ID statusu dokumentu.
     */
    private void appendAvailabilityDocumentStatusQuery(boolean newType, Integer documentDefinitionId, Integer statusId)
    {
	    if (newType)
	    {
		    this.closeLastType();
		    
		    // Document statuses become an ANDed fact filter: ' ( doc.DocumentDefinitionId = d and
		    // doc.StatusId in ( s', with continuations appending ', s'.
		    if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
		    
		    _factConditions.append(" ( doc.DocumentDefinitionId = ");
		    _factConditions.append(documentDefinitionId);
		    _factConditions.append(" and doc.StatusId in ( ");
		    _factConditions.append(statusId);
	    }
	    else
	    {
		    _factConditions.append(", ");
		    _factConditions.append(statusId);
	    }
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący statusu wariancji dokumentu.
     * @param newType Wartość logiczna informująca o tym, czy jest to nowy typ warunków zapytania.
     * @param documentDefinitionId ID definicji dokumentu.
     * @param statusId  ID statusu dokumentu.
     */
    private void appendAvailabilityDocumentVarianceStatusQuery(boolean newType, Integer documentDefinitionId, Integer statusId)
    {
	    if (newType)
	    {
		    this.closeLastType();
		    
		    // Same fact pattern as document status, but listing VarianceStatusId values.
		    if (_factConditions.length() > 0)
			{
				_factConditions.append("\nand\n");
			}
		    
		    _factConditions.append(" ( doc.DocumentDefinitionId = ");
		    _factConditions.append(documentDefinitionId);
		    _factConditions.append(" and doc.VarianceStatusId in ( ");
		    _factConditions.append(statusId);
	    }
	    else
	    {
		    _factConditions.append(", ");
		    _factConditions.append(statusId);
	    }
    }
    
    /**
     * Tworzy rekord indeksów.
     * @param reader
     * @return
     */
    protected int[] createIndexTable(IDataReader reader)
    {
		// Ordinals are resolved once per reader so rows can be read by position. The array is
		// positional, EntityId at 0 through Type at 8, so code reading it depends on this order,
		// and reordering or inserting a column shifts every later index.
		int[] indexTab = {
		reader.getOrdinal("EntityId"),
		reader.getOrdinal("EntityElementId"),
		reader.getOrdinal("FeatureEntityId"),
		reader.getOrdinal("FeatureEntityElementId"),
		reader.getOrdinal("FeatureValueId"),
		reader.getOrdinal("ActionDefinitionAvailabilityGroupId"),
		reader.getOrdinal("SatisfyConditions"),
		reader.getOrdinal("ConcernsUser"),
		reader.getOrdinal("Type")
		};
		
		return indexTab;
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutu partnera biznesowego.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityPartyRoleAttributeQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// Party role attributes filter the role type in _partyRoleConditions and join
		// AttributeValue on pr.PartyRoleId with the PartyRole entity id.
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyRoleConditions.append(" and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(entityElementId);//PartyRoleTypeId
			
			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on pr.PartyRoleId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(PartyRoleEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same role type and attribute as the previous element: another value is ORed onto the
			// current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another role type or attribute closes both open parts and opens a new type
				// filter and a new join with the next alias.
				_partyRoleConditions.append(" ) and ( pr.PartyRoleTypeId = ");
				_partyRoleConditions.append(entityElementId);//PartyRoleTypeId
				
				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on pr.PartyRoleId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(PartyRoleEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Restricts party roles by a product's KPI in their current product scope. The first element
     * of a run joins dbo_CurrentProductScope, dbo_ProductScopeLine and dbo_Product under freshly
     * suffixed aliases and opens one filter. Later elements with the same scope type and product
     * add ', v'. Example: scope type 2, product 40, thresholds 5 then 6, counter 0 before, gives
     * aliases cps1, psl1, prd1 and ' and psl1.ThresholdId in (5, 6'.
     */
    private void appendAvailabilityPartyRoleKPIQuery(boolean newBoolType, Integer tempEntityElementId,
            Integer featureEntityElementId, Integer featureValueId)
    {
		// The product set is loaded on the first KPI element and reused afterwards. findLogicKPI
		// always assigns a set, so it is not called again even after a failed load.
		if (_productWithBooleanKPIValue == null)
		{
			this.findLogicKPI();
		}
		
		if (newBoolType)
		{
			this.closeLastType();
			
			_kpiAddressCounter++;
			_conditions.append(" inner join dbo_CurrentProductScope cps") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on cps"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ClientPartyRoleId = pr.PartyRoleId and cps"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeTypeId = ");
			_conditions.append(tempEntityElementId);
			_conditions.append("\n");
			_conditions.append(" inner join dbo_ProductScopeLine psl") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeId = ");
			_conditions.append("cps");
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeId and ");
			_conditions.append(" psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId = ");
			_conditions.append(featureEntityElementId);
			_conditions.append("\n");
			_conditions.append(" inner join dbo_Product prd") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on prd"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId = psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId \n");
			
			// For a product in the set the filter compares KPIValue with v, or requires KPIValue >
			// 0 when v is null. Other products list ThresholdId values.
			if (_productWithBooleanKPIValue.contains(featureEntityElementId))
			{
				_conditions.append(" and (psl");
				_conditions.append(_kpiAddressCounter);
				
				if (featureValueId != null)
				{
					_conditions.append(".KPIValue = ");
					_conditions.append(featureValueId);
				}
				else
				{
					_conditions.append(".KPIValue > 0");
				}
			}
			else
			{
				_conditions.append(" and psl");
				_conditions.append(_kpiAddressCounter);
				_conditions.append(".ThresholdId in (");
				_conditions.append(featureValueId);
			}
		}
		//przejscie na ten sam typ
		else if (_lastAddressationInfo.getEntityElementId().equals(tempEntityElementId) && _lastAddressationInfo.getFeatureEntityElementId().equals(featureEntityElementId))
		{
			_conditions.append(", ");
			_conditions.append(featureValueId);
		}
		//przejscie na nowy typ
		else
		{
			// A different scope type or product closes the open filter and joins a new alias set
			// with the next counter value, so each (scope type, product) pair must match on its
			// own.
			_kpiAddressCounter++;
			_conditions.append(" ) \n");
			_conditions.append(" inner join dbo_CurrentProductScope cps") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on cps"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ClientPartyRoleId = pr.PartyRoleId and cps"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeTypeId = ");
			_conditions.append(tempEntityElementId);
			_conditions.append("\n");
			_conditions.append(" inner join dbo_ProductScopeLine psl") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeId = ");
			_conditions.append("cps");
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductScopeId and ");
			_conditions.append(" psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId = ");
			_conditions.append(featureEntityElementId);
			_conditions.append("\n");
			_conditions.append(" inner join dbo_Product prd") ;
			_conditions.append(_kpiAddressCounter); 
			_conditions.append(" on prd"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId = psl"); 
			_conditions.append(_kpiAddressCounter);
			_conditions.append(".ProductId \n");
			
			if (_productWithBooleanKPIValue.contains(featureEntityElementId))
			{
				_conditions.append("and (psl");
				_conditions.append(_kpiAddressCounter);
				
				if (featureValueId != null)
				{
					_conditions.append(".KPIValue = ");
					_conditions.append(featureValueId);
				}
				else
				{
					_conditions.append(".KPIValue > 0");
				}
			}
			else
			{
				_conditions.append(" and psl");
				_conditions.append(_kpiAddressCounter);
				_conditions.append(".ThresholdId in (");
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący struktury organizacyjnej.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param featureValueId
     */
    private void appendAvailabilityOrgStructureEntry(boolean newBoolType, Integer featureValueId)
    {
		// A role matches when its AppUserInfo row holds the value at any of the five org structure
		// levels. Further elements OR five more comparisons, so values 7 and 9 give ten
		// comparisons inside one '( ... )'.
		if (newBoolType)
		{
			this.closeLastType();
			
			_conditions.append(" inner join dbo_AppUserInfo aui on pr.PartyRoleId = aui.PartyRoleId and ( aui.OrgStructureEntryId1 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId2 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId3 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId4 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId5 = ");
			_conditions.append(featureValueId);
		}
		else
		{
			_conditions.append(" or aui.OrgStructureEntryId1 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId2 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId3 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId4 = ");
			_conditions.append(featureValueId);
			_conditions.append(" or aui.OrgStructureEntryId5 = ");
			_conditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący typu partnera biznesowego.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param entityElementId
     */
    private void appendAvailabilityPartyRoleAllQuery(boolean newBoolType, Integer entityElementId)
    {
		// Each role type becomes its own ANDed '( pr.PartyRoleTypeId = x' group.
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyRoleConditions.append(" and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(entityElementId);
		}
		else 
		{
			_partyRoleConditions.append(" ) and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(entityElementId);
		}
    }
    
    /**
     * Combines a party role type filter with a filter on the party's primary address, via alias
     * adg1 and a column chosen by the feature entity id. A new type joins dbo_AddressGeo once.
     * Further elements with the same entity id and entity element id OR another value. Otherwise
     * both open groups are closed and reopened for the new role type without a second join, so
     * every role type in the run tests the same adg1 row.
     */
    private void appendAvailabilityPartyRoleGeoQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId, Integer featureEntityId, Integer entityId)
    {
		String sgeo = getLevelGeo(featureEntityId);
		
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyRoleConditions.append(" and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(entityElementId);//PartyRoleTypeId
			_conditions.append(" inner join dbo_AddressGeo adg1 on ");
			_conditions.append("p.PrimaryGeoAddressId = adg1.AddressGeoId and ");
			_conditions.append("(adg1.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
		else if (_lastAddressationInfo.getEntityId().equals(entityId) && _lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_conditions.append(" or adg1.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
		else
		{
			_partyRoleConditions.append(" ) and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(entityElementId);//PartyRoleTypeId
			_conditions.append(" ) and ( adg1.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunki dotyczące adresacji partnerów biznesowych.
     * @param newBoolType Wartość logiczna informująca czy uruchamiana jest nowa operacja.
     * @param featureValueId
     * @param entityElementId
     */
    private void appendAvailabilityPartyRoleQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId)
    {
		// Role ids are grouped by the element's entity element id. The same group extends the
		// list, while another group closes it and ANDs a new list, e.g. ' and ( pr.PartyRoleId in
		// ( 100, 101 ) ) and ( pr.PartyRoleId in ( 200'.
		if (newBoolType)
		{
			this.closeLastType();
			
            _partyRoleConditions.append(" and ( pr.PartyRoleId in ( ");
            _partyRoleConditions.append(featureValueId);
		}
		//przejscie na ten sam typ
		else if (_lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_partyRoleConditions.append(", ");
			_partyRoleConditions.append(featureValueId);
		}
		//przejscie na nowy typ
		else
		{
            _partyRoleConditions.append(" ) ) and ( pr.PartyRoleId in ( ");
            _partyRoleConditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunki dotyczące statusów partnerów biznesowych.
     * @param newBoolType Wartość logiczna informująca czy uruchamiana jest nowa operacja.
     * @param partyType ID typu partnera biznesowego.
     * @param statusId ID statusu partnera biznesowego.
     */
    private void appendAvailabilityPartyRoleStatusQuery(boolean newBoolType, Integer partyType, Integer statusId)
    {
		// Opens ' and ( pr.PartyRoleTypeId = t and pr.StatusId in ( ' on a new type and then
		// always appends the status, so statuses 1 and 3 give 'in ( 1, 3'. Continuations do not
		// compare the element's party role type.
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyRoleConditions.append(" and ( pr.PartyRoleTypeId = ");
			_partyRoleConditions.append(partyType);
			_partyRoleConditions.append(" and pr.StatusId in ( ");
		}
		else 
		{
			_partyRoleConditions.append(", ");
		}
		
		_partyRoleConditions.append(statusId);
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący atrybutu typu partnera biznesowego.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param featureValueId
     * @param entityElementId
     * @param featureEntityElementId
     */
    private void appendAvailabilityPartyTypeAttributeQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		// Attributes for a party type are read from the Party record. The join uses pr.PartyId
		// with the Party entity id, while the type filter goes to _partyTypeConditions.
		if (newBoolType)
		{
			this.closeLastType();
		
			_partyTypeConditions.append(" and ( pt.PartyTypeId = ");
			_partyTypeConditions.append(entityElementId);

			_atv++;
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on pr.PartyId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv) ;
			_conditions.append(".EntityId = ") ;
			_conditions.append(PartyEntityId);
			_conditions.append(" and atv") ;
			_conditions.append(_atv) ;
			_conditions.append(".AttributeId = ") ;
			_conditions.append(featureEntityElementId);
			_conditions.append(" and ( atv") ;
			_conditions.append(_atv);
			
			if (oneOfMany)
			{
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(".Value IS NOT NULL");
				_conditions.append(" and  atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			// Same party type and attribute as the previous element: another value is ORed onto
			// the current alias.
			if (tempEntityElementId.equals(entityElementId) && tempFeatureEntityElementId.equals(featureEntityElementId))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				// Another party type or attribute closes both open parts and opens a new type
				// filter and join with the next alias.
				_partyTypeConditions.append(" ) and ( pt.PartyTypeId = ");
				_partyTypeConditions.append(entityElementId);

				_atv++;
				_conditions.append(" ) ") ;
				
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on pr.PartyId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv");
				_conditions.append(_atv) ;
				_conditions.append(".EntityId = ") ;
				_conditions.append(PartyEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv) ;
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				_conditions.append(" and ( atv") ;
				_conditions.append(_atv);
				
				if (oneOfMany)
				{
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Same scheme as the party role geo builder, but the type filter goes to _partyTypeConditions
     * and the address alias is adg2. adg2 is also the alias written by the plain geographic
     * builder.
     */
    private void appendAvailabilityPartyTypeGeoQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId, Integer featureEntityId, Integer entityId)
    {
		String sgeo = getLevelGeo(featureEntityId);
		
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyTypeConditions.append(" and ( pt.PartyTypeId = ");
			_partyTypeConditions.append(entityElementId);
			_conditions.append(" inner join dbo_AddressGeo adg2 on p.PrimaryGeoAddressId = adg2.AddressGeoId ");
			_conditions.append(" and ( adg2.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
		else if (_lastAddressationInfo.getEntityId().equals(entityId) && _lastAddressationInfo.getEntityElementId().equals(entityElementId))
		{
			_conditions.append(" or adg2.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
		else
		{
			_partyTypeConditions.append(" ) and ( pt.PartyTypeId = ");
			_partyTypeConditions.append(entityElementId);
			_conditions.append(" ) and ( adg2.");
			_conditions.append(sgeo);
			_conditions.append(" = ");
			_conditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący typu partnera biznesowego.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param entityElementId
     */
    private void appendAvailabilityPartyTypeQuery(boolean newBoolType, Integer entityElementId)
    {
		// Each party type becomes its own ANDed '( pt.PartyTypeId = x' group.
		if (newBoolType)
		{
			this.closeLastType();
			
			_partyTypeConditions.append("  and ( pt.PartyTypeId = ");
			_partyTypeConditions.append(entityElementId);
		}
		else 
		{
			_partyTypeConditions.append(" ) and ( pt.PartyTypeId = ");
			_partyTypeConditions.append(entityElementId);
		}
    }
    
    /**
     * Metoda dodająca do zapytania warunek dotyczący adresowania relacji.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param entityElementId
     */
    private void appendAvailabilityRelationTypeAllQuery(boolean newBoolType, Integer entityElementId)
    {
		// The relationship must link the party role as client to the current user as supplier.
		// createDynamicQuery opens a new union part whenever a relation-type element names a
		// different relationship type than the previous element. The continuation branch therefore
		// only sees the same type id and repeats it. No parenthesis is left open, so closeLastType
		// has no case for this type.
		int userId = this.getUserId();
		
		if (newBoolType)
		{
			this.closeLastType();
			_conditions.append(" inner join dbo_PartyRelationship prs on ((pr.PartyRoleId = prs.ClientRoleId and prs.SupplierRoleId = ");
			
			_conditions.append(userId);
			_conditions.append(")) and prs.PartyRelationshipTypeId = ");
			_conditions.append(entityElementId);
		}
		else
		{
			_conditions.append(" and prs.PartyRelationshipTypeId = "); 
			_conditions.append(entityElementId);
		}
    }
    
    /**
     * Joins the user's relationship of the given type, then an AttributeValue row on that
     * relationship with the PartyRelationship entity id, and opens a value filter. For the same
     * relationship type and attribute, another value is ORed onto the current alias; two null
     * attribute ids also count as the same. Any other attribute closes the filter and joins a new
     * alias on the same prs row. Only the value filter is left open for closeLastType.
     */
    private void appendAvailabilityRelationTypeAttributeQuery(boolean newBoolType, Integer featureValueId, Integer entityElementId, Integer featureEntityElementId)
    {
		int userId = this.getUserId();
		boolean oneOfMany = isOneOfManyAttribute(featureEntityElementId);
		boolean manyOfMany = isManyOfManyAttribute(featureEntityElementId);
		
		if (newBoolType)
		{
			this.closeLastType();
			
			_atv++;
			_conditions.append(" inner join dbo_PartyRelationship prs on ((pr.PartyRoleId = prs.ClientRoleId and prs.SupplierRoleId = ");
			_conditions.append(userId);
			_conditions.append(")) and prs.PartyRelationshipTypeId = ");
			_conditions.append(entityElementId);
			_conditions.append(" inner join dbo_AttributeValue atv") ;
			_conditions.append(_atv);
			_conditions.append(" on prs.PartyRelationshipId = atv");
			_conditions.append(_atv);
			_conditions.append(".EntityElementId and atv");
			_conditions.append(_atv);
			_conditions.append(".EntityId = ");
			_conditions.append(PartyRelationshipEntityId);
			_conditions.append(" and atv");
			_conditions.append(_atv);
			_conditions.append(".AttributeId = ");
			_conditions.append(featureEntityElementId);
			
			if (oneOfMany)
			{
				_conditions.append(" and ( atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else if(manyOfMany)
			{
				_conditions.append(" and ( atv");
				_conditions.append(_atv);
				_conditions.append(".Value = 1 and  atv");
				_conditions.append(_atv);
				_conditions.append(".AttributeEntryId = ");
			}
			else
			{
				_conditions.append(" and ( atv");
				_conditions.append(_atv);
				_conditions.append(".Value IS NOT NULL and atv");
				_conditions.append(_atv);
				_conditions.append(".Value = ");
			}
			
			_conditions.append(featureValueId);
		}
		else
		{
			Integer tempEntityElementId = _lastAddressationInfo.getEntityElementId();
			Integer tempFeatureEntityElementId = _lastAddressationInfo.getFeatureEntityElementId();
			
			if (tempEntityElementId.equals(entityElementId) && ((tempFeatureEntityElementId != null && tempFeatureEntityElementId.equals(featureEntityElementId)) || (featureEntityElementId == null && tempFeatureEntityElementId == null)))
			{
				_conditions.append(" or atv") ;
				_conditions.append(_atv);
				
				if (!(oneOfMany || manyOfMany))
				{
					_conditions.append(".Value IS NOT NULL");
					_conditions.append(" and  atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				else
				{
					_conditions.append(".AttributeEntryId = ");
				}
				
				_conditions.append(featureValueId);
			}
			else
			{
				_atv++;
				_conditions.append(" ) ") ;
				_conditions.append(" inner join dbo_AttributeValue atv") ;
				_conditions.append(_atv);
				_conditions.append(" on prs.PartyRelationshipId = atv");
				_conditions.append(_atv);
				_conditions.append(".EntityElementId and atv") ;
				_conditions.append(_atv);
				_conditions.append(".EntityId = ") ;
				_conditions.append(PartyRelationshipEntityId);
				_conditions.append(" and atv") ;
				_conditions.append(_atv);
				_conditions.append(".AttributeId = ") ;
				_conditions.append(featureEntityElementId);
				
				if (oneOfMany)
				{
					_conditions.append(" and ( atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else if(manyOfMany)
				{
					_conditions.append(" and ( atv");
					_conditions.append(_atv);
					_conditions.append(".Value = 1 and  atv");
					_conditions.append(_atv);
					_conditions.append(".AttributeEntryId = ");
				}
				else
				{
					_conditions.append(" and ( atv");
					_conditions.append(_atv);
					_conditions.append(".Value IS NOT NULL and atv");
					_conditions.append(_atv);
					_conditions.append(".Value = ");
				}
				
				_conditions.append(featureValueId);
			}
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący promocji sprzedażowych.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param featureValueId
     */
    private void appendAvailabilitySalesPromotionDefinitionQuery(boolean newBoolType, Integer featureValueId)
    {
		// Opens ' and spd.SalesPromotionDefinitionId in ( id'. A later element whose feature value
		// id equals the previous element's is skipped, and any other is appended, so 6, 6, 8 gives
		// 'in ( 6, 8'.
		if (newBoolType)
		{
			this.closeLastType();
			
			_salesPromotionConditions.append(" and spd.SalesPromotionDefinitionId");
			_salesPromotionConditions.append(" in ( ");
			_salesPromotionConditions.append(featureValueId);
		}
		
		//przejscie na nowy typ
		else if (!_lastAddressationInfo.getFeatureValueId().equals(featureValueId))
		{
			_salesPromotionConditions.append(", ");
			_salesPromotionConditions.append(featureValueId);
		}
    }
    
    /**
     * Dodaje do zapytania warunek dotyczący definicji promocji handlowej.
     * @param newBoolType Wartość logiczna informująca o tym czy to nowy typ operacji.
     * @param entityElementId
     */
    private void appendAvailabilitySalesPromotionTypeQuery(boolean newBoolType, Integer entityElementId)
    {
		// Each promotion type becomes its own ANDed '( spd.SalesPromotionTypeId = x' group.
		if (newBoolType)
		{
			this.closeLastType();
			
			_salesPromotionConditions.append("  and ( spd.SalesPromotionTypeId = ");
			_salesPromotionConditions.append(entityElementId);
		}
		else 
		{
			_salesPromotionConditions.append(" ) and ( spd.SalesPromotionTypeId = ");
			_salesPromotionConditions.append(entityElementId);
		}
    }
    
    /**
     * Metoda dodaje do zapytania warunek dotyczący zdefiniowanych akcji promocji 
     * konsumenckich
     * @param newBoolType Wartość logiczna określająca czy to nowy typ warunku
     * @param entityElementId Identyfikator definicji akcji promocji konsumenckich/ 
     * @param featureEntityId Identyfikator akcji promocji konsumenckich.
     */
    private void appendAvailabilitySelectedConsumerPromotionDefinitionQuery(boolean newBoolType, Integer entityElementId, Integer featureEntityId)
    {
		// Opens '( cp.ConsumerPromotionTypeId = t and cp.ConsumerPromotionDefinitionId in ( d'.
		// Every later value is appended to that list without comparing its type id, and
		// closeLastType closes it with ') ) '.
		if (newBoolType)
		{
			this.closeLastType();
			
			_consumerPromotionConditions.append("  and ( cp.ConsumerPromotionTypeId = ");
			_consumerPromotionConditions.append(entityElementId);
			_consumerPromotionConditions.append(" and cp.ConsumerPromotionDefinitionId in ( ");
			_consumerPromotionConditions.append(featureEntityId);
		}
		else 
		{
			_consumerPromotionConditions.append(", ");
			_consumerPromotionConditions.append(featureEntityId);
		}
    }
    
    /**
     * Loads the ids of products matching the query's KPIValueTypeId filter into
     * _productWithBooleanKPIValue. The set is assigned before the query runs, so a failure handed
     * to ExceptionHandler still leaves a non-null, possibly partial set. The KPI builder therefore
     * never calls this again for the instance.
     */
    private void findLogicKPI()
    {
		try
		{
			_productWithBooleanKPIValue = new HashSet<Integer>();
			DbManager dbManager = DataBaseManager.getInstance().getDbManager();
			IDbConnector dbConnector = dbManager.getDbConnector();
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate("SELECT ProductId FROM dbo_Product where KPIValueTypeId = 4");//wartość logiczna
			IDataReader reader = dbConnector.executeReader(query);
			
			// Each row contributes the id in its first column; duplicates collapse in the HashSet.
			while (reader.nextResult())
			{
				Integer productId = reader.getInt32(0);
				_productWithBooleanKPIValue.add(productId);
			}
			
			reader.close();
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
    }
    
    /**
     * Pobiera nazwe kolumny po ID.
     * @param entityId Id kolumny.
     * @return
     */
    private String getLevelGeo(Integer entityId)
    {
		// Maps a geographic EntityType value to the dbo_AddressGeo column for that level. The
		// Integer is unboxed for each comparison, so null throws NullPointerException. An id
		// matching none of the four levels yields 'FieldUnknown' as the column name.
		String sGeo = "FieldUnknown";
		
		if (entityId == EntityType.Subprovince.getValue())
		{
			sGeo = "SubprovinceId";
		}
		else if (entityId == EntityType.Province.getValue())
		{
			sGeo = "ProvinceId";
		}
		else if (entityId == EntityType.County.getValue())
		{
			sGeo = "CountyId";
		}
		else if (entityId == EntityType.Country.getValue())
		{
			sGeo = "CountryId";
		}
		
		return sGeo;
    }
    
    /**
     * Metoda sprawdza czy atrybut jest atrybutem wiele wiele
     * @param featureEntityElementId
     * @return
     */
    private boolean isManyOfManyAttribute(Integer featureEntityElementId)
    {
		AttributeData attributeData;
		
		boolean oneOfMany = false;
		
		// The returned AttributeData is used directly, so the attribute id must resolve in
		// AttributeDataManager; the flag is true only for AttributeValueType.ManyOfMany.
		attributeData = AttributeDataManager.getInstance().getAttributeData(featureEntityElementId);
		
		if (attributeData.getAttributeType().compareTo(AttributeValueType.ManyOfMany) == 0)
		{
			oneOfMany = true;
		}
		
		return oneOfMany;
    }
    
    /**
     * Metoda sprawdza czy atrybut jest wyboru jeden z wielu
     * @param featureEntityElementId
     * @return
     */
    private boolean isOneOfManyAttribute(Integer featureEntityElementId)
    {
		AttributeData attributeData;
		
		boolean oneOfMany = false;
		
		// Same lookup as the many-of-many check, true only for AttributeValueType.OneOfMany. Every
		// attribute builder calls both checks, so each element costs two metadata lookups.
		attributeData = AttributeDataManager.getInstance().getAttributeData(featureEntityElementId);
		
		if (attributeData.getAttributeType().compareTo(AttributeValueType.OneOfMany) == 0)
		{
			oneOfMany = true;
		}
		
		return oneOfMany;
    }
    
    /**
	* Sprawdza uprawnienia użytkownika do wykonywania danej akcji.
	* @param actionDefinitionAvailabilityGroupId grupa warunków
	* @return wartość logiczna informująca o tym czy użytkownik spełnia warunki, 
	* które narzucone są na daną akcję
	*/
	protected boolean satisfyUserCondition(Integer actionDefinitionAvailabilityGroupId)
	{
		// Starts from true, so a group with no cached verdict, or no cache at all, counts as
		// satisfied. Only an explicit false entry makes createDynamicQuery report that further
		// elements should not be processed.
		boolean satisfyConditions = true;
		
		if (_auditedUserConditionsCache != null)
		{
			Boolean temp = _auditedUserConditionsCache.get(actionDefinitionAvailabilityGroupId);
			
			if (temp != null)
			{
				satisfyConditions = temp;
			}
		}
		
		return satisfyConditions;
	}

}
