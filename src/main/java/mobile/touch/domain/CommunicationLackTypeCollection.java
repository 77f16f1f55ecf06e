/*
 * Keeps a static id-to-name table of communication lack types, which initialize fills from
 * CommunicationLackTypeLoadRepository; a lookup before initialize throws NullPointerException.
 */
package mobile.touch.domain;

import java.util.Map;

import mobile.touch.repository.CommunicationLackTypeLoadRepository;

public class CommunicationLackTypeCollection
{
    private static Map<Integer, String> _communicationLackTypes;

    public static String getCommunicationLackTypeName(int communicationLackTypeId)
    {
        return _communicationLackTypes.get(communicationLackTypeId);
    }

    public static void initialize() throws Exception
    {
        if (CommunicationLackTypeCollection._communicationLackTypes != null)
        {
            // The previous map is emptied before loading, so if load throws, later lookups find
            // nothing.
            CommunicationLackTypeCollection._communicationLackTypes.clear();
        }

        CommunicationLackTypeLoadRepository communicationLackTypeLoadRepository = new CommunicationLackTypeLoadRepository();
        CommunicationLackTypeCollection._communicationLackTypes = communicationLackTypeLoadRepository.load(null);
    }
}
