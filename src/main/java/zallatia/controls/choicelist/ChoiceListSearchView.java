/*
 * Builds a fixed-height search bar that holds a text box with a search icon and a delete button
 * drawn over its right end. Each text change the text box reports updates the button and the right
 * padding. It then sends either clearSearch or a ChoiceListFilter on the DisplayValue column to
 * the OnSearchChanged listener. The delete button only empties the text. Until setOnSearchChanged
 * supplies a listener, text changes are ignored.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.FilterValue;
import zallatia.common.exception.LibraryException;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.textbox.Style;
import zallatia.controls.textbox.TextBox;

public class ChoiceListSearchView extends LinearLayout {
    /**
     * These are pixel sizes, each passed through DisplayMeasure's scalePixelLength once when the
     * class loads. SEARCH_BAR_HEIGHT is also the bar's fixed height.
     */
    protected final static int SEARCH_BAR_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(45);
    private final static int HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private final static int TEXT_BOX_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(3);
    private final static int VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);

    private TextBox _textBox;
    private ImageView _deleteButton;
    private OnSearchChanged _onSearchChanged;

    public ChoiceListSearchView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Handler for the delete button. It only empties the text box and never calls the search
     * listener itself.
     */
    private View.OnClickListener _cancelClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            clearSearchContent();
        }
    };

    /**
     * This is a field initializer, so it runs before the constructor calls initialize, and
     * initTextBox can register it.
     */
    private OnValueChanged _textChanged = new OnValueChanged() {
        @Override
        public void valueChanged() throws LibraryException {
            // Nothing happens without a listener, not even the update of the delete button.
            if (_onSearchChanged != null) {
                String value = _textBox.getTextValue();
                // The button hides only when the value is null. An empty string keeps it visible
                // but still leads to clearSearch below.
                boolean isEmptyField = value == null;
                _deleteButton.setVisibility(isEmptyField ? View.GONE : View.VISIBLE);
                // The right padding keeps text clear of the overlaid button. With 5 px padding and
                // a 40 px wide button it becomes 40 + 5*2 = 50 px.
                _textBox.setPadding(HORIZONTAL_PADDING, TEXT_BOX_VERTICAL_PADDING, isEmptyField ? HORIZONTAL_PADDING : (_deleteButton.getWidth() + HORIZONTAL_PADDING * 2), TEXT_BOX_VERTICAL_PADDING);
                ChoiceListFilter filter;
                if (value == null || value.isEmpty()) {
                    _onSearchChanged.clearSearch();
                } else {
                    filter = createFilter(value);
                    _onSearchChanged.searchChanged(filter);
                }
            }
        }
    };

    public void clearSearchContent() {
        _textBox.setText("");
    }

    public void setOnSearchChanged(OnSearchChanged valueChanged) {
        this._onSearchChanged = valueChanged;
    }

    /**
     * Builds a filter on the DisplayValue column that holds the typed text.
     */
    private ChoiceListFilter createFilter(String value) throws LibraryException {
        ChoiceListFilter filter = null;
        FilterValue filterValue = new FilterValue(value);
        filter = new ChoiceListFilter("DisplayValue", filterValue);
        return filter;
    }

    private void initialize(final Context context) {
        LinearLayout.LayoutParams layoutParams;

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SEARCH_BAR_HEIGHT);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER);
        setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
        setBackgroundColor(CustomColor.FilterBottomBarBackground);

        initTextBox(context);
    }

    /**
     * A FrameLayout stacks the text box under a panel that is aligned right and centred vertically
     * and holds the delete button, so the button sits over the text box's right end.
     */
    private void initTextBox(Context context) {
        FrameLayout textBoxLayout = new FrameLayout(context);
        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);

        _textBox = new TextBox(context);
        _textBox.setLayoutParams(layoutParams);
        _textBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_search_active, 0, 0, 0);
        _textBox.setStyle(Style.Mini);
        // The starting vertical padding is a raw 5, not a scaled value. The first handled text
        // change replaces it with TEXT_BOX_VERTICAL_PADDING.
        _textBox.setPadding(HORIZONTAL_PADDING, 5, HORIZONTAL_PADDING, 5);
        _textBox.setTypeface(1);
        _textBox.setTextSize(15);
        _textBox.setOnValueChanged(_textChanged);
        textBoxLayout.addView(_textBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));


        _deleteButton = new ImageView(context);
        _deleteButton.setImageResource(R.drawable.del_act);
        _deleteButton.setOnClickListener(this._cancelClick);
        // Stays hidden until a handled text change reports a non-null value.
        _deleteButton.setVisibility(GONE);

        LinearLayout delButtonPanel = new LinearLayout(context);
        delButtonPanel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        textBoxLayout.addView(delButtonPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        delButtonPanel.setPadding(0, 0, HORIZONTAL_PADDING, 0);
        delButtonPanel.addView(_deleteButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(textBoxLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }
}
