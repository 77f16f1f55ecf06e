/*
 * Callback given the radio button that was clicked.
 */
package zallatia.controls.events;

import zallatia.controls.radiobuttons.RadioButton;

public interface OnRadioButtonClicked
{
	void clicked(RadioButton p_radioButton);
}
