/*
 * Wraps the library's own Dialog to show a titled message, a custom view, or both, inside a scroll
 * panel. Each createDialog overload builds a fresh Dialog through Dialog.Builder and replaces the
 * stored one. So one of them must be called before any setter or show method, since those all
 * forward to the stored dialog. The overloads that take a message also keep the label, so
 * setMessage can change the text later.
 */
package zallatia.controls.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.CustomColor;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.ScrollPanel;

public class MessageDialog
{
    /**
     * 10 units scaled by DisplayMeasure for the screen, applied to all four sides of the message
     * label.
     */
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);

    private static final int TextColor = CustomColor.MESSAGE_DIALOG_TEXT_COLOR;

    private Dialog _dialog;
    /**
     * Set only by the overloads that take a message; the view-only overload leaves it as it was.
     */
    private Label _label;

    public void closeDialog()
    {
        _dialog.dismiss();
    }

    public void createDialog(Context context, String title, CharSequence message, Integer titleIconId)
            throws Exception
    {
        // Here the title icon is a resource id; a null id leaves the title without an icon.
        final Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(title);
        if (titleIconId != null)
            builder.setTitleIcon(titleIconId);

        _label = new Label(context);
        _label.setText(message);
        _label.setTextColor(TextColor);
        _label.setPadding(Padding, Padding, Padding, Padding);

        final ScrollPanel panel = new ScrollPanel(context);
        panel.addView(_label);

        builder.setContentView(panel);

        _dialog = builder.create();
    }

    /**
     * Same layout as the resource-id overload, but the icon is given as a Drawable.
     */
    public void createDialog(Context context, String title, CharSequence message, Drawable titleIcon)
            throws Exception
    {
        final Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(title);
        if (titleIcon != null)
            builder.setTitleIcon(titleIcon);

        _label = new Label(context);
        _label.setText(message);
        _label.setTextColor(TextColor);
        _label.setPadding(Padding, Padding, Padding, Padding);

        final ScrollPanel panel = new ScrollPanel(context);
        panel.addView(_label);

        builder.setContentView(panel);

        _dialog = builder.create();
    }

    /**
     * Message with a title but no title icon.
     */
    public void createDialog(Context context, String title, CharSequence message)
            throws Exception
    {
        final Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(title);

        _label = new Label(context);
        _label.setText(message);
        _label.setTextColor(TextColor);
        _label.setPadding(Padding, Padding, Padding, Padding);

        final ScrollPanel panel = new ScrollPanel(context);
        panel.addView(_label);

        builder.setContentView(panel);

        _dialog = builder.create();
    }

    /**
     * Puts the caller's view in the scroll panel without a label, so setMessage does not reach
     * this content.
     */
    public void createDialog(Context context, String title, View view) throws Exception
    {
        final Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(title);

        final ScrollPanel panel = new ScrollPanel(context);
        panel.addView(view);

        builder.setContentView(panel);

        _dialog = builder.create();
    }

    public void createDialog(Context context, String title, CharSequence message,
                             View view, Integer titleIcon) throws Exception
    {
        final Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(title);
        if (titleIcon != null)
            builder.setTitleIcon(titleIcon);

        _label = new Label(context);
        _label.setText(message);
        _label.setTextColor(TextColor);
        _label.setPadding(Padding, Padding, Padding, Padding);

        final ScrollPanel panel = new ScrollPanel(context);
        // The label is added to the panel before the caller's view.
        panel.addView(_label);
        panel.addView(view);

        builder.setContentView(panel);

        _dialog = builder.create();
    }

    /**
     * The button setters forward straight to the stored dialog, so they work only after a
     * createDialog call.
     */
    public void setActionButtonListener(OnClickListener listener)
    {
        _dialog.setActionButtonListener(listener);
    }

    public void setActionButtonStyle(ButtonStyle style)
    {
        _dialog.setActionButtonStyle(style);
    }

    public void setActionButtonText(String text)
    {
        _dialog.setActionButtonText(text);
    }

    public void setCancelButtonListener(OnClickListener listener)
    {
        _dialog.setCancelButtonListener(listener);
    }

    public void setCancelButtonStyle(ButtonStyle style)
    {
        _dialog.setCancelButtonStyle(style);
    }

    public void setCancelButtonText(String text)
    {
        _dialog.setCancelButtonText(text);
    }

    public void setCancelButtonVisible(boolean visible)
    {
        _dialog.setCancelButtonVisible(visible);
    }

    public void setCancelable(boolean cancelable)
    {
        _dialog.setCancelable(cancelable);
    }

    /**
     * Changes the title of a dialog that has already been created.
     */
    public void setDialogTitle(String title)
            throws Exception
    {
        _dialog.setWindowTitle(title);
    }

    /**
     * Acts on the window of the stored dialog, so call it after createDialog.
     */
    public void setFullScreen()
    {
        _dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setMessage(String message)
    {
        _label.setText(message);
    }

    public void setOnBackButtonPressed(OnBackButtonPressed backPressed)
    {
        _dialog.setOnBackButtonPressed(backPressed);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        _dialog.setOnDismissListener(listener);
    }

    public void showDialog()
    {
        // Does nothing while the dialog is already visible, so repeated calls show it once.
        if (!_dialog.isShowing())
            _dialog.show();
    }

    public void showModalDialog()
    {
        // The modal flag is set only when the dialog is not already showing; on a visible dialog
        // this call leaves the modal state as it was.
        if (!_dialog.isShowing())
        {
            _dialog.setIsModal(true);
            _dialog.show();
        }
    }
}
