/*
 * Builds a horizontal search bar for a list: a single-line text box with a clear icon laid over
 * its right end, a barcode-scanner button and an optional cancel button. Typing is debounced:
 * handleValueChanged posts _runnable 500 ms later whenever the text length differs from the length
 * last filtered, and the runnable records the new length and calls applyFilter(text, false).
 * applyFilter stores the text as one Contains entry under a pseudo-column key in _filterMap and
 * passes the whole map to the parent through applyQuickSearch. The clear icon, the cancel button
 * and a switch to visible all reset the text, and applyFilter drops the key when the text is
 * empty.
 */
package zallatia.controls.multirowlist.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.SlidingDrawerStyle;
import zallatia.controls.textbox.Style;
import zallatia.controls.textbox.TextBox;

import java.util.HashMap;
import java.util.Map;

public class QuickSearchView extends Panel {

    // PRIVATE FIELDS

    /**
     * Nazwa klucza używanego do definicji pustej kolumny wyszukiwania we filtrze.
     * <p/>
     * Podstawę stanowi fakt, że żadna kolumna obiektu w systemie nie będzie
     * miała nazwy zaczynającej się od podwójnego myślnika co pozwala
     * jednoznacznie zidentyfikować tę kolumnę.
     */
    private static final String ColumnMapping = "__allColumns";

    /**
     * Numer separatora używanego do wyszukiwanie złorzonych fraz
     */
    private static final int MultiFrazeSearchSeparator = 249;

    /**
     * Delay in milliseconds before a length-changing edit reaches the filter; each further edit
     * inside the delay starts it again.
     */
    private static final long TimerValue = 500;


    /**
     * Wysokość przycisków.
     */
    protected static final int ButtonHeight = DisplayMeasure.getInstance().scalePixelLength(45);

    /**
     * Szerokość przycisków.
     */
    protected static final int ButtonWidth = DisplayMeasure.getInstance().scalePixelLength(43);

    /**
     * Line and background colours picked by setBackgroundStyle; the Blue and Black styles share
     * the blue line colours.
     */
    private static final int BlueBottomLineColor = CustomColor.QUICK_SEARCH_VIEW_BLUE_BOTTOM_LINE_COLOR;

    private static final int BlueTopLineColor = CustomColor.QUICK_SEARCH_VIEW_BLUE_TOP_LINE_COLOR;


    /**
     * Sdensowany padding poziomy.
     */
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(5);

    /**
     * Sdensowany padding pionowy TextBoxa.
     */
    private static final int TextBoxVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(3);
    /**
     * Sdensowany padding pionowy.
     */
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(5);
    /**
     * Wysokość panelu.
     */
    private static final int ViewHeight = DisplayMeasure.getInstance().scalePixelLength(45);

    private static final int YellowBackgroundColor = CustomColor.QUICK_SEARCH_VIEW_YELLOW_BACKGROUND_COLOR;

    private static final int YellowBottomLineColor = CustomColor.QUICK_SEARCH_VIEW_YELLOW_BOTTOM_LINE_COLOR;

    private static final int YellowTopLineColor = CustomColor.QUICK_SEARCH_VIEW_YELLOW_TOP_LINE_COLOR;

    /**
     * Created in initialize, so setEnabled and updateScannerButtonVisibility need initialize to
     * have run first.
     */
    private ImageButton _barcodeScannerButton;
    /**
     * Called with this view as its argument when the scanner button is clicked; while it is null
     * the click does nothing.
     */
    private View.OnClickListener _barcodeScannerOpen;
    /**
     * Stays null when the view is built with cancelButtonVisible false, so getCancelButton can
     * return null.
     */
    private ImageButton _cancelButton;
    /**
     * Clear icon laid over the right end of the text box; applyFilter shows it only while the text
     * is non-empty.
     */
    private ImageView _deleteButton;


    /**
     * Parametr określający, czy klawiatura ma być automatycznie pokazywana po wyczyszczeniu pola przeszukiwania
     */
    private boolean _enableFastKeybordShow;


