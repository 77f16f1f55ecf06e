/*
 * Maps numeric content type codes to enum constants and back; getType looks a code up in a map
 * filled once when the enum class loads, so getType(7) returns OfferPresentation.
 */
package mobile.touch.domain.entity.communication;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SupportedCommunicationContentType
{
    Document (1),
    CRMTask(2),
    Survey(3),
    ConsumerPromotions(4),
    CommunicationGoal(5),
    /**
     * The codes are not contiguous: 6 has no constant, so getType(6) returns null, as does any
     * other unknown code.
     */
    OfferPresentation(7),
    SurveyCatalog(8),
    DocumentWorkflow(9),
    OfferPresentationCatalog(10);

    private int _value;
    private static final Map<Integer,SupportedCommunicationContentType> _lookup = new HashMap<Integer,SupportedCommunicationContentType>();

    /**
     * Runs after every constant has been constructed, so each getValue is already set; if two
     * constants shared a code, the later one would replace the earlier in the map.
     */
    static
    {
        for(SupportedCommunicationContentType supportedCommunicationContentType : EnumSet.allOf(SupportedCommunicationContentType.class))
            _lookup.put(supportedCommunicationContentType.getValue(), supportedCommunicationContentType);
    }

    SupportedCommunicationContentType(int value)
    {
        _value = value;
    }

    public static SupportedCommunicationContentType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
