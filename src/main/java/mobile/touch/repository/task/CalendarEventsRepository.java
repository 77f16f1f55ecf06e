/*
 * Builds and runs the SQL behind a calendar and task-list repository: the query template
 * registered for the repository identity is fetched, rewritten in stages, given its parameters and
 * executed into a Data result. The rewriting can swap date view names according to an app
 * parameter, fill #columns# and #joins# placeholders from query hooks when the query is dynamic,
 * and, for the CalendarEvents and CRMTaskLoad ids, adjust entity data or splice alert and
 * target-template joins into comment markers. Entity data is read and also written: a party role
 * id may be overridden so that parameter creation binds it, and then put back when its earlier
 * value was non-null. The target template repository is looked up lazily and cached on the
 * instance.
 */
package mobile.touch.repository.task;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.target.TargetCalculationRange;
import mobile.touch.domain.entity.target.TargetProfileRepository;
import mobile.touch.domain.entity.target.TargetTemplate;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.target.TargetTemplateRepository;

import neon.core.QueryHook;
import neon.core.entity.ContainerProperties;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class CalendarEventsRepository extends GenericDataDbRepository
{

	public static final String EmptyAlertJoin = "\ninner join dbo_AlertResult alr on alr.EntityId = 0\n";

	public static final Entity StatusEntity = EntityType.Status.getEntity();
	private static final Entity TaskActivityEntity = EntityType.TaskActivity.getEntity();

	public CalendarEventsRepository(RepositoryIdentity identity)
	{
		super(identity);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData) throws Exception
	{
		// Delegates with null sorting and filtering.
		return this.getData(clientRequestInfo, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sorting, FilterManager filtering) throws Exception
	{		
		// The query is built for this repository's own identity, and entityData may be changed
		// while it is built.
		DbExecuteSingleQuery query = this.prepareQueryParameters(this.getIdentity(), clientRequestInfo, entityData, sorting, filtering);
		
		if (query == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("c0c3f4d6-c149-4c8a-be2a-65f733113dff",
					"Nie powiodło się tworzenie zapytania.", ContextType.Error));
		}		
		
		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		// Runs the whole query on the shared connector and wraps the full table in Data.
		DataTable dataTable = dbConnector.executeDataTable(query);			
		
		Data data = new Data(dataTable);
		
		return data;
	}

	/**
	 * Loads the registered query for the identity, rewrites its SQL text and binds business
	 * parameters from entityData, returning a DbExecuteSingleQuery ready to run. Throws
	 * LibraryException when identity is null or no query is registered for its id. Collection
	 * parameters are expanded into the text before the repository-specific joins are added.
	 * Parameters are created only after entityData has been adjusted, so the adjusted party role
	 * id is the one that gets bound.
	 */
	public DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity identity, ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sorting, FilterManager filtering) throws Exception
	{
		if (identity == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("e307e911-c91c-454e-a2d9-4121769a3631",
					"Tożsamość repozytorium jest wymagana.", ContextType.Error));
		}

		RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(identity.getId());

		if (query == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("b06361c6-63ff-4400-a8e2-acb66cdd8e4a",
					"Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
		}

		DbExecuteSingleQuery dbQuery = query.asSingleQuery();

		// All rewriting works on this string, which is written back to dbQuery only near the end.
		String queryStr = dbQuery.getQueryTemplate();
       
        // calendar activity visualisation parameter
        Integer calendarActivityVisualisationParamValue = 
        		AppParameterValueManager.getInstance().getParameterValueAsInt(195);
        // Only when parameter 195 is present and equals -3342 are both date views replaced by
        // their Planned variants; a null value leaves the text unchanged.
        if(calendarActivityVisualisationParamValue != null && calendarActivityVisualisationParamValue.intValue() == -3342)
        {
    		queryStr = queryStr
    	    		.replaceAll("dbo_CommunicationDatesVV", "dbo_CommunicationDatesPlannedVV")
    	    		.replaceAll("dbo_TaskDatesVV", "dbo_TaskDatesPlannedVV");        	
        }
		
		//extract targetTemplateId
		Entity targetEntity = EntityType.Target.getEntity();
		// Read once and used both for the dynamic columns and for the CRMTaskLoad target joins;
		// when it is non-null, every part gets a TargetTemplateStructureLevelId column.
		Integer targetTemplateId = (Integer)entityData.getValue(targetEntity, "TargetTemplateId");
		
		// Dynamic templates carry #columns# and #joins# placeholders: the first of each belongs to
		// the task part and every later one to the com and prc parts.
		if (query.isDynamic())
		{
			Integer sourceId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();

			if (sourceId != null)
			{
				// The same set serves two hook lookups: with Task for the task hook, then without
				// Task for the party role hook.
				HashSet<Integer> entitySet = new HashSet<Integer>();
				entitySet.add(EntityType.Party.getValue());
				entitySet.add(EntityType.PartyRole.getValue());
				entitySet.add(EntityType.Task.getValue());

				QueryHook taskQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId, entitySet);

				entitySet.remove(EntityType.Task.getValue());

				QueryHook partyRoleQueryHook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(sourceId, entitySet);

				Set<String> taskColumnAliasesCollection = taskQueryHook.getColumnAliasesCollection();
				Set<String> partyRoleColumnAliasesCollection = partyRoleQueryHook.getColumnAliasesCollection();
				// Aligns the party role columns to the task aliases so both parts yield the same
				// names in the same order, which LinkedHashMap keeps. For example, task aliases
				// {A, B} with only A known to the party role hook give A mapped to that hook's
				// expression and B mapped to "null as B".
				LinkedHashMap<String, String> columns = new LinkedHashMap<>();
				
				StringBuilder tmpColumnBuilder = new StringBuilder();

				for (String taskColumnAlias : taskColumnAliasesCollection)
				{
					if (partyRoleColumnAliasesCollection.contains(taskColumnAlias) == false)
					{
						// The builder is reused, so it is cleared before each alias.
						tmpColumnBuilder.setLength(0);
						tmpColumnBuilder.append("null as ").append(taskColumnAlias);
						
						columns.put(taskColumnAlias, tmpColumnBuilder.toString());
					}
					else
					{
						String columnQuery = partyRoleQueryHook.getColumnQuery(taskColumnAlias);
						columns.put(taskColumnAlias, columnQuery);
					}
				}

				// The hook now produces only the task aliases, in task order.
				partyRoleQueryHook.setColumnList(columns);
				
				String taskColumns = taskQueryHook.getColumns();
				
				// The task part gets a null level id so that its column count matches the parts
				// that carry one.
				if (targetTemplateId != null)
				{
					StringBuilder builder = new StringBuilder(taskColumns);					
					
					builder.append(", null as TargetTemplateStructureLevelId ");
					
					//tsk
					queryStr = queryStr.replaceFirst("#columns#", builder.toString());
				}
				else
				{
					queryStr = queryStr.replaceFirst("#columns#", taskColumns);
				}
				
				// Only the first #joins# gets the task joins; the remaining ones are filled from
				// the party role hook below.
				queryStr = queryStr.replaceFirst("#joins#", taskQueryHook.getJoinClause());
				
				
				String partyRoleColumns = partyRoleQueryHook.getColumns();
				
				if (targetTemplateId != null)
				{
					StringBuilder builder = new StringBuilder(partyRoleColumns);
					
					builder.append(", tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId ");
					
					// After the task part is filled, the next #columns# takes the level id from
					// tdisd and every later one gets null.
					queryStr = queryStr.replaceFirst("#columns#", builder.toString());
					
					builder.setLength(0);
					builder.append(partyRoleColumns);
					builder.append(", null as TargetTemplateStructureLevelId ");
					
					//com + prc
					queryStr = queryStr.replace("#columns#", builder.toString());
				}
				else
				{
					// replace fills every remaining placeholder with the same party role columns.
					queryStr = queryStr.replace("#columns#", partyRoleColumns);
				}

				queryStr = queryStr.replace("#joins#", partyRoleQueryHook.getJoinClause());
			}
			else
			{
				// With no column layout, the task placeholder is just removed, and the level-id
				// columns follow the same first-then-rest split as above.
				queryStr = queryStr.replaceFirst("#columns#", "");
				
				if (targetTemplateId != null)
				{			
					//tsk
					queryStr = queryStr.replaceFirst("#columns#", ", tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId ");
					
					//com + prc
					queryStr = queryStr.replace("#columns#", ", null as TargetTemplateStructureLevelId ");
				}
				else
				{
					queryStr = queryStr.replace("#columns#", "");
				}
				
				queryStr = queryStr.replace("#joins#", "");
			}
		}

		// Collection parameters are expanded here, before any of the joins below are inserted.
		queryStr = QueryParametersCreator.prepareCollectionParameters(query, entityData, queryStr);

		EntityField partyRoleIdEntityField = new EntityField(EntityType.PartyRole.getEntity(), "Id");
		// Holds the party role id found in entityData before any override, for restoring at the
		// end.
		Object currentValue = null;

		// CalendarEvents: the party role id is taken from the container context or, when there is
		// none, from the current user.
		if (identity.getId() == Repository.CalendarEvents.getValue())
		{
			/*
			 * Kalendarz - sprawdza kontekst.
			 */
			Entity entityDef = EntityType.ContainerProperties.getEntity();
			ContainerProperties entity = (ContainerProperties)entityData.getFirstElement(entityDef);
			
			if (entity != null)
			{
				Integer partyRoleId = entity.getPartyRoleId();
				
				if (partyRoleId != null)
				{
					currentValue = entityData.getValue(partyRoleIdEntityField);
					
					// Writes only when the value is missing or differs from the container's party
					// role id.
					if (currentValue == null || currentValue.equals(partyRoleId) == false)
					{
						entityData.setValue(partyRoleIdEntityField, partyRoleId);
					}
				}
			}
			else
			{
				Object value = entityData.getValue(entityDef, "IsWithContext");

				// With no container, unless IsWithContext is TRUE, the party role id is set to the
				// current user id; nothing is set when no application info is available.
				if (value == null || value.equals(Boolean.TRUE) == false)
				{
					currentValue = entityData.getValue(partyRoleIdEntityField);
					ApplicationInfo applicationInfo = ApplicationContext.getInstance().getApplicationInfo();

					if (applicationInfo != null)
					{
						entityData.setValue(partyRoleIdEntityField, applicationInfo.getUserId());
					}
				}
			}
		}
		else if (identity.getId() == Repository.CRMTaskLoad.getValue())
		{
			/*
			 * Listy zadań
			 */
			StringBuilder joinsBuilder = new StringBuilder();

			Integer alertDefinitionId = (Integer)entityData.getValue(neon.core.entity.EntityType.AlertDefinition.getEntity(), "AlertDefinitionId");
			Integer uiShowAlertFilter = (Integer)entityData.getValue(neon.core.entity.EntityType.AlertManager.getEntity(), "UIShowAlertFilter");
			// Alert joins are added only when UIShowAlertFilter is non-null and non-zero and an
			// alert definition is given. For example, a filter of 1 and a definition of 7
			// inner-join the communication and task parts to the alert results of definition 7,
			// and the other parts get EmptyAlertJoin.
			boolean showAlertInfo = uiShowAlertFilter != null && uiShowAlertFilter.compareTo(0) != 0;

			if (showAlertInfo && alertDefinitionId != null)
			{
				joinsBuilder.append("\n");
				joinsBuilder.append("inner join dbo_AlertResult alr on alr.EntityId = ").append(142);
				joinsBuilder.append(" and alr.EntityElementId = com.CommunicationId and alr.AlertDefinitionId = ").append(alertDefinitionId);
				joinsBuilder.append("\n");

				queryStr = queryStr.replace("/*comjoins*/", joinsBuilder.toString() + "/*comjoins*/");
				joinsBuilder.setLength(0);
				joinsBuilder.append("\n");
				joinsBuilder.append("inner join dbo_AlertResult alr on alr.EntityId = ").append(55);
				joinsBuilder.append(" and alr.EntityElementId = tsk.TaskId and alr.AlertDefinitionId = ").append(alertDefinitionId);
				joinsBuilder.append("\n");

				queryStr = queryStr.replace("/*taskjoins*/", joinsBuilder.toString());
				queryStr = queryStr.replace("/*otherjoins*/", EmptyAlertJoin);
			}
			
			// Any alert definition, even with the filter off, clears PartyRoleIsOwner to 0 and
			// resets StatusId to null unless StatusId comes from a data collection.
			if(alertDefinitionId != null)
			{
				entityData.setValue(TaskActivityEntity, "PartyRoleIsOwner", 0);
				
				if(!entityData.isEntityValueFromDataCollection("StatusId", StatusEntity))
				{
					entityData.setValue(StatusEntity, "StatusId", null);
				}
			}
			
			if(targetTemplateId != null)
			{				
				//get TargetTemplate
				TargetTemplate targetTemplate = TargetTemplate.find(targetTemplateId);
				
				//get PartyRole profile
				StringBuilder partyRoleJoin = new StringBuilder("\n    join dbo_PartyRole pr4 on pr4.PartyRoleId = com.CustomerPartyRoleId and pr4.PartyRoleId in (0");
				
				// pr4 limits customers to the party roles of the template's target group set. The
				// IN list starts with 0 so it stays valid when no ids are found; for example, ids
				// {5, 9} give "in (0, 5, 9)", and no template gives "in (0)".
				if(targetTemplate != null)
				{
					TargetProfileRepository targetProfileRepository = new TargetProfileRepository();
					Set<Integer> partyRoleIds = targetProfileRepository.findTargetProfileElements(
							EntityType.PartyRole,
							targetTemplate.getTargetGroupSetId(),
							true,
							null);
					
					if(partyRoleIds != null && !partyRoleIds.isEmpty())
					{
						Iterator<Integer> it = partyRoleIds.iterator();
						while(it.hasNext())
						{
							partyRoleJoin.append(", ").append(it.next());
						}
					}
				}
				
				partyRoleJoin.append(")\n");
				
				// The current user id scopes customers, either through ownership or through a
				// party relationship.
				int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		
				TargetTemplateRepository.CalculationRange calculationRange = this.getTargetTemplateRepository().getTemplateCalculationRangeAndOwner(targetTemplateId);
			
				Integer calculationRangeId = calculationRange.CalculationRangeId;
				
				// With the PartyRoleOwner range, the customer must be owned by the current user
				// under the template's owner definition, or under a primary owner type when no
				// definition is set. With any other range, including a null one, the customer must
				// be related to the user by a relationship type of stereotype 1.
				if((calculationRangeId != null) && (calculationRangeId == TargetCalculationRange.PartyRoleOwner.getValue()))
				{
					Integer partyRoleOwnerDefinitionId = calculationRange.PartyRoleOwnerDefinitionId;
				
					partyRoleJoin.append("    inner join dbo_PartyRoleOwner pro on pro.AppUserId = ").
									append(userId).append(" and pro.PartyRoleId = com.CustomerPartyRoleId \n");
				
					partyRoleJoin.append("    inner join dbo_PartyRoleOwnerType prot on prot.PartyRoleOwnerTypeId = pro.PartyRoleOwnerTypeId  ");
				
					if(partyRoleOwnerDefinitionId != null)
					{
						partyRoleJoin.append("and prot.PartyRoleOwnerDefinitionId = ").append(partyRoleOwnerDefinitionId);
					}
					else
					{
						partyRoleJoin.append("and prot.IsPrimary = 1");
					}
					
					partyRoleJoin.append("\n");
				}
				else
				{				
					partyRoleJoin.append("    inner join dbo_PartyRelationship prs on prs.ClientRoleId = com.CustomerPartyRoleId and prs.SupplierRoleId = ").append(userId).append("\n");
					partyRoleJoin.append("    inner join dbo_PartyRelationshipType prst on prst.PartyRelationshipStereotypeId = 1 and prst.PartyRelationshipTypeId = prs.PartyRelationshipTypeId \n");
				}
				
				// Communications are limited to definitions the template allows. tdisd is
				// left-joined, so the level id selected in the column list is null when no
				// distribution definition exists at level -3.
				partyRoleJoin.append("    inner join dbo_TargetTemplateAllowedCommDefinition ttacd on ttacd.TargetTemplateId = ").append(targetTemplateId);
				partyRoleJoin.append(" and ttacd.CommunicationDefinitionId = com.CommunicationDefinitionId \n");
				partyRoleJoin.append("    left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = ttacd.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n");
				
				// This consumes the marker; an alert join inserted earlier stays in front of these
				// joins.
				queryStr = queryStr.replace("/*comjoins*/", partyRoleJoin.toString());
			}
		}

		dbQuery.setQueryTemplate(queryStr);

		// Built from the adjusted entityData, so any overridden party role id is what gets bound.
		List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
		dbQuery.addParameterListWithValue(businessParameters);

		// Restores the earlier party role id; when it was null, the override stays in entityData.
		if (currentValue != null)
		{
			entityData.setValue(partyRoleIdEntityField, currentValue);
		}

		return dbQuery;
	}

	private TargetTemplateRepository _targetTemplateRepository;
	
	/**
	 * Resolved from RepositoryFactory on first use and reused afterwards.
	 */
	private TargetTemplateRepository getTargetTemplateRepository() throws Exception
	{
		if(_targetTemplateRepository == null)
		{					
			_targetTemplateRepository = (TargetTemplateRepository)		
					RepositoryFactory.getInstance().getEntityRepository(EntityType.TargetTemplate.getValue());
		}
			
		return _targetTemplateRepository;
	}
}
