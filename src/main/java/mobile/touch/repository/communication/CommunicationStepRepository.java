/*
 * Loads and stores communication steps in dbo_CommunicationStep and loads the elements of a step,
 * running SQL templates on the inherited _connector with named integer parameters. find, findAll
 * and findAuditSteps build CommunicationStep objects from rows and split regular steps from audit
 * steps by whether AuditedCommunicationStepId is set. findAll also adds steps that exist only as
 * definitions and decides their availability from goals and rule sets. loadStepElement and
 * loadAuditStepElement then fill an already built step with elements, either through
 * CommunicationStepElementService or by copying data from the audited execution's elements. modify
 * writes a step back according to its EntityState; insert and update each run inside their own
 * transaction.
 */
package mobile.touch.repository.communication;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepDefinition;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationStepElementDefinition;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.service.CommunicationStepElementService;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class CommunicationStepRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * These names do two jobs: find looks them up as keys of the EntityIdentity map, and with an
     * "@" prefix they become the parameter names in the SQL templates, so renaming one must match
     * both uses.
     */
    private static final String CommunicationIdName = "CommunicationId";
    private static final String CommunicationStepIdName = "CommunicationStepId";
    private static final String IsAuditName = "IsAudit";
    
    /**
     * Returns every step of one communication, regular and audit alike, ordered by Sequence. Both
     * find and findAuditSteps rely on that ordering: find keeps the first matching row and
     * findAuditSteps keeps the stored order.
     */
    private static final String SelectByCommunicationIdQuery = "SELECT CommunicationStepId, CommunicationId, CommunicationStepDefinitionId, Sequence, AuditedCommunicationStepId,IsMandatory  " +
                                                               "FROM dbo_CommunicationStep WHERE CommunicationId = @CommunicationId ORDER BY Sequence ASC";

    /**
     * Same columns as the query above apart from IsMandatory, but keyed on a single step id, so it
     * yields at most one row when the id is a primary key.
     */
    private static final String SelectByCommunicationStepIdQuery = "SELECT CommunicationStepId, CommunicationId, CommunicationStepDefinitionId, Sequence, AuditedCommunicationStepId " +
                                                                   "FROM dbo_CommunicationStep WHERE CommunicationStepId = @CommunicationStepId";

    /**
     * Lists the non-null EntityElementId values of one step definition's element definitions that
     * have the content type id fixed in this text; the four queries below differ only in that id.
     */
    private static final String SelectIndependentConsumerPromotionTypeStepElement = "select \tEntityElementId from \tdbo_CommunicationStepElementDefinition where \tCommunicationStepDefinitionId = @CommunicationStepDefinitionId \tand CommunicationContentTypeId = 4 \tand EntityElementId is not null";

    /**
     * Same shape as the query above with a different fixed content type id.
     */
    private static final String SelectIndependentOfferPresentationCatalogStepElement = "select \tEntityElementId from \tdbo_CommunicationStepElementDefinition where \tCommunicationStepDefinitionId = @CommunicationStepDefinitionId \tand CommunicationContentTypeId = 10 \tand EntityElementId is not null";

    /**
     * Same shape as the query above with a different fixed content type id.
     */
    private static final String SelectIndependentOfferPresentationStepElement = "select \tEntityElementId from \tdbo_CommunicationStepElementDefinition where \tCommunicationStepDefinitionId = @CommunicationStepDefinitionId \tand CommunicationContentTypeId = 7 \tand EntityElementId is not null";

    /**
     * Same shape as the query above with a different fixed content type id.
     */
    private static final String SelectIndependentSurveyCatalogStepElement = "select \tEntityElementId from \tdbo_CommunicationStepElementDefinition where \tCommunicationStepDefinitionId = @CommunicationStepDefinitionId \tand CommunicationContentTypeId = 8 \tand EntityElementId is not null";

    /**
     * Same shape as the query above with a different fixed content type id.
     */
    private static final String SelectIndependentSurveyStepElement = "select \tEntityElementId from \tdbo_CommunicationStepElementDefinition where \tCommunicationStepDefinitionId = @CommunicationStepDefinitionId \tand CommunicationContentTypeId = 3 \tand EntityElementId is not null";

    /**
     * Finds each step of a communication that has at least one task execution by walking task
     * execution, task, step element and step. DISTINCT collapses steps that have many executions
     * to one id.
     */
    private static final String SelectStepsWithExecutionForCommunicationQuery = "select distinct \n    coms.CommunicationStepId\nfrom\n    dbo_CommunicationTaskExecution comte\n" +
                                                                                "    join dbo_CommunicationTask comt on comte.CommunicationTaskId = comt.CommunicationTaskId\n" +
                                                                                "    join dbo_CommunicationStepElement comse on comt.CommunicationStepElementId = comse.CommunicationStepElementId\n" +
                                                                                "    join dbo_CommunicationStep coms on comse.CommunicationStepId = coms.CommunicationStepId\n" +
                                                                                "where\n    coms.CommunicationId = @CommunicationId";

    /**
     * The first half returns the steps the communication already has, joined to their definitions.
     * The second half returns definitions of the given content definition that have no step for
     * this communication, with null step and audited ids, found through a left join filtered on a
     * null step id. The union is ordered by the definition's Sequence, so existing and missing
     * steps interleave in definition order.
     */
    private static final String SelectStepCollectionForCommunicationQuery = "SELECT coms.CommunicationStepId as CommunicationStepId, coms.CommunicationStepDefinitionId as CommunicationStepDefinitionId, coms.AuditedCommunicationStepId as AuditedCommunicationStepId," +
                                                                                   "comsd.Name as Name, comsd.Description as Description, comsd.Sequence as Sequence," +
    		                                                                       "comsd.PresentationModeId as PresentationModeId,comsd.AvailabilityRuleSetId as AvailabilityRuleSetId," +
    		                                                                       "comsd.AllMandatoryTaskRequiredRuleSetId as AllMandatoryTaskRequiredRuleSetId " +
                                                                            "FROM dbo_CommunicationStep coms join dbo_CommunicationStepDefinition comsd " +
                                                                                 "on coms.CommunicationStepDefinitionId = comsd.CommunicationStepDefinitionId " +
                                                                            "WHERE CommunicationId = @CommunicationId " +
                                                                            "UNION " +
                                                                            "SELECT null as CommunicationStepId, comsd.CommunicationStepDefinitionId as CommunicationStepDefinitionId, null as AuditedCommunicationStepId," +
							                                                       "comsd.Name as Name, comsd.Description as Description, comsd.Sequence as Sequence," +
                                                                                   "comsd.PresentationModeId as PresentationModeId,comsd.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
                                                                                   "comsd.AllMandatoryTaskRequiredRuleSetId as AllMandatoryTaskRequiredRuleSetId " +
                                                                            "FROM dbo_CommunicationStepDefinition comsd left outer join dbo_CommunicationStep coms " +
                                                                                 "on comsd.CommunicationStepDefinitionId = coms.CommunicationStepDefinitionId " +
                                                                                    "and coms.CommunicationId = @CommunicationId " +
                    		                                                "WHERE CommunicationContentDefinitionId = @CommunicationContentDefinitionId " +
                    		                                                    "and coms.CommunicationStepId is null " +
                                                                             "ORDER BY Sequence ASC";
       
    /**
     * The first half returns every element definition of the step definition, left-joined to this
     * step's existing non-audit element, so a definition with no element yet comes back with a
     * null CommunicationStepElementId. The second half adds this step's elements that have no
     * definition, giving them -1 as definition id and 9999999 as sequence. Under ORDER BY Sequence
     * ASC those rows follow any definition with a smaller sequence.
     */
    private static final String SelectStepElementQuery = "SELECT comsed.CommunicationStepElementDefinitionId as CommunicationStepElementDefinitionId, comsed.MandatoryRuleSetId as MandatoryRuleSetId, " +
    		                                                            "comsed.AvailabilityRuleSetId as AvailabilityRuleSetId, comsed.CommunicationContentTypeId as CommunicationContentTypeId, " +
    		                                                            "comsed.EntityElementId as EntityElementId,  comsed.Sequence as Sequence,  " +
    		                                                            "comse.CommunicationStepElementId as CommunicationStepElementId,comse.AuditedCommunicationStepElementId as AuditedCommunicationStepElementId," +
    		                                                            "comsed.RefreshCommunicationContent as RefreshCommunicationContent, comsed.Name as Name, " +
                                                                        "comsed.CommunicationContentSequenceModeId as CommunicationContentSequenceModeId " +
                                                                  "FROM  dbo_CommunicationStepElementDefinition comsed " +
    		                                                            "LEFT OUTER JOIN dbo_CommunicationStepElement comse ON " +
    		                                                                       "comsed.CommunicationStepElementDefinitionId = comse.CommunicationStepElementDefinitionId " +
    		                                                                       "AND comse.CommunicationStepId IS NOT NULL AND comse.CommunicationStepId = @CommunicationStepId " +
    		                                                        " WHERE  CommunicationStepDefinitionId = @CommunicationStepDefinitionId and comse.AuditedCommunicationStepElementId is null " +
    		                                                            "UNION " +
    		                                                        "SELECT  -1 as CommunicationStepElementDefinitionId, null as MandatoryRuleSetId,  null as AvailabilityRuleSetId,  comse.CommunicationContentTypeId as CommunicationContentTypeId, " +
    		                                                            "comse.EntityElementId as EntityElementId,  9999999 as Sequence,  comse.CommunicationStepElementId as CommunicationStepElementId," +
    		                                                            "comse.AuditedCommunicationStepElementId as AuditedCommunicationStepElementId, 0 as RefreshCommunicationContent, null as Name, null as CommunicationContentSequenceModeId " +
    		                                                      "FROM  dbo_CommunicationStepElement comse " +
    		                                                      "WHERE  comse.CommunicationStepId = @CommunicationStepId and IFNULL(comse.CommunicationStepElementDefinitionId, -1) = -1 and comse.AuditedCommunicationStepElementId is null " +
    		                                                      "ORDER BY  Sequence ASC";
    
    /**
     * Returns only the audit elements of a step, meaning those whose
     * AuditedCommunicationStepElementId is set, in stored sequence order.
     */
    private static final String SelectAuditStepElementQuery = "SELECT  comse.CommunicationStepElementId as CommunicationStepElementId,comse.CommunicationStepElementDefinitionId as CommunicationStepElementDefinitionId, comse.CommunicationContentTypeId as CommunicationContentTypeId, " +
                                                                            "comse.EntityElementId as EntityElementId,  comse.Sequence as Sequence,  comse.AuditedCommunicationStepElementId as AuditedCommunicationStepElementId " +
                                                                      "FROM  dbo_CommunicationStepElement comse " +
                                                                      "WHERE  comse.CommunicationStepId = @CommunicationStepId and comse.AuditedCommunicationStepElementId is not null " +
                                                                      "ORDER BY  Sequence ASC";

    /**
     * Deletes one step row by id. Both deleteStepForElement and deleteEntity use it.
     */
    private static final String DeleteQuery = "DELETE FROM dbo_CommunicationStep WHERE CommunicationStepId = @CommunicationStepId";

    private static final String UpdateQuery = "update dbo_CommunicationStep set CommunicationId = @CommunicationId, " +
            "CommunicationStepDefinitionId = @CommunicationStepDefinitionId, Sequence = @Sequence, " +
            "AuditedCommunicationStepId = @AuditedCommunicationStepId, IsMandatory = @IsMandatory where " +
            "CommunicationStepId = @CommunicationStepId";
    
    private static final String InsertQuery = "insert into dbo_CommunicationStep ( CommunicationStepId, CommunicationId, CommunicationStepDefinitionId, Sequence," +
                                              "AuditedCommunicationStepId,IsMandatory  ) values ( @CommunicationStepId, @CommunicationId, @CommunicationStepDefinitionId, @Sequence," +
                                              "@AuditedCommunicationStepId,@IsMandatory  )";
    

    /**
     * Passes the identity unchanged to the generic base repository, which provides _connector and
     * createParameter.
     */
    public CommunicationStepRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    /**
     * Removes the step row directly by id. Unlike deleteEntity, it takes no entity, so no entity
     * state changes and deleteUserSurveyTimeLog is not called.
     */
    public void deleteStepForElement(Integer communicationStepId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter(
                "@" + CommunicationStepIdName, DbType.Integer, communicationStepId);

        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
    }

    /**
     * Chooses the query from the identity's keys. CommunicationId wins when both keys are present,
     * and the optional IsAudit key selects between audit and regular steps, defaulting to regular.
     * Returns the first row, in query order, whose audit status matches, or null when none does.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        CommunicationStep result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Stays 0 when searching by step id; the loop then fills it from the row itself.
        int communicationId = 0;
        
        DbParameterSingleValue idParam = null;
        Map<String, Object> entityIdentityKeys = entityIdentity.getKeys();
        if (entityIdentityKeys.containsKey(CommunicationIdName))
        {
            communicationId = (Integer) entityIdentityKeys.get(CommunicationIdName);
            idParam = this.createParameter("@" + CommunicationIdName, DbType.Integer, communicationId);
            
            query.setQueryTemplate(SelectByCommunicationIdQuery);
        }
        else if (entityIdentityKeys.containsKey(CommunicationStepIdName))
        {
            int communicationStepId = (Integer) entityIdentityKeys.get(CommunicationStepIdName);
            idParam = this.createParameter("@" + CommunicationStepIdName, DbType.Integer, communicationStepId);
            
            query.setQueryTemplate(SelectByCommunicationStepIdQuery);
        }
        
        boolean audit = false;
        // Without the IsAudit key, audit stays false, so only a step whose
        // AuditedCommunicationStepId is null can be returned.
        if (entityIdentityKeys.containsKey(IsAuditName))
        	audit = (Boolean)entityIdentityKeys.get(IsAuditName);

        parameterList.add(idParam);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Column positions are resolved once before the loop and reused for every row.
        int communicationStepIdOrdinal = reader.getOrdinal("CommunicationStepId");
        int communicationIdOrdinal = reader.getOrdinal("CommunicationId");
        int communicationStepDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepDefinitionId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int auditedCommunicationStepIdOrdinal = reader.getOrdinal("AuditedCommunicationStepId");

        // The result == null test stops reading after the first accepted row. Searched by
        // communication id, that is the lowest-sequence step of the requested kind; for example,
        // with rows of sequence 1 (audit) and 2 (regular) and audit false, the step of sequence 2
        // is returned.
        while(result == null && reader.nextResult())
        {
            int communicationStepDefinitionId = reader.getInt32(communicationStepDefinitionIdOrdinal);
            // The definition is looked up by id for every row read, including rows the audit test
            // below then skips.
            CommunicationStepDefinition stepDefinition = CommunicationStepDefinition.find(communicationStepDefinitionId);

            // A value from the identity key is kept for every row; only a step-id search takes the
            // communication id from the row.
            if(communicationId == 0)
                communicationId = reader.getInt32(communicationIdOrdinal);

            int communicationStepId = reader.getInt32(communicationStepIdOrdinal);
            int sequence = reader.getInt32(sequenceOrdinal);

            // getNInt32 is used because this column is null for regular steps, and that null is
            // what the audit test below checks.
            Integer auditedCommunicationStepId = reader.getNInt32(auditedCommunicationStepIdOrdinal);
            
            // Accepts the row when its audit status matches the requested one: audit requires a
            // set AuditedCommunicationStepId, regular requires a null one.
            if((audit && auditedCommunicationStepId != null) || (!audit && auditedCommunicationStepId == null))
            	result = new CommunicationStep(stepDefinition, communicationStepId, communicationId, sequence, auditedCommunicationStepId);
        }
        reader.close();

        return result;
    }

    /**
     * Builds the ordered step list for a communication, including steps that exist only as
     * definitions of communicationContentDefinitionId. In regular mode, a step that has no row yet
     * is returned only if it is available; a step that has a row but is not available is returned
     * marked Deleted. In audit mode, only rows with AuditedCommunicationStepId set are returned.
     * The result is null, not empty, when no row qualifies.
     */
    public List<CommunicationStep> findAll(int communicationId, boolean audit, int communicationContentDefinitionId, Communication communicationEntity) throws Exception
    {
        List<CommunicationStep> result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue idParam = this.createParameter("@" + CommunicationIdName, DbType.Integer, communicationId);
        parameterList.add(idParam);
        
        // Only the second half of the union filters by content definition; the first half returns
        // every existing step of the communication regardless of it.
        DbParameterSingleValue communicationContentDefinitionIdParam = this.createParameter("@CommunicationContentDefinitionId", DbType.Integer, communicationContentDefinitionId);
        parameterList.add(communicationContentDefinitionIdParam);

        query.setParameterList(parameterList);
        
        query.setQueryTemplate(SelectStepCollectionForCommunicationQuery);

        IDataReader reader = _connector.executeReader(query);
        // The try/finally closes the reader even when the goal lookup or a rule evaluation inside
        // the loop throws.
        try
        {

        int communicationStepIdOrdinal = reader.getOrdinal("CommunicationStepId");
        int communicationStepDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepDefinitionId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int auditedCommunicationStepIdOrdinal = reader.getOrdinal("AuditedCommunicationStepId");
        int nameOrdinal = reader.getOrdinal("Name");
        int descriptionOrdinal = reader.getOrdinal("Description");
        int presentationModeIdOrdinal = reader.getOrdinal("PresentationModeId");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int allMandatoryTaskRequiredRuleSetIdOrdinal = reader.getOrdinal("AllMandatoryTaskRequiredRuleSetId");
        
        // Loaded once before the loop so the audit-mode check below does not query per row.
        List<Integer> stepIdWithExecutionCollection = getStepIdWithExecutionCollection(communicationId);
        
        CommunicationGoalRepository communicationGoalRepository = new CommunicationGoalRepository(null);
        
        // Sequences are renumbered from 1 instead of copied from the rows, and the counter
        // advances only for valid steps.
        int stepSequence = 1;
        
        while(reader.nextResult())
        {
        	int communicationStepDefinitionId = reader.getInt32(communicationStepDefinitionIdOrdinal);
        	// Null for rows from the second half of the union, which are definitions that have no
        	// step yet.
        	Integer communicationStepId = reader.getNInt32(communicationStepIdOrdinal);
            int sequence = reader.getInt32(sequenceOrdinal);

            String name = reader.getString(nameOrdinal);
            String description = reader.getNString(descriptionOrdinal);
            
            Integer presentationModeId = reader.getInt32(presentationModeIdOrdinal);
            int allMandatoryTaskRequiredRuleSetId = reader.getInt32(allMandatoryTaskRequiredRuleSetIdOrdinal);
            
            // The definition is built from the joined columns, so no separate lookup is needed
            // here, unlike in find. It takes communicationContentDefinitionId from the argument,
            // not from the row.
            CommunicationStepDefinition stepDefinition = new CommunicationStepDefinition(communicationStepDefinitionId, communicationContentDefinitionId, name, description, sequence, presentationModeId, allMandatoryTaskRequiredRuleSetId);

            Integer auditedCommunicationStepId = reader.getNInt32(auditedCommunicationStepIdOrdinal);
            
            // A null availability rule set id means no rule set restricts the step.
            Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);
            
            // This map is created anew for each row, so the containsKey lookup below sees only
            // what the same row stored in it.
            Map<Integer, Boolean> calculatedRulesSets = new HashMap<Integer, Boolean>();
            boolean isValid = true;
            
            // The availability check is skipped only in audit mode for an existing step that
            // already has task executions; such a step keeps isValid true. Every other row is
            // checked.
            if(!audit || communicationStepId == null || !stepIdWithExecutionCollection.contains(communicationStepId))
            {
	            // Returns the goal ids that this step definition's availability depends on, keyed
	            // by the CommunicationStepDefinition entity type value.
	            List<Integer> communicationContentDefinitionGoalCollection = communicationGoalRepository.getCommunicationContentAvailabilityGoalCollection(EntityType.CommunicationStepDefinition.getValue(), communicationStepDefinitionId);
	            
	            // Without any goals and without a rule set, the step is available and the checks
	            // below are skipped.
	            if (communicationContentDefinitionGoalCollection.isEmpty() && availabilityRuleSetId == null)
	            	isValid = true;
	            else
	            	isValid = false;
	            
	            if(!isValid)
	            {
	                // An empty goal list passes the goal test at once; there is then a rule set
	                // left to evaluate.
	                isValid = communicationContentDefinitionGoalCollection.isEmpty();
	                if(!isValid)
	                {
	                    // Only the communication's undeleted goals count toward availability.
	                    List<Integer> communicationGoalIdCollection = communicationEntity.getUndeletedCommunicationGoalIdCollection();
	
	                    for (Integer item : communicationContentDefinitionGoalCollection)
	                    {
	                        // The assignment inside the condition leaves isValid true on the first
	                        // definition goal the communication has and breaks. If none match, the
	                        // last comparison leaves it false; for example, definition goals [5,
	                        // 7] against communication goals [7] give false, then true, and the
	                        // loop stops.
	                        if (isValid = communicationGoalIdCollection.contains(item))
	                        	break;
	                    }
	                }
	            
		            // The rule set is consulted only after the goal test passes, so a step must
		            // satisfy both.
		            if(isValid)
		            {
			    	    if (availabilityRuleSetId == null)
			            	isValid = true;
			            else
			            	isValid = false;
		            
			            if(!isValid)
			            {
		                    if(calculatedRulesSets.containsKey(availabilityRuleSetId))
		                    	isValid = calculatedRulesSets.get(availabilityRuleSetId);
		                    else
		                    {
		                    	// Starts true so that a rule set id with no RuleSet in
		                    	// RulesManager counts as available.
		                    	isValid = true;
			    	        	
			                	RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availabilityRuleSetId);
			                	
			    	            if(ruleSet != null)
			    	            	isValid = ruleSet.evaluate(communicationEntity);
			    	            
			    	            calculatedRulesSets.put(availabilityRuleSetId, isValid);
		                    }
			            }
		            }
	            }
            }
            
            // In regular mode, a row qualifies if it is not an audit step and it either already
            // exists or is available. In audit mode, the first branch can never be true, so only
            // audit steps qualify. For example, an unavailable definition without a step is
            // dropped in regular mode, but an unavailable existing step is kept and marked Deleted
            // below.
            if ((!audit || auditedCommunicationStepId == null) ? (!audit && auditedCommunicationStepId == null && (communicationStepId != null || isValid)) : (audit && auditedCommunicationStepId != null))
	        {

	        	// The list is created lazily, which is why callers get null rather than an empty
	        	// list when nothing qualifies.
	        	if(result == null)
	        		result = new ArrayList<CommunicationStep>();
	        	
	        	// communicationStepId may be null here for a definition-only step that passed the
	        	// availability check.
	        	CommunicationStep step = new CommunicationStep(stepDefinition, communicationStepId, communicationId, stepSequence, auditedCommunicationStepId);
	        	// An unavailable step takes the next sequence without consuming it. For example,
	        	// valid A, unavailable B and valid C get 1, 2 and 2, with B marked Deleted.
	        	if (isValid)
	        		stepSequence++;
	        	else
	        		step.setState(EntityState.Deleted);
	            
	            result.add(step);
	        }
        }
        }
        finally
        {
            reader.close();
        }

        return result;
    }

    /**
     * Returns the communication's audit steps, those with AuditedCommunicationStepId set, in
     * stored Sequence order and with their stored sequence numbers. The result is null when there
     * are none.
     */
    public List<CommunicationStep> findAuditSteps(Integer communicationId) throws Exception
    {
        List<CommunicationStep> result = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue idParam = this.createParameter("@" + CommunicationIdName, DbType.Integer, communicationId);

        parameterList.add(idParam);

        query.setParameterList(parameterList);
        // Reuses the by-communication query and filters in Java rather than in SQL.
        query.setQueryTemplate(SelectByCommunicationIdQuery);

        IDataReader reader = _connector.executeReader(query);

        int communicationStepIdOrdinal = reader.getOrdinal("CommunicationStepId");
        int communicationStepDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepDefinitionId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        
        int auditedCommunicationStepIdOrdinal = reader.getOrdinal("AuditedCommunicationStepId");

        while(reader.nextResult())
        {
            int communicationStepDefinitionId = reader.getInt32(communicationStepDefinitionIdOrdinal);
            // Each row's definition is looked up by id through CommunicationStepDefinition.find.
            CommunicationStepDefinition stepDefinition = CommunicationStepDefinition.find(communicationStepDefinitionId);

            int communicationStepId = reader.getInt32(communicationStepIdOrdinal);
            int sequence = reader.getInt32(sequenceOrdinal);

            Integer auditedCommunicationStepId = reader.getNInt32(auditedCommunicationStepIdOrdinal);
            // Regular steps are skipped, so the list holds audit steps alone.
            if(auditedCommunicationStepId != null)
            {
            	// Created on the first audit step, so a communication without audit steps yields
            	// null.
            	if(result == null)
            		result = new ArrayList<CommunicationStep>();
            	
            	result.add(new CommunicationStep(stepDefinition, communicationStepId, communicationId, sequence, auditedCommunicationStepId));
            }
        }

        reader.close();

        return result;
    }
    
    /**
     * Returns an empty list, never null, when the step definition has no matching element
     * definitions.
     */
    public List<Integer> getIndependentConsumerPromotionTypeIdCollection(Integer communicationStepDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectIndependentConsumerPromotionTypeStepElement);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            // Column 0 is the query's only column, EntityElementId, which the query guarantees is
            // not null.
            Integer consumerPromotionTypeId = reader.getInt32(0);

            result.add(consumerPromotionTypeId);
        }

        reader.close();

        return result;   
    }
    
    /**
     * Returns an empty list when nothing matches. The values come from the query's single
     * EntityElementId column.
     */
    public List<Integer> getIndependentOfferPresentationIdCollection(Integer communicationStepDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectIndependentOfferPresentationStepElement);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            Integer surveyCatalogId = reader.getInt32(0);

            result.add(surveyCatalogId);
        }

        reader.close();

        return result;         
    }
    
    /**
     * Returns an empty list when nothing matches. The values come from the query's single
     * EntityElementId column.
     */
    public List<Integer> getIndependentOfferPrsentationCatalogIdCollection(Integer communicationStepDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectIndependentOfferPresentationCatalogStepElement);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            Integer surveyCatalogId = reader.getInt32(0);

            result.add(surveyCatalogId);
        }

        reader.close();

        return result;         
    }

    /**
     * Returns an empty list when nothing matches. The values come from the query's single
     * EntityElementId column.
     */
    public List<Integer> getIndependentSurveyCatalogIdCollection(Integer communicationStepDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectIndependentSurveyCatalogStepElement);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            Integer surveyCatalogId = reader.getInt32(0);

            result.add(surveyCatalogId);
        }

        reader.close();

        return result;         
    }

    /**
     * Returns an empty list when nothing matches. The values come from the query's single
     * EntityElementId column.
     */
    public List<Integer> getIndependentSurveyIdCollection(Integer communicationStepDefinitionId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectIndependentSurveyStepElement);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            Integer surveyDefinitionId = reader.getInt32(0);

            result.add(surveyDefinitionId);
        }

        reader.close();

        return result;         
    }
    
    /**
     * Returns each step id of the communication that has task executions, once per step, or an
     * empty list. findAll uses it to skip availability checks for such steps in audit mode.
     */
    public List<Integer> getStepIdWithExecutionCollection(Integer communicationId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        List<Integer> result = new ArrayList<Integer>();

        DbParameterSingleValue identifier = createParameter("@" + CommunicationIdName, DbType.Integer, communicationId);

        parameterList.add(identifier);
        query.setParameterList(parameterList);

        query.setQueryTemplate(SelectStepsWithExecutionForCommunicationQuery);

        IDataReader reader = _connector.executeReader(query);

        while(reader.nextResult())
        {
            Integer communicationStepId = reader.getInt32(0);

            result.add(communicationStepId);
        }

        reader.close();

        return result;
    }
    
    /**
     * Fills an audit step with its audit elements. It first finds, in the audited execution's step
     * list, the step whose id equals auditStep's AuditedCommunicationStepId. Then, for each audit
     * element row, it locates the audited element it points to, builds a matching element that
     * reuses that element's definition, name and flags, and attaches the audit tasks loaded for
     * it. Rows whose audited element is not found are skipped.
     */
    public int loadAuditStepElement(CommunicationStep auditStep, CommunicationExecution auditedCommunicationExecution) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// The query matches elements on this step's own id, not the audited step's id.
		Integer communicationStepId = auditStep.getCommunicationStepId();
        DbParameterSingleValue communicationStepIdParam = this.createParameter("@" + CommunicationStepIdName, DbType.Integer, communicationStepId);

        parameterList.add(communicationStepIdParam);

        query.setQueryTemplate(SelectAuditStepElementQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        // The try/finally releases the reader even if task loading or element construction throws.
        try
        {

        int communicationStepElementIdOrdinal = reader.getOrdinal("CommunicationStepElementId");
        int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int auditedCommunicationStepElementIdOrdinal = reader.getOrdinal("AuditedCommunicationStepElementId");
        
        CommunicationTaskRepository taskRepository = new CommunicationTaskRepository(null);
        
        Iterator<CommunicationStep> stepIterator = auditedCommunicationExecution.getCommunicationStepList().iterator();
        
        CommunicationStep auditedStep = null;
        
        // A linear search that stops at the first step with the audited step id. equals is used
        // because the ids are compared as objects.
        while(auditedStep == null && stepIterator.hasNext())
        {
        	CommunicationStep communicationStep = stepIterator.next();
        	if(communicationStep.getCommunicationStepId().equals(auditStep.getAuditedCommunicationStepId()))
        		auditedStep = communicationStep;
        }
        
        // Audit rows are matched against the audited step's elements, not against the audit step's
        // own elements.
        List<CommunicationStepElement> auditedStepElementList = auditedStep.getCommunicationStepElementList();
        
        CommunicationStepElement auditedStepElement;
        Integer communicationContentTypeId;
        Integer entityElementId;
        Integer communicationStepElementId;
        Integer sequence;
        
        CommunicationStepElement auditStepElement;
        
        int elementSequence = 1;
        
        while(reader.nextResult())
        {
        	communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);
             
            entityElementId = reader.getNInt32(entityElementIdOrdinal);
                
            communicationStepElementId = reader.getNInt32(communicationStepElementIdOrdinal);
            
            sequence = reader.getInt32(sequenceOrdinal);

            // Read without a null check, which the query permits because it only returns rows
            // where this column is not null.
            Integer auditedCommunicationStepElementId = reader.getInt32(auditedCommunicationStepElementIdOrdinal);
            
            // Pairs the audit row with the original element it audited by comparing element ids.
            auditedStepElement = findAuditedStepElement(auditedStepElementList, auditedCommunicationStepElementId);
            
            if(auditedStepElement != null)
            {
            	CommunicationStepElementDefinition communicationStepElementDefinition = auditedStepElement.getCommunicationStepElementDefinition();
            	
            	// Content type and sequence come from the audit row, while definition, name, the
            	// content entity id, availability, mandatory flag and step element entity id are
            	// copied from the audited element, whose id is also passed in.
            	auditStepElement = new CommunicationStepElement(communicationStepElementId, communicationStepElementDefinition, communicationStepId, communicationContentTypeId, sequence, auditedStepElement.getName(), auditedStepElement.getContentTypeEntityId(), auditedStepElement.isExecutionAvailable(), true, auditedStepElement.isMandatory(), auditedStepElement.getStepElementEntityId(), false, auditedStepElement.getCommunicationStepElementId());
            	// The entity element id is taken from the audit row, overriding whatever the
            	// constructor set.
            	auditStepElement.setEntityElementId(entityElementId);
            	
            	
            	// Elements are keyed by their stored sequence, so row order fixes the insertion
            	// order.
            	auditStep.addElement(sequence, auditStepElement);
                
            	// Tasks are loaded for the new audit element's id and paired with the audited
            	// element, so each audit task can refer back to its original.
            	List<CommunicationTask> loadedAuditTasks = taskRepository.loadAuditTasks(communicationStepElementId, auditedStepElement);
            	
            	auditStepElement.addAllTask(loadedAuditTasks);
            }
            
            
        }
        
        return elementSequence;
        }
        finally
        {
            reader.close();
        }
    }
    
    /**
     * Builds the elements of a step from its definition's element definitions plus its
     * definition-less elements, handing each row to
     * CommunicationStepElementService.createStepElement with the next element sequence. The
     * counter advances only when the service reports the element was added, so the return value is
     * one more than the number of added elements. For example, with four rows of which three are
     * added, it returns 4.
     */
    public int loadStepElement(CommunicationStep step, CommunicationExecution execution, CommunicationStepElementService stepElementService) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

		int communicationStepDefinitionId = step.getCommunicationStepDefinition().getCommunicationStepDefinitionId();
        DbParameterSingleValue communicationStepDefinitionIdParam = this.createParameter("@CommunicationStepDefinitionId", DbType.Integer, communicationStepDefinitionId);

        parameterList.add(communicationStepDefinitionIdParam);
        
        // Used both to join existing elements to their definitions and to fetch the step's
        // elements that have no definition. A step without an id matches no element rows, so only
        // definitions come back.
        DbParameterSingleValue communicationStepIdParam = this.createParameter("@" + CommunicationStepIdName, DbType.Integer, step.getCommunicationStepId());

        parameterList.add(communicationStepIdParam);

        query.setQueryTemplate(SelectStepElementQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int communicationStepElementDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepElementDefinitionId");
        int mandatoryRuleSetIdOrdinal = reader.getOrdinal("MandatoryRuleSetId");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int communicationStepElementIdOrdinal = reader.getOrdinal("CommunicationStepElementId");
        int refreshCommunicationContentOrdinal = reader.getOrdinal("RefreshCommunicationContent");
        int nameOrdinal = reader.getOrdinal("Name");
        int communicationContentSequenceModeIdOrdinal = reader.getOrdinal("CommunicationContentSequenceModeId");
        
        Integer availabilityRuleSetId;
        Integer mandatoryRuleSetId;
        Integer communicationContentTypeId;
        Integer entityElementId;
        Integer communicationStepElementId;
        Integer communicationStepElementDefinitionId;
        Integer sequence;
        boolean refreshCommunicationContent;
        String name;
        Integer communicationContentSequenceModeId;
        
        // The communication is passed to the service with every row, together with the execution's
        // audit flag.
        Communication communication = execution.getCommunication();
        
        int elementSequence = 1;
        boolean wasAdded;
        
        while(reader.nextResult())
        {
        	// isDBNull guards the nullable columns: rule sets are null for definitions without
        	// them and for every definition-less element row.
        	availabilityRuleSetId = reader.isDBNull(availabilityRuleSetIdOrdinal) ? null : reader.getInt32(availabilityRuleSetIdOrdinal);
        	mandatoryRuleSetId = reader.isDBNull(mandatoryRuleSetIdOrdinal) ? null : reader.getInt32(mandatoryRuleSetIdOrdinal);
            
        	communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);

        	entityElementId = reader.isDBNull(entityElementIdOrdinal) ? null : reader.getInt32(entityElementIdOrdinal);
                
            // Null means the element definition has no element on this step yet.
            communicationStepElementId = reader.isDBNull(communicationStepElementIdOrdinal) ? null : reader.getInt32(communicationStepElementIdOrdinal);
            
        	// -1 here marks a definition-less element row from the second half of the query.
        	communicationStepElementDefinitionId = reader.getInt32(communicationStepElementDefinitionIdOrdinal);
        	
            sequence = reader.getInt32(sequenceOrdinal);
            
            // The query's second half supplies 0 for this column, so definition-less elements are
            // read as not refreshing their content.
            refreshCommunicationContent = reader.getBoolean(refreshCommunicationContentOrdinal);
            
            name = reader.getNString(nameOrdinal);
            
            communicationContentSequenceModeId = reader.getNInt32(communicationContentSequenceModeIdOrdinal);

        	// The service decides whether the element is added, for example from its rule sets.
        	// elementSequence is its display position, separate from the definition's sequence.
        	wasAdded = stepElementService.createStepElement(step, availabilityRuleSetId, mandatoryRuleSetId, communicationContentTypeId, entityElementId, communicationStepElementId, communicationStepElementDefinitionId, sequence, name, elementSequence, communicationStepDefinitionId, communication, execution.isAudit(), refreshCommunicationContent, communicationContentSequenceModeId);
        	
        	if(wasAdded)
        	{
        		elementSequence++;
            }
        	// content type 6: sales promotion
        	else if(communicationContentTypeId.intValue() == 6
        			&& communicationStepElementId != null && !execution.isAudit())
        	{
        		// Receives the current, unadvanced elementSequence; only an added element advances
        		// the counter.
        		stepElementService.createVirtualStepElementForSalesPromotion(step, elementSequence, communicationStepElementId);
        	}
        }
        
        reader.close();
        
        return elementSequence;
    }

    /**
     * Dispatches on the step's state. New rows are inserted and Changed rows updated, each then
     * marked Unchanged and returned; Deleted rows are removed and null is returned; Unchanged
     * items are returned untouched. Any other state throws a LibraryException with a translated
     * message.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception {
        CommunicationStep step = ((CommunicationStep) item);
        // Unboxed to int here, so a step without an id cannot reach any branch.
        int id = step.getCommunicationStepId();

        switch (item.getState()) {
            case Unchanged:
                break;

            case New:
                item = insertEntity(step, id);
                break;

            case Changed:
                item = updateEntity(step, id);
                break;

            case Deleted:
                item = deleteEntity(step, id);
                break;

            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b",
                                "Nieobsługiwany stan encji.",
                                ContextType.Error));
        }

        return item;
    }

    /**
     * Builds the six named parameters shared by InsertQuery and UpdateQuery, taking the key from
     * id and every other value from the step. The values are read when this is called, so any
     * changes to the step must come before modify.
     */
    private List<DbParameter> createParams(CommunicationStep item, int id) {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationStepId = createParameter("@CommunicationStepId", DbType.Integer, id);
        parameterList.add(communicationStepId);

        DbParameterSingleValue communicationStepDefinitionId = createParameter("@CommunicationStepDefinitionId", DbType.Integer, item.getCommunicationStepDefinition().getCommunicationStepDefinitionId());
        parameterList.add(communicationStepDefinitionId);

        DbParameterSingleValue communicationId = createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationId);

        DbParameterSingleValue sequence = createParameter("@Sequence", DbType.Integer, item.getSequence());
        parameterList.add(sequence);

        DbParameterSingleValue auditedCommunicationStepId = createParameter("@AuditedCommunicationStepId", DbType.Integer, item.getAuditedCommunicationStepId());
        parameterList.add(auditedCommunicationStepId);
        
        DbParameterSingleValue isMandatory = createParameter("@IsMandatory", DbType.Integer, item.isMandatory());
        parameterList.add(isMandatory);

        return parameterList;
    }

    /**
     * The delete runs outside a transaction. Once the row is gone, the step's user survey time log
     * is cleared. null is returned so the caller can tell the step no longer exists.
     */
    private EntityElement deleteEntity(CommunicationStep item, int id) throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@" + CommunicationStepIdName, DbType.Integer, id);

        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
        
        item.deleteUserSurveyTimeLog();

        return null;
    }
    
    /**
     * Returns the first element whose id equals the given id, or null when none matches. Calling
     * equals on the argument means auditedCommunicationStepElementId must not be null, while
     * element ids may be.
     */
    private CommunicationStepElement findAuditedStepElement(List<CommunicationStepElement> auditedStepElementList, Integer auditedCommunicationStepElementId)
    {
    	Iterator<CommunicationStepElement> iterator = auditedStepElementList.iterator();
        
        CommunicationStepElement auditedStepElement = null;
        
        while(auditedStepElement == null && iterator.hasNext())
        {
        	CommunicationStepElement communicationStepElement = iterator.next();
        	if(auditedCommunicationStepElementId.equals(communicationStepElement.getCommunicationStepElementId()))
        		auditedStepElement = communicationStepElement;
        }
        
        return auditedStepElement;
    }

    /**
     * The state becomes Unchanged only after the insert succeeds and before the commit. On any
     * exception the transaction is rolled back and the same exception is rethrown, so the step
     * keeps its New state.
     */
    private EntityElement insertEntity(CommunicationStep item, int id) throws Exception {
        try {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        } catch (Exception ex) {
            _connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Same transaction pattern as insertEntity: a failed update rolls back and leaves the step in
     * its Changed state for another attempt.
     */
    private EntityElement updateEntity(CommunicationStep item, int id) throws Exception {
        try {
            _connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        } catch (Exception ex) {
            _connector.rollbackTransaction();

            throw ex;
        }
    }
}
