/*
 * Loads communication tasks from the dbo_CommunicationTask table and saves them back, on top of
 * the generic database entity repository. The read paths (a single find, loading a step element's
 * tasks, and loading audit tasks for an audited step element) all read the same columns. Each task
 * gets its lack from the lack repository and its RAO indicators from the indicator repository.
 * Where a definition is available, its name and icon are copied onto the task. modify saves the
 * lack, any linked persistable object and the indicators first, then inserts, updates or deletes
 * the task row according to the entity state.
 */
package mobile.touch.repository.communication;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.repository.IEntityRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.communication.CommunicationLack;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfoIdentity;
import mobile.touch.domain.entity.communication.CommunicationTaskRAOIndicator;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.offerpresentation.OfferPresentationRepository;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for CommunicationTask entities. It is typed on EntityElement, so modify casts its
 * argument to CommunicationTask. It keeps lazily created helper repositories in fields, which are
 * reused for every later call on the same instance.
 */
public class CommunicationTaskRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	private static final String DeleteQuery = "delete from dbo_CommunicationTask WHERE CommunicationTaskId = @CommunicationTaskId";

	private static final String InsertQuery = "insert into dbo_CommunicationTask( CommunicationTaskId, CommunicationStepElementId, CommunicationStepElementDefinitionId, CommunicationContentTypeId, EntityElementId, DetailEntityId, DetailEntityElementId, ExecutionState, IsMandatory, LinkedEntityId, LinkedEntityElementId,AuditedCommunicationTaskId ) values ( @CommunicationTaskId, @CommunicationStepElementId, @CommunicationStepElementDefinitionId, @CommunicationContentTypeId, @EntityElementId, @DetailEntityId, @DetailEntityElementId, @ExecutionState, @IsMandatory, @LinkedEntityId, @LinkedEntityElementId,@AuditedCommunicationTaskId )";

	/**
	 * Has no CommunicationStepElementId column because its where clause filters on that value. The
	 * step loaders already hold it and pass it straight into each task they build.
	 */
	private static final String SelectCommunicationTaskQuery = "select CommunicationTaskId, CommunicationStepElementDefinitionId, CommunicationContentTypeId, EntityElementId, DetailEntityId, DetailEntityElementId, ExecutionState, IsMandatory, LinkedEntityId, LinkedEntityElementId,AuditedCommunicationTaskId from dbo_CommunicationTask where CommunicationStepElementId = @CommunicationStepElementId";

	/**
	 * Has no where clause of its own; find passes it through bindParameters together with the
	 * requested identity.
	 */
	private static final String SelectQuery = "select CommunicationTaskId, CommunicationStepElementId, CommunicationStepElementDefinitionId, CommunicationContentTypeId, EntityElementId, DetailEntityId, DetailEntityElementId, ExecutionState, IsMandatory, LinkedEntityId, LinkedEntityElementId,AuditedCommunicationTaskId from dbo_CommunicationTask";

	/**
	 * Read by findStepElementForTask, which takes the first column of the first row.
	 */
	private static final String SelectStepElementForTask = "select \tcomt.CommunicationStepElementId from \tdbo_CommunicationTask comt where \tcomt.CommunicationTaskId = @CommunicationTaskId";

	/**
	 * Sets every column except the key. It shares the parameter list from createParams with the
	 * insert, so both statements must keep the same placeholder names.
	 */
	private static final String UpdateQuery = "update dbo_CommunicationTask set CommunicationStepElementId = @CommunicationStepElementId, CommunicationStepElementDefinitionId = @CommunicationStepElementDefinitionId, CommunicationContentTypeId = @CommunicationContentTypeId, EntityElementId = @EntityElementId, DetailEntityId = @DetailEntityId, DetailEntityElementId = @DetailEntityElementId, ExecutionState = @ExecutionState, IsMandatory = @IsMandatory, LinkedEntityId = @LinkedEntityId, LinkedEntityElementId = @LinkedEntityElementId,AuditedCommunicationTaskId = @AuditedCommunicationTaskId where CommunicationTaskId = @CommunicationTaskId";
	
	/**
	 * Created on first use in modify and used only to save a task's lack.
	 */
	private CommunicationLackRepository _communicationLackRepository;
	
	/**
	 * Used only in modify to save a linked offer presentation. It is created on first use with its
	 * own transactions switched off.
	 */
	private OfferPresentationRepository _offerPresentationRepository;
	/**
	 * Used only by loadOfferPresentation to read presentations, and kept apart from the saving
	 * repository above.
	 */
	private OfferPresentationRepository _presentationRepository;
	

	/**
	 * Created eagerly and used by all three read paths to load the lack that belongs to each task.
	 */
	private CommunicationLackRepository _lackRepository = new CommunicationLackRepository(null);
	
	public CommunicationTaskRepository(RepositoryIdentity identity) throws Exception 
	{
		super(identity);
	}

	/**
	 * Returns the task for the given identity, or null when the query yields no row. Only the
	 * first row is read. The result is marked Unchanged, so a later modify does not write it again
	 * unless its state changes.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception 
	{
		CommunicationTask result = null;
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		// nextResult moves to the next row. Here it is called once, so any extra rows are ignored.
		if (reader.nextResult())
		{
			int communicationTaskIdOrdinal = reader.getOrdinal("CommunicationTaskId");
			int communicationStepElementIdOrdinal = reader.getOrdinal("CommunicationStepElementId");
			int communicationStepElementDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepElementDefinitionId");
			int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
			int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
			int detailEntityIdOrdinal = reader.getOrdinal("DetailEntityId");
			int detailEntityElementIdOrdinal = reader.getOrdinal("DetailEntityElementId");
			int executionStateOrdinal = reader.getOrdinal("ExecutionState");
			int isMandatoryOrdinal = reader.getOrdinal("IsMandatory");
			int linkedEntityIdOrdinal = reader.getOrdinal("LinkedEntityId");
			int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");
			int auditedCommunicationTaskIdOrdinal = reader.getOrdinal("AuditedCommunicationTaskId");
			
			Integer communicationTaskId = reader.getInt32(communicationTaskIdOrdinal);
			Integer communicationStepElementId = reader.getInt32(communicationStepElementIdOrdinal);
			Integer communicationStepElementDefinitionId = reader.getNInt32(communicationStepElementDefinitionIdOrdinal);
			Integer communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);
			Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
			// Nullable columns are checked with isDBNull first, so a database null becomes a Java
			// null rather than being read as an integer.
			Integer detailEntityId = reader.isDBNull(detailEntityIdOrdinal) ? null : reader.getInt32(detailEntityIdOrdinal);
			Integer detailEntityElementId = reader.isDBNull(detailEntityElementIdOrdinal) ? null : reader.getInt32(detailEntityElementIdOrdinal);
			Integer executionState = reader.getInt32(executionStateOrdinal);
			// IsMandatory is stored as an integer. Any value above zero means true, so a stored 1
			// and a stored 2 both give true, and 0 gives false. This matches createParams, which
			// writes 1 or 0.
			boolean isMandatory = reader.getInt32(isMandatoryOrdinal) > 0;
			Integer linkedEntityId = reader.isDBNull(linkedEntityIdOrdinal) ? null : reader.getInt32(linkedEntityIdOrdinal);
			Integer linkedEntityElementId = reader.isDBNull(linkedEntityElementIdOrdinal) ? null : reader.getInt32(linkedEntityElementIdOrdinal);
			Integer auditedCommunicationTaskId = reader.getNInt32(auditedCommunicationTaskIdOrdinal);
			
			// Each task row costs one lack lookup and one indicator query, and the same happens in
			// both step loaders.
			CommunicationLack lack = _lackRepository.loadCommunicationLackForCommunicationTask(communicationTaskId);
			CommunicationTaskRAOIndicatorRepository communicationTaskRAOIndicatorRepository = (CommunicationTaskRAOIndicatorRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.CommunicationTaskRAOIndicator.getEntity());
			Collection<CommunicationTaskRAOIndicator> raoIndicators = communicationTaskRAOIndicatorRepository.findAll(communicationTaskId);
			
			// No definition info is looked up here. In the two positions where the step loaders
			// pass the definition's icon and the definition itself, null is passed instead, and no
			// name is set.
			result = new CommunicationTask(communicationTaskId,
				communicationStepElementId,
				communicationStepElementDefinitionId, 
				communicationContentTypeId, 
				entityElementId, 
				executionState,
				isMandatory, 
				lack, 
				null,
				null,
				detailEntityId,
				detailEntityElementId,
				null,
				auditedCommunicationTaskId, raoIndicators);
			result.setLinkedEntityId(linkedEntityId);
			result.setLinkedEntityElementId(linkedEntityElementId);

			// Marked Unchanged last because the two setters just above may change the entity's
			// state.
			result.setState(EntityState.Unchanged);
		}
		
		// Closed only after the single row has been read. A task found here is returned after the
		// reader is closed.
		reader.close();		
		
		return result;		
	}

	/**
	 * Loads the tasks of one step element as audits of the tasks in auditedStepElement. A row is
	 * kept only when its AuditedCommunicationTaskId matches a task of the audited element. Each
	 * kept task takes the audited task's definition info and is attached back to that audited task
	 * through setAuditTask. Rows that match no audited task are dropped, so the list can be
	 * shorter than the row count. Unlike loadTasks, this path loads no offer presentation, and
	 * content type 10 is not in its direct-naming list.
	 */
	public List<CommunicationTask> loadAuditTasks(
		Integer communicationStepElementId,
		CommunicationStepElement auditedStepElement) throws Exception
	{
		List<CommunicationTask> result = new ArrayList<CommunicationTask>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue communicationStepDefinitionIdParam = 
			createParameter(
				"@CommunicationStepElementId",
				DbType.Integer,
				communicationStepElementId);
		parameterList.add(communicationStepDefinitionIdParam);

		query.setQueryTemplate(SelectCommunicationTaskQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);	
		
		// Column ordinals are resolved once before the loop and reused for every row.
		int communicationTaskIdOrdinal = reader.getOrdinal("CommunicationTaskId");
		int communicationStepElementDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepElementDefinitionId");
		int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
		int detailEntityIdOrdinal = reader.getOrdinal("DetailEntityId");
		int detailEntityElementIdOrdinal = reader.getOrdinal("DetailEntityElementId");
		int executionStateOrdinal = reader.getOrdinal("ExecutionState");
		int isMandatoryOrdinal = reader.getOrdinal("IsMandatory");
		int linkedEntityIdOrdinal = reader.getOrdinal("LinkedEntityId");
		int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");
		int auditedCommunicationTaskIdOrdinal = reader.getOrdinal("AuditedCommunicationTaskId");
		
		while (reader.nextResult())
		{
			Integer communicationTaskId = reader.getInt32(communicationTaskIdOrdinal);
			Integer communicationStepElementDefinitionId = reader.getInt32(communicationStepElementDefinitionIdOrdinal);
			Integer communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);
			Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
			Integer detailEntityId = null;
			if(!reader.isDBNull(detailEntityIdOrdinal))
			{
				detailEntityId = reader.getInt32(detailEntityIdOrdinal);
			}
			Integer detailEntityElementId = null;
			if(!reader.isDBNull(detailEntityElementIdOrdinal))
			{
				detailEntityElementId = reader.getInt32(detailEntityElementIdOrdinal);
			}
			Integer executionState = reader.getInt32(executionStateOrdinal);
			// Read with getBoolean here, while find reads the same column as an integer compared
			// with zero.
			boolean isMandatory = reader.getBoolean(isMandatoryOrdinal);
			Integer linkedEntityId = null;
			if(!reader.isDBNull(linkedEntityIdOrdinal))
			{
				linkedEntityId = reader.getInt32(linkedEntityIdOrdinal);
			}
			Integer linkedEntityElementId = null;
			if(!reader.isDBNull(linkedEntityElementIdOrdinal))
			{
				linkedEntityElementId = reader.getInt32(linkedEntityElementIdOrdinal);
			}
			Integer auditedCommunicationTaskId = null;
			if(!reader.isDBNull(auditedCommunicationTaskIdOrdinal))
			{
				auditedCommunicationTaskId = reader.getInt32(auditedCommunicationTaskIdOrdinal);
			}

			// The audited task is looked up by the id read from this row, which is null when the
			// column is null.
			CommunicationTask auditedTask = auditedStepElement.getCommunicationTask(auditedCommunicationTaskId);
			
			// Only a row with a matching audited task is fully loaded. The lack and indicator
			// queries below run only for those rows.
			if(auditedTask != null)
			{
				CommunicationTaskDefinitionInfo definitionInfo = auditedTask.getTaskDefinitionInfo();
				
				// The lack and indicators are loaded by this audit task's own id, not by the
				// audited task's id.
				CommunicationLack lack = _lackRepository.loadCommunicationLackForCommunicationTask(communicationTaskId);
				CommunicationTaskRAOIndicatorRepository communicationTaskRAOIndicatorRepository = (CommunicationTaskRAOIndicatorRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.CommunicationTaskRAOIndicator.getEntity());
				Collection<CommunicationTaskRAOIndicator> raoIndicators = communicationTaskRAOIndicatorRepository.findAll(communicationTaskId);
				
				CommunicationTask task = new CommunicationTask(communicationTaskId, 
						communicationStepElementId, 
						communicationStepElementDefinitionId, 
						communicationContentTypeId, 
						entityElementId, 
						executionState,
						isMandatory,
						lack,
						definitionInfo == null ? null : definitionInfo.getIconId(),
						null,
						detailEntityId,
						detailEntityElementId,
						definitionInfo, auditedCommunicationTaskId, raoIndicators);
				
				// For these content types the name and icon come straight from the definition.
				if(definitionInfo != null 
						&& (communicationContentTypeId == 3
							|| communicationContentTypeId == 8
							|| communicationContentTypeId == 4 
							|| communicationContentTypeId == 7
								)
				)
				{
					task.setName(definitionInfo.getName());
					task.setIconId(definitionInfo.getIconId());
				}		
				else if(definitionInfo != null		
						&& (definitionInfo.getExecutionLevelElementCollection() != null) 
						&& (detailEntityId != null))
				{
					// For other content types, the name comes from the definition's
					// execution-level rows when the task has a detail entity. The row whose
					// ConcernEntityId and ConcernEntityElementId equal the task's detail pair is
					// used. If no row matches, the task keeps no name and the constructor's icon.
					DataRowCollection dataRowCollection = definitionInfo.getExecutionLevelElementCollection().getDataRowCollection();
					
					boolean found = false;
					Iterator<DataRow> iterator = dataRowCollection.fullIterator();
					
					int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
					int concernEntityElementIdColumnIndex =dataRowCollection.getColumnIndex("ConcernEntityElementId");
					int nameColumnIndex =dataRowCollection.getColumnIndex("Name"); 					
					
					// The search stops at the first matching row. For example, with rows
					// (5,10,"A") and (5,11,"B") and a detail pair (5,11), the first row leaves
					// found false, the second sets the name to "B", and the loop then ends.
					while(iterator.hasNext() && !found)
					{
						DataRow row = iterator.next();
						
						Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
						Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex); 							

						if(concernEntityId.equals(detailEntityId) 
								&& concernEntityElementId.equals(detailEntityElementId))
						{
							found = true;
						}
						else
						{
							found = false;
						}
						
						if(found)
						{
							String name = row.getValueAsString(nameColumnIndex); 							
							task.setName(name);
							task.setIconId(definitionInfo.getIconId());
						}
					}								
				}

				// Linked entity ids are set after naming, for every kept task, whatever branch ran
				// above.
				task.setLinkedEntityId(linkedEntityId);
				task.setLinkedEntityElementId(linkedEntityElementId);
				
				// Links the audit task onto its audited task. The same task object is also added
				// to the returned list, so both callers see one shared instance.
				auditedTask.setAuditTask(task);				
				result.add(task);
			}
		}
		
		reader.close();		
		
		return result;	
	}

	/**
	 * Loads every task of one step element, building each in row order, and returns them in a list
	 * that is empty when there are no rows. For each row, a key into availableActivityDefinition
	 * is built from contentTypeEntityId and the row's ids. The definition found under that key
	 * supplies the icon, the name and the definition info; with no definition found, all three
	 * stay null. Tasks of content types 7 and 10 also get their offer presentation, loaded for
	 * communicationId.
	 */
	public List<CommunicationTask> loadTasks(
		Integer communicationId,
		Integer communicationStepElementId,
		Map<CommunicationTaskDefinitionInfoIdentity, CommunicationTaskDefinitionInfo> availableActivityDefinition,
		int contentTypeEntityId) throws Exception
	{
		List<CommunicationTask> result = new ArrayList<CommunicationTask>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue communicationStepDefinitionIdParam = 
			createParameter(
				"@CommunicationStepElementId",
				DbType.Integer,
				communicationStepElementId);
		parameterList.add(communicationStepDefinitionIdParam);

		query.setQueryTemplate(SelectCommunicationTaskQuery);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);	
		
		int communicationTaskIdOrdinal = reader.getOrdinal("CommunicationTaskId");
		int communicationStepElementDefinitionIdOrdinal = reader.getOrdinal("CommunicationStepElementDefinitionId");
		int communicationContentTypeIdOrdinal = reader.getOrdinal("CommunicationContentTypeId");
		int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
		int detailEntityIdOrdinal = reader.getOrdinal("DetailEntityId");
		int detailEntityElementIdOrdinal = reader.getOrdinal("DetailEntityElementId");
		int executionStateOrdinal = reader.getOrdinal("ExecutionState");
		int isMandatoryOrdinal = reader.getOrdinal("IsMandatory");
		int linkedEntityIdOrdinal = reader.getOrdinal("LinkedEntityId");
		int linkedEntityElementIdOrdinal = reader.getOrdinal("LinkedEntityElementId");
		int auditedCommunicationTaskIdOrdinal = reader.getOrdinal("AuditedCommunicationTaskId");
		
		// Each row becomes one task. Nullable columns stay null when the database value is null.
		while (reader.nextResult())
		{
			Integer communicationTaskId = reader.getInt32(communicationTaskIdOrdinal);
			Integer communicationStepElementDefinitionId = reader.getInt32(communicationStepElementDefinitionIdOrdinal);
			Integer communicationContentTypeId = reader.getInt32(communicationContentTypeIdOrdinal);
			Integer entityElementId = reader.getInt32(entityElementIdOrdinal);
			Integer detailEntityId = null;
			if(!reader.isDBNull(detailEntityIdOrdinal))
			{
				detailEntityId = reader.getInt32(detailEntityIdOrdinal);
			}
			Integer detailEntityElementId = null;
			if(!reader.isDBNull(detailEntityElementIdOrdinal))
			{
				detailEntityElementId = reader.getInt32(detailEntityElementIdOrdinal);
			}
			Integer executionState = reader.getInt32(executionStateOrdinal);
			boolean isMandatory = reader.getBoolean(isMandatoryOrdinal);
			Integer linkedEntityId = null;
			if(!reader.isDBNull(linkedEntityIdOrdinal))
			{
				linkedEntityId = reader.getInt32(linkedEntityIdOrdinal);
			}
			Integer linkedEntityElementId = null;
			if(!reader.isDBNull(linkedEntityElementIdOrdinal))
			{
				linkedEntityElementId = reader.getInt32(linkedEntityElementIdOrdinal);
			}
			Integer auditedCommunicationTaskId = null;
			if(!reader.isDBNull(auditedCommunicationTaskIdOrdinal))
			{
				auditedCommunicationTaskId = reader.getInt32(auditedCommunicationTaskIdOrdinal);
			}

			// The key shape depends on the detail entity. When the detail entity id equals the
			// value of ConsumerPromotionDefinition and contentTypeEntityId is not the
			// DocumentDefinition value, the key is (detailEntityId, detailEntityElementId,
			// contentTypeEntityId, entityElementId). Every other row is keyed as
			// (contentTypeEntityId, entityElementId, null, null). For example, a row with detail
			// pair (promotion value, 15) and entityElementId 42 uses the four-part key, while the
			// same row under a document definition content type uses only (contentTypeEntityId,
			// 42).
			CommunicationTaskDefinitionInfoIdentity communicationTaskDefinitionInfoIdentity;
			if((detailEntityId != null )
					&& (detailEntityId == EntityType.ConsumerPromotionDefinition.getValue())
					&& contentTypeEntityId != EntityType.DocumentDefinition.getValue())
			{
				communicationTaskDefinitionInfoIdentity = new CommunicationTaskDefinitionInfoIdentity(
					detailEntityId,
					detailEntityElementId,
					contentTypeEntityId,
					entityElementId);				
			}
			else
			{
				communicationTaskDefinitionInfoIdentity = new CommunicationTaskDefinitionInfoIdentity(
					contentTypeEntityId,
					entityElementId,
					null,
					null);							
			}
			
			// A missing key gives null here. The task is then built without an icon or definition,
			// and both naming branches below are skipped.
			CommunicationTaskDefinitionInfo definitionInfo = 
				availableActivityDefinition.get(communicationTaskDefinitionInfoIdentity);
			
			// The indicator repository is fetched from the factory again for every row, and both
			// lookups here are keyed by this task's id.
			CommunicationLack lack = _lackRepository.loadCommunicationLackForCommunicationTask(communicationTaskId);
			CommunicationTaskRAOIndicatorRepository communicationTaskRAOIndicatorRepository = (CommunicationTaskRAOIndicatorRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.CommunicationTaskRAOIndicator.getEntity());
			Collection<CommunicationTaskRAOIndicator> raoIndicators = communicationTaskRAOIndicatorRepository.findAll(communicationTaskId);
			
			CommunicationTask task = new CommunicationTask(communicationTaskId, 
					communicationStepElementId, 
					communicationStepElementDefinitionId, 
					communicationContentTypeId, 
					entityElementId, 
					executionState,
					isMandatory,
					lack,
					definitionInfo == null ? null : definitionInfo.getIconId(),
					null,
					detailEntityId,
					detailEntityElementId,
					definitionInfo, auditedCommunicationTaskId, raoIndicators);
			
            // These content types carry a linked offer presentation.
            if (communicationContentTypeId == 7 
                    || communicationContentTypeId == 10)
            {
                // The presentation is loaded before the name is set, and uses both the
                // communication id and the task just built.
                OfferPresentation presentation = loadOfferPresentation(communicationId, task);
                task.setLinkedObject(presentation);
            }
			
			// For these content types the name and icon come straight from the definition.
			if(definitionInfo != null 
				&& (communicationContentTypeId == 3
					|| communicationContentTypeId == 8
					|| communicationContentTypeId == 4 
					|| communicationContentTypeId == 7
					|| communicationContentTypeId == 10))
			{
				task.setName(definitionInfo.getName());
				task.setIconId(definitionInfo.getIconId());
			}		
			else if(definitionInfo != null		
					&& (definitionInfo.getExecutionLevelElementCollection() != null) 
					&& (detailEntityId != null))
			{
				// The same execution-level name search as in loadAuditTasks runs here. It is used
				// when the content type is not in the direct-naming list and a detail entity id is
				// present.
				DataRowCollection dataRowCollection = definitionInfo.getExecutionLevelElementCollection().getDataRowCollection();
				
				boolean found = false;
				Iterator<DataRow> iterator = dataRowCollection.fullIterator();
				
				int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
				int concernEntityElementIdColumnIndex =dataRowCollection.getColumnIndex("ConcernEntityElementId");
				int nameColumnIndex =dataRowCollection.getColumnIndex("Name"); 					
				
				while(iterator.hasNext() && !found)
				{
					DataRow row = iterator.next();
					
					Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
					Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex); 							

					if(concernEntityId.equals(detailEntityId) 
							&& concernEntityElementId.equals(detailEntityElementId))
					{
						found = true;
					}
					else
					{
						found = false;
					}
					
					if(found)
					{
						String name = row.getValueAsString(nameColumnIndex); 							
						task.setName(name);
						task.setIconId(definitionInfo.getIconId());
					}
				}								
			}
			
			// Linked entity ids are applied last, for every row, whichever naming branch ran.
			task.setLinkedEntityId(linkedEntityId);
			task.setLinkedEntityElementId(linkedEntityElementId);
			
			result.add(task);
		}
		
		reader.close();		
		
		return result;	
	}
	
	
    /**
     * Saves a task and its dependent objects in a fixed order: the lack first, then a linked
     * persistable object, then the RAO indicators, and last the task row itself, chosen by state.
     * The children are written before the task row, and each child goes through its own
     * repository, outside the transaction that insertEntity or updateEntity starts for the row. An
     * Unchanged task still has its children saved. A Deleted task returns null, and any other
     * state not listed throws a LibraryException with a translated message.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        CommunicationTask entity = (CommunicationTask) item;

        int id = entity.getCommunicationTaskId();

		// A lack is saved with its own state, whatever the task's state is.
		CommunicationLack lack = entity.getCommunicationLack();

		if (lack != null)
		{
			// Created on first use and kept for later calls on this repository.
			if(_communicationLackRepository == null)
			{
				_communicationLackRepository = new CommunicationLackRepository(null);
			}

			_communicationLackRepository.modify(lack);
		}    		
        
		
		// <-- Persist linked type.
		Object linkedObject = entity.getLinkedObject();
		
		// instanceof is false for null, so a task with no linked object, or with a linked object
		// of another type, skips this block.
		if(linkedObject instanceof TouchPersistanceEntityElement)
		{
			TouchPersistanceEntityElement linkedEntity = (TouchPersistanceEntityElement)linkedObject;
			
			// Deleting the task also marks its linked entity Deleted, so the linked entity is
			// removed together with the task instead of being saved again.
			if(item.getState().equals(EntityState.Deleted))
			{
				linkedEntity.setState(EntityState.Deleted);
			}

			// The linked entity's type is worked out from its entity id. Offer presentations go
			// through their own repository, and any other type saves itself through persist.
			switch(EntityType.getType(linkedEntity.getEntity().getId()))
			{
				case OfferPresentation:
					if(_offerPresentationRepository == null)
					{
						_offerPresentationRepository = new OfferPresentationRepository(null);
						// Transactions are switched off once, when the repository is created, so
						// every later offer presentation save runs without its own transaction.
						_offerPresentationRepository.setEnableTransaction(false); 
					}
					_offerPresentationRepository.modify(linkedEntity);					
					break;
				default:
					linkedEntity.persist();
			}
		}
		// Persist linked type --> 

		// Persist CommunicationTaskRAOIndicator
        Collection<CommunicationTaskRAOIndicator> raoIndicatorCollection = entity.getRaoIndicatorCollection();
		
        // A null collection skips indicator saving. An empty collection saves nothing.
        if(raoIndicatorCollection != null)
        {
        	IEntityRepository<EntityElement> communicationTaskRAOIndicatorRepository = RepositoryFactory.getInstance().getEntityRepository(
    				EntityType.CommunicationTaskRAOIndicator.getEntity());
        	for (CommunicationTaskRAOIndicator raoIndicator : raoIndicatorCollection) 
        	{
        		// Indicators without a task id are given this task's id before saving. An
        		// indicator that already has an id keeps it, even if it differs.
        		if(raoIndicator.getCommunicationTaskId() == null)
        		{
        			raoIndicator.setCommunicationTaskId(id);
        		}
        		
        		communicationTaskRAOIndicatorRepository.modify(raoIndicator);
			}
        }
        // Persist CommunicationTaskRAOIndicator
        
        switch (item.getState())
        {
            // An Unchanged task writes no row, although its lack, linked object and indicators
            // above have already been saved.
            case Unchanged:

                break;
            case New:

                // item is replaced by the returned entity, which is the same task now marked
                // Unchanged.
                item = insertEntity(entity);
                break;

            case Changed:

                item = updateEntity(entity);
                break;

            case Deleted:

                // deleteEntity returns null, so modify returns null for a deleted task.
                item = deleteEntity(entity, id);
                break;

            default:
            {
                throw new LibraryException(
                        Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobsługiwany stan encji.", ContextType.Error));
            }
        }

        return item;
    }

	/**
	 * Builds the twelve parameters shared by the insert and the update, one for each @ placeholder
	 * in those statements. Null ids from the entity are passed as they are, for the nullable
	 * columns.
	 */
	private List<DbParameter> createParams(CommunicationTask item)
	{
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue communicationTaskId =
                createParameter("@CommunicationTaskId", DbType.Integer, item.getCommunicationTaskId());
        parameterList.add(communicationTaskId);

        DbParameterSingleValue communicationStepElementId =
			createParameter("@CommunicationStepElementId", DbType.Integer, item.getCommunicationStepElementId());
		parameterList.add(communicationStepElementId);			
		
		DbParameterSingleValue communicationStepElementDefinitionId =
            createParameter("@CommunicationStepElementDefinitionId", DbType.Integer,
					item.getCommunicationStepElementDefinitionId());
        parameterList.add(communicationStepElementDefinitionId);

        DbParameterSingleValue communicationContentTypeId =
                createParameter("@CommunicationContentTypeId", DbType.Integer,
                    item.getCommunicationContentTypeId());
        parameterList.add(communicationContentTypeId);

        DbParameterSingleValue entityElementId =
                createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);

        DbParameterSingleValue detailEntityId =
                createParameter("@DetailEntityId", DbType.Integer, item.getDetailEntityId());
        parameterList.add(detailEntityId);
            
        DbParameterSingleValue detailEntityElementId =
                createParameter("@DetailEntityElementId", DbType.Integer, item.getDetailEntityElementId());
        parameterList.add(detailEntityElementId);            
        
        DbParameterSingleValue executionState =
			createParameter("@ExecutionState", DbType.Integer, item.getExecuteState());
		parameterList.add(executionState);
		
		// Stored as 1 or 0. find reads it back as greater than zero, and the step loaders read it
		// with getBoolean.
		DbParameterSingleValue isMandatory =
            createParameter("@IsMandatory", DbType.Integer, (item.isMandatory() ? 1 : 0));
		parameterList.add(isMandatory);		
			
		DbParameterSingleValue linkedEntityId =
			createParameter("@LinkedEntityId", DbType.Integer, item.getLinkedEntityId());
		parameterList.add(linkedEntityId);			
			
		DbParameterSingleValue linkedEntityElementId =
			createParameter("@LinkedEntityElementId", DbType.Integer, item.getLinkedEntityElementId());
		parameterList.add(linkedEntityElementId);	
		
		DbParameterSingleValue auditedCommunicationTaskId =
				createParameter("@AuditedCommunicationTaskId", DbType.Integer, item.getAuditedCommunicationTaskId());
		parameterList.add(auditedCommunicationTaskId);	

		return parameterList;
	}

	private EntityElement deleteEntity(CommunicationTask item, int id) 
			throws LibraryException
	{
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // parameters
        DbParameterSingleValue identifier =
                createParameter("@CommunicationTaskId", DbType.Integer, id);
        parameterList.add(identifier);

        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);
		
        // Returns null rather than the task, so callers of modify get null back after a delete.
        return null;
	}

	/**
	 * Looks up the step element id for a task id. It returns null when no row matches, and the
	 * first row's value when one does.
	 */
	private Integer findStepElementForTask(Integer communicationTaskId) throws Exception
	{
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        Integer result = null;

        // parameters
        DbParameterSingleValue identifier =
                createParameter("@CommunicationTaskId", DbType.Integer, communicationTaskId);
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(SelectStepElementForTask);

		IDataReader reader = _connector.executeReader(query);	
		
		if(reader.nextResult())
		{
			// Column 0 is CommunicationStepElementId, the only column in the select.
			result = reader.getInt32(0);
		}
		
		reader.close();
        
        return result;
	}

	/**
	 * Inserts the row inside one transaction. The entity is marked persisted and Unchanged after
	 * the commit. If the insert or the commit throws, the transaction is
	 * rolled back and the exception is rethrown, so the caller sees the original failure.
	 */
	private EntityElement insertEntity(CommunicationTask item) 
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(InsertQuery);

			List<DbParameter> parameterList = createParams(item); 

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			_connector.commitTransaction();

			item.setPersisted(true);
			item.setState(EntityState.Unchanged);

			return item;
		}
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
	}
	
	/**
	 * Loads the offer presentation tied to a task within the given communication, through a
	 * reading repository that is created on first use and then reused.
	 */
	private OfferPresentation loadOfferPresentation(Integer communicationId, CommunicationTask task) throws Exception
    {
        if (_presentationRepository == null)
        {
            _presentationRepository = new OfferPresentationRepository(null);
        }

		OfferPresentation presentation =
			_presentationRepository.getPresentationForCommunicationTask(communicationId, task);
		
		return presentation;
	}	
	
	/**
	 * Works like insertEntity but runs the update statement. The transaction covers only the task
	 * row, and on any exception it is rolled back and the exception is rethrown.
	 */
	private EntityElement updateEntity(CommunicationTask item) 
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(UpdateQuery);
			List<DbParameter> parameterList = createParams(item); 

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// The entity is marked persisted and Unchanged only after the commit succeeds. A
			// failed update leaves its state unchanged, so it is still marked Changed for a retry.
			_connector.commitTransaction();

			item.setPersisted(true);
			item.setState(EntityState.Unchanged);

			return item;
		}
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
	}
}
