/*
 * Wraps an element mapping text and rejects null with a translated LibraryException; empty text is
 * accepted, and the mapping cannot change afterwards.
 */
package zallatia.common;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

public class ElementDescription
{
	private final String _mapping;

	public ElementDescription(String mapping) throws LibraryException
	{
		if (mapping == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate(
					"1aa25a14-4d7f-46fc-b456-2e98b03fc29b",
					"Opis elementu nie może być nullem.", ContextType.Error));
		}

		_mapping = mapping;
	}

	public final String getMapping()
	{
		return _mapping;
	}
}
