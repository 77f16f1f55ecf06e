/*
 * Keeps one process-wide, lazily created cache of parameter definition levels, keyed by level id.
 * initialize must run first: it loads every row through ParameterDefinitionLevelRepository and
 * replaces the map, and until then getParameterDefinitionLevel returns null for any id. clearCache
 * empties the current map but does not reload it.
 */
package mobile.touch.repository.appparameter;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.entity.appparameter.ParameterDefinitionLevel;

public class ParameterDefinitionLevelProvider 
{
	private volatile static ParameterDefinitionLevelProvider _instance = null;
	/*
	 * Pamięć podręczna definicji poziomów, kluczem jest identyfikator poziomu.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, ParameterDefinitionLevel> _parametersDefinitionLevels = 
			new HashMap<Integer, ParameterDefinitionLevel>();

	public static ParameterDefinitionLevelProvider getInstance()
	{
		// The outer check skips locking once the instance exists. The inner check, made under the
		// class lock, stops two threads that both saw null from each creating an instance. Because
		// the field is volatile, other threads see the fully built instance.
		if (_instance == null)
		{
			synchronized (ParameterDefinitionLevelProvider.class)
			{
				if (_instance == null)
					_instance = new ParameterDefinitionLevelProvider();
			}
		}

		return _instance;
	}
	
	public void clearCache() 
	{
		_parametersDefinitionLevels.clear();
	}
	
	public ParameterDefinitionLevel getParameterDefinitionLevel(Integer parameterDefinitionLevel) 
	{
		ParameterDefinitionLevel result;
		result = _parametersDefinitionLevels.get(parameterDefinitionLevel);
		return result;
	}
	
	public void initialize() throws Exception
	{
		ParameterDefinitionLevelRepository parameterDefinitionLevelRepository = new ParameterDefinitionLevelRepository();
		// The repository builds a new map, so the field is replaced rather than refilled.
		_parametersDefinitionLevels = parameterDefinitionLevelRepository.getAllParameterDefinitionLevels();
	}
}
