/*
 * Builds a compact clickable card button for one survey section: a horizontal panel, as tall as
 * its parent and as wide as its content, holding a spacer followed by an image chosen by the
 * caller's resource id. The whole panel, not the image, receives the click listener and carries
 * the section as its tag. Enabled and visibility changes from the section reach the panel through
 * the base class, and visibility also toggles an optional divider.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.binaryedit.ViewSettings;

import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.survey.SurveySection;

public class SurveyCardPanelBuilder extends SurveyBaseBuilder
{
    private final Context _context;
    private final SurveySection _item;
    private final int _cardButtonResId;
    private final View.OnClickListener _cardButtonClickListener;

    private Panel _mainPanel;
    private VerticalSpacer _divider;
    /**
     * Scaled once at class load from 90 and shared by all instances.
     */
    private final static int PanelMinHeight = DisplayMeasure.getInstance().scalePixelLength(90);

    public SurveyCardPanelBuilder
            (
                    final Context context,
                    int cardButtonResId,
                    final SurveySection item,
                    final View.OnClickListener cardButtonClickListener
            )
    {
        super(item);

        _context = context;
        _cardButtonResId = cardButtonResId;
        _item = item;
        _cardButtonClickListener = cardButtonClickListener;
    }

    @Override
    public View build()
    {
        _mainPanel = new Panel(_context);
        initializeMainPanel(_mainPanel);
        _mainPanel.setClickable(true);
        _mainPanel.setTag(_item);
        // The listener sits on the panel, so a tap anywhere on it, including the spacer, reports
        // the panel view, whose tag is the section.
        _mainPanel.setOnClickListener(_cardButtonClickListener);

        ImageView cardButton = new ImageView(_context);
        initializeCardButton(cardButton, _cardButtonResId);

        HorizontalSpacer divider = new HorizontalSpacer(_context);

        // The spacer is added before the image so it appears to the left of the button.
        _mainPanel.addView(divider);
        _mainPanel.addView(cardButton);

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
        if (_divider != null)
        {
            _divider.setVisible(value);
        }
    }

    @Override
    protected void initializeMainPanel(Panel panel)
    {
        super.initializeMainPanel(panel);

        // Width WRAP_CONTENT and height MATCH_PARENT: the card button stretches to the height of
        // the row that contains it and stays as narrow as its content.
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setBackground(SurveyViewSettings.CardButtonPanelBackground);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setMinHeight(new Unit(PanelMinHeight));
        // Replaces the background drawable set a few lines above with a plain color of value 0, so
        // this color is what the panel ends up showing.
        panel.setBackgroundColor
                (
                        0
                );
    }

    private void initializeCardButton(ImageView image, int resId)
    {
        image.setLayoutParams
                (
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                );
        image.setImageResource(resId);
        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
    }
}
