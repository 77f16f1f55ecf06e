/*
 * Contract for one address row: its address, position index and enabled state.
 */
package mobile.touch.controls.address;

import mobile.touch.domain.entity.party.Address;

public interface IAddressItemView
{
    Address getAddress();

    Integer getIndex();

    void setIndex(Integer index);

    void setEnabled(boolean enabled);
}
