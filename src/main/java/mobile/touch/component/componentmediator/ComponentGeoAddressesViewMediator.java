/*
 * Connects a GeoAddressesView control to component attributes and entity data. setObject stores
 * the control, and getControl casts it back. setObjectProperty lets the base mediator handle an
 * attribute first and applies DefaultSortEnabled only when the base did not. refreshControl loads
 * the geo address definition elements for the entity's party role and passes them to the view.
 */
package mobile.touch.component.componentmediator;

import android.support.annotation.Nullable;

import zallatia.common.BooleanTools;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import mobile.touch.controls.address.geo.GeoAddressesView;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.AddressDefinitionElementCollection;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.party.AddressGeoDefinitionElementRepository;

import neon.core.component.Attribute;

public class ComponentGeoAddressesViewMediator extends ComponentBaseAddressesViewMediator
{
    @Override
    public void setObject(Object value)
    {
        // The cast throws ClassCastException for any other control type, so the shared field holds
        // only a GeoAddressesView when set here.
        this._control = (GeoAddressesView)value;
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws LibraryException
    {
        Attribute attribute = Attribute.getType(attributeId);

        // A true result means the base mediator consumed the attribute, so only attributes it left
        // unhandled reach the switch.
        if (!this.setControlProperty(attribute, value))
        {
            GeoAddressesView control = this.getControl();

            // A null value leaves the control's current setting unchanged.
            if (value != null)
            {
                switch (attribute)
                {
                    case DefaultSortEnabled:
                        control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    GeoAddressesView getControl()
    {
        return (GeoAddressesView)this._control;
    }

    @Override
    void refreshControl(@Nullable EntityData entityData) throws Exception
    {
        GeoAddressesView geoAddressesView = this.getControl();

        // With null entity data nothing is refreshed, and the view keeps its earlier party role
        // and elements.
        if (entityData != null)
        {
            PartyRole partyRole = super.findPartyRoleEntity(entityData);
            // The party role is set on the view before refresh, so the view already has it when
            // the elements arrive.
            geoAddressesView.setPartyRole(partyRole);
            Integer addresGeoDefinitionId = partyRole.getPartyRoleType().getAddressGeoDefinitionId();

            AddressGeoDefinitionElementRepository addressGeoDefinitionElementRepository =
                    (AddressGeoDefinitionElementRepository) RepositoryFactory.getInstance()
                            .getEntityRepository(EntityType.AddressGeoDefinitionElement.getValue());

            // The definition id comes from the party role's type, so each role type selects its
            // own set of geo address elements.
            AddressDefinitionElementCollection addressDefinitionElementCollection =
                    addressGeoDefinitionElementRepository.getAddressGeoDefinitionElements(addresGeoDefinitionId);

            geoAddressesView.refresh(addressDefinitionElementCollection);
        }
    }
}