    /**
     * Tablica przechownująca bieżący filtr wyszukiwania.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();

    /**
     * Created without a Looper argument, so it posts to the thread that builds the view; it runs
     * the delayed filter runnable.
     */
    private final Handler _handler = new Handler();
    /**
     * Referencja na macierzysty kontrolke.
     */
    private final IListWithQuickSearch _parent;

    /**
     * Referencja na kontrolkę Textbox.
     */
    TextBox _textBox;
    /**
     * Referencja na panel znajdujący się wewnątrz pola przeszukiwania.
     */
    private final Panel _panelLayout;
    /**
     * Referencja na górną poziomą linie w panelu.
     */
    private final LinearLayout _topHorizontalLine;
    /**
     * Referencja na dolną poziomą linie w panelu.
     */
    private final LinearLayout _bottomHorizontalLine;

    /**
     * Referencja na metodę zarządzającą wyświetlaniem klawiatury ekranowej.
     */
    protected InputMethodManager _inputMethodManager;

    /**
     * Read lazily by getMultiFrazeSearchSeparator: null means not read yet, and an empty string is
     * cached when no value is found.
     */
    private String _multiFrazeSearchSeparator;
    /**
     * Text length at the last filter run; handleValueChanged compares the current length with it
     * to choose between delaying and running at once.
     */
    private int _lastLength;
    private boolean _showScannerButton;
    /**
     * On failure the runnable removes any queued copy of itself, so a pending delayed run does not
     * repeat the same error.
     */
    private final Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            try {
                applyFilter();
            } catch (Exception ex) {
                _handler.removeCallbacks(_runnable);
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Guarded by OnSingleClickListener; errors from the scanner callback go to ExceptionHandler
     * and are not thrown out of the click.
     */
    private View.OnClickListener _barcodeScannerButtonClicked = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            try {
                handleBarcodeScannerClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private boolean _cancelButtonVisible = true;

    /**
     * Matches the panel colour set in initialize, so calling setBackgroundStyle(Blue) on a new
     * view changes nothing.
     */
    private SlidingDrawerStyle _currentStyle = SlidingDrawerStyle.Blue;
    /**
     * When false, handleValueChanged skips the delay and filters at once; the clear icon sets it
     * false only around its own setTextValue call.
     */
    private boolean _waitForNextKey = true;

    private OnValueChanged _valueChanged = new OnValueChanged() {

        @Override
        public void valueChanged() {
            handleValueChanged();
        }
    };

    public QuickSearchView(Context context, IListWithQuickSearch parent) {

        this(context, parent, true);
    }

    /**
     * Builds the child controls before initialize, because initialize configures them and adds
     * them to the layout; the cancel button exists only when cancelButtonVisible is true.
     */
    public QuickSearchView(Context context, IListWithQuickSearch parent, boolean cancelButtonVisible) {
        super(context);

        _parent = parent;
        _cancelButtonVisible = cancelButtonVisible;

        //
        // Create base controls
        //

        _textBox = new TextBox(context);

        if (_cancelButtonVisible)
            _cancelButton = new ImageButton(context);

        _panelLayout = new Panel(context);

        _topHorizontalLine = new LinearLayout(context);
        _bottomHorizontalLine = new LinearLayout(context);

        initialize(context);
    }

    /**
     * Metoda czyszcząca kryteria wyszukiwania zawarte w kontrolce.
     */
    public void clearAllFilters() {
        // Empties the stored criteria first, then the text; it does not call the parent's
        // applyQuickSearch itself, unlike clearSearchText.
        _filterMap.clear();

        try {
            _textBox.setTextValue("");
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Metoda czyszcząca tylko pole przechowujące słowo do wyszukiwania.
     */
    public void clearSearchText() throws Exception {
        _textBox.setTextValue("");
        // Re-filters with closePanel false, so the parent receives the map without the all-columns
        // entry while the panel stays open.
        applyFilter();
    }

    /**
     * Metoda zamykająca okienko wyszukiwarki.
     */
    public void closePanel() throws Exception {
        // Wyczyść tekst w panelu wyszukiwania
        _textBox.setTextValue("");

        // Wymuś zastosowanie filtra (wyzerowanie)
        applyFilter(null, true);
    }

    /**
     * Zwraca bieżący filtr wyszukiwania.
     *
     * @return Bieżący filtr wyszukiwania.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        // Returns the live map rather than a copy, so a caller's changes are sent with the next
        // applyFilter.
        return _filterMap;
    }

    /**
     * Does nothing when the style is unchanged; Black pairs its own panel background with the blue
     * line colours.
     */
    public void setBackgroundStyle(SlidingDrawerStyle style) {
        if (!_currentStyle.equals(style)) {
            _currentStyle = style;
            switch (style) {
                case Blue:
                    _panelLayout.setBackgroundColor(CustomColor.SearchViewOldBackgroundColor);
                    _topHorizontalLine.setBackgroundColor(BlueTopLineColor);
                    _bottomHorizontalLine.setBackgroundColor(BlueBottomLineColor);
                    break;
                case Yellow:
                    _panelLayout.setBackgroundColor(YellowBackgroundColor);
                    _topHorizontalLine.setBackgroundColor(YellowTopLineColor);
                    _bottomHorizontalLine.setBackgroundColor(YellowBottomLineColor);
                    break;

                case Black:
                    _panelLayout.setBackgroundColor(CustomColor.FilterBottomBarBackground);
                    _topHorizontalLine.setBackgroundColor(BlueTopLineColor);
                    _bottomHorizontalLine.setBackgroundColor(BlueBottomLineColor);
                    break;
            }
        }
    }

    public void setBarcodeScannerOpen(View.OnClickListener barcodeScannerOpen) {
        this._barcodeScannerOpen = barcodeScannerOpen;
    }

    public void setEnableFastKeybordShow(boolean enableFastKeybordShow) {
        _enableFastKeybordShow = enableFastKeybordShow;
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);
        _barcodeScannerButton.setEnabled(enabled);
        _barcodeScannerButton.setAlpha(enabled ? 1 : 0.5f);
    }

    /**
     * Left empty: server rule checks have no effect on this view.
     */
    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck serverRuleCheck) {
    }

    /**
     * Filters are cleared only on a change from not-visible to visible, e.g. GONE to VISIBLE
     * clears them while VISIBLE to VISIBLE keeps the query; any non-visible value hides the
     * keyboard.
     */
    @Override
    public void setVisibility(int visibility) {
        int oldVisibility = getVisibility();
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            if (oldVisibility != View.VISIBLE)
                clearAllFilters();
        } else
            showKeyboard(false);
    }

    /**
     * Needs _inputMethodManager, which is set in initialize; true toggles the soft input for the
     * text box's window and false hides it.
     */
    public void showKeyboard(boolean value) {
        if (value)

            _inputMethodManager.toggleSoftInputFromWindow(_textBox.getWindowToken(), 0, InputMethodManager.HIDE_IMPLICIT_ONLY);

        else
            _inputMethodManager.hideSoftInputFromWindow(_textBox.getWindowToken(), 0);

    }

    public void showScannerButton(boolean showScannerButton) {
        _showScannerButton = showScannerButton;
        updateScannerButtonVisibility();
    }

    public void updateScannerButtonVisibility() {
        String value = _textBox.getTextValue();

        // The scanner button shows only when enabled and the text is null or empty, e.g. "" gives
        // VISIBLE and "a" gives GONE.
        int visibility = _showScannerButton && (value == null || value.isEmpty()) ? View.VISIBLE : View.GONE;
        _barcodeScannerButton.setVisibility(visibility);
    }

    /**
     * Przeszukuj obiekt z kolekcji obiektów listy.
     */
    protected void applyFilter(String textValue, boolean closePanel) throws Exception {


        // Null and "" both count as empty, which hides the clear icon and removes the all-columns
        // criterion.
        boolean emptyField = textValue == null || textValue.isEmpty();

        _deleteButton.setVisibility(emptyField ? GONE : VISIBLE);
        // While text is present the right padding widens to the icon width plus two paddings, e.g.
        // a 24 px icon with 5 px padding gives 34 px, so text does not run under the icon;
        // getWidth is 0 until the icon has been laid out.
        _textBox.setPadding(HorizontalPadding, TextBoxVerticalPadding, (emptyField ? HorizontalPadding : _deleteButton.getWidth() + 2 * HorizontalPadding), TextBoxVerticalPadding);

        if (!emptyField) {
            FilterValue filterValue = new FilterValue(textValue);
            filterValue.setMultiFrazeSeparator(getMultiFrazeSearchSeparator());
            // The inner map is created on first use; putting Contains replaces only the previous
            // Contains value and keeps any other operation or column already in the map.
            Map<FilterOperation, FilterValue> outerMap = _filterMap.get(ColumnMapping);
            if (outerMap == null) {
                outerMap = new HashMap<FilterOperation, FilterValue>();
                _filterMap.put(ColumnMapping, outerMap);
            }

            outerMap.put(FilterOperation.Contains, filterValue);
        } else {
            // Empty text removes the whole all-columns entry, including any other operations
            // stored under it.
            _filterMap.remove(ColumnMapping);
        }

        // The parent receives the full map on every call, even when it is empty.
        _parent.applyQuickSearch(_filterMap, closePanel);
    }

    /**
     * Zwraca przycisk został dodany do kontrolki QuickSearchViev
     *
     * @return przycisk został dodany do kontrolki QuickSearchViev.
     */
    protected ImageButton getCancelButton() {
        return _cancelButton;
    }

    /**
     * Metoda obsługujaca zdarzenie kliknięcia w przycisk skanera kodów kreskowych.
     */
    protected void handleBarcodeScannerClicked() {
        if (_barcodeScannerOpen != null)
            _barcodeScannerOpen.onClick(this);
    }


    /**
     * Obsługa zmiany warości w Textbox"ie
     */
    protected void handleValueChanged() {

        // Runs at once unless a delay is scheduled below.
        boolean runImidiatly = true;

        if (_waitForNextKey) {
            Integer len;
            String text = _textBox.getTextValue();

            len = text != null ? text.length() : 0;

            // Example: last filtered text "abc" (3) and new text "abcd" (4) differ, so the run is
            // posted 500 ms later and any earlier pending run is cancelled; "abc" to "abd" keeps
            // length 3 and filters at once.
            if (_lastLength != len) {
                _handler.removeCallbacks(_runnable);
                _handler.postDelayed(_runnable, TimerValue);

                runImidiatly = false;
            }
        }

        // The scanner button is updated on every change, not after the delay.
        updateScannerButtonVisibility();

        if (runImidiatly)
            _runnable.run();
    }

    /**
     * Called only when the cancel button exists; clicking it clears the text and applies the
     * filter with closePanel true.
     */
    protected void initializeCancelButton() {
        //
        // Initialize ImageButton button
        //

        _cancelButton.setImageResource(R.drawable.clear_cross_on);
        _cancelButton.setButtonStyle(ButtonStyle.Grey);
        _cancelButton.setLayoutParams(new LinearLayout.LayoutParams(ButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        _cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    closePanel();
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });
    }

    /**
     * Records the length before filtering, so the next change in handleValueChanged is compared
     * with the text actually applied.
     */
    private void applyFilter() throws Exception {
        String text = _textBox.getTextValue();
        if (text != null)
            _lastLength = text.length();
        else _lastLength = 0;

        applyFilter(text, false);
    }

    private ImageButton createBarcodeScannerButton(Context context) {
        ImageButton result = new ImageButton(context);
        result.setButtonStyle(ButtonStyle.BlackMini);
        result.setScaleType(android.widget.ImageView.ScaleType.CENTER);

        result.setLayoutParams(new LinearLayout.LayoutParams(ButtonWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        result.setImageResource(R.drawable.ico_barcode_scanner);
        result.setOnClickListener(_barcodeScannerButtonClicked);
        return result;
    }

    /**
     * The context must implement IActivity or the cast throws; a null manager or a null parameter
     * value gives "", which is cached so the parameter is not read again.
     */
    private String getMultiFrazeSearchSeparator() throws Exception {
        if (_multiFrazeSearchSeparator == null) {
            IActivity activity = (IActivity) getContext();
            IAppParameterValueManager appParameterValueManager = activity.getAppParameterValueManager();

            if (appParameterValueManager != null) {
                _multiFrazeSearchSeparator = appParameterValueManager.getParameterValueAsString(MultiFrazeSearchSeparator);
            }

            if (_multiFrazeSearchSeparator == null)
                _multiFrazeSearchSeparator = "";

        }

        return _multiFrazeSearchSeparator;
    }

    /**
     * Inicjalizacja kontrolki.
     *
     * @param context Obiekt zawierający kontekst aplikacji.
     */
    private void initialize(Context context) {

        //
        // Initialize QuickSearchView View
        //
        setOrientation(LinearLayout.HORIZONTAL);

        showBottomShadow(true);

        //
        // Initialize Panel inside of QuickSearchView
        //

        _panelLayout.setOrientation(HORIZONTAL);

        // A weight of 1 lets the panel take the width left over by the scanner and cancel buttons.
        _panelLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewHeight, 1));
        _panelLayout.setGravity(Gravity.CENTER);
        _panelLayout.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
        _panelLayout.setBackgroundColor(CustomColor.SearchViewOldBackgroundColor);

        // Stacks the text box and an overlay row, so the clear icon sits on top of the text box's
        // right end.
        FrameLayout searchLayout = new FrameLayout(context);
        //
        //  Initialize Textbox
        //

        _textBox.setSingleLine();
        _textBox.setOnValueChanged(_valueChanged);
        _inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        _textBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_search_active, 0, 0, 0);
        _textBox.setStyle(Style.Mini);
        _textBox.setPadding(HorizontalPadding, 5, HorizontalPadding, 5);
        _textBox.setTypeface(1);
        _textBox.setTextSize(14.7f);

        searchLayout.addView(_textBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // On focus change the parent gets the negated focus flag, then the keyboard is shown on
        // focus gain and hidden on focus loss.
        _textBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {

                if (_parent != null)
                    _parent.setKeyboardVisibility(!b);
                showKeyboard(b);
            }
        });


