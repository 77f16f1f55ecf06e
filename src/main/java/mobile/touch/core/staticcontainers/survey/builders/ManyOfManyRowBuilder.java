/*
 * Builds one horizontal row of the many-of-many panel: a name label, followed, unless read-only,
 * by either a delete icon or, for the clear-all placeholder item, a clear button with a cross
 * icon. The delete icon routes through handleDelete to OnEntityDeleted.deleted with this row's
 * item. The clear button uses the listener passed to the six-argument constructor. Padding and
 * caption constants are computed once when the class loads, from the display-scaling and
 * dictionary singletons.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.binaryedit.OnEntityDeleted;
import zallatia.controls.binaryedit.ViewSettings;
import zallatia.controls.buttons.Button;

import mobile.touch.core.R;

public class ManyOfManyRowBuilder
{

    
    /**
     * Computed once at class load and shared by every clear button.
     */
    private static final int ClearButtonPaddingHorizontal = DisplayMeasure.getInstance().scalePixelLength(10);

    private static final int ClearButtonPaddingVertival = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Caption for the clear button, looked up through the dictionary once at class load.
     */
    private static final String ClearText = Dictionary.getInstance().translate("afd9b40f-80ac-4af6-b903-62692e36cf19", "Wyczyść", ContextType.UserMessage);

    /**
     * Opaque white as an Android ARGB color int.
     */
    private static final int ClearTextColor = 0xFFFFFFFF;

    
    private Context _context;
    
    private ManyOfManyItem _entity;
    
    private OnEntityDeleted _entityDeleted;
    
    private boolean _isDone;
    
    private View _rootView;
    
    /**
     * Null unless the six-argument constructor was used; only the clear button reads it.
     */
    private View.OnClickListener _bigDeleteClicked;

    /**
     * Wraps handleDelete so that exceptions go to ExceptionHandler instead of escaping the click
     * handler.
     */
    private View.OnClickListener _deleteClicked = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try
            {
                ManyOfManyRowBuilder.this.handleDelete();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    

    public ManyOfManyRowBuilder(Context context, ManyOfManyItem entity, OnEntityDeleted itemDeleted, boolean isDone, View rootView)
    {
        _context = context;
        _entity = entity;
        _entityDeleted = itemDeleted;
        _isDone = isDone;
        _rootView = rootView;
    }

    /**
     * Used for the clear-all row, so that its button calls the panel's delete-all handler.
     */
    public ManyOfManyRowBuilder(Context context, ManyOfManyItem entity, OnEntityDeleted itemDeleted, boolean isDone, View rootView, View.OnClickListener bigDeleteClicked)
    {
        this(context, entity, itemDeleted, isDone, rootView);

        _bigDeleteClicked = bigDeleteClicked;
    }


    public View build()
    {
        Panel mainPanel = new Panel(_context);
        this.initializeMainPanel(mainPanel);
        
        Label nameLabel = this.initializeNameLabel(_context);
        mainPanel.addView(nameLabel);

        // Read-only rows show only the name label.
        if (_isDone == false)
        {
            if (_entity.isClearButton() == false)
            {
                Panel deletePanel = this.initializeDeletePanel(_context);
                mainPanel.addView(deletePanel);
            }
            else
            {
                Panel bigDelete = this.initializeBigDeletePanel(_context);
                mainPanel.addView(bigDelete);
            }
        }
        
        return mainPanel;
    }

    
    /**
     * Moves focus to the root view first, then reports this row's item; with a null callback the
     * click only moves focus.
     */
    protected void handleDelete()
        throws Exception
    {
        if (_rootView != null)
        {
            _rootView.requestFocus();
        }

        if (_entityDeleted != null)
        {
            _entityDeleted.deleted(_entity);
        }
    }
    

    private Panel initializeBigDeletePanel(Context context)
    {
        Panel result = new Panel(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        result.setLayoutParams(layoutParams);
        result.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
        result.setGravity(Gravity.CENTER_VERTICAL);

        Drawable cross =  BitmapManager.getInstance().getResourceDrawable(R.drawable.clear_on);

        Button clearButton = new Button(context);
        clearButton.setText(ClearText);
        clearButton.setTextColor(ClearTextColor);
        clearButton.setGravity(Gravity.CENTER);
        clearButton.setButtonStyle(ButtonStyle.RedSand);
        clearButton.setOnClickListener(_bigDeleteClicked);
        clearButton.setPadding(ClearButtonPaddingHorizontal, ClearButtonPaddingVertival, ClearButtonPaddingHorizontal, ClearButtonPaddingVertival);
        // Puts the cross drawable to the right of the caption, at its intrinsic size.
        clearButton.setCompoundDrawablesWithIntrinsicBounds(null, null, cross, null);

        result.addView(clearButton);

        return result;
    }

    private Panel initializeDeletePanel(Context context)
    {
        Panel result = new Panel(context);
        // Full row height together with centered gravity keeps the icon vertically centered in the
        // row.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        result.setLayoutParams(layoutParams);
        result.setPadding(ViewSettings.HorizontalPadding, 0, 0, 0);
        result.setGravity(Gravity.CENTER_VERTICAL);

        ImageView action = new ImageView(_context);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        action.setLayoutParams(layoutParams2);
        action.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
        action.setImageResource(R.drawable.del_act);
        action.setClickable(true);
        action.setOnClickListener(_deleteClicked);

        result.addView(action);
        
        return result;
    }
    
    private void initializeMainPanel(Panel panel)
    {
        // Every row gets the same fixed height from ViewSettings.AnswerSize.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewSettings.AnswerSize.intValue());
        panel.setLayoutParams(layoutParams);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(ViewSettings.ContentHorizontalPadding, ViewSettings.VerticalPadding, 0, ViewSettings.VerticalPadding);
    }
    
    private Label initializeNameLabel(Context context)
    {
        Label result = new Label(context);
        // Weight 1 gives the name the width left after the delete control, and long names wrap to
        // at most two lines. For the clear-all placeholder the name is null.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        result.setLayoutParams(layoutParams);
        result.setText(_entity.getName());
        result.setTextColor(ViewSettings.DescriptionColor);
        result.setTextSize(12.0f);
        result.setMaxLines(2);
        result.setPadding(ViewSettings.ContentHorizontalPadding, 0, 0, 0);
        
        return result;
    }
}
