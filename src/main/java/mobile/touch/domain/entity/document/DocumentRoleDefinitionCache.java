package mobile.touch.domain.entity.document;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.DocumentRoleTypeRepository;

/** Cache dla definicji roli dokumentow wykorzystywane przy wyborze kontrahenta. */
public class DocumentRoleDefinitionCache
{
	private static volatile DocumentRoleDefinitionCache _instance = null;

	private final Map<Pair<DocumentRoleType, Integer>, Set<Integer>> _documentRoleDefinitionCollection = new HashMap<Pair<DocumentRoleType,Integer>, Set<Integer>>();
	private boolean _initialized = false;
	
 
	/**
	 * Zwraca instancje.
	 * 
	 * @return Instancja cache.
	 */
	public static DocumentRoleDefinitionCache getInstance()
	{
		// Double-checked locking. The volatile field makes sure other threads see a fully built
		// instance.
		if (_instance == null)
		{
			synchronized (DocumentRoleDefinitionCache.class)
			{
				if (_instance == null)
				{
                                    _instance = new DocumentRoleDefinitionCache();
				}
			}
		}

		return _instance;
	}
	
	/**
	 * Sprawdza czy dana rola dokumentu znajduje się na liście ról dozwolonych dla danego dokumentu i partnera.
	 * @param documentRoleType Typ roli dokumentu.
	 * @param documentDefinitionId Identyfikator definicji dokumentu.
	 * @param partyRoleTypeId Identyfikator typu roli partnera.
	 * @return True jeśli rola dokumentu jest zdefiniowana dla danego partnera.
	 */
	public boolean checkDocumentRole(DocumentRoleType documentRoleType, Integer documentDefinitionId, Integer partyRoleTypeId)
	{
		// A missing key means the role is not allowed. An empty set means every party role type is
		// allowed. Otherwise the id must be in the set.
		Pair<DocumentRoleType, Integer> key = Pair.create(documentRoleType, documentDefinitionId);
		Set<Integer> partyRoleTypeIdSet = _documentRoleDefinitionCollection.get(key);
		
		boolean result;
		result = (partyRoleTypeIdSet != null && (partyRoleTypeIdSet.isEmpty() || partyRoleTypeIdSet.contains(partyRoleTypeId)));
		
		return result;
	}
	
	/**
	 * Czyści cache.
	 */
	public void clear()
	{
		// Resetting the flag makes the next initialize reload from the repository.
		_documentRoleDefinitionCollection.clear();
		_initialized = false;
	}
	
	/**
	 * Sprawdza czy dla danego typu roli i definicji dokumentu istnieje definicja roli dokumentu.
	 * @param documentRoleType Typ roli dokumentu.
	 * @param documentDefinitionId Identyfikator definicji dokumentu.
	 * @return True jeśli rola dokumentu jest zdefiniowana.
	 */
	public boolean existsDocumentRole(DocumentRoleType documentRoleType, Integer documentDefinitionId)
	{
		Pair<DocumentRoleType, Integer> key = Pair.create(documentRoleType, documentDefinitionId);
		Set<Integer> partyRoleTypeIdSet = _documentRoleDefinitionCollection.get(key);
		
		boolean result;
		// True for any defined key, even one with an empty set.
		result = (partyRoleTypeIdSet != null);
		
		return result;
	}
	
	/**
	 * Inicjalizacja.
	 * 
	 * @throws Exception
	 */
	public void initialize() throws Exception
	{
		// Loads only once until clear is called. The flag is set only after a load that does not
		// throw.
		if(_initialized == false)
		{
			DocumentRoleTypeRepository repository = new DocumentRoleTypeRepository();
			repository.loadDocumentRoleDefinitionCache(_documentRoleDefinitionCollection);
			
			_initialized = true;
		}
	}
}
