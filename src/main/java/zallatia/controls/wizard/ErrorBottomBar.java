/*
 * Shows a form's validation errors as a bottom bar with an error count, previous and next arrows,
 * and a sliding drawer that holds the full list in an ErrorListPanel. Items reach the panel
 * through the append calls, addItemsAtIndex or refreshErrorList, and endAppendToList and
 * refreshErrorList update the count label. Arrow presses go through selectErrorView, which asks
 * calculateNextErrorId for a target index, moves focus from the old control to the new one,
 * records the index in _currentErrorId and notifies the listener set by setOnErrorItemSelected.
 * Tapping a row in the drawer list updates that same index and notifies the same listener. Opening
 * the drawer disables the arrows and closing it re-enables them, and in list-only mode the panel
 * replaces the bar and drawer.
 */
package zallatia.controls.wizard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.CustomColor;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.multirowlist.BottomBar;
import zallatia.controls.multirowlist.TouchSlidingDrawer;
import zallatia.controls.table.TableView;

import java.util.List;

public class ErrorBottomBar extends BottomBar {
    //region Constants
    private static final String LEFT_PARENTHESIS = " (";
    private static final String RIGHT_PARENTHESIS = ")";
    /**
     * These sizes and the title are computed once, when the class is initialised, from the shared
     * DisplayMeasure and Dictionary instances; the title lookup passes a default text along with
     * its key.
     */
    private static final int DRAWABLE_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int DRAWABLE_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    private static final String ERROR_TITLE = Dictionary.getInstance().translate("d8effe43-7625-405c-9c9a-51f8b6398fd6", "Formularz zawiera błędy", ContextType.UserMessage);
    private static final int SIDE_PADDING = DisplayMeasure.getInstance().scalePixelLength(5);
    //endregion

    //region Fields
    private VerticalSpacer _bottomDivider;
    private boolean _displayOnlyList;
    private OnErrorItemSelected _errorItemSelected;
    /**
     * Index of the selected error in the panel's list; -1 means none is selected, so the next
     * forward step goes to index 0. It is written by selectErrorView, calculateNextErrorId and
     * handleErrorSelected.
     */
    private int _currentErrorId = -1;
    /**
     * Receives row taps from the panel and routes them through handleErrorSelected, so arrow
     * navigation continues from the tapped row.
     */
    private OnErrorItemSelected _errorSelected = new OnErrorItemSelected() {
        @Override
        public void selected(ErrorItem item) throws Exception {
            handleErrorSelected(item);
        }
    };

    /**
     * Id następnego błędu
     */
    private int _nextErrorId = -1;
    /**
     * Keeps the drawer and the bar in step: the arrows are off while the drawer is open and back
     * on once it closes.
     */
    private final TouchSlidingDrawer.OnTouchSlidingDrawerListener _drawerListener = new TouchSlidingDrawer.OnTouchSlidingDrawerListener() {
        @Override
        public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer slidingDrawer) {
            slidingDrawer.hideSystemSoftwareKeyboard();

            // Before the list opens, each listed control that has a control extension has its
            // error display hidden; controls without one are left as they are.
            List<ErrorItem> errors = _errorListPanel.getErrorItems();

            if (errors != null) {
                for (ErrorItem error : errors) {
                    View view = error.getControl();

                    if (view instanceof IControlExtensionSupport) {
                        IControlExtensionSupport controlExtensionSupport = (IControlExtensionSupport) view;
                        IControlExtension controlExtension = controlExtensionSupport.getControlExtension();
                        if (controlExtension != null)
                            controlExtension.hideError();
                    }
                }
            }
        }

        @Override
        public void onTouchSlidingDrawerClosed(TouchSlidingDrawer slidingDrawer) {
            setNavigationEnable(true);
        }

