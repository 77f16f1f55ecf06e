/*
 * Builds the indicator views that a tab host shows for each tab page, choosing the view, its
 * state-dependent backgrounds and its text colours from the page's TabsStyle. getPageView is the
 * entry point. It first loads the theme ControlStyle for the chosen style into a field, then
 * dispatches to a private builder, and those builders read that field. So getPageView must run
 * before any of them, and before createToggleButtonRoundBackgroundDrawable. Toggle-button
 * backgrounds and the bottom-tab selected background are cached in instance fields on first use
 * and reused for later pages. Tab height comes from a static override shared by every instance,
 * and width comes from a per-instance override; each falls back to a per-style default.
 */
package zallatia.controls.tab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IndicatorDrawable;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.buttons.ButtonStyleFactory;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.settings.TabSettings;

public class TabPageFactory {

    /**
     * These sizes are scaled once through DisplayMeasure when the class initializes. The 35 and 45
     * values are the default toggle-button and bottom/action-bar tab heights that getTabHeight
     * returns.
     */
    private static final int ButtonDefaultHeight = DisplayMeasure.getInstance().scalePixelLength(35);
    private static final int ButtonDefaultWidth = DisplayMeasure.getInstance().scalePixelLength(70);
    private static final int ButtonDownDefaultHeight = DisplayMeasure.getInstance().scalePixelLength(45);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * This is passed to TextView.setTextSize(float), so it is read as scaled pixels.
     */
    private static final float ButtonTextSize = 12;
    /**
     * This is the inset passed to ButtonStyleFactory for the Normal-style tab backgrounds.
     */
    private static final float MARGIN = DisplayMeasure.getInstance().scalePixelLength(1.0F);
    /**
     * This field is static, so a height set through setTabPageHeight on any instance overrides
     * getTabHeight for every style and every factory. Null means the per-style default is used.
     */
    private static Integer _tabPageHeight;

    private Context _context;
    private TabWidget _tabWidget;

    /**
     * These hold per-state toggle-button drawables, built lazily. Index 0 is normal, 1 active
     * normal, 2 pressed and 3 active pressed, which is the order createBackgroundDrawable reads
     * them in.
     */
    private Drawable[] _buttonRound;
    private Drawable[] _buttonMid;
    private Drawable[] _buttonRoundLeft;
    private Drawable[] _buttonRoundRight;

    /**
     * This holds the selected-state background. createIconBackgroundDrawable fills it lazily,
     * while createNormalBackgroundDrawable overwrites it on every call, so both styles share this
     * one slot.
     */
    private Drawable _tabSelected;

    private Tab _tab;

    /**
     * getPageView loads this theme style. It is null until the first getPageView call.
     */
    private ControlStyle _controlStyle;
    /**
     * This is the per-instance width override for getTabWidth. Null means the per-style default is
     * used.
     */
    private Integer _tabPageWidth;

    /**
     * _controlStyle is not set here, so getPageView must be the first call that builds anything.
     */
    public TabPageFactory(Context context, TabWidget tabWidget, Tab tab)
    {
        _context = context;
        _tabWidget = tabWidget;
        _tab = tab;
    }

    //region static Methods

    public static ActionBarTabIndicator createActionBarTabIndicator(String title, StateListDrawable selector, IndicatorDrawable indicator, TabWidget tabWidget, Context context, ColorStateList color) {
        // Top padding stays zero. The height comes from getTabHeight, so the static height
        // override applies here too; without it, the ActionBarTabs default of 45 scaled pixels is
        // used.
        int margin = 0;
        int height = getTabHeight(TabsStyle.ActionBarTabs) ;

        ActionBarTabIndicator view = new ActionBarTabIndicator(context, tabWidget);
        // The indicator drawable sits to the right of the title. It may be null, as
        // createActionBarView passes it.
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, indicator, null);
        view.setBackground(selector);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        view.setPadding(Padding, margin, Padding, 0);
        view.setText(title);
        view.setTextColor(color);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        // The size 14 is in scaled pixels. The colour switches between selected and unselected
        // through the ColorStateList passed in.
        view.setTextSize(14);

