/*
 * Shows an inventory value in a label. afterInitialization takes the Label control from the
 * component. After each AssignValueTo action, afterAction reads the party id and inventory type id
 * from the assigned data, asks InventoryRepository for the value, and writes it formatted into the
 * label.
 */
package mobile.touch.component.extension;

import zallatia.common.ValueFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.Label;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.document.inventory.InventoryRepository;

import neon.core.component.ActionType;

public class InventoryValueLabelExtension extends BaseComponentCustomExtension
{
    private Label _control;

    public InventoryValueLabelExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
        if (actionTypeId == ActionType.AssignValueTo.getValue())
        {
            Entity partyRole = EntityType.PartyRole.getEntity();
            // Both ids are passed to the repository as read, which may include null.
            Integer partyId = (Integer)entityData.getValue(partyRole, "PartyId");

            Entity inventoryType = EntityType.InventoryType.getEntity();
            Integer inventoryTypeId = (Integer)entityData.getValue(inventoryType, "InventoryTypeId");

            BigDecimal inventoryValue = InventoryRepository.getInventoryValue(inventoryTypeId, partyId);

            // A missing value is shown as zero rather than leaving the label's previous text.
            if (inventoryValue == null)
            {
                inventoryValue = BigDecimal.ZERO;
            }

            // The formatted text uses the format code "C" of ValueFormatter.
            String inventoryValueStr = ValueFormatter.formatBigDecimalValue(inventoryValue, "C");

            // The control is set in afterInitialization; an AssignValueTo before that computes the
            // value but shows nothing.
            if (_control != null)
            {
                _control.setText(inventoryValueStr);
            }
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
        _control = (Label)componentObjectMediator.getObject();

    }

    @Override
    public void afterInitializeChildren()
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
