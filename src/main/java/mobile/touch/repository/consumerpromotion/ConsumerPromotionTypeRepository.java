/*
 * Reads consumer promotion type data from the local database: one whole type entity by identity,
 * single columns by type id, attribute assignments grouped per type, and filtered lists of type
 * ids or object category ids. Each query method builds a DbExecuteSingleQuery with named
 * parameters, runs it through a connector, maps the rows or scalar value, and closes the reader
 * afterwards. The list of local settlement types is filtered twice: first by an addressation check
 * per availability definition, cached in a map shared across rows and calls, then by the current
 * permission executor. isLocalRealizationAvailable runs that filtering and then empties the cache.
 * modify writes nothing and returns null.
 */
package mobile.touch.repository.consumerpromotion;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRegistrationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.EntityElementPermissionManager;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RulesChecker;

/**
 * Typed over EntityElement, but find builds and returns a ConsumerPromotionType, which the callers
 * receive through the base type.
 */
public class ConsumerPromotionTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectPromotionTypeName =
        "select Name from dbo_ConsumerPromotionType where ConsumerPromotionTypeId = @ConsumerPromotionTypeId";

    private static final String SelectLocalPromotionName =
        "select LocalPromotionName from dbo_ConsumerPromotionType where ConsumerPromotionTypeId = @ConsumerPromotionTypeId";

    private static final String SelectWorkflow =
        "select LocalPromotionStatusWorkflowDefinitionId from dbo_ConsumerPromotionType " +
        "where ConsumerPromotionTypeId = @ConsumerPromotionTypeId";

    private static final String HasLocalPromotionType =
        "select " +
            "\tConsumerPromotionTypeId, " +
            "\tLocalPromotionActionDefinitionAvailabilityId " +
        "from " +
            "dbo_ConsumerPromotionType " +
        "where " +
            "\tInitializationMethod in (2,3) " +
            "\tand " +
            "\t( " +
            "\t\t@ConsumerPromotionTypeId is null " +
            "\t\tor " +
            "\t\tConsumerPromotionTypeId = @ConsumerPromotionTypeId" +
            "\t)";

    /**
     * The entity id is the fixed value 223 rather than a parameter, and distinct collapses
     * repeated (type, attribute) pairs before they reach getConsumerPromotionAttributes.
     */
    private static final String SelectConsumerPromotionAttributesQuery =
        "select distinct " +
        "\tEntityElementId as ConsumerPromotionTypeId, " +
        "\tAttributeId from dbo_AttributeAssignment where " +
        "\tEntityId = 223";

/**
 * Rows without an object category are excluded in SQL. The order by link definition id fixes the
 * order of the ids that getObjectCategoryForDocumentDefinition returns.
 */
