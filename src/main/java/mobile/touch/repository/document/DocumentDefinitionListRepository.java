/*
 * Builds the list of document definitions that can be offered in the current context and returns
 * it as an IData table with ten columns. getData reads the filters from EntityData, adjusts a few
 * of them and calls the long findDocumentDefinitionList overload. That overload fills the SQL
 * template, runs it and applies per-row availability-mode, multiple-execution,
 * communication-validity and goal checks in Java. getData then drops rows whose availability is
 * not addressed to the party role, rows the contract query rejects and rows the shopping cart
 * excludes, and copies the remaining rows into a DataTable. createIndexTable and
 * createParameterList supply column ordinals and named parameters, and their names must match the
 * aliases and placeholders in the query text.
 */
package mobile.touch.repository.document;

import android.util.SparseBooleanArray;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationExecutionState;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.service.CommunicationGoalService;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Holds one connector taken at construction, which getData uses for its per-row contract scalar
 * query. The main list query looks up its own connector on every call.
 */
public class DocumentDefinitionListRepository extends GenericDataDbRepository
{
		
	  	/**
	  	 * Each of these strings does three jobs at once: it is a result alias looked up by
	  	 * createIndexTable, a key of the intermediate row maps and the name of an output DataTable
	  	 * column. Renaming one therefore means changing the query text as well.
	  	 */
	  	private static final String NameColumnName = "Name";
	    
		private static final String ActionDefinitionAvailabilityIdColumnName = "ActionDefinitionAvailabilityId";
	    
		private static final String StatusWorkflowDefinitionIdColumnName = "StatusWorkflowDefinitionId";
	    
		private static final String AvailabilityRuleSetIdColumnName = "AvailabilityRuleSetId";

		private static final String DocumentDefinitionIdColumnName = "DocumentDefinitionId";
	    
		private static final String IconIdColumnName = "IconId";

		/**
		 * The constant's value, not its Java name, is what the added query alias and
		 * createIndexTable both use. This is why the key reads
		 * AvailabilityRuleSetIdForConsumerPromotion.
		 */
		private static final String AdditionalAvailableRuleSetIdColumnName = "AvailabilityRuleSetIdForConsumerPromotion";

		private static final String DocumentStereotypeIdColumnName = "DocumentStereotypeId";
	    
		/**
		 * This column and AdditionalContextEntityElementId exist only when consumer promotion
		 * columns are added. They steer filtering and are never copied to the output.
		 */
		private static final String AvailabilityModeIdColumnName = "AvailabilityModeId";
	    
		private static final String AdditionalContextEntityElementIdColumnName = "AdditionalContextEntityElementId";
	    
	    /**
	     * The query fills these double-underscore aliases with the constant 109 and with the
	     * definition's own id. They are passed through unchanged to the output.
	     */
	    private static final String ParamEntityIdColumnName = "__ParamEntityId";
	    
	    private static final String ParamEntityElementIdColumnName = "__ParamEntityElementId";   
	    
	    /**
	     * This column and the two that follow are read only through the ordinal table during
	     * filtering. They never reach the row map or the DataTable.
	     */
	    private static final String AllowMultipleExecutionInCommunicationColumnName = "AllowMultipleExecutionInCommunication";
	    
	    private static final String StartShiftColumnName = "StartShift";
	    
	    private static final String DurationDaysColumnName = "DurationDays";
		
		/**
		 * Appended to #joins# only when a consumer promotion type is given. The caller
		 * concatenates the type id after the trailing "= ", so type 7 yields
		 * "cpdld.EntityElementId = 7". As an inner join it keeps only definitions linked to that
		 * type, and the cpdld alias is what the extra #columns# entries read from.
		 */
		private static final String JoinForConsumerPromotion = 
				"join dbo_ConsumerPromotionDocumentLinkDefinition cpdld on cpdld.DocumentDefinitionId = docd.DocumentDefinitionId " +
						"and cpdld.EntityId = 221 and cpdld.EntityElementId = ";
	    