        return view;
    }

    public static StateListDrawable createActionBarTabsBackgroundDrawable(Context context)
    {
        int firstLineHeight = 5;
        boolean showSecondLine = false;

        DividerDrawable drawable = new DividerDrawable(context, DividerStyle.TurquoiseBlue, 80);
        drawable.showSecondLine(showSecondLine);
        drawable.setFirstLineHeight(firstLineHeight);

        StateListDrawable states = new StateListDrawable();
        //Note: add the most significant state(s) first
        states.addState(new int[] { android.R.attr.state_selected },
                drawable);

        //Note: add an empty entry as the last state representing 'default' for when the button is neither focused nor selected
        states.addState(new int[0], null);

        return states;
    }

    /**
     * This is a thin wrapper that passes errorCount straight to IndicatorDrawable.
     */
    public static IndicatorDrawable createIndicatorDrawable(Context context, int errorCount)
    {
        return new IndicatorDrawable(context, errorCount);
    }

    /**
     * When the static override is set, it is returned regardless of style. Otherwise Normal,
     * Hidden, Circles and DropDownListOnActionBar use TabSettings.NormalPageHeight, ToggleButtons
     * uses 35 scaled pixels, and BottomTabs and ActionBarTabs use 45.
     */
    public static int getTabHeight(TabsStyle tabStyle)
    {
        Integer height = _tabPageHeight;
        if (height == null)
        {
            switch (tabStyle)
            {
                case Hidden:
                case Circles:
                case DropDownListOnActionBar:
                case Normal:
                    height = TabSettings.NormalPageHeight;
                    break;
                case ToggleButtons:
                    height = ButtonDefaultHeight;
                    break;
                case BottomTabs:
                    height = ButtonDownDefaultHeight;
                    break;
                case ActionBarTabs:
                    height = ButtonDownDefaultHeight;
                    break;
            }
        }

        return height;
    }

    //endregion

    //region Public Methods

    public View createBottomImageView(TabPage tabPage) throws LibraryException
    {
        // If the normal image is missing, createIconDrawable throws LibraryException before any
        // view is created. The selected image is optional.
        Bitmap image = tabPage.getImage();
        Bitmap selectedImage = tabPage.getImageSelected();
        String label = tabPage.getAmountText();

        StateListDrawable drawable = createIconDrawable(image, selectedImage);
        StateListDrawable background = createIconBackgroundDrawable();
        String amount;
        String indicator;

        ImageButton cardTextView;

        // The amount text and indicator reach the button only when the page asks to show an
        // amount; otherwise both are null.
        if(tabPage.showAmount())
        {
            amount = label;
            indicator = tabPage.getIndicator();
            cardTextView = createImageButton(drawable, background, amount, indicator);
        }
        else
            cardTextView = createImageButton(drawable, background, null, null);

        return cardTextView;
    }

    /**
     * This builds a single, fully rounded toggle button, used when it is the only one in the
     * widget. The drawables are built from _controlStyle on the first call and kept, so a later
     * style change does not rebuild them.
     */
    public StateListDrawable createToggleButtonRoundBackgroundDrawable()
    {
        if ( _buttonRound == null ) {
            Resources resources = _context.getResources();
            _buttonRound = new Drawable[4];

            _buttonRound[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal, ButtonStyleFactory.RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_normal));
            _buttonRound[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal, ButtonStyleFactory.RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_active_normal));
            _buttonRound[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed, ButtonStyleFactory.RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_pressed));
            _buttonRound[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed, ButtonStyleFactory.RoundMode.ALL, resources.getDrawable(R.drawable.sgm_m_active_pressed));
        }
        return createBackgroundDrawable(_buttonRound);
    }


    /**
     * The style's theme is loaded into _controlStyle before dispatching, so every builder below
     * sees the style of the current call.
     */
    public View getPageView(TabsStyle tabStyle, TabPage page) throws Exception
    {
        _controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Tab, tabStyle.getValue());

        View view;
        switch (tabStyle) {
            case Hidden:
                view = createHiddenCardsView();
                break;
            case Circles:
                view = createCirclesView();
                break;
            case DropDownListOnActionBar:
                // Only DropDownListOnActionBar and BottomTabs write the style back onto the page.
                page.setPageStyle(tabStyle);
                view = createHiddenCardsView();
                break;
            case Normal:
                view = createCardView(page);
                break;
            case ToggleButtons:
                view = createToggleButtonView(page);
                break;
            case BottomTabs:
                page.setPageStyle(tabStyle);
                view = createBottomImageView(page);
                break;
            case ActionBarTabs:
                view = createActionBarView(page);
                break;
            default:
                // Unknown reaches this branch because it has no builder. The message is looked up
                // through Dictionary by key, with a fallback text.
                throw new LibraryException(Dictionary.getInstance().translate("345a078a-377f-4167-93bc-57ca9d757149", "Nieznany typ prezentacji zakładek.", ContextType.Error));
         }

        return view;
    }

    /**
     * This only affects drawables built afterwards. Cached toggle and icon backgrounds keep the
     * resources they were made with.
     */
    public void setContext(Context context)
    {
        _context = context;
    }

    public void setTabPageHeight(int tabPageHeight)
    {
        // This writes the static field, so the height applies to all factories.
        _tabPageHeight = tabPageHeight;
    }

    public void setTabPageWidth(int tabPageWidth)
    {
        _tabPageWidth = tabPageWidth;
    }

    public void setTabWidget(TabWidget tabWidget)
    {
        _tabWidget = tabWidget;
    }

    //endregion

    //region Private Methods
    private int calculateImageHeight(int width, int height, int imageWidth)
    {
        // This is the width/height aspect ratio, and dividing the target width by it keeps that
        // ratio. For example, a 200x100 image scaled to width 80 gives 80 / 2.0 = 40.
        float proportion = (float) width / height;

        return (int) (imageWidth / proportion);
    }

    private View createActionBarView(TabPage page)
    {
        String title = page.getIndicator();
        StateListDrawable selector = createActionBarTabsBackgroundDrawable(_context);
        // The first matching row wins: selected tabs take the theme's Selected text colour and all
        // others take the Normal one. The property values must be Integers, or the casts fail.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[] { -android.R.attr.state_selected}
        };

        int[] colors = new int[] {
                (Integer)_controlStyle.getProperty(PropertyType.TextColor, ControlState.Selected),
                (Integer)_controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal)
        };

        ColorStateList myList = new ColorStateList(states, colors);

        // No indicator drawable is attached for action-bar tabs.
        ActionBarTabIndicator textView = createActionBarTabIndicator(title, selector, null, page.getTabWidget(), _context, myList);

        return textView;
    }

    /**
     * StateListDrawable picks the first entry whose state set matches. The two unpressed entries
     * require not focused and split on selected, and the two pressed entries split on selected. A
     * view that is focused but not pressed matches none of the four.
     */
    private StateListDrawable createBackgroundDrawable(Drawable[] buttons)
    {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{-android.R.attr.state_focused,
        -android.R.attr.state_selected, -android.R.attr.state_pressed}, buttons[0]);
        drawable.addState(new int[]{-android.R.attr.state_focused,
                android.R.attr.state_selected, -android.R.attr.state_pressed}, buttons[1]);
        drawable.addState(new int[]{-android.R.attr.state_selected,
        android.R.attr.state_pressed}, buttons[2]);
        drawable.addState(new int[]{android.R.attr.state_selected,
        android.R.attr.state_pressed}, buttons[3]);

        return drawable;
    }

    private void createBottomButton(StateListDrawable drawable, StateListDrawable background, ImageButton imageButton)
    {
        // BottomTabs width defaults to MATCH_PARENT unless a width override is set. Height
        // defaults to 45 scaled pixels.
        int width = getTabWidth(TabsStyle.BottomTabs);
        int height = getTabHeight(TabsStyle.BottomTabs);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width , height);
        // Gravity BOTTOM aligns the button to the bottom edge within its LinearLayout parent.
        layoutParams.gravity = Gravity.BOTTOM;
        imageButton.setLayoutParams(layoutParams);

        imageButton.setBackground(background);
        imageButton.setImageDrawable(drawable);
    }

    private Label createButtonCardText(String title, StateListDrawable drawable) throws Exception
    {
        Label textView = new Label(_context);
        // The size is fixed from the ToggleButtons defaults (70x35 scaled) unless overrides are
        // set. Titles wider than that are ellipsized at the end.
        int width = getTabWidth(TabsStyle.ToggleButtons);
        int height = getTabHeight(TabsStyle.ToggleButtons);

        textView.setLayoutParams(new LinearLayout.LayoutParams(width , height));
        textView.setMinimumWidth(ButtonDefaultWidth);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        textView.setTextValue(title);

        textView.setPadding(Padding, 0, Padding, 0);
        textView.setTextSize(ButtonTextSize);
        textView.setTypeface(Typeface.BOLD);

        textView.setEllipsize(TextUtils.TruncateAt.END);

        textView.setBackground(drawable);

        return textView;
    }

    /**
     * This builds a Normal-style tab: text below an optional image. It uses wrap_content layout
     * with a minimum size taken from getTabWidth and getTabHeight, so it can grow.
     */
    private Label createCardText(String title, Bitmap image, StateListDrawable drawable) throws Exception
    {
        Label textView = new Label(_context);
        textView.setBackground(drawable);

        int padding = 0;
        int width = getTabWidth(TabsStyle.Normal);
        int height = getTabHeight(TabsStyle.Normal);

        // With an image, the top padding becomes Padding and the bitmap is scaled to the tab width
        // minus both side paddings. calculateImageHeight keeps its aspect ratio.
        if(image != null)
        {
            padding = Padding;

            int imageWidth = width - padding - padding;
            int imageHeight = calculateImageHeight(image.getWidth(), image.getHeight(), imageWidth);

            Bitmap bitmap = Bitmap.createScaledBitmap(image, imageWidth, imageHeight, true);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to the scaled
            // size first.
            bitmapDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            textView.setCompoundDrawables(null, bitmapDrawable, null, null);
        }

        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setMinimumWidth(width);
        textView.setMinimumHeight(height);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // The top padding is Padding only when an image is shown; otherwise it is zero.
        textView.setPadding(Padding, padding, Padding, 0);

        textView.setTextValue(title);

        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[] { -android.R.attr.state_selected}
        };

        // This uses the same selected/normal colour mapping as createActionBarView.
        int[] colors = new int[] {
                (Integer)_controlStyle.getProperty(PropertyType.TextColor, ControlState.Selected),
                (Integer)_controlStyle.getProperty(PropertyType.TextColor, ControlState.Normal)
        };

        ColorStateList myList = new ColorStateList(states, colors);

        textView.setTextColor(myList);

        textView.setTextSize(14.7f);
        textView.setTypeface(Typeface.BOLD);


        return textView;
    }

    private View createCardView(TabPage tabPage) throws Exception
    {
        String title = tabPage.getDisplayTitle();
        Bitmap image = tabPage.getImage();
        StateListDrawable drawable = createNormalBackgroundDrawable();

        TextView textView = createCardText(title, image, drawable);

        return textView;
    }

    private View createCirclesView()
    {
        return createHiddenCardsView();
    }

    /**
     * This is a zero-by-zero view, so the tab exists for selection but takes no space in the
     * widget. Hidden, Circles and DropDownListOnActionBar all use it.
     */
    private View createHiddenCardsView()
    {
        View hiddenCard = new View(_context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
        hiddenCard.setLayoutParams(layoutParams);

        return hiddenCard;
    }

    /**
     * The divider is built once and cached in _tabSelected. If createNormalBackgroundDrawable ran
     * earlier, that field already holds the Normal selected drawable, and it is reused instead.
     * Each call still wraps it in a new StateListDrawable, where non-selected tabs get no
     * background.
     */
    private StateListDrawable createIconBackgroundDrawable() {
        if(_tabSelected == null)
        {
            int firstLineHeight = 5;
            boolean showSecondLine = false;
            DividerDrawable drawable = new DividerDrawable(_context, DividerStyle.TurquoiseBlue, 48);
            drawable.showSecondLine(showSecondLine);
            drawable.setFirstLineHeight(firstLineHeight);
            drawable.setSecondLineHeight(0);
            _tabSelected = drawable;
        }

        StateListDrawable selector = new StateListDrawable();
        //Note: add the most significant state(s) first
        selector.addState(new int[] { android.R.attr.state_selected },
                _tabSelected);

        //Note: add an empty entry as the last state representing 'default' for when the button is neither focused nor selected
        selector.addState(new int[0], null);

        return selector;
    }

    private StateListDrawable createIconDrawable(final Bitmap image, final Bitmap selectedImage) throws LibraryException
    {
        StateListDrawable drawable = new StateListDrawable();

        if(image == null)
            throw new LibraryException(Dictionary.getInstance().translate("538b8e06-3e54-48ad-a79f-ba1d23562506", "Brak obrazków dla zakładek.", ContextType.Error));

        // The selected entry is added first so it wins over the catch-all empty state. Without a
        // selected image, every state shows the normal image.
        if(selectedImage != null)
        {
            // setDensity changes the TabPage's own Bitmap objects, which the BitmapDrawables then
            // wrap.
            selectedImage.setDensity(160);
            BitmapDrawable selected = new BitmapDrawable(selectedImage);
            drawable.addState(new int[] { android.R.attr.state_selected },
                    selected);
        }

        image.setDensity(160);
        BitmapDrawable normal = new BitmapDrawable(image);
        drawable.addState(new int[0], normal);

        return drawable;
    }

    private ImageButton createImageButton(StateListDrawable drawable, StateListDrawable background, String text, String indicator) {
        // The text and indicator may be null when the page shows no amount. Size, gravity,
        // background and icon are applied by createBottomButton.
        BottomImageButtonTabIndicator imageButton = new BottomImageButtonTabIndicator(_context, _tab, text, indicator);

        createBottomButton(drawable, background, imageButton);

        return imageButton;
    }

    /**
     * Unlike the toggle backgrounds, these are rebuilt on every call, with the top corners rounded
     * and a MARGIN inset. The selected one also replaces _tabSelected.
     */
    private StateListDrawable createNormalBackgroundDrawable()
    {
        _tabSelected = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Selected, ButtonStyleFactory.RoundMode.TOP, MARGIN, 0, _context.getResources().getDrawable(R.drawable.tabselected));

        Drawable _tabUnSelected = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal, ButtonStyleFactory.RoundMode.TOP, MARGIN, 0, _context.getResources().getDrawable(R.drawable.tabunselected));

        StateListDrawable selector = new StateListDrawable();

        //Note: add the most significant state(s) first
        selector.addState(new int[] { android.R.attr.state_selected },
                _tabSelected);

        //Note: add an empty entry as the last state representing 'default' for when the button is neither focused nor selected
        selector.addState(new int[0], _tabUnSelected);

        return selector;
    }

    /**
     * This is the middle segment, with no rounded corners. It is cached in the same way as the
     * other toggle sets.
     */
    private StateListDrawable createToggleButtonMiddleBackgroundDrawable() {
        if ( _buttonMid == null ) {
            Resources resources = _context.getResources();
            _buttonMid = new Drawable[5];

            _buttonMid[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal, ButtonStyleFactory.RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_normal));
            _buttonMid[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal, ButtonStyleFactory.RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_active_normal));
            _buttonMid[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed, ButtonStyleFactory.RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_pressed));
            _buttonMid[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed, ButtonStyleFactory.RoundMode.NONE, resources.getDrawable(R.drawable.sgm_m_active_pressed));
        }
        return createBackgroundDrawable(_buttonMid);
    }

    /**
     * This is the left segment, rounded on the left only. It is applied to the first button once a
     * second one is added.
     */
    private StateListDrawable createToggleButtonRoundLeftBackgroundDrawable (){

        if ( _buttonRoundLeft == null ) {
            Resources resources = _context.getResources();
            _buttonRoundLeft = new Drawable[4];

            _buttonRoundLeft[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal, ButtonStyleFactory.RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_normal));
            _buttonRoundLeft[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal, ButtonStyleFactory.RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_active_normal));
            _buttonRoundLeft[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed, ButtonStyleFactory.RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_pressed));
            _buttonRoundLeft[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed, ButtonStyleFactory.RoundMode.LEFT, resources.getDrawable(R.drawable.sgm_l_active_pressed));
        }
        return createBackgroundDrawable(_buttonRoundLeft);
    }

    /**
     * This is the right segment. Every newly added toggle button after the first gets it, because
     * the new button is always the last one.
     */
    private StateListDrawable createToggleButtonRoundRightBackgroundDrawable()
    {
        if ( _buttonRoundRight == null ) {
            Resources resources = _context.getResources();
            _buttonRoundRight = new Drawable[4];

            _buttonRoundRight[0] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Normal, ButtonStyleFactory.RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_normal));
            _buttonRoundRight[1] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActiveNormal, ButtonStyleFactory.RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_active_normal));
            _buttonRoundRight[2] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.Pressed, ButtonStyleFactory.RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_pressed));
            _buttonRoundRight[3] = ButtonStyleFactory.createButtonDrawableForState(_controlStyle, ControlState.ActivePressed, ButtonStyleFactory.RoundMode.RIGHT, resources.getDrawable(R.drawable.sgm_r_active_pressed));
        }
        return createBackgroundDrawable(_buttonRoundRight);
    }


    /**
     * The neighbouring button is reshaped so the row reads as one segmented control. With no
     * children, the new button is fully rounded. With one child, the existing button becomes the
     * left end and the new one the right end. With more, the current last button, previously the
     * right end, becomes a middle segment and the new one the right end. For example, adding a
     * third tab sees count 2 and restyles child 1. Existing children must be Labels for the casts
     * to succeed.
     */
    private View createToggleButtonView(TabPage tabPage) throws Exception
    {
        String title = tabPage.getIndicator();
        StateListDrawable drawable;
        int count = _tabWidget.getChildCount();

        if(count == 0)
                drawable = createToggleButtonRoundBackgroundDrawable();
            else if(count == 1)
            {
                drawable = createToggleButtonRoundLeftBackgroundDrawable();

                Label textViewFirst = (Label)_tabWidget.getChildAt(0);
                textViewFirst.setBackground(drawable);

                drawable = createToggleButtonRoundRightBackgroundDrawable();
            }
            else
            {
                drawable = createToggleButtonMiddleBackgroundDrawable();

                Label textViewFirst = (Label)_tabWidget.getChildAt(count - 1);
                textViewFirst.setBackground(drawable);
                drawable = createToggleButtonRoundRightBackgroundDrawable();
            }

        TextView textView = createButtonCardText(title, drawable);

        return textView;
    }

    /**
     * The per-instance override wins for every style. Otherwise Normal, Hidden, Circles and
     * DropDownListOnActionBar use TabSettings.NormalPageWidth, ToggleButtons uses 70 scaled
     * pixels, and BottomTabs uses MATCH_PARENT, which tells LinearLayout.LayoutParams to fill the
     * parent.
     */
    private int getTabWidth(TabsStyle tabStyle)
    {
        Integer width = _tabPageWidth;
        if (width == null)
        {
            switch (tabStyle)
            {
                case Hidden:
                case Circles:
                case DropDownListOnActionBar:
                case Normal:
                    width = TabSettings.NormalPageWidth;
                    break;
                case ToggleButtons:
                    width = ButtonDefaultWidth;
                    break;
                case BottomTabs:
                    width = LinearLayout.LayoutParams.MATCH_PARENT;
                    break;
            }
        }

        return width;
    }

    //endregion
}
