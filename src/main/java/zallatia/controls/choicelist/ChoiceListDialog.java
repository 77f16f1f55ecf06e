/*
 * Shows a data source's rows as a single-choice or multi-choice list inside a modal dialog. It
 * keeps two selection records in step: the id set held by the ChoiceList view and the selected
 * rows held by the IDataSource, and selectItems rebuilds the rows from the ids. The setters must
 * run before the first showList, which builds the adapter, dialog, data load and clear button once
 * and reuses them afterwards. Single choice commits and closes on a tap. Multi choice commits only
 * through the action button, and cancel or back restores the id snapshot kept in
 * _prevSelectedItems.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.CheckBox;
import zallatia.controls.R;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

public class ChoiceListDialog {

    /**
     * Caption for the action button, used only in multi-choice mode; being static final, it is
     * looked up once when the class loads.
     */
    private static final String SELECT_BUTTON_TEXT = Dictionary.getInstance().translate("8446de09-5eac-4cdd-9a54-551f383a00ed", "Wybierz", ContextType.UserMessage);

    private final DividerDrawable _dividerDrawable;
    private ChoiceListDataSourceAdapter _adapter;
    private String _choiceDialogTitle;


    /**
     * Holds a ListView choice mode and starts at 0, which is ListView.CHOICE_MODE_NONE;
     * createDialog rejects anything but single or multiple, so setChoiceMode must be called before
     * the first showList.
     */
    private int _choiceMode;


    private QuickSearchView _quickSearchView;
    /**
     * Defaults to 0, and since the loaded check is count >= this value, the quick search shows for
     * any loaded data source until a higher minimum is set.
     */
    private int _minItemCountForQuickSearchDisplay;
    private String _displayMapping;
    private String _displayValueColorMapping;
    private String _idMapping;
    private Dialog _dialog;
    private ChoiceList _listView;
    /**
     * Starts false, so the search view stays hidden until a load reports a large enough count;
     * refreshList clears search text only while this is true.
     */
    private boolean _quickSearchVisible;
    private final Context _context;
    private IDataSource _dataSource;

    private OnSelectedChanged _selectedChanged;
    private OnAfterDataSourceLoaded _onAfterDataSourceLoaded;

    private final View.OnClickListener _clearClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleClearClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Row clicks in multi-choice mode, attached to the adapter by initializeMultiChoiceList;
     * failures go to ExceptionHandler instead of being thrown into the list's click dispatch.
     */
    private AdapterView.OnItemClickListener _multiChoiceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                handleMultiChoice(id, view);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                handleSingleChoice(id);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Ids of the last committed selection; cancel and back restore the list to these in
     * multi-choice mode, while ticking check boxes leaves them untouched until the action button
     * commits.
     */
    private List<Integer> _prevSelectedItems = new ArrayList<Integer>();
    /**
     * Returns true in every case, including after a failure that ExceptionHandler has reported.
     */
    private OnClickListener _cancelClickListener = new OnClickListener() {
        @Override
        public boolean onClick(View v) {
            try {
                handleCancelSelection();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };
    /**
     * Registered with the owner activity on each showList; its result is whatever
     * handleBackButtonPressed returns, and exceptions reach the activity.
     */
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            return handleBackButtonPressed();
        }
    };
    private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        @Override
        public void loaded() throws Exception {
            // The adapter exists only after the first showList, so loads before then leave
            // visibility and the list untouched. Example: with a minimum of 10, a source of 12
            // rows shows quick search and one of 9 hides it.
            if (_adapter != null) {
                _quickSearchVisible = _dataSource != null && _dataSource.getCount() >= _minItemCountForQuickSearchDisplay;
                _quickSearchView.setVisible(_quickSearchVisible);
                _adapter.notifyDataSetChanged();
            }
        }
    };
    private OnClickListener _multiChoiceSelectionEnd = new OnClickListener() {
        @Override
        public boolean onClick(View v) {
            try {
                handleMultiChoiceSelectedChange();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };

    /**
     * Run with a null view on each showList, just before the dialog is shown.
     */
    private View.OnClickListener _choiceClicked;
    private IBinaryService _service;
    private boolean _clearEnabled;
    private ImageButton _clearButton;

    /**
     * The list and search view are built here rather than in showList, because setChoiceMode
     * writes straight to the list and may run before any dialog exists; clearing starts enabled.
     */
    public ChoiceListDialog(final Context context) {
        this._dividerDrawable = new DividerDrawable();
        this._clearEnabled = true;
        this._context = context;
        initialize(context);
    }
    
    /**
     * Same as the single-argument constructor, but the binary service is handed on to the adapter
     * when showList builds it.
     */
    public ChoiceListDialog(final Context context, IBinaryService service) {
        this._dividerDrawable = new DividerDrawable();
        this._clearEnabled = true;
        this._context = context;
        this._service = service;
        initialize(context);
    }

    public ChoiceListDataSourceAdapter getAdapter() {
        return this._adapter;
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Registers _onLoaded on the new source; a null source is stored without registration, while
     * getSelectedItems, selectItems and showList all need a non-null one.
     */
    public void setDataSource(IDataSource mediator) {
        this._dataSource = mediator;
        if (this._dataSource != null) {
            this._dataSource.setOnLoaded(this._onLoaded);
        }
    }

    /**
     * Allowed only in single-choice mode, otherwise LibraryException; returns the first row the
     * data source marks selected, or null when there is none.
     */
    public DataRow getSelectedItem() throws LibraryException {

        if (_choiceMode != ListView.CHOICE_MODE_SINGLE) {
            String description = Dictionary.getInstance().translate("f336de08-0bd2-493d-94f2-02575be5cb70", "Nie można zwrócić jednego elementu dla listy z wieloktornym wyborem!", ContextType.Error);
            throw new LibraryException(description);
        }

        DataRow selectedItem = null;
        List<DataRow> selectedItems = this.getSelectedItems();

        if (selectedItems != null && !selectedItems.isEmpty()) {
            selectedItem = selectedItems.get(0);
        }
        return selectedItem;
    }

    /**
     * Replaces the snapshot and the list's ids with this one id, then re-derives the data source's
     * selected rows; unlike setSelectedItems it neither redraws the list nor notifies the
     * listener.
     */
    public void setSelectedItem(int id) throws NumberFormatException {
        _prevSelectedItems.clear();
        _prevSelectedItems.add(Integer.valueOf(id));
        _listView.setSelectedItem(id);
        selectItems();
    }

    public List<DataRow> getSelectedItems() {
        return _dataSource.getSelectedItems();
    }

    /**
     * Commits the given ids as the new selection, redraws the list while keeping any search text,
     * and notifies the listener. Example: ids [4, 9] become the snapshot, so a later cancel
     * returns to exactly these two.
     */
    public void setSelectedItems(List<Integer> selectedIdList) throws Exception {
        _prevSelectedItems.clear();
        _prevSelectedItems.addAll(selectedIdList);
        _listView.setSelectedItems(selectedIdList);
        selectItems();
        refreshList(false);
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
    }

    public void setChoiceDialogTitle(String choiceDialogTitle) {
        this._choiceDialogTitle = choiceDialogTitle;
    }

    /**
     * Goes to the list at once, but the adapter and dialog read _choiceMode only when the first
     * showList builds them, so a later change does not rebuild them.
     */
    public void setChoiceMode(int choiceMode) {
        this._choiceMode = choiceMode;
        this._listView.setChoiceMode(choiceMode);
    }

    public void setDisplayMapping(final String mapping) {
        this._displayMapping = mapping;
    }


    public void setDisplayValueColorMapping(String displayValueColorMapping){this._displayValueColorMapping = displayValueColorMapping;}

    /**
     * Before the first showList there is no button yet; createClearButton reads _clearEnabled when
     * it builds it.
     */
    public void setEnableClear(boolean enable) {
        this._clearEnabled = enable;
        if (this._clearButton != null) {
            this._clearButton.setVisible(_clearEnabled);
        }
    }

    public void setIdMapping(final String mapping) {
        this._idMapping = mapping;
    }

    public void setMinItemCountForQuickSearchDisplay(int minCount) {
        this._minItemCountForQuickSearchDisplay = minCount;
    }

    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded onAfterDataSourceLoaded) {
        this._onAfterDataSourceLoaded = onAfterDataSourceLoaded;
    }

    public void setOnClickedListener(View.OnClickListener onClicked) {
        _choiceClicked = onClicked;
    }

    public void setOnSelectedValues(OnSelectedChanged selectedChanged) {
        this._selectedChanged = selectedChanged;
    }

    /**
     * On the first call the adapter is set on the list before createDialog attaches the click
     * listener to it, and the dialog must exist before createClearButton reads its bottom buttons.
     * If createDialog throws, _dialog stays null and the next call starts over. The context must
     * implement IActivity or the cast throws ClassCastException.
     */
    public void showList() throws Exception {
        if (this._dialog == null) {
            appendAdapter();
            createDialog();
            loadList();
            createClearButton();
            addClearButton();
        }
        // Runs on every call so the button reflects selections made while the dialog was closed,
        // for example through setSelectedItems.
        updateClearButton();
        final IActivity ownerActivity = (IActivity) _context;
        ownerActivity.setOnBackButtonPressed(_onBackButtonPressed, 0);

        if (this._choiceClicked != null) {
            this._choiceClicked.onClick(null);
        }

        this._dialog.getContentLayout().requestFocus();
        this._dialog.show();
    }

    /**
     * Loads data, lets the caller react, then maps the list's ids onto the freshly loaded rows;
     * selectItems must come after load because it reads those rows.
     */
    void loadList() throws Exception {
        this._dataSource.load();
        invokeAfterDataSourceLoaded();
        selectItems();
    }

    private void addClearButton() {
        TextBottomButtons dialogButtons = this._dialog.getBottomButtons();
        dialogButtons.setAdditionalContent(this._clearButton);
        dialogButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);
    }

    private void appendAdapter() {
        this._adapter = new ChoiceListDataSourceAdapter(this._context
                , this._dataSource
                , this._displayMapping
                , this._choiceMode
                , this._service,
                this._displayValueColorMapping);

        this._listView.setAdapter(_adapter);

        // A StateListDrawable whose only entry has an empty state set matches every state, so the
        // list's pressed and focused highlight becomes transparent.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

        this._listView.setSelector(selector);

    }

    private void createClearButton() {
        final int buttonWidth;
        final TextBottomButtons dialogButtons = this._dialog.getBottomButtons();

        boolean okButtonVisible = (dialogButtons.getActionButtonVisibility() == View.VISIBLE);

        // A visible action button shares the bottom row, so the clear button then gets the
        // narrower width.
        if (okButtonVisible) {
            buttonWidth = BottomButtons.ClearButtonWidthSmall;
        } else {
            buttonWidth = BottomButtons.ClearButtonWidth;
        }

        this._clearButton = new ImageButton(this._context);
        this._clearButton.setButtonStyle(ButtonStyle.RedSand);
        this._clearButton.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, BottomButtons.ClearButtonHeight));

        this._clearButton.setScaleType(ImageView.ScaleType.CENTER);

        final Drawable enabledClearButton = this._context.getResources().getDrawable(R.drawable.clear_on);
        final Drawable disabledClearButton = this._context.getResources().getDrawable(R.drawable.clear_off);

        final Drawable imageDrawable = BackgroundFactory.createStateDrawable(enabledClearButton, disabledClearButton);

        this._clearButton.setImageDrawable(imageDrawable);
        this._clearButton.setOnClickListener(this._clearClicked);
        // Starts disabled; updateClearButton enables it once the data source reports a selected
        // row.
        this._clearButton.setEnabled(false);
        this._clearButton.setVisible(this._clearEnabled);
    }

    private void createDialog() throws Exception {
        final Context context = this._context;
        final Dialog.Builder builder = new Dialog.Builder(context);

        final LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        dialogLayout.setFocusable(true);
        dialogLayout.setFocusableInTouchMode(true);

        final ScrollView listLayout = new ScrollView(context);
        // Height 0 with weight 1 lets the list's scroll area take whatever space is left after the
        // quick search view added below it.
        listLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
        dialogLayout.addView(listLayout);
        listLayout.addView(this._listView);
        dialogLayout.addView(_quickSearchView);

        builder.setContentView(dialogLayout);
        builder.setTitle(this._choiceDialogTitle);

        // The chosen listener goes onto the adapter from appendAdapter; any mode other than single
        // or multiple throws here, leaving _dialog null.
        switch (this._choiceMode) {
            case ListView.CHOICE_MODE_SINGLE:
                initializeSingleChoiceList();
                break;

            case ListView.CHOICE_MODE_MULTIPLE:
                initializeMultiChoiceList(builder);
                break;

            default:
                String description = Dictionary.getInstance().translate("55e69c11-0286-4cee-a8ee-39d7c6313107", "Błąd w danych listy.", ContextType.Error);
                throw new LibraryException(description, "Nie obsługiwany typ wyboru z listy: " + Integer.toString(_choiceMode));
        }

        this._dialog = builder.create();
        // Only multi-choice mode commits through the action button; single choice commits on the
        // row tap.
        if (this._choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            this._dialog.setActionButtonListener(this._multiChoiceSelectionEnd);
        }
        this._dialog.setCancelButtonListener(this._cancelClickListener);
        //Uchowaj Dialog  i strone listy przy otwarciu klawiatury
        this._dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void createList(Context context) {
        this._listView = new ChoiceList(context);
        // Transparent cache hint and the divider's own height keep rows on the dialog background
        // with dividers drawn at their natural size.
        this._listView.setCacheColorHint(Color.TRANSPARENT);
        this._listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        this._listView.setDivider(this._dividerDrawable);
        this._listView.setDividerHeight(this._dividerDrawable.getHeight());
    }

    private void createSearchView(final Context context) {
        // Bound to the list so it can filter it; hidden at first because _quickSearchVisible is
        // still false.
        this._quickSearchView = new QuickSearchView(context, this._listView, false);
        this._quickSearchView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this._quickSearchView.setVisible(this._quickSearchVisible);
    }


    private void dismiss() {
        this._dialog.dismiss();
    }

    /**
     * Returns false when no dialog is showing so the activity handles back itself; otherwise it
     * cancels as the cancel button does and closes the dialog.
     */
    private boolean handleBackButtonPressed() {
        boolean backButtonPressHandled = this._dialog != null && this._dialog.isShowing();
        if (backButtonPressHandled) {
            handleCancelSelection();
            dismiss();
        }
        return backButtonPressHandled;
    }

    /**
     * In multi-choice mode, boxes ticked since the last commit are undone by restoring the
     * snapshot ids; single choice has nothing pending because each tap commits at once. Search
     * text is cleared here whenever quick search is visible.
     */
    private void handleCancelSelection() {
        if (this._choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            _listView.setSelectedItems(_prevSelectedItems);
            selectItems();
        }
        refreshList(true);
    }

    /**
     * Empties the snapshot too, so a later cancel cannot bring back the cleared selection.
     */
    private void handleClearClicked() throws Exception {
        _prevSelectedItems.clear();
        _listView.clearSelectedItems();
        selectItems();
        refreshList(true);
        dismiss();
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
    }

    /**
     * The clicked view is taken as the row's CheckBox, and its checked state decides whether the
     * row is added to or removed from both selection records. An id unknown to the data source
     * changes nothing, not even the clear button.
     */
    private void handleMultiChoice(long itemId, View view) {
        DataRow row = _dataSource.getRowById(itemId);
        CheckBox checkBox = (CheckBox) view;
        if (row != null) {
            Integer id = row.getValueAsInt(this._idMapping);
            Boolean isChecked = checkBox.getIsChecked();
            if (isChecked != null && isChecked) {
                _dataSource.addSelectedItem(row);
                _listView.addSelectedItem(id);
            } else {
                _dataSource.deleteSelectedItem(row);
                _listView.removeSelectedItem(id);
            }
            updateClearButton();
        }
    }

    /**
     * Commits the ids ticked so far as the new snapshot before notifying, so the listener and any
     * later cancel see the same selection.
     */
    private void handleMultiChoiceSelectedChange() throws Exception {
        List<Integer> selectedItems = _listView.getSelectedItems();
        _prevSelectedItems.clear();
        _prevSelectedItems.addAll(selectedItems);
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
        refreshList(true);
    }

    /**
     * Replaces any earlier selection with the tapped row, or leaves it empty when the id matches
     * no row, then closes and notifies; the snapshot is not updated here.
     */
    private void handleSingleChoice(long itemId) throws Exception {
        DataRow row = _dataSource.getRowById(itemId);
        _dataSource.clearSelectedItems();
        if (row != null) {
            _dataSource.addSelectedItem(row);
        }
        refreshList(true);
        dismiss();
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
        updateClearButton();
    }

    private void initialize(Context context) {
        createList(context);
        createSearchView(context);
    }

    /**
     * Gives the action button its caption and routes row clicks to the multi-choice handler.
     */
    private void initializeMultiChoiceList(Dialog.Builder builder) {
        builder.setActionButtonText(SELECT_BUTTON_TEXT);
        ChoiceListDataSourceAdapter adapter = (ChoiceListDataSourceAdapter) _listView.getCustomAdapter();
        adapter.setOnItemClickListener(this._multiChoiceListener);
    }

    private void initializeSingleChoiceList() {
        final ChoiceListDataSourceAdapter adapter = (ChoiceListDataSourceAdapter) _listView.getCustomAdapter();
        adapter.setOnItemClickListener(this._singleChoiceListener);
    }

    private void invokeAfterDataSourceLoaded() throws Exception {
        if (_onAfterDataSourceLoaded != null) {
            _onAfterDataSourceLoaded.afterDataSourceLoaded();
        }
    }


    /**
     * Search text is cleared only when asked and while the search view is shown; a failure there
     * is reported, and the list is still invalidated so it redraws with the current selection.
     */
    private void refreshList(boolean clearSearch) {
        try {
            if (this._quickSearchVisible && clearSearch && this._quickSearchView != null) {
                this._quickSearchView.clearSearchText();
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        _listView.invalidateData();
    }

    /**
     * Rebuilds the data source's selected rows from the list's id set: the source selection is
     * cleared first, then each row whose id column value is in the set is added, with the column
     * index looked up once from _idMapping. Example: ids {3, 7} over rows with ids 1, 3, 5, 7
     * select rows 3 and 7; rows with a null id are skipped, and an empty id set leaves nothing
     * selected.
     */
    private void selectItems() throws NumberFormatException {
        _dataSource.clearSelectedItems();
        Integer id;
        if (_listView.getSelectedItemsCount() > 0) {
            IData data = _dataSource.getItems();
            if (data != null) {
                DataTable dataTable = data.getData();
                if (dataTable != null) {
                    DataRowCollection rows = dataTable.getRows();
                    final int idColumnIndex = rows.getColumnIndex(this._idMapping);
                    for (DataRow dataRow : rows) {
                        id = dataRow.getValueAsInt(idColumnIndex);
                        if (id != null && _listView.containsSelectedId(id)) {
                            _dataSource.addSelectedItem(dataRow);
                        }
                    }
                }
            }
        }
    }

    /**
     * Enabled exactly when the data source has at least one selected row; needs the button built
     * by createClearButton during the first showList.
     */
    private void updateClearButton() {
        int selectedCount = this._dataSource.getSelectedItemCount();
        boolean buttonEnabled = selectedCount > 0;
        this._clearButton.setEnabled(buttonEnabled);
    }
}
