/*
 * Carries the chosen language id and the number of languages in the last fetch, so subscribers can
 * tell whether only one was offered.
 */
package neon.core.synchronize.language;

/**
 * Wybrano jezyk w dialogu.
 */
public class LanguageChosenEvent {
    final Integer _languageId;
    final int _languageCount;

    public LanguageChosenEvent(Integer languageId, int languageCount){
        this._languageId = languageId;
        this._languageCount = languageCount;
    }

    public int getLanguageCount(){
        return _languageCount;
    }

    public Integer getLanguageId(){
        return _languageId;
    }
}
