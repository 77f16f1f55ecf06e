/*
 * Builds a clickable horizontal row for one survey section: a label that takes the free width and
 * a delete icon at the right end. Both the row and the icon carry the section as their tag, and
 * the icon calls the remove listener given to the constructor, so that listener can tell from the
 * clicked view which section to act on. Enabled and visibility changes from the section arrive
 * through the base class and are applied to the row; visibility also toggles an optional divider.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryedit.ViewSettings;

import mobile.touch.core.R;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.survey.SurveySection;

public class SurveyButtonPanelBuilder extends SurveyBaseBuilder
{
    private final Context _context;
    private final SurveySection _item;
    private final View.OnClickListener _removeClickListener;

    private Panel _mainPanel;
    private VerticalSpacer _divider;
    /**
     * Computed once when the class loads by scaling 90 through the shared display measure, and
     * shared by every instance.
     */
    private final static int PanelMinHeight = DisplayMeasure.getInstance().scalePixelLength(90);

    public SurveyButtonPanelBuilder
            (
                    final Context context,
                    final SurveySection item,
                    final View.OnClickListener removeClickListener
            )
    {
        // Registers this builder as the section's state listener; because build has not run yet,
        // early state callbacks find _mainPanel null and do nothing.
        super(item);

        _context = context;
        _item = item;
        _removeClickListener = removeClickListener;
    }

    @Override
    public View build()
    {
        _mainPanel = new Panel(_context);
        initializeMainPanel(_mainPanel);
        // The row is made clickable and tagged with the section, but no click listener is set on
        // it here; only the delete icon gets one.
        _mainPanel.setClickable(true);
        _mainPanel.setTag(_item);

        Label descriptionLabel = new Label(_context);
        initializeDescriptionLabel(descriptionLabel);

        ImageView deleteButton = new ImageView(_context);
        initializeDeleteButton(deleteButton);

        _mainPanel.addView(descriptionLabel);
        // The label goes first so its weight lets it fill the row, leaving the icon its own width
        // at the end.
        _mainPanel.addView(deleteButton);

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
        // The divider is optional and only follows visibility; enabled state is not applied to it.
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
                        SurveyViewSettings.GoToVerticalPadding,
                        0,
                        SurveyViewSettings.GoToVerticalPadding
                );
        panel.setBackground(SurveyViewSettings.CardButtonPanelBackground);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        // The minimum height keeps the row at least the scaled panel height when its content is
        // shorter.
        panel.setMinHeight(new Unit(PanelMinHeight));
    }

    private void initializeDeleteButton(ImageView image)
    {
        image.setBackgroundColor
                (
                        0
                );
        image.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_clear_active));
        image.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        image.setLayoutParams
                (
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                );
        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
        image.setClickable(true);
        // The tag is how the shared remove listener can tell which section's icon was clicked.
        image.setTag(_item);
        image.setOnClickListener(_removeClickListener);
    }

    private void initializeDescriptionLabel(Label label)
    {
        label.setLayoutParams
                (
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                );
        // START follows layout direction, so text aligns left in left-to-right locales and right
        // in right-to-left ones.
        label.setGravity(Gravity.START);
    }
}
