/*
 * Maps untranslated phrase text to its Translation; lookups of unknown phrases return null.
 */
package zallatia.common.dictionary;

import java.util.HashMap;

public class DictionaryTranslation extends HashMap<String, Translation> {

    private static final long serialVersionUID = -1736756678808198738L;

    public Translation getTranslation(String pharse) {
        return this.get(pharse);
    }
}
