package mobile.touch.domain.entity.communication;
import zallatia.controls.calendar.items.ICalendarEvent;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

/**
 * Declares no members, so the base class or interface defaults satisfy all three interfaces.
 */
public class Communication extends AttributeSupportBaseEntityElement implements ISignatureSupport, 
IAddressCollectionSupport, ICalendarEvent
{
}
