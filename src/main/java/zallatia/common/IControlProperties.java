/*
 * Control settings covering an RAO switch and threshold, week numbers and a quick-search minimum;
 * every method may throw.
 */
package zallatia.common;

public interface IControlProperties {
    boolean isRAOEnabled() throws Exception;

    Integer getRAOSuggestionsImportanceTreshold() throws Exception;
    boolean isDisplayWeeksNumbersEnabled() throws Exception;
    int getMinItemCountForQuickSearchDisplay() throws Exception;
}
