/*
 * Builds a single-row detail view of a task for display. getData takes the Task out of the
 * request's entity data, turns each of its fields into a display value and loads them into a
 * one-row DataTable whose columns come from createColumns. Null dates and texts become empty
 * strings, and null activity bounds become a translated no-restrictions text. The nullable
 * in-business-hours flag becomes one of three translated words, and each of three all-day flags
 * picks one of two format codes. Values and columns are matched only by position, so the value
 * list and the column list must stay in the same order.
 */
package mobile.touch.repository.task;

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
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.task.Task;

import neon.core.repository.GenericDataDbRepository;

public class TaskDetailsRepository
    extends GenericDataDbRepository
{
  /**
   * Format codes for the three format columns: dateFotmat is chosen when the matching all-day flag
   * is true, and dateTimeFormat otherwise, including when the flag is null.
   */
  private static final String             dateFotmat                            = "DS";
  private static final String             dateTimeFormat                        = "DT";
  /**
   * The user-message texts are looked up through the Dictionary once, when the class is
   * initialized, and every later call reuses them.
   */
  private static final String             NoMessage                             =
                                                                                Dictionary.getInstance().translate(
                                                                                    "1fe85c63-153b-4ad4-a424-8773f4d3c2b4",
                                                                                    "Nie",
                                                                                    ContextType.UserMessage);
  private static final String             NoRestrictionMessage              =
                                                                                Dictionary.getInstance().translate(
                                                                                    "8c45790e-d324-4b4c-a4a3-5a46ec562f85",
                                                                                    "brak ograniczeń",
                                                                                    ContextType.UserMessage);
  private static final String             NotApplicableMessage              =
                                                                            Dictionary.getInstance().translate(
                                                                                "6642e26e-8797-48a9-a679-0fd552794b2c",
                                                                                "Nie dotyczy",
                                                                                ContextType.UserMessage);
  private static final String             YesMessage                            =
                                                                                Dictionary.getInstance().translate(
                                                                                    "5f4124dc-eca1-4587-9c8d-a6bbcf974fdd",
                                                                                    "Tak",
                                                                                    ContextType.UserMessage);

  public TaskDetailsRepository(RepositoryIdentity repositoryIdentity)
  {
    super(repositoryIdentity);
  }

  /**
   * The sort and filter managers are never read. When the call returns, the result holds one row
   * describing the first Task found in entityData.
   */
  @Override
  public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
      FilterManager filterManager) throws Exception
  {
    Entity entity = EntityType.Task.getEntity();

    Task task = (Task) entityData.getFirstElement(entity);

    // Without a Task element there is nothing to describe, so the call fails with a translated
    // error instead of returning an empty table.
    if (task == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b",
          "Nie odnaleziono encji Communication w żądanych danych", ContextType.Error));
    }

    DataTable detailsTable = new DataTable();
    DataColumnCollection columns = this.createColumns();
    
    // Values are appended in exactly the order of the columns built by createColumns. Adding,
    // removing or reordering an entry here without the same change there shifts every later value
    // into the wrong column.
    List<Object> elementList = new ArrayList<Object>();

    // Missing planned and resolved values and missing texts become empty strings, so these cells
    // are blank rather than null.
    elementList.add(task.getDatePlannedStart() != null ? task.getDatePlannedStart() : "");
    elementList.add(task.getDatePlannedEnd() != null ? task.getDatePlannedEnd() : "");
    elementList.add(task.getPlannedTimeInterval() != null ? task.getPlannedTimeInterval() : "");
    elementList.add(task.getDateResolvedStart() != null ? task.getDateResolvedStart() : "");
    elementList.add(task.getDateResolvedEnd() != null ? task.getDateResolvedEnd() : "");
    elementList.add(task.getResolvedTimeInterval() != null ? task.getResolvedTimeInterval() : "");
    // An unset activity start or end is shown as the translated no-restrictions text rather than
    // left blank.
    elementList.add( task.getDateActivityStart() != null ? task.getDateActivityStart() : NoRestrictionMessage );
    elementList.add(task.getDateActivityEnd() != null ? task.getDateActivityEnd() : NoRestrictionMessage);
    elementList.add(task.getContent() != null ? task.getContent() : "");
    elementList.add(task.getOutcome() != null ? task.getOutcome() : "");
    
    // The context text comes from ActionContextRepository, keyed by the task's entity type value
    // and id. It is added as returned, with no substitute for a missing value.
    ActionContextRepository actionContextRepository = new ActionContextRepository(null);
    String context = actionContextRepository.getContext(EntityType.Task.getValue(), task.getId()); 
    
    elementList.add(context);
    
    // The nullable flag is mapped three ways: null gives the not-applicable text, true gives the
    // yes text and false gives the no text.
    Boolean taskInBusinessHours = task.getInBusinessHours();
    String inBusinessHours = null;
    if (taskInBusinessHours == null)
    {
      inBusinessHours = NotApplicableMessage;      
    }
    else if (taskInBusinessHours)
    {
      inBusinessHours = YesMessage;
    }
    else
    {
      inBusinessHours = NoMessage;
    } 

    elementList.add( inBusinessHours );
    // Each of the three all-day flags counts as false when null. For example, a null plannedAllDay
    // puts dateTimeFormat in the DateFormat column, while true puts dateFotmat there.
    Boolean plannedAllDay = task.getPlannedAllDay();
    if ( plannedAllDay != null && plannedAllDay )
    {
      elementList.add( dateFotmat );
    }
    else
    {
      elementList.add( dateTimeFormat );
    }    

    Boolean activityAllDay = task.getActivityAllDay();
    if ( activityAllDay != null && activityAllDay )
    {
      elementList.add( dateFotmat );
    }
    else
    {
      elementList.add( dateTimeFormat );
    }    
    
    Boolean resolvedAllDay = task.getResolvedAllDay();
    if ( resolvedAllDay != null && resolvedAllDay )
    {
      elementList.add( dateFotmat );
    }
    else
    {
      elementList.add( dateTimeFormat );
    }

    // Columns are loaded first. The list is then turned into an array whose fifteen values line up
    // by position with the fifteen columns.
    detailsTable.loadColumns(columns);
    Object[] elementArray = elementList.toArray();

    detailsTable.loadDataRow(elementArray);

    IData data = new Data(detailsTable);

    return data;
  }

  /**
   * This overload passes null sort and filter managers, which the four-argument version ignores
   * anyway.
   */
  @Override
  public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
      throws Exception
  {
    return this.getData(clientRequestInfo, entityData, null, null);
  }

  /**
   * Creates the fifteen columns in the same order in which getData fills its value list. The
   * returned table carries these names.
   */
  private DataColumnCollection createColumns()
  {
    DataColumnCollection columns =
        new DataColumnCollection();

    DataColumn datePlannedStart = new DataColumn("DatePlannedStart");
    {
      columns.add(datePlannedStart);
    }

    DataColumn datePlannedEnd = new DataColumn("DatePlannedEnd");
    {
      columns.add(datePlannedEnd);
    }

    DataColumn plannedTimeInterval =
        new DataColumn("PlannedTimeInterval");
    {
      columns.add(plannedTimeInterval);
    }

    DataColumn dateResolvedStart =
        new DataColumn("DateResolvedStart");
    {
      columns.add(dateResolvedStart);
    }

    DataColumn dateResolvedEnd =
        new DataColumn("DateResolvedEnd");
    {
      columns.add(dateResolvedEnd);
    }

    DataColumn resolvedTimeInterval =
        new DataColumn("ResolvedTimeInterval");
    {
      columns.add(resolvedTimeInterval);
    }

    DataColumn dateActivityStart =
        new DataColumn("DateActivityStart");
    {
      columns.add(dateActivityStart);
    }

    DataColumn dateActivityEnd =
        new DataColumn("DateActivityEnd");
    {
      columns.add(dateActivityEnd);
    }

    DataColumn content =
        new DataColumn("Content");
    {
      columns.add(content);
    }

    DataColumn outcome =
        new DataColumn("Outcome");
    {
      columns.add(outcome);
    }
    
    DataColumn context =
        new DataColumn("Context");
    {
      columns.add(context);
    }
    
    DataColumn inBusinessHours =
        new DataColumn("InBusinessHours");
    {
      columns.add(inBusinessHours);
    }
    
    // The three format columns match, in this order, the planned, activity and resolved all-day
    // flags read in getData.
    DataColumn dateFormat =
        new DataColumn("DateFormat");
    {
      columns.add(dateFormat);
    }

    DataColumn activityDateFormat =
        new DataColumn("ActivityDateFormat");
    {
      columns.add(activityDateFormat);
    }

    DataColumn resolvedDateFormat =
        new DataColumn("ResolvedDateFormat");
    {
      columns.add(resolvedDateFormat);
    }
    return columns;
  }
}
