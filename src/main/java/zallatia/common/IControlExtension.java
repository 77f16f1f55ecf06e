/*
 * Extra behaviour attached to a control: a label, a required flag, focus state, validation rules
 * and their state, notification text, dialog mode and error display.
 */
package zallatia.common;

import android.view.View;
import android.widget.TextView;

import zallatia.common.theme.enums.ControlType;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationState;

import java.util.List;

public interface IControlExtension {
	IControl getValidationView();

	void setValidationView(IControl validationView);

	boolean isRequired();

	void setRequired(boolean required);

	/**
	 * setFocused takes only the flag, while setStateFocused also names the view it applies to.
	 */
	void setFocused(boolean focused);

	ValidationState getValidationState();

	boolean isEnabled();

	void setStateFocused(View validationView, boolean focused);

	CharSequence buildLabelText();

	boolean isValidationEnabled();

	void setValidationEnabled(boolean isValidationEnabled);

	boolean isFocused();

	void setEnabled(boolean enabled);

	void setVisible(boolean visible);

	boolean isVisible();

	void setLabelText(String value);

	String getLabelText();

	void setLabel(TextView label);

	/**
	 * Validation rules can be supplied as a ValidationInfo list here or as a PropertyValidation
	 * list through the next method.
	 */
	void setValidationInfo(List<ValidationInfo> validationInfo);

	void setValidationInfoCollection(List<PropertyValidation> validationInfo);

	void setNotificationInfo(String notificationInfo);

	String getNotificationInfo();

	boolean isDialogMode();

	void setDialogMode(boolean dialogMode);

	void hideError();

	void showError();

	void setDisableControlExtensionPadding(boolean disableControlExtensionPadding);

	boolean getDisableControlExtensionPadding();

	void setMainLayout(View mainLayout);

	/**
	 * Overload of setLabelText that also takes a text size and a ControlType.
	 */
	void setLabelText(String item, int labelTextSize, ControlType control);

	/**
	 * Declared with the same boolean type as isEnabled; how the two differ is left to the
	 * implementer.
	 */
	boolean getEnabled();

	boolean isHideValidation();

	void setHideValidation(boolean value);


}