        // Przycisk Clear
        Drawable clearImage = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_filter_item_clear_active);

        _deleteButton = new ImageView(context);
        _deleteButton.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);
        _deleteButton.setImageDrawable(clearImage);
        _deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // With the flag false, any value-changed event fired by the reset filters at
                    // once instead of waiting; applyFilter is then called directly so the parent
                    // is updated either way.
                    _waitForNextKey = false;
                    _textBox.setTextValue("");
                    _waitForNextKey = true;
                    applyFilter();

                    if (_enableFastKeybordShow)
                        showKeyboard(true);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        });
        _deleteButton.setVisibility(GONE);

        LinearLayout layout = new LinearLayout(context);

        // END gravity pushes the clear icon to the right edge of the overlay row.
        layout.setGravity(Gravity.CENTER | Gravity.END);


        searchLayout.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        layout.setPadding(0, 0, HorizontalPadding, 0);

        layout.addView(_deleteButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //
        //  Initialize Clear Button
        //

        if (_cancelButtonVisible)
            initializeCancelButton();

        // Created after the text box is configured, so updateScannerButtonVisibility can read its
        // text.
        _barcodeScannerButton = createBarcodeScannerButton(context);
        updateScannerButtonVisibility();

        _panelLayout.addView(searchLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        addView(_panelLayout);

        addView(_barcodeScannerButton);
        // Child order is panel, scanner button, then a spacer of HorizontalPadding width before
        // the cancel button.
        if (_cancelButtonVisible) {
            LinearLayout padding = new LinearLayout(context);
            addView(padding, new LinearLayout.LayoutParams(HorizontalPadding, ViewGroup.LayoutParams.MATCH_PARENT));

            addView(_cancelButton);
        }
    }
}
