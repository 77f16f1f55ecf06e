/*
 * Builds the table of tasks connected to a survey, showing each task's acceptance state. getData
 * takes the first Survey element from the request's entity data and refreshes its
 * all-tasks-approved-or-rejected information. It then turns each connected task into a
 * nineteen-value row made of task fields, a four-value status block chosen by the task's
 * acceptance flag, an activity type string and the task itself. The sort and filter managers are
 * not read.
 */
package mobile.touch.repository.task;

import android.content.res.Resources;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.Application;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.TouchApplication;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.task.Task;

import neon.core.R;
import neon.core.repository.GenericDataDbRepository;

/**
 * Both state descriptions are translated once, when the class is initialised, so they keep the
 * language that was in effect at that time.
 */
public class TaskWithSurveyListRepository extends GenericDataDbRepository 
{
	/**ID encji definicji zadania jako tekst, na potrzeby typu aktywności.*/
	private static final String EntityIdText = Integer.toString(EntityType.TaskDefinition.getValue());
	/**Opis ze statusu "Nowe".*/
	private static final String StateDescriptionNew = 
			Dictionary.getInstance().translate("b6b19477-6225-4c4a-b39c-2a05b6ec27bc", "Zadanie wymaga akceptacji", ContextType.UserMessage);
	/**Opis ze statusu "Odrzucone".*/
	private static final String StateDescriptionRejected = 
			Dictionary.getInstance().translate("ea19eb55-5ca0-40ff-8256-c511dad0fbca", "Zadanie odrzucone", ContextType.UserMessage);
	
	/**
	 * Konstruktor.
	 * @param repositoryIdentity - identyfikator repo.
	 * */
	public TaskWithSurveyListRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
		throws Exception
	{
		// Passes straight to the base class; the survey-based rows come only from the
		// four-argument overload.
		return super.getData(clientRequestInfo, entityData);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
		throws Exception
	{	
		Entity entity = EntityType.Survey.getEntity();
		IEntityElement entityElement = entityData.getFirstElement(entity);
		// A request without a Survey element fails with a LibraryException instead of returning an
		// empty table.
		if (entityElement == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b", "Nie odnaleziono encji Survey w \u017c\u0105danych danych", ContextType.Error));
		}
		Survey survey = (Survey) entityElement;
		
		//Odświeżenie informacji o zaakceptowaniu lub odrzuceniu wszystkich zadań
		survey.refreshHasAllTasksApprovedOrRejected();
		
		DataTable dataTable = new DataTable();
		DataColumnCollection dataColumnCollection = new DataColumnCollection();
		// resultValues is reused for every row and cleared at the start of each pass. toArray
		// copies it, so clearing it later does not change rows already loaded.
		List<Object> resultValues = new ArrayList<Object>();

		// There are nineteen columns. Each row must add its values in exactly this order, because
		// loadDataRow receives a plain array.
		DataColumn dataColumn = new DataColumn("Title");
		dataColumnCollection.add(dataColumn);

		dataColumn = new DataColumn("PriorityIconId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("IconId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("StateDescription");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("StatusName");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DatePlannedEnd");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("StatusIconId");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("Outcome");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("Content");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DatePlannedStart");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("PlannedTimeInterval");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DateResolvedStart");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DateResolvedEnd");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("ResolvedTimeInterval");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DateActivityStart");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("DateActivityEnd");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("Context");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("ActivityType");
		dataColumnCollection.add(dataColumn);
		
		dataColumn = new DataColumn("Task");
		dataColumnCollection.add(dataColumn);
		
		//Dodanie struktury kolumnowomej danych do danych wynikowych
		dataTable.loadColumns(dataColumnCollection);
		
		//Iteracja po zadaniach powiązanych z ankietą
		List<Task> taskList = survey.getConnectedTaskList();
		
		Iterator<Task> iterator = taskList.iterator();
		// Resources are fetched once and used for the status icons of every row.
		TouchApplication application = (TouchApplication) Application.getInstance().getApplication();
		Resources res = application.getResources();
		
		while (iterator.hasNext())
		{
			resultValues.clear();
			Task task = iterator.next();
			
			resultValues.add(task.getTitle());
			resultValues.add(task.getTaskPriority().getIconId());
			resultValues.add(task.getTaskDefinition().getAndroidBigIconId());
			//Ustalamy jaki status powinien zostać ustawiony
			if(task.getTaskWithSurveyStatusFlag().compareTo(StatusMarkerDefinition.Accepted) == 0)
			//Zadanie zaakceptowane
			{
				// Every status branch adds exactly four values (StateDescription, StatusName,
				// DatePlannedEnd, StatusIconId), so the values that follow stay in their columns.
				// An accepted task shows its status name and planned end date instead of a
				// description.
				resultValues.add(null);
				resultValues.add(task.getStatusName());
				resultValues.add(task.getDatePlannedEnd());
				resultValues.add(res.getDrawable(R.drawable.tristate_yes));
			}
			else if(task.getTaskWithSurveyStatusFlag().compareTo(StatusMarkerDefinition.Rejected) == 0)
			//zadanie odrzucone
			{
				// A rejected task shows only the rejected description and the none icon; its
				// status name and date are left null.
				resultValues.add(StateDescriptionRejected);
				resultValues.add(null);
				resultValues.add(null);
				resultValues.add(res.getDrawable(R.drawable.tristate_none));
			}
			else
			//Zadanie wymagające decyzji (nowe)
			{
				// Any flag other than Accepted or Rejected is treated as new and awaiting a
				// decision.
				resultValues.add(StateDescriptionNew);
				resultValues.add(null);
				resultValues.add(null);
				resultValues.add(res.getDrawable(R.drawable.tristate_unknow));
			}
			
			resultValues.add(task.getOutcome());
			resultValues.add(task.getContent());
			resultValues.add(task.getDatePlannedStart());
			resultValues.add(task.getPlannedTimeInterval());
			resultValues.add(task.getDateResolvedStart());
			resultValues.add(task.getDateResolvedEnd());
			resultValues.add(task.getResolvedTimeInterval());
			resultValues.add(task.getDateActivityStart());
			resultValues.add(task.getDateActivityEnd());
			resultValues.add(task.getContext());
			
			// ActivityType is the task definition entity's numeric value followed directly by the
			// task's definition id, with no separator. For example, 12 and 7 give "127".
			StringBuilder activityTypeBuilder = new StringBuilder(EntityIdText);
			activityTypeBuilder.append(task.getDefinitionId());
			String activityType = activityTypeBuilder.toString();			
			resultValues.add(activityType);
			
			// The Task object itself goes in the last column, matching the Task column.
			resultValues.add(task);
			
			dataTable.loadDataRow(resultValues.toArray());
		}
		
		//Przygotowanie danych do zwrócenia
		IData data = new Data(dataTable);
		return data;
	}

}
