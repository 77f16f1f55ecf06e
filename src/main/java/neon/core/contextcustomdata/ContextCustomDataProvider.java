/*
 * Holds a static, process-wide cache of named string values, indexed first by entity id and then
 * by entity element id, and loaded from ContextCustomDataRepository. initialize must succeed
 * before getValue is called. Until then getValue throws a LibraryException with a translated
 * message instead of returning null.
 */
package neon.core.contextcustomdata;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.repository.ContextCustomDataRepository;

public class ContextCustomDataProvider
{
	/**
	 * This flag is false until a load completes, and it is reset at the start of every initialize
	 * call.
	 */
	private static boolean _initialized;
	private static Map<Integer, Map<Integer, List<ContextData>>> _collection;


	static
	{
		_collection = new HashMap<Integer, Map<Integer, List<ContextData>>>();
	}

	public static String getValue(int entityId, int entityElementId, String name) throws LibraryException
	{
		String result = null;
		
		if (!_initialized)
		{
			String message = Dictionary.getInstance().translate("e99ed3c2-ece2-40b7-b47f-ac17013f6132", "Dostawca danych kontekstowych nie został wcześniej zainicjalizowany!", ContextType.Error);
			throw new LibraryException(message);
		}
		
		// A missing entity id, a missing element id or a missing name all give null.
		Map<Integer, List<ContextData>> dataMap = _collection.get(entityId);
		
		if (dataMap != null)
		{
			List<ContextData> contextDataList = dataMap.get(entityElementId);
			
			if (contextDataList != null)
			{
				// The loop condition stops at the first match, so if two entries share a name, the
				// earlier one in the list wins.
				for (Iterator<ContextData> iterator = contextDataList.iterator(); iterator.hasNext() && result == null; )
				{
					ContextData contextData = iterator.next();
					String dataName = contextData.getName();
					
					if (dataName.equals(name))
					{
						result = contextData.getValue();
					}
				}
			}
		}
		
		return result;
	}
	
	public static void initialize() throws LibraryException
	{
		Map<Integer, Map<Integer, List<ContextData>>> collection;
		ContextCustomDataRepository contextCustomDataRepository;
		
		try
		{
			// The flag is cleared and the cache emptied before loading. A failed load therefore
			// leaves the provider empty and uninitialized, and getValue throws instead of serving
			// old values.
			_initialized = false;
			_collection.clear();

			contextCustomDataRepository = new ContextCustomDataRepository();
		
			collection = contextCustomDataRepository.load(null);
			// putAll copies only the top-level entries, so the inner maps are the ones the
			// repository returned.
			_collection.putAll(collection);
			
			_initialized = true;
		} 
		catch (Exception ex)
		{
			String message = Dictionary.getInstance().translate("66adf7ee-6b90-4fd5-bcfc-1702d2efa17c", "Błąd w danych.", ContextType.Error);
			// Any exception, including one from the repository, is rethrown as a LibraryException
			// that keeps the cause.
			throw new LibraryException(message, "Nie udało się zainicjalizować dostawcy danych kontekstowych.", ex);
		}
	}
}
