/*
 * Contract for custom business filter controls; the filter list uses getId to match active filters
 * and getTextValue to describe the current value.
 */
package zallatia.controls.multirowlist.filter;

public interface ICustomFilter
{
    int getId();
    void setId(int id);
    void setVisibility(int visible);
    void beforeShow() throws Exception;
    Object getValue();
	void clearValue(Object additionalData);
    CharSequence getTextValue();
	String getHeaderText();
    boolean validate() throws Exception;
	boolean isEnabled();
	void setEnabled(boolean value);
}
