/*
 * Implemented by controls that own an IControlExtension. Its label, notification, validation-view,
 * dialog and required members match the extension's, and setHardRequired takes a boxed Boolean.
 */
package zallatia.common;

public interface IControlExtensionSupport {
    IControlExtension getControlExtension();

    String getLabelText();

    String getNotificationInfo();

    IControl getValidationView();

    boolean isDialogMode();

    void setDialogMode(boolean dialogMode);

    void setHideValidation(boolean value);

    boolean isHideValidation();

    void setLabelText(String labelText);

    void setNotificationInfo(String value);

    void setRequired(boolean required);

    boolean isRequired();

    void setHardRequired(Boolean required);

    void setValidationView(IControl view);
}
