/*
 * Common contract for one geographic address field, whether it is a combo box or a text box. Such
 * a field can be cleared, bound to its definition element, and asked for its id and text pair.
 */
package mobile.touch.controls.address.geo;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.IControl;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.validation.IValidationInfoSupport;

import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;

interface GeoAddressElementView extends IControl, IControlExtensionSupport, IValidationInfoSupport
{

    void clearValue() throws Exception;

    AddressGeoDefinitionElement getAddressGeoDefinitionElement();

    void setAddressGeoDefinitionElement(@NonNull AddressGeoDefinitionElement addressGeoDefinitionElement);

    @NonNull
    Pair<Integer, String> getSelectedIdAndText();

}
