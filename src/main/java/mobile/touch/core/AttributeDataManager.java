/*
 * A process-wide, lazily created cache of AttributeData keyed by attribute id, filled from
 * AttributeLoadRepository when initialize is called. Lookups return null until initialize has
 * loaded the data. clear removes all entries.
 */
package mobile.touch.core;

import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.repository.business.AttributeLoadRepository;

public class AttributeDataManager
{
    //Fields
    private static volatile AttributeDataManager _instance;
    private final Map<Integer, AttributeData> _attributesCollection;

    //Constructor
    private AttributeDataManager()
    {
        // LinkedHashMap keeps the entries in the order the repository returned them.
        _attributesCollection = new LinkedHashMap<>();
    }

    //Public methods
    public static AttributeDataManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (AttributeDataManager.class)
            {
                if (_instance == null)
                {
                    _instance = new AttributeDataManager();
                }
            }
        }

        return _instance;
    }

    public void clear()
    {
        _attributesCollection.clear();
    }

    public AttributeData getAttributeData(int attributeId)
    {
        // The int id is boxed for the lookup, and an unknown id returns null.
        AttributeData attributeData =  _attributesCollection.get(attributeId);

        return attributeData;
    }

    public void initialize()
            throws Exception
    {
        AttributeLoadRepository attributeLoadRepository = new AttributeLoadRepository();

        Map<Integer, AttributeData> attributesRawData = attributeLoadRepository.load(null);

        // Merges into the current contents without clearing first, so a reload keeps ids missing
        // from the new data unless clear is called beforehand.
        _attributesCollection.putAll(attributesRawData);
    }
}
