/*
 * Loads and saves the working state of a single communication's execution: its steps, their
 * elements and tasks, the audit steps and the indicator and KPI data tied to it. find takes a
 * communication, starts it on first open (dates, in-progress status, chosen content definition,
 * persist) and builds a CommunicationExecution from stored steps or from step definitions filtered
 * by goals and rule sets. For communications whose definition has activity stereotype 5, find
 * calls itself to load the audited communication's execution and copies its steps, elements and
 * tasks into audit steps. modify writes the execution back: it persists the communication, handles
 * product scope and KPI work when finishing, then writes steps, elements and audit steps inside a
 * connector transaction. The two step and element repositories are created lazily and shared by
 * find, modify and persistAudit.
 */
package mobile.touch.repository.communication;

import zallatia.common.Date;
import zallatia.common.Logger;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.Application;
import zallatia.controls.IApplication;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepDefinition;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.rao.RAOIndicatorCommunication;
import mobile.touch.domain.entity.reminder.ReminderManager;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.product.ProductRepository;
import mobile.touch.repository.productscope.ProductScopeLineRepository;
import mobile.touch.repository.rao.RAOIndicatorCommunicationRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.ThresholdService;

import neon.core.component.providers.DocumentSaveActionDialogProvider;
import neon.core.entity.EntityFieldFormulaLoopException;
import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Entity repository whose find builds a CommunicationExecution rather than a plain row; modify
 * expects that same type back and casts to it.
 */
public class CommunicationExecutionRepository extends GenericBaseDbEntityRepository<EntityElement> {

    /**
     * Adds a current product scope row for a scope type and client; setCurrentProductScope uses it
     * only when no existing row matches.
     */
    private static final String InsertCurrentProductScopeQuery =
            "INSERT INTO dbo_CurrentProductScope(CurrentProductScopeId,ProductScopeTypeId,ClientPartyRoleId,ProductScopeId) \n" +
                    " VALUES(@CurrentProductScopeId, @ProductScopeTypeId, @ClientPartyRoleId, @ProductScopeId) \n";
    /**
     * Points an existing current product scope row at a new scope; used when
     * findCurrentProductScopeIdToReplace returns an id.
     */
    private static final String UpdateCurrentProductScopeQuery = "UPDATE dbo_CurrentProductScope \nSET ProductScopeID = @ProductScopeId \n" +
            " WHERE CurrentProductScopeId = @CurrentProductScopeId";

    /**
     * Finds the current product scope row with the same scope type and client as the given scope,
     * so that row can be replaced rather than duplicated.
     */
    private static final String SelectCurrentProductScopeIdQuery = "SELECT cprods.CurrentProductScopeId \n" +
            "FROM dbo_CurrentProductScope cprods \n" +
            "JOIN dbo_ProductScope prods ON prods.ProductScopeTypeId = cprods.ProductScopeTypeId  AND prods.ClientPartyRoleId = cprods.ClientPartyRoleId \n" +
            "WHERE prods.ProductScopeId = @ProductScopeId";

    /**
     * Step definitions of one content definition, in ascending Sequence; createSteps depends on
     * this order to number the steps it builds.
     */
    private static final String SelectStepDefinitionQuery = "select \t" +
            "CommunicationStepDefinitionId, \t" +
            "Name, \t" +
            "Description, \t" +
            "Sequence," +
            "\tPresentationModeId," +
            "\tAvailabilityRuleSetId," +
            "\tAllMandatoryTaskRequiredRuleSetId from " +
            "\tdbo_CommunicationStepDefinition where " +
            "\tCommunicationContentDefinitionId = @CommunicationContentDefinitionId order by " +
            "\tSequence asc";

    /**
     * Possible content definitions for a communication definition, ordered by Priority;
     * findCommunicationContentDefinitionId takes the first row that passes all its checks, so
     * order decides which one wins.
     */
    private static final String SelectPossibleContentDefinitionQuery =
            "select     compcd.CommunicationContentDefinitionId, " +
            "    compcd.AvailabilityRuleSetId, " +
            "    compcd.ActionDefinitionAvailabilityId from " +
            "     dbo_CommunicationPossibleContentDefinition compcd where " +
            "    compcd.CommunicationDefinitionId = @CommunicationDefinitionId order by " +
            "    compcd.Priority asc;";
    
    /**
     * Latest communication, by DateInitiated, of the given owner and customer whose definition is
     * listed for the audit definition and whose status carries marker definition 4; limit 1 yields
     * at most one id.
     */
    private static final String SelectAuditCommunicationQuery = "select " +
            "\t com.CommunicationId from " +
            " dbo_Communication com join dbo_CommunicationAuditDefinition comad on com.CommunicationDefinitionId = comad.AuditedEntityElementId and comad.AuditedEntityId = 140 and comad.CommunicationDefinitionId = @AuditCommunicationDefinitionId" +
            " join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 where " +
            "    com.OwnerPartyRoleId = @AuditedUserId \t" +
            " and com.CustomerPartyRoleId = @CustomerPartyRoleId order by " +
            "    com.DateInitiated desc limit 1";
    
    /**
     * Keys read from the EntityIdentity passed to find; find also uses the first two to build the
     * identity for its own recursive call on the audited communication.
     */
    private static final String IsAuditKeyName = "IsAudit";
    private static final String CommunicationKeyName = "Communication";
    private static final String EntityIdentityKeyName = "CommunicationId";

    /**
     * Created on first use by find, modify or persistAudit; each null check before use keeps that
     * lazy setup.
     */
    private CommunicationStepRepository _communicationStepRepository;
    private CommunicationStepElementRepository _communicationStepElementRepository;


