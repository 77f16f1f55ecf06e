/*
 * An image view showing an info icon that opens a message dialog with the stored text when tapped.
 * All three constructors end in the same initialize call, which sets the icon, wrap-content layout
 * params, clickability and the click listener. The message is read only at click time, so it can
 * be set before or after the view is attached.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ImageView;

import mobile.touch.core.R;

/**
 * <pre>
 * Przycisk wyświetlający komunikat informacyjny w oknie dialog.
 * </pre>
 */
public class InfoButton extends ImageView
{
    /**
     * This stays null until setInfoMessage is called, and whatever value it holds is passed to the
     * dialog when the button is clicked.
     */
    private String _infoMessage;

    private final OnClickListener _clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Any exception from building or showing the dialog is handed to ExceptionHandler, so
            // it does not propagate out of the click callback.
            try
            {
                showDialog();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    public InfoButton(Context context)
    {
        super(context);

        initialize();
    }

    public InfoButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initialize();
    }

    public InfoButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        initialize();
    }

    public void setInfoMessage(String infoMessage)
    {
        _infoMessage = infoMessage;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
        //Sprawdzanie reguł serwerowych jest pomijane.
    }

    /**
     * Metoda wyświetlająca komunikat informacyjny w oknie dialog.
     *
     * @throws Exception
     */
    protected void showDialog() throws Exception
    {
        // Passes the current message with no action button text, so the dialog keeps its default
        // buttons.
        InfoDialog.showDialog(getContext(), _infoMessage);
    }

    /**
     * Metoda inicjalizująca przycisk.
     */
    private void initialize()
    {
        Drawable drawable = initializeDrawable();

        setImageDrawable(drawable);
        // The view sizes itself to the icon. A parent layout may replace these params when the
        // view is added.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setOnClickListener(_clickListener);
    }

    /**
     * Metoda inicjalizująca znaczek informacji.
     */
    private Drawable initializeDrawable()
    {
        Context context = this.getContext();
        // The icon is loaded from resources through the view's own context, so it follows that
        // context's resource configuration.
        Drawable result = context.getResources().getDrawable(R.drawable.ico_info);
        return result;
    }
}
