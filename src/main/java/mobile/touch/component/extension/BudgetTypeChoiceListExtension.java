/*
 * Supports a budget-type choice list shown in a container window. On the first afterInitialization
 * it takes the Document from the container's static data. It then installs cancel and back
 * handlers that close the window and call the document's cancelCreatorAfterCancelBudgetTypeChoice.
 * On a Click action it copies the BudgetUseDefinitionId of the first selected row into the
 * Document carried by the action's component data.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.IContainerWindow;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.core.activity.ContainerDialogActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class BudgetTypeChoiceListExtension extends BaseComponentCustomExtension
{

  /**
   * Column of the selected list row that holds the chosen budget use definition id.
   */
  private static final String SelectedBudgetUseDefinitionMapping = "BudgetUseDefinitionId";
  private static final Entity DocumentEntity = EntityType.Document.getEntity();

  private Document _document;
  /**
   * Ensures the window handlers are installed only once.
   */
  private boolean _isInitialized;

  public BudgetTypeChoiceListExtension(IComponent component)
  {
    super(component);
  }

  @Override
  public void afterAction(EntityData data, int actionId) throws Exception
  {
  }

  @Override
  public void afterInitialization() throws Exception
  {
    if (!_isInitialized)
    {
      if (_component != null)
      {
        IContainer container = _component.getContainer();

        EntityData entityData = container.getContainerComponent().getStaticComponentData();

        // This may be null, so every handler checks it before cancelling.
        _document = (Document)entityData.getFirstElement(DocumentEntity);

        final IContainerWindow containerWindow = container.getContainerWindow();

        // Dialog windows get both a cancel-button listener and a back handler. Any other window is
        // cast to ContainerActivity and gets only a back handler.
        if (containerWindow instanceof ContainerDialogActivity)
        {
          ((ContainerDialogActivity) containerWindow).setCancelButtonListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              if (_document != null)
              {
                try
                {
                  _document.cancelCreatorAfterCancelBudgetTypeChoice();
                }
                catch (Exception exception)
                {
                  // onClick cannot throw checked exceptions, so failures from the cancel call are
                  // passed to ExceptionHandler.
                  ExceptionHandler.handleException(exception);
                }
              }
            }
          });

          ((ContainerDialogActivity) containerWindow).setOnBackButtonPressed(new OnBackButtonPressed()
          {
            @Override
            public boolean pressed() throws Exception
            {
              ((ContainerDialogActivity) containerWindow).finish();
              // The window is finished before the document cancels its creator. Returning true
              // reports the back press as handled.
              if (_document != null)
              {
                _document.cancelCreatorAfterCancelBudgetTypeChoice();
              }
              return true;
            }
          });
        }
        else
        {
          ((ContainerActivity)containerWindow).setOnBackButtonPressed(new OnBackButtonPressed()
          {
            @Override
            public boolean pressed() throws Exception
            {
              ((ContainerActivity)containerWindow).finish();
              if (_document != null)
              {
                _document.cancelCreatorAfterCancelBudgetTypeChoice();
              }
              return true;
            }
          });
        }
      }

      // This is set even when _component is null, so initialization is never retried.
      _isInitialized = true;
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
  public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
  {
    // Only Click actions modify the data. componentData is returned as given in every case.
    if (action.getActionTypeId() == ActionType.Click.getValue())
    {
      Entity documentEntity = EntityType.Document.getEntity();

      // The document updated here comes from the action's component data, not from the _document
      // field.
      Document document = (Document) componentData.getFirstElement(documentEntity);

      ComponentMultiRowListMediator listMediator =
          (ComponentMultiRowListMediator) _component.getComponentObjectMediator();
      MultiRowList multiRowList = listMediator.getControl();

      List<DataRow> selectedRows = multiRowList.getSelectedItems();

      // The first selected row supplies the id.
      Integer selectedBudgetUseDefinitionId = selectedRows.get(0).getValueAsInt(SelectedBudgetUseDefinitionMapping);

      document.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
    }

    return componentData;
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
  public boolean isReplaceAction(int actionId)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData data, int actionId)
  {
  }
}
