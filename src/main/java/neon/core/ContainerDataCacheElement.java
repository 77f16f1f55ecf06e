package neon.core;

import java.util.LinkedHashMap;
import java.util.Map;

import neon.core.component.ContainerDesignData;

/**
 * Klasa będaca elementem przechowywany w cache danych kontenera.
 */
class ContainerDataCacheElement
{
	private final int _containerId;
	
	private final Map<Integer, ContainerDesignData> _designData;
	
	/**
	 * Konstruktor.
	 * @param containerId identyfikator kontenera.
	 */
	public ContainerDataCacheElement(int containerId)
	{
		_designData = new LinkedHashMap<Integer, ContainerDesignData>();
		_containerId = containerId;
	}
	
	/**
	 * Czy dane designu kontenera o podanym słowniku znajdują się w cache.
	 * @param dictionaryId identyfikator słownika.
	 */
	public boolean designDataContainsKey(int dictionaryId)
	{
		return _designData.containsKey(dictionaryId);
	}
	
	/**
	 * Pobiera identyfikator kontenera, którego dane są tym obiektem.
	 */
	public int getContainerId() 
	{
		return _containerId;
	}
	
	/**
	 * Pobiera designData, z danym słownikiem, jeżeli taki obiekt jest w cache'u.
	 * @param dictionaryId identyfikator słownika.
	 */
	public ContainerDesignData getDesignData(int dictionaryId)
	{
		return _designData.get(dictionaryId);
	}
	
	/**
	 * Umieszcza dane designu kontenera w kolekcji cache.
	 * @param dictionaryId identyfikator słownika.
	 * @param containerDesignData dane designu kontenera.
	 */
	public void putDesignData(int dictionaryId, ContainerDesignData containerDesignData)
	{
		_designData.put(dictionaryId, containerDesignData);
	}
}