    public CommunicationExecutionRepository(RepositoryIdentity repositoryIdentity)
            throws Exception {

        super(repositoryIdentity);
    }

    /**
     * Returns null only when the communication cannot be run as an execution, which happens for an
     * audit with no audited communication or for an IsAudit load without a content definition;
     * other failures throw LibraryException.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception {

        int communicationId = 0;
        Communication communicationEntity;
        boolean isAudit = false;

        // A missing or null CommunicationId leaves the id at 0, and a missing IsAudit leaves the
        // load as a normal one.
        Map<String, Object> keys = entityIdentity.getKeys();


        if (keys.containsKey(EntityIdentityKeyName)){
            Object value = keys.get(EntityIdentityKeyName);
            if (value != null){
                communicationId = (int) value;
            }
        }

        if (keys.containsKey(IsAuditKeyName)){
            Object value = keys.get(IsAuditKeyName);
            if (value != null){
                isAudit = (boolean) value;
            }
        }

        // An entity passed under the Communication key is used as is; the database lookup by id
        // runs only when that key is absent or null.
        if (keys.containsKey(CommunicationKeyName)){
            Object value = keys.get(CommunicationKeyName);
            if (value != null){
                communicationEntity = (Communication)value;
            }
            else{
                communicationEntity = Communication.find(communicationId);
            }
        }
        else{
            communicationEntity = Communication.find(communicationId);
        }

        if (communicationEntity == null){
            throw new LibraryException(
                    Dictionary.getInstance().translate("4d253964-e603-4eba-b500-8158e5b761b8", "Nie znaleziono encji komunikacji", ContextType.Error));
        }

        boolean canExecuteComunication = true;
        CommunicationExecution auditedCommunicationExecution = null;


        CommunicationDefinition communicationDefinition = communicationEntity.getCommunicationDefinition();

        // For stereotype 5 the audited communication id is looked up once by query when the entity
        // has none, then stored on the entity so later loads skip the query.
        if (communicationDefinition.getActivityStereotypeId() == 5) {
            Integer auditedCommunicationId = communicationEntity.getAuditedCommunicationId();
            if(auditedCommunicationId == null){
                Integer customerPartyRoleId = communicationEntity.getCustomerPartyRoleId();
                Integer auditedUserId = communicationEntity.getAuditedUserId();

                auditedCommunicationId = getAuditCommunicationId(communicationDefinition.getCommunicationDefinitionId(), auditedUserId, customerPartyRoleId );
                communicationEntity.setAuditedCommunicationId(auditedCommunicationId);
            }

            // Without an audited communication the whole execution is skipped and find returns
            // null, with the in-progress flag cleared.
            canExecuteComunication = auditedCommunicationId != null;

            if (canExecuteComunication){
                EntityIdentity auditedCommunicationEntityIdentity = new EntityIdentity(EntityIdentityKeyName, auditedCommunicationId);
                auditedCommunicationEntityIdentity.addValue(IsAuditKeyName, true);

                // Recursive load with IsAudit set, so the audited load neither throws for a
                // missing content definition nor marks its steps Unchanged.
                auditedCommunicationExecution = (CommunicationExecution) find(auditedCommunicationEntityIdentity);
            }
        }

        if (canExecuteComunication){
            Integer communicationContentDefinitionId = communicationEntity.getCommunicationContentDefinitionId();

            List<StatusMarkerDefinition> statusMarkerDefinitionList = Communication.getCommunicationStatusMarkerList(communicationEntity.getCommunicationStatusId(), communicationEntity.getCommunicationDefinitionId());


            // A communication that already has a content definition, or is in progress or
            // executed, is treated as started; only the in-progress case refreshes the product
            // scope, without recalculation.
            if (communicationContentDefinitionId != null || statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress) || statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed)){

                if (statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress)){
                    communicationEntity.determineProductScope(false);
                }

            }
            else{
                // The four tests all hold when the definition allows manual execution, the
                // communication has no initiated or completed date yet, and a possible content
                // definition exists.
                boolean test1 = communicationDefinition.manualExecuteEnabled();
                boolean dateInitiatedIsNull = communicationEntity.getDateInitiated() == null;
                boolean test2 = dateInitiatedIsNull;
                boolean dateCompletedIsNull = communicationEntity.getDateCompleted() == null;
                boolean test3 = dateCompletedIsNull;
                boolean hasContent = communicationEntity.isPossibleContentDefinition();
                boolean test4 = hasContent;

                // Manual execution on first start copies the planned start and end into the actual
                // initiated and completed dates.
                if (test1 && test2 && test3 && test4){
                    communicationEntity.setDateInitiated(communicationEntity.getDatePlannedStart());
                    communicationEntity.setDateCompleted(communicationEntity.getDatePlannedEnd());
                }
                else{

                    // Historical visits, visits with a manually set realistic hour and reviews
                    // keep their initiated date; the rest get the current time.
                    if(!communicationEntity.isHistoricalVisit() && !communicationEntity.isManualSetOfVisitRealisticHour() && !communicationEntity.isReview()) {
                        Calendar currentCalendar = new GregorianCalendar();
                        // Milliseconds are dropped so the stored start time is a whole second.
                        currentCalendar.set(Calendar.MILLISECOND, 0);
                        Date currentDate = new Date(currentCalendar.getTime());

                        communicationEntity.setDateInitiated(currentDate);

                    }
                }

                // First start: status moves to in progress before the content definition is
                // chosen, because the rule sets evaluated during that choice see the entity as it
                // is then.
                communicationEntity.setStatusWithMarker(StatusMarkerDefinition.InProgress);
                communicationContentDefinitionId = findCommunicationContentDefinitionId(communicationEntity);
                communicationEntity.setCommunicationContentDefinitionId(communicationContentDefinitionId);
                // The communication is persisted before reminders and product scope recalculation
                // run, so they work on the saved state.
                communicationEntity.persist();

                ReminderManager.getInstance().handleEntity(communicationEntity);
                communicationEntity.recalculateProductScope(true);
            }

            // An audited load without a content definition stops here, so the recursive call
            // returns null.
            if(isAudit && communicationContentDefinitionId == null){
                canExecuteComunication = false;
            }

            // Only a normal, non-audit communication must have a content definition; an audit may
            // run with audit steps alone.
            if (communicationContentDefinitionId == null && auditedCommunicationExecution == null && !isAudit){
                throw new LibraryException(Dictionary.getInstance().translate("7d13723b-67f8-446a-967f-1e77fb53c9ce"
                        , "Nie znaleziono definicji zawartości komunikacji", ContextType.Error));
            }
        }

        CommunicationExecution result = null;

        if (canExecuteComunication){
            result = new CommunicationExecution(communicationEntity, this, isAudit);
        }

        if (canExecuteComunication){
            // Marks the execution started and lets the communication split its targets before any
            // step or task is loaded.
            result.startExecution();
            communicationEntity.setSplitCommunicationTargets(true);


            //Sprawdzanie czy komunikacja ma ustaloną definicję zawartości, jeśli tak to trzeba wczytać z bazy wszytkie kroki
            //z komunikacji (CommunicationStep) do tego obiektu. Jesli nie to obiekt będzie pusty.

            if (_communicationStepRepository == null){
                _communicationStepRepository = new CommunicationStepRepository(null);
            }

            Integer communicationContentDefinitionId = communicationEntity.getCommunicationContentDefinitionId();
            List<CommunicationStep> steps = null;

            // Stored steps are looked up by the id read from the keys and the content definition;
            // with no content definition, nothing is loaded.
            if (communicationContentDefinitionId != null){
                steps = _communicationStepRepository.findAll(communicationId, false, communicationContentDefinitionId, communicationEntity);
            }

            // No stored steps means a first execution: the result is New, and steps are built from
            // the definitions when a content definition is set.
            if (steps == null){
                result.setState(EntityState.New);
                if (communicationEntity.getCommunicationContentDefinitionId() != null){
                    steps = createSteps(communicationEntity);
                }
            }
            else {

                // Loaded steps mark the result Unchanged only for normal communications; audit and
                // auditing executions keep the state the constructor gave them.
                if (auditedCommunicationExecution == null && !isAudit){
                    result.setState(EntityState.Unchanged);
                }
            }

            // createSteps returns null when no definition passes its checks, so a normal
            // communication with no usable step fails here.
            if (steps == null && auditedCommunicationExecution == null && !isAudit){
                throw new LibraryException(Dictionary.getInstance().translate("f4e49c02-e8e7-4a73-9b3b-34dce85f38a3"
                        , "Nie udało się stworzyć kroku w wykonaniu", ContextType.Error));
            }

            if (auditedCommunicationExecution != null) {
                if (_communicationStepRepository == null){
                    _communicationStepRepository = new CommunicationStepRepository(null);
                }

                // Audit steps already stored for this communication are reused; otherwise they are
                // built from the audited execution's steps.
                List<CommunicationStep> auditSteps = _communicationStepRepository.findAuditSteps(communicationId);

                if (auditSteps == null) {
                    createAuditStepWithElementsAndTask(communicationId, communicationEntity, auditedCommunicationExecution, result);
                } else {
                    if (_communicationStepRepository == null){
                        _communicationStepRepository = new CommunicationStepRepository(null);
                    }
                    // Each stored audit step gets its elements matched against the audited
                    // execution before it is attached.
                    for (CommunicationStep auditStep : auditSteps) {
                        _communicationStepRepository.loadAuditStepElement(auditStep, auditedCommunicationExecution);
                        result.addAuditStep(auditStep);
                    }
                }

            }

            if (steps != null){
                // Task executions are loaded once, under the loading flag, before the step
                // elements are refreshed against them.
                result.setLoading(true);
                result.loadTaskExecutionCollection();

                // Per-element execution loading is turned off while step elements refresh, because
                // the collection was just loaded above; both flags are reset afterwards.
                result.setDisableLoadExecutions(true);

                for(CommunicationStep step : steps){
                    step.refreshStepElements(result);
                    if (step.getState() == EntityState.Deleted)
                        step.setState(EntityState.Deleted);
                }

                result.setDisableLoadExecutions(false);
                result.setLoading(false);

                result.addAllSteps(steps);
                // The first step in the list becomes the current step; an empty list leaves the
                // current step unset.
                if(!steps.isEmpty()){
                    result.setCommunicationStepId(steps.get(0).getCommunicationStepId());
                }
            }

            result.setAuditedCommunicationExecution(auditedCommunicationExecution);

            // The shared in-progress flag is true unless the status markers include Executed.
            List<StatusMarkerDefinition> statusMarkerDefinitions = communicationEntity.getStatusMarker();
            boolean isExecuted = StatusMarkerDefinition.containsMarkerDefinition(statusMarkerDefinitions, StatusMarkerDefinition.Executed);
            CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(!isExecuted);

            // Indicators already stored for the communication are merged with the customer's
            // active indicators; only active ones missing from the stored map are added.
            RAOIndicatorCommunicationRepository repo = new RAOIndicatorCommunicationRepository(null);
            Map<Integer, RAOIndicatorCommunication> saved = repo.getRAOIndicatorsForCommunication(communicationId);

            //create missing communication RAO indicators
            for(Map.Entry<Integer, RAOIndicatorCommunication> entry : repo.getActiveRAOIndicators(communicationEntity.getCustomerPartyRoleId()).entrySet()) {
                RAOIndicatorCommunication ric = saved.get(entry.getKey());

                // A missing indicator gets this communication's id and the New state so it is
                // inserted when saved.
                if(ric == null) {
                    ric = entry.getValue();
                    ric.setCommunicationId(communicationId);
                    ric.setState(EntityState.New);

                    saved.put(entry.getKey(), ric);
                }
            }

            communicationEntity.setRAOIndicators(saved);
        }
        else{
            // No execution was built, so the shared flag reports no communication in progress.
            CommunicationStateInfoProvider.getInstance().setCommunicationInProgress(false);
        }

        return result;
    }

    /**
     * Runs the audit query with the three ids; find treats a null result as no audited
     * communication and stops the audit execution.
     */
    public Integer getAuditCommunicationId(Integer auditCommunicationDefinitionId, Integer auditedUserId, Integer customerPartyRoleId)
            throws LibraryException{

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        //zapytanie SELECT
        DbParameterSingleValue auditCommunicationDefinitionIdParam = createParameter("@AuditCommunicationDefinitionId", DbType.Integer, auditCommunicationDefinitionId);
        parameters.add(auditCommunicationDefinitionIdParam);

        DbParameterSingleValue customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
        parameters.add(customerPartyRoleIdParam);

        DbParameterSingleValue auditedUserIdParam = createParameter("@AuditedUserId", DbType.Integer, auditedUserId);
        parameters.add(auditedUserIdParam);

        query.setQueryTemplate(SelectAuditCommunicationQuery);
        query.setParameterList(parameters);
        // The scalar is cast straight to Integer, so a null scalar reaches the caller as null.
        Integer auditedCommunicationId = (Integer)_connector.executeScalar(query);

        return auditedCommunicationId;
    }

