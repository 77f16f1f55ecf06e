/*
 * Builds the list of unrealized mandatory tasks and lacks for one communication execution as a
 * DataTable with a fixed set of 21 columns. getData takes the CommunicationExecution from the
 * request data, resets the per-call state, and then works in one of two modes. In the first mode
 * it lists task executions from the execution's to-delete collection. In the second it lists
 * mandatory unrealized tasks, plus non-compliant mandatory scope in the last step, sending
 * consumer-promotion entries and all other entries to separate row builders. The two createDataRow
 * overloads must emit values in the same order as createColumns. When the activity has many steps
 * and is in its last step, createTechnicalRowIdNeeded adds one marked copy row per distinct step
 * sequence.
 */
package mobile.touch.repository.communication;

import android.graphics.Color;
import android.util.Pair;
import android.util.SparseArray;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import mobile.touch.domain.CommunicationLackTypeCollection;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationLack;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationStepElement;
import mobile.touch.domain.entity.communication.CommunicationTask;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;

import neon.core.repository.GenericDataDbRepository;

/**
 * Repozytorium listy obowiązkowych zadań aktywności komunikacyjnej 
 */
public class UnrealizedMandatoryTaskListRepository
	extends GenericDataDbRepository
{	
	/**
	 * Lack type ids. They are passed to CommunicationLackTypeCollection to get the type name and
	 * are also written to the CommunicationLackTypeId column.
	 */
	private static final int LackOfTaskExecution = 2;
	private static final int LackOfConsumerPromotionMonitoring = 3;
	private static final int LackOfMandatoryCompliant = 4;
	/**
	 * Written into the ListIconId column of every row built by the task-based createDataRow
	 * overload.
	 */
	private static final int ListIconId = 1092;
		
	/**
	 * Column name that createTechnicalRowIdNeeded reads to group rows by step.
	 */
	public static final String StepSequenceColumnMapping = "StepSequence";
	
	/**
	 * Suffix appended to the step name of audited execution rows when the activity is not in a
	 * multi-step last step.
	 */
	public static final String AuditedTranslate = " kontrolowane";
	/**
	 * Suffix appended to the owning step's name for audited execution rows in the multi-step
	 * last-step case.
	 */
	public static final String AuditStepTransalte = Dictionary.getInstance().translate("64dfc8ae-fd43-444f-a018-26e0b583f860", " (krok kontrolowany)", ContextType.UserMessage);
	/**
	 * Background colour that createTechnicalRowIdNeeded sets on the technical copy rows.
	 */
	public static final int GotToStepRowColor = Color.rgb(230, 242, 255);
	/**
	 * Step-name labels used outside the multi-step last step: LackTranslate for lack rows and
	 * TaskTranslate for execution rows.
	 */
	public static final String LackTranslate = Dictionary.getInstance().translate("2fd5a472-3bdc-4793-aaef-550b4fe7364e", "Braki", ContextType.UserMessage);
	public static final String TaskTranslate = Dictionary.getInstance().translate("c2568770-80f4-45bc-803a-fc7708f701bd", "Zadania", ContextType.UserMessage);
	
	/**
	 * Task name shown for a promotion task whose linked task execution cannot be found.
	 */
	private static final String PromotionNotAvailable = Dictionary.getInstance().translate("15e25422-5e70-48e3-a1ab-e3e7ea5a3a7f", "<Promocja niedostępna>", ContextType.UserMessage);
	
	/**
	 * Execution being listed. It is set at the start of every getData call and read by all the row
	 * builders.
	 */
	private CommunicationExecution _communicationExecution;
	
	/**
	 * Aktywność jest w ostatnim kroku
	 */
	private boolean _lastStep;
	
	/**
	 * Czy aktywność ma wiele kroków
	 */
	private boolean _manySteps;
	
	/**
	 * Przechowuje obiekty, które zostały już wyświetlone na liście
	 */
	private final SparseArray<Map<Pair<Integer, Integer>, List<Pair<Integer, Integer>>>> _displayedTasks
		= new SparseArray<Map<Pair<Integer, Integer>, List<Pair<Integer, Integer>>>>();
	
	/**
	 * Sekwencje kroków, dla których dodano już wiersze techniczne
	 */
	private Set<Integer> _technicalRowSequence = new HashSet<Integer>();
	
	public UnrealizedMandatoryTaskListRepository(RepositoryIdentity identity)
	{
		super(identity);
	}
	
	/**
	 * Delegates to the four-argument overload with no sort or filter managers.
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception
	{
		return this.getData(clientInformation, entityData, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
		throws Exception
	{
		// The execution is looked up as the first element of the CommunicationExecution entity
		// type in the request data.
		Entity entity = EntityType.CommunicationExecution.getEntity();
		
		_communicationExecution = (CommunicationExecution) entityData.getFirstElement(entity);
		// Deduplication and technical-row state is cleared on every call, so rows from a previous
		// request do not suppress rows in this one.
		_displayedTasks.clear();
		_technicalRowSequence.clear();
		
		// A request without a CommunicationExecution fails with a translated LibraryException
		// before any table is built.
		if (_communicationExecution == null)
		{
			throw new LibraryException(Dictionary.getInstance().
					translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
							"Nie odnaleziono encji wykonania komunikacji (CommunicationExecution) w żądanych danych", 
							ContextType.Error));
		}
		
		// The flags are cached in fields because createDataRow and createTechnicalRowIdNeeded
		// choose step data from them.
		_lastStep = (_communicationExecution.getUIIsLastStep() == 1);
		_manySteps = (_communicationExecution.getUIHasManySteps() == 1);
		
		// Columns are loaded before any row, because every row array is positional against this
		// column order.
		DataTable dataTable = new DataTable();
		createColumns(dataTable);

		// Flag value 1 selects the execution-based listing. Any other value selects the
		// mandatory-lack listing below.
		if (_communicationExecution.getUIListWithNotBlockedTasksMode() == 1)
		{
			// Each entry pairs a task with its executions, and every execution of a listed task
			// becomes one row.
			Set<Entry<CommunicationTask, List<CommunicationTaskExecution>>> taskToDeleteCollection =
					_communicationExecution.getExecutionToDeleteInfoCollection().entrySet();
			
			for (Entry<CommunicationTask, List<CommunicationTaskExecution>> item : taskToDeleteCollection)
			{
				CommunicationTask communicationTask = item.getKey();
				CommunicationTaskDefinitionInfo taskDefinitionInfo = communicationTask.getTaskDefinitionInfo();
				CommunicationStepElement stepTask =  _communicationExecution.getStepElement(communicationTask.getCommunicationStepElementId());
				// The definition entity id stays null when the task has no definition info, and
				// the condition below then lets the task through.
				Integer definitionEntityId = (taskDefinitionInfo != null) ? taskDefinitionInfo.getEntityId() : null;
				
				//specjalny przypadek, gdy definicja wskazuje na fake taskDefinition
				if (definitionEntityId == null || !definitionEntityId.equals(EntityType.TaskDefinition.getValue()))
				{
					for (CommunicationTaskExecution execution : item.getValue())
					{
						Integer communicationTaskId = communicationTask.getCommunicationTaskId();
						Integer iconId = communicationTask.getIconId();
						String taskName;
						if (taskDefinitionInfo != null)
						{
							taskName = taskDefinitionInfo.getName();
						}
						else
						{
							// Without definition info, the task is named after its step element.
							taskName = stepTask.getName();
						}
						String additionalLevelName;
						// The extra level text is set only for tasks with a detail element. The
						// lack reason name is preferred over the task name.
						if (communicationTask.getDetailEntityElementId() != null)
						{
							if (communicationTask.getLackReasonName() != null)
							{
								additionalLevelName = communicationTask.getLackReasonName();
							}
							else
							{
								additionalLevelName = communicationTask.getName();
							}
						}
						else
						{
							additionalLevelName = null;
						}
						// An execution counts as audited when it carries an audited activity id.
						// This shifts its step sequence and changes its step name in the row.
						boolean audit = (execution.getAuditedActivityId() != null);
						
						// In this mode the execution name lands in the LackTypeName column and the
						// extra level text in the Lack column.
						Object[] contentDataRow = createDataRow(communicationTaskId, iconId, taskName, execution.getName(), additionalLevelName,
								audit);
		
						DataRow dataRow = dataTable.loadDataRow(contentDataRow);
					
						// Technical rows are considered only for multi-step activities. The helper
						// also requires the last step.
						if (_communicationExecution.getUIHasManySteps() == 1)
						{
							createTechnicalRowIdNeeded(dataTable, dataRow);
						}
					}
				}
			}
			// Records on the execution that the unrealized-task listing was shown. Only this mode
			// sets it.
			_communicationExecution.setShowUnrealizadTask(true);
		}
		else
		{
			Map<Pair<Integer, Integer>, List<CommunicationTask>> mandatoryUnrealizedTasks =
					_communicationExecution.getMandatoryUnrealizedTask(true, _lastStep);
			// Non-compliant mandatory scope is fetched only in the last step. Outside it the map
			// stays null and nothing is merged.
			Map<Pair<Integer, Integer>, List<CommunicationTask>> notComplaintMandatoryScope = (_lastStep) ?
					_communicationExecution.getNotComplaintMandatoryScopeCollection(false) : null;
			
			if (notComplaintMandatoryScope != null)
			{
				// putAll replaces the task list of any key already present, so the scope list wins
				// for a shared entity pair.
				mandatoryUnrealizedTasks.putAll(notComplaintMandatoryScope);
			}
					
			for (Entry<Pair<Integer, Integer>, List<CommunicationTask>> item : mandatoryUnrealizedTasks.entrySet())
			{
				Pair<Integer, Integer> entityIds = item.getKey();
				Integer entityId = entityIds.first;
					
				// The first element of the key is an entity type id. Consumer promotion types get
				// promotion-specific rows, and every other type goes through createRow with
				// deduplication.
				if (entityId.intValue() == EntityType.ConsumerPromotionType.getValue())
				{
					createRowsForConsumerPromotion(dataTable, item, _communicationExecution);
				}
				else
				{
					createRow(dataTable, item);
				}
			}
		}
		
		// Rows stay in insertion order, with each technical copy placed right after the first data
		// row of its step sequence.
		return new Data(dataTable);
	}
	
	/**
	 * Sprawdza, czy zadanie nie było jeszcze wyświetlone na liście dla danego typu braku, i zapamiętuje je jako wyświetlone
	 */
	private boolean canShowTask(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> item, CommunicationTask task, int lackTypeId)
	{
		// Returns true only the first time a given combination of lack type, entity key and detail
		// level is seen, and records it. For example, two tasks under key (A, B) with lack type 2
		// and no detail element both map to level (-1, -1): the first returns true and the second
		// returns false.
		boolean isNewEntity;
		
		Map<Pair<Integer, Integer>, List<Pair<Integer, Integer>>> displayHistory =
				_displayedTasks.get(lackTypeId);
		
		// No history for this lack type means nothing of this type has been shown yet, so the task
		// is new.
		isNewEntity = (displayHistory == null);
		
		if (isNewEntity)
		{
			// Jeśli true to:
			//	- Obiekt nie był jeszcze wyświetlany na liście
			//	- dodajemy obiekt do listy zadań,
			//	- pokazujemy na liście
			
			displayHistory = new HashMap<Pair<Integer,Integer>, List<Pair<Integer,Integer>>>();
			// History is kept per lack type, so the same entity key can appear once as a
			// task-execution lack and once as a compliance lack.
			_displayedTasks.append(lackTypeId, displayHistory);
			
			List<Pair<Integer, Integer>> taskLevels = new ArrayList<Pair<Integer, Integer>>();
			displayHistory.put(item.getKey(), taskLevels);
			
			Pair<Integer, Integer> detailLevel;
			
			if (task.getDetailEntityElementId() != null)
			{
				detailLevel = Pair.create(task.getDetailEntityId(), task.getDetailEntityElementId());
			}
			else
			{
				// Tasks without a detail element share the sentinel level (-1, -1), so only one
				// such task per key and lack type is shown.
				detailLevel = Pair.create(-1, -1);
			}
			
			taskLevels.add(detailLevel);
		}
		else
		{
			//	- Obiekt był wyświetlany na liście
			//	- dodajemy obiekt do listy zadań
			
			List<Pair<Integer, Integer>> detalilLevels = displayHistory.get(item.getKey());
			// A known lack type with an unseen key is still new, and its level list is started
			// here.
			isNewEntity = (detalilLevels == null);
			
			Pair<Integer, Integer> detailLevel;
			
			if (task.getDetailEntityElementId() != null)
			{
				detailLevel = Pair.create(task.getDetailEntityId(), task.getDetailEntityElementId());
			}
			else
			{
				detailLevel = Pair.create(-1, -1);
			}
			
			if (isNewEntity)
			{
				detalilLevels = new ArrayList<Pair<Integer, Integer>>();
				detalilLevels.add(detailLevel);
				displayHistory.put(item.getKey(), detalilLevels);
			}
			else
			{
				// For a known key, the task is new only if its detail level pair is not yet in the
				// list. Pair equality compares both members.
				isNewEntity = !detalilLevels.contains(detailLevel);
				
				if (isNewEntity)
				{
					detalilLevels.add(detailLevel);
				}
			}	
		}
		
		// Every path that returns true has already stored the level, so a repeated call with the
		// same task returns false.
		return isNewEntity;
	}
	
	/**
	 * Defines the 21 columns by position. Both createDataRow overloads add exactly 21 values in
	 * this order, so adding or moving a column means changing both.
	 */
	private void createColumns(DataTable dataTable)
	{		
		DataColumnCollection columns = new DataColumnCollection();
		
		DataColumn dataColumnIconId = new DataColumn("IconId");
		columns.add(dataColumnIconId);
				
		DataColumn dataColumnListItemIconId = new DataColumn("TaskName");
		columns.add(dataColumnListItemIconId);
		
		DataColumn dataColumnLevelOneText = new DataColumn("LackTypeName");
		columns.add(dataColumnLevelOneText);
		
		DataColumn dataColumnLevelTwoText = new DataColumn("Lack");
		columns.add(dataColumnLevelTwoText);
		
		DataColumn dataColumnEntityId = new DataColumn("StepElementEntityId");
		columns.add(dataColumnEntityId);
		
		DataColumn dataColumnEntityIdElement = new DataColumn("TaskElementEntityId");
		columns.add(dataColumnEntityIdElement);
		
		DataColumn dataColumnCommunicationTaskId = new DataColumn("CommunicationTaskId");
		columns.add(dataColumnCommunicationTaskId);
		
		DataColumn dataColumnCommunicationLackTypeId = new DataColumn("CommunicationLackTypeId");
		columns.add(dataColumnCommunicationLackTypeId);
		
		DataColumn dataColumnRequiredMark = new DataColumn("RequiredMark");
		columns.add(dataColumnRequiredMark);
		
		DataColumn dataColumnListIconId = new DataColumn("ListIconId");
		columns.add(dataColumnListIconId);
		
		DataColumn dataColumnLackReasonText = new DataColumn("LackReasonText");
		columns.add(dataColumnLackReasonText);
		
		DataColumn dataColumnDetailEntityId = new DataColumn("DetailEntityId");
		columns.add(dataColumnDetailEntityId);
		
		DataColumn dataColumnDetailEntityElementId = new DataColumn("DetailEntityElementId");
		columns.add(dataColumnDetailEntityElementId);
		
		DataColumn dataColumnStepSequennce = new DataColumn("StepSequence");
		columns.add(dataColumnStepSequennce);
		
		DataColumn dataColumnStepName = new DataColumn("StepName");
		columns.add(dataColumnStepName);
		
		DataColumn dataColumnStepId = new DataColumn("StepId");
		columns.add(dataColumnStepId);
		
		DataColumn dataColumnTechnicalRow = new DataColumn("TechnicalRow");
		columns.add(dataColumnTechnicalRow);
		
		DataColumn dataColumnRowBackground = new DataColumn("RowBackground");
		columns.add(dataColumnRowBackground);
		
		DataColumn dataColumnAudit = new DataColumn("Audit");
		columns.add(dataColumnAudit);
		
		DataColumn definitionEntityIdDataColumn = new DataColumn("DefinitionEntityId");
		columns.add(definitionEntityIdDataColumn);
		
		DataColumn definitionEntityElementIdDataColumn = new DataColumn("DefinitionEntityElementId");
		columns.add(definitionEntityElementIdDataColumn);
		
		dataTable.loadColumns(columns);
	}
	
	/**
	 * pomocnicza metoda tworząca dataRow
	 */
	private Object[] createDataRow(Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> item, CommunicationTask task,
			String lackString, String lackTypeName, Integer lackTypeID)
	{
		// Values are appended in column order, and the trailing comments name the target column.
		List<Object> contentDataRow = new ArrayList<Object>();
			
		//ikona kroku
		contentDataRow.add(task.getIconId()); //IconId
			
		// Rodzaj brakującego zadania
		contentDataRow.add(lackString);//TaskName
		
		//nazwe typu zadania
		contentDataRow.add(lackTypeName);//LackTypeName
		
		CommunicationLack communicationLack = task.getCommunicationLack();
		// The Lack column shows the lack's display value, or null when the task has no
		// CommunicationLack.
		contentDataRow.add(communicationLack == null ? null : communicationLack.getDisplayValue());//Lack EntityElement Name
		
		// Id powiązanej encji
		contentDataRow.add(item.getKey().first);//StepElementEntityId
		
		// Id powiązanego element encji
		contentDataRow.add(item.getKey().second);//TaskElementEntityId
		
		// CommunicationTaskId		
		contentDataRow.add(task.getCommunicationTaskId());//CommunicationTaskId
		
		// Id typu komunikacji brakującego obowiązkowego zadania
		contentDataRow.add(lackTypeID);//CommunicationLackTypeId
		
		// Czy wiersz ma wymagane wypełnienie
		contentDataRow.add("*");//RequiredMark
		
		// Ikona wiersza listy
		contentDataRow.add(ListIconId);//ListIconId
		
		//przyczyna braku
		contentDataRow.add(null); //LackReasonText
		
		//id powiązanego elementu drugiego poziomu i jego element
		contentDataRow.add(task.getDetailEntityId());//DetailEntityId
		contentDataRow.add(task.getDetailEntityElementId());//DetailEntityElementId
	
		// Do którego kroku należy zadanie
		int stepSequence;
		String stepName;
		Integer stepId;
		
		// Only a multi-step activity in its last step groups rows under the step that owns each
		// task. Otherwise all rows fall under the current step with the label "Braki".
		if (_lastStep && _manySteps)
		{
			CommunicationStep communicationStep = _communicationExecution.getStepWithTask(task.getCommunicationTaskId());
			
			if (communicationStep != null)
			{
				stepName = communicationStep.getCommunicationStepDefinition().getName();
				stepSequence = communicationStep.getSequence();
				stepId = communicationStep.getCommunicationStepId();
			}
			else
			{
				// When no step owns the task, the row falls back to sequence 1 with no step name
				// or id.
				stepName = null;
				stepSequence = 1;
				stepId = null;
			}
		}
		else
		{
			// This branch reads the current step's sequence and id directly and does not check it
			// for null.
			CommunicationStep communicationStep = _communicationExecution.getCurrentStep();
			stepName = LackTranslate;
			stepSequence = communicationStep.getSequence();
			stepId = communicationStep.getCommunicationStepId();
		}
		
		contentDataRow.add(stepSequence);//StepSequence
		contentDataRow.add(stepName);//StepName
		contentDataRow.add(stepId);//StepId
		// TechnicalRow is 0 for data rows. Only copies made in createTechnicalRowIdNeeded are set
		// to 1.
		contentDataRow.add(0);//TechnicalRow
		contentDataRow.add(null);//RowBackground
		contentDataRow.add(null);//Audit
		
		// Definicja zadania
		CommunicationTaskDefinitionInfo taskDefinitionInfo = task.getTaskDefinitionInfo();
		// Without definition info, both definition columns are filled with nulls to keep the row
		// at 21 values.
		if (taskDefinitionInfo != null)
		{
			contentDataRow.add(taskDefinitionInfo.getEntityId());//DefinitionEntityId
			contentDataRow.add(taskDefinitionInfo.getEntityElementId());//DefinitionEntityElementId				
		}
		else
		{
			
			contentDataRow.add(null);
			contentDataRow.add(null);				
		}
				
		// The resulting array is passed to DataTable.loadDataRow, which matches it to the columns
		// by position.
		return contentDataRow.toArray();
	}
	
	/**
	 * Builds a row for one task execution in the not-blocked-tasks mode. The entity, task,
	 * lack-type and detail columns are left null, and Audit holds the boolean flag.
	 */
	private Object[] createDataRow(Integer communicationTaskId, Integer iconId, String taskName, String executionName,
			String additionalLevelName, boolean audit)
	{
		List<Object> contentDataRow = new ArrayList<Object>();
		
		//ikona kroku
		contentDataRow.add(iconId);//IconId
		
		// Nazwa
		contentDataRow.add(taskName);
		
		//nazwe wykonania
		contentDataRow.add(executionName);
		
		//dodatkowy poziom
		contentDataRow.add(additionalLevelName);
		
		// Id powiązanej encji
		contentDataRow.add(null);
		
		// Id powiązanego element encji
		contentDataRow.add(null);
		
		// CommunicationTaskId		
		contentDataRow.add(null);

		// Id typu komunikacji brakującego obowiązkowego zadania
		contentDataRow.add(null);
		
		// Czy wiersz ma wymagane wypełnienie
		contentDataRow.add(null);
		
		// Ikona wiersza listy
		contentDataRow.add(null);
		
		//przyczyna braku
		contentDataRow.add(null); //LackReasonText
		
		//id powiązanego elementu drugiego poziomu i jego element
		contentDataRow.add(null);//DetailEntityId
		contentDataRow.add(null);//DetailEntityElementId
	
		// Do którego kroku należy zadanie
		int stepSequence;
		// A StringBuilder is used because the step name may get an audit suffix. If the owning
		// step is missing in the last step, the name can consist of the suffix alone or be empty.
		StringBuilder stepName = new StringBuilder();
		Integer stepId;
		
		if (_lastStep && _manySteps)
		{
			CommunicationStep communicationStep = _communicationExecution.getStepWithTask(communicationTaskId);
			
			if (communicationStep != null)
			{
				stepName.append(communicationStep.getCommunicationStepDefinition().getName());
				stepSequence = communicationStep.getSequence();
				stepId = communicationStep.getCommunicationStepId();
			}
			else
			{
				// When no step owns the task, the sequence falls back to 1 and the step id stays
				// null.
				stepSequence = 1;
				stepId = null;
			}
			
			if (audit)
			{
				stepName.append(AuditStepTransalte);
			}
		}
		else
		{
			// This branch uses the current step with the label "Zadania", and the audit suffix is
			// appended to that label.
			CommunicationStep communicationStep = _communicationExecution.getCurrentStep();
			stepName.append(TaskTranslate);
			stepSequence = communicationStep.getSequence();
			stepId = communicationStep.getCommunicationStepId();
			
			if (audit)
			{
				stepName.append(AuditedTranslate);
			}
		}
		
		// Audited rows get a sequence 1000 lower; for example, step 2 becomes -998. This keeps
		// audited rows in a separate step group, so createTechnicalRowIdNeeded gives them their
		// own technical row.
		if (audit)
		{
			stepSequence -= 1000;
		}
		
		contentDataRow.add(stepSequence);//StepSequence
		contentDataRow.add(stepName.toString());//StepName
		contentDataRow.add(stepId);//StepId
		contentDataRow.add(0);//TechnicalRow
		contentDataRow.add(null);//RowBackground
		// The last two values fill the definition columns with null.
		contentDataRow.add(audit);//Audit
		contentDataRow.add(null);
		contentDataRow.add(null);				
				
		return contentDataRow.toArray();
	}
	
	/**
	 * Tworzy wiersze braków wykonania zadań i zgodności z zakresem obowiązkowym
	 */
	private void createRow(DataTable dataTable, Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> item)
			throws Exception
	{
		// Each task in the entry produces at most one row, and only if canShowTask has not seen
		// its detail level for this lack type.
		for (CommunicationTask task : item.getValue())
		{
			int typeType;
			
			Integer detailEntityId;
						
			Integer entityId = item.getKey().first;
						
			// Product scope entries count as mandatory-compliance lacks, and all others as
			// task-execution lacks.
			if (entityId.equals(EntityType.ProductScope.getValue()))
			{
				typeType = LackOfMandatoryCompliant;
			}
			else
			{
				typeType = LackOfTaskExecution;
			}
			
			//sprawdza czy żądanie (relacja zadania / definicja) można wyświetlić na liście
			if (canShowTask(item, task, typeType))
			{
				// The lack type name goes into the LackTypeName column. The composed text below
				// goes into TaskName.
				String brakType = CommunicationLackTypeCollection.getCommunicationLackTypeName(typeType);
				
				StringBuilder lackString_ = new StringBuilder();
				
				boolean concatTaskName = true;
				
				// The definition name is used only for tasks whose detail entity is not a Task,
				// that have a detail element, and that have definition info.
				if ((detailEntityId = task.getDetailEntityId()) == null
							|| detailEntityId != EntityType.Task.getValue())
				{
					if (task.getDetailEntityElementId() != null)
					{
						CommunicationTaskDefinitionInfo definitionInfo = task.getTaskDefinitionInfo();
						
						if (definitionInfo != null)
						{
							// For mandatory mode 1 the text becomes "definition - task". For
							// example, definition "Photo" and task name "Shelf" give "Photo -
							// Shelf". Other modes show the definition name alone.
							if (definitionInfo.getActionMandatoryModeId() == 1)
							{
								lackString_.append(definitionInfo.getName());
								lackString_.append(" - ");
							}
							else
							{
								lackString_.append(definitionInfo.getName());
								concatTaskName = false;
							}
						}
					}
				}
				
				// If no definition name was written, the text is just the lack reason name, or the
				// task name when there is no lack reason.
				if (concatTaskName)
				{
					String taskName =
							(task.getLackReasonName() != null) ? 
								task.getLackReasonName() : task.getName();
					lackString_.append(taskName);						
				}
								
				// The row records typeType as the CommunicationLackTypeId, so the row's lack type
				// matches the key used for deduplication.
				Object[] contentDataRow = createDataRow(item, task, lackString_.toString(), brakType, typeType);
			
				DataRow dataRow = dataTable.loadDataRow(contentDataRow);
			
				// Technical rows are attempted only for multi-step activities, after the data row
				// is added, so that the copy follows it.
				if (_communicationExecution.getUIHasManySteps() == 1)
				{
					createTechnicalRowIdNeeded(dataTable, dataRow);
				}
			}
		}	
	}
	
	
	/**
	 * Obsługa powiązania z promocją
	 */
	private void createRowsForConsumerPromotion(DataTable dataTable, Map.Entry<Pair<Integer, Integer>, List<CommunicationTask>> item,
			CommunicationExecution communicationExecution)
			throws Exception
	{
		// Unlike createRow, there is no canShowTask check here, so every task in the entry
		// produces a row.
		for (CommunicationTask task : item.getValue())
		{
			String taskName;
			
			// A task counts as a promotion only when its content type id equals 3 and its linked
			// entity is a ConsumerPromotion. The null check guards the comparison against an unset
			// linked entity.
			boolean hasConsumerPromotion =
					((task.getCommunicationContentTypeId() == 3) &&
							(task.getLinkedEntityId() != null) &&
							(task.getLinkedEntityId() == EntityType.ConsumerPromotion.getValue()));
			
			if (hasConsumerPromotion)
			{
				CommunicationTaskExecution communicationExecutionTask
						= communicationExecution.getTaskExecution(task.getLinkedEntityId(), task.getLinkedEntityElementId());
				
				// The shown name comes from the execution's task execution for the linked
				// promotion. If none exists, the placeholder text is used.
				if (communicationExecutionTask != null)
				{
					taskName = communicationExecutionTask.getName();	
				}
				else
				{
					taskName = PromotionNotAvailable;
				}
				
			}
			else
			{
				taskName =
						(task.getLackReasonName() != null) ? 
							task.getLackReasonName() : task.getName();
			}
			
			// Promotion tasks are recorded as consumer-promotion-monitoring lacks, and other tasks
			// as task-execution lacks.
			Integer brakType = (hasConsumerPromotion) ?
					LackOfConsumerPromotionMonitoring : LackOfTaskExecution;
			
			String taskTypeName =
					CommunicationLackTypeCollection.getCommunicationLackTypeName(brakType);
			
			StringBuilder taskAdditionalTypeName = new StringBuilder(taskTypeName);
			
			// For promotions the type column reads "type name - task name", because TaskName
			// already holds the promotion execution's name.
			if (hasConsumerPromotion)
			{
				taskAdditionalTypeName.append(" - ");
				taskAdditionalTypeName.append(task.getName());
			}
			
			// The lack type is stored as an Integer and passed to the Integer lackTypeID parameter
			// unchanged.
			Object[] contentDataRow = createDataRow(item, task, taskName, taskAdditionalTypeName.toString(), brakType);
			
			DataRow dataRow = dataTable.loadDataRow(contentDataRow);
			
			if (_communicationExecution.getUIHasManySteps() == 1)
			{
				createTechnicalRowIdNeeded(dataTable, dataRow);
			}
		}
	}
	
	/**
	 * Adds a technical copy of the given row the first time its step sequence appears, and only in
	 * the last step. This gives at most one technical row per distinct sequence in each getData
	 * call.
	 */
	private void createTechnicalRowIdNeeded(DataTable dataTable, DataRow dataRow)
			throws Exception
	{
		// The sequence is read from the row just loaded, so audited rows offset by -1000 form
		// their own group.
		Integer stepSequence = dataRow.getValueAsInt(StepSequenceColumnMapping);
		
		// Outside the last step nothing is added, even for multi-step activities.
		if (_lastStep && (!_technicalRowSequence.contains(stepSequence)))
		{
			// The copy is loaded as a new row right after the triggering row. It is then flagged
			// with TechnicalRow 1 and the step background colour.
			DataRow technicalDataRow = dataTable.loadDataRow(dataRow.getContentCopy());
			technicalDataRow.setValue("TechnicalRow", 1);
			technicalDataRow.setValue("RowBackground", GotToStepRowColor);
			// Recording the sequence after the copy is added stops later rows of the same step
			// from adding another technical row.
			_technicalRowSequence.add(stepSequence);
		}
	}
}
