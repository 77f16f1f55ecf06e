/*
 * Loads and maintains the list of activities shown for one communication: tasks, documents,
 * surveys, consumer promotions, sales promotions, interim documents and offer presentations.
 * loadTaskExecutionList binds the communication's owner party role, customer, id, start date,
 * review flag and two translated labels into one UNION query. It turns each row into a
 * CommunicationTaskExecution, routes rows that carry an audited activity id into a separate audit
 * list, and collapses repeated document rows before handing both lists to the
 * CommunicationExecution. createTaskExecutionForPromotion builds the same kind of entry for a
 * single consumer promotion in memory, following the state, link and schedule rules of the query's
 * promotion branch, so the two must be changed together. The two delete methods remove every
 * stored execution row for one document or one sales promotion, using the inherited _connector and
 * createParameter helpers.
 */
package mobile.touch.repository.communication;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.validation.Binding;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Uses the generic base class for its _connector and createParameter helpers; entries are produced
 * as CommunicationTaskExecution objects by the methods below rather than through the EntityElement
 * find and modify overrides.
 */
public class CommunicationTaskExecutionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Constructor

    public CommunicationTaskExecutionRepository(RepositoryIdentity identity)
            throws Exception
    {
        // Passes the identity on unchanged; the helper repositories created inside
        // createTaskExecutionForPromotion get a null identity instead.
        super(identity);
    }

    //endregion

    //region Methods

    public CommunicationTaskExecution createTaskExecutionForPromotion(ConsumerPromotion promotion,
                                                                      Integer communicationContentTypeId,
                                                                      Date communicationDate)
            throws Exception
    {
        //Pobieranie danych do obiektu
        ConsumerPromotionDefinition promotionDefinition = promotion.getConsumerPromotionDefinition();
        // Helper repository created with a null identity, used only for the one lookup on the next
        // line.
        ConsumerPromotionRepository promotionRepository = new ConsumerPromotionRepository(null);
        // Looks up the execution id already stored for this promotion; it fills the same
        // constructor slot that the CommunicationTaskExecutionId column fills for loaded rows.
        Integer communicationTaskExecutionId = promotionRepository.getCommunicationTaskExecutionId(promotion);
        // No communication task is linked to an entry built here, whereas loaded rows take it from
        // the left-joined execution row.
        Integer communicationTaskId = null;
        // A promotion without a definition object gets definition id 0, not null.
        Integer definitionId = (promotionDefinition == null) ? 0 : promotionDefinition.getConsumerPromotionDefinitionId();
        // The entity pair names the promotion itself; the link to its promotion type is set
        // separately further down.
        Integer entityId = EntityType.ConsumerPromotion.getValue();
        Integer entityElementId = promotion.getConsumerPromotionId();
        String name = promotion.getName();
        // Either date may be null; the information text and the completion check both handle a
        // missing date.
        Date startDate = promotion.getDateStart();
        Date endDate = promotion.getDateEnd();
        String information = null;
        // The information text needs both dates; with either one missing it stays null, the same
        // rule the reading loop applies to the StartDate and EndDate columns.
        if (startDate != null && endDate != null)
        {
            information = this.createInformationText(startDate, endDate);
        }

        //Obsługa stanów
        List<StatusMarkerDefinition> statusMarkers = promotion.getStatusMarker();
        // Set when the promotion's status markers include Executed or NotRelized; this is only
        // half of the completion condition.
        boolean isExecutedOrNotRealizedStatus = false;
        if (StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.Executed) ||
                StatusMarkerDefinition.containsMarkerDefinition(statusMarkers, StatusMarkerDefinition.NotRelized))
        {
            isExecutedOrNotRealizedStatus = true;
        }
        // A null end date counts as not past, so a promotion without an end date always stays
        // InProgress here.
        boolean isDateAfterEnd = endDate != null && DateCalculator.getCurrentDate().after(endDate);

        CommunicationExecutionState executionState;
        // Both conditions must hold: an Executed promotion whose end date has not passed is still
        // InProgress, and so is a promotion past its end without either marker. The query's
        // promotion branch likewise switches state only when today is after DateEnd and a status
        // marker is present.
        if (isExecutedOrNotRealizedStatus && isDateAfterEnd)
        {
            executionState = CommunicationExecutionState.Completed;
        }
        else
        {
            executionState = CommunicationExecutionState.InProgress;
        }

        //Tworzenie obiektu
        String additionalInformation = promotion.getStatusName();
        // By default the entry links to the promotion's type, as the query's CASE expressions do
        // when ConsumerPromotionDefinitionId is null.
        Integer linkedEntityId = EntityType.ConsumerPromotionType.getValue();
        Integer linkedEntityElementId = promotion.getConsumerPromotionTypeId();
        // With a definition object both link fields are cleared, matching the ELSE null of those
        // CASE expressions.
        if (promotionDefinition != null)
        {
            linkedEntityId = null;
            linkedEntityElementId = null;
        }
        // Second helper repository, also created with a null identity, used to find the schedule
        // window for the promotion's definition.
        ActionDefinitionScheduleRepository scheduleRepository = new ActionDefinitionScheduleRepository(null);
        // The lookup uses the definition id stored on the promotion itself and the communication
        // date passed in, so it runs even when the definition object above is null.
        Pair<Date, Date> dates = scheduleRepository.getStartAndEndDates(EntityType.ConsumerPromotionDefinition.getValue(),
                                                                        promotion.getConsumerPromotionDefinitionId(),
                                                                        communicationDate);
        // As in LoadTaskExecutionListQuery, the entry is outside the current schedule only when a
        // schedule exists and both promotion dates lie outside it; with no schedule it is inside.
        Date firstDate = (dates != null) ? dates.first : new Date();
        Date secondDate = (dates != null) ? dates.second : new Date();
        // Worked example: with a schedule window of 1 to 31 March, a promotion running 1 to 30
        // April has both dates outside it and is marked false, while one running 15 March to 15
        // April keeps its start inside and stays true.
        boolean isFromCurrentSchedule = !(dates != null &&
                                          DateCalculator.notBetween(startDate, firstDate, secondDate) &&
                                          DateCalculator.notBetween(endDate, firstDate, secondDate));
        // An entry built here counts as both coming from and added in the current communication:
        // this single flag is passed for both the from-current and added-in-current constructor
        // arguments.
        boolean isFromCurrentCommunication = true;
        // The remaining fields take the values the query's promotion branch emits: no icon,
        // detail, audit or communication id, not interim, no effectiveness and not in the
        // workflow, with creator party role and status taken from the promotion, as in the query.
        Integer taskIconId = null;
        Integer creatorPartyRoleId = promotion.getCreatorPartyRoleId();
        Integer statusId = promotion.getStatusId();
        Integer detailEntityId = null;
        Integer detailEntityElementId = null;
        // A null audited activity id is what places loaded rows in the main list rather than the
        // audit list.
        Integer auditedActivityId = null;
        boolean isInterim = false;
        Integer isEffective = null;
        boolean inCommunicationWorkflow = false;
        Integer taskCommunicationId = null;

        // Arguments must follow the constructor's order exactly; the same state fills both the
        // state and icon slots because the promotion branch of the query computes both columns
        // with identical CASE expressions.
        CommunicationTaskExecution execution = new CommunicationTaskExecution(communicationTaskExecutionId,
                                                                              communicationTaskId,
                                                                              communicationContentTypeId,
                                                                              definitionId,
                                                                              entityId,
                                                                              entityElementId,
                                                                              name,
                                                                              executionState,
                                                                              executionState,
                                                                              information,
                                                                              additionalInformation,
                                                                              linkedEntityId,
                                                                              linkedEntityElementId,
                                                                              isFromCurrentSchedule,
                                                                              isFromCurrentCommunication,
                                                                              isFromCurrentCommunication,
                                                                              taskIconId,
                                                                              creatorPartyRoleId,
                                                                              startDate,
                                                                              endDate,
                                                                              statusId,
                                                                              detailEntityId,
                                                                              detailEntityElementId,
                                                                              auditedActivityId,
                                                                              isInterim,
                                                                              isEffective,
                                                                              inCommunicationWorkflow,
                                                                              taskCommunicationId);
        return execution;
    }

    /**
     * Deletes the execution rows of one document in every communication, since DeleteQuery filters
     * only on entity type and element id.
     */
    public void deleteTaskExecutionForDocument(Integer documentId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The document entity type value is bound to @EntityId; this is the only difference from
        // the sales promotion delete.
        List<DbParameter> parameterList = this.createParams(documentId, EntityType.Document.getValue());
        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);
        // The affected row count is not read, so deleting for an element that has no execution
        // rows completes without any signal.
        this._connector.executeNonQuery(query);
    }

    /**
     * Same steps as the document delete, but bound to the sales promotion entity type.
     */
    public void deleteTaskExecutionForSalesPromotion(Integer salesPromotionId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = this.createParams(salesPromotionId, EntityType.SalesPromotion.getValue());
        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);
        this._connector.executeNonQuery(query);
    }

    //endregion

    //region Overrides of GenericBaseDbEntityRepository<EntityElement>

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    /**
     * Fills the given execution with the entries shown for its communication: binds parameters
     * from execution.getCommunication(), reads every row of the UNION query into an entry, splits
     * audit entries from the rest, removes repeated document entries and adds both lists to the
     * execution. getCommunication() is dereferenced several times before the query runs, so it
     * must not be null.
     */
    public void loadTaskExecutionList(CommunicationExecution execution)
            throws Exception
    {
        // Main entries are collected here; the audit list stays null until the first row with an
        // AuditedActivityId, so the audit add call is skipped entirely when there is none.
        List<CommunicationTaskExecution> result = new ArrayList<CommunicationTaskExecution>();
        List<CommunicationTaskExecution> auditTaskExecution = null;

        // Each named parameter is added once even though the query text refers to several of them
        // in many places.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //@UserId
        DbParameterSingleValue userId = this.createParameter("@UserId",
                                                             DbType.Integer,
                                                             execution.getCommunication().getOwnerPartyRoleId());
        // The owner's party role is matched against the task owner (any user when the task has
        // none, through IFNULL), the document creator's party summary, and the creator of surveys,
        // interim documents and offer presentations; consumer and sales promotion rows are not
        // filtered by it.
        parameterList.add(userId);

        //@CustomerPartyRoleId
        DbParameterSingleValue customerPartyRoleId = this.createParameter("@CustomerPartyRoleId",
                                                                          DbType.Integer,
                                                                          execution.getCommunication().getCustomerPartyRoleId());
        // Tasks match through their own customer or an action context's ConcernsElementId;
        // documents whose client summary has no party role match any customer through IFNULL;
        // surveys, consumer promotions, interim documents and offer presentations need an exact
        // match, and sales promotion rows are not filtered by customer.
        parameterList.add(customerPartyRoleId);

        //@CommunicationId
        DbParameterSingleValue communicationId = this.createParameter("@CommunicationId",
                                                                      DbType.Integer,
                                                                      execution.getCommunicationId());
        // Most branches keep only rows whose CommunicationId equals this value; it also drives the
        // execution-state and current-communication CASE expressions.
        parameterList.add(communicationId);

        //@CommunicationDate
        DbParameterSingleValue communicationDate = this.createParameter("@CommunicationDate",
                                                                        DbType.DateTime,
                                                                        execution.getCommunication().getDateInitiated());
        // Used only by the consumer promotion branch: schedules whose DateEnd is null or not
        // before this date are grouped per definition, taking the earliest start and the earliest
        // end, and those bounds decide IsFromCurrentSchedule.
        parameterList.add(communicationDate);

        //@RealizationTranslate
        DbParameterSingleValue realizationTranslate = this.createParameter("@RealizationTranslate",
                                                                           DbType.Text,
                                                                           RealizationTranslate);
        // Survey rows are named with this label followed by the survey id in parentheses, so
        // survey 42 shows as the label then " (42)".
        parameterList.add(realizationTranslate);

        //@SuggestionTranslate
        DbParameterSingleValue suggestionTranslate = this.createParameter("@SuggestionTranslate",
                                                                          DbType.Text,
                                                                          SuggestionTranslate);
        // Interim document rows are named by their document definition name with this label in
        // parentheses after it.
        parameterList.add(suggestionTranslate);
        
        //@Review
        DbParameterSingleValue review = this.createParameter("@Review",
                                                             DbType.Integer,
                                                             (execution.getCommunication().isReview() ? 1 : 0));
        // Sent as 1 or 0 because the query tests @Review = 1; when it is 1, a task created in this
        // communication whose ParentCommunicationId differs (a null parent counts as 0) gets
        // execute code 4 even if an execution row exists, unless its status marker definition is
        // 3, which is tested first.
        parameterList.add(review);

        // The query is a UNION of seven SELECTs over tasks, documents, surveys, consumer
        // promotions, sales promotions, interim documents and offer presentations. Each must
        // return the same 27 columns in the same order, and a compound SELECT takes its column
        // names from the first SELECT, so the ordinals below resolve against the task branch's
        // aliases. UNION also drops rows that are identical in every column.
        query.setQueryTemplate(LoadTaskExecutionListQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        // Ordinals are resolved once before the loop; adding a column means adding it at the same
        // position in every branch and reading it here.
        int communicationTaskExecutionIdOrdinal = reader.getOrdinal("CommunicationTaskExecutionId");
        int communicationTaskIdOrdinal = reader.getOrdinal("CommunicationTaskId");
        int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
        int entityIdOrdinal = reader.getOrdinal("EntityId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int definitionIdOrdinal = reader.getOrdinal("DefinitionId");
        int nameOrdinal = reader.getOrdinal("Name");
        int executeStateOrdinal = reader.getOrdinal("ExecuteState");
        int executeStateIconOrdinal = reader.getOrdinal("ExecuteStateIcon");
        int startDateOrdinal = reader.getOrdinal("StartDate");
        int endDateOrdinal = reader.getOrdinal("EndDate");
        int additionalInformationOrdinal = reader.getOrdinal("AdditionalInformation");
        int linkedEntityIdOrdinal = reader.getOrdinal("LinkedEntityId");
        int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");
        int isFromCurrentScheduleOrdinal = reader.getOrdinal("IsFromCurrentSchedule");
        int isFromCurrentCommunicationOrdinal = reader.getOrdinal("IsFromCurrentCommunication");
        int isAddInCurrentCommunicationOrdinal = reader.getOrdinal("IsAddInCurrentCommunication");
        int taskIconIdOrdinal = reader.getOrdinal("TaskIconId");
        int creatorPartyRoleIdOrdinal = reader.getOrdinal("CreatorPartyRoleId");
        int statusIdOrdinal = reader.getOrdinal("StatusId");
        int detailEntityIdOrdinal = reader.getOrdinal("DetailEntityId");
        int detailEntityElementIdOrdinal = reader.getOrdinal("DetailEntityElementId");
        int auditedActivityIdOrdinal = reader.getOrdinal("AuditedActivityId");
        int interimOrdinal = reader.getOrdinal("IsInterim");
        int isEffectiveOrdinal = reader.getOrdinal("IsEffective");
        int inCommunicationWorkflowOrdinal = reader.getOrdinal("InCommunicationWorkflow");
        int communicationIdOrdinal = reader.getOrdinal("CommunicationId");

        // Each pass reads one row of the combined result; with no rows both lists stay empty, and
        // the empty main list is still passed on.
        while (reader.nextResult())
        {
            // Nullable integer columns are checked with isDBNull before getInt32 and become null;
            // the outer-joined execution and communication task columns are null for elements
            // never executed.
            Integer communicationTaskExecutionId = (reader.isDBNull(communicationTaskExecutionIdOrdinal)) ? null : reader.getInt32(communicationTaskExecutionIdOrdinal);
            Integer communicationTaskId = (reader.isDBNull(communicationTaskIdOrdinal)) ? null : reader.getInt32(communicationTaskIdOrdinal);
            Integer communicationContentTypeId = (reader.isDBNull(communicationContentTypeIdOrdinal)) ? null : reader.getInt32(communicationContentTypeIdOrdinal);
            // EntityId and EntityElementId are read as plain ints: every branch emits a literal
            // EntityId and takes the element id from a table it reads without an outer join.
            int entityId = reader.getInt32(entityIdOrdinal);
            int entityElementId = reader.getInt32(entityElementIdOrdinal);
            Integer definitionId = (reader.isDBNull(definitionIdOrdinal)) ? null : reader.getInt32(definitionIdOrdinal);
            String name = (reader.isDBNull(nameOrdinal)) ? null : reader.getString(nameOrdinal);
            // State and icon are separate codes, each converted through getType. They differ in
            // the task branch: a task with no status marker, no execution row and another
            // communication gets state 5 but icon 2, because the icon's last WHEN drops the
            // execution-row test.
            int executeState = reader.getInt32(executeStateOrdinal);
            CommunicationExecutionState executionState = CommunicationExecutionState.getType(executeState);
            int executeStateIcon = reader.getInt32(executeStateIconOrdinal);
            CommunicationExecutionState executionStateIcon = CommunicationExecutionState.getType(executeStateIcon);
            // Holds the task's own communication for tasks, the communication step's for documents
            // and the offer presentation's own for offers; the other branches return null.
            Integer taskCommunicationId = reader.getNInt32(communicationIdOrdinal);

            Date startDate = null;
            Date endDate = null;
            String information = null;
            // Only the consumer promotion branch fills StartDate and EndDate; both must be present
            // to set either date and the information text, so a row with just one date keeps
            // neither.
            if (!reader.isDBNull(startDateOrdinal) && !reader.isDBNull(endDateOrdinal))
            {
                startDate = reader.getDateTime(startDateOrdinal);
                endDate = reader.getDateTime(endDateOrdinal);
                information = this.createInformationText(startDate, endDate);
            }

            // Documents and interim documents carry the sales promotion definition name, consumer
            // promotions their status name; the other branches return null.
            String additionalInformation = (reader.isDBNull(additionalInformationOrdinal)) ? null : reader.getString(additionalInformationOrdinal);
            // Filled from the document's or survey's own link columns, or for consumer promotions
            // by the CASE on ConsumerPromotionDefinitionId.
            Integer linkedEntityId = (reader.isDBNull(linkedEntityIdOrdinal)) ? null : reader.getInt32(linkedEntityIdOrdinal);
            Integer linkedEntityElementId = (reader.isDBNull(linkedEntityElementIdOrdinal)) ? null : reader.getInt32(linkedEntityElementIdOrdinal);
            // This flag and the four other boolean columns read below are never NULL: every branch
            // emits a literal or a CASE with an ELSE, which is why they are read without isDBNull.
            // Only the consumer promotion branch can set IsFromCurrentSchedule to 0.
            boolean isFromCurrentSchedule = reader.getBoolean(isFromCurrentScheduleOrdinal);
            // A row can be from the current communication without being added in it: for tasks and
            // consumer promotions, a ParentCommunicationId equal to the current id sets only
            // IsFromCurrentCommunication.
            boolean isFromCurrentCommunication = reader.getBoolean(isFromCurrentCommunicationOrdinal);
            boolean isAddInCurrentCommunication = reader.getBoolean(isAddInCurrentCommunicationOrdinal);
            // Documents get an icon only when a sales promotion references them and interim
            // documents always get one; other branches return null.
            Integer taskIconId = (reader.isDBNull(taskIconIdOrdinal)) ? null : reader.getInt32(taskIconIdOrdinal);
            Integer creatorPartyRoleId = (reader.isDBNull(creatorPartyRoleIdOrdinal)) ? null : reader.getInt32(creatorPartyRoleIdOrdinal);
            Integer statusId = (reader.isDBNull(statusIdOrdinal)) ? null : reader.getInt32(statusIdOrdinal);
            Integer detailEntityId = (reader.isDBNull(detailEntityIdOrdinal)) ? null : reader.getInt32(detailEntityIdOrdinal);
            Integer detailEntityElementId = (reader.isDBNull(detailEntityElementIdOrdinal)) ? null : reader.getInt32(detailEntityElementIdOrdinal);
            // Taken from the document's or survey's audited id; it decides below which list the
            // entry joins.
            Integer auditedActivityId = (reader.isDBNull(auditedActivityIdOrdinal)) ? null : reader.getInt32(auditedActivityIdOrdinal);
            // Only the interim document branch sets IsInterim to 1.
            boolean interim = reader.getBoolean(interimOrdinal);
            // Only the survey branch reads a real IsEffective value; all others return null.
            Integer isEffective = (reader.isDBNull(isEffectiveOrdinal)) ? null : reader.getInt32(isEffectiveOrdinal);
            // Only the document branch computes this flag: 1 when the document's CommunicationId
            // is null or another communication and the CASE's marker or content-type test holds.
            boolean inCommunicationWorkflow = reader.getBoolean(inCommunicationWorkflowOrdinal);

            // Arguments follow the constructor's order; the icon state goes in the second state
            // slot and isAddInCurrentCommunication in the second flag slot, the slots that the
            // promotion builder fills by repeating one value.
            CommunicationTaskExecution item = new CommunicationTaskExecution(communicationTaskExecutionId,
                                                                             communicationTaskId,
                                                                             communicationContentTypeId,
                                                                             definitionId,
                                                                             entityId,
                                                                             entityElementId,
                                                                             name,
                                                                             executionState,
                                                                             executionStateIcon,
                                                                             information,
                                                                             additionalInformation,
                                                                             linkedEntityId,
                                                                             linkedEntityElementId,
                                                                             isFromCurrentSchedule,
                                                                             isFromCurrentCommunication,
                                                                             isAddInCurrentCommunication,
                                                                             taskIconId,
                                                                             creatorPartyRoleId,
                                                                             startDate,
                                                                             endDate,
                                                                             statusId,
                                                                             detailEntityId,
                                                                             detailEntityElementId,
                                                                             auditedActivityId,
                                                                             interim,
                                                                             isEffective,
                                                                             inCommunicationWorkflow,
                                                                             taskCommunicationId);

            // Entries that audit another document or survey go to the audit list and all others to
            // the main list; for example rows with AuditedActivityId null, 17 and null give two
            // main entries and one audit entry.
            if (auditedActivityId == null)
            {
                result.add(item);
            }
            else
            {
                if (auditTaskExecution == null)
                {
                    // Created lazily so the execution receives an audit list only when at least
                    // one audit row was read.
                    auditTaskExecution = new ArrayList<CommunicationTaskExecution>();
                }
                auditTaskExecution.add(item);
            }
        }

        // The reader is closed before the in-memory steps; deduplication works only on the
        // collected list.
        reader.close();
        // The documents branch left-joins execution rows and their communication steps, so one
        // document can appear once per execution with a different CommunicationId; only the main
        // list is deduplicated, audit entries are passed on as read.
        this.removeDuplicateExecutionsForDocuments(result, execution.getCommunicationId());
        // The main list is handed over even when empty.
        execution.addAllTaskExecution(result);

        if (auditTaskExecution != null)
        {
            execution.addAllAuditTaskExecution(auditTaskExecution);
        }
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    //endregion

    //region Private methods

    private String createInformationText(Date startDate, Date endDate)
    {
        // Builds "From start To end" with a single space between the four parts, both dates
        // formatted with DateFormat and both labels taken from the translated constants.
        StringBuilder builder = new StringBuilder(From);
        builder.append(" ");
        builder.append(ValueFormatter.formatDateValue(startDate, DateFormat));
        builder.append(" ");
        builder.append(To);
        builder.append(" ");
        builder.append(ValueFormatter.formatDateValue(endDate, DateFormat));
        String information = builder.toString();
        return information;
    }

    private List<DbParameter> createParams(Integer entityElementId, int entityId)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //@EntityElementId
        DbParameterSingleValue identifier = createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(identifier);

        //@EntityId
        DbParameterSingleValue entityIdParam = createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        return parameterList;
    }

    /**
     * Keeps at most one entry per document, preferring one from the current communication and
     * otherwise the later one. Worked example with current communication 5 and three rows for
     * document 7 with communication ids 3, 5, 3: the first is stored, the second replaces it
     * because 3 is not current, and the third is dropped because the stored one is current,
     * leaving the middle row.
     */
    private void removeDuplicateExecutionsForDocuments(List<CommunicationTaskExecution> taskExecutionList,
                                                       Integer currentCommunicationId)
    {
        // Maps each document's element id to the entry kept so far; entries marked for removal are
        // collected separately.
        Map<Integer, CommunicationTaskExecution> map = new HashMap<Integer, CommunicationTaskExecution>();
        List<CommunicationTaskExecution> toRemove = new ArrayList<CommunicationTaskExecution>();

        for (CommunicationTaskExecution execution : taskExecutionList)
        {
            // Non-document entries pass through untouched; among document entries the key is the
            // element id.
            if (execution.getEntityId() == DocumentEntityType)
            {
                Integer entityElementId = execution.getEntityElementId();
                CommunicationTaskExecution prevExecution = map.get(entityElementId);

                // The first entry seen for a document is kept for now.
                if (prevExecution == null)
                {
                    map.put(entityElementId, execution);
                }
                else
                {
                    // An earlier entry not from the current communication always gives way to the
                    // later one.
                    if (!Binding.objectsEqual(prevExecution.getCommunicationId(),
                                              currentCommunicationId))
                    {
                        toRemove.add(prevExecution);
                        map.put(entityElementId, execution);
                    }
                    else
                    {
                        // The earlier entry is from the current communication, so a later entry
                        // from elsewhere is dropped.
                        if (!Binding.objectsEqual(execution.getCommunicationId(),
                                                  currentCommunicationId))
                        {
                            toRemove.add(execution);
                        }
                        else
                        {
                            // Both entries are from the current communication; the later one
                            // replaces the earlier.
                            if (Binding.objectsEqual(prevExecution.getCommunicationId(),
                                                     execution.getCommunicationId()))
                            {
                                toRemove.add(prevExecution);
                                map.put(entityElementId, execution);
                            }
                            else
                            {
                                toRemove.add(execution);
                            }
                        }
                    }
                }
            }
        }

        // Removal happens after the loop because removing from the ArrayList passed by
        // loadTaskExecutionList during the for-each loop would throw
        // ConcurrentModificationException.
        taskExecutionList.removeAll(toRemove);
    }

    //endregion

    //region Constants

    private static final String DateFormat = "DM";
    /**
     * Has no communication filter: every execution row for the element, in any communication, is
     * deleted.
     */
    private static final String DeleteQuery = "delete from " +
                                              "	dbo_CommunicationTaskExecution " +
                                              "where " +
                                              "   EntityId = @EntityId " +
                                              "	and EntityElementId = @EntityElementId";

    //endregion

    private final static String LoadTaskExecutionListQuery =
            "SELECT comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId," +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "55 as EntityId, " +
            "tsk.TaskId AS EntityElementId, " +
            "tsk.TaskDefinitionId as DefinitionId, " +
            "tsk.Title AS Name, " +
            "CASE " + //Execute State
            "WHEN sm.StatusMarkerDefinitionId = 3 " +
            "THEN 3 " +
            "WHEN " +
            "(comte.CommunicationTaskExecutionId IS NULL " +
            "AND" +
            " tsk.CommunicationId IS NOT NULL " +
            "AND" +
            " tsk.CommunicationId = @CommunicationId " +
            ") " +
            " OR " +
            " (@Review = 1 AND tsk.CommunicationId = @CommunicationId and IFNULL(tsk.ParentCommunicationId,0) <> @CommunicationId)" +
            "THEN 4 " +
            "WHEN " +
            "sm.StatusMarkerId IS NOT NULL " +
            "AND " +
            "comte.CommunicationTaskExecutionId IS NOT NULL " +
            "THEN 1 " +
            "WHEN " +
            "sm.StatusMarkerId IS NULL " +
            "AND " +
            "comte.CommunicationTaskExecutionId IS NOT NULL " +
            "THEN 2 " +
            "ELSE 5 " +
            "END AS ExecuteState, " +

            "CASE "+ //Execute StateIcon
            "WHEN sm.StatusMarkerDefinitionId = 3 " +
            "THEN 3 " +
            "WHEN " +
            "(comte.CommunicationTaskExecutionId IS NULL " +
            "AND" +
            " tsk.CommunicationId IS NOT NULL " +
            "AND" +
            " tsk.CommunicationId = @CommunicationId " +
            ") " +
            " OR " +
            " (@Review = 1 AND tsk.CommunicationId = @CommunicationId and IFNULL(tsk.ParentCommunicationId,0) <> @CommunicationId)" +
            "THEN 4 " +
            "WHEN " +
            "sm.StatusMarkerId IS NOT NULL " +
            "AND " +
            "comte.CommunicationTaskExecutionId IS NOT NULL " +
            "THEN 1 " +
            "WHEN " +
            "sm.StatusMarkerId IS NULL " +
            "THEN 2 " +
            "ELSE 5 " +
            "END AS ExecuteStateIcon, " +

            "null AS StartDate, " +
            "null AS EndDate, " +
            "null AS AdditionalInformation, " +
            "null AS LinkedEntityId," +
            "null AS LinkedEntityElementId, " +
    		"1 AS IsFromCurrentSchedule, " +
            //IsFromCurrentCommunication
            "CASE " +
            "WHEN (tsk.CommunicationId IS NOT NULL AND tsk.CommunicationId = @CommunicationId) " +
            "OR (tsk.ParentCommunicationId IS NOT NULL AND tsk.ParentCommunicationId = @CommunicationId) " +
            "THEN 1 " +
            "ELSE 0 END AS IsFromCurrentCommunication, " +

            "CASE " +
            "WHEN (tsk.CommunicationId IS NOT NULL AND tsk.CommunicationId = @CommunicationId) " +
            "THEN 1 " +
            "ELSE 0 END AS IsAddInCurrentCommunication, " +
            "null as TaskIconId," +
            "null as CreatorPartyRoleId," +
            "tsk.TaskStatusId as StatusId, " +
            "null AS DetailEntityId," +
            "null AS DetailEntityElementId, " +
            "null AS AuditedActivityId, " +
            "0 as IsInterim, " +
            "null as IsEffective, " +
            "0 as InCommunicationWorkflow, " +
            "tsk.CommunicationId as CommunicationId " +

            "FROM " +
            "dbo_Task tsk " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTaskExecution comte " +
            "ON " +
            "tsk.TaskId = comte.EntityElementId AND comte.EntityId = 55 " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTask comt " +
            "ON " +
            " comte.CommunicationTaskId = comt.CommunicationTaskId " +
            "LEFT OUTER JOIN " +
            "dbo_ActionContext ac " +
            "ON " +
            "ac.EntityId = 55 " +
            " AND " +
            "ac.EntityElementId = tsk.TaskId " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sm " +
            "ON " +
            "tsk.TaskStatusId = sm.StatusId " +
            "AND " +
            "sm.StatusMarkerDefinitionId in (3,4,5,6,7,8)"+
            "WHERE " +
            " ( @CustomerPartyRoleId = tsk.CustomerPartyRoleId OR @CustomerPartyRoleId = ac.ConcernsElementId ) " +
            " AND " +
            "(( @CommunicationId = tsk.CommunicationId and comte.CommunicationTaskExecutionId IS NULL) OR ( sm.StatusMarkerId IS NULL and (@UserId = IFNULL( tsk.OwnerPartyRoleId, @UserId ) )) OR ( tsk.ParentCommunicationId IS NOT NULL AND tsk.ParentCommunicationId = @CommunicationId))" +
            "UNION " +
            /*Lista dokumentów*/
            "select " +
            "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId, " +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "114 as EntityId, " +
            "doc.DocumentId as EntityElementId, " +
            "doc.DocumentDefinitionId as DefinitionId, " +
            "doc.DocumentNumber as Name, " +
            /*Execute State*/
            "case " +
            "when (sm.StatusMarkerId is not null or sms.StatusMarkerId is not null) then 1 " +
            "when (sm.StatusMarkerId is null and sms.StatusMarkerId is null) then 2 " +
            "when sm1.StatusMarkerId is not null and (doc.CommunicationId != @CommunicationId or doc.CommunicationId is null or comt.CommunicationContentTypeId = 9) then 1 " +
            "else null " +
            "end as ExecuteState, " +
            /*Execute State Icon*/
            "case " +
            "when (sm.StatusMarkerId is not null or sms.StatusMarkerId is not null) then 1 " +
            "when (sm.StatusMarkerId is null and sms.StatusMarkerId is null) then 2 " +
            "when sm1.StatusMarkerId is not null and (doc.CommunicationId != @CommunicationId or doc.CommunicationId is null or comt.CommunicationContentTypeId = 9) then 1 " +
            "else null end as ExecuteStateIcon, " +
            "null as StartDate, " +
            "null as EndDate, " +
            "spd.Name as AdditionalInformation, " +
            "doc.LinkedEntityId as LinkedEntityId," +
            "doc.LinkedEntityElementId as LinkedEntityElementId, " +
            "1 as IsFromCurrentSchedule, " +
            /*Is From Current Communication*/
            "case when comt.CommunicationContentTypeId = 9 or (sm1.StatusId is not null and ifnull(doc.LinkedEntityId, 0) = 222 )" +
            "	then case when doc.CommunicationId = @CommunicationId then 1 else 0 end " +
            "	else 1 " +
            "end as IsFromCurrentCommunication, " +
            /*Is Add In Current Communication*/
            "case when comt.CommunicationContentTypeId = 9 or (sm1.StatusId is not null and ifnull(doc.LinkedEntityId, 0) = 222 ) then " +
            "case when doc.CommunicationId <> @CommunicationId and comte.CommunicationTaskExecutionId is not null and coms.CommunicationId = @CommunicationId then 1 else 0 end " +
            " else 1 " +
            "end as IsAddInCurrentCommunication, " +
            " case when sp.SalesPromotionId is not null then 1400 else null end as TaskIconId," + //ikona do wnioskowania o promocje
            "null as CreatorPartyRoleId," +
            "doc.StatusId as StatusId, " +
            "doc.ConcernsEntityId AS DetailEntityId, " +
            "doc.ConcernsEntityElementId AS DetailEntityElementId, " +
            "doc.AuditedDocumentId AS AuditedActivityId, " +
            "0 as IsInterim, " +
            "null as IsEffective," +
            //InCommunicationWorkflow
            "case when (doc.CommunicationId != @CommunicationId or doc.CommunicationId is null ) and (sm1.StatusMarkerId is not null or comt.CommunicationContentTypeId = 9) " +
            "then 1 else 0 " +
            "end as InCommunicationWorkflow, " +
            "coms.CommunicationId as CommunicationId " +

            "from dbo_Document doc " +
            "left outer join dbo_CommunicationTaskExecution comte on doc.DocumentId = comte.EntityElementId and comte.EntityId = 114 " +
            "join dbo_PartySummary cpars on doc.ClientPartySummaryId = cpars.PartySummaryId " +
            "join dbo_PartySummary opars on doc.CreatorPartySummaryId = opars.PartySummaryId " +
            "left outer join dbo_CommunicationTask comt on comte.CommunicationTaskId = comt.CommunicationTaskId " +
            "left outer join dbo_CommunicationStepElement comse on comse.CommunicationStepElementId = comt.CommunicationStepElementId " +
            "left outer join dbo_CommunicationStep coms on coms.CommunicationStepId = comse.CommunicationStepId " +
            "left outer join dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
            "left outer join dbo_StatusMarker sms on doc.StatusId = sms.StatusId and sms.StatusMarkerDefinitionId = 6 " +
            "left outer join dbo_StatusMarker smd on doc.StatusId = smd.StatusId and smd.StatusMarkerDefinitionId = 17 " +
            "left outer join dbo_StatusMarker sm1 on doc.StatusId = sm1.StatusId and sm1.StatusMarkerDefinitionId = 26 " +
            "left outer join dbo_SalesPromotion sp on sp.DocumentId = doc.DocumentId " +
            "left outer join dbo_SalesPromotionDefinition spd on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId " +
            "where " +
            /*Warunek dla odpowiednich dokumentow*/
            "(@UserId = opars.PartyRoleId or comte.CommunicationTaskExecutionId is not null or ((doc.CommunicationId != @CommunicationId or doc.CommunicationId is null ) and (sm1.StatusMarkerId is not null or comt.CommunicationContentTypeId = 9 or ifnull(doc.LinkedEntityId, 0) = 222))) " +

            "and @CustomerPartyRoleId = ifnull(cpars.PartyRoleId, @CustomerPartyRoleId) " +

            "and (( doc.CommunicationId is not null and doc.CommunicationId = @CommunicationId) or (comte.CommunicationTaskId is not null and coms.CommunicationId = @CommunicationId) or sm1.StatusId is not null) " +
            "and smd.StatusMarkerId is null " +

            "UNION " +
                /*Lista ankiet*/
            "SELECT " +
            "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId, " +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "162 as EntityId, " +
            "sur.SurveyId AS EntityElementId, " +
            "sur.SurveyDefinitionId as DefinitionId, " +
            "@RealizationTranslate || ' (' || cast(sur.SurveyId as TEXT) || ')' AS Name, " +
            /*Execute State*/
            "CASE " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 1 " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is null AND sms.StatusMarkerId is null) " +
            "THEN 2 " +
            "ELSE NULL " +
            "END AS ExecuteState, " +
            /*Execute State Icon*/
            "CASE " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 1 " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is null AND sms.StatusMarkerId is null) " +
            "THEN 2 " +
            "ELSE NULL " +
            "END AS ExecuteStateIcon, " +
            "null AS StartDate, " +
            "null AS EndDate, " +
            "null AS AdditionalInformation, " +
            "sur.LinkedEntityId AS LinkedEntityId," +
            "sur.LinkedEntityElementId AS LinkedEntityElementId, " +
    		"1 AS IsFromCurrentSchedule, " +
    		"1 AS IsFromCurrentCommunication," + //IsFromCurrentCommunication
    		"1 AS IsAddInCurrentCommunication, " +
            "null as TaskIconId," +
            "null as CreatorPartyRoleId," +
            "sur.StatusId as StatusId, " +
            "sur.ConcernsEntityId AS DetailEntityId, " +
            "sur.ConcernsEntityElementId AS DetailEntityElementId, " +
            "sur.AuditedSurveyId AS AuditedActivityId, " +
            "0 as IsInterim, " +
            "IsEffective as IsEffective, " +
            "0 as InCommunicationWorkflow, " +
            "null as CommunicationId " +

            "FROM " +
            "dbo_CommunicationTaskExecution comte " +
            "JOIN dbo_Survey sur " +
            "ON " +
            "sur.SurveyId = comte.EntityElementId AND comte.EntityId = 162 " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTask comt " +
            "ON " +
            " comte.CommunicationTaskId = comt.CommunicationTaskId " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sm " +
            "ON " +
            "sur.StatusId = sm.StatusId " +
            "AND " +
            "sm.StatusMarkerDefinitionId = 5 " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sms " +
            "ON " +
            "sur.StatusId = sms.StatusId " +
            "AND " +
            "sms.StatusMarkerDefinitionId = 6 " +
			"WHERE " +
            "@UserId = sur.CreatorPartyRoleId " +
            "AND @CustomerPartyRoleId = sur.ClientPartyRoleId " +
            "AND ( sur.CommunicationId IS NOT NULL AND sur.CommunicationId = @CommunicationId)" +
            "UNION " +
            /*Promocje*/
            "SELECT " +
            "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId, "+
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "222 as EntityId, " +
            "cp.ConsumerPromotionId AS EntityElementId, " +
            "cp.ConsumerPromotionDefinitionId as DefinitionId, " +
            "cp.Name AS Name, " +
            "CASE " +
            "WHEN DATE('now', 'localtime') > DATE(cp.DateEnd) AND (sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 6 " +
            "ELSE 2 " +
            "END AS ExecuteState, " +
            "CASE " +
            "WHEN DATE('now', 'localtime') > DATE(cp.DateEnd) AND (sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 6 " +
            "ELSE 2 " +
            "END AS ExecuteStateIcon, " +
            "cp.DateStart AS StartDate, " +
            "cp.DateEnd AS EndDate, " +
            "s.Name AS AdditionalInformation, " +
            			"CASE " + //LinkedEntityId
            			"WHEN cp.ConsumerPromotionDefinitionId IS NULL " +
            			"THEN 221 " +
            			"ELSE null " +
            			"END AS LinkedEntityId," +
            			"CASE " + //LinkedEntityElementId
            			"WHEN  cp.ConsumerPromotionDefinitionId IS NULL " +
            			"THEN cp.ConsumerPromotionTypeId " +
            			"ELSE null " +
            			"END AS LinkedEntityElementId, " +
            			"CASE " +
            			"WHEN cp.ConsumerPromotionDefinitionId IS NOT NULL AND (datetime(cp.DateStart) NOT BETWEEN  datetime(adsvv.DateStart) AND datetime(adsvv.DateEnd)) and (datetime(cp.DateEnd) NOT BETWEEN datetime(adsvv.DateStart) AND datetime(adsvv.DateEnd))  " +
            			"THEN 0 " +
            			"ELSE 1 " +
            			"END AS IsFromCurrentSchedule, " +
            			"CASE " +
            			"WHEN cp.CommunicationId IS NOT NULL AND cp.CommunicationId = @CommunicationId " +
            			"THEN 1 " +
                        "WHEN cp.ParentCommunicationId IS NOT NULL AND cp.ParentCommunicationId = @CommunicationId " +
                        "THEN 1 " +
            			"ELSE 0 END AS IsFromCurrentCommunication, " + //IsFromCurrentCommunication,
            			"CASE " +
            			"WHEN cp.CommunicationId IS NOT NULL AND cp.CommunicationId = @CommunicationId " +
            			"THEN 1 " +
            			"ELSE 0 END AS IsAddInCurrentCommunication, " +
            "null as TaskIconId," +
            "cp.CreatorPartyRoleId as CreatorPartyRoleId," +
            "cp.StatusId as StatusId, " +
            "null AS DetailEntityId," +
            "null AS DetailEntityElementId, " +
            "null AS AuditedActivityId, " +
            "0 as IsInterim, " +
            "null as IsEffective, " +
            "0 as InCommunicationWorkflow, " +
            "null as CommunicationId " +

            "FROM " +
            "dbo_ConsumerPromotion cp " +
            "JOIN dbo_Status s " +
            "ON cp.StatusId = s.StatusId " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTaskExecution comte " +
            "ON " +
            "cp.ConsumerPromotionId = comte.EntityElementId AND comte.EntityId = 222 " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTask comt " +
            "ON " +
            " comte.CommunicationTaskId = comt.CommunicationTaskId " +

            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sm " +
            "ON " +
            "cp.StatusId = sm.StatusId " +
            "AND " +
            "sm.StatusMarkerDefinitionId = 4 " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sms " +
            "ON " +
            "cp.StatusId = sms.StatusId " +
            "AND " +
            "sms.StatusMarkerDefinitionId = 8 " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker smd " +
            "ON " +
            "cp.StatusId = smd.StatusId " +
            "AND " +
            "smd.StatusMarkerDefinitionId = 17 " +
            // IsFromCurrentSchedule
            "LEFT OUTER JOIN " +
            "( " + //Sprawdzam czy termin komunikacji zawiera sie w promocji
            "SELECT ActionDefinitionId, MIN(DateStart) as DateStart, MIN(DateEnd) as DateEnd " +
            "FROM dbo_ActionDefinitionSchedule " +
            "WHERE EntityId = 220 AND (IFNULL(DateEnd, @CommunicationDate) >= @CommunicationDate) " +
            "GROUP BY ActionDefinitionId " +
            ") adsvv " +
            "ON " +
            "adsvv.ActionDefinitionId = cp.ConsumerPromotionDefinitionId " +
            "WHERE @CustomerPartyRoleId = cp.ClientPartyRoleId " +
            "and smd.StatusMarkerId is null " +
            "UNION " +

            "SELECT " +
            "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId," +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "203 as EntityId, " +
            "sp.SalesPromotionId AS EntityElementId, " +
            "sp.SalesPromotionDefinitionId as DefinitionId, " +
            "null AS Name, " +
            "CASE " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 1 " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is null AND sms.StatusMarkerId is null) " +
            "THEN 2 " +
            "ELSE NULL " +
            "END AS ExecuteState, " +
            "CASE " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is not null OR sms.StatusMarkerId is not null) " +
            "THEN 1 " +
            "WHEN comte.CommunicationTaskExecutionId IS NOT NULL AND ( sm.StatusMarkerId is null AND sms.StatusMarkerId is null) " +
            "THEN 2 " +
            "ELSE NULL " +
            "END AS ExecuteStateIcon, " +
            "null AS StartDate, " +
            "null AS EndDate, " +
            "null AS AdditionalInformation, " +
            "null AS LinkedEntityId," +
            "null AS LinkedEntityElementId, " +
    		"1 AS IsFromCurrentSchedule, " +
    		"1 AS IsFromCurrentCommunication," +
    		"1 AS IsAddInCurrentCommunication, " +
            "null as TaskIconId," +
            "null as CreatorPartyRoleId," +
            "doc.StatusId as StatusId, " +
            "null AS DetailEntityId," +
            "null AS DetailEntityElementId, " +
            "null AS AuditedActivityId, " +
            "0 as IsInterim, " +
            "null as IsEffective, " +
            "0 as InCommunicationWorkflow, " +
            "null as CommunicationId " +

            "FROM " +
            "dbo_CommunicationTaskExecution comte " +
            "JOIN dbo_SalesPromotion sp " +
            "ON " +
            "sp.SalesPromotionId = comte.EntityElementId AND comte.EntityId = 203 " +
            "join dbo_Document doc on doc.DocumentId = sp.DocumentId " +
            "LEFT OUTER JOIN " +
            "dbo_CommunicationTask comt " +
            "ON " +
            " comte.CommunicationTaskId = comt.CommunicationTaskId " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sm " +
            "ON " +
            "doc.StatusId = sm.StatusId " +
            "AND " +
            "sm.StatusMarkerDefinitionId = 5 " +
            "LEFT OUTER JOIN " +
            "dbo_StatusMarker sms " +
            "ON " +
            "doc.StatusId = sms.StatusId " +
            "AND " +
            "sms.StatusMarkerDefinitionId = 6 " +

			"WHERE " +
            "( doc.CommunicationId IS NOT NULL AND doc.CommunicationId = @CommunicationId)" +

            "UNION " +
            /*Lista sugestii*/
            "select " +
            "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId, " +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
            "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
            "114 as EntityId, " +
            "doc.DocumentInterimId as EntityElementId, " +
            "doc.DocumentDefinitionId as DefinitionId, " +
            "docd.Name || ' (' || @SuggestionTranslate || ')' as Name, " +
            /*Execute State*/
            "5 as ExecuteState, " +
            /*Execute State Icon*/
            "5 as ExecuteStateIcon, " +
            "null as StartDate, " +
            "null as EndDate, " +
            "spd.Name as AdditionalInformation, " +
            "null as LinkedEntityId," +
            "null as LinkedEntityElementId, " +
            "1 as IsFromCurrentSchedule, " +
            //IsFromCurrentCommunication
           	"1 as IsFromCurrentCommunication, " +
           	"1 AS IsAddInCurrentCommunication, " +
          "1776 as TaskIconId," +
            "null as CreatorPartyRoleId," +
            "doc.StatusId as StatusId, " +
            "null AS DetailEntityId," +
            "null AS DetailEntityElementId, " +
            "null AS AuditedActivityId, " +
            "1 as IsInterim, " +
            "null as IsEffective, " +
            "0 as InCommunicationWorkflow, " +
            "null as CommunicationId " +

            "from dbo_DocumentInterim doc " +
            "join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
            "left outer join dbo_CommunicationTaskExecution comte on doc.DocumentInterimId = comte.EntityElementId and comte.EntityId = 114 " +
            "left outer join dbo_CommunicationTask comt on comte.CommunicationTaskId = comt.CommunicationTaskId " +
            "left outer join dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
            "left outer join dbo_StatusMarker sms on doc.StatusId = sms.StatusId and sms.StatusMarkerDefinitionId = 6 " +
            "left outer join dbo_StatusMarker smd on doc.StatusId = smd.StatusId and smd.StatusMarkerDefinitionId = 17 " +
            "left outer join dbo_SalesPromotion sp on sp.DocumentId = doc.DocumentInterimId " +
            "left outer join dbo_SalesPromotionDefinition spd on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId " +
            "where " +
            /*Warunek dla odpowiednich dokumentow*/
            "@UserId = doc.CreatorPartyRoleId " +
            "and @CustomerPartyRoleId = doc.ClientPartyRoleId " +

            "and ( doc.CommunicationId is not null and doc.CommunicationId = @CommunicationId )" +
            "and smd.StatusMarkerId is null " +
      "union select " +
           // Offer presentations
           "comte.CommunicationTaskExecutionId as CommunicationTaskExecutionId, " +
            "comte.CommunicationTaskId as CommunicationTaskId, " +
           "comt.CommunicationContentTypeId as CommunicationContentTypeId, " +
           "598 as EntityId, " +

           "op.OfferPresentationId as EntityElementId, " +
           "op.OfferPresentationDefinitionId as DefinitionId, " +
           "null as Name, " +
            //ExecuteState
           "case when op.IsCompliant then 1 else 5 end AS ExecuteState, " +
           "case when op.IsCompliant then 1 else 5 end AS ExecuteStateIcon, " +
           "null as StartDate, " +
           "null as EndDate, " +
           "null as AdditionalInformation, " +
           "null as LinkedEntityId," +
           "null as LinkedEntityElementId, " +

           "1 as IsFromCurrentSchedule, " +
           "1 as IsFromCurrentCommunication, " +
           "1 AS IsAddInCurrentCommunication, " +
           "null as TaskIconId, " +
            "op.CreatorPartyRoleId as CreatorPartyRoleId, " +
            "null as StatusId, " +
            "410 AS DetailEntityId, " +
            "op.OfferPresentationDefinitionId AS DetailEntityElementId, " +
           "null AS AuditedActivityId, " +
           "0 as IsInterim, " +
           "null as IsEffective, " +
           "0 as InCommunicationWorkflow, " +
           "op.CommunicationId as CommunicationId " +

           "FROM " +
            "dbo_OfferPresentation op "+
           "left outer join dbo_CommunicationTaskExecution comte on op.OfferPresentationId = comte.EntityElementId and comte.EntityId = 598 " +
           "left outer join dbo_CommunicationTask comt on comte.CommunicationTaskId = comt.CommunicationTaskId " +
           "WHERE " +
           "@UserId = op.CreatorPartyRoleId " +
           "and @CustomerPartyRoleId = op.ClientPartyRoleId " +
           "and ( op.CommunicationId is not null and op.CommunicationId = @CommunicationId )";


    /**
     * Computed once at class initialization from the enum and compared with each entry's EntityId
     * to pick the entries that get deduplicated.
     */
    private final static int DocumentEntityType = EntityType.Document.getValue();

    /**
     * Label placed before the start date in the information text; resolved once when the class
     * initializes, so later dictionary changes do not reach it.
     */
    private static final String From = Dictionary.getInstance().translate("50205ead-2344-491c-8411-71af403f9804", "Od", ContextType.UserMessage);

    private static final String RealizationTranslate = Dictionary.getInstance().translate("5d17f1b0-073a-4454-8775-5facb4c6a5d1", "Realizacja", ContextType.UserMessage);

    private static final String SuggestionTranslate = Dictionary.getInstance().translate("2a445e37-8fd6-4d9d-a14a-43e7adc3600e", "sugestia", ContextType.UserMessage);

    /**
     * Label placed between the two dates in the information text.
     */
    private static final String To = Dictionary.getInstance().translate("6d9bf717-ec31-490d-b034-3886f31cb08c", "do", ContextType.UserMessage);
}
