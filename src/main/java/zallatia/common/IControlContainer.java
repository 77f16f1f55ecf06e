/*
 * Holds controls, adding each with its ControlLayoutInfo and clearing or removing them.
 */
package zallatia.common;

public interface IControlContainer {
	void clear();

	void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception;

	void removeControl(IControl control);
	
	OnActivityStateChanged getOnActivityStateChanged();
}
