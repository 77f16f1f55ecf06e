/*
 * Callback receiving a language id and an index when a language is chosen.
 */
package neon.core.synchronize;

public interface OnLanguageSelected
{
	void languageSelected(Integer languageId, int languageIndex);
}