		// #columns# and #joins# receive the consumer promotion link columns and join
		private static final String SelectDocumentDefinitionQuery = 
				"select distinct " +
				"	docd.DocumentDefinitionId, " + 
				"	docd.Name, " + 
				"	acda.ActionDefinitionAvailabilityId, " +
				"	docd.StatusWorkflowDefinitionId, " +
				"	docd.AvailabilityRuleSetId as AvailabilityRuleSetId, " +
				"	docd.DocumentStereotypeId as DocumentStereotypeId, " +				
				"	case " + 					
				"		when " +
				"			(isd.BinaryDataId is not null) " +
				"		then " +
				"			isd.BinaryDataId " + 
				"		else " +
				"		case " +
				"			when " +
				"				(docd.DocumentStereotypeId = 2) " +
				"			then " +
				"				1172 " +
				"			else " +
				"				1171 " +
				"			end " +
				"	end as IconId, " +
				"	109 as __ParamEntityId, " +
				"	docd.DocumentDefinitionId as  __ParamEntityElementId, " +
				"   docd.AllowMultipleExecutionInCommunication as AllowMultipleExecutionInCommunication " +
				"	#columns#" +
				" from " + 
				"	dbo_DocumentDefinition docd " +
				"	left outer join dbo_IconSetDetail isd on " +
				"		isd.EntityId=109" +
				"		and isd.EntityElementId=docd.DocumentDefinitionId " +
				"		and isd.Type='IconId' " + 
				"	inner join dbo_Status s on " +
				"		s.StatusId = docd.StatusId " + 
				"	inner join dbo_StatusMarker sm on " +
				"		sm.StatusId = s.StatusId " +
				"		and sm.StatusMarkerDefinitionId = 2 " + 
				"	inner join dbo_ActionDefinitionSchedule ads on " +
				"		ads.EntityId = 109 " +
				"		and ads.ActionDefinitionId = docd.DocumentDefinitionId " +
				"	inner join dbo_ActionDefinitionAvailability acda on " +
				"		acda.ActionDefinitionAvailabilityId = docd.ActionDefinitionAvailabilityId " +
				"		and acda.SatisfyConditions = 1 " +				
				"	left outer join dbo_SalesPromotionDefinition spd on " +
				"		spd.SalesPromotionDefinitionId = @salesPromotionDefinitionId " +				
				"	left outer join dbo_SalesPromotionDocumentDefinition spdd on " +
				"		spdd.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId " +
				"		and spdd.DocumentDefinitionId = docd.DocumentDefinitionId " + 	
				"	join dbo_DocumentRoleDefinition cdocrd on " +
				"		cdocrd.DocumentDefinitionId = docd.DocumentDefinitionId " + 
				"		and cdocrd.DocumentRoleTypeId = 1 " +
				"	left outer join dbo_DocumentRoleContentDefinition cdocrcd on " +
				"		cdocrcd.DocumentRoleDefinitionId = cdocrd.DocumentRoleDefinitionId " +	
				"	left outer join dbo_PartyRole cpr on " +
				"		cpr.PartyRoleTypeId = cdocrcd.PartyRoleTypeId " +
				"		and cpr.PartyRoleId = @userId " + 
				"	left outer join dbo_DocumentRoleDefinition udocrd on " +
				"		udocrd.DocumentDefinitionId = docd.DocumentDefinitionId " + 
				"		and udocrd.DocumentRoleTypeId = ifnull(@documentRoleTypeStereotypeId, udocrd.DocumentRoleTypeId) " +
				"	left outer join dbo_DocumentRoleContentDefinition udocrcd on " +
				"		udocrcd.DocumentRoleDefinitionId = udocrd.DocumentRoleDefinitionId " + 					
				"	left outer join dbo_PartyRole upr on " +
				"		upr.PartyRoleTypeId = udocrcd.PartyRoleTypeId " +						
				"		and upr.PartyRoleId = @partyRoleId " +					
				"	left outer join dbo_DocumentClassificationDocumentDefinition dcdd on " +
				"		dcdd.DocumentDefinitionId = docd.DocumentDefinitionId " +
				"	left outer join dbo_DocumentClassification docc on " +
				"		docc.DocumentClassificationId = dcdd.DocumentClassificationId " +						
				"	left outer join dbo_DocumentClassificationDefinition dcd on " +
				"		dcd.DocumentClassificationDefinitionId = docc.DocumentClassificationDefinitionId " +
				"	#joins#" +
				"where " +
				"	datetime('now','localtime') between datetime(ads.DateStart) and ifnull(datetime(ads.DateEnd),datetime('now','localtime')) " + 	
				"	and " +
				"	( " +				
				"		( cdocrcd.DocumentRoleContentDefinitionId is null or cpr.PartyRoleId is not null ) " +
				"		and " + 
				"		( " + 
				"			(@ShowTypesWithoutClientRole = 1)" +
				"			or " +
				"			( " +
				"				(@ShowTypesWithoutClientRole is null or @ShowTypesWithoutClientRole <> 1) " +
				"				and " + 
				"				udocrd.DocumentRoleDefinitionId is not null " +
				"				and " + 
				"				( " +
				"					@partyRoleId is null " +
				"					or " +
				"					(udocrcd.DocumentRoleContentDefinitionId is null or upr.PartyRoleId is not null) " +
				"				) " +
				"			) " +
				"		) " +
				"	) " + 
				"	and " + 
				"	( " +
				"		@ShowAllStereotypes = 1 " + 
				"		or " + 
				"		( " + 
				"			(@ShowAllStereotypes is null or @ShowAllStereotypes <> 1) " + 	
				"			and " +
				"			(" +
				"				@DocumentStereotypeId is null " + 
				"				or ( " +
				"					case when (@DocumentStereotypeId = -1) then docd.DocumentStereotypeId in(1, 2, 5, 6)" +
				"					else docd.DocumentStereotypeId =  @DocumentStereotypeId " +
				"					end " + 
				"				) " +  
				"			) " +  
				"		) " +
				"	) " +  
				"	and ( @salesPromotionDefinitionId is null " +
				"		or (spdd.SalesPromotionDocumentDefinitionId is not null and spd.SalesPromotionDefinitionId is not null and spd.ProductTypeId = docd.ProductTypeId)) " +				
				"	and ((@communicationId is null and docd.ExecutionPlaceId in ( 2, 3 )) " + 
				"		or (@communicationId is not null and docd.ExecutionPlaceId in ( 1, 3 ))) " +
				"	and (@InventoryTypeId is null or docd.InventoryTypeId = @InventoryTypeId or docd.ValueInventoryTypeId = @InventoryTypeId) " +
				"	and (@documentClassificationDefinitionId is null or (dcd.DocumentClassificationDefinitionId = @documentClassificationDefinitionId and docc.IsHidden = 0)) " +
				"	and (@documentClassificationId is null or (docc.DocumentClassificationId = @documentClassificationId)) " +
				"	and (docd.RelatedInventoryDocumentTypeId is null or (docd.InventoryDocumentActionTypeId <> 2)) " +
				"	and (docd.RelatedValueInventoryDocumentTypeId is null or (docd.ValueInventoryDocumentActionTypeId <> 2)) " +
				"	and (docd.DocumentDefinitionId = @documentDefinitionId or @documentDefinitionId is null)";
		
