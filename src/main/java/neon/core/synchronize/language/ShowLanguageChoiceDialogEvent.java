/*
 * Holds three fixed options that LanguageChoiceDialog copies before fetching: showIfOnlyOne forces
 * the list for a single language, skipIfOne then posts a skip instead of choosing it
 * automatically, and enableCancel shows the skip button.
 */
package neon.core.synchronize.language;

public class ShowLanguageChoiceDialogEvent {
    private final boolean _showIfOnlyOne;
    private final boolean _skipIfOne;
    private final boolean _enableCancel;

    public ShowLanguageChoiceDialogEvent(boolean showIfOnlyOne, boolean skipIfOne, boolean enableCancel){
        _showIfOnlyOne = showIfOnlyOne;
        _skipIfOne = skipIfOne;
        _enableCancel = enableCancel;
    }

    public boolean isEnableCancel() {
        return _enableCancel;
    }

    public boolean isShowIfOnlyOne() {
        return _showIfOnlyOne;
    }

    public boolean isSkipIfOne() {
        return _skipIfOne;
    }

}