    /**
     * Saves a CommunicationExecution; the state is read before any write because persistAudit uses
     * it to decide whether audit steps are inserted.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception {

        long begin = System.currentTimeMillis();

        EntityState state = item.getState();

        CommunicationExecution entity = (CommunicationExecution) item;
        Communication communication = entity.getCommunication();

        communication.updateUserCommunicationTimeLog();
        // Only a finishing execution touches product scopes; for reviews, unready scopes are first
        // marked ready, saved and made the client's current scope.
        if (entity.isFinishing()){
            List<ProductScope> productScopeList = communication.getProductScopeList();

            if (productScopeList != null){
                boolean isReview = communication.isReview();
                List<ProductScope> scopesToRecalculate = new ArrayList<ProductScope>(productScopeList.size());

                for (ProductScope scope : productScopeList){
                    if (!scope.isReady() && isReview){
                        scope.setReady(true);
                        scope.setState(EntityState.Changed);
                        scope.persist();
                        setCurrentProductScope(scope);
                    }
                    scopesToRecalculate.add(scope);
                }

                // KPI values are recalculated for every scope of the communication, ready or not,
                // once the review changes are saved.
                recalculateKPIForScopes(communication, scopesToRecalculate);

            }
        }
        // The communication is persisted before the transaction begins, so a later rollback does
        // not undo this write.
        communication.persist();


        if (_communicationStepRepository == null){
            _communicationStepRepository = new CommunicationStepRepository(null);
        }

        if (_communicationStepElementRepository == null){
            _communicationStepElementRepository = new CommunicationStepElementRepository(null);
        }

        // Step and element writes share one transaction; an element is written only when
        // canPersist allows it for this execution and step.
        _connector.beginTransaction();

        try{
            for (CommunicationStep step : entity.getCommunicationStepList()){
               _communicationStepRepository.modify(step);

                for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                    if (stepElement.canPersist(entity, step)) {
                        _communicationStepElementRepository.modify(stepElement);
                    }
                }
            }
        }
        catch(Exception e){
            // Any failure while writing steps or elements rolls back and is rethrown to the caller
            // unchanged.
            _connector.rollbackTransaction();
            throw e;
        }

        // Audit steps go through persistAudit, which commits the open transaction on success and
        // rolls it back on failure.
        List<CommunicationStep> auditStepList = entity.getAuditStepList();
        if(auditStepList != null){
            persistAudit(state, entity, auditStepList);
        }

        // The execution is marked Unchanged before the final commit so repeated saves do not
        // rewrite the same rows.
        item.setState(EntityState.Unchanged);
        _connector.commitTransaction();

        Logger.logMessage(Logger.LogType.Debug, SpannableTextUtils.joinAsText("Zapis wykonania komunikacji: ", Long.valueOf(System.currentTimeMillis() - begin), "ms "));
        return item;
    }

    /**
     * Copies the audited execution into new audit steps: every audited step gets an audit step,
     * but an element and its tasks are copied only when the element is open to audit and at least
     * one of its tasks has an execution for audit.
     */
    private void createAuditStepWithElementsAndTask(int communicationId, Communication communicationEntity, CommunicationExecution auditedCommunicationExecution, CommunicationExecution auditCommunicationExecution) throws Exception {
        for (CommunicationStep auditedStep : auditedCommunicationExecution.getCommunicationStepList()) {
            // Each audit step keeps the audited step's definition and records the audited step's
            // id as its link.
            CommunicationStep auditStep = new CommunicationStep(auditedStep.getCommunicationStepDefinition(), null, communicationId, 1, auditedStep.getCommunicationStepId());
            auditCommunicationExecution.addAuditStep(auditStep);

            // The set of document types open to audit depends only on the customer, yet it is read
            // again for each audited step.
            DocumentDefinitionRepository documentDefinitionRepository = new DocumentDefinitionRepository(null);
            Set<Integer> availableDocumentsToAudit = documentDefinitionRepository.findAvailableDocumentTypesToAudit(communicationEntity.getCustomerPartyRoleId());

            int sequence = 1;

            for (CommunicationStepElement auditedStepElement : auditedStep.getCommunicationStepElementList()) {
                if (isAuditAvailable(availableDocumentsToAudit, auditedStepElement, auditedCommunicationExecution)) {
                    CommunicationStepElement auditStepElement = null;

                    for (CommunicationTask auditedTask : auditedStepElement.getCommunicationTaskList()) {
                        // Only tasks with an execution for audit are copied, so an element whose
                        // tasks all lack one produces no audit element.
                        if (auditedCommunicationExecution.existsTaskExecutionForAudit(auditedTask.getCommunicationTaskId(), availableDocumentsToAudit)) {

                                CommunicationStepElementDefinition communicationStepElementDefinition = auditedStepElement.getCommunicationStepElementDefinition();
                                int communicationContentTypeId = auditedStepElement.getCommunicationContentTypeId();

                                // The audit element is made on the first qualifying task and
                                // reused for the rest. Example: sequence starts at 1, so the first
                                // element gets sequence 1 and is added under key 2; the next gets
                                // 2 under key 3.
                                if (auditStepElement == null) {
                                    int nextSequence = sequence + 1;

                                    auditStepElement = new CommunicationStepElement(null, communicationStepElementDefinition, auditStep.getCommunicationStepId(), communicationContentTypeId, sequence, auditedStepElement.getName(), auditedStepElement.getContentTypeEntityId(),
                                            auditedStepElement.isExecutionAvailable(), true, auditedStepElement.isMandatory(), auditedStepElement.getStepElementEntityId(), false, auditedStepElement.getCommunicationStepElementId());
                                    auditStepElement.setEntityElementId(auditedStepElement.getEntityElementId());
                                    auditStep.addElement(nextSequence, auditStepElement);

                                    sequence = nextSequence;
                                }

                                // For element content type 4 each audit task keeps its own content
                                // type; otherwise it takes the element's content type.
                                CommunicationTask auditTask = new CommunicationTask(null, auditStepElement.getCommunicationStepElementId(), auditedTask.getCommunicationStepElementDefinitionId(),
                                        communicationContentTypeId == 4 ? auditedTask.getCommunicationContentTypeId() : communicationContentTypeId, auditedTask.getEntityElementId(),
                                        auditedTask.getExecuteState(), auditedTask.isMandatory(), auditedTask.getCommunicationLack(), auditedTask.getIconId(), auditedTask.getName(), auditedTask.getDetailEntityId(),
                                        auditedTask.getDetailEntityElementId(),auditedTask.getTaskDefinitionInfo(), auditedTask.getCommunicationTaskId(), null);
                                auditTask.setLinkedEntityId(auditedTask.getLinkedEntityId());
                                auditTask.setLinkedEntityElementId(auditedTask.getLinkedEntityElementId());
                                auditStepElement.addTask(auditTask);

                                // The audited task holds a reference to its copy, linking the two
                                // executions task by task.
                                auditedTask.setAuditTask(auditTask);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds unsaved steps from the step definitions of the communication's content definition;
     * the caller checks the content definition is not null, since unboxing it below would fail on
     * null.
     */
    private List<CommunicationStep> createSteps(Communication communicationEntity) throws Exception {
        List<CommunicationStep> result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        //zapytanie SELECT
        int communicationContentDefinitionId = communicationEntity.getCommunicationContentDefinitionId();
        DbParameterSingleValue communicationDefinitionIdParam = createParameter("@CommunicationContentDefinitionId", DbType.Integer, communicationContentDefinitionId);
        parameterList.add(communicationDefinitionIdParam);


        query.setQueryTemplate(SelectStepDefinitionQuery);
        query.setParameterList(parameterList);
        IDataReader reader = _connector.executeReader(query);

        int communicationStepDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepDefinitionId");
        int nameOrdinal = reader.getOrdinal("Name");
        int descriptionOrdinal = reader.getOrdinal("Description");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int presentationModeIdOrdinal = reader.getOrdinal("PresentationModeId");
        int allMandatoryTaskRequiredRuleSetIdOrdinal = reader.getOrdinal("AllMandatoryTaskRequiredRuleSetId");

        Integer communicationStepDefinitionId;
        String name;
        String description;
        Integer availabilityRuleSetId;
        int sequence;
        Integer presentationModeId;
        int allMandatoryTaskRequiredRuleSetId;


        CommunicationGoalRepository communicationGoalRepository = new CommunicationGoalRepository(null);

        // Steps are numbered from 1 in the order accepted, not by the definitions' Sequence.
        // Example: definitions 10, 20, 30 with 20 rejected give steps 1 and 2.
        int stepSequence = 1;
        // Each rule set is evaluated at most once per call; later definitions with the same rule
        // set id reuse the cached result.
        Map<Integer, Boolean> calculatedRulesSets = new HashMap<Integer, Boolean>();

        while(reader.nextResult()){
            communicationStepDefinitionId = reader.getInt32(communicationStepDefinitionIdOrdinal);
            availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);

            List<Integer> communicationContentDefinitionGoalCollection = communicationGoalRepository
                    .getCommunicationContentAvailabilityGoalCollection(EntityType.CommunicationStepDefinition.getValue(), communicationStepDefinitionId);

            //Czy istnieje regułka dostępności oraz kolekcja celów dostępności
            boolean isValid = communicationContentDefinitionGoalCollection.isEmpty() && availabilityRuleSetId == null;

            // With goals or a rule set present, both must pass: no goals passes, otherwise the
            // communication needs at least one undeleted goal from the list.
            if (!isValid){
                //Warunek nr 1 - czy jest przypisany jaki kolwiek cel do kroku komunikacji.
                isValid = communicationContentDefinitionGoalCollection.isEmpty();

                if (!isValid){
                    List<Integer> communicationGoalIdCollection = communicationEntity.getUndeletedCommunicationGoalIdCollection();

                    //Warunek nr 2 - czy komunikacja posiada chociaż jeden cel przypisany do kroku komunikacji.
                    for (Integer item : communicationContentDefinitionGoalCollection){
                        if (isValid)
                            break;

                        if (communicationGoalIdCollection.contains(item))
                            isValid = true;
                    }
                }

                // A null rule set passes; a rule set id that RulesManager does not return is
                // treated as passing and cached that way.
                if (isValid){
                    if (availabilityRuleSetId == null){
                        isValid = true;
                    }
                    else{
                        isValid = false;
                    }

                    if (!isValid){
                        if (calculatedRulesSets.containsKey(availabilityRuleSetId)){
                            isValid = calculatedRulesSets.get(availabilityRuleSetId);
                        }
                        else{
                            //Warunek nr 3 - regułka jest spełniona?
                            isValid = true;
                            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);

                            if (ruleSet != null){
                                isValid = ruleSet.evaluate(communicationEntity);
                            }

                            calculatedRulesSets.put(availabilityRuleSetId, isValid);
                        }
                    }
                }
            }

            //Jeśli jest jeszcze nadal spełniony warunek to trzeba go dodać.
            if (isValid){
                name = reader.getString(nameOrdinal);
                description = reader.getNString(descriptionOrdinal);
                sequence = reader.getInt32(sequenceOrdinal);
                presentationModeId = reader.getInt32(presentationModeIdOrdinal);
                allMandatoryTaskRequiredRuleSetId = reader.getInt32(allMandatoryTaskRequiredRuleSetIdOrdinal);

                CommunicationStepDefinition stepDefinition = new CommunicationStepDefinition(communicationStepDefinitionId, communicationContentDefinitionId, name, description, sequence, presentationModeId, allMandatoryTaskRequiredRuleSetId);

                // The list is created only when a definition passes, so the method returns null
                // rather than an empty list when none passes.
                if (result == null){
                    result = new ArrayList<CommunicationStep>();
                }

                int nextStepSequence = stepSequence + 1;
                CommunicationStep step = new CommunicationStep(stepDefinition, null, communicationEntity.getCommunicationId(),stepSequence, null);
                result.add(step);
                stepSequence = nextStepSequence;
            }
        }

        // The reader is closed only after the loop; an exception thrown inside it leaves the
        // reader open.
        reader.close();

        return result;
    }

    /**
     * Picks the content definition for a starting communication: the first row, by priority, that
     * passes the goal, rule set and action definition checks; null when none passes.
     */
    private Integer findCommunicationContentDefinitionId(Communication communicationEntity) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        Integer result = null;

        //zapytanie SELECT
        DbParameterSingleValue communicationDefinitionIdParam = createParameter("@CommunicationDefinitionId", DbType.Integer, communicationEntity.getCommunicationDefinitionId());
        parameterList.add(communicationDefinitionIdParam);


        query.setQueryTemplate(SelectPossibleContentDefinitionQuery);
        query.setParameterList(parameterList);
        IDataReader reader = _connector.executeReader(query);

        int communicationContentDefinitionIdOrdinal = reader.getOrdinal("CommunicationContentDefinitionId");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");

        Integer communicationContentDefinitionId;
        Integer availabilityRuleSetId;
        Integer actionDefinitionAvailabilityId;

        CommunicationGoalRepository communicationGoalRepository = new CommunicationGoalRepository(null);


        // Rule set results and addressation results are cached by id for this call, so repeated
        // ids are checked only once.
        Map<Integer, Boolean> calculatedRulesSets = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> actionDefinitionAdresation = new HashMap<>();
        TaskPartyList partyListRepository = new TaskPartyList(null); // używane do sprawdzania adresacji definicji akcji

        //Pętla sprawdzająca, czy zostanie spełniony jakikolwiek warunek.
        while(reader.nextResult() && result == null){
            communicationContentDefinitionId = reader.getInt32(communicationContentDefinitionIdOrdinal);
            availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);
            actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);

            List<Integer> communicationContentDefinitionGoalCollection = communicationGoalRepository
                    .getCommunicationContentAvailabilityGoalCollection(EntityType.CommunicationContentDefinition.getValue(), communicationContentDefinitionId);

            //Czy istnieje regułka dostępności oraz kolekcja celów dostępności
            boolean isValid = communicationContentDefinitionGoalCollection.isEmpty() && availabilityRuleSetId == null && actionDefinitionAvailabilityId == null;

            // Same goal check as createSteps: no goals passes, otherwise one of the
            // communication's undeleted goals must appear in the list.
            if (!isValid){
                //Warunek nr 1 - czy jest przypisany jaki kolwiek cel do definicji zawartości komunikacji.
                isValid = communicationContentDefinitionGoalCollection.isEmpty();

                if (!isValid){
                    List<Integer> communicationGoalIdCollection = communicationEntity.getUndeletedCommunicationGoalIdCollection();

                    //Warunek nr 2 - czy komunikacja posiada chociaż jeden cel przypisany do definicji zawartości komunikacji.
                    for (Integer item : communicationContentDefinitionGoalCollection){
                        if (isValid)
                            break;

                        if (communicationGoalIdCollection.contains(item))
                            isValid = true;
                    }
                }

                if (isValid){
                    // A null rule set skips this check; an unknown rule set id passes.
                    if (availabilityRuleSetId != null) {
                        if (calculatedRulesSets.containsKey(availabilityRuleSetId)){
                            isValid = calculatedRulesSets.get(availabilityRuleSetId);
                        }
                        else{
                            //Warunek nr 3 - regułka jest spełniona?
                            isValid = true;
                            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);

                            if (ruleSet != null){
                                isValid = ruleSet.evaluate(communicationEntity);
                            }

                            calculatedRulesSets.put(availabilityRuleSetId, isValid);
                        }
                    }

                    //Warunek nr 4 - czy definicja akcji dostępności jest adresowana do klienta komunikacji?
                    if(isValid) {
                        // A null action definition passes; otherwise the action definition must be
                        // addressed to the communication's customer party role, which
                        // TaskPartyList checks.
                        if(actionDefinitionAvailabilityId == null){
                            isValid = true;
                        }
                        else{
                            isValid = false;
                        }

                        if (!isValid) {
                            if (actionDefinitionAdresation.containsKey(actionDefinitionAvailabilityId)) {
                                isValid = actionDefinitionAdresation.get(actionDefinitionAvailabilityId);
                            } else {
                                isValid = partyListRepository.checkAddressation(actionDefinitionAvailabilityId, communicationEntity.getCustomerPartyRoleId());
                                // zapamiętaj obliczenie addresacji
                                actionDefinitionAdresation.put(actionDefinitionAvailabilityId, isValid);
                            }
                        }
                    }
                }
            }

            //Jeśli jest jeszcze nadal spełniony warunek to wyjściowe id definicji zawartości komunikacji jest znalezione.
            if (isValid){
                // A non-null result ends the loop, so later, lower-priority rows are not examined.
                result = communicationContentDefinitionId;
            }
        }

        reader.close();

        return result;
    }


