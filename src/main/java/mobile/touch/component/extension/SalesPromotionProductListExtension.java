/*
 * This adds an editability gate to the promoted product list handling, used only by the component
 * whose original id is 6597. For that component, a click or action-button click reaches the base
 * class only when the first selected row has IsEditable equal to 1. Otherwise both click types are
 * removed from the action list in place. Components with other ids, and the 6597 component with no
 * click type in the list or an empty selection, always go to the base class. The list control is
 * captured in afterInitialization, which has to run before beforeOnActionsDone.
 */
package mobile.touch.component.extension;

import zallatia.common.component.IComponent;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;
import java.util.ListIterator;

import neon.core.component.ObservableActionType;

public class SalesPromotionProductListExtension extends PromotedProductListExtension
{
    /**
     * True if the component is the promoted product list
     */
    private final boolean _promotedProductList;

    /**
     * Index of the IsEditable column
     */
    private int _isEditableColumnIndex = -1;

    private MultiRowList _control;

    public SalesPromotionProductListExtension(IComponent component)
    {
        super(component);

        // The component id is checked once, at construction, and stays fixed for the life of the
        // extension.
        this._promotedProductList = component.getOriginalId() == 6597;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> tList) throws Exception
    {
        boolean doAction = true;

        // Check only for promoted product list
        if (this._promotedProductList)
        {
            if (tList.contains(ObservableActionType.ActionButtonClick.getValue()) ||
                    tList.contains(ObservableActionType.Click.getValue()))
            {
                List<DataRow> selectedItems = this._control.getSelectedItems();

                // An empty selection leaves doAction true, so the base class still prepares the
                // data.
                if (!selectedItems.isEmpty())
                {
                    DataRow dataRow = selectedItems.get(0);

                    if (this._isEditableColumnIndex == -1)
                    {
                        // The column index is looked up on first use and cached in the field. This
                        // relies on later selected rows having the same column layout.
                        this._isEditableColumnIndex = dataRow.getColumnId("IsEditable");
                    }
                    Integer isEditable = dataRow.getValueAsInt(this._isEditableColumnIndex);

                    // Example: IsEditable 1 runs the base class. A value of 0 or null removes both
                    // click ids, so a list of Click and another id keeps only the other id.
                    if (isEditable != null && isEditable.equals(1))
                    {
                        doAction = true;
                    }
                    else
                    {
                        doAction = false;
                    }
                }
            }
        }

        if (doAction)
        {
            super.beforeOnActionsDone(tList);
        }
        else
        {
            ListIterator<Integer> listIterator = tList.listIterator();

            while (listIterator.hasNext())
            {
                Integer actionTypeId = listIterator.next();

                // Each Integer is unboxed for the comparison with the int values. Removal goes
                // through the ListIterator, so the caller's list is changed in place without
                // breaking the iteration.
                if ((actionTypeId == ObservableActionType.ActionButtonClick.getValue()) ||
                        (actionTypeId == ObservableActionType.Click.getValue()))
                {
                    listIterator.remove();
                }
            }
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {
        super.afterInitialization();

        // The cast expects the mediator's object to be a MultiRowList. This is the list whose
        // selection the gate above reads.
        this._control = (MultiRowList) this._component.getComponentObjectMediator().getObject();
    }
}
