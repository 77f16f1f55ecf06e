/*
 * Chooses the text control for a list column from its field type and whether it has an action. A
 * null type gives a Label. Int and Decimal give an ActionTextBox when an action is attached and a
 * FakeTextBox otherwise, with the decimal flag set to match. Every other type gives a plain
 * FakeTextBox.
 */
package zallatia.controls.multirowlist;

import android.content.Context;

import zallatia.common.FieldType;
import zallatia.controls.ITextView;
import zallatia.controls.Label;
import zallatia.controls.textbox.ActionTextBox;
import zallatia.controls.textbox.FakeTextBox;

public class TextControlFactory {
	public ITextView createControl(Context context, boolean isEditable, boolean hasAction, FieldType columnType) {
		ITextView result;

		// The null check must precede the switch, because switching on a null enum throws
		// NullPointerException.
		if (columnType == null) {
			result = new Label(context);
		} else {
			switch (columnType) {
				case Int:
					if (hasAction) {
						result = createIntegerActionTextControl(context);
					} else {
						result = createIntegerTextControl(context);
					}
					break;
				case Decimal:
					if (hasAction) {
						result = createDecimalActionTextControl(context);
					} else {
						result = createDecimalTextControl(context);
					}
					break;
				default:
					result = createTextControl(context);
					break;
			}
		}

		return result;
	}

	private ITextView createDecimalActionTextControl(Context context) {
		ActionTextBox realTextBox;

		realTextBox = new ActionTextBox(context);
		realTextBox.setIsDecimal(true);

		return realTextBox;
	}

	private ITextView createDecimalTextControl(Context context) {
		FakeTextBox realTextBox;

		realTextBox = new FakeTextBox(context);
		realTextBox.setIsDecimal(true);

		return realTextBox;
	}

	private ITextView createIntegerActionTextControl(Context context) {
		ActionTextBox intTextBox;

		intTextBox = new ActionTextBox(context);
		intTextBox.setIsDecimal(false);

		return intTextBox;
	}

	private ITextView createIntegerTextControl(Context context) {
		FakeTextBox intTextBox;

		intTextBox = new FakeTextBox(context);
		intTextBox.setIsDecimal(false);

		return intTextBox;
	}

	/**
	 * Unlike the numeric builders, this one does not call setIsDecimal.
	 */
	private ITextView createTextControl(Context context) {
		FakeTextBox textBox;

		textBox = new FakeTextBox(context);

		return textBox;
	}

}
