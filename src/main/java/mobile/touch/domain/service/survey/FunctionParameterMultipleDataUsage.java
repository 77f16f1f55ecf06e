/*
 * Maps integer codes to the ways several survey answers are reduced to one value. A static table
 * is built once from every constant, so getType can turn a stored code back into its constant.
 */
package mobile.touch.domain.service.survey;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FunctionParameterMultipleDataUsage
{
	Unknown(-1),
    LastAnswer(0),
    FirstAnswer(1),
    AverageAnswers(2),
    SumAnswers(3),
    MinAnswers(4),
    MaxAnswers(5);

    private int _value;

    private static final Map<Integer, FunctionParameterMultipleDataUsage> _lookup = new HashMap<Integer, FunctionParameterMultipleDataUsage>();

    static 
    {
        for(FunctionParameterMultipleDataUsage attr : EnumSet.allOf(FunctionParameterMultipleDataUsage.class)) 
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    FunctionParameterMultipleDataUsage(int value) 
    { 
    	_value = value; 
    }  

    public static FunctionParameterMultipleDataUsage getType(int value)
    {
    	FunctionParameterMultipleDataUsage result;
    	
    	result = _lookup.get(value);
    	
    	// The table holds Unknown under -1, so getType(-1) finds it directly; any unlisted code,
    	// such as 6, misses the table and falls back to Unknown here.
    	if (result == null)
    	{
    		result = FunctionParameterMultipleDataUsage.Unknown;
    	}
    	
    	return result; 
    }

    public int getValue() 
    { 
    	return _value; 
    }
}
