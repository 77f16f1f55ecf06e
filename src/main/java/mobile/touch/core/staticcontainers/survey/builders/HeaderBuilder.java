/*
 * Builds a survey header row: a leading icon, a title column with a bold single-line name over a
 * smaller description, and optionally a trailing clickable image or image button. build() creates
 * the views and keeps the two labels, so setName and setDescription work only after build() has
 * run. The enabled, visible and required setters are empty, so those states leave the header
 * unchanged. The trailing view appears only when an additional resource id was given, and it
 * carries the supplied click listener and tag.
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
import zallatia.controls.binaryedit.ViewSettings;
import zallatia.controls.buttons.ImageButton;

import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;

public class HeaderBuilder
    extends SurveyBaseBuilder
{
    
    
    

    private final Context _context;
    
    
    private final int _resId;

    private Label _nameLabel;

    private Label _descriptionLabel;
    
    private final Integer _additionalResId;
    
    private final View.OnClickListener _additionalViewClicked;
    
    private Object _additionalTag;

    private final boolean _additionalImageAsImageButton;
    

    /**
     * Header without the trailing view: no additional resource, listener or tag, and a plain image
     * choice.
     */
    public HeaderBuilder(Context context, int resId)
    {
        this(context, resId, null, null, null, false);
    }

    /**
     * additionalImageAsImageButton selects an ImageButton set up by initializeImageButton instead
     * of a padded ImageView.
     */
    public HeaderBuilder(Context context, int resId, Integer additionalResId, View.OnClickListener additionalViewClicked, Object additionalTag, boolean additionalImageAsImageButton)
    {
        super(null);
        
        _context = context;
        _resId = resId;
        _additionalResId = additionalResId;
        _additionalViewClicked = additionalViewClicked;
        _additionalTag = additionalTag;
        _additionalImageAsImageButton = additionalImageAsImageButton;
    }


    /**
     * This and the next two setters do nothing, so enabling, hiding or requiring the section
     * leaves the header as built.
     */
    @Override public void setEnabled(boolean isEnabled) throws Exception 
    {
    }

    @Override
    public void setVisible(boolean isVisible)
        throws Exception 
    {
    }

    @Override
    public void setRequired(boolean isRequired)
        throws Exception 
    {
    }

    /**
     * Needs build() first, since the name label is created there.
     */
    public void setName(String name)
    {
        _nameLabel.setText(name);
    }

    @Override
    public View build()
    {
        Panel mainPanel = new Panel(_context);
        this.initializeMainPanel(mainPanel);
        
        ImageView image = new ImageView(_context);
        this.initializeImage(image, _resId);
        
        Panel titlePanel = new Panel(_context);
        this.initializeTilePanel(_context, titlePanel);
        
        // The order of addView sets the left-to-right order: icon, then title column, then the
        // optional trailing view.
        mainPanel.addView(image);
        mainPanel.addView(titlePanel);
        
        // The trailing view is added only when an extra resource id was given; otherwise the
        // stored listener and tag go unused.
        if (_additionalResId != null)
        {
            android.widget.ImageView additionalView;
            
            if (_additionalImageAsImageButton)
            {
                
                ImageButton imageButton = new ImageButton(_context);
                this.initializeImageButton(imageButton, _additionalResId);
                additionalView = imageButton;
            }
            else
            {
                ImageView additionalImageView = new ImageView(_context);
                this.initializeImage(additionalImageView, _additionalResId);
                additionalView = additionalImageView;
            }
            
            // Both variants get the same listener and tag, so a click handler can read the tag
            // back from the clicked view.
            additionalView.setClickable(true);
            additionalView.setOnClickListener(_additionalViewClicked);
            additionalView.setTag(_additionalTag);
            
            
            mainPanel.addView(additionalView);
        }
        
        return mainPanel;
    }

    /**
     * Needs build() first. A null description hides the label with GONE, so the name sits alone in
     * the vertically centered column; an empty string keeps the label visible.
     */
    public void setDescription(String name)
    {
        _descriptionLabel.setText(name);
        _descriptionLabel.setVisibility(name == null ? View.GONE : View.VISIBLE);
    }
    
    
    @Override
    protected void initializeMainPanel(Panel panel)
    {
        // Runs the base setup first; the settings below are applied afterwards, so they win where
        // both touch the same property.
        super.initializeMainPanel(panel);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panel.setLayoutParams(layoutParams);
        
        panel.setOrientation(LinearLayout.HORIZONTAL);
        // No left padding, so the leading icon's own horizontal padding sets its gap from the
        // edge.
        panel.setPadding(
                0,
                SurveyViewSettings.TopPadding,
                SurveyViewSettings.RightPadding,
                SurveyViewSettings.BottomPadding);
    }

    
    private void initializeImage(android.widget.ImageView image, int imageResId)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(layoutParams);
        image.setImageResource(imageResId);
        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
    }

    /**
     * Unlike initializeImage, it adds no padding and centers the image without scaling it.
     */
    private void initializeImageButton(android.widget.ImageView image, int imageResId)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(layoutParams);
        image.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        image.setImageResource(imageResId);
    }
    
    private void initializeTilePanel(Context context, Panel titlePanel)
    {
        // Weight 1 lets the title column take all the width left after the icon and the trailing
        // view.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        titlePanel.setLayoutParams(layoutParams);
        titlePanel.setOrientation(LinearLayout.VERTICAL);
        titlePanel.setGravity(Gravity.CENTER_VERTICAL);

        _nameLabel = new Label(context);
        this.initializeTitleTitleNameLabel(_nameLabel);

        _descriptionLabel = new Label(context);
        this.initializeTitleTitleDescriptionLabel(_descriptionLabel);

        titlePanel.addView(_nameLabel);
        titlePanel.addView(_descriptionLabel);
    }
    
    private void initializeTitleTitleDescriptionLabel(Label titleNameLabel)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleNameLabel.setLayoutParams(layoutParams);
        titleNameLabel.setTextColor(ViewSettings.DescriptionColor);
        titleNameLabel.setTextSize(12.0f);
    }

    /**
     * The name is kept to one line and cut with an ellipsis at the end when it is too long.
     */
    private void initializeTitleTitleNameLabel(Label titleNameLabel)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleNameLabel.setLayoutParams(layoutParams);
        titleNameLabel.setTextColor(SurveyViewSettings.TitleColor);
        titleNameLabel.setTypeface(Typeface.BOLD);
        titleNameLabel.setTextSize(14.7f);
        titleNameLabel.setSingleLine();
        titleNameLabel.setEllipsize(TextUtils.TruncateAt.END);
    }
}
