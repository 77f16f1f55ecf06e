/*
 * Adapts a combo box as one element of a geographic address form, holding its definition element
 * and reporting the chosen id with its display text. A value set before the data source holds a
 * matching row is kept in the manager's initial-selected list. getSelectedValue returns that
 * pending value until a real selection exists, and clearValue empties both. After the base
 * selection-changed handling runs, the registered change listener, if any, is told which element
 * changed.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;

public class GeoAddressComboBox extends ComboBox implements GeoAddressElementView
{
    /**
     * Definition element this control edits; it stays null until the setter is called.
     */
    private AddressGeoDefinitionElement _addressGeoDefinitionElement;

    /**
     * Optional listener; while it is null, selection changes are not forwarded.
     */
    private GeoAddresssElementViewChanged _geoAddresssElementViewChanged;

    public GeoAddressComboBox(Context context) throws LibraryException
    {
        super(context);
    }

    /**
     * The manager's selection and any pending initial selected values are cleared.
     */
    @Override
    public void clearValue() throws Exception
    {
        _manager.clearSelection();
        getManager().getInitialSelectedValue().clear();
    }

    @Override
    public AddressGeoDefinitionElement getAddressGeoDefinitionElement()
    {
        return _addressGeoDefinitionElement;
    }

    @Override
    public void setAddressGeoDefinitionElement(@NonNull AddressGeoDefinitionElement addressGeoDefinitionElement)
    {
        _addressGeoDefinitionElement = addressGeoDefinitionElement;
    }

    @NonNull
    @Override
    public Pair<Integer, String> getSelectedIdAndText()
    {
        // The cast requires the selected or pending value to be an Integer or null; any other type
        // throws ClassCastException.
        Integer selectedId = (Integer)getSelectedValue();
        String textValue = getSelectedText();

        return Pair.create(selectedId, textValue);
    }

    @Override
    public Object getSelectedValue()
    {
        Object result = super.getSelectedValue();

        // A real selection wins. Otherwise the first pending initial value is returned, so after
        // setSelectedValue(7) with no row 7 loaded this still yields 7.
        if (result == null)
        {
            List<Object> initialSelectedValue = getManager().getInitialSelectedValue();

            if (!initialSelectedValue.isEmpty())
            {
                result = initialSelectedValue.get(0);
            }
        }

        return result;
    }

    @Override
    public void setSelectedValue(Integer value) throws Exception
    {
        super.setSelectedValue(value);

        List<DataRow> selectedItems = getManager().getDataSource().getSelectedItems();

        // When no row matched the value, it is kept as a pending initial value; repeated calls
        // replace it, so the latest one is reported.
        if (selectedItems.isEmpty() && value != null)
        {
            List<Object> initialSelectedValue = getManager().getInitialSelectedValue();
            initialSelectedValue.clear();
            initialSelectedValue.add(value);
        }
    }

    @Override
    public void invokeSelectedChangedCollection() throws Exception
    {
        // The listener is called only after the base handling has completed.
        super.invokeSelectedChangedCollection();

        if (_geoAddresssElementViewChanged != null)
        {
            _geoAddresssElementViewChanged.changed(this);
        }
    }

    public void setGeoAddresssElementViewChanged(GeoAddresssElementViewChanged geoAddresssElementViewChanged)
    {
        _geoAddresssElementViewChanged = geoAddresssElementViewChanged;
    }
}
