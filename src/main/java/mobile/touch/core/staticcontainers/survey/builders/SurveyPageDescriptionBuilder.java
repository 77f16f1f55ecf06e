/*
 * Builds a horizontal description row for a survey element: a leading icon from the caller's
 * resource id, a grey description of up to two lines filling the middle, and a fixed selection
 * icon at the end, all on the description background. The built panel is kept so that enabled and
 * visibility changes reported by the element reach it. Unlike the other row builders here, both
 * enabled and visible are also applied to an optional divider.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryedit.ViewSettings;

import mobile.touch.core.R;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.survey.ISurveyElement;

public class SurveyPageDescriptionBuilder extends SurveyBaseBuilder
{
    private final Context _context;
    private final String _description;
    private Panel _mainPanel;
    private VerticalSpacer _divider;
    private final int _resId;

    public SurveyPageDescriptionBuilder(ISurveyElement surveyElement, Context context, int resId, String description)
    {
        super(surveyElement);

        _context = context;
        _resId = resId;
        _description = description;
    }

    @Override
    public View build()
    {
        _mainPanel = new Panel(_context);
        initializeMainPanel(_mainPanel);

        ImageView image = new ImageView(_context);
        initializeImage(image, _resId);

        Label descriptionLabel = new Label(_context);
        initializeDescriptionLabel(descriptionLabel);

        // Uses the same layout and padding as the leading icon, so both ends of the row match.
        final ImageView action = new ImageView(_context);
        initializeImage(action, R.drawable.ico_select);

        // Order matters in the horizontal layout: icon, weighted label, then the action icon at
        // the right.
        _mainPanel.addView(image);
        _mainPanel.addView(descriptionLabel);
        _mainPanel.addView(action);

        return _mainPanel;
    }

    public void setDivider(VerticalSpacer divider)
    {
        _divider = divider;
    }

    @Override
    public void setEnabled(boolean value) throws Exception
    {
        if (_mainPanel != null)
        {
            _mainPanel.setEnabled(value);
        }
        if (_divider != null)
        {
            // The divider follows enabled state here as well as visibility.
            _divider.setEnabled(value);
        }
    }

    @Override
    public void setRequired(boolean value) throws Exception
    {
    }

    @Override
    public void setVisible(boolean value) throws Exception
    {
        if (_mainPanel != null)
        {
            _mainPanel.setVisible(value);
        }
        if (_divider != null)
        {
            _divider.setVisible(value);
        }
    }

    @Override
    protected void initializeMainPanel(Panel panel)
    {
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
        panel.setBackground(SurveyViewSettings.DescriptionBackground);
        panel.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void initializeDescriptionLabel(Label label)
    {
        label.setLayoutParams
                (
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                );
        // There is no null check: a null description leaves the label blank but still visible,
        // whereas PageRowBuilder hides its description in that case.
        label.setText(_description);
        label.setTextColor(ViewSettings.DescriptionColor);
        label.setTextSize(12.0f);
        // setMaxLines lets a short description use one line while capping longer ones at two.
        label.setMaxLines(2);
    }

    private void initializeImage(ImageView image, int resId)
    {
        image.setLayoutParams
                (
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                );
        image.setImageResource(resId);
        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
    }
}