		/**
		 * Used to build the Entity keys that read DocumentDefinition values from EntityData. It is
		 * also the entity argument to the communication validity and goal checks.
		 */
		public static final int DocumentDefinitionEntityId = EntityType.DocumentDefinition.getValue();
	    
	    /**
	     * Assigned once in the constructor and read only by getData, for the contract check on
	     * each row.
	     */
	    protected final IDbConnector _connector;        
		
		public DocumentDefinitionListRepository(RepositoryIdentity identity) throws Exception
		{
			super(identity);
			this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		}
		
		/**
		 * Runs the main query and returns one map per accepted row, keyed by the ten output column
		 * names. Every row must first pass the SQL filters. When the row carries an availability
		 * mode, that mode is checked. When both consumerPromotionId and communicationExecution are
		 * set, the multiple-execution, communication-validity and goal checks also run. The reader
		 * is closed in finally even if a check throws.
		 */
		public List<Map<String, Object>> findDocumentDefinitionList(Integer partyRoleId, Integer salesPromotionDefinitionId, 
				Integer documentStereotypeId, Integer communicationId, Integer inventoryTypeId, Boolean showAllStereotypes, Boolean showTypesWithoutClientRole,
				Integer documentClassificationId, Integer documentClassificationDefinitionId, Integer documentRoleTypeStereotypeId, Integer documentDefId,
				Integer consumerPromotionTypeId, Integer consumerPromotionId, Date startDate, Date endDate,
				CommunicationExecution communicationExecution) throws Exception
		{
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			// Only the SQL-side filters become bound parameters. The consumer promotion arguments
			// and dates act through the join text and the Java checks instead.
			List<DbParameter> parameterList = createParameterList(partyRoleId, salesPromotionDefinitionId, documentStereotypeId, 
					communicationId, inventoryTypeId, showAllStereotypes, showTypesWithoutClientRole, 
					documentClassificationId, documentClassificationDefinitionId, documentRoleTypeStereotypeId, documentDefId);
			
			// Both builders stay empty when no consumer promotion type is given. The placeholders
			// are then replaced by empty strings, and the query returns only its base columns.
			StringBuilder joinBuilder = new StringBuilder();
			StringBuilder columnBuilder = new StringBuilder();
			
			if(consumerPromotionTypeId != null)
			{
				joinBuilder.append(JoinForConsumerPromotion)
						   .append(consumerPromotionTypeId)
						   .append(" \n");
				
				// Each entry starts with a comma because #columns# directly follows the last base
				// column. The aliases must match the constants that createIndexTable looks up.
				columnBuilder.append(", cpdld.AvailableRuleSetId as " + AdditionalAvailableRuleSetIdColumnName + " \n")
				             .append(", cpdld.SurveyAvailabilityModeId as " + AvailabilityModeIdColumnName + " \n")
				             .append(", cpdld.AdditionalContextEntityElementId as " + AdditionalContextEntityElementIdColumnName + " \n")
				             .append(", cpdld.StartShift as " + StartShiftColumnName + " \n")
				             .append(", cpdld.DurationDays as " + DurationDaysColumnName + " \n");			
			}
			
			// This is plain text substitution, not a bound parameter. consumerPromotionTypeId is
			// an Integer, so only its decimal digits and sign enter the SQL.
			String queryStr = SelectDocumentDefinitionQuery.replace("#joins#", joinBuilder.toString());
			queryStr = queryStr.replace("#columns#", columnBuilder.toString());			

			// The query keeps definitions whose schedule window contains the current local time (a
			// null end date means open-ended), whose status has marker definition 2 and whose
			// availability has SatisfyConditions = 1. With a communication id only execution
			// places 1 and 3 qualify; without one only 2 and 3.
			query.setQueryTemplate(queryStr);
			// Role rules in the query: a content definition on role type 1 must be met by the
			// current user. Unless @ShowTypesWithoutClientRole is 1, a role definition must also
			// exist and, when a party role is given, its content must match that party role. A
			// stereotype of -1 selects stereotypes 1, 2, 5 and 6.
			query.setParameterList(parameterList);
		
			IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
			// The reader is opened before the try, so a failing executeReader leaves nothing for
			// finally to close.
			IDataReader reader = connector.executeReader(query);
			try
			{
			
			List<Map<String, Object>> documentDefinitionList = new ArrayList<Map<String,Object>>();
		    
		    Map<String, Object> documentDefinition;
		    
		    CommunicationGoalService communicationGoalService = null;
	
	        Integer documentDefinitionId;
	        Integer actionDefinitionAvailabilityId;
	        Integer statusWorkflowDefinitionId;
	        Integer availabilityRuleSetId;
	        Integer additionalAvailableRuleSetId;
	        String name;
	        Integer documentStereotypeIdFromDatabase;
	        Integer iconIdFromDatabase;
	        Integer paramEntityId;
	        Integer paramEntityElementId;
	        
	        // Ordinals are resolved once per query, not per row. Positions follow the order in
	        // createIndexTable, so index 10 is the availability mode, 11 the additional context
	        // element, 12 the multiple-execution flag, 13 the start shift and 14 the duration
	        // days.
	        int[] indexTable = createIndexTable(reader);	        
	        
	        // Resolved once before the loop. A null communication execution leaves the step id
	        // null.
	        Integer communicationStepDefinitionId = (communicationExecution == null) ? 
	        		null : communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();
	        
	        int availabilityModeIdIndex = indexTable[10];
	        int startShiftIndex = indexTable[13];
	        int durationDaysIndex = indexTable[14];
	        int documentDefinitionIdIndex = indexTable[0];
	        
		    // Each call advances to the next row, and the loop ends when the reader reports no
		    // further row.
		    while(reader.nextResult())
		    {		    	
		    	// The id is read before any filter because the execution, validity and goal checks
		    	// all need it.
		    	documentDefinitionId = reader.isDBNull(documentDefinitionIdIndex) ? 
		    			null : reader.getInt32(documentDefinitionIdIndex);
		    	
		    	Integer availabilityModeId = null;
		    	
		    	// The code treats a negative ordinal as a column absent from the result, which is
		    	// the case when no consumer promotion type added the extra columns. The mode check
		    	// is then skipped and the row counts as available.
		    	if(availabilityModeIdIndex >= 0 && !reader.isDBNull(availabilityModeIdIndex))
		    	{
		    		availabilityModeId = reader.getInt32(availabilityModeIdIndex);
		    	}
		    	
				// Defaults to true, so rows without an availability mode go straight to the later
				// checks.
				boolean satisfyConditions = true;
				
				if(availabilityModeId != null)
				{
					// One current date is taken per row and passed as both time arguments of the
					// mode checker.
					Date now =  DateCalculator.getCurrentDate();
					
			    	// These are read only after the mode column proved present, so the ordinals
			    	// refer to columns added together with it.
			    	Integer startShift = reader.getNInt32(startShiftIndex);
			    	Integer durationDays = reader.getNInt32(durationDaysIndex);
			    	Integer additionalContextEntityElementId = reader.getNInt32(
			    			indexTable[11]);	
			    			
					switch (availabilityModeId) 
					{
						case 3:
							// Looks up the execution of the task for this consumer promotion
							// within the current communication.
							CommunicationTaskExecution taskExecution = communicationExecution
									.getTaskExecution(
											EntityType.ConsumerPromotion.getValue(),
											consumerPromotionId);
							
							boolean consumerPromotionWasCompleted = 
									(taskExecution != null && taskExecution.getExecuteState() == CommunicationExecutionState.Completed) 
									? true : false;
							
							satisfyConditions = consumerPromotionWasCompleted;
							
							if (satisfyConditions && endDate != null) 
							{
								if (endDate == null || now.compareTo(endDate) > 0) 
								{
									satisfyConditions = false;
									break;
								}
							}							
							
							satisfyConditions = true;
							break;
	
						// Any mode other than 3 is decided by SurveyAvailabilityModeChecker. It
						// uses the promotion's start and end dates, the current date, the link's
						// shift and duration, the additional context element and the consumer
						// promotion id.
						default:
							satisfyConditions = SurveyAvailabilityModeChecker.checkAvailabilityMode(availabilityModeId, startDate, endDate,
									now, now, startShift, durationDays, additionalContextEntityElementId, consumerPromotionId, null);	
						    break;
					}
				}
				
		    	if(satisfyConditions)
		    	{
					// The next checks need both a consumer promotion and a communication
					// execution. Without them, a row that passed the mode check is added directly.
					if (consumerPromotionId != null && communicationExecution != null)
					{
						// A NULL flag counts as allowing repeats, so only an explicit false
						// restricts the definition.
						final Boolean allowMultipleExecution = reader.isDBNull(indexTable[12]) 
								? null : reader.getBoolean(indexTable[12]);
	
						if (allowMultipleExecution != null && !allowMultipleExecution) 
						{
							// Searches for earlier task executions of this document definition
							// tied to the consumer promotion, passing the current step definition
							// id. Any hit means the definition is rejected.
							List<CommunicationTaskExecution> executions = 
									communicationExecution.getTaskExecutions(EntityType.Document.getValue(), 
											documentDefinitionId, null, EntityType.ConsumerPromotion.getValue(), 
													consumerPromotionId, false, communicationStepDefinitionId);
							
							satisfyConditions = executions.isEmpty();
						}
						
						if (satisfyConditions)
						{
							// Asks the communication manager whether this definition is valid for
							// the current communication definition and step.
							satisfyConditions = ActionDefinitionCommunicationManager.getInstance().isValid(DocumentDefinitionEntityId,
									documentDefinitionId, communicationExecution.getCommunication().getCommunicationDefinitionId(), 
									communicationStepDefinitionId);
									
							if (satisfyConditions)
							{
								// Created lazily and reused for all later rows, since every row in
								// one call shares the same communication.
								if (communicationGoalService == null)
								{
									communicationGoalService = new CommunicationGoalService(communicationExecution.getCommunication());
								}
								
								// The goal check is the last gate, reached only when both earlier
								// checks passed.
								satisfyConditions = communicationGoalService.isActionDefinitionGoalValid(DocumentDefinitionEntityId, 
										documentDefinitionId);
							}
						}		    		
						
						if(!satisfyConditions)
						{
							// Rejected rows are skipped before any output column is read.
							continue;
						}
					}
		    		
			        // Each output value becomes null when the database value is NULL.
			        name = reader.isDBNull(indexTable[1]) ? null : reader.getString(indexTable[1]);
			        actionDefinitionAvailabilityId = reader.isDBNull(indexTable[2]) ? null : reader.getInt32(indexTable[2]);
			        statusWorkflowDefinitionId = reader.isDBNull(indexTable[3]) ? null : reader.getInt32(indexTable[3]);
			        availabilityRuleSetId = reader.isDBNull(indexTable[4]) ? null : reader.getInt32(indexTable[4]);
			        documentStereotypeIdFromDatabase = reader.isDBNull(indexTable[5]) ? null : reader.getInt32(indexTable[5]);
			        iconIdFromDatabase = reader.isDBNull(indexTable[6]) ? null : reader.getInt32(indexTable[6]);
			        paramEntityId = reader.isDBNull(indexTable[7]) ? null : reader.getInt32(indexTable[7]);
			        paramEntityElementId = reader.isDBNull(indexTable[8]) ? null : reader.getInt32(indexTable[8]);
			        // This is the only output column that may be absent from the result, so its
			        // ordinal is tested too. Without consumer promotion columns it stays null.
			        additionalAvailableRuleSetId = indexTable[9] < 0 || reader.isDBNull(indexTable[9]) ? null : reader.getInt32(indexTable[9]);
			        
			        // A fresh map is created per row because the list keeps a reference to every
			        // map.
			        documentDefinition= new HashMap<String, Object>();
			        documentDefinition.put(DocumentDefinitionIdColumnName, documentDefinitionId);
			        documentDefinition.put(NameColumnName, name);
			        documentDefinition.put(ActionDefinitionAvailabilityIdColumnName, actionDefinitionAvailabilityId);
			        documentDefinition.put(StatusWorkflowDefinitionIdColumnName, statusWorkflowDefinitionId);
			        documentDefinition.put(AvailabilityRuleSetIdColumnName, availabilityRuleSetId);
			        documentDefinition.put(DocumentStereotypeIdColumnName, documentStereotypeIdFromDatabase);
			        documentDefinition.put(IconIdColumnName, iconIdFromDatabase);
			        documentDefinition.put(ParamEntityIdColumnName, paramEntityId);
			        documentDefinition.put(ParamEntityElementIdColumnName, paramEntityElementId);
			        documentDefinition.put(AdditionalAvailableRuleSetIdColumnName, additionalAvailableRuleSetId);
			        documentDefinitionList.add(documentDefinition);
		    	}
		    }
		    
		    // The list is returned even when empty, and finally still closes the reader.
		    return documentDefinitionList;
			}
			finally
			{
				reader.close();
			}
		}
		
