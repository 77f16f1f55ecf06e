/*
 * Adapts a free-text box as one element of a geographic address form. It has no ids, so its id and
 * text pair always carries a null id, and clearing sets the text to null. Pressing Enter notifies
 * the registered change listener before the key goes to the base handling.
 */
package mobile.touch.controls.address.geo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.KeyEvent;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.textbox.TextBox;

import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;

public class GeoAddressTextBox extends TextBox implements GeoAddressElementView
{
    private AddressGeoDefinitionElement _addressGeoDefinitionElement;

    private GeoAddresssElementViewChanged _geoAddresssElementViewChanged;

    public GeoAddressTextBox(Context context)
    {
        super(context);
    }

    @Override
    public void clearValue() throws Exception
    {
        setText(null);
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
        String textValue = getTextValue();

        // The id is always null, so callers can rely only on the text.
        return Pair.create(null, textValue);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        /* Enter. */
        if (keyCode == KeyEvent.KEYCODE_ENTER)
        {
            if (_geoAddresssElementViewChanged != null)
            {
                // Listener errors go to the shared exception handler instead of escaping, so the
                // base key-up processing still runs.
                try
                {
                    _geoAddresssElementViewChanged.changed(this);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        // The base handling receives every key, Enter included.
        return super.onKeyUp(keyCode, event);
    }

    public void setGeoAddresssElementViewChanged(GeoAddresssElementViewChanged geoAddresssElementViewChanged)
    {
        _geoAddresssElementViewChanged = geoAddresssElementViewChanged;
    }
}
