/*
 * Supplies the task types that can be created in the current context, as a table for the UI.
 * getData gathers criteria from the request's entity data and resolves the current communication
 * and its definition id. It then calls findTaskTypeList, which runs the repository query and
 * copies each result row into an array whose slots are the index constants. getData drops rows not
 * addressed to the given party role or not valid for the communication, keeps only rows of the
 * requested entity id, and loads the rest into a DataTable whose columns follow the same index
 * order.
 */
package mobile.touch.repository.task;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import zallatia.common.ApplicationContext;
import zallatia.common.ApplicationInfo;
import zallatia.common.FilterManager;
import zallatia.common.Logger;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityIdentity;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.repository.communication.CommunicationRepository;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * The index constants are used twice: as positions in createIndexTable's ordinal array and as
 * slots in each row array. Their values must therefore stay 0 to 9, in the same order as the
 * column names in createIndexTable and in getData.
 */
public class TaskTypeRepository 
	extends GenericDataDbRepository
{
	/**Identyfikator repozytorium używanego do pobierania rodzajów zadań.*/
	private static final int RepositoryId = 192;
	
	/**Indeks kolumny zawierającej id zadania.*/
	public static final int IdIndex = 0;
	
	/**Indeks kolumny zawierającej nazwę zadania.*/
	private static final int NameIndex = 1;
	
	/**Indeks kolumny zawierającej dostępność zadania.*/
	public static final int ActionDefinitionAvailabilityIdIndex = 2;
	
	/**Indeks kolumny zawierającej Id definicji przepływu.*/
	private static final int StatusWorkflowDefinitionIdIndex = 3;
	
	/**Indeks kolumny zawierającej dostępność zadania.*/
	private static final int AvailabilityRuleSetIdIndex = 4;
	
	/**Indeks kolumny zawierającej Id definicji encji dla zadania.*/
	public static final int EntityIdIndex = 5;
	
	/**Indeks kolumny zawierającej typ zadania.*/
	private static final int ActivityTypeIndex = 6;
	
	/**Indeks kolumny zawierającej Id ikony.*/
	private static final int ImageIdIndex = 7;
	
	/**Indeks kolumny zawierającej Id encji parametrów.*/
	private static final int ParamEnityIdIndex = 8;
	
	/**Indeks kolumny zawierającej Id elementu encji parametrów.*/
	private static final int ParamEnityElementIdIndex = 9;
	
	/**
	 * Konstruktor.
	 * @param repositoryIdentity - identyfikator repo.
	 * */
	public TaskTypeRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	
	/**
	 * Wyszukuje rodzaje zadań dostępnych/zdefiniowanych dla danych kryteriów.
	 * 
	 * @param partyRoleId - Id kontrahenta z akcjami
	 * @param itemId - Id płaszczyzny
	 * @param communicationId -Id komunikacji, z której będą tworzone zadania - żeby odfiltrować parametry i ogarnieczenia
	 * @param canAddnotes - flaga dla której zostanie dobrany zakres - Przydatne tylko dla ikon do utworzenia
	 * @param activityDefinitionId - Id definycji Aktywności
	 * @param onlyAuditCommunications - flaga komunikacji auditignowych
	 * @param multiplicityIndex - indeks krotność.
	 * @param targetTemplateId - identyfikator szablonu celu
	 * @param activityStereotypeId - identyfikator stereotypu aktywności
	 * @return lista rodzajów zadań
	 * @throws Exception 
	 */
	public List<Object[]> findTaskTypeList(Integer partyRoleId, Integer itemId, Integer communicationId,
										   Integer canAddnotes, Integer activityDefinitionId,
										   Boolean onlyAuditCommunications, Integer multiplicityIndex, 
										   Integer targetTemplateId, Integer activityStereotypeId) throws Exception		
	{
		// Each named parameter is added whether or not its value is null. The query text comes
		// from the repository query registered under RepositoryId.
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		RepositoryQuery repository = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(RepositoryId);
		DbExecuteSingleQuery commandRepository = repository.asSingleQuery();
		
		// The entity id parameter is always given null here. Filtering by activity definition
		// entity id happens afterwards in getData, over the returned rows.
		DbParameterSingleValue activityDefinitionEntityId = new DbParameterSingleValue("@activityDefinitionEntityId", DbType.Integer, null);
		parameterList.add(activityDefinitionEntityId);
		
		DbParameterSingleValue activityDefinitionIdParam = new DbParameterSingleValue("@activityDefinitionId", DbType.Integer, activityDefinitionId);
		parameterList.add(activityDefinitionIdParam);
		
		// id item
		DbParameterSingleValue itemIdParam = new DbParameterSingleValue("@itemId", DbType.Integer, itemId);
		parameterList.add(itemIdParam);
				
		// Flaga można dodać notatki
		DbParameterSingleValue canAddNotes = new DbParameterSingleValue("@CanAddNotes", DbType.Integer, canAddnotes);
		parameterList.add(canAddNotes);
		
		//id party		
		DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@partyRoleId", DbType.Integer, partyRoleId);
		parameterList.add(partyRoleIdParam);
		
		//id comunication
		DbParameterSingleValue communicationIdParam = new DbParameterSingleValue("@communicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);
		
		// Parametr Audit communication 
		DbParameterSingleValue onlyAuditCommunicationsParam = new DbParameterSingleValue("@onlyAuditCommunications", DbType.Boolean, onlyAuditCommunications);
		parameterList.add(onlyAuditCommunicationsParam);
		
		//MultiplicityIndex 
		DbParameterSingleValue multiplicityIndexParam = new DbParameterSingleValue("@MultiplicityIndex", DbType.Integer, multiplicityIndex);
		parameterList.add(multiplicityIndexParam);
		
		// Id celu.
		DbParameterSingleValue targetTemplateIdParam = new DbParameterSingleValue("@TargetTemplateId", DbType.Integer, targetTemplateId);
		parameterList.add(targetTemplateIdParam);
		
		// Id typu aktywności.
		DbParameterSingleValue activityStereotypeIdParam = new DbParameterSingleValue("@ActivityStereotypeId", DbType.Integer, activityStereotypeId);
		parameterList.add(activityStereotypeIdParam);
				
		// The parameters must be attached to the command before executeReader runs it.
		commandRepository.setParameterList(parameterList);
		
		IDataReader reader = dbConnector.executeReader(commandRepository);
		List<Object[]> taskTypeList = new ArrayList<Object[]>();
		// Ordinals are looked up by column name once per result, so the query may return its
		// columns in any order. For example, indexTable[IdIndex] is the reader position of
		// ActionDefinitionId.
		int[] indexTable = this.createIndexTable(reader);
		
		// Each nextResult call advances to the next row. An empty result gives an empty list, not
		// null.
		while(reader.nextResult())
		{
			// indexTable has ten entries, so each row array has exactly one slot per index
			// constant.
			Object[] taskType = new Object[indexTable.length];
			
			Integer taskDefinitionId = reader.getNInt32(indexTable[IdIndex]);
			
			String taskTypeName = reader.getNString(indexTable[NameIndex]);
			Integer actionDefinitionId = reader.getNInt32(indexTable[ActionDefinitionAvailabilityIdIndex]);
			Integer statusWorkflowDefinitionId = reader.getNInt32(indexTable[StatusWorkflowDefinitionIdIndex]);
			Integer availabilityRuleSetId = reader.getNInt32(indexTable[AvailabilityRuleSetIdIndex]);
			Integer entityId = reader.getNInt32(indexTable[EntityIdIndex]);
			String activityType = reader.getNString(indexTable[ActivityTypeIndex]);
			Integer imageId = reader.getNInt32(indexTable[ImageIdIndex]);
			Integer paramEnityId = reader.getNInt32(indexTable[ParamEnityIdIndex]);
			
			Integer paramEnityElementId = reader.getNInt32(indexTable[ParamEnityElementIdIndex]);
			
			taskType[IdIndex] = taskDefinitionId;
			taskType[NameIndex] = taskTypeName;
			taskType[ActionDefinitionAvailabilityIdIndex] = actionDefinitionId;
			taskType[StatusWorkflowDefinitionIdIndex] = statusWorkflowDefinitionId;
			taskType[AvailabilityRuleSetIdIndex] = availabilityRuleSetId;
			taskType[EntityIdIndex] = entityId;
			taskType[ActivityTypeIndex] = activityType;
			taskType[ImageIdIndex] = imageId;
			taskType[ParamEnityIdIndex] = paramEnityId;
			taskType[ParamEnityElementIdIndex] = paramEnityElementId;
			
			taskTypeList.add(taskType);
		}
		
		// The reader is closed only after every row has been copied into plain arrays, so the
		// returned list does not depend on it.
		reader.close();
		
		return taskTypeList;
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		// Passes null for both managers; the four-argument overload does not read them.
		return this.getData(clientInformation, entityData, null, null);
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager sortManager, FilterManager filterManager)
		throws Exception
	{
		Logger.logMessage(Logger.LogType.Debug, "Start metody 'TaskTypeRepository.getData'");
		// elapsedRealtime is monotonic, so the logged duration is not affected by changes to the
		// wall clock.
		long startTime = SystemClock.elapsedRealtime();
		
		List<Object[]> identityList;
		// Its checkAddressation decides, for each availability id, whether a task type is
		// addressed to the party role. It is only used when a party role remains set.
		TaskPartyList taskPartyList = new TaskPartyList(this.getIdentity());
		
		Entity partyRoleEntity = EntityType.PartyRole.getEntity();
		Entity activityDefinitionEntity = EntityType.TaskActivity.getEntity();
		Integer partyRoleId = (Integer)entityData.getEntityValueFromDataCollection("Id", partyRoleEntity);
		
		// A party role equal to the logged-in user's id is treated as none. That both widens the
		// query and skips the per-partner filtering further down.
		if(partyRoleId != null)
		{
			ApplicationInfo appInfo = ApplicationContext.getInstance().getApplicationInfo();
			if(appInfo != null && partyRoleId.equals(appInfo.getUserId()))
			{
				//Jeżeli jesteśmy na rolach roboczych tego usera to chcemy my zobaczyć wszystkie ikony
				partyRoleId = null;
			}
		}
		
		Integer activityDefinitionEntityId = (Integer)entityData.getEntityValueFromDataCollection("ActivityDefinitionEntityId", activityDefinitionEntity);
		Integer activityDefinitionId = (Integer)entityData.getEntityValueFromDataCollection("ActivityDefinitionId", activityDefinitionEntity);
		
		Integer canAddnotes = (Integer)entityData.getEntityValueFromDataCollection("CanAddNotes", EntityType.TaskActivity.getEntity());
		// Indeks płaszczyny z listy
		Integer itemId = (Integer)entityData.getEntityValueFromDataCollection("ItemId", EntityType.ListProperties.getEntity());
		
		// Without an item id from the list properties, the query runs for item 1.
		if (itemId == null)
		{
			itemId = 1;
		}
		
		Entity comunicationEntity = EntityType.Communication.getEntity();
		// Id bieżącej komunikacji.
		Integer communicationId = (Integer)entityData.getEntityValueFromDataCollection("Id", comunicationEntity);
		Integer communicationDefinitionId = null;
		
		// The communication id is looked for in three places and the first hit wins: the
		// Communication entity's Id, then its CommunicationId value, then the
		// CommunicationExecution entity's CommunicationId.
		if (communicationId == null)
		{
			communicationId = (Integer)entityData.getEntityValueFromDataCollection("CommunicationId", comunicationEntity);
		}
		
		if (communicationId == null)
		{
			Entity comunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
			communicationId = 
				(Integer)entityData.getEntityValueFromDataCollection("CommunicationId", comunicationExecutionEntity);
		}
		
		// Only the communication's definition id is needed, by the per-row validity check below.
		// When no communication id was found, it stays null.
		if (communicationId != null)
		{
			CommunicationRepository communicationRepository = new CommunicationRepository(null);
			Communication communication = 
				(Communication)communicationRepository.find(new EntityIdentity("CommunicationId", communicationId));
			
			communicationDefinitionId = communication.getCommunicationDefinitionId();
		}
		
		// Id kroku komunikacji.
		Integer communicationStepDefinitionId = 
			(Integer)entityData.getEntityValueFromDataCollection("CommunicationStepDefinitionId", EntityType.CommunicationStepDefinition.getEntity());
		
		// Czy pokazywać tylko komunikacje typu Audit.
		Boolean onlyAuditCommunications = (Boolean) entityData.getEntityValueFromDataCollection("UIShowAuditCommunications", comunicationEntity);
		
		Entity activitySelection = EntityType.ActivitySelection.getEntity();
		
		// indeks krotnosci
		Integer multiplicityIndex = (Integer)entityData.getValue(activitySelection, "MultiplicityIndex");
		
		// Id celu.
		Integer targetTemplateId =	(Integer)entityData.getEntityValueFromDataCollection("TargetTemplateId", EntityType.Target.getEntity());
		
		// Id typu aktywności.
		Integer activityStereotypeId =	(Integer)entityData.getEntityValueFromDataCollection("ActivityStereotypeId", activityDefinitionEntity);
		
		// The query result is narrowed in memory in two stages: first by partner addressing and
		// communication validity, then by activity definition entity id.
		List<Object[]> taskList = this.findTaskTypeList(partyRoleId, itemId, communicationId, canAddnotes, activityDefinitionId, 
														onlyAuditCommunications, multiplicityIndex, targetTemplateId, activityStereotypeId);
		
		if(partyRoleId != null)
		{//Jeżeli mamy podał kontahenta to filtrujemy listę
			// Kept rows go into a new list in their original order; taskList itself is not
			// modified.
			List<Object[]> newTaskList = new ArrayList<Object[]>();
			Iterator<Object[]> iterator = taskList.iterator();
			//mapa ActionDefinitionAvailabilityId -> Czy zdefiniowane dla partnera
			HashMap<Integer, Boolean> addressationMap = new HashMap<Integer, Boolean>();
			
			while(iterator.hasNext())
			{
				Object[] taskRow = iterator.next();
				Integer actionDefinitionId = (Integer)taskRow[ActionDefinitionAvailabilityIdIndex];
				
				// The map caches one addressing check per distinct availability id. Five rows
				// sharing two ids cost two checkAddressation calls instead of five.
				if(addressationMap.containsKey(actionDefinitionId) == false)
					addressationMap.put(actionDefinitionId, taskPartyList.checkAddressation(actionDefinitionId, partyRoleId));
				
				boolean isDefinded = addressationMap.get(actionDefinitionId);
				boolean valid = false;
				
				// With a communication, a row needs both partner addressing and a positive isValid
				// for its entity id, task definition, communication definition and step
				// definition. Without a communication, addressing alone decides.
				if(communicationId != null)
				{
					if(isDefinded == true)
					{
						// Id encji definicji zadania.
						Integer entityId = (Integer)taskRow[TaskTypeRepository.EntityIdIndex];
						// Id definicji zadania.
						Integer taskDefinitionId = (Integer)taskRow[TaskTypeRepository.IdIndex];
						
						boolean isActionDefinitionCommunicationValid =
							ActionDefinitionCommunicationManager.getInstance().isValid(entityId, taskDefinitionId, communicationDefinitionId, 
																						communicationStepDefinitionId);
						
						valid =	isActionDefinitionCommunicationValid;
					}
				}
				else
					valid = isDefinded;
				
				if(valid == true)
					newTaskList.add(taskRow);
			}
			
			identityList = newTaskList;
		}
		else
			identityList = taskList;
			
			
		// Columns are added in the order of the index constants, so each row array from
		// findTaskTypeList lines up with its column when passed to loadDataRow.
		DataTable dataTable = new DataTable();
		DataColumnCollection dataColumnCollection = new DataColumnCollection();
		DataColumn dataColumn;
		
		dataColumn = new DataColumn("ActionDefinitionId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("Name");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("ActionDefinitionAvailabilityId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("StatusWorkflowDefinitionId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("AvailabilityRuleSetId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("EntityId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("ActivityType");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("ImageId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("__ParamEntityId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("__ParamEntityElementId");
		dataColumnCollection.add(dataColumn);

		
		dataTable.loadColumns(dataColumnCollection);
		
		Iterator<Object[]> iterator = identityList.iterator();
		
		while (iterator.hasNext())
		{
			Object[] objectValues = iterator.next();
			
			// A null requested entity id keeps every row. Otherwise equals compares it with the
			// row's Integer EntityId, so a row whose EntityId is null never matches.
			if ((activityDefinitionEntityId == null) || (activityDefinitionEntityId.equals(objectValues[EntityIdIndex])))
			{
				dataTable.loadDataRow(objectValues);
			}
		}
		
		IData data = new Data(dataTable);
		
		// The elapsed time is the difference between two elapsedRealtime readings, in
		// milliseconds.
		Long time = SystemClock.elapsedRealtime() - startTime;
		Logger.logMessage(Logger.LogType.Debug, String.format("Wykonanie metody 'TaskTypeRepository.getData': %dms", time.intValue()));
		
		return data;
	}
	
	
	/**
	 * metodla tworzaca parametr.
	 */
	protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
	{
		// Builds a single-value parameter through setters instead of the constructor that
		// findTaskTypeList uses. The method is final, so subclasses cannot change how it builds
		// parameters.
		DbParameterSingleValue sParam = new DbParameterSingleValue();
		sParam.setName(name);
		sParam.setType(type);
		sParam.addValue(value);
		
		return sParam;
	}
	
	/**
	 * Metoda zwracajcą indeksy kolumn.
	 * @param dataReader - data reader.
	 * @return - zwraca indeksy poszczegolnych kolumn.
	 */
	private int[] createIndexTable(IDataReader dataReader)
	{
		// Each array position is an index constant and holds the reader's ordinal for that column.
		// For example, indexTable[ImageIdIndex] (position 7) holds the ordinal of ImageId.
		int[] indexTable = { 
			dataReader.getOrdinal("ActionDefinitionId"),
			dataReader.getOrdinal("Name"),
			dataReader.getOrdinal("ActionDefinitionAvailabilityId"),
			dataReader.getOrdinal("StatusWorkflowDefinitionId"),
			dataReader.getOrdinal("AvailabilityRuleSetId"),
			dataReader.getOrdinal("EntityId"),
			dataReader.getOrdinal("ActivityType"),
			dataReader.getOrdinal("ImageId"),
			dataReader.getOrdinal("__ParamEntityId"),
			dataReader.getOrdinal("__ParamEntityElementId"),
		};
		
		return indexTable;
	}
}
