/*
 * Links the party and employee combo boxes of a task creator, found in the container by their
 * original component ids. A selection change in either box runs a Refresh action on the other box.
 * A shared _refreshLevel counter limits how far these mutual refreshes can cascade. The Task taken
 * from the container's static data at construction can block refreshes triggered by the employee
 * box when it is rejected.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.task.Task;

import neon.core.component.ObservableActionType;

public class CRMTaskCreatorEmployeeListExtension extends BaseComponentCustomExtension
{
  /**
   * Original component ids used to find the employee and party combo boxes in the container.
   */
  private static final int EmployeeOriginalComponentId = 1374;
  private static final int PartyOriginalComponentId = 2882;
  private static final Entity TasktEntity = new Entity(EntityType.Task.getValue());

  private ComboBox _employeeChoiceComboBox;
  private ComponentObjectMediator _employeeMediator;
  private ComboBox _partyChoiceComboBox;
  private ComponentObjectMediator _partyMediator;
  private boolean _extensionInitialized = false;
  /**
   * Refresh budget shared by both handlers. A handler refreshes only while the value is above
   * zero, lowers it by 1 or 2 around its refresh, and restores it afterwards.
   */
  private int _refreshLevel = 2;
  private Task _task;

  public CRMTaskCreatorEmployeeListExtension(IComponent component)
  {
    super(component);
    try
    {
      // If this lookup throws LibraryException, the error is reported and _task stays null.
      // handleEmployeeSelected treats a null task as not rejected.
      EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
      _task = (Task) componentData.getFirstElement(TasktEntity);
    }
    catch (LibraryException exception)
    {
      ExceptionHandler.handleException(exception);
    }
  }

  @Override
  public void afterAction(EntityData entityData, int actionId)
    throws Exception
  {
  }

  @Override
  public void afterInitialization() throws Exception
  {
    // The flag is set before wiring, so listeners are attached at most once even if
    // afterInitialization runs again.
    if (_component != null && !_extensionInitialized)
    {
      _extensionInitialized = true;
      IContainer container = _component.getContainer();      

      _partyMediator = container.getOriginalComponent(PartyOriginalComponentId).getComponentObjectMediator();
      _partyChoiceComboBox = (ComboBox) _partyMediator.getObject();

      if (_partyChoiceComboBox != null)
      {
        // Both boxes get the same setup: background refresh turned off and a listener that
        // refreshes the other box.
        _partyChoiceComboBox.getManager().setRefreshInBackground(false);
        _partyChoiceComboBox.addOnSelectedChanged(_partySelectedChanged);
      }

      _employeeMediator = container.getOriginalComponent(EmployeeOriginalComponentId)
          .getComponentObjectMediator();
      _employeeChoiceComboBox = (ComboBox) _employeeMediator.getObject();

      if (_employeeChoiceComboBox != null)
      {
        _employeeChoiceComboBox.getManager().setRefreshInBackground(false);
        _employeeChoiceComboBox.addOnSelectedChanged(_employeeSelectedChanged);
      }
    }
  }

  @Override
  public void afterInitializeChildren() throws Exception
  {
  }

  @Override
  public void afterObjectPropertiesSet() throws Exception
  {  
  }

  @Override
  public EntityData afterProcessComponentData(Action action,
                                              EntityData componentData) throws Exception
  {
    return null;
  }

  @Override
  public void beforeAction(EntityData entityData,
                           Action action) throws Exception
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeList)
    throws Exception
  {
  }

  @Override
  public boolean isReplaceAction(int action)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData entityData, int actionId)
  {
  }

  /**
   * Field initializers run before the constructor body, so both listeners exist by the time
   * afterInitialization attaches them.
   */
  private OnSelectedChanged _partySelectedChanged = new OnSelectedChanged()
  {
    @Override
    public void selectedChanged() throws Exception
    {
      handlePartySelected();
    }
  };

  private OnSelectedChanged _employeeSelectedChanged = new OnSelectedChanged()
  {
    @Override
    public void selectedChanged() throws Exception
    {
      handleEmployeeSelected();
    }
  };

  /**
   * Example starting at 2: an employee change with a selection lowers the level to 1 and refreshes
   * the party box. If that fires handlePartySelected, it sees 1, lowers the level to 0 and
   * refreshes the employee box, whose handler then sees 0 and stops. If the employee box has no
   * selection and exactly one row, the step is 2, so the nested party handler sees 0 and does not
   * bounce back.
   */
  protected void handleEmployeeSelected() throws Exception
  {
    if (_refreshLevel > 0 && (_task == null || _task.isRejected() == false))
    {
      IDataSource dataSource = _employeeChoiceComboBox.getManager().getDataSource();
      boolean onlyOne = dataSource != null ? dataSource.getCount() == 1 : false;
      boolean stopRefresh = _employeeChoiceComboBox.getSelectedObject() == null && onlyOne;
      int refreshStep = stopRefresh ? 2 : 1;
      _refreshLevel -= refreshStep;
      _partyMediator.getComponent().executeAction(
        ObservableActionType.Refresh.getValue());
      // The step is added back after the refresh returns, so the next user change starts again
      // from the full budget.
      _refreshLevel += refreshStep;
    }
  }

  /**
   * Mirrors handleEmployeeSelected with the roles swapped, but without the rejected-task check.
   */
  protected void handlePartySelected() throws Exception
  {
    if (_refreshLevel > 0)
    {
      IDataSource dataSource = _partyChoiceComboBox.getManager().getDataSource();
      boolean onlyOne = dataSource != null ? dataSource.getCount() == 1 : false;
      boolean stopRefresh = _partyChoiceComboBox.getSelectedObject() == null && onlyOne;
      int refreshStep = stopRefresh ? 2 : 1;
      _refreshLevel -= refreshStep;
      _employeeMediator.getComponent().executeAction(
        ObservableActionType.Refresh.getValue());
      _refreshLevel += refreshStep;
    }
  }
}
