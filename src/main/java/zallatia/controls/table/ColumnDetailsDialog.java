/*
 * Builds one reusable modal dialog for a table column that combines a filter section, a
 * sort-direction segmented control, optional info and details labels and a clear button in the
 * bottom bar. The constructor builds every view once through initialize. Each show call then binds
 * a column index and column info and reopens the same dialog. Filter edits are snapshotted with
 * saveFilterMap and rolled back with restoreFilterMap on cancel. The clear button is enabled
 * whenever a sort direction other than Unknown or any filter entry exists; clearing resets both,
 * dismisses and fires the action button so the caller receives the empty state.
 */
package zallatia.controls.table;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.FontManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ScrollPanel;
import zallatia.controls.Section;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.datasource.IDataSource;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnDetailsDialog {

    /**
     * Captions are resolved through the dictionary once, when the class is initialized, and then
     * stay fixed for its lifetime.
     */
    private static final String ColumnFilterSectionTitle = Dictionary.getInstance().translate("549cb8a8-2513-43e7-8b95-66a45a51e6d1", "Filtr kolumnowy", ContextType.UserMessage);
    private static final String SortSectionTitle = Dictionary.getInstance().translate("3c7b7c5d-23c4-400a-8fca-f3f3968e8fbe", "Sortowanie", ContextType.UserMessage);
    private static final String SaveButtonTitle = Dictionary.getInstance().translate("bcb485f6-42ad-4674-9ea7-feac0b9d4d1c", "Zapisz", ContextType.UserMessage);
    private static final String CancelButtonTitle = Dictionary.getInstance().translate("89931160-a9ba-43b0-81bd-61ac1fdaf2a9", "Anuluj", ContextType.UserMessage);
    private static final String SurveyQuestionDialogTitle = Dictionary.getInstance().translate("cc837745-4ab4-4de5-b2b9-a632709292ab", "Pytanie ankiety", ContextType.UserMessage);
    private static final String AscendingSortText = Dictionary.getInstance().translate("a89eb0b3-42b9-4e61-b605-ce150991be96", "Rosnąco", ContextType.UserMessage);
    private static final String DescendingSortText = Dictionary.getInstance().translate("fa1e79ca-8394-44c5-b2ad-c4218156c7b2", "Malejąco", ContextType.UserMessage);
    private static final String NoSortText = Dictionary.getInstance().translate("adc5437a-0659-46de-9811-8f4ce0ac8fd9", "Brak", ContextType.UserMessage);

    /**
     * Radio ids for the segmented control; the same numbers are written into the extra-items
     * string and read back in handleSortDirectionChanged, so all three must stay distinct and
     * consistent in both places.
     */
    private final static int AscendingSortOptionId = 1;
    private final static int DescendingSortOptionId = 2;
    private final static int NoSortOptionId = 3;

    /**
     * Scaled padding for the info and details labels, also reused as the gap between each label's
     * icon and its text.
     */
    private final static int TopBottomIconPadding = DisplayMeasure.getInstance().scalePixelLength(12);
    private final static int SideIconPadding = DisplayMeasure.getInstance().scalePixelLength(8);

    /**
     * Edit mode adds the info label to the content and makes setInfoText write to it instead of to
     * the window title.
     */
    private final boolean _isTableEditMode;
    private final boolean _displayWeekNumbers;

    private ImageButton _clearButton;
    private Dialog _dialog;
    private FilterList _filterList;
    private Label _infoLabel;
    private Label _detailsLabel;
    private Section _sortSection;
    private Section _filterSection;
    private SortDirection _selectedSortDirection;
    private SegmentedControl _sortDirectionControl;
    private IColumnInfo _currentColumnInfo;
    /**
     * Holds -2 until the first show call assigns a real column index.
     */
    private int _currentColumnIndex = -2;
    private VerticalSpacer _infoAndDetailsSeparator;

    /**
     * Cancel rolls the filter list back to the last saved snapshot, discarding unsaved edits.
     */
    private OnClickListener _dialogCancelClickListener = new OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handleDialogCancelClick();
            return true;
        }
    };

    /**
     * Passed to FilterList so every filter value change re-evaluates whether the clear button is
     * enabled.
     */
    private OnValueChanged _filterValueChanged = new OnValueChanged() {

        @Override
        public void valueChanged() throws Exception {
            updateClearButtonState();
        }
    };

    /**
     * The Android click callback cannot throw checked exceptions, so any failure while clearing is
     * routed to ExceptionHandler here.
     */
    private View.OnClickListener _dialogClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleDialogClearClick();
            } catch (Exception exc) {
                ExceptionHandler.handleException(exc);
            }
        }
    };

    /**
     * Translates the checked segment into _selectedSortDirection whenever the selection changes.
     */
    private OnSelectedChanged _sortDirectionChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleSortDirectionChanged();
        }
    };

    /**
     * Both mode flags must be stored before initialize runs, because it reads _isTableEditMode and
     * createFilterSection reads _displayWeekNumbers.
     */
    public ColumnDetailsDialog(Context context, List<IColumnInfo> columns, IDataSource dataSource, boolean isTableEditMode,
                               boolean displayWeekNumbers) throws Exception {
        _isTableEditMode = isTableEditMode;
        _displayWeekNumbers = displayWeekNumbers;
        initialize(context, columns, dataSource);
    }

    /**
     * Called from initialize, which adds the resulting section to the scroll content; the
     * segmented control lives inside this section.
     */
    public void createSortSection(Context context) {
        _sortSection = new Section(context);
        _sortSection.setHeaderStyle(BackgroundStyle.HeaderBright);
        _sortSection.setHeaderText(SortSectionTitle);

        createSortDirectionControl(context);
        _sortSection.addView(_sortDirectionControl);
    }

    /**
     * Returns -2 if show has not been called yet.
     */
    public Integer getCurrentColumnIndex() {
        return _currentColumnIndex;
    }

    public IColumnInfo getCurrentColumnInfo() {
        return _currentColumnInfo;
    }

    public FilterList getFilterList() {
        return _filterList;
    }

    /**
     * Delegates to the filter list's current map, keyed by string, each entry mapping filter
     * operations to their values.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        return _filterList.getFilterMap();
    }

    public SortDirection getSelectedSortDirection() {
        return _selectedSortDirection;
    }

    /**
     * Stores the direction and mirrors it in the control when it exists; null unchecks every
     * segment. Example: Descending checks option 2, while Unknown falls through to option 3.
     */
    public void setSelectedSortDirection(SortDirection sortDirection) {
        _selectedSortDirection = sortDirection;

        if (_sortDirectionControl != null) {
            if (sortDirection != null) {
                int option = convertSortDirectionToOptionId(sortDirection);
                _sortDirectionControl.check(option);
            } else {
                _sortDirectionControl.clearCheck();
            }
        }
    }

    /**
     * Null hides both the details label and the spacer above it; any non-null text, even an empty
     * string, shows them.
     */
    public void setDetailsText(String detailsText) {
        if (detailsText == null) {
            _detailsLabel.setVisible(false);
            _infoAndDetailsSeparator.setVisible(false);
        } else {
            _detailsLabel.setVisible(true);
            _detailsLabel.setText(detailsText);
            _infoAndDetailsSeparator.setVisible(true);
        }
    }

    /**
     * In edit mode the text goes to the info label; otherwise no info label was created, so the
     * text replaces the dialog window title.
     */
    public void setInfoText(String infoText) throws Exception {
        if (_isTableEditMode) {
            _infoLabel.setText(infoText);
        } else {
            _dialog.setWindowTitle(infoText);
        }
    }

    /**
     * Silently ignored while _dialog is null.
     */
    public void setOnActionClickListener(OnClickListener listener) {
        if (_dialog != null) {
            _dialog.setActionButtonListener(listener);
        }
    }

    /**
     * Index and info are stored before showing; the clear button is refreshed afterwards so it
     * matches the current filters and sort direction.
     */
    public void show(int columnIndex, IColumnInfo columnInfo) {
        _currentColumnIndex = columnIndex;
        _currentColumnInfo = columnInfo;
        _dialog.show();
        updateClearButtonState();
    }

    /**
     * Rebuilds filter rows for the given columns and saves the map at once, so a later cancel
     * restores to this state rather than to an older one.
     */
    public void updateFilterItems(IColumnInfo... columns) {
        List<IColumnInfo> columnList = Arrays.asList(columns);
        _filterList.updateFilterItems(columnList);
        _filterList.saveFilterMap();

        boolean isAnyNonFilterColumn = false;
        Iterator<IColumnInfo> iterator = columnList.iterator();
        // The loop stops at the first Image or ImageCollection column; the else branch runs only
        // while the flag is still false.
        while (iterator.hasNext() && !isAnyNonFilterColumn) {
            IColumnInfo columnInfo = iterator.next();
            if (columnInfo.getColumnType() == ColumnType.Image ||
                    columnInfo.getColumnType() == ColumnType.ImageCollection) {
                isAnyNonFilterColumn = true;
            } else {
                isAnyNonFilterColumn = false;
            }
        }
        // Example: columns of types Text and Image set the flag on the second item, so the section
        // is hidden even if the list has filterable columns.
        boolean isFilterSectionVisible = _filterList.hasAnyFilterColumn()
                && !isAnyNonFilterColumn;

        _filterSection.setVisible(isFilterSectionVisible);
    }

    /**
     * A null column hides the section; otherwise sorting is shown only when user sorting is
     * allowed and the type is neither Image nor ImageCollection.
     */
    public void updateSortSection(IColumnInfo column) {
        boolean canSort = false;
        if (column != null) {
            if (column.canUserSort() && (column.getColumnType() != ColumnType.Image) &&
                    column.getColumnType() != ColumnType.ImageCollection) {
                canSort = true;
            } else {
                canSort = false;
            }
        }

        _sortSection.setVisible(canSort);
    }

    /**
     * Any direction other than Ascending or Descending, including Unknown, maps to the no-sort
     * option 3.
     */
    private int convertSortDirectionToOptionId(SortDirection direction) {
        int result;

        switch (direction) {
            case Ascending:
                result = AscendingSortOptionId;
                break;
            case Descending:
                result = DescendingSortOptionId;
                break;
            default:
                result = NoSortOptionId;
                break;
        }

        return result;
    }

    /**
     * Starts disabled; updateClearButtonState enables it once a filter or sort direction is
     * chosen. The state drawable switches between the two clear images according to the button
     * state.
     */
    private void createClearButton(Context context) {
        _clearButton = new ImageButton(context);
        _clearButton.setButtonStyle(ButtonStyle.RedSand);
        Drawable imageDrawable = BackgroundFactory.createStateDrawable(R.drawable.clear_on, R.drawable.clear_off);
        _clearButton.setImageDrawable(imageDrawable);
        _clearButton.setOnClickListener(_dialogClearClickListener);
        _clearButton.setVisible(true);
        _clearButton.setEnabled(false);
    }

    /**
     * Shares styling with the info label but carries an info icon on its left.
     */
    private void createDetailsLabel(Context context) {
        _detailsLabel = new Label(context);
        setupInfoAndDetailsLabel(_detailsLabel);
        Drawable infoIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_dialog_info);
        _detailsLabel.setCompoundDrawablesWithIntrinsicBounds(infoIcon, null, null, null);
    }

    /**
     * The filter list receives _filterValueChanged so every value edit re-checks the clear button.
     */
    private void createFilterSection(Context context, List<IColumnInfo> columns, IDataSource dataSource) {
        _filterSection = new Section(context);
        _filterSection.setHeaderStyle(BackgroundStyle.HeaderBright);
        _filterSection.setHeaderText(ColumnFilterSectionTitle);

        _filterList = new FilterList(context, columns, dataSource, _filterValueChanged, _displayWeekNumbers);
        _filterSection.addView(_filterList);
    }

    /**
     * Font index 1 and a grey text color are applied after setupInfoAndDetailsLabel, so they
     * override its default text color.
     */
    private void createInfoLabel(Context context) {
        _infoLabel = new Label(context);
        setupInfoAndDetailsLabel(_infoLabel);
        _infoLabel.setTypeface(FontManager.getInstance().getFont(1));
        _infoLabel.setTextColor(0xFF666666);
        Drawable questionIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_dialog_question);
        _infoLabel.setCompoundDrawablesWithIntrinsicBounds(questionIcon, null, null, null);
    }

    private void createSortDirectionControl(Context context) {
        _sortDirectionControl = new SegmentedControl(context);
        // Full width with layout weight 1 inside its parent.
        _sortDirectionControl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        _sortDirectionControl.setBackgroundColor(Color.TRANSPARENT);
        _sortDirectionControl.addOnSelectedChanged(_sortDirectionChanged);

        String ascendingText = AscendingSortText;
        String descendingText = DescendingSortText;
        String noSortText = NoSortText;
        // Items are encoded as id,text pairs joined by semicolons, for example
        // 1,text;2,text;3,text, matching the option-id constants.
        _sortDirectionControl.setExtraItems(AscendingSortOptionId + "," + ascendingText + ";" +
                DescendingSortOptionId + "," + descendingText + ";" +
                NoSortOptionId + "," + noSortText);
    }

    /**
     * Discards filter edits made since the last saveFilterMap call.
     */
    private void handleDialogCancelClick() {
        _filterList.restoreFilterMap();
    }

    /**
     * Filters are cleared and then saved so the snapshot is empty, and the sort segments are
     * unchecked. The dialog is then dismissed and the action button is clicked programmatically,
     * so the listener from setOnActionClickListener runs with the cleared state.
     */
    private void handleDialogClearClick() {
        _filterList.handleClearFilters();
        _filterList.saveFilterMap();
        _sortDirectionControl.clearCheck();

        _dialog.dismiss();

        TextBottomButtons bottomButtons = _dialog.getBottomButtons();
        Button actionButton = bottomButtons.getActionButton();
        actionButton.performClick();
    }

    /**
     * Any checked id other than 1 or 2, including no selection, yields Unknown.
     */
    private void handleSortDirectionChanged() {
        switch (_sortDirectionControl.getCheckedRadioButtonId()) {
            case AscendingSortOptionId:
                _selectedSortDirection = SortDirection.Ascending;
                break;
            case DescendingSortOptionId:
                _selectedSortDirection = SortDirection.Descending;
                break;
            default:
                _selectedSortDirection = SortDirection.Unknown;
                break;
        }
        updateClearButtonState();
    }

    /**
     * Content views must be added before builder.create, while the clear button is attached
     * afterwards because it needs the built dialog's bottom buttons.
     */
    private void initialize(Context context, List<IColumnInfo> columns, IDataSource dataSource) throws Exception {
        Dialog.Builder builder = new Dialog.Builder(context);
        builder.setTitle(SurveyQuestionDialogTitle);
        builder.setActionButtonText(SaveButtonTitle);
        builder.setCancelButtonText(CancelButtonTitle);
        builder.setCancelButtonListener(_dialogCancelClickListener);

        ScrollPanel content = new ScrollPanel(context);

        if (_isTableEditMode) {
            createInfoLabel(context);
            content.addView(_infoLabel);
        }

        // The separator is always created, even without the info label, so setDetailsText can
        // toggle it together with the details label.
        _infoAndDetailsSeparator = new VerticalSpacer(context);
        content.addView(_infoAndDetailsSeparator);
        createDetailsLabel(context);
        content.addView(_detailsLabel);

        createFilterSection(context, columns, dataSource);
        content.addView(_filterSection);

        createSortSection(context);
        content.addView(_sortSection);

        builder.setContentView(content);

        _dialog = builder.create();

        createClearButton(context);
        TextBottomButtons dialogButtons = _dialog.getBottomButtons();
        dialogButtons.setAdditionalContent(_clearButton);
        dialogButtons.setAdditionalContentLocation(AdditionalContentLocation.Right);
    }

    /**
     * Shared background, colors, full-width layout and icon padding for both labels.
     */
    private void setupInfoAndDetailsLabel(Label label) {
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setBackgroundColor(CustomColor.COLUMN_DETAIL_DIALOG_INFO_AND_DETAILS_BACKGROUND_COLOR);
        label.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setPadding(SideIconPadding, TopBottomIconPadding, SideIconPadding, TopBottomIconPadding);
        label.setCompoundDrawablePadding(SideIconPadding);
    }

    /**
     * A null or Unknown sort counts as none, and a null map counts as no filter. Example: Unknown
     * with an empty map disables the button; Ascending with an empty map enables it.
     */
    private void updateClearButtonState() {
        boolean sortDirectionChoosed = _selectedSortDirection != null && !_selectedSortDirection.equals(SortDirection.Unknown);

        Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterList.getFilterMap();
        boolean filterChoosed = filterMap != null && !filterMap.isEmpty();
        boolean isClearEnabled = sortDirectionChoosed || filterChoosed;
        _clearButton.setEnabled(isClearEnabled);
    }
}
