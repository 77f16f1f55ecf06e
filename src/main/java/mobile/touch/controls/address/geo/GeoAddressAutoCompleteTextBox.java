/*
 * Lets a user pick or type one geographic address element in an editable combo box and tells a
 * single GeoAddresssElementViewChanged listener when its value has actually changed. A
 * _valueChanged flag is raised by typing, item clicks, or a setSelectedValue call with a different
 * value, and cleared on gaining focus or after the listener runs. Notifications go through
 * invokeValueChanged, which publishes the SelectedValue, SelectedText and ContextText properties
 * before calling the listener; they fire on losing focus, on Enter, and after selections.
 * _disableInvoke mutes notification while the base class handles a selection, so exactly one
 * follows it.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.controls.combobox.ComboEditBox;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;

public class GeoAddressAutoCompleteTextBox
    extends ComboEditBox
    implements GeoAddressElementView
{
    /**
     * True only while a base-class selection call runs; invokeSelectedChangedCollection then skips
     * notification.
     */
    private boolean _disableInvoke;

    /**
     * Dirty flag: raised by edits and new selections, cleared on focus gain and after a successful
     * notification.
     */
    private boolean _valueChanged;
    private GeoAddresssElementViewChanged _geoAddresssElementViewChanged;

    private AddressGeoDefinitionElement _addressGeoDefinitionElement;

    public GeoAddressAutoCompleteTextBox(Context context)
    {
        super(context);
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
        // The cast relies on the combo's values being Integer ids.
        Integer selectedId = (Integer) getSelectedValue();
        String textValue = getTextValue();

        return Pair.create(selectedId, textValue);
    }

    @Override
    public Object getSelectedValue()
    {
        // With nothing selected, falls back to the first initial selected value, which
        // setSelectedValue fills when the value is not among the data source's selected rows.
        Object result = super.getSelectedValue();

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
    public void setSelectedValue(Integer value)
            throws Exception
    {
        // Only ever raises the flag, so an earlier pending edit is kept; setting the value already
        // shown leaves a clean flag clean, and the later invokeSelectedChangedCollection then
        // calls no listener.
        if (!_valueChanged)
        {
            _valueChanged = !Binding.objectsEqual(value, getSelectedValue());
        }

        // Muting keeps the base call from notifying before the initial-value bookkeeping below is
        // done.
        _disableInvoke = true;
        super.setSelectedValue(value);
        _disableInvoke = false;

        List<DataRow> selectedItems = getManager().getDataSource().getSelectedItems();

        // We make changes in our own 'InitialSelectedValue', so that it may be used in getSelectedValue
        if (selectedItems.isEmpty() && value != null)
        {
            List<Object> initialSelectedValue = getManager().getInitialSelectedValue();
            initialSelectedValue.clear();
            initialSelectedValue.add(value);
        }

        // One notification after the value is recorded, sent only if the flag is set.
        invokeSelectedChangedCollection();
    }

    @Override
    public void invokeSelectedChangedCollection()
            throws Exception
    {
        super.invokeSelectedChangedCollection();

        if (!_disableInvoke)
        {
            invokeValueChanged();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = super.onKeyUp(keyCode, event);

        // Enter counts only when the base class handled the key; pending changes are then sent and
        // the drop-down closes.
        if (result)
        {
            if (keyCode == KeyEvent.KEYCODE_ENTER)
            {
                invokeValueChanged();
                dismissDropDown();
            }
        }

        return result;
    }

    public void setGeoAddresssElementViewChanged(GeoAddresssElementViewChanged geoAddresssElementViewChanged)
    {
        _geoAddresssElementViewChanged = geoAddresssElementViewChanged;
    }

    /**
     * When text is present but no id is selected, looks up a row by its display text and publishes
     * that row's id and text; the listener is not called and _valueChanged is left as it was.
     */
    public void setIdByTextValue()
    {
        Pair<Integer,String> value = getSelectedIdAndText();

        // We have to search for Id by Text
        if (!TextUtils.isEmpty(value.second) && value.first == null)
        {
            IDataSource dataSource = getManager().getDataSource();
            DataRow dataRow = dataSource.getRowByValue(value.second, getManager().getDisplayValueMapping());

            if (dataRow != null)
            {
                Integer selectedId = dataRow.getValueAsInt(getManager().getValueMapping());
                String selectedText = dataRow.getValueAsString(getManager().getDisplayValueMapping());

                onPropertyChange("SelectedValue", selectedId);
                onPropertyChange("SelectedText", selectedText);
                onPropertyChange("ContextText", selectedText);
            }
        }
    }

    @Override
    protected void handleItemClick(long id)
            throws Exception
    {
        _disableInvoke = true;
        super.handleItemClick(id);
        _disableInvoke = false;
        // An item click always counts as a change, even when the same item is picked again.
        if (!_valueChanged)
        {
            _valueChanged = true;
        }
        invokeSelectedChangedCollection();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus sends any pending change; gaining focus starts a clean edit with the flag
        // lowered.
        if (!focused)
        {
            invokeValueChanged();
        }
        else
        {
            _valueChanged = false;
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        // Every text change marks the value dirty before the base class handles it.
        if (!_valueChanged)
        {
            _valueChanged = true;
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    private void invokeValueChanged()
    {
        // Does nothing without a listener or a pending change; the flag is lowered only after the
        // listener returns, so an exception leaves it raised and the next trigger tries again.
        if (_geoAddresssElementViewChanged != null && _valueChanged)
        {
            try
            {
                Pair<Integer, String> value = getSelectedIdAndText();
                onPropertyChange("SelectedValue", value.first);
                onPropertyChange("SelectedText", value.second);
                onPropertyChange("ContextText", value.second);
                _geoAddresssElementViewChanged.changed(this);
                _valueChanged = false;
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }
}
