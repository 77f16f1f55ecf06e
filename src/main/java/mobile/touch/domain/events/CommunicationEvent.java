/*
 * Carries a Communication as an event payload, held in a public field.
 */
package mobile.touch.domain.events;

import mobile.touch.domain.entity.communication.Communication;

public class CommunicationEvent
{

    public Communication _communication;

    public CommunicationEvent(Communication communication)
    {
        this._communication = communication;
    }

}
