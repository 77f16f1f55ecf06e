/*
 * Declares the highlight, fake enable and focus, digit precision and text-setting operations that
 * FakeTextBox and FakeCheckableTextBox implement.
 */
package zallatia.controls.textbox;

public interface IListEditText {

	public boolean isHighlighted();
	public void setFakeEnabled(boolean value);
	public void setFakeFocus(boolean value);
	public void setHighlight();
	public void clearHighlight();
	public void setTextValue(CharSequence text);
	public void setTextValue(String text);
	public void setDigitPrecision(Integer value);
	public void switchHighlightState();
	
}