    /**
     * Returns the id of the current product scope row that shares the given scope's type and
     * client, or null when there is none.
     */
    private Integer findCurrentProductScopeIdToReplace(int productScopeId) throws LibraryException {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.addSingleParameter("@ProductScopeId", DbType.Integer, productScopeId);
        query.setQueryTemplate(SelectCurrentProductScopeIdQuery);
        Integer currentProductScopeId = null;

        Object scalar = _connector.executeScalar(query);
        //zwracamy wynik query, jeśli to nie NULL
        if (scalar != null)
            currentProductScopeId = (int)scalar;

        return currentProductScopeId;
    }

    /**
     * Decides whether an audited element can be audited from its content type: 3 and 8 always, 1
     * and 9 only when their entity element id is in the available document set, and 4 only when a
     * matching execution exists.
     */
    private boolean isAuditAvailable(Set<Integer> availableDocumentsToAudit, CommunicationStepElement auditedStepElement, CommunicationExecution auditedCommunicationExecution) throws Exception {
        boolean result = false;
        int communicationContentTypeId = auditedStepElement.getCommunicationContentTypeId();
        CommunicationStepElementDefinition communicationStepElementDefinition = auditedStepElement.getCommunicationStepElementDefinition();
        Integer entityElementId;

        // The entity element id comes from the element definition when it has one, otherwise from
        // the element itself.
        if (communicationStepElementDefinition == null){
            entityElementId = auditedStepElement.getEntityElementId();
        }
        else{
            entityElementId = communicationStepElementDefinition.getEntityElementId();
        }

        boolean existsSurveyExecution = false;

        // For type 4 the task executions are scanned until one of entity type ConsumerPromotion
        // has a linked task to show for audit.
        if (communicationContentTypeId == 4) {
            Iterator<CommunicationTaskExecution> iterator = auditedCommunicationExecution.getCommunicationTaskExecutionList().iterator();

            while (!existsSurveyExecution && iterator.hasNext()) {
                CommunicationTaskExecution execution = iterator.next();

                if (execution.getEntityId() == EntityType.ConsumerPromotion.getValue()) {
                    existsSurveyExecution = auditedStepElement.hasLinkedTaskToShow(auditedCommunicationExecution, true, execution.getLinkedTaskList(), true, availableDocumentsToAudit);
                }
            }
        }

        // && binds tighter than ||, so the last clause is (type 4 and existsSurveyExecution).
        result = communicationContentTypeId == 3
                || communicationContentTypeId == 8
                || ((communicationContentTypeId == 1
                    || communicationContentTypeId == 9)
                    && availableDocumentsToAudit.contains(entityElementId))
                || communicationContentTypeId == 4
                && existsSurveyExecution;

        return result;
    }

