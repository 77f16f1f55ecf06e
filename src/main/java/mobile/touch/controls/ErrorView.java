/*
 * Builds a scrollable error page: an icon, a title, a message that appears only once set, an
 * optional footer hint and a single grey button. The constructor builds the whole layout right
 * away through initialize and createContentLayout. Callers then fill in the title and message and
 * choose the button caption with setErrorType. Whichever caption is shown, a button click sends
 * the last crash report and finishes the hosting Activity. The IControlContainer methods do
 * nothing, so no controls can be added through that interface.
 */
package mobile.touch.controls;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.buttons.Button;

import neon.core.R;
import neon.core.exception.CrashReportSender;

public class ErrorView extends ScrollView implements IControlContainer
{
    //<editor-fold desc="Private fields">
    private static final int ButtonDrawablePadding = DisplayMeasure.getInstance().scalePixelLength(20);
    /**
     * These sizes go through DisplayMeasure.scalePixelLength once, when the class loads, and are
     * then fixed for every instance.
     */
    private static final int ButtonHeight = DisplayMeasure.getInstance().scalePixelLength(44);
    private static final int ButtonWidth = DisplayMeasure.getInstance().scalePixelLength(160);
    private static final String ErrorFooterText = Dictionary.getInstance().translate("0841d835-567d-4353-8a9e-5712b0c3acff", "Jeśli problem będzie się powtarzał, skontaktuj się z producentem oprogramowania", ContextType.UserMessage);
    private static final int FooterBottomPadding =  DisplayMeasure.getInstance().scalePixelLength(30);
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int MessageTopPadding = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int TitleTextColor = CustomColor.HEADER_TEXT_COLOR;
    private static final int TitleTopPadding = DisplayMeasure.getInstance().scalePixelLength(23);
    /**
     * Used as the top padding of the whole content column, which pushes the icon down from the top
     * of the screen.
     */
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(80);
    /**
     * The two button captions are translated per instance. setErrorType chooses between them.
     */
    private final CharSequence ErrorButtonText = Dictionary.getInstance().translate("6aaf4159-c722-4692-b242-c7fc994e72e7", "Powrót", ContextType.UserMessage);
    private final CharSequence FatalErrorButtonText = Dictionary.getInstance().translate("60f39f1f-0d9b-4830-9794-cddc9e8c6b09", "OK", ContextType.UserMessage);
    /**
     * Created in createContentLayout during construction. setErrorType depends on it already
     * existing.
     */
    private Button _button;
    private View.OnClickListener _buttonClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handleCloseClicked();
        }
    };
    private Context _context;
    private Label _errorMessage;
    private Label _errorTitle;
    /**
     * Read while the layout is built, in createContentLayout and createMessage. The constructor
     * must therefore assign it before it calls initialize.
     */
    private boolean _showFooter;
    //</editor-fold>

    public enum ErrorType
    {
        FatalError,
        Error
    }

    public ErrorView(Context context, boolean showFooter)
    {
        super(context);

        this._context = context;
        this._showFooter = showFooter;
        this.initialize();
    }

    //<editor-fold desc="Public methods">
    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException
    {
    }

    /**
     * This and the other IControlContainer methods here are no-ops. getOnActivityStateChanged
     * returns null.
     */
    @Override
    public void clear()
    {
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged()
    {
        return null;
    }

    @Override
    public void removeControl(IControl control)
    {
    }

    /**
     * A null or empty message leaves the label hidden, since createMessage starts it as GONE, and
     * keeps any earlier text. Once shown, the label is never hidden again by this method.
     */
    public void setErrorMessage(String errorMessage)
    {
        if(errorMessage != null && !errorMessage.isEmpty())
        {
            this._errorMessage.setText(errorMessage);
            this._errorMessage.setVisibility(View.VISIBLE);
        }
    }

    public void setErrorTitle(String errorTitle)
    {
        this._errorTitle.setText(errorTitle);
    }

    /**
     * This changes only the button caption; the click behaviour is the same for both types. No
     * caption is set until this is called.
     */
    public void setErrorType(ErrorType errorType)
    {
        // Switching on a null errorType throws NullPointerException, because Java unboxes the
        // enum's ordinal.
        switch(errorType)
        {
            case Error:
                this.initializeErrorView();
                break;
            case FatalError:
                this.initializeFatalErrorView();
                break;
            default:
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Protected methods">
    protected void handleCloseClicked()
    {
        // The last error is sent first, then the view's context is cast to Activity and finished.
        // Hosting this view under a non-Activity context would throw ClassCastException here.
        CrashReportSender reportSender = new CrashReportSender(null);
        reportSender.sendLastError(this._context);
        Activity activity = (Activity)this.getContext();
        activity.finish();
    }
    //</editor-fold>

    //<editor-fold desc="Private methods">
    private Button createButton(Context context)
    {
        Button result = new Button(context);
        result.setButtonStyle(ButtonStyle.Grey);
        result.setOnClickListener(this._buttonClicked);
        result.setLayoutParams(new FrameLayout.LayoutParams(ButtonWidth, ButtonHeight));
        // The button keeps its own top and bottom padding; only the left and right sides are
        // replaced.
        int topPadding = result.getPaddingTop();
        int bottomPadding = result.getPaddingBottom();
        result.setPadding(ErrorView.ButtonDrawablePadding, topPadding, ErrorView.ButtonDrawablePadding, bottomPadding);

        return result;
    }

    private LinearLayout createContentLayout(Context context)
    {
        LinearLayout result = new LinearLayout(context);
        result.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params are used because the direct parent is this ScrollView, which lays out
        // its child as a FrameLayout does.
        result.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        result.setGravity(Gravity.CENTER_HORIZONTAL);
        result.setPadding(0, ErrorView.VerticalPadding, 0, 0);

        ImageView image = this.createImage(context);
        result.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this._errorTitle = this.createTitle(context);
        result.addView(this._errorTitle);
        this._errorMessage = this.createMessage(context);
        result.addView(this._errorMessage);

        // The footer, when enabled, sits between the message and the button row.
        if(ErrorView.this._showFooter)
        {
            Label errorFooter = this.createFooter(context);
            result.addView(errorFooter);
        }

        Panel panel = new Panel(context);
        panel.setOrientation(Panel.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        this._button = this.createButton(context);
        panel.addView(this._button);
        result.addView(panel);

        return result;
    }

    private Label createFooter(Context context)
    {
        Label result = new Label(context);
        result.setGravity(Gravity.CENTER);
        result.setTextColor(CustomColor.ErrorMessageTextColor);
        result.setTextSize(11);
        result.setText(ErrorView.ErrorFooterText);
        result.setPadding(ErrorView.HorizontalPadding, 0, ErrorView.HorizontalPadding, ErrorView.FooterBottomPadding);

        return result;
    }

    private ImageView createImage(Context context)
    {
        ImageView result = new ImageView(context);
        result.setImageResource(R.drawable.ico_error);

        return result;
    }

    private Label createMessage(Context context)
    {
        Label result = new Label(context);
        result.setGravity(Gravity.CENTER);
        result.setTextColor(CustomColor.ErrorMessageTextColor);
        result.setTextSize(14.7f);
        // When the footer is shown it supplies the bottom spacing, so the message gets 0. Without
        // a footer the message carries FooterBottomPadding itself, which keeps the gap before the
        // button the same either way.
        result.setPadding(ErrorView.HorizontalPadding, ErrorView.MessageTopPadding, ErrorView.HorizontalPadding, this._showFooter ? 0 : ErrorView.FooterBottomPadding);
        // Hidden until setErrorMessage receives non-empty text.
        result.setVisibility(View.GONE);

        return result;
    }

    private Label createTitle(Context context)
    {
        Label result = new Label(context);
        result.setGravity(Gravity.CENTER);
        result.setTextColor(ErrorView.TitleTextColor);
        result.setTextSize(14.7f);
        result.setPadding(ErrorView.HorizontalPadding, ErrorView.TitleTopPadding, ErrorView.HorizontalPadding, 0);

        return result;
    }

    private void initialize()
    {
        // This is the same context that was passed to super in the constructor.
        Context context = this.getContext();
        LinearLayout contentLayout = this.createContentLayout(context);
        this.addView(contentLayout);
    }

    private void initializeErrorView()
    {
        this._button.setText(this.ErrorButtonText);
    }

    private void initializeFatalErrorView()
    {
        this._button.setText(this.FatalErrorButtonText);
    }
    //</editor-fold>
}