        @Override
        public void onTouchSlidingDrawerOpened(TouchSlidingDrawer slidingDrawer) {
            setNavigationEnable(false);
        }
    };

    /**
     * Id poprzedniego błędu
     */
   private int _previousErrorId = -1;
    /**
     * Both arrows go through selectErrorView and differ only in direction; neither wraps around at
     * the ends of the list.
     */
    private View.OnClickListener _previousErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectErrorView(false);
        }
    };
    private View.OnClickListener _nextErrorButtonErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectErrorView(true);
        }
    };
    /**
     * Tapping the count label toggles the drawer; setCanShowErrorListDrawer can switch this off by
     * making the label non-clickable.
     */
    private View.OnClickListener _errorCountInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openCloseDrawer();
        }
    };
    /**
     * Reused by setErrorLabelText, which resets its length before each use.
     */
    private final StringBuilder _builder;
    /**
     * Hosts the error list panel unless list-only mode is on, and can be replaced through
     * setErrorsListSlidingDrawer.
     */
    private TouchSlidingDrawer _slidingDrawer;
    private ErrorListPanel _errorListPanel;
    private ImageView _errorIcon;
    private Label _errorCountInfo;
    private ImageView _showErrorListButton;
    private TextView _spacer;
    private ImageView _previousErrorButton;
    private ImageView _nextErrorButton;
    //endregion

    //region Constructors
    public ErrorBottomBar(Context context) {
        // The superclass supplies _content and _topDivider, which are styled here and attached in
        // initialize.
        super(context, DividerStyle.ErrorBottomBar);
        // Fully transparent, so only _content carries the error background colour.
        this.setBackgroundColor(Color.TRANSPARENT);
        _builder = new StringBuilder();
        _content.setBackgroundColor(CustomColor.ErrorBottomBarBackground);
        // Clickable, so touches on the bar are consumed by it rather than passed to views behind
        // it.
        _content.setClickable(true);
        _slidingDrawer = new TouchSlidingDrawer(context);
        _slidingDrawer.setVisibility(GONE);
        _slidingDrawer.setOnTouchSlidingDrawerListener(_drawerListener);
        _slidingDrawer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        // The panel is given the drawer it lives in and reports row taps through _errorSelected.
        _errorListPanel = new ErrorListPanel(context, _slidingDrawer);
        _errorListPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _errorListPanel.setOnErrorItemSelected(_errorSelected);
        _errorIcon = new ImageView(context);
        _errorIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _errorIcon.setScaleType(ScaleType.CENTER);
        _errorIcon.setPadding(SIDE_PADDING, 0, SIDE_PADDING, 0);
        _errorCountInfo = new Label(context);
        _errorCountInfo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _showErrorListButton = new ImageView(context);
        _showErrorListButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        _spacer = new TextView(context);
        _spacer.setBackgroundColor(Color.TRANSPARENT);
        // Weight 1 lets the spacer take the leftover width between the list button and the arrows.
        _spacer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
        _previousErrorButton = new ImageView(context);
        // Both arrows get the fixed button size defined by the superclass.
        _previousErrorButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT));
        _previousErrorButton.setPadding(SIDE_PADDING, 0, 0, 0);
        _nextErrorButton = new ImageView(context);
        _nextErrorButton.setLayoutParams(new LinearLayout.LayoutParams(BUTTONS_WIDTH, BOTTOM_BAR_ONE_LINE_CONTENT_HEIGHT));
        _nextErrorButton.setPadding(SIDE_PADDING, 0, SIDE_PADDING, 0);
        // Runs last because it configures and attaches every child view created above.
        initialize();
    }
    //endregion

    //region Methods
    public void addItemsAtIndex(List<ErrorItem> items, int startIndex) {
        // Unlike endAppendToList, this does not refresh the count label.
        _errorListPanel.addItemsAtIndex(items, startIndex);
    }

    public void appendToList(View control, String title, String description) {
        // Items appended without an id get id 0 and no extra info.
        appendToList(0, control, title, description, null);
    }

    public void appendToList(View control, String title, String description, Object additionalInfo) {
        appendToList(0, control, title, description, additionalInfo);
    }

    public void appendToList(int id, View control, String title, String description, Object additionalInfo) {
        _errorListPanel.appendToList(id, control, title, description, additionalInfo);
    }

    public void beginAppendToList() {
        _errorListPanel.beginAppendToList();
    }

    public Pair<Integer, Integer> clearItemsById(int id) {
        return _errorListPanel.clearItemsById(id);
    }

    /**
     * Ends the batch started by beginAppendToList, then refreshes the count label, which plain
     * appendToList calls do not do.
     */
    public void endAppendToList() {
        _errorListPanel.endAppendToList();
        setErrorLabelText();
    }

    public boolean isSlidingDrawerOpen() {
        return _slidingDrawer.isOpen();
    }

    public void refreshErrorList(List<IValidationInfoSupport> views) throws Exception {
        _errorListPanel.refreshList(views);

        // In list-only mode there are no arrows to drive, so selection and the label are left
        // untouched.
        if (!_displayOnlyList) {
            // Resetting to -1 makes the forward step land on index 0 (with 3 errors,
            // calculateNextErrorId returns 0), unless a pending next id from
            // setupNextAndPreviousErrorId is still set.
            _currentErrorId = -1;
            selectErrorView(true);
            setErrorLabelText();
        }
    }

    /**
     * Only the label's clickability changes; setSlidingDrawerOpen can still open the drawer.
     */
    public void setCanShowErrorListDrawer(boolean canShow) {
        _errorCountInfo.setClickable(canShow);
    }

    public void setDisplayOnlyList(boolean displayOnlyList) {
        this._displayOnlyList = displayOnlyList;
        // Everything is detached first, including the panel from the drawer, because an Android
        // view can have only one parent and the panel is re-added in either branch.
        super.removeAllViews();
        _slidingDrawer.removeView(_errorListPanel);
        // Row action icons appear only when the bar and its drawer are in use.
        _errorListPanel.setShowItemIcons(!_displayOnlyList);

        if (_displayOnlyList) {
            // Created once and reused on later switches into list-only mode.
            if (_bottomDivider == null)
                _bottomDivider = new VerticalSpacer(getContext(), DividerStyle.ErrorList);
            super.addView(_errorListPanel);
            super.addView(_bottomDivider);
        }
        else {
            // Rebuilds the same child order that initialize creates.
            _slidingDrawer.addContentView(_errorListPanel);
            super.addView(_slidingDrawer);
            super.addView(_topDivider);
            super.addView(_content);
        }
    }

    public void setErrorsListSlidingDrawer(TouchSlidingDrawer slidingDrawer) {
        // Later drawer calls in this class act on the given drawer; openCloseDrawer checks it for
        // null.
        _slidingDrawer = slidingDrawer;
    }

    public void setNavigationEnable(boolean enable) {
        // Disabled arrows are drawn at half opacity.
        float alpha = enable ? 1f : .5f;
        _previousErrorButton.setEnabled(enable);
        _nextErrorButton.setEnabled(enable);
        _previousErrorButton.setAlpha(alpha);
        _nextErrorButton.setAlpha(alpha);
    }

    public void setNavigationVisible(boolean visible) {
        _previousErrorButton.setVisible(visible);
        _nextErrorButton.setVisible(visible);
    }

    public void setOnErrorItemSelected(OnErrorItemSelected errorItemSelected) {
        _errorItemSelected = errorItemSelected;
    }

    public void setSlidingDrawerOpen(boolean open, boolean animate) throws Exception {
        _slidingDrawer.setOpen(open, animate);
    }

    /**
     * Prepares one-shot arrow targets that calculateNextErrorId uses once and then clears. Next is
     * set to the current index itself, not one past it, so a forward step selects whatever item
     * now sits there. Example: current 2 of 5 gives previous 1 and next 2; current 0 gives
     * previous -1, so a back step finds nothing before index 0; current -1 leaves both at -1.
     */
    public void setupNextAndPreviousErrorId()
    {
        if(_currentErrorId>0)
        {
            _previousErrorId = _currentErrorId - 1;
        }
        else
        {
            _previousErrorId = -1;
        }

        if(_currentErrorId < _errorListPanel.getErrorsCount())
        {
            _nextErrorId = _currentErrorId;
        }
        else
        {
            _nextErrorId = -1;
        }
    }

    /**
     * Returns the index to select, or -1 when there is none. A single error is always index 0.
     * Next comes a pending one-shot id for the requested direction, and using either clears both.
     * Otherwise it steps one place and also writes _currentErrorId. At the ends it returns -1
     * without wrapping; for example, at index 4 of 5 a forward step gives -1.
     */
    private int calculateNextErrorId(boolean next){

        int errorsCount = _errorListPanel.getErrorsCount();
        int targetErrorId=-1;

        if (errorsCount == 1) {
            targetErrorId = 0;
        } else if (next && _nextErrorId != -1) {
            targetErrorId = _nextErrorId;
            _previousErrorId = -1;
            _nextErrorId = -1;
        } else if (!next && _previousErrorId != -1) {
            targetErrorId = _previousErrorId;
            _previousErrorId = -1;
            _nextErrorId = -1;
        } else if (next) {
            // With no errors, the check becomes current < -1, which fails, so -1 is returned.
            if (_currentErrorId < errorsCount - 1) {
                targetErrorId = _currentErrorId + 1;
                _currentErrorId = targetErrorId;
            }
        } else {
            if (_currentErrorId > 0) {
                targetErrorId = _currentErrorId - 1;
                _currentErrorId = targetErrorId;
            }
        }
        return targetErrorId;

    }

    /**
     * Keeps arrow navigation in step with the tapped row before the outside listener is told.
     */
    private void handleErrorSelected(ErrorItem item) throws Exception {
        _currentErrorId = _errorListPanel.getErrorItemPosition(item);
        notifyErroItemSelected(item);
    }

    private void initialize() {
        _errorIcon.setImageResource(R.drawable.ico_error_bar);
        _errorCountInfo.setTextColor(Color.WHITE);
        _errorCountInfo.setTypeface(Typeface.BOLD);
        _errorCountInfo.setGravity(Gravity.CENTER_VERTICAL);
        _errorCountInfo.setOnClickListener(_errorCountInfoClickListener);
        _showErrorListButton.setImageResource(R.drawable.ico_errors_list_drawer);
        _showErrorListButton.setScaleType(ScaleType.FIT_END);
        _showErrorListButton.setPadding(0, DRAWABLE_PADDING, DRAWABLE_PADDING, DRAWABLE_BOTTOM_PADDING);
        _previousErrorButton.setImageResource(R.drawable.ico_navigation_collapse);
        _previousErrorButton.setOnClickListener(_previousErrorButtonClickListener);
        _previousErrorButton.setScaleType(ScaleType.CENTER);
        _previousErrorButton.setAlpha(1f);
        _nextErrorButton.setImageResource(R.drawable.ico_navigation_expand);
        _nextErrorButton.setOnClickListener(_nextErrorButtonErrorButtonClickListener);
        _nextErrorButton.setScaleType(ScaleType.CENTER);
        _nextErrorButton.setAlpha(1f);
        // Bar children are the drawer, the top divider, then the content row; setDisplayOnlyList
        // rebuilds this same order.
        super.removeAllViews();
        super.addView(_slidingDrawer);
        super.addView(_topDivider);
        super.addView(_content);
        _slidingDrawer.addContentView(_errorListPanel);
        _content.addView(_errorIcon);
        _content.addView(_errorCountInfo);
        _content.addView(_showErrorListButton);
        _content.addView(_spacer);

        // Next is added before previous, so previous ends up last in the row.
        _content.addView(_nextErrorButton);
        _content.addView(_previousErrorButton);
    }

    private void notifyErroItemSelected(ErrorItem item) throws Exception {
        if (_errorItemSelected != null) {
            _errorItemSelected.selected(item);
        }
    }

    private void openCloseDrawer() {
        if (_slidingDrawer != null) {
            try {
                boolean isOpen = _slidingDrawer.isOpen();

                // Before opening, the keyboard is hidden and the arrows are disabled. The drawer
                // listener's closed callback turns them back on, so closing needs no step here.
                if (!isOpen) {
                    _slidingDrawer.hideSystemSoftwareKeyboard();
                    setNavigationEnable(false);
                }

                _slidingDrawer.setOpen(isOpen ? false : true, true);
            } catch (Exception ex) {
                // Failures go to ExceptionHandler instead of reaching the click handler, whereas
                // setSlidingDrawerOpen lets them propagate.
                ExceptionHandler.handleException(ex);
            }
        }
    }

    private void selectErrorView(boolean next) {
        int errorsCount = _errorListPanel.getErrorsCount();
        // Captured before calculateNextErrorId, which can change _currentErrorId, so the control
        // losing focus is the one selected before this call.
        int lastErrorId = _currentErrorId;

        try {
            int targetErrorId = calculateNextErrorId(next);

            // Out-of-range targets, including -1, leave the selection, focus and label unchanged.
            if (targetErrorId > -1 && targetErrorId < errorsCount) {
                // The old control gets afterLostFocus only when the selection really moves and the
                // old index is still within the list.
                if (lastErrorId != targetErrorId && lastErrorId > -1 && lastErrorId < errorsCount) {
                    ErrorItem lastErrorItem = _errorListPanel.getErrorItem(lastErrorId);
                    View lastControl = lastErrorItem.getControl();

                    if (lastControl instanceof IValidationInfoSupport) {
                        IValidationInfoSupport controlItem = (IValidationInfoSupport) lastControl;
                        controlItem.afterLostFocus();
                    }
                }

                ErrorItem errorItem = _errorListPanel.getErrorItem(targetErrorId);
                View control = errorItem.getControl();

                // Validation-aware controls are focused through their own hooks: a TableView gets
                // the item's extra info through onError, and others go through their control
                // extension. A validation-aware control that is neither gets no focus call, and
                // other views use plain requestFocus.
                if (control instanceof IValidationInfoSupport) {
                    IValidationInfoSupport controlItem = (IValidationInfoSupport) control;

                    if (control instanceof TableView) {
                        //obsługa dla zdarzeń onError -> w niej powinno być zrealizowane przejście do wybranego wiersza
                        controlItem.onError(errorItem.getAdditionalInfo());
                    } else if (control instanceof IControlExtensionSupport) {
                        IControlExtension controlExtension = ((IControlExtensionSupport) control).getControlExtension();

                        if (controlExtension != null)
                            controlExtension.setStateFocused(control, true);
                    }
                } else {
                    control.requestFocus();
                }
                // The new index is recorded before notifying, so a listener already sees the bar
                // pointing at this item.
                _currentErrorId = targetErrorId;
                notifyErroItemSelected(errorItem);
                setErrorLabelText();
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * With three errors this builds the translated title followed by " (3)".
     */
    private void setErrorLabelText() {
        _builder.setLength(0);
        _builder.append(ERROR_TITLE);
        _builder.append(LEFT_PARENTHESIS);
        _builder.append(_errorListPanel.getErrorsCount());
        _builder.append(RIGHT_PARENTHESIS);
        _errorCountInfo.setText(_builder.toString());
    }
    //endregion
}
