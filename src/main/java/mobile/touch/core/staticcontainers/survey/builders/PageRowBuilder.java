/*
 * Builds one horizontal survey row: a weighted title column holding a bold single-line name and an
 * optional grey description, followed by an image at the right. build() creates the views and
 * keeps the outer panel and image in fields, so getPanel, getImageView and the state setters only
 * act on views once build has run; before that they return null or do nothing. State changes
 * reported by the survey element arrive through the base class and show or hide the row together
 * with an optional divider supplied by the caller.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryedit.ViewSettings;

import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.survey.ISurveyElement;

public class PageRowBuilder extends SurveyBaseBuilder
{
    private final Context _context;
    private final String _description;
    private final String _name;
    private Panel _panel;
    private ImageView _image;
    private VerticalSpacer _divider;

    public PageRowBuilder(Context context, ISurveyElement surveySection, final String name, final String description)
    {
        super(surveySection);

        _context = context;
        _name = name;
        _description = description;
        // Turns off the base class step that clears the element's state listener when the panel
        // leaves its window, so the element keeps driving this row after a detach. The base
        // constructor has already registered the listener by the time this runs.
        _autoDetachViewFromEntity = false;
    }

    @Override
    public View build()
    {
        // Kept in a field because the element listener may call setEnabled or setVisible before
        // build; until the panel exists, those calls are skipped by their null checks.
        _panel = new Panel(_context);
        initializeMainPanel(_panel);

        Panel titlePanel = new Panel(_context);
        initializeTitlePanel(_context, titlePanel);

        _image = new ImageView(_context);
        initializeImage(_image);

        // The title panel goes first so that, with its weight of 1, it takes the width the image
        // leaves and the image ends up at the right edge.
        _panel.addView(titlePanel);
        _panel.addView(_image);

        return _panel;
    }

    /**
     * Returns null until build has run; nothing here sets a drawable on the image, so it stays
     * empty until a caller sets one.
     */
    public ImageView getImageView()
    {
        return _image;
    }

    public Panel getPanel()
    {
        return _panel;
    }

    /**
     * Optional spacer owned by the caller; it is shown and hidden with the row but never enabled
     * or disabled with it.
     */
    public void setDivider(VerticalSpacer divider)
    {
        _divider = divider;
    }

    @Override
    public void setEnabled(boolean value) throws Exception
    {
        if (_panel != null)
        {
            _panel.setEnabled(value);
        }
    }

    /**
     * Required state has no visual effect on this row; the callback is accepted and ignored.
     */
    @Override
    public void setRequired(boolean value) throws Exception
    {
    }

    @Override
    public void setVisible(boolean value) throws Exception
    {
        if (_panel != null)
        {
            _panel.setVisible(value);
        }
        if (_divider != null)
        {
            _divider.setVisible(value);
        }
    }

    @Override
    protected void initializeMainPanel(Panel panel)
    {
        // Registers the base detach listener; because _autoDetachViewFromEntity is false here, a
        // detach leaves the element listener in place.
        super.initializeMainPanel(panel);

        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setPadding
                (
                        0,
                        SurveyViewSettings.TopPadding,
                        0,
                        SurveyViewSettings.BottomPadding
                );
        panel.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initializeImage(ImageView image)
    {
        image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Horizontal padding matches the title panel's so both keep the same side gap; the extra
        // bottom padding lifts the drawable within its own box.
        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, SurveyViewSettings.VerticalEntryPadding);
    }

    private void initializeTitlePanel(Context context, Panel titlePanel)
    {
        // Width MATCH_PARENT with weight 1.0 inside the horizontal main panel makes the title
        // column take whatever width the image does not need.
        titlePanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        titlePanel.setOrientation(LinearLayout.VERTICAL);
        titlePanel.setPadding
                (
                        ViewSettings.HorizontalPadding,
                        0,
                        ViewSettings.HorizontalPadding,
                        0
                );
        titlePanel.setGravity(Gravity.CENTER_VERTICAL);

        Label titleTitleNameLabel = new Label(context);
        initializeTitleTitleNameLabel(context, titleTitleNameLabel);

        Label titleTitleDescriptionLabel = new Label(context);
        initializeTitleTitleDescriptionLabel(context, titleTitleDescriptionLabel);

        titlePanel.addView(titleTitleNameLabel);
        titlePanel.addView(titleTitleDescriptionLabel);
    }

    private void initializeTitleTitleDescriptionLabel(Context context, Label titleTitleDescriptionLabel)
    {
        titleTitleDescriptionLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleTitleDescriptionLabel.setText(_description);
        titleTitleDescriptionLabel.setTextColor(ViewSettings.DescriptionColor);
        titleTitleDescriptionLabel.setTextSize(12.0f);
        // setLines fixes the label at exactly two lines, so rows with short and long descriptions
        // keep the same height.
        titleTitleDescriptionLabel.setLines(2);
        // Only a null description hides the label, and GONE means it takes no space; an empty
        // string keeps it visible and, with two fixed lines, still reserves that height.
        titleTitleDescriptionLabel.setVisibility(_description == null ? View.GONE : View.VISIBLE);
    }

    private void initializeTitleTitleNameLabel(Context context, Label titleTitleNameLabel)
    {
        titleTitleNameLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        titleTitleNameLabel.setText(_name);
        titleTitleNameLabel.setTextColor(SurveyViewSettings.TitleColor);
        titleTitleNameLabel.setTypeface(Typeface.BOLD);
        titleTitleNameLabel.setTextSize(14.7f);
        // Single line plus end ellipsis keeps the name to one row: a name wider than the column
        // ends in an ellipsis instead of wrapping.
        titleTitleNameLabel.setSingleLine();
        titleTitleNameLabel.setEllipsize(TextUtils.TruncateAt.END);
    }
}
