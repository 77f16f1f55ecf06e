/*
 * Callback with no arguments, invoked to skip a language change.
 */
package neon.core.synchronize;

public interface OnSkipLanguageChange
{
	void onSkip();
}
