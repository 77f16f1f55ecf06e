/*
 * Configures the visit buttons of a map point's details once its children exist. It reads a
 * period, a party role and a context user from the container component's static data. It counts
 * visits for that range through the communication repository. It then shows the add button, a
 * preview button with a count caption, or a preview button without text. The row count and caption
 * are written back into the same static data under the button properties entity.
 */
package mobile.touch.component.extension.nearbyclients;

import android.view.View;

import zallatia.common.Date;
import zallatia.common.TabletScaleInfoProvider;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.repository.communication.CommunicationRepository;

public class MapPointDetailsExtension extends BaseComponentCustomExtension
{
  public MapPointDetailsExtension(IComponent component)
  {
    super(component);
  }

  //region IComponentCustomExtension

  @Override
  public void afterInitialization()
      throws Exception
  {

  }

  @Override
  public void afterInitializeChildren()
      throws Exception
  {
    if(_component != null)
    {
      IContainer container = _component.getContainer();
      // Period, party role and user values all come from the container component's static data,
      // not from this component's own data.
      EntityData entityData = container.getContainerComponent().getStaticComponentData();
      Date startDate = (Date)entityData.getValue(EntityType.Period.getEntity(), "StartDate");
      Date endDate = (Date)entityData.getValue(EntityType.Period.getEntity(), "EndDate");
      Integer partyRoleId = (Integer)entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
      Integer contextUserId = (Integer)entityData.getValue(EntityType.AppUserDef.getEntity(), "Id");

      // A missing end date collapses the range to the start date; the start date is cloned, so
      // both ends hold equal but separate objects.
      if (endDate == null)
      {
        endDate = startDate.clone();
      }

      CommunicationRepository repository = new CommunicationRepository(null);
      // The count covers the start-to-end range for this party role and context user, and it
      // decides which of the three buttons is shown below.
      int visitsCount = repository.countVisitsForDates(startDate, endDate, partyRoleId, contextUserId);
      String caption = null;

      // The three buttons are looked up by fixed original-component ids and cast to their control
      // types, so these ids must match the container's layout.
      IComponent addVisitComponent = container.getOriginalComponent(66158);
      IComponent previewVisitComponent = container.getOriginalComponent(66979);
      IComponent previewVisitWithoutTextComponent = container.getOriginalComponent(126532);

      ImageButton addVisitButton = (ImageButton)addVisitComponent.getComponentObjectMediator().getObject();
      Button previewVisitButton = (Button)previewVisitComponent.getComponentObjectMediator().getObject();
      ImageButton previewVisitWithoutTextButton = (ImageButton)previewVisitWithoutTextComponent.getComponentObjectMediator().getObject();

      // Both preview buttons start hidden and the add button keeps its current visibility; the
      // branches below only reveal one preview and hide add.
      previewVisitButton.setCompoundDrawablePadding(0);
      previewVisitButton.setPadding(30, 0 ,0 ,0);
      previewVisitButton.setVisibility(View.GONE);
      previewVisitWithoutTextButton.setVisibility(View.GONE);
      boolean isTablet = TabletScaleInfoProvider.getInstance().isTablet();

      // Example: 3 visits gives caption "(3)", shows the text preview button with wider padding on
      // tablets, and hides the add button.
      if(visitsCount > 1)
      {
        caption = String.format("(%d)", visitsCount);
        if(isTablet)
        {
          previewVisitButton.setPadding(120, 0 ,60 ,0);
        }
        previewVisitButton.setVisibility(View.VISIBLE);
        addVisitButton.setVisibility(View.GONE);
      }
      // Exactly one visit shows the image-only preview and leaves the caption null.
      if(visitsCount == 1)
      {
        previewVisitWithoutTextButton.setVisibility(View.VISIBLE);
        addVisitButton.setVisibility(View.GONE);
      }
      // With no visits the add button stays, and the row count is stored as 1 instead of 0.
      if(visitsCount == 0)
      {
        visitsCount = 1;
      }

      Entity buttonProperties = EntityType.ButtonProperties.getEntity();
      entityData.setValue(buttonProperties, "RowsCountAfterClicked", visitsCount);
      entityData.setValue(buttonProperties, "ButtonText", caption);
    }
  }

  @Override
  public void afterObjectPropertiesSet()
      throws Exception
  {

  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionsIdList)
      throws Exception
  {

  }

  @Override
  public boolean isReplaceAction(int actionId)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData actionEntityData, int actionTypeId)
  {

  }

  @Override
  public void beforeAction(EntityData staticEntityData, Action action)
      throws Exception
  {

  }

  @Override
  public void afterAction(EntityData newData, int actionId)
      throws Exception
  {

  }

  @Override
  public EntityData afterProcessComponentData(Action action, EntityData actionEntityData)
      throws Exception
  {
    return null;
  }

  //endregion
}