    /**
     * Audit step rows are inserted only when the execution was New at the start of modify; their
     * elements go through canPersist on every save.
     */
    private void persistAudit(EntityState state, CommunicationExecution entity, List<CommunicationStep> auditStepList) throws Exception {
        if (_communicationStepRepository == null) {
            _communicationStepRepository = new CommunicationStepRepository(null);
        }

        if (_communicationStepElementRepository == null){
            _communicationStepElementRepository = new CommunicationStepElementRepository(null);
        }

        try{
            for (CommunicationStep step : auditStepList){
                if (state == EntityState.New) {
                    _communicationStepRepository.modify(step);
                    entity.setState(EntityState.Unchanged);
                }

                for (CommunicationStepElement stepElement : step.getCommunicationStepElementList()) {
                    if (stepElement.canPersist(entity, step)) {
                        _communicationStepElementRepository.modify(stepElement);
                    }
                }
            }
            // Commits the transaction opened in modify; any failure rolls it back and rethrows.
            _connector.commitTransaction();
        }
        catch(Exception e){
            _connector.rollbackTransaction();
            throw e;
        }
    }

    /**
     * For each scope, loads the stored KPI values, recomputes them with the communication as extra
     * formula context, then writes each line's KPI value, reached threshold and remarks for this
     * communication.
     */
    private void recalculateKPIForScopes(Communication communication, List<ProductScope> scopes) throws Exception{
        // Shared across all scopes, so a formula loop shows its dialog at most once per call; the
        // line that loops is skipped and the rest continue.
        boolean didLoopHandled = false;
        Integer communicationId = communication.getCommunicationId();
        ProductScopeLineRepository lineRepository = new ProductScopeLineRepository(null);
        ProductRepository productRepository =
                (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());

        for(ProductScope scope : scopes){
            //Load KPI
            lineRepository.loadKPIValuesForLines(scope);

            //Recalculate KPI
            List<ProductScopeLineElement> productScopeLines = scope.getProductsInScopeList();
            for(ProductScopeLineElement productScopeLine : productScopeLines) {
                try {

                    productScopeLine.setAdditionalFormulaContext(communication);
                    productScopeLine.afterCreation();
                    productScopeLine.roundKPIValue();
                } catch (EntityFieldFormulaLoopException e) {
                    if (!didLoopHandled) {
                        didLoopHandled = true;
                        showKPILoopErrorDialog();
                    }
                }
            }

            //Update KPI value and threshold id for scope
            boolean isKPICalculatedWrong = DocumentSaveActionDialogProvider.getInstance().isShowKPIDialog();
            // When the save dialog provider reports its KPI dialog, the basic KPI value is stored
            // instead of the recalculated one.
            for(ProductScopeLineElement productScopeLine : productScopeLines){
                Integer productId = productScopeLine.getProductId();
                Integer productScopeObjectId = productScopeLine.getProductScopeObjectId();
                BigDecimal kpiValue;
                if(isKPICalculatedWrong) {
                    kpiValue = productScopeLine.getBasicKPIValue();
                }
                else{
                    kpiValue = productScopeLine.getKPIValue();
                }

                // A product with no threshold set gets a null threshold id; otherwise the
                // threshold reached by the KPI value is looked up for the scope object.
                Integer thresholdSetId = productRepository.getThresholdSetId(productId);
                Integer thresholdId = null;
                if (thresholdSetId != null) {
                    ThresholdService thresholdService = ThresholdService.getInstance();
                    thresholdId = thresholdService.getReachedThresholdId(thresholdSetId, EntityType.ProductScopeObject.getValue(), productScopeObjectId, kpiValue);
                }
                String kPIValueRemarks = productScopeLine.getKPIValueRemarks();
                //Modify corresponding ProductScopeLine-Communication
                lineRepository.updateKPIValueAndThresholdForLine(communicationId, scope, productId, thresholdId, kpiValue, kPIValueRemarks);
            }
        }
    }