private static final String SelectObjectCategoryForDocumentDefinition =
        "select distinct" +
            "\tConsumerPromotionObjectCategoryId" +
            "\t, SurveyAvailabilityModeId" +
            "\t, AvailableRuleSetId" +
            "\t, AdditionalContextEntityElementId,StartShift, DurationDays " +
            " from dbo_ConsumerPromotionDocumentLinkDefinition cpdld where " +
            "\tEntityId = @EntityId" +
            "\tand EntityElementId = @EntityElementId" +
            "\tand ConsumerPromotionObjectCategoryId is not null" +
            "\tand DocumentDefinitionId = @DocumentDefinitionId order by ConsumerPromotionDocumentLinkDefinitionId";

    private static final String SelectRegistrationModeForPromotionTypeQuery =
            "select " +
            "\tConsumerPromotionRegistrationModeId from " +
            "\tdbo_ConsumerPromotionType " +
            "where " +
            "\tConsumerPromotionTypeId = @ConsumerPromotionTypeId";

    /**
     * The template has no where clause of its own; find passes it through bindParameters together
     * with the identity. Its column names must stay in step with the names looked up in
     * createIndexTable.
     */
    private static final String SelectQuery =
            "select " +
            "ConsumerPromotionScopeUpdateModeId, " +
            "ConsumerPromotionTypeId, " +
            "Description, " +
            "InitializationMethod, " +
            "IsApproved, " +
            "LocalPromotionActionDefinitionAvailabilityId, " +
            "LocalPromotionName, " +
            "LocalPromotionStatusWorkflowDefinitionId, " +
            "Name, " +
            "ShowDaysBeforeStart, " +
            "StatusWorkflowDefinitionId, " +
            "ConsumerPromotionClassificationDefinitionId " +
            "from " +
            "dbo_ConsumerPromotionType";

    /**
     * Maps an availability definition id to its addressation result. The key does not include the
     * party role, so a value cached for one party role is returned for any other until
     * isLocalRealizationAvailable clears the map.
     */
    private Map<Integer, Boolean> _addressationCache = new HashMap<Integer, Boolean>();

    /**
     * Built with a null argument in both constructors and used only by checkType for the
     * addressation lookup.
     */
    private TaskPartyList _taskPartyList;

    public ConsumerPromotionTypeRepository() throws Exception
    {
        // No repository identity is passed to the base class here.
        super(null);

        _taskPartyList = new TaskPartyList(null);
    }

    public ConsumerPromotionTypeRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);

        _taskPartyList = new TaskPartyList(null);
    }



    /**
     * Returns null when the query yields no row. When it yields several, only the first is mapped.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);
        ConsumerPromotionType entity = null;

        if(reader.nextResult())
        {
            // Ordinals are resolved after the first row is reached and passed to createEntity,
            // which reads them by position.
            int[] indexTable = this.createIndexTable(reader);
            entity = this.createEntity(reader, indexTable);
            // Marked Unchanged because the entity reflects stored data and has not been edited.
            entity.setState(EntityState.Unchanged);

        }

        reader.close();

        return entity;
    }

    /**
     * Pobiera kolekcję dodatkowych rodzajów lokalnego rozliczenia akcji promocyjnej.
     * @param partyRoleId
     * Id PartyRole, dla którego sprawdzana jest adresacja rozliczeń.
     * @param consumerPromotionTypeId
     * Id rodzaju akcji lub {@code null} dla wszystkich rodzajów.
     * @return
     * Kolekcja ID rozliczeń.
     * @throws Exception
     */
    public List<Integer> getAvailableLocalConsumerPromotionTypeCollection(Integer partyRoleId, Integer consumerPromotionTypeId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue param = this.createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(param);

        query.setQueryTemplate(HasLocalPromotionType);
        query.setParameterList(parameterList);

        // Uses the connector of the global DataBaseManager instead of this repository's
        // _connector.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);

        // Ordinals are read once before the loop and reused for every row.
        int consumerPromotionTypeIdx = reader.getOrdinal("ConsumerPromotionTypeId");
        int localPromotionActionDefinitionAvailabilityIdIdx = reader.getOrdinal("LocalPromotionActionDefinitionAvailabilityId");

        List<Integer> typesList = new ArrayList<>();

        while(reader.nextResult())
        {
            Integer promotionTypeId = reader.getInt32(consumerPromotionTypeIdx);
            // Read as nullable; a null availability id makes checkType return true, so such a type
            // skips addressation and goes straight to the permission check.
            Integer localPromotionActionDefinitionAvailabilityId = reader.getNInt32(localPromotionActionDefinitionAvailabilityIdIdx);

            // Example: rows (5, null), (7, 40), (9, 40). Type 5 passes without a lookup; type 7
            // calls checkAddressation(40, partyRoleId) and caches the answer; type 9 reuses that
            // cached answer with no second lookup.
            boolean canRealizePromotion  = this.checkType(partyRoleId, localPromotionActionDefinitionAvailabilityId);

            if (canRealizePromotion)
            {
                // The permission check runs only for types that passed addressation, and a type is
                // added only if both checks succeed.
                boolean isValid = EntityElementPermissionManager.getCurrentPermissionExecutor().
                        isValidParameterPermission(EntityType.ConsumerPromotionType.getValue(), promotionTypeId);

                if (isValid)
                {
                    typesList.add(promotionTypeId);
                }
            }

        }

        reader.close();

        return typesList;
    }



    /**
     * Zwraca pary (id rodzaju akcji, id atrybutu podmiotu), dla pełnej listy rodzajów akcji.
     * @return
     * Mapa mapująca Id rodzaju akcji na zbiór przypisanych atrybutów podmiotu.
     */
    public SparseArray<Set<Integer>> getConsumerPromotionAttributes()
            throws Exception
    {
        //wykonaj query
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // No parameters are set; the attribute query has none.
        query.setQueryTemplate(SelectConsumerPromotionAttributesQuery);

        //wynikowa kolekcja
        SparseArray<Set<Integer>> result = new SparseArray<>();

        IDataReader reader = this._connector.executeReader(query);

        //zmapuj wyniki
        int consumerPromotionTypeIdOrdinal = reader.getOrdinal("ConsumerPromotionTypeId");
        int attributeIdOrdinal = reader.getOrdinal("AttributeId");

        // Groups rows by type id. Example: rows (3, 10), (3, 11), (4, 10) give 3 → {10, 11} and 4
        // → {10}.
        while(reader.nextResult())
        {
            Integer consumerPromotionTypeId = reader.getInt32(consumerPromotionTypeIdOrdinal);
            Integer attributeId = reader.getInt32(attributeIdOrdinal);

            // The type id is unboxed to an int key for SparseArray; a set is created the first
            // time a type appears.
            Set<Integer> attributeIds = result.get(consumerPromotionTypeId);
            if(attributeIds == null)
            {
                attributeIds = new HashSet<>();
                result.put(consumerPromotionTypeId, attributeIds);
            }

            // Because the value is a HashSet, a repeated attribute for the same type is stored
            // once.
            attributeIds.add(attributeId);
        }

        reader.close();

        return result;
    }

    /**
     * Pobiera nazwę lokalnej akcji promocyjnej
     * @param consumerPromotionTypeId - id rozliczenia akcji
     * @return nazwa promocji
     */
    public String getLocalPromotionName(Integer consumerPromotionTypeId) throws LibraryException{
        String result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue param = this.createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(param);

        query.setQueryTemplate(SelectLocalPromotionName);
        query.setParameterList(parameterList);

        // A null scalar leaves the result null; otherwise the value is cast to String.
        Object value = _connector.executeScalar(query);
        if (value != null)
        {
            result = (String) value;
        }

        return result;
    }

    /**
     * Returns object category ids linked to this promotion type and document definition, keeping a
     * row only when its availability mode check and then its rule set check both pass.
     * consumerPromotion must be non-null, since its getters are called before any row is read.
     */
    public List<Integer> getObjectCategoryForDocumentDefinition(Integer consumerPromotionTypeId, Integer documentDefinitionId, ConsumerPromotion consumerPromotion) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue param = this.createParameter("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
        parameterList.add(param);

        // The entity id is always the ConsumerPromotionType entity type value, so only links
        // defined on promotion types are read.
        param = this.createParameter("@EntityId", DbType.Integer,EntityType.ConsumerPromotionType.getValue());
        parameterList.add(param);

        param = this.createParameter("@EntityElementId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(param);


        query.setQueryTemplate(SelectObjectCategoryForDocumentDefinition);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        int consumerPromotionObjectCategoryIdx = reader.getOrdinal("ConsumerPromotionObjectCategoryId");
        int surveyAvailabilityModeIdx = reader.getOrdinal("SurveyAvailabilityModeId");
        int availableRuleSetIdx = reader.getOrdinal("AvailableRuleSetId");
        int additionalContextEntityElementIdx = reader.getOrdinal("AdditionalContextEntityElementId");
        int startShiftIdx = reader.getOrdinal("StartShift");
        int durationDaysIdx = reader.getOrdinal("DurationDays");

        // Start date, end date and promotion id are read once and passed unchanged to every
        // availability check.
        Date dateStart = consumerPromotion.getDateStart();
        Date dateEnd = consumerPromotion.getDateEnd();
        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();

        List<Integer> list = new ArrayList<>();

        // One RulesChecker over the promotion is reused for every row.
        RulesChecker rulesChecker = new RulesChecker(consumerPromotion);

        while(reader.nextResult())
        {
            Integer consumerPromotionObjectCategoryId = reader.getInt32(consumerPromotionObjectCategoryIdx);
            // Category and availability mode are read as non-null ints; the remaining four columns
            // are nullable and passed on as possibly null.
            Integer surveyAvailabilityModeId = reader.getInt32(surveyAvailabilityModeIdx);
            Integer availableRuleSetId = reader.getNInt32(availableRuleSetIdx);
            Integer additionalContextEntityElementId = reader.getNInt32(additionalContextEntityElementIdx);
            Integer startShift = reader.getNInt32(startShiftIdx);
            Integer durationDays = reader.getNInt32(durationDaysIdx);

            // The current date is read for each row and passed in two argument positions of the
            // availability check.
            Date today = DateCalculator.getCurrentDate();

            if (SurveyAvailabilityModeChecker.checkAvailabilityMode(surveyAvailabilityModeId, dateStart,
                    dateEnd, today, today, startShift, durationDays, additionalContextEntityElementId,
                    consumerPromotionId, consumerPromotion)) {

                // Evaluated only after the availability check passes, so rules are never run for
                // rows that are not available.
                if(rulesChecker.getSingleRuleResult(availableRuleSetId)) {
                    list.add(consumerPromotionObjectCategoryId);
                }
            }
        }

        reader.close();

        return list;
    }


    /**
     * Pobiera nazwę kategorii promocji
     * @param consumerPromotionTypeId - id kategorii promocji
     * @return nazwa kategorii promocji
     */
    public String getPromotionTypeName(Integer consumerPromotionTypeId) throws LibraryException{
        String result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue param = this.createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(param);

        query.setQueryTemplate(SelectPromotionTypeName);
        query.setParameterList(parameterList);

        // A null scalar leaves the result null; otherwise the Name value is cast to String.
        Object value = _connector.executeScalar(query);
        if (value != null)
        {
            result = (String) value;
        }

        return result;
    }

    /**
     * Pobiera tryb rejestracji promocji dla podanej kategorii.
     * @param consumerPromotionTypeId - id kategorii promocji
     * @return tryb rejestracji promocji
     */
    public ConsumerPromotionRegistrationMode getPromotionTypeRegistrationMode(Integer consumerPromotionTypeId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();
        // Built directly with the constructor rather than through createParameter as the other
        // methods do.
        DbParameterSingleValue consumerPromotionTypeIdParameter = new DbParameterSingleValue("@ConsumerPromotionTypeId", DbType.Integer,
                consumerPromotionTypeId);

        parameterList.add(consumerPromotionTypeIdParameter);

        query.setQueryTemplate(SelectRegistrationModeForPromotionTypeQuery);
        query.setParameterList(parameterList);

        ConsumerPromotionRegistrationMode result = null;

        // Null when the scalar comes back null; otherwise the id is cast to Integer and mapped to
        // a mode by ConsumerPromotionRegistrationMode.getMode.
        Object scalar = this._connector.executeScalar(query);
        if(scalar != null)
        {
            Integer consumerPromotionRegistrationModeId = (Integer) scalar;
            result = ConsumerPromotionRegistrationMode.getMode(consumerPromotionRegistrationModeId);
        }

        return result;
    }

    /**
     * Takes a primitive int, so a null id cannot be passed. The query reads the
     * LocalPromotionStatusWorkflowDefinitionId column, and a null scalar gives a null result.
     */
    public Integer getStatusWorkflowDefinition(int consumerPromotionTypeId) throws LibraryException{
        Integer result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue param = this.createParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);
        parameterList.add(param);

        query.setQueryTemplate(SelectWorkflow);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);
        if (value != null)
        {
            result = (Integer) value;
        }

        return result;
    }

    /**
     * True when at least one type survives the addressation and permission filtering; a null type
     * id checks every type with initialization method 2 or 3.
     */
    public boolean isLocalRealizationAvailable(Integer partyRoleId,
                                               Integer consumerPromotionTypeId) throws Exception
    {
        List<Integer> typesList = getAvailableLocalConsumerPromotionTypeCollection(partyRoleId, consumerPromotionTypeId);

        boolean isAvailable = !typesList.isEmpty();

        // Clearing here means the next call asks TaskPartyList again, so a result cached for one
        // party role is not reused for another call.
        _addressationCache.clear();

        return isAvailable;
    }

    /**
     * Stores nothing and always returns null.
     */
    @Override
    public EntityElement modify(EntityElement entity) throws Exception
    {
        return null;
    }


    /**
     * Returns true when the availability id is null, otherwise the addressation result for that
     * definition, looked up once and then served from _addressationCache until it is cleared.
     */
    private boolean checkType(Integer partyRoleId, Integer localPromotionActionDefinitionAvailabilityId)
            throws Exception
    {
        boolean result = true;

        if (localPromotionActionDefinitionAvailabilityId != null)
        {
            // wynik adresacji buforowany dla definicji dostępności
            if (!_addressationCache.containsKey(localPromotionActionDefinitionAvailabilityId))
            {
                Boolean addressationResult = _taskPartyList.
                        checkAddressation(localPromotionActionDefinitionAvailabilityId, partyRoleId);

                _addressationCache.put(localPromotionActionDefinitionAvailabilityId, addressationResult);
                // The fresh result is stored before use, so later rows with the same availability
                // id skip the lookup.
                result = addressationResult;
            }
            else
            {
                result = _addressationCache.get(localPromotionActionDefinitionAvailabilityId);
            }
        }

        return result;
    }

    /**
     * Reads each column by position in indexTable, so position n here must be the column at
     * position n in createIndexTable. Every column is read with a nullable getter, so null
     * database values become null properties.
     */
    private ConsumerPromotionType createEntity(IDataReader reader, int[] indexTable)
    {
        Integer consumerPromotionScopeUpdateModeId = reader.getNInt32(indexTable[0]);
        Integer consumerPromotionTypeId = reader.getNInt32(indexTable[1]);
        String description = reader.getNString(indexTable[2]);
        Integer initializationMethod = reader.getNInt32(indexTable[3]);
        Boolean isApproved = reader.getNBoolean(indexTable[4]);
        Integer localPromotionActionDefinitionAvailabilityId = reader.getNInt32(indexTable[5]);
        String localPromotionName = reader.getNString(indexTable[6]);
        Integer localPromotionStatusWorkflowDefinitionId = reader.getNInt32(indexTable[7]);
        String name = reader.getNString(indexTable[8]);
        Integer showDaysBeforeStart = reader.getNInt32(indexTable[9]);
        Integer statusWorkflowDefinitionId = reader.getNInt32(indexTable[10]);
        Integer consumerPromotionClassificationDefinitionId = reader.getNInt32(indexTable[11]);

        ConsumerPromotionType result = new ConsumerPromotionType();
        result.setConsumerPromotionScopeUpdateModeId(consumerPromotionScopeUpdateModeId);
        result.setConsumerPromotionTypeId(consumerPromotionTypeId);
        result.setDescription(description);
        result.setInitializationMethod(initializationMethod);
        result.setIsApproved(isApproved);
        result.setLocalPromotionActionDefinitionAvailabilityId(localPromotionActionDefinitionAvailabilityId);
        result.setLocalPromotionName(localPromotionName);
        result.setLocalPromotionStatusWorkflowDefinitionId(localPromotionStatusWorkflowDefinitionId);
        result.setName(name);
        result.setShowDaysBeforeStart(showDaysBeforeStart);
        result.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
        result.setConsumerPromotionClassificationDefinitionId(consumerPromotionClassificationDefinitionId);

        return result;
    }

    /**
     * The position of each ordinal is its meaning in createEntity: reordering, adding or removing
     * an entry here without the same change there assigns values to the wrong properties.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result =
                new int[]
                        {
                                reader.getOrdinal("ConsumerPromotionScopeUpdateModeId"),
                                reader.getOrdinal("ConsumerPromotionTypeId"),
                                reader.getOrdinal("Description"),
                                reader.getOrdinal("InitializationMethod"),
                                reader.getOrdinal("IsApproved"),
                                reader.getOrdinal("LocalPromotionActionDefinitionAvailabilityId"),
                                reader.getOrdinal("LocalPromotionName"),
                                reader.getOrdinal("LocalPromotionStatusWorkflowDefinitionId"),
                                reader.getOrdinal("Name"),
                                reader.getOrdinal("ShowDaysBeforeStart"),
                                reader.getOrdinal("StatusWorkflowDefinitionId"),
                                reader.getOrdinal("ConsumerPromotionClassificationDefinitionId")
                        };
        return result;
    }
}
