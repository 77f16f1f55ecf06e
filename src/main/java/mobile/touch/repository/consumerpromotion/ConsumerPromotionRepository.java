/*
 * Persists consumer promotions in the local SQL store and answers lookups about them: whether a
 * conflicting promotion exists for a client and period, which document link definition and
 * settlement verification mode apply, and what status or type a promotion has. Writes go through
 * modify, which opens a transaction and dispatches on the entity state to insertEntity,
 * updateEntity or deleteEntity. It then saves the single-party roles and, where budgets apply, the
 * budget log before committing. Document-driven cost changes go through
 * modifyConsumerPromotionCost, which adds a delta to a cost column and queues a refresh.
 */
package mobile.touch.repository.consumerpromotion;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.Logger;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentActionType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentRoleLinkDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDocumentVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeAvailableActivityType;
import mobile.touch.domain.entity.consumerpromotion.DocumentOperationType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentCollection;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.task.ActionMultiplicityMode;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.budget.BudgetLogRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.service.BudgetManager;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for dbo_ConsumerPromotion rows and the data hanging off them. The connection
 * _connector, the parameter factory createParameter and the execution and delete helpers called
 * here come from ActivityExecutionBaseRepository. The IMultiplicitySupport contract is met by the
 * eight-argument existsExecution.
 */
public class ConsumerPromotionRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{

    /**
     * ProcessType values stored in dbo_ConsumerPromotionDocumentActionStatus.
     * getDocumentLinkDetails compares each status row against these three constants to choose the
     * whole-promotion, object or quantity-object status lists. A row with any other ProcessType is
     * skipped.
     */
    private static final int PROCESS_TYPE_WHOLE_PROMOTION = 1;
    private static final int PROCESS_TYPE_OBJECTS = 2;

    private static final int PROCESS_TYPE_QUANTITY_OBJECTS = 3;

    /**
     * Used inside the query texts and also as the key passed to
     * TablePoolRepository.getNextUniqueId when modify needs a fresh id for a new promotion.
     */
    private static final String TABLE_NAME = "dbo_ConsumerPromotion";

    /**
     * Rewrites every editable column of one row, found by its id. Its parameters come from
     * createParams, the same list INSERT_QUERY uses. SettledCost is not in the SET list, so an
     * update leaves the amount accumulated by SETTLE_PROMOTION_QUERY as it is.
     */
    private static final String UPDATE_QUERY =
            "UPDATE dbo_ConsumerPromotion SET ClientPartyRoleId = @ClientPartyRoleId, CreatorPartyRoleId = "
                    + "@CreatorPartyRoleId, ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId, DateStart = "
                    + "@DateStart, DateEnd = @DateEnd, StatusId = @StatusId, Name = @Name, Description = @Description, "
                    + "Comments = @Comments, PlanedCost = @PlanedCost, Cost = @Cost, CreateDate = @CreateDate, "
                    + "CommunicationId  = @CommunicationId, ConsumerPromotionTypeId = @ConsumerPromotionTypeId,"
                    + "SystemCreateDate = @SystemCreateDate, SelectedBudgetUseDefinitionId = "
                    + "@SelectedBudgetUseDefinitionId, SelectedBudgetId = @SelectedBudgetId, ParentCommunicationId = "
                    + "@ParentCommunicationId WHERE ConsumerPromotionId = @ConsumerPromotionId";

    /**
     * Inserts one full row, including TemplateConsumerPromotionId. SettledCost is not written
     * here; it only changes later through SETTLE_PROMOTION_QUERY.
     */
    private static final String INSERT_QUERY =
            "insert into \t"
                    + TABLE_NAME
                    + " \t( \t\tConsumerPromotionId, \t\tClientPartyRoleId, \t\tCreatorPartyRoleId, \t\t"
                    + "ConsumerPromotionDefinitionId, \t\tDateStart, \t\tDateEnd, \t\tStatusId, \t\tName, "
                    + "\t\tDescription, \t\tComments, \t\tPlanedCost, \t\tCost, \t\tCreateDate, \t\t"
                    + "CommunicationId, \t\tConsumerPromotionTypeId, \t\tSystemCreateDate, \t\t"
                    + "SelectedBudgetUseDefinitionId, \t\tSelectedBudgetId, \t\tParentCommunicationId, "
                    + "\t\tTemplateConsumerPromotionId \t) values \t( \t\t@ConsumerPromotionId, \t\t"
                    + "@ClientPartyRoleId, \t\t@CreatorPartyRoleId, \t\t@ConsumerPromotionDefinitionId, "
                    + "\t\t@DateStart, \t\t@DateEnd, \t\t@StatusId, \t\t@Name, \t\t@Description, "
                    + "\t\t@Comments, \t\t@PlanedCost, \t\t@Cost, \t\t@CreateDate, \t\t@CommunicationId, "
                    + "\t\t@ConsumerPromotionTypeId, \t\t@SystemCreateDate, \t\t@SelectedBudgetUseDefinitionId, "
                    + "\t\t@SelectedBudgetId, \t\t@ParentCommunicationId, \t\t@TemplateConsumerPromotionId \t)";

    private static final String EXISTS_OBJECT_DOCUMENT_ACTION_TYPE_IN_CONSUMER_PROMOTION_DOCUMENT_LINK_DEFINITION_QUERY =
            "select  \n"
                    + "cpdld.ConsumerPromotionDocumentLinkDefinitionId \n"
                    + "from  \n"
                    + "dbo_ConsumerPromotionDocumentLinkDefinition cpdld \n"
                    + "inner join dbo_ConsumerPromotionDefinition cpd on cpd.ConsumerPromotionTypeId = cpdld.EntityElementId and cpdld.EntityId = 221\n"
                    + "where  \n"
                    + "cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId\n"
                    + " and ObjectConsumerPromotionDocumentActionTypeId = @ObjectConsumerPromotionDocumentActionTypeId \n"
                    + "and ObjectActionConsumerPromotionObjectCategoryId = @ObjectActionConsumerPromotionObjectCategoryId \n"
                    + "and (@ConsumerPromotionId is null OR (exists (select 1 from dbo_Document where LinkedEntityElementId = @ConsumerPromotionId "
                    + "and LinkedEntityId = 222)))";

    /**
     * Same shape as the query above. It matches the quantity-settlement action type and
     * quantity-settlement object category columns instead of the object action ones, with the same
     * optional document condition.
     */
    private static final String EXISTS_QUANTITY_OBJECT_DOCUMENT_ACTION_TYPE_IN_CONSUMER_PROMOTION_DOCUMENT_LINK_DEFINITION_QUERY =
            "select  \n"
                    + "cpdld.ConsumerPromotionDocumentLinkDefinitionId \n"
                    + "from  \n"
                    + "dbo_ConsumerPromotionDocumentLinkDefinition cpdld \n"
                    + "inner join dbo_ConsumerPromotionDefinition cpd on cpd.ConsumerPromotionTypeId = cpdld.EntityElementId and cpdld.EntityId = 221\n"
                    + "where  \n"
                    + "cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId\n"
                    + "and ObjectQuantitySettlementDocumentActionTypeId = @ObjectQuantitySettlementDocumentActionTypeId \n"
                    + "and ObjectQuantitySettlementObjectCategoryId = @ObjectQuantitySettlementObjectCategoryId \n"
                    + "and (@ConsumerPromotionId is null OR (exists (select 1 from dbo_Document where LinkedEntityElementId = @ConsumerPromotionId "
                    + "and LinkedEntityId = 222)))";

    /**
     * The column names here must match the ones createIndexTable resolves. Values are read by
     * ordinals looked up from these names, so the order of the list does not matter, but a renamed
     * or missing column breaks the lookup.
     */
    private static final String SELECT_QUERY =
            "select ConsumerPromotionId, ClientPartyRoleId, CreatorPartyRoleId, "
                    + "ConsumerPromotionDefinitionId, DateStart, DateEnd, StatusId, Name, Description, Comments, "
                    + "PlanedCost, Cost, CreateDate, CommunicationId, ConsumerPromotionTypeId,SystemCreateDate, "
                    + "SelectedBudgetUseDefinitionId, SelectedBudgetId, SettledCost, ParentCommunicationId from "
                    + TABLE_NAME + " where ConsumerPromotionId = @ConsumerPromotionId";

    private static final String SELECT_STATUS_QUERY =
            "select StatusId from " + TABLE_NAME + " where ConsumerPromotionId = @ConsumerPromotionId";

    private static final String SELECT_CONSUMER_PROMOTION_TYPE_ID_QUERY =
            "SELECT  ConsumerPromotionTypeId  FROM  dbo_ConsumerPromotion  WHERE  ConsumerPromotionId = "
                    + "@ConsumerPromotionId ";

    private static final String SELECT_COUNT_QUERY =
            "SELECT COUNT(1) FROM "
                    + TABLE_NAME
                    + " WHERE ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId AND "
                    + "ClientPartyRoleId = @ClientPartyRoleId AND (@ConsumerPromotionId is null or ConsumerPromotionId != "
                    + "@ConsumerPromotionId ) AND datetime(DateStart) BETWEEN datetime(IFNULL(@DateStart, DateStart)) AND "
                    + "datetime(IFNULL(@DateEnd, DateStart)) AND datetime(DateEnd) BETWEEN datetime(IFNULL(@DateStart, "
                    + "DateEnd)) AND datetime(IFNULL(@DateEnd, DateEnd))";

    private static final String SELECT_REALIZATION_IN_OTHER_PLACES_COUNT_QUERY =
            "SELECT COUNT(1) FROM "
                    + TABLE_NAME
                    + " WHERE ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId AND "
                    + "ClientPartyRoleId = @ClientPartyRoleId AND (CommunicationId is null or CommunicationId != "
                    + "@CommunicationId ) AND datetime(DateStart) BETWEEN datetime(IFNULL(@DateStart, DateStart)) AND "
                    + "datetime(IFNULL(@DateEnd, DateStart)) AND datetime(DateEnd) BETWEEN datetime(IFNULL(@DateStart, "
                    + "DateEnd)) AND datetime(IFNULL(@DateEnd, DateEnd))";

    private static final String DELETE_QUERY =
            "DELETE FROM " + TABLE_NAME + " WHERE ConsumerPromotionId = @ConsumerPromotionId";