    /**
     * Points the client's current scope of this type at the given scope, updating the existing row
     * or inserting one with a new pooled id.
     */
    private void setCurrentProductScope(ProductScope productScope) throws Exception{
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        Integer currentProductScopeId = findCurrentProductScopeIdToReplace(productScope.getProductScopeId());

        if (currentProductScopeId != null){
            query.setQueryTemplate(UpdateCurrentProductScopeQuery);
            query.addSingleParameter("@ProductScopeId", DbType.Integer, productScope.getProductScopeId());
            query.addSingleParameter("@CurrentProductScopeId", DbType.Integer, currentProductScopeId);
        }
        else{
            // A new row takes its key from the table pool for dbo_CurrentProductScope.
            TablePool pool = new TablePoolRepository(null).getNextUniqueId("dbo_CurrentProductScope");
            int id = pool.getTableUniqueId();

            query.setQueryTemplate(InsertCurrentProductScopeQuery);
            query.addSingleParameter("@CurrentProductScopeId", DbType.Integer, id);
            query.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScope.getProductScopeTypeId());
            query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, productScope.getClientPartyRoleId());
            query.addSingleParameter("@ProductScopeId", DbType.Integer, productScope.getProductScopeId());
        }

        _connector.executeNonQuery(query);
    }

    /**
     * Shows the formula loop error with translated title, message and button; any failure is
     * passed to ExceptionHandler so KPI recalculation keeps going.
     */
    private void showKPILoopErrorDialog(){
        try{
            String OkText =
                    Dictionary.getInstance()
                            .translate("9cf741d7-4dda-4bef-91bc-cc1e279e01d3",
                                    "OK", ContextType.UserMessage);

            String ErrorTitle =
                    Dictionary.getInstance()
                            .translate("8a64f2a3-42a9-4b63-bc2a-b8a7218190b2",
                                    "Błąd", ContextType.UserMessage);

            String LoopErrorMessage =
                    Dictionary.getInstance()
                            .translate("c81f7d3e-4762-47ef-a36f-36c57d1202ae",
                                    "Błędna definicja dynamicznego formularza.\nSkontaktuj się z administratorem.", ContextType.UserMessage);

            IApplication application = Application.getInstance().getApplication();
            application.showFakeTopInformationDialogInfo(ErrorTitle,LoopErrorMessage,OkText);
        }
        catch (Exception ex){
            ExceptionHandler.handleException(ex);
        }
    }
}
