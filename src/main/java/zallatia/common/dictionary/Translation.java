/*
 * Holds one phrase's translations keyed by UUID, with an optional default text. The default is
 * used when the UUID has no entry or its entry's text is null.
 */
package zallatia.common.dictionary;

import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Translation
{
    private final Map<UUID, TranslationInfo> _translationMap;
	private String _default;

	public Translation()
	{
        _translationMap = new LinkedHashMap<>();
	}

    /**
     * Copies the other Translation's entries in, overwriting entries with the same UUID; the
     * other's default is not copied.
     */
    public void add(@NonNull final Translation translation)
    {
        _translationMap.putAll(translation._translationMap);
    }

	public String getDefault() {
		return _default;
	}

	public void setDefault(String value) {
		this._default = value;
	}

    public String getTranslation(final UUID id)
    {
        String result = null;
        TranslationInfo translationInfo = _translationMap.get(id);

        if (translationInfo != null)
        {
            result = translationInfo.getTranslation();
        }

        if (result == null) {
            result = _default;
        }

        return result;
    }

    public void put(final UUID uuid, final TranslationInfo translationInfo)
    {
        _translationMap.put(uuid, translationInfo);
    }
}