    private static final String SELECT_WITHIN_PERIOD_COUNT_QUERY =
            "select \n"
                    + "count(1) \n"
                    + "from \n"
                    + "dbo_ConsumerPromotion cp \n"
                    + "join dbo_ConsumerPromotionDefinition cpd on cpd.ConsumerPromotionDefinitionId = "
                    + "cp.ConsumerPromotionDefinitionId \n"
                    + "join dbo_TimePeriod tps on tps.TimePeriodTypeId = cpd.ActionMultiplicityTimePeriodTypeId and "
                    + "date(@DateStart) between date(tps.StartDate) and date(tps.EndDate) \n"
                    + "join dbo_TimePeriod tpe on tpe.TimePeriodTypeId = cpd.ActionMultiplicityTimePeriodTypeId and "
                    + "date(@DateEnd) between date(tpe.StartDate) and date(tpe.EndDate) \n"
                    + "where \n"
                    + "cpd.ConsumerPromotionDefinitionId = @ConsumerPromotionDefinitionId \n"
                    + "and cp.ClientPartyRoleId = @ClientPartyRoleId \n"
                    + "and (@ConsumerPromotionId is null or cp.ConsumerPromotionId != @ConsumerPromotionId ) \n"
                    + "and ( \n"
                    + "date(cp.DateStart) between date(tps.StartDate) and date(tpe.EndDate) \n"
                    + "or date(cp.DateEnd) between date(tps.StartDate) and date(tpe.EndDate) \n"
                    + "or date(cp.DateStart) < date(tps.StartDate) and date(cp.DateEnd) > date(tpe.EndDate) \n"
                    + ")";

    /**
     * Picks the largest ObjectDocumentVerificationModeId among link definitions for the promotion
     * type (EntityElementId) and object category whose object action type id is 2. MAX returns one
     * row holding null when nothing matches, which the caller turns into a null result.
     */
    private static final String SETTLEMENT_VALIDATION_METHOD_QUERY =
            "SELECT MAX(ObjectDocumentVerificationModeId) FROM dbo_ConsumerPromotionDocumentLinkDefinition WHERE "
                    + "EntityId = 221 AND EntityElementId = @EntityElementId AND "
                    + "ObjectActionConsumerPromotionObjectCategoryId = @ObjectCategoryId AND "
                    + "ObjectConsumerPromotionDocumentActionTypeId = 2";

    /**
     * Quantity-settlement counterpart of the query above. It reads the ObjectQuantitySettlement
     * columns and filters on ObjectQuantitySettlementDocumentActionTypeId 2.
     */
    private static final String QUANTITY_SETTLEMENT_VALIDATION_METHOD_QUERY =
            "SELECT MAX(ObjectQuantitySettlementDocumentVerificationModeId) FROM "
                    + "dbo_ConsumerPromotionDocumentLinkDefinition WHERE EntityId = 221 AND "
                    + "EntityElementId = @EntityElementId AND ObjectQuantitySettlementObjectCategoryId = @ObjectCategoryId "
                    + "AND ObjectQuantitySettlementDocumentActionTypeId = 2";

    /**
     * getDocumentLinkDetails reads this result by position, 0 to 24. Inserting or moving a column
     * here shifts every read there. The join maps the promotion to its type, so the link
     * definitions returned are the ones configured for that type and the given document
     * definition.
     */
    private static final String SELECT_DOCUMENT_LINK_INFO_QUERY =
            "SELECT "
                    + "cpl.ConsumerPromotionDocumentLinkDefinitionId, "
                    + "cpl.EntityId, "
                    + "cpl.EntityElementId, "
                    + "cpl.DocumentDefinitionId, "
                    + "cpl.SurveyAvailabilityModeId, "
                    + "cpl.AvailableRuleSetId, "
                    + "cpl.ConsumerPromotionObjectCategoryId, "
                    + "cpl.AdditionalContextEntityElementId, "
                    + "cpl.ConsumerPromotionDocumentLinkTypeId, "
                    + "cpl.ConsumerPromotionDocumentActionTypeId, "
                    + "cpl.ActionValueTypeId, "
                    + "cpl.ConsumerPromotionDocumentVerificationModeId, "
                    + "cpl.HeaderDiscountAttributeId, "
                    + "cpl.ItemDiscountObjectCategoryId, "
                    + "cpl.ItemDiscountAttributeId, "
                    + "cpl.ConsumerPromotionDocumentMultiplicityId, "
                    + "cpl.ObjectConsumerPromotionDocumentActionTypeId, "
                    + "cpl.ObjectActionConsumerPromotionObjectCategoryId, "
                    + "cpl.ObjectActionValueTypeId, "
                    + "cpl.ObjectDocumentVerificationModeId, "
                    + "cpl.DocumentVerificationMomentId, "
                    + "cpl.ConsumerPromotionActivityCategoryId, "
                    + "cpl.ObjectQuantitySettlementDocumentActionTypeId, "
                    + "cpl.ObjectQuantitySettlementObjectCategoryId, "
                    + "cpl.ObjectQuantitySettlementDocumentVerificationModeId "
                    + "FROM dbo_ConsumerPromotionDocumentLinkDefinition cpl "
                    + "JOIN dbo_ConsumerPromotion cp ON cp.ConsumerPromotionTypeId = cpl.EntityElementId "
                    + "WHERE cpl.EntityId = 221 "
                    + "AND cp.ConsumerPromotionId = @ConsumerPromotionId "
                    + "AND cpl.DocumentDefinitionId = @DocumentDefinitionId ";

    private static final String SETTLE_PROMOTION_QUERY =
            "UPDATE dbo_ConsumerPromotion SET "
                    + "SettledCost = IFNULL(SettledCost,0) + @ValueChange "
                    + "WHERE ConsumerPromotionId = @ConsumerPromotionId";

    /**
     * The same accumulation as SETTLE_PROMOTION_QUERY, applied to the Cost column.
     */
    private static final String GENERATE_COST_QUERY =
            "UPDATE dbo_ConsumerPromotion SET "
                    + "Cost = IFNULL(Cost,0) + @ValueChange "
                    + "WHERE ConsumerPromotionId = @ConsumerPromotionId";

    /**
     * Each row maps an operation type and a process type to one status id for a single link
     * definition.
     */
    private static final String SELECT_ACTION_STATUSES_QUERY =
            "SELECT OperationType, StatusId, ProcessType FROM dbo_ConsumerPromotionDocumentActionStatus WHERE "
                    + "ConsumerPromotionDocumentLinkDefinitionId = @Id";

    /**
     * Returns pairs of promotion role definition and document role type for one link definition.
     * Document role types 1, 2 and 4 are left out.
     */
    private static final String SELECT_CONSUMER_PROMOTION_DOCUMENT_ROLE_LINK_DEFINITION_QUERY =
            "SELECT\n"
                    + "cpdrld.ConsumerPromotionRoleDefinitionId as ConsumerPromotionRoleDefinitionId,\n"
                    + "drd.DocumentRoleTypeId as DocumentRoleTypeId\n"
                    + "FROM\n"
                    + "dbo_ConsumerPromotionDocumentRoleLinkDefinition cpdrld\n"
                    + "join dbo_DocumentRoleDefinition drd on cpdrld.DocumentRoleDefinitionId = drd"
                    + ".DocumentRoleDefinitionId\n"
                    + "WHERE\n"
                    + "ConsumerPromotionDocumentLinkDefinitionId = @ConsumerPromotionDocumentLinkDefinitionId\n"
                    + "and drd.DocumentRoleTypeId not in (1, 2, 4)";

    /**
     * Ids of documents linked to one promotion through LinkedEntityId 222. deleteLinkedDocument
     * passes them to the document repository and to the task-execution cleanup.
     */
    private static final String SELECT_LINKED_DOCUMENT_ID_COLLECTION_QUERY = "SELECT DISTINCT DocumentId FROM "
            + "dbo_Document WHERE LinkedEntityId = 222 AND LinkedEntityElementId = @ConsumerPromotionId";

    /**
     * Ids of surveys linked to one promotion through LinkedEntityId 222, consumed the same way by
     * deleteLinkedSurvey.
     */
    private static final String SELECT_LINKED_SURVEY_ID_COLLECTION_QUERY = "SELECT DISTINCT SurveyId FROM "
            + "dbo_Survey WHERE LinkedEntityId = 222 AND LinkedEntityElementId = @ConsumerPromotionId";

    /**
     * Konstruktor
     *
     * @param identity Identyfikator repozytorium
     * @throws Exception Wyjątek
     */
    public ConsumerPromotionRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public void deleteCollection(List<Integer> idsCollection)
    {
        //do nothing
    }

    /**
     * Reports whether a conflicting promotion exists for the client and definition.
     * OnceWithinPeriod and OnceEffectiveWithinPeriod compare against whole time periods through
     * SELECT_WITHIN_PERIOD_COUNT_QUERY. Every other mode uses the plain date-window count. A null
     * mode makes the switch throw NullPointerException before any query runs.
     */
    @Override
    public boolean existsExecution(ActionMultiplicityMode actionMultiplicityMode,
                                   Integer consumerPromotionDefinitionId, Integer userId,
                                   Integer consumerPromotionId, Integer clientPartyRoleId,
                                   Date startDate, Date endDate, Integer isEffective)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam = createParameter("@ConsumerPromotionId",
                DbType.Integer, consumerPromotionId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionDefinitionIdParam = createParameter("@ConsumerPromotionDefinitionId",
                DbType.Integer, consumerPromotionDefinitionId);
        parameterList.add(consumerPromotionDefinitionIdParam);

        DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId",
                DbType.Integer, clientPartyRoleId);
        parameterList.add(clientPartyRoleIdParam);

        // Both dates are bound for either query. The within-period query uses them only to find
        // the enclosing periods, not to compare against the stored dates directly.
        DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
        parameterList.add(startDateParam);

        DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
        parameterList.add(endDateParam);

        switch (actionMultiplicityMode)
        {
            case OnceWithinPeriod:
            case OnceEffectiveWithinPeriod:

                query.setQueryTemplate(SELECT_WITHIN_PERIOD_COUNT_QUERY);
                break;
            default:

                query.setQueryTemplate(SELECT_COUNT_QUERY);
                break;
        }

        query.setParameterList(parameterList);

        // The scalar is the COUNT. A null value is treated as zero, so the method then returns
        // false.
        Object value = _connector.executeScalar(query);

        int result = 0;

