/*
 * Maps the numeric codes 1 to 3 to the ways a survey element can be saved; getType turns a code
 * back into a constant through a map filled once when the enum class loads.
 */
package mobile.touch.domain.entity.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SurveyElementSaveMode
{
    Save(1),
    DontSave(2),
    SaveIfVisible(3);
    
    private static final Map<Integer, SurveyElementSaveMode> _lookup = new HashMap<Integer, SurveyElementSaveMode>();
    private int _value;
    
    static 
    {
        for(SurveyElementSaveMode attr : EnumSet.allOf(SurveyElementSaveMode.class))
        {
             _lookup.put(attr.getValue(), attr);
        }
     }    

    SurveyElementSaveMode(int value)
    {
        _value = value;
    }
    
    public static SurveyElementSaveMode getType(int value)
    {
        // Returns null for any code other than 1, 2 or 3.
        return _lookup.get(value);
    }

    //Gets & Sets ==============================================================
    public int getValue()
    {
        return _value;
    }
}