		/**
		 * Leaves every further filter, the consumer promotion values, the dates and the
		 * communication execution null. Only the party role, sales promotion, stereotype and
		 * communication filters apply, and no consumer promotion columns are joined.
		 */
		public List<Map<String, Object>> findDocumentDefinitionList(Integer partyRoleId, Integer salesPromotionDefinitionId, 
				Integer documentStereotypeId, Integer communicationId) throws Exception
		{			
			return findDocumentDefinitionList(partyRoleId, salesPromotionDefinitionId,
					documentStereotypeId, communicationId, null, null, null, null, null, null, null, null, null, null, null, null);
		}
				
		@Override
		public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
		{		
			// Passes no sort or filter managers. The four-argument version does not use them in
			// any case.
			return getData(clientInformation, entityData, null, null);
		}
		
		/**
		 * Collects the filters from EntityData, runs the list query, post-filters the rows and
		 * wraps them in Data. The sort and filter managers are ignored.
		 */
		@Override
		public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
				SortManager sortManager, FilterManager filterManager) throws Exception {
			
			// Used only for the addressation check of each action definition availability id.
			TaskPartyList partyListRepository = 
					new TaskPartyList(this.getIdentity());
			
			// The party role is read from the data collection under key Id. The other values are
			// read from their entities, and each may be null.
			Integer partyRoleId = (Integer) entityData.getEntityValueFromDataCollection("Id", EntityType.PartyRole.getEntity());		
			Integer salesPromotionDefinitionId = (Integer) entityData.getEntityValueFromDataCollection("SalesPromotionDefinitionId",
					EntityType.SalesPromotionDefinition.getEntity());
		
			Integer documentStereotypeId = (Integer) entityData.getValue(
					new Entity(DocumentDefinitionEntityId), "DocumentStereotypeId");
			
			Integer documentDefinitionId = (Integer) entityData.getValue(
					new Entity(DocumentDefinitionEntityId), "DocumentDefinitionId");
			
			Boolean showAllStereotypes = (Boolean) entityData.getValue(
					new Entity(DocumentDefinitionEntityId), "ShowAllStereotypes");
			
			Integer communicationId = (Integer) entityData.getValue(
					EntityType.Communication.getEntity(), "CommunicationId");
			Integer inventoryTypeId = (Integer) entityData.getValue(
					EntityType.InventoryType.getEntity(), "InventoryTypeId");
			Integer documentClassificationId = (Integer) entityData.getValue(
					EntityType.DocumentClassification.getEntity(), "DocumentClassificationId");
			Integer documentClassificationDefinitionId = (Integer) entityData.getValue(
					EntityType.DocumentClassificationDefinition.getEntity(), "DocumentClassificationDefinitionId");
			Integer consumerPromotionTypeId = (Integer) entityData.getValue(
					EntityType.ConsumerPromotionType.getEntity(), "ConsumerPromotionTypeId");
			Integer consumerPromotionId = (Integer) entityData.getValue(
					EntityType.ConsumerPromotion.getEntity(), "ConsumerPromotionId");
			Date startDate = (Date) entityData.getValue(
					EntityType.ConsumerPromotion.getEntity(), "DateStart");
			Date endDate = (Date) entityData.getValue(
					EntityType.ConsumerPromotion.getEntity(), "DateEnd");
			
			// Read from the entity with id 209. A null value disables the role-type narrowing,
			// because the query falls back to matching any role type through ifnull.
			Entity documentRoleTypeStereotypeEntity = new Entity(209);			
			Integer documentRoleTypeStereotypeId = (Integer) entityData.getValue(documentRoleTypeStereotypeEntity, 
					"DocumentRoleTypeStereotypeId");
			
			// May be null. In that case the multiple-execution, validity and goal checks in
			// findDocumentDefinitionList are skipped.
			CommunicationExecution communicationExecution = (CommunicationExecution) 
					entityData.getFirstElement(EntityType.CommunicationExecution.getEntity());
			
			Boolean showTypesWithoutClientRole = (Boolean) entityData.getValue(
					new Entity(DocumentDefinitionEntityId), "ShowTypesWithoutClientRole");

		    // When a consumer promotion is open outside a communication and the flag was not
		    // given, definitions are shown even without a matching role definition for the party.
		    if (showTypesWithoutClientRole == null && communicationId == null && consumerPromotionId != null)
		    {
			  	showTypesWithoutClientRole = true;
		    }
					
			// An id of 0 is treated as no id, so the query's definition filter is switched off
			// instead of matching nothing.
			documentDefinitionId = (documentDefinitionId != null && documentDefinitionId.equals(0)) ? null : documentDefinitionId;
			
			List<Map<String, Object>> partyRoleDocumentDefinitions =
					findDocumentDefinitionList(partyRoleId, salesPromotionDefinitionId, 
							documentStereotypeId, communicationId, inventoryTypeId, 
							showAllStereotypes, showTypesWithoutClientRole, 
							documentClassificationId, documentClassificationDefinitionId, 
							documentRoleTypeStereotypeId, documentDefinitionId, consumerPromotionTypeId, consumerPromotionId,
							startDate, endDate, communicationExecution);
			
			List<Map<String, Object>> documentDefinitions = new ArrayList<Map<String,Object>>();
            Iterator<Map<String, Object>> documentDefinitionIterator = partyRoleDocumentDefinitions.iterator();
            Map<String, Object> documentDefinition;
            // Caches the addressation result per availability id. For example, two rows sharing id
            // 5 cost a single checkAddressation call.
            SparseBooleanArray actionDefinitionAdresation = new SparseBooleanArray();		
            int actionDefinitionAvailabilityId;
            
            // Read once before the loop because every contract check passes the same user.
            int currentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            
		    DbExecuteSingleQuery canAddDocumentToContractQuery = null;
		    Integer canAddDocumentValue;
		    Map<String, Object> paramValues = null;		   

		    // The contract check runs only when both the communication and consumer promotion ids
		    // are present and nonzero. Otherwise canAddDocumentToContractQuery stays null and
		    // every row passes this step.
		    if(communicationId != null && 
		    		communicationId.compareTo(0) != 0 && 
		    		consumerPromotionId != null && 
		    		consumerPromotionId.compareTo(0) != 0)
		    {
	            // The query is looked up by its repository id and prepared once. Values for each
	            // row are supplied later through paramValues.
	            RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
	            		.getQueryInfo(Repository.CanNotAddDocumentInContract.getValue());
			    canAddDocumentToContractQuery = query.asSingleQuery();
			    
			    List<DbParameterSingleValue> params = QueryParametersCreator.createParameterList(query);
			    canAddDocumentToContractQuery.setParameterList(params);	
			    
	            paramValues = new HashMap<String, Object>();
		    }
		    
		    // Null means no shopping-cart restriction. With a cart, only definitions whose id is
		    // in its collection are kept.
		    Collection<Integer> availableDocumentDefintionIdCollection = null;
		    ShoppingCart shoppingCart = (ShoppingCart) entityData.getFirstElement(EntityType.ShoppingCart.getEntity());
		    
		    if(shoppingCart != null)
		    {
		    	availableDocumentDefintionIdCollection = shoppingCart.getAvailableDocumentDefintionIdCollection();
		    }
            
			while (documentDefinitionIterator.hasNext())
			{
				documentDefinition = documentDefinitionIterator.next();
				
				// Unboxed to int. The inner join on dbo_ActionDefinitionAvailability gives every
				// row this id.
				actionDefinitionAvailabilityId = (Integer) documentDefinition
						.get("ActionDefinitionAvailabilityId");
				
				if(actionDefinitionAdresation.indexOfKey(actionDefinitionAvailabilityId) < 0)
				{
					// A missing party role counts as addressed. Otherwise TaskPartyList decides
					// for that party role.
					actionDefinitionAdresation.put(actionDefinitionAvailabilityId, 
							(partyRoleId == null) ? true
							: partyListRepository.checkAddressation(actionDefinitionAvailabilityId, partyRoleId));
				}
				
				if(actionDefinitionAdresation.get(actionDefinitionAvailabilityId))
				{
					boolean canAddAction = true;
					Object itemDocumentDefinitionId = documentDefinition.get("DocumentDefinitionId");
					
					if(canAddDocumentToContractQuery != null)
					{				
						// The map is cleared and refilled for each row. The communication id is
						// always passed as null and both block flags as 0.
						paramValues.clear();
						paramValues.put("@DocumentDefinitionId", itemDocumentDefinitionId); 
					    paramValues.put("@UserId", currentUserId);
					    paramValues.put("@ConsumerPromotionId", consumerPromotionId);
					    paramValues.put("@CommunicationId", null);
					    paramValues.put("@BlockFromOutside", 0);
					    paramValues.put("@UIBlockAddingDocument", 0);
					       
					    canAddDocumentToContractQuery.addParameterValues(paramValues);
						// One scalar query runs per addressed row, using the connector taken at
						// construction.
						canAddDocumentValue = (Integer) this._connector.executeScalar(canAddDocumentToContractQuery);
					    
					    // A scalar of exactly 0 allows the definition; null or any other value
					    // blocks it.
					    if(canAddDocumentValue != null && canAddDocumentValue.compareTo(0) == 0)
					    {
					    	canAddAction = true;
					    }
					    else
					    {
					    	canAddAction = false;
					    }
					}
					
					// Cart membership is tested with the boxed id object taken from the row map.
					if(canAddAction && (availableDocumentDefintionIdCollection == null
							|| availableDocumentDefintionIdCollection.contains(itemDocumentDefinitionId)))
		            {
						documentDefinitions.add(documentDefinition);
		            }
				}
			}				
	        
	        // Output columns are declared in the same order as the values added per row below, so
	        // both lists must change together.
	        DataTable dataTable = new DataTable();
	        DataColumnCollection columns = new DataColumnCollection();
	        List<Object> listValues = new ArrayList<Object>();
	        
			DataColumn column;
			column = new DataColumn(DocumentDefinitionIdColumnName);				
			columns.add(column);
			column = new DataColumn(NameColumnName);				
			columns.add(column);
			column = new DataColumn(ActionDefinitionAvailabilityIdColumnName);
			columns.add(column);
			column = new DataColumn(StatusWorkflowDefinitionIdColumnName);
			columns.add(column);
			column = new DataColumn(AvailabilityRuleSetIdColumnName);
			columns.add(column);
			column = new DataColumn(DocumentStereotypeIdColumnName);
			columns.add(column);
			column = new DataColumn(IconIdColumnName);
			columns.add(column);
			column = new DataColumn(ParamEntityIdColumnName);
			columns.add(column);
			column = new DataColumn(ParamEntityElementIdColumnName);
			columns.add(column);
			column = new DataColumn(AdditionalAvailableRuleSetIdColumnName);
			columns.add(column);
			
			// Columns must be loaded before any row, because each row is a positional array
			// matching them.
			dataTable.loadColumns(columns);
			
            documentDefinitionIterator = documentDefinitions.iterator();
			
			while(documentDefinitionIterator.hasNext()){
				// listValues is reused across rows, so it is cleared first and copied into a new
				// array before loading.
				listValues.clear();
				documentDefinition = documentDefinitionIterator.next();
				listValues.add(documentDefinition.get(DocumentDefinitionIdColumnName));
				listValues.add(documentDefinition.get(NameColumnName));
				listValues.add(documentDefinition.get(ActionDefinitionAvailabilityIdColumnName));
				listValues.add(documentDefinition.get(StatusWorkflowDefinitionIdColumnName));
				listValues.add(documentDefinition.get(AvailabilityRuleSetIdColumnName));
				listValues.add(documentDefinition.get(DocumentStereotypeIdColumnName));
				listValues.add(documentDefinition.get(IconIdColumnName));
				listValues.add(documentDefinition.get(ParamEntityIdColumnName));	
				listValues.add(documentDefinition.get(ParamEntityElementIdColumnName));
				listValues.add(documentDefinition.get(AdditionalAvailableRuleSetIdColumnName));
				
				dataTable.loadDataRow(listValues.toArray());
			}
			
		    // When no row survives, the result is an empty table that still has all ten columns.
		    IData data = new Data(dataTable);
			
			return data;
		}        
	
		/**
		 * Builds a named, typed parameter holding one value. Null values are added as given, which
		 * is what the query's "is null" tests compare against.
		 */
		protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
		{
			DbParameterSingleValue parameter = new DbParameterSingleValue();
			parameter.setName(name);
			parameter.setType(type);
			parameter.addValue(value);
			return parameter;
		}
		
		/**
		 * Ordinals of all fifteen columns the loop reads, in a fixed order that the numeric
		 * indexes in findDocumentDefinitionList depend on. Indexes 9, 10, 11, 13 and 14 come only
		 * from the consumer promotion columns.
		 */
		private int[] createIndexTable(IDataReader reader)
		{
			int[] result = new int[]{
					reader.getOrdinal(DocumentDefinitionIdColumnName),
					reader.getOrdinal(NameColumnName),
					reader.getOrdinal(ActionDefinitionAvailabilityIdColumnName),
					reader.getOrdinal(StatusWorkflowDefinitionIdColumnName),
					reader.getOrdinal(AvailabilityRuleSetIdColumnName),
					reader.getOrdinal(DocumentStereotypeIdColumnName),
					reader.getOrdinal(IconIdColumnName),
					reader.getOrdinal(ParamEntityIdColumnName),
					reader.getOrdinal(ParamEntityElementIdColumnName),
					reader.getOrdinal(AdditionalAvailableRuleSetIdColumnName),
					reader.getOrdinal(AvailabilityModeIdColumnName),
					reader.getOrdinal(AdditionalContextEntityElementIdColumnName),
					reader.getOrdinal(AllowMultipleExecutionInCommunicationColumnName),
			    	reader.getOrdinal(StartShiftColumnName),
			    	reader.getOrdinal(DurationDaysColumnName)};
			
			return result;
		}
		
		/**
		 * Creates one parameter per placeholder in the query template, and each name must match
		 * the template exactly.
		 */
		private List<DbParameter> createParameterList(Integer partyRoleId, Integer salesPromotionDefinitionId, 
				Integer documentStereotypeId, Integer communicationId, Integer inventoryTypeId, Boolean showAllStereotypes, Boolean showTypesWithoutClientRole,
				Integer documentClassificationId, Integer documentClassificationDefinitionId, Integer documentRoleTypeStereotypeId, Integer documentDefId) throws Exception
		{
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			DbParameterSingleValue partyRoleIdParameter = createParameter("@partyRoleId", DbType.Integer, partyRoleId);
			parameterList.add(partyRoleIdParameter);
			
			DbParameterSingleValue salesPromotionDefIdParameter = createParameter("@salesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);
			parameterList.add(salesPromotionDefIdParameter);
				
			// Taken from the application context, not from an argument. The query matches it
			// against the party role for role type 1.
			int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
			DbParameterSingleValue userIdParameter = createParameter("@userId", DbType.Integer, userId);
			parameterList.add(userIdParameter);	
			
			DbParameterSingleValue documentStereotypeIdParameter = createParameter("@DocumentStereotypeId", DbType.Integer, documentStereotypeId);
			parameterList.add(documentStereotypeIdParameter);	
			
			DbParameterSingleValue communicationIdParameter = createParameter("@communicationId", DbType.Integer, communicationId);
			parameterList.add(communicationIdParameter);	
			
			DbParameterSingleValue inventoryTypeIdParameter = createParameter("@InventoryTypeId", DbType.Integer, inventoryTypeId);
			parameterList.add(inventoryTypeIdParameter);	
			
			// The query compares these flags with 1, so any value other than 1, null included,
			// takes the narrower branch.
			DbParameterSingleValue showAllStereotypesParameter = createParameter("@ShowAllStereotypes", DbType.Boolean, showAllStereotypes);
			parameterList.add(showAllStereotypesParameter);
			
			DbParameterSingleValue isClientRequiredParameter = createParameter("@ShowTypesWithoutClientRole", DbType.Boolean, showTypesWithoutClientRole);
			parameterList.add(isClientRequiredParameter);
				
			DbParameterSingleValue documentClassificationDefinitionIdParameter = createParameter("@documentClassificationDefinitionId", DbType.Integer, documentClassificationDefinitionId);
			parameterList.add(documentClassificationDefinitionIdParameter);
			
			DbParameterSingleValue documentClassificationIdParameter = createParameter("@documentClassificationId", DbType.Integer, documentClassificationId);
			parameterList.add(documentClassificationIdParameter);		
			
			DbParameterSingleValue documentRoleTypeStereotypeIdParameter = createParameter("@documentRoleTypeStereotypeId", DbType.Integer, documentRoleTypeStereotypeId);
			parameterList.add(documentRoleTypeStereotypeIdParameter);				
			
			// The query pairs this with "or is null", so null lists every definition and an id
			// narrows the list to that one definition.
			DbParameterSingleValue documentDefIdParameter = createParameter("@documentDefinitionId", DbType.Integer, documentDefId);
			parameterList.add(documentDefIdParameter);				
						
			return parameterList;
		}
}