        if (value != null)
            result = (Integer) value;

        return result > 0;
    }

    /**
     * Checks realization elsewhere: true when a promotion of the same definition and client,
     * inside the date window, belongs to another communication or to none. The null handling of
     * the bounds and of the communication id follows
     * SELECT_REALIZATION_IN_OTHER_PLACES_COUNT_QUERY.
     */
    public boolean existsExecution(Integer consumerPromotionDefinitionId,
                                   Integer communicationId, Integer clientPartyRoleId, Date startDate,
                                   Date endDate)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue consumerPromotionIdParam = createParameter("@CommunicationId",
                DbType.Integer, communicationId);
        parameterList.add(consumerPromotionIdParam);

        DbParameterSingleValue consumerPromotionDefinitionIdParam = createParameter("@ConsumerPromotionDefinitionId",
                DbType.Integer, consumerPromotionDefinitionId);
        parameterList.add(consumerPromotionDefinitionIdParam);

        DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId",
                DbType.Integer, clientPartyRoleId);
        parameterList.add(clientPartyRoleIdParam);

        DbParameterSingleValue startDateParam = createParameter("@DateStart", DbType.DateTime, startDate);
        parameterList.add(startDateParam);

        DbParameterSingleValue endDateParam = createParameter("@DateEnd", DbType.DateTime, endDate);
        parameterList.add(endDateParam);

        query.setQueryTemplate(SELECT_REALIZATION_IN_OTHER_PLACES_COUNT_QUERY);
        query.setParameterList(parameterList);

        Object value = _connector.executeScalar(query);

        int result = 0;

        if (value != null)
            result = (Integer) value;

        return result > 0;
    }

    /**
     * True when the reader yields at least one row, meaning a settle-promotion link definition
     * exists for the object's category under the definition's type. If the object already belongs
     * to a stored promotion, that promotion must also have at least one linked document. An object
     * with no promotion passes null, which drops the document condition.
     */
    public boolean existsObjectDocumentActionTypeInConsumerPromotionDocumentLinkDefinition(
            Integer consumerPromotionDefinitionId, ConsumerPromotionObject object)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(
                EXISTS_OBJECT_DOCUMENT_ACTION_TYPE_IN_CONSUMER_PROMOTION_DOCUMENT_LINK_DEFINITION_QUERY);

        Integer consumerPromotionId = null;
        ConsumerPromotion cp = object.getConsumerPromotion();

        if (cp != null)
            consumerPromotionId = cp.getConsumerPromotionId();

        query.addSingleParameter("@ConsumerPromotionDefinitionId", DbType.Integer,
                consumerPromotionDefinitionId);
        // The object action type is fixed to SettlePromotion; only the category comes from the
        // object.
        query.addSingleParameter("@ObjectConsumerPromotionDocumentActionTypeId",
                DbType.Integer, (ConsumerPromotionDocumentActionType.SettlePromotion.getValue()));
        query.addSingleParameter("@ObjectActionConsumerPromotionObjectCategoryId",
                DbType.Integer, object.getConsumerPromotionObjectCategoryId());
        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer,
                consumerPromotionId);

        IDataReader reader = _connector.executeReader(query);
        boolean result;

        result = reader.nextResult();

        // A single advance tells whether any row exists, so the reader is closed straight after
        // it.
        reader.close();

        return result;
    }

    /**
     * Quantity-settlement twin of the method above. It fixes the quantity-settlement action type
     * to SettlePromotion and handles an object without a promotion the same way.
     */
    public boolean existsQuantityObjectDocumentActionTypeInConsumerPromotionDocumentLinkDefinition(
            Integer consumerPromotionDefinitionId, ConsumerPromotionObject object)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(
                EXISTS_QUANTITY_OBJECT_DOCUMENT_ACTION_TYPE_IN_CONSUMER_PROMOTION_DOCUMENT_LINK_DEFINITION_QUERY);

        Integer consumerPromotionId = null;
        ConsumerPromotion cp = object.getConsumerPromotion();

        if (cp != null)
            consumerPromotionId = cp.getConsumerPromotionId();

        query.addSingleParameter("@ConsumerPromotionDefinitionId", DbType.Integer,
                consumerPromotionDefinitionId);
        query.addSingleParameter("@ObjectQuantitySettlementDocumentActionTypeId",
                DbType.Integer, (ConsumerPromotionDocumentActionType.SettlePromotion.getValue()));
        query.addSingleParameter("@ObjectQuantitySettlementObjectCategoryId",
                DbType.Integer, object.getConsumerPromotionObjectCategoryId());
        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer,
                consumerPromotionId);

        IDataReader reader = _connector.executeReader(query);
        boolean result;

        result = reader.nextResult();

        reader.close();

        return result;
    }

    /**
     * Returns null when no row has that id; otherwise it returns the stored StatusId of the first
     * row read.
     */
    public Integer getStatusId(Integer consumerPromotionId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        Integer statusId = null;

        query.setQueryTemplate(SELECT_STATUS_QUERY);
        query.addSingleParameter("@ConsumerPromotionId",
                DbType.Integer, consumerPromotionId);

        IDataReader reader = _connector.executeReader(query);

        if (reader.nextResult())
        {
            int[] result = new int[1];
            result[0] = reader.getOrdinal("StatusId");
            statusId = reader.getInt32(result[0]);
        }

        reader.close();

        return statusId;
    }

    /**
     * Loads one promotion by the ConsumerPromotionId key and returns null when no row exists.
     * Extra keys in the identity shape the loaded entity. CommunicationTaskId is applied only when
     * the promotion has a communication, and BlockActions only when present and non-null.
     * ParentCommunicationId only fills a stored null. Budget attributes are locked before the
     * state is finally set.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Map<String, Object> keyMap = entityIdentity.getKeys();

        // The key is expected to hold an Integer. A missing key binds null, which matches no row,
        // so find returns null.
        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer,
                entityIdentity.getKeys().get("ConsumerPromotionId"));
        parameterList.add(identifier);

        query.setQueryTemplate(SELECT_QUERY);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        ConsumerPromotion entity = null;

        if (reader.nextResult())
        {
            int[] indexTable = createIndexTable(reader);

            entity = createEntity(reader, indexTable);

            if (entity != null)
            {
                if (keyMap.containsKey("CommunicationTaskId") &&
                        entity.getCommunicationId() != null)
                {
                    Object value = keyMap.get("CommunicationTaskId");

                    if (value != null)
                    {
                        // A value of another type under this key throws ClassCastException from
                        // the cast.
                        Integer communicationTaskId = (Integer) value;
                        entity.setCommunicationTaskId(communicationTaskId);
                    }
                }

                if (keyMap.containsKey("BlockActions"))
                {
                    Object value = keyMap.get("BlockActions");

                    if (value != null)
                    {
                        entity.setBlockActions((Boolean) value);
                    }
                }
                // Jeśli parentCommunicationId nie ustawiony, to ustawiamy z parametru key
                Integer parentCommunicationId = entity.getParentCommunicationId();
                if (parentCommunicationId == null)
                {
                    entity.setParentCommunicationId((Integer) keyMap.get("ParentCommunicationId"));
                }

                loadAttributesToLock(entity);

                // Set after all the setters above, so the entity returned by find is reported as
                // Unchanged.
                entity.setState(EntityState.Unchanged);
            }
        }

        reader.close();

        return entity;
    }

    /**
     * Pobiera sposób zatwierdzenia dokumentu rozliczenia dla kategorii obiektów konsumenckiego programu, dla wybranego
     * typu programu konsumenckiego.
     *
     * @param consumerPromotionObject Obiekty konsumenckiego programu, dla którego pobieramy sposób zatwierdzenia dokumentu.
     * @return Zwraca sposób zatwierdzenia dokumentu dla podanego obiektu.
     * @throws Exception Wyjątek
     */
    public ConsumerPromotionDocumentVerificationMode getConsumerPromotionObjectSettlementValdationMethod(
            ConsumerPromotionObject consumerPromotionObject)

            throws Exception
    {
        ConsumerPromotionDocumentVerificationMode result = null;

        // The object must belong to a promotion, or this call throws NullPointerException. The
        // promotion's type, not its definition, selects the link definitions searched.
        Integer promotionTypeId = consumerPromotionObject.getConsumerPromotion().getConsumerPromotionTypeId();
        Integer consumerPromotionObjectCategoryId = consumerPromotionObject.getConsumerPromotionObjectCategoryId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SETTLEMENT_VALIDATION_METHOD_QUERY);
        query.addSingleParameter("@EntityElementId", DbType.Integer, promotionTypeId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);

        // The scalar is the MAX from the query. Null means no matching link definition and the
        // method returns null; any other value is mapped with
        // ConsumerPromotionDocumentVerificationMode.getType.
        Integer value = (Integer) _connector.executeScalar(query);

        if (value != null)

            if (value == null)
            {
                result = null;
            }
            else
            {
                result = ConsumerPromotionDocumentVerificationMode.getType(value);
            }

        return result;
    }

    /**
     * Pobiera sposób zatwierdzenia dokumentu rozliczenia ilościowego dla kategorii obiektów konsumenckiego programu, dla wybranego
     * typu programu konsumenckiego.
     *
     * @param consumerPromotionObject Obiekty konsumenckiego programu, dla którego pobieramy sposób zatwierdzenia dokumentu.
     * @return Zwraca sposób zatwierdzenia dokumentu dla podanego obiektu.
     * @throws Exception Wyjątek
     */
    public ConsumerPromotionDocumentVerificationMode getConsumerPromotionObjectQuantitySettlementValdationMethod(
            ConsumerPromotionObject consumerPromotionObject)

            throws Exception
    {
        ConsumerPromotionDocumentVerificationMode result = null;

        // Same preconditions as the settlement variant: the object needs a promotion, and that
        // promotion's type id drives the lookup of quantity-settlement modes.
        Integer promotionTypeId = consumerPromotionObject.getConsumerPromotion().getConsumerPromotionTypeId();
        Integer consumerPromotionObjectCategoryId = consumerPromotionObject.getConsumerPromotionObjectCategoryId();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(QUANTITY_SETTLEMENT_VALIDATION_METHOD_QUERY);
        query.addSingleParameter("@EntityElementId", DbType.Integer, promotionTypeId);
        query.addSingleParameter("@ObjectCategoryId", DbType.Integer, consumerPromotionObjectCategoryId);

        Integer value = (Integer) _connector.executeScalar(query);

        if (value != null)

            if (value == null)
            {
                result = null;
            }
            else
            {
                result = ConsumerPromotionDocumentVerificationMode.getType(value);
            }

        return result;
    }

    /**
     * Pobiera definicję powiązania dokumentu z promocją dla wybranej definicji dokumentu.
     *
     * @param consumerPromotionId Identyfikator promocji, dla której pobieramy informację o powiązaniu.
     * @param definitionId        Identyfikator definicji dokumentu dla którego pobieramy informację.
     * @return Zwraca definicję powiązania dokumentu wraz ze statusami akcji lub null.
     * @throws Exception Wyjątek
     */
    public ConsumerPromotionDocumentLinkDefinition getDocumentLinkDetails(Integer consumerPromotionId,
                                                                          Integer definitionId)
            throws Exception
    {
        // Reads the first matching link definition into a ConsumerPromotionDocumentLinkDefinition
        // and then fills its action status lists from a second query. The method returns null when
        // the promotion's type has no link definition for the document definition, and in that
        // case no status query runs.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_DOCUMENT_LINK_INFO_QUERY);

        query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        query.addSingleParameter("@DocumentDefinitionId", DbType.Integer, definitionId);

        IDataReader reader = _connector.executeReader(query);

        ConsumerPromotionDocumentLinkDefinition result = null;

        if (reader.nextResult())
        {

            // Indexes must follow the select list order of SELECT_DOCUMENT_LINK_INFO_QUERY.
            // Columns 0 to 14, 17 to 19, 23 and 24 are read with getNInt32, the others with getInt32.
            // The action type ids (16 and 22) stay non-null, as callers unbox them.
            Integer consumerPromotionDocumentLinkDefinitionId = reader.getNInt32(0);
            Integer entityId = reader.getNInt32(1);
            Integer entityElementId = reader.getNInt32(2);
            Integer documentDefinitionId = reader.getNInt32(3);
            Integer surveyAvailabilityModeId = reader.getNInt32(4);
            Integer availableRuleSetId = reader.getNInt32(5);
            Integer consumerPromotionObjectCategoryId = reader.getNInt32(6);
            Integer additionalContextEntityElementId = reader.getNInt32(7);
            Integer consumerPromotionDocumentLinkTypeId = reader.getNInt32(8);
            Integer consumerPromotionDocumentActionTypeId = reader.getNInt32(9);
            // Nullable ids are mapped to enum values only when present, so a null column gives a
            // null enum instead of a lookup of null.
            ConsumerPromotionDocumentActionType consumerPromotionDocumentActionType =
                    consumerPromotionDocumentActionTypeId == null ? null
                            : ConsumerPromotionDocumentActionType.
                            getType(consumerPromotionDocumentActionTypeId);
            Integer actionValueTypeId = reader.getNInt32(10);
            Integer consumerPromotionDocumentVerificationModeId = reader.getNInt32(11);
            ConsumerPromotionDocumentVerificationMode consumerPromotionDocumentVerificationMode =
                    consumerPromotionDocumentVerificationModeId == null ? null
                            : ConsumerPromotionDocumentVerificationMode.
                            getType(consumerPromotionDocumentVerificationModeId);
            Integer headerDiscountAttributeId = reader.getNInt32(12);
            Integer itemDiscountObjectCategoryId = reader.getNInt32(13);
            Integer itemDiscountAttributeId = reader.getNInt32(14);
            // Multiplicity is read as a plain int and always mapped by getType below.
            int consumerPromotionDocumentMultiplicityId = reader.getInt32(15);
            Integer objectConsumerPromotionDocumentActionTypeId = reader.getInt32(16);
            Integer objectActionConsumerPromotionObjectCategoryId = reader.getNInt32(17);
            Integer objectActionValueTypeId = reader.getNInt32(18);
            Integer objectDocumentVerificationModeId = reader.getNInt32(19);
            ConsumerPromotionDocumentVerificationMode objectDocumentVerificationMode =
                    objectDocumentVerificationModeId == null ? null
                    : ConsumerPromotionDocumentVerificationMode.
                            getType(objectDocumentVerificationModeId);
            Integer documentVerificationMomentId = reader.getInt32(20);
            Integer consumerPromotionActivityCategoryId = reader.getInt32(21);
            Integer objectQuantitySettlementDocumentActionTypeId = reader.getInt32(22);
            Integer objectQuantitySettlementObjectCategoryId = reader.getNInt32(23);
            Integer objectQuantitySettlementDocumentVerificationModeId = reader.getNInt32(24);
            ConsumerPromotionDocumentVerificationMode mode = objectQuantitySettlementDocumentVerificationModeId == null
                                                             ? null
                                                             : ConsumerPromotionDocumentVerificationMode.
                                                             getType(objectQuantitySettlementDocumentVerificationModeId);

            ConsumerPromotionDocumentMultiplicity consumerPromotionDocumentMultiplicity =
                    ConsumerPromotionDocumentMultiplicity
                            .getType(consumerPromotionDocumentMultiplicityId);

            result = new ConsumerPromotionDocumentLinkDefinition(consumerPromotionDocumentLinkDefinitionId,
                    entityId,
                    entityElementId,
                    documentDefinitionId,
                    surveyAvailabilityModeId,
                    availableRuleSetId,
                    consumerPromotionObjectCategoryId,
                    additionalContextEntityElementId,
                    consumerPromotionDocumentLinkTypeId,
                    consumerPromotionDocumentActionType,
                    actionValueTypeId,
                    consumerPromotionDocumentVerificationMode,
                    headerDiscountAttributeId,
                    itemDiscountObjectCategoryId,
                    itemDiscountAttributeId,
                    consumerPromotionDocumentMultiplicity,
                    objectConsumerPromotionDocumentActionTypeId,
                    objectActionConsumerPromotionObjectCategoryId,
                    objectActionValueTypeId,
                    objectDocumentVerificationMode,
                    documentVerificationMomentId,
                    consumerPromotionActivityCategoryId,
                    objectQuantitySettlementDocumentActionTypeId,
                    objectQuantitySettlementObjectCategoryId,
                    mode);

        }

        // The first reader is closed before the second query opens, so at most one reader is open
        // on the connection at a time.
        reader.close();

        // Statuses are loaded only when a link definition was found.
        if (result != null)
        {
            DbExecuteSingleQuery actionStatusesQuery =
                    new DbExecuteSingleQuery(SELECT_ACTION_STATUSES_QUERY);

            actionStatusesQuery.addSingleParameter("@Id", DbType.Integer,

                    result.getConsumerPromotionDocumentLinkDefinitionId());

            IDataReader actionStatusesReader = _connector.executeReader(actionStatusesQuery);

            // Ordinals are resolved once, before the loop, and reused for every row.
            int operationTypeIdx = actionStatusesReader.getOrdinal("OperationType");
            int statusIdIdx = actionStatusesReader.getOrdinal("StatusId");
            int processTypeIdx = actionStatusesReader.getOrdinal("ProcessType");

            while (actionStatusesReader.nextResult())
            {
                Integer operationTypeId = actionStatusesReader.getInt32(operationTypeIdx);
                Integer statusId = actionStatusesReader.getInt32(statusIdIdx);
                Integer processType = actionStatusesReader.getInt32(processTypeIdx);

                // Rows are routed first by ProcessType and then by comparing OperationType with
                // DocumentOperationType's ExecuteAction and CancelAction, into one of six status
                // lists on the result. A row whose operation matches neither, or whose process
                // type is not one of the three constants, adds nothing.
                if (processType == PROCESS_TYPE_WHOLE_PROMOTION)
                {
                    if (operationTypeId.equals(DocumentOperationType.ExecuteAction))
                    {
                        result.addDoActionWholePromotionStatus(statusId);
                    }
                    else

                    if (operationTypeId.equals(DocumentOperationType
                            .CancelAction))
                    {
                        result.addCancelActionWholePromotionStatus(statusId);
                    }
                }
                else

                if (processType == PROCESS_TYPE_OBJECTS)
                {
                    if (operationTypeId.equals(DocumentOperationType.ExecuteAction))
                    {
                        result.addDoActionObjectsStatus(statusId);
                    }
                    else

                    if (operationTypeId.equals(DocumentOperationType
                            .CancelAction))
                    {
                        result.addCancelActionObjectsStatus(statusId);
                    }
                }
                else

                if (processType == PROCESS_TYPE_QUANTITY_OBJECTS)
                {
                    if (operationTypeId.equals(DocumentOperationType.ExecuteAction))
                    {
                        result.addDoActionObjectsQuantityStatus(statusId);
                    }
                    else

                    if (operationTypeId.equals(DocumentOperationType
                            .CancelAction))
                    {
                        result.addCancelActionObjectsQuantityStatus(statusId);
                    }
                }
            }

            actionStatusesReader.close();
        }

        return result;
    }

    /**
     * Pobiera id typu promocji konsumenckiej
     *
     * @param consumerPromotionId Identyfikator promocji konsumenckiej
     * @return Identyfikator typu promocji konsumenckiej
     * @throws LibraryException Wyjątek
     */
    public Integer getPromotionTypeId(Integer consumerPromotionId) throws LibraryException
    {
        Integer result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SELECT_CONSUMER_PROMOTION_TYPE_ID_QUERY);
        query.addSingleParameter("@ConsumerPromotionId",
                DbType.Integer, consumerPromotionId);

        // Returns null when no promotion has that id; otherwise it returns the stored type id.
        Object value = _connector.executeScalar(query);

        if (value != null)
        {
            result = (Integer) value;
        }

        return result;
    }

    /**
     * Merges the definition's simple, one-of-many and many-of-many attribute maps into the
     * entity's own maps of the same kind, using the inherited attribute value repository. The
     * entity must already have its definition set, or the first getter call throws
     * NullPointerException.
     */
    public void loadAttributesFromDefinition(ConsumerPromotion entity) throws Exception
    {
        ConsumerPromotionDefinition definition = entity.getConsumerPromotionDefinition();
        Map<Integer, AttributeValue> simpleValueMap = definition.getSimpleAttributes();
        Map<Integer, AttributeOneOfManyValue> oneOfManyValueMap = definition.getOneOfManyAttributes();
        Map<Integer, AttributeManyOfManyValue> listValueMap = definition.getManyOfManyAttributes();

        AttributeValueRepository attributeValueRepository = getAttributeValueRepository();

        Map<Integer, AttributeValue> simpleAttributes = entity.getSimpleAttributes();
        attributeValueRepository.mergeAttributes(simpleAttributes,
                simpleValueMap, false);

        Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entity.getOneOfManyAttributes();
        attributeValueRepository.mergeAttributes(oneOfManyAttributes,
                oneOfManyValueMap, false);

        Map<Integer, AttributeManyOfManyValue> manyOfManyAttributes = entity.getManyOfManyAttributes();
        attributeValueRepository.mergeAttributes(manyOfManyAttributes,
                listValueMap, false);
    }

    /**
     * Zwraca kolekcję definicji powiązań pomiędzy rolami kontrahentów i rolami dokumentu a linkami do dokumentów do programu konsum.
     *
     * @param consumerPromotionDocumentLinkDefinitionId id powiązania dokumentu do programu konsumenckiego
     * @return kolekcja definicji powiązań pomiędzy rolami kontrahentów i rolami dokumentu a linkami do dokumentów do promocji konsumenckiej
     * @throws Exception Wyjątek
     */
    public Collection<ConsumerPromotionDocumentRoleLinkDefinition> loadConsumerPromotionDocumentRoleLinkDefinitionCollection(
            Integer consumerPromotionDocumentLinkDefinitionId)
            throws Exception
    {
        // Returns null, not an empty set, when no rows match; the HashSet is only created on the
        // first row. Duplicates collapse according to the equality of
        // ConsumerPromotionDocumentRoleLinkDefinition.
        Collection<ConsumerPromotionDocumentRoleLinkDefinition> result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(
                SELECT_CONSUMER_PROMOTION_DOCUMENT_ROLE_LINK_DEFINITION_QUERY);

        query.addSingleParameter("@ConsumerPromotionDocumentLinkDefinitionId",
                DbType.Integer, consumerPromotionDocumentLinkDefinitionId);

        IDataReader reader = _connector.executeReader(query);

        int consumerPromotionRoleDefinitionIdOrdinal = reader.getOrdinal("ConsumerPromotionRoleDefinitionId");
        int documentRoleTypeIdOrdinal = reader.getOrdinal("DocumentRoleTypeId");

        while (reader.nextResult())
        {
            if (result == null)
            {
                result = new HashSet<ConsumerPromotionDocumentRoleLinkDefinition>();
            }
            // Each role definition is resolved through ConsumerPromotionRoleDefinition.find with
            // the stored id before being paired with the document role type.
            ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = ConsumerPromotionRoleDefinition.
                    find(reader.getInt32(consumerPromotionRoleDefinitionIdOrdinal));
            Integer documentRoleTypeId = reader.getInt32(documentRoleTypeIdOrdinal);

            ConsumerPromotionDocumentRoleLinkDefinition item =
                    new ConsumerPromotionDocumentRoleLinkDefinition(consumerPromotionRoleDefinition, documentRoleTypeId);

            result.add(item);
        }

        reader.close();
        return result;
    }

    /**
     * Single entry point for persisting a promotion. It begins a transaction on the connector,
     * commits after roles and the budget log are saved, and rolls back and rethrows on any
     * Exception. insertEntity and updateEntity call beginTransaction and commit or roll back
     * themselves while this outer transaction is open.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            ConsumerPromotion consumerPromotion = (ConsumerPromotion) item;
            // An id of 0 marks a promotion not yet stored. A fresh id is then taken from the table
            // pool before the state switch, so the insert, attribute saving and target
            // recalculation all use it. Other ids are used as they are.
            int id = consumerPromotion.getConsumerPromotionId();
            if (id == 0)
            {
                TablePool pool = new TablePoolRepository(null).getNextUniqueId(TABLE_NAME);
                id = pool.getTableUniqueId();
            }

            // Jeśli promocja ma parentCommunicationId, a jej status ma marker New, to ustawiamy parentCommunicationId = null
            if (consumerPromotion.getParentCommunicationId() != null)
            {

                // getStatusMarker may return null, which leaves the parent communication
                // untouched.
                List<StatusMarkerDefinition> markers = consumerPromotion.getStatusMarker();
                if (markers != null &&
                        markers.contains(StatusMarkerDefinition.New))
                {
                    consumerPromotion.setParentCommunicationId(null);
                }
            }

            // Unchanged only saves attributes and leaves edit mode. New and Changed write the row
            // and may recalculate client targets. Deleted removes the row and its dependents. Any
            // other state throws a translated LibraryException, which the catch below turns into a
            // rollback.
            switch (item.getState())
            {
                case Unchanged:
                    modifyAllAttributes(consumerPromotion, id);
                    consumerPromotion.setIsEditMode(0);
                    break;
                case New:
                    item = insertEntity(consumerPromotion, id);
                    modifyAllAttributes(consumerPromotion, id);
                    // Targets are recalculated only when the status has just reached one with the
                    // executed marker; calculateTragetsForUserAndClient checks that transition.
                    calculateTragetsForUserAndClient(consumerPromotion, id, consumerPromotion.getClientPartyRoleId());

                    //Dodajemy do promocji aktywności z default wartościami
                    if (consumerPromotion.isLocalPromotion() && consumerPromotion.getTemplateConsumerPromotion() == null)
                    {
                        // Only local promotions built without a template get default activities
                        // here. Template copies get theirs in insertEntity, and non-local
                        // promotions copy theirs there through savePromotionActivities.
                        Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
                        Date dateStart = consumerPromotion.getDateStart();
                        Date dateEnd = consumerPromotion.getDateEnd();

                        addActivities(consumerPromotion, consumerPromotionTypeId, dateStart, dateEnd);
                    }
                    break;
                case Changed:
                    item = updateEntity(consumerPromotion);
                    modifyAllAttributes(consumerPromotion, id);
                    calculateTragetsForUserAndClient(consumerPromotion, id, consumerPromotion.getClientPartyRoleId());
                    break;
                case Deleted:
                    // deleteEntity returns null, so modify returns null for a deleted promotion.
                    // The client id is read beforehand and handed to target recalculation after
                    // the delete.
                    Integer clientPartyRoleId = consumerPromotion.getClientPartyRoleId();

                    item = deleteEntity(consumerPromotion);
                    deleteAllAttributes(consumerPromotion);
                    calculateTragetsForUserAndClient(consumerPromotion, id, clientPartyRoleId);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("7aaed5a0-e91c-4545-ace2-4d0707516000",
                            "Nieobsługiwany stan encji.", ContextType.Error));
            }

            // Runs for each of the four handled states after the switch. New promotions already
            // carry their id when roles are attached, and deleted promotions mark their roles
            // deleted.
            saveSingleConsumerPromotionRoles(consumerPromotion);

            // The budget log is written only for promotions that can load budgets, use them and
            // are not being deleted. Budget logs of a deleted promotion are removed in
            // deleteEntity instead.
            if (consumerPromotion.canBeLoadBudget()
                    && consumerPromotion.usesBudgets() && !consumerPromotion.isDeleted())
            {
                modifyBudgetLog(consumerPromotion);
            }

            // The commit comes only after the row, attributes, roles and budget log have all been
            // written without an exception.
            _connector.commitTransaction();

            return item;
        }
        catch (Exception e)
        {
            _connector.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Adds valueChange to SettledCost for SettlePromotion, or to Cost for GenerateCost. Any other
     * action type writes nothing and queues no refresh.
     */
    public void modifyConsumerPromotionCost(ConsumerPromotionDocumentActionType actionType, Integer consumerPromotionId, BigDecimal valueChange) throws Exception
    {
        DbExecuteSingleQuery query;

        switch (actionType)
        {
            case SettlePromotion:
                query = new DbExecuteSingleQuery(SETTLE_PROMOTION_QUERY);
                break;

            case GenerateCost:
                query = new DbExecuteSingleQuery(GENERATE_COST_QUERY);
                break;
            default:
                query = null;
                break;
        }

        if (query != null)
        {
            query.addSingleParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);

            // The amount is bound as its plain decimal string, with no exponent. Example: a
            // BigDecimal of 1E+3 is sent as 1000.
            String s = valueChange != null ? valueChange.toPlainString() : null;

            query.addSingleParameter("@ValueChange", DbType.Real, s);
            _connector.executeNonQuery(query);

            // The refresh is queued only after the update statement has run, keyed by the
            // promotion id.
            notifyRefreshManager(consumerPromotionId);
        }
    }

    //Dodaje do promocji domyślne aktywności jej typu

    private void addActivities(ConsumerPromotion consumerPromotion, int consumerPromotionTypeId, Date dateStart, Date dateEnd) throws Exception
    {
        ConsumerPromotionTypeAvailableActivityTypeRepository cptaatr = new ConsumerPromotionTypeAvailableActivityTypeRepository(null);
        // Each row is an Integer array: 0 activity type id, 1 type-available-activity-type id, 2
        // category id, 3 default flag, 4 single-day flag, 5 requires-quantity flag, 6 period type
        // id. Flags are compared with 0 after unboxing.
        List<Integer[]> activitiesData = cptaatr.findActivitiesData(consumerPromotionTypeId);

        ConsumerPromotionActivityRepository activityRepository = getConsumerPromotionActivityRepository();

        for (Integer[] activityData : activitiesData)
        {
            // Only rows whose default flag is non-zero become activities; the others are skipped
            // without any write.
            boolean isDefault = (activityData[3] != 0);

            if (isDefault)
            {

                Integer consumerPromotionActivityTypeId = activityData[0];
                Integer consumerPromotionTypeAvailableActivityTypeId = activityData[1];
                Integer consumerPromotionActivityCategoryId = activityData[2];
                boolean isSingleDay = (activityData[4] != 0);
                boolean requiresQuantity = (activityData[5] != 0);
                Integer periodTypeId = activityData[6];
                // A single-day activity wins over a period type: isPeriodic is false whenever
                // isSingleDay is true, and a null period type also makes it non-periodic.
                boolean isPeriodic = !isSingleDay && (periodTypeId != null);

                // Single-day activities get one record per day of the shifted range, each ending
                // 23:59:59 of its day. Example: a start on day 3 and an end on day 5 at the same
                // time of day give three activities, for days 3, 4 and 5. An end before the start
                // gives none.
                if (isSingleDay)
                {
                    // The range is recomputed for each activity type, since each type has its own
                    // start shift and duration.
                    Date[] dates = generateDateRange(consumerPromotionTypeAvailableActivityTypeId, dateStart, dateEnd);
                    Date startRange = dates[0];
                    Date endRange = dates[1];

                    while (!startRange.after(endRange))
                    {
                        Date end = generateEndDate(startRange);
                        saveConsumerPromotionActivity(consumerPromotion, startRange, end, activityRepository,
                                consumerPromotionActivityTypeId, consumerPromotionTypeAvailableActivityTypeId,
                                consumerPromotionActivityCategoryId, requiresQuantity, isSingleDay, null);
                        // startRange is a clone made in generateDateRange, so advancing it in
                        // place does not move the promotion's own start date.
                        startRange.addDays(1);
                    }
                }
                else
                {
                    if (isPeriodic)
                    {
                        Date[] dates = generateDateRange(consumerPromotionTypeAvailableActivityTypeId, dateStart, dateEnd);
                        Date startRange = dates[0];
                        Date endRange = dates[1];

                        // Periodic activities get one record per period that loadPeriodRange
                        // returns for the shifted range and period type. Each record carries the
                        // period's key as its period id and the period's own start and end.
                        Map<Integer, Pair<Date, Date>> periods = activityRepository.loadPeriodRange(startRange, endRange, periodTypeId);

                        for (Map.Entry<Integer, Pair<Date, Date>> entry : periods.entrySet())
                        {
                            Pair<Date, Date> pairdates = entry.getValue();
                            saveConsumerPromotionActivity(consumerPromotion, pairdates.first, pairdates.second,
                                    activityRepository, consumerPromotionActivityTypeId, consumerPromotionTypeAvailableActivityTypeId,
                                    consumerPromotionActivityCategoryId, requiresQuantity, isSingleDay, entry.getKey());
                        }

                    }
                    else
                    {
                        // Any other default activity spans the promotion's unshifted start and end
                        // dates, with no period id.
                        saveConsumerPromotionActivity(consumerPromotion, dateStart, dateEnd,
                                activityRepository, consumerPromotionActivityTypeId, consumerPromotionTypeAvailableActivityTypeId,
                                consumerPromotionActivityCategoryId, requiresQuantity, isSingleDay, null);
                    }
                }
            }
        }
    }

    /**
     * Recalculates targets for the current user and the client only on the transition into a
     * status with the executed marker. The status must have changed, the new status must carry the
     * marker, and the previous one must not. Moving from a status without the marker into one with
     * it recalculates; saving again while still executed does not.
     */
    private void calculateTragetsForUserAndClient(ConsumerPromotion promotion, Integer promotionId, Integer clientPartyRoleId) throws Exception
    {
        //Target dla klienta jesli promocja jest w stanie realizacji oraz nie jest tam juz ustawiona
        if (promotion.didStatusChanged() && promotion.isInStatusWithMarkerExecuted() && !promotion.wasInStatusWithMarkerExecuted())
        {
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            TargetCalculationManager
                    .getInstance()
                    .recalculateTargetsForUserOrClient(EntityType.ConsumerPromotion.getValue(), promotionId,
                            userId, clientPartyRoleId, promotion.getCommunication());
        }
    }

    /**
     * Called from insertEntity after the row is inserted and the new id is set on the promotion,
     * so the copied roles can refer to it.
     */
    private void copyMultipleConsumerPromotionRolesFromTemplate(ConsumerPromotion consumerPromotion) throws Exception
    {
        ConsumerPromotionRoleRepository consumerPromotionRoleRepository = getConsumerPromotionRoleRepository();
        consumerPromotionRoleRepository.copyMultipleConsumerPromotionRolesFromTemplate(consumerPromotion);
    }

    /**
     * Also called from insertEntity after the id is set; it copies the template promotion's
     * activities onto this promotion.
     */
    private void createConsumerPromotionActivitiesFromTemplate(ConsumerPromotion consumerPromotion) throws Exception
    {
        ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();
        consumerPromotionActivityRepository.copyConsumerPromotionActivitiesFromTemplate(consumerPromotion);
    }

    /**
     * Copies the template promotion's objects onto this promotion; insertEntity calls it after the
     * activities and before the roles.
     */
    private void createConsumerPromotionObjectsFromTemplate(ConsumerPromotion promotion) throws Exception
    {
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        consumerPromotionObjectRepository.copyConsumerPromotionObjectsFromTemplate(promotion);
    }

    /**
     * Builds a promotion from the current reader row using the ordinals from createIndexTable. The
     * id, party roles, dates, status, name and type are read as required values. Definition,
     * description, comments, costs, communication and system create date are checked with isDBNull
     * first.
     */
    private ConsumerPromotion createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        Integer id = reader.getInt32(indexTable[0]);
        Integer clientPartyRoleId = reader.getInt32(indexTable[1]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[2]);
        Integer consumerPromotionDefinitionId;

        // The definition id may be null in stored rows, so it is checked before reading.
        if (reader.isDBNull(indexTable[3]))
        {
            consumerPromotionDefinitionId = null;
        }
        else
        {
            consumerPromotionDefinitionId = reader.getInt32(indexTable[3]);
        }

        Date dateStart = reader.getDateTime(indexTable[4]);
        Date dateEnd = reader.getDateTime(indexTable[5]);
        Integer statusId = reader.getInt32(indexTable[6]);
        String name = reader.getString(indexTable[7]);
        String description;
        if (reader.isDBNull(indexTable[8]))
        {
            description = null;
        }
        else
        {
            description = reader.getString(indexTable[8]);
        }
        String comments;
        if (reader.isDBNull(indexTable[9]))
        {
            comments = null;
        }
        else
        {
            comments = reader.getString(indexTable[9]);
        }
        BigDecimal planedCost;
        if (reader.isDBNull(indexTable[10]))
        {
            planedCost = null;
        }
        else
        {
            planedCost = reader.getReal(indexTable[10]);
        }
        BigDecimal cost;
        if (reader.isDBNull(indexTable[11]))
        {
            cost = null;
        }
        else
        {
            cost = reader.getReal(indexTable[11]);
        }
        Date createDate = reader.getDateTime(indexTable[12]);
        Integer communicationId;

        if (reader.isDBNull(indexTable[13]))
        {
            communicationId = null;
        }
        else
        {
            communicationId = reader.getInt32(indexTable[13]);
        }
        Integer consumerPromotionTypeId = reader.getInt32(indexTable[14]);
        Date date = reader.isDBNull(indexTable[15]) ? null : reader.getDateTime(indexTable[15]);

        // From SelectedBudgetUseDefinitionId on, getNInt32 and getNReal return null for database
        // nulls without a separate isDBNull check.
        Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[16]);
        Integer selectedBudgetId = reader.getNInt32(indexTable[17]);
        BigDecimal settledCost = reader.getNReal(indexTable[18]);
        Integer parentCommunicationId = reader.getNInt32(indexTable[19]);

        ConsumerPromotion result = new ConsumerPromotion(id, clientPartyRoleId,
                creatorPartyRoleId, consumerPromotionDefinitionId, consumerPromotionTypeId, dateStart,
                dateEnd, statusId, name, description, comments, planedCost, cost, createDate, communicationId,
                date, selectedBudgetUseDefinitionId, selectedBudgetId, settledCost, parentCommunicationId);
        // Restriction attribute ids come from the type's object-category configuration for this
        // type and promotion id. They are attached before the state is set.
        ConsumerPromotionTypeObjectCategoryRepository cptocr =
                (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());

        List<Integer> restrictionAttributeIds = cptocr
                .getRestrictionAttributeIds(consumerPromotionTypeId, id);
        result.setRestrictionAttributeId(restrictionAttributeIds);

        // Set last, so a freshly built entity is Unchanged even after setRestrictionAttributeId.
        result.setState(EntityState.Unchanged);

        return result;
    }

    /**
     * Positions in this array are the indexes createEntity reads as indexTable[0] to
     * indexTable[19]. Adding a column means appending it here, to SELECT_QUERY and to createEntity
     * at the same position.
     */
    private int[] createIndexTable(IDataReader reader)
    {

        int[] result = new int[]{reader.getOrdinal("ConsumerPromotionId"),
                reader.getOrdinal("ClientPartyRoleId"),
                reader.getOrdinal("CreatorPartyRoleId"),
                reader.getOrdinal("ConsumerPromotionDefinitionId"),
                reader.getOrdinal("DateStart"),
                reader.getOrdinal("DateEnd"),
                reader.getOrdinal("StatusId"),
                reader.getOrdinal("Name"),
                reader.getOrdinal("Description"),
                reader.getOrdinal("Comments"),
                reader.getOrdinal("PlanedCost"),
                reader.getOrdinal("Cost"),
                reader.getOrdinal("CreateDate"),
                reader.getOrdinal("CommunicationId"),
                reader.getOrdinal("ConsumerPromotionTypeId"),
                reader.getOrdinal("SystemCreateDate"),
                reader.getOrdinal("SelectedBudgetUseDefinitionId"),
                reader.getOrdinal("SelectedBudgetId"),
                reader.getOrdinal("SettledCost"),
                reader.getOrdinal("ParentCommunicationId")
        };
        return result;
    }

    /**
     * Builds the parameter list shared by INSERT_QUERY and UPDATE_QUERY. The id comes from the
     * caller, not the item, because a new item is only given its id after the insert.
     */
    private List<DbParameter> createParams(ConsumerPromotion item, int id) throws Exception
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifierParam = createParameter("@ConsumerPromotionId", DbType.Integer, id);
        parameterList.add(identifierParam);

        Integer clientPartyRoleId = item.getClientPartyRoleId();
        DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId",
                DbType.Integer, clientPartyRoleId);
        parameterList.add(clientPartyRoleIdParam);

        DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId",
                DbType.Integer, item.getCreatorPartyRoleId());
        parameterList.add(creatorPartyRoleIdParam);

        DbParameterSingleValue consumerPromotionDefinitionIdParam = createParameter("@ConsumerPromotionDefinitionId",
                DbType.Integer, item.getConsumerPromotionDefinitionId());
        parameterList.add(consumerPromotionDefinitionIdParam);

        DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, item.getDateStart());
        parameterList.add(dateStartParam);

        DbParameterSingleValue dateEndParam = createParameter("@DateEnd", DbType.DateTime, item.getDateEnd());
        parameterList.add(dateEndParam);

        DbParameterSingleValue statusIdParam = createParameter("@StatusId", DbType.Integer, item.getStatusId());
        parameterList.add(statusIdParam);

        DbParameterSingleValue nameParam = createParameter("@Name", DbType.Text, item.getName());
        parameterList.add(nameParam);

        DbParameterSingleValue descriptionParam = createParameter("@Description", DbType.Text, item.getDescription());
        parameterList.add(descriptionParam);

        DbParameterSingleValue commentsParam = createParameter("@Comments", DbType.Text, item.getComments());
        parameterList.add(commentsParam);

        DbParameterSingleValue plannedCostParam = createParameter("@PlanedCost", DbType.Real2, item.getPlanedCost());
        parameterList.add(plannedCostParam);

        DbParameterSingleValue costParam = createParameter("@Cost", DbType.Real2, item.getCost());
        parameterList.add(costParam);

        Integer communicationId = item.getCommunicationId();

        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId",
                DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        DbParameterSingleValue consumerPromotionTypeId = createParameter("@ConsumerPromotionTypeId",
                DbType.Integer, item.getConsumerPromotionTypeId());
        parameterList.add(consumerPromotionTypeId);

        // Dla nowej promocji godzinę systemowej daty utworzenia ustawiamy na bieżącą
        Date systemCreateDate = item.getSystemCreateDate();
        // The date object held by the item is changed in place, so the item keeps the new time
        // after saving. Example: a new promotion whose system create date is a day at midnight,
        // saved at 14:05:30, stores that day at 14:05:30.
        if (item.getState() == EntityState.New && systemCreateDate != null)
        {
            Date currentTime = new Date();
            systemCreateDate.setHours(currentTime.getHours());
            systemCreateDate.setMinutes(currentTime.getMinutes());
            systemCreateDate.setSeconds(currentTime.getSeconds());
        }

        Date createDate = item.getCreateDate();

        // The base date prefers the system create date and falls back to the item's create date
        // when that is null. findCreateDate may then replace it with the communication's initiate
        // date, depending on the client's application parameter.
        Date factCreateDate = findCreateDate(communicationId, systemCreateDate != null ? systemCreateDate : createDate, clientPartyRoleId);

        DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime, factCreateDate);
        parameterList.add(createDateParam);
        DbParameterSingleValue systemCreateDateParam = createParameter("@SystemCreateDate",
                DbType.DateTime, systemCreateDate);
        parameterList.add(systemCreateDateParam);

        DbParameterSingleValue selectedBudgetUseDefinitionId = createParameter("@SelectedBudgetUseDefinitionId",
                DbType.Integer,
                item.getSelectedBudgetUseDefinitionId());
        parameterList.add(selectedBudgetUseDefinitionId);

        DbParameterSingleValue selectedBudgetId = createParameter("@SelectedBudgetId",
                DbType.Integer,
                item.getSelectedBudgetId());
        parameterList.add(selectedBudgetId);
        DbParameterSingleValue parentCommunicationId = createParameter("@ParentCommunicationId",
                DbType.Integer, item.getParentCommunicationId());
        parameterList.add(parentCommunicationId);
        DbParameterSingleValue templateConsumerPromotionId = createParameter("@TemplateConsumerPromotionId", DbType.Integer, item.getTemplateConsumerPromotionId());
        parameterList.add(templateConsumerPromotionId);
        return parameterList;
    }

    /**
     * Deletes the row first and then its dependents in a fixed order: objects, activities, the
     * base deleteEntity, linked surveys, linked documents, status logs and budget logs. Each
     * dependent step looks its rows up by the promotion id, not through the deleted row. Returns
     * null.
     */
    private EntityElement deleteEntity(ConsumerPromotion item)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer consumerPromotionId = item.getConsumerPromotionId();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DELETE_QUERY);

        _connector.executeNonQuery(query);

        deletePromotionObjects(consumerPromotionId);
        deletePromotionActivities(consumerPromotionId);
        super.deleteEntity(item);
        deleteLinkedSurvey(consumerPromotionId);
        deleteLinkedDocument(consumerPromotionId);
        ConsumerPromotionLogRepository consumerPromotionLogRepository =
                (ConsumerPromotionLogRepository) RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.ConsumerPromotionLog.getValue());
        // Status logs are removed for the item. Budget logs are removed for the pair of entity
        // type ConsumerPromotion and this id.
        consumerPromotionLogRepository.deleteLogsForPromotion(item);

        BudgetLogRepository budgetLogRepository = new BudgetLogRepository(null);
        budgetLogRepository.deleteBudgetLogsForFact(EntityType.ConsumerPromotion.getValue(), consumerPromotionId);

        return null;
    }

    /**
     * Collects the ids of every document linked to the promotion, then deletes them through the
     * document repository. It also removes the communication task executions recorded for those
     * documents. The reader is closed before either delete runs.
     */
    private void deleteLinkedDocument(Integer consumerPromotionId) throws Exception
    {
        List<Integer> idsCollection = new ArrayList<Integer>();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(SELECT_LINKED_DOCUMENT_ID_COLLECTION_QUERY);
        IDataReader reader = _connector.executeReader(query);
        int surveyIdOrdinal = reader.getOrdinal("DocumentId");
        while (reader.nextResult())
        {
            int surveyId = reader.getInt32(surveyIdOrdinal);
            idsCollection.add(surveyId);
        }
        reader.close();

        DocumentRepository documentRepository = (DocumentRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Document.getValue());
        documentRepository.deleteCollection(idsCollection);
        deleteCommunicationTaskExecutionCollection(EntityType.Document.getValue(), idsCollection);
    }

    /**
     * Survey counterpart of deleteLinkedDocument. It uses the survey repository and the survey
     * entity type for the task execution cleanup.
     */
    private void deleteLinkedSurvey(Integer consumerPromotionId) throws Exception
    {
        List<Integer> idsCollection = new ArrayList<Integer>();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        DbParameterSingleValue identifier = createParameter("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(SELECT_LINKED_SURVEY_ID_COLLECTION_QUERY);
        IDataReader reader = _connector.executeReader(query);
        int surveyIdOrdinal = reader.getOrdinal("SurveyId");
        while (reader.nextResult())
        {
            int surveyId = reader.getInt32(surveyIdOrdinal);
            idsCollection.add(surveyId);
        }
        reader.close();

        SurveyRepository surveyRepository = (SurveyRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Survey.getValue());
        surveyRepository.deleteCollection(idsCollection);
        deleteCommunicationTaskExecutionCollection(EntityType.Survey.getValue(), idsCollection);
    }

    private void deletePromotionActivities(int promotionId) throws Exception
    {
        ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();
        consumerPromotionActivityRepository.deletePromotionActivities(promotionId);
    }

    private void deletePromotionObjects(int promotionId) throws Exception
    {
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        consumerPromotionObjectRepository.deleteObjectsForPromotion(promotionId);
    }

    /**
     * Reads application parameter 21 for the client. Its value must be an integer string, as
     * Integer.parseInt throws NumberFormatException otherwise. The communication's initiate date
     * is used only when the parameter selects it and the promotion has a communication; in every
     * other case the given date is returned.
     */
    private Date findCreateDate(Integer communicationId, Date createDate, Integer clientPartyRoleId) throws Exception
    {
        IAppParameterValue paramValue = AppParameterValueManager
                .getInstance()
                .getAppParameterValue(Integer.valueOf(21), null, clientPartyRoleId);
        String value = paramValue.getValue();
        // Wartość -2910 oznacza datę utworzenia brana z wizyty
        boolean isCommunicationDate =
                Integer.parseInt(value) == -2910;
        Date result;
        if (isCommunicationDate && communicationId != null)
        {
            CommunicationRepository communicationRepository = new CommunicationRepository(null);
            result = communicationRepository.getCommunicationInitiateDate(communicationId);
        }
        else
        {
            result = createDate;
        }
        return result;
    }

    /**
     * Returns {start, end} as clones of the inputs, so callers may move them freely. When a
     * type-available-activity-type record is found, start is shifted by its default start shift.
     * End becomes start plus duration minus one day, or, without a duration, the original end
     * shifted by the same amount. Example: shift 2 with duration 5 turns start day 1 into day 3
     * and end into day 7. Shift 2 with no duration moves an end of day 10 to day 12. No record
     * leaves both dates unchanged.
     */
    private Date[] generateDateRange(Integer consumerPromotionTypeAvailableActivityTypeId, Date dateStart,
                                     Date dateEnd) throws Exception
    {
        Date start = dateStart.clone();
        Date end = dateEnd.clone();

        ConsumerPromotionTypeAvailableActivityType consumerPromotionTypeAvailableActivityType =
                ConsumerPromotionTypeAvailableActivityType
                        .find(consumerPromotionTypeAvailableActivityTypeId);

        boolean defaultDatesSetted = consumerPromotionTypeAvailableActivityType != null;
        if (defaultDatesSetted)
        {
            Integer defaultStartDateShift = consumerPromotionTypeAvailableActivityType.getDefaultStartDateShift();
            Integer defaultDuration = consumerPromotionTypeAvailableActivityType.getDefaultDuration();

            if (defaultStartDateShift != null)
            { // przesuwamy datę początku
                start = DateCalculator.dateAddDays(start, defaultStartDateShift);
            }

            if (defaultDuration != null)
            { // koniec to początek plus czas trwania pomniejszony o jeden dzień
                // Example: a duration of 1 ends on the shifted start day itself.
                end = DateCalculator.dateAddDays(start, defaultDuration - 1);
            }
            else
            {
                if (defaultStartDateShift != null)
                { // bez czasu trwania przesuwamy koniec o to samo przesunięcie
                    end = DateCalculator.dateAddDays(end, defaultStartDateShift);
                }
            }
        }

        Date[] dates = {start, end};
        return dates;
    }

    /**
     * Asks the factory chosen for this promotion to generate derived documents. Each document the
     * collection marks for persisting is persisted, and the whole collection is kept on the
     * promotion. Called from both insertEntity and updateEntity after the row is written.
     */
    private void generateDerivedDocuments(@NonNull ConsumerPromotion consumerPromotion) throws Exception
    {
        DerivedDocumentFactory derivedDocumentFactory = DerivedDocumentFactory.getDerivedDocumentFactory(consumerPromotion);
        DerivedDocumentCollection derivedDocumentCollection = derivedDocumentFactory.generateDerivedDocuments(consumerPromotion);
        List<Document> derivedDocuments = derivedDocumentCollection.getDocumentsToPersist();

        for (Document derivedDocument : derivedDocuments)
        {
            derivedDocument.persist();
        }

        consumerPromotion.setDerivedDocumentCollection(derivedDocumentCollection);
    }

    /**
     * Returns a copy of start set to 23:59:59 of the same day. start itself is not changed, which
     * matters because addActivities keeps advancing it.
     */
    @NonNull
    private Date generateEndDate(Date start)
    {
        Date end = start.clone();
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(59);
        return end;
    }

    private ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository() throws Exception
    {
        return (ConsumerPromotionActivityRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
    }

    private ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository() throws Exception
    {
        return (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
    }

    private ConsumerPromotionRoleRepository getConsumerPromotionRoleRepository() throws Exception
    {
        return (ConsumerPromotionRoleRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
    }

    /**
     * Records a task execution only when the promotion carries a communication task id, which find
     * sets from the CommunicationTaskId key.
     */
    private void insertConsumerPromotionExecution(
            ConsumerPromotion item) throws Exception
    {
        if (item.getCommunicationTaskId() != null)
        {
            insertExecution(item);
        }
    }

    /**
     * Writes the new row with the pooled id and then builds its dependent data between its own
     * beginTransaction and commit or rollback on the connector. Template copies, the status log,
     * the execution, derived documents and target recalculation all run after the id is set on the
     * item.
     */
    @SuppressLint("DefaultLocale")
    private EntityElement insertEntity(ConsumerPromotion item, int id) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(INSERT_QUERY);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);
            // Stored only after the insert statement returns, so the item keeps its old id if the
            // insert throws.
            item.setConsumerPromotionId(id);

            // Jesli promocja zostala skopiowana od template'u:
            if (item.getTemplateConsumerPromotion() != null)
            {
                // A template takes precedence: even a non-local promotion with a template skips
                // the copies in the else branch. Activities are copied before objects, and objects
                // before roles.
                createConsumerPromotionActivitiesFromTemplate(item);
                createConsumerPromotionObjectsFromTemplate(item);
                copyMultipleConsumerPromotionRolesFromTemplate(item);
                // Blokuje atrybuty ograniczające
                item.lockRestrictionAttributes();
            }
            else
            // Jesli jest to lokalna promocja nie przepisuje do niej aktywnosci ani promotion objects:
            if (!item.isLocalPromotion())
            {
                //Kopiujemy aktywnosci promocji
                savePromotionActivities(item);

                //Kopiujemy obiekty promocji
                savePromotionObjects(item);
            }

            //Dodajemy zmiany statusów
            savePromotionLog(item);

            // The execution, derived documents and target recalculation follow the status log in
            // the same order as in updateEntity.
            insertConsumerPromotionExecution(item);
            generateDerivedDocuments(item);
            recalculateTargetsIfNeeded(item, id);

            item.setState(EntityState.Unchanged);

            // String.format uses the default locale, which the SuppressLint annotation on this
            // method allows.
            Logger.logMessage(Logger.LogType.Debug,
                    String.format("ConsumerPromotion zapisany: id=%d", id));
            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
        return item;
    }

    /**
     * Budget attributes are locked only for stored promotions that can load budgets and use them;
     * new promotions keep them editable.
     */
    private void loadAttributesToLock(ConsumerPromotion promotion) throws Exception
    {
        if (promotion.canBeLoadBudget() && !promotion.isNew() && promotion.usesBudgets())
        {
            promotion.lockBudgetAttributes();
        }
    }

    private void modifyBudgetLog(ConsumerPromotion promotion) throws Exception
    {
        BudgetManager budgetManager = new BudgetManager(promotion);
        budgetManager.modifyBudgetLog();
    }

    /**
     * Queues an Update refresh element for the promotion entity type, keyed by the promotion id
     * under the mapping name Id, with the same id in the changes map.
     */
    private void notifyRefreshManager(Integer _consumerPromotionId)
    {
        RefreshElement element = new RefreshElement();

        element.setEntityId(EntityType.ConsumerPromotion.getValue());
        element.setEntityKey(_consumerPromotionId);
        element.setEntityKeyMapping("Id");

        Map<String, Integer> changes = new HashMap<String, Integer>();
        changes.put("Id", _consumerPromotionId);

        element.setChanges(changes);
        element.setChangeType(RefreshElement.ChangeType.Update);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    /**
     * Recalculates targets for the communication element only when the promotion belongs to a
     * communication, is not being deleted and its status has just entered one with the executed
     * marker. It passes the promotion's entity id and the saved id along with the communication.
     */
    private void recalculateTargetsIfNeeded(ConsumerPromotion promotion, Integer id) throws Exception
    {
        Integer communicationId = promotion.getCommunicationId();
        if (communicationId != null && !promotion.getState().equals(EntityState.Deleted))
        {
            if (promotion.didStatusChanged() && promotion.isInStatusWithMarkerExecuted() && !promotion.wasInStatusWithMarkerExecuted())
            {
                TargetCalculationManager
                        .getInstance()
                        .recalculateTargetsForCommunicationElement(communicationId,
                                promotion.getEntity().getId(),
                                id, promotion.getCommunication());
            }
        }
    }

    /**
     * Builds one activity for the promotion and saves it through its own persist call. Activities
     * that require a quantity start with quantity and planned quantity 1. The single-day flag is
     * stored as defaultDatesSetted, and the period id is set only for periodic activities.
     * Attributes and binary attributes are loaded from the activity repository before persisting.
     */
    private void saveConsumerPromotionActivity(ConsumerPromotion consumerPromotion, Date dateStart, Date dateEnd,
                                               ConsumerPromotionActivityRepository activityRepository,
                                               Integer consumerPromotionActivityTypeId,
                                               Integer consumerPromotionTypeAvailableActivityTypeId,
                                               Integer consumerPromotionActivityCategoryId, boolean requiresQuantity,
                                               boolean isSingleDay, Integer periodId) throws Exception
    {
        ConsumerPromotionActivity activity = new ConsumerPromotionActivity();
        if (requiresQuantity)
        {
            Integer defaultQuantity = 1;
            activity.setQuantity(defaultQuantity);
            activity.setPlannedQuantity(defaultQuantity);
        }
        activity.setConsumerPromotion(consumerPromotion);
        activity.setConsumerPromotionActivityCategoryId(consumerPromotionActivityCategoryId);
        activity.setConsumerPromotionActivityType(consumerPromotionActivityTypeId);
        activity.setConsumerPromotionTypeActivityAvailableTypeId(consumerPromotionTypeAvailableActivityTypeId);
        activity.setDefaultDatesSetted(isSingleDay);
        activity.setDateStart(dateStart);
        activity.setDateEnd(dateEnd);
        if (periodId != null)
        {
            activity.setPeriodId(periodId); // aktywnosci wiazane z okresem
        }
        activityRepository.loadAttributes(activity);
        activityRepository.loadBinaryAttributes(activity);

        activity.persist();
    }

    private void savePromotionActivities(ConsumerPromotion promotion) throws Exception
    {
        // The local check repeats the caller's; a local promotion copies no activities here.
        if (!promotion.isLocalPromotion())
        {
            ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();
            consumerPromotionActivityRepository.copyPromotionActivities(promotion);
        }
    }

    /**
     * Dodaje zmianę stanu do tabeli ConsumerPromotionLog
     *
     * @param consumerPromotion Promocja konsumencka
     */
    private void savePromotionLog(ConsumerPromotion consumerPromotion) throws Exception
    {
        // A log entry is written only when the status changed; saving with the same status adds
        // nothing.
        if (consumerPromotion.didStatusChanged())
        {
            ConsumerPromotionLogRepository consumerPromotionLogRepository =
                    (ConsumerPromotionLogRepository) RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.ConsumerPromotionLog.getValue());

            consumerPromotionLogRepository.storeConsumerPromotionLog(consumerPromotion);
        }
    }

    private void savePromotionObjects(ConsumerPromotion promotion)
            throws Exception
    {
        // As in savePromotionActivities, a local promotion copies no objects here.
        if (!promotion.isLocalPromotion())
        {
            ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
            consumerPromotionObjectRepository.copyObjectsForPromotion(promotion);
        }
    }

    /**
     * Persists each single-party role of the promotion. A role with a party is attached to the
     * promotion when its entityElementId is null or 0, and is marked deleted when the promotion is
     * being deleted. A role without a party is marked deleted in every case. Null entries in the
     * map are skipped, and a null map does nothing.
     */
    private void saveSingleConsumerPromotionRoles(ConsumerPromotion promotion) throws Exception
    {
        boolean isDeleted = promotion.getState().equals(EntityState.Deleted);

        Map<ConsumerPromotionRoleDefinition, ConsumerPromotionRole> singleConsumerPromotionRoles = promotion
                .getSingleConsumerPromotionRoles();
        if (singleConsumerPromotionRoles != null)
        {

            for (ConsumerPromotionRole promotionRole : singleConsumerPromotionRoles.values())
            {
                if (promotionRole != null)
                {
                    if (promotionRole.getPartyRoleId() != null)
                    {
                        // Ustawiamy entityElementId, jesli rola nie jest jeszcze powiązana z promocją
                        Integer roleEntityElementId = promotionRole.getEntityElementId();
                        if (roleEntityElementId == null || roleEntityElementId.equals(0))

                        {
                            promotionRole.setEntityElementId(promotion.getConsumerPromotionId());
                        }

                        if (isDeleted)
                        {
                            promotionRole.setState(EntityState.Deleted);
                        }
                    }
                    else
                    {
                        promotionRole.setState(EntityState.Deleted);
                    }
                    promotionRole.persist();
                }
            }
        }
    }

    /**
     * Rewrites the row under the item's own id between its own beginTransaction and commit or
     * rollback. It then logs a status change, records a task execution, regenerates derived
     * documents and recalculates communication targets, mirroring insertEntity without the copying
     * steps.
     */
    private EntityElement updateEntity(ConsumerPromotion item)
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            int id = item.getConsumerPromotionId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UPDATE_QUERY);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            savePromotionLog(item);

            insertConsumerPromotionExecution(item);

            generateDerivedDocuments(item);

            recalculateTargetsIfNeeded(item, id);

            // Marked Unchanged only after every step above has run without an exception.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }
}
