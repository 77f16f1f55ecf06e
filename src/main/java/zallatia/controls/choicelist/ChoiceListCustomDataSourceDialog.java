/*
 * Shows a list of ChoiceListRow items in a Dialog, with an optional search view under the list,
 * and reports the user's choice through callbacks. The constructor builds the ChoiceList and
 * search view at once. The adapter and Dialog are built lazily on the first showList, so the
 * choice mode, search, single-selector and confirmation flags take effect there. Selection lives
 * on the rows' own selected flag in _dataSource, which the click handlers, clearSelection and
 * getSelectedItems all read and write. In single mode a click selects one row and either closes
 * and notifies, or in confirmation mode enables the action button until it is pressed; multiple
 * mode toggles rows and notifies from the action button.
 */
package zallatia.controls.choicelist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.CheckBox;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChoiceListCustomDataSourceDialog {
    /**
     * Translated once when the class loads; used only as the action button label in
     * multiple-choice mode.
     */
    private static final String SelectButtonText = Dictionary.getInstance().translate("991a8996-9316-4d46-86b8-f83288a4183f", "Wybierz", ContextType.UserMessage);

    private final Context _context;
    private final DividerDrawable _dividerDrawable = new DividerDrawable();
    /**
     * Stays null until the first showList, so every setter that touches it checks for null and
     * relies on createDialog to apply the stored value later.
     */
    private Dialog _dialog;
    private ChoiceList _listView;
    private ChoiceListSearchView _searchView;

    private String _choiceDialogActionText;
    private String _choiceDialogCancelText;
    private String _choiceDialogTitle;
    private boolean _cancelButtonVisible = true;
    private int _choiceMode = ListView.CHOICE_MODE_SINGLE;
    private boolean _enableConfirmation;
    private boolean _enableSearch;
    private boolean _enableSingleSelector;

    /**
     * Tracked only while confirmation mode is on; updateConfirmationButton enables the action
     * button exactly when this is non-null.
     */
    private ChoiceListRow _selectedRow;

    /**
     * setDataSource refills this same list in place, so the reference passed to the adapter in
     * appendAdapter remains this object.
     */
    private ArrayList<ChoiceListRow> _dataSource = new ArrayList<>();

    private View.OnClickListener _choiceClicked;
    private View.OnClickListener _cancelClicked;
    private OnSelectedChanged _selectedChanged;

    //region private listeners

    private AdapterView.OnItemClickListener _multiChoiceListener = new AdapterView.OnItemClickListener() {

        //region Overrides of OnItemClickListener

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id, not the list position, identifies the row, narrowed to int to match
            // getItemById.
            handleMultiChoice((int) id, view);
        }

        //endregion
    };

    private OnSearchChanged _searchChanged = new OnSearchChanged() {
        //region Implementation of OnSearchChanged

        @Override
        public void clearSearch() {
            clearListFilter();
        }

        @Override
        public void searchChanged(ChoiceListFilter filter) {
            filterList(filter);
        }

        //endregion
    };

    private OnClickListener _confirmChoiceListener = new OnClickListener() {
        //region Implementation of onClickListener

        @Override
        public boolean onClick(View v) {
            try {
                // Exceptions are passed to ExceptionHandler instead of escaping the dialog's click
                // handling.
                handleConfirmChoice();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }

        //endregion
    };

    private OnClickListener _cancelChoiceListener = new OnClickListener() {
        //region Implementation of onClickListener

        @Override
        public boolean onClick(View view) throws Exception {
            // Cancelling in confirmation mode drops every row selection, which also disables the
            // action button, before the caller's cancel listener runs.
            clearSelection();
            if (_cancelClicked != null) {
                _cancelClicked.onClick(view);
            }
            return true;
        }

        //endregion
    };

    private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener() {

        //region Overrides of OnItemClickListener

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // As in multiple mode, the row is found by its id rather than by position.
                handleSingleChoice((int) id);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }

        //endregion
    };

    //endregion

    //region Constructors

    public ChoiceListCustomDataSourceDialog(Context context) {
        _context = context;
        // The list and search view exist from construction, so setters that call into _listView or
        // _searchView work before showList.
        initialize(context);
    }

    //endregion

    //region Properties

    public List<ChoiceListRow> getDataSource() {
        return _dataSource;
    }

    public void setDataSource(List<ChoiceListRow> dataSource) {
        _dataSource.clear();
        _dataSource.addAll(dataSource);
        // Before the first showList there is no adapter yet; appendAdapter will then build one
        // from the already refilled _dataSource.
        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        if (adapter!=null){
            adapter.setDataSource(dataSource);
        }

        // Clears any typed search text so the new rows are not shown through an old filter.
        if (_enableSearch) {
            _searchView.clearSearchContent();
        }
    }

    /**
     * Allowed only in single-choice mode; returns the first selected row in data-source order, or
     * null when none is selected.
     */
    public ChoiceListRow getSelectedItem() throws LibraryException {
        ChoiceListRow result = null;
        if (_choiceMode != ListView.CHOICE_MODE_SINGLE) {
            String message = Dictionary.getInstance().translate("f336de08-0bd2-493d-94f2-02575be5cb70", "Nie można zwrócić jednego elementu dla listy z wielokrotnym wyborem!", ContextType.Error);
            throw new LibraryException(message);
        }

        List<ChoiceListRow> list = this.getSelectedItems();
        if (list != null && !list.isEmpty())
            result = list.get(0);
        return result;
    }

    /**
     * The value is treated as a row id by getItemById; if no row has that id, _selectedRow becomes
     * null and the action button is disabled.
     */
    public void setSelectedItem(int value) {
        _listView.setSelectedItem(value);
        _listView.invalidateData();

        if (_enableConfirmation) {
            _selectedRow = getItemById(value);

            ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            updateConfirmationButton();
        }
    }

    /**
     * Scans every row in order and never returns null; an empty list means nothing is selected.
     */
    public List<ChoiceListRow> getSelectedItems() {
        List<ChoiceListRow> result = new ArrayList<>();
        for (ChoiceListRow item : _dataSource) {
            boolean isSelected = item.isSelected();
            if (isSelected) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Does not touch _selectedRow, so it does not change the confirmation button state.
     */
    public void setSelectedItems(List<Integer> selectedItems) {
        _listView.setSelectedItems(selectedItems);
        _listView.invalidateData();
    }

    /**
     * This and the following text setters store the value for createDialog and also push it
     * straight to an already created dialog.
     */
    public void setChoiceActionText(String choiceDialogActionText) {
        _choiceDialogActionText = choiceDialogActionText;
        if (_dialog != null) {
            _dialog.setActionButtonText(choiceDialogActionText);
        }
    }

    public void setChoiceCancelButtonVisible(boolean visible) {
        _cancelButtonVisible = visible;
        if (_dialog != null) {
            _dialog.setCancelButtonVisible(_cancelButtonVisible);
        }
    }

    public void setChoiceCancelText(String choiceDialogCancelText) {
        _choiceDialogCancelText = choiceDialogCancelText;
        if (_dialog != null) {
            _dialog.setCancelButtonText(choiceDialogCancelText);
        }
    }

    public void setChoiceDialogTitle(String choiceDialogTitle) throws Exception {
        _choiceDialogTitle = choiceDialogTitle;
        if (_dialog != null) {
            _dialog.setWindowTitle(_choiceDialogTitle);
        }
    }

    /**
     * The adapter and dialog read the mode only when they are built on the first showList; here it
     * reaches just the ChoiceList.
     */
    public void setChoiceMode(int choiceMode) {
        _choiceMode = choiceMode;
        _listView.setChoiceMode(_choiceMode);
    }

    /**
     * Always turns the single selector on, whatever value is passed, so a later
     * setEnableSingleSelector call is needed to turn it off.
     */
    public void setEnableConfirmationMode(boolean enable) {
        _enableConfirmation = enable;
        _enableSingleSelector = true;
    }

    /**
     * Read by createDialog to add the search view and by setDataSource to reset it, so it shapes
     * the layout only if set before the first showList.
     */
    public void setEnableSearch(boolean enable) {
        _enableSearch = enable;
    }

    public void setEnableSingleSelector(boolean enable) {
        _enableSingleSelector = enable;
    }

    public void setOnCancelClickedListener(View.OnClickListener cancelClicked) {
        _cancelClicked = cancelClicked;
    }

    public void setOnClickedListener(View.OnClickListener choiceClicked) {
        _choiceClicked = choiceClicked;
    }

    public void setOnSelectedValues(OnSelectedChanged selectedChanged) {
        _selectedChanged = selectedChanged;
    }

    public void showList() throws Exception {
        if (_dialog == null) {
            // The adapter must exist first because createDialog's initializeSingleChoiceList and
            // initializeMultiChoiceList fetch it from _listView to attach click listeners.
            appendAdapter();

            createDialog();
        }

        if (_choiceClicked != null) {
            // Called with a null view each time the list is shown, before the dialog appears.
            _choiceClicked.onClick(null);
        }

        if (_enableConfirmation) {
            // Redraws rows and recomputes the action button so a selection made while the dialog
            // was hidden is reflected when it reopens.
            ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
            adapter.notifyDataSetChanged();
            updateConfirmationButton();
        }

        _dialog.show();
    }

    //endregion

    //region Protected

    protected void handleConfirmChoice() throws Exception {
        // Only notifies the listener; the dialog is not dismissed here.
        if (_selectedChanged != null) {
            _selectedChanged.selectedChanged();
        }
    }

    protected void handleMultiChoice(int itemId, View view) {
        final ChoiceListRow item = getItemById(itemId);
        // The clicked view is cast to CheckBox, so the click source must pass the row's check box
        // as the view.
        CheckBox checkBox = (CheckBox) view;
        if (item != null) {
            // Toggles the row: an unselected row becomes selected and a selected one is cleared,
            // with the check box kept in step.
            boolean selected = false;

            if (!item.isSelected()) {
                selected = true;
            }

            item.setSelected(selected);
            checkBox.setChecked(selected);
        }
    }

    protected void handleSingleChoice(int itemId) throws Exception {
        ChoiceListRow item = getItemById(itemId);

        // Clearing first keeps at most one row selected; in confirmation mode clearSelection also
        // disables the button, which is re-evaluated below.
        clearSelection();

        if (item != null) {
            item.setSelected(true);
        }

        if (!_enableConfirmation) {
            // Without confirmation a single click both closes the dialog and reports the change.
            _dialog.dismiss();

            if (_selectedChanged != null) {
                _selectedChanged.selectedChanged();
            }
        } else {
            ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
            adapter.notifyDataSetChanged();

            // If no row matched the id, this stays null and the action button remains disabled.
            _selectedRow = item;
            updateConfirmationButton();
        }
    }

    //endregion

    //region Private methods

    private void appendAdapter() {
        // The adapter is built over _dataSource with the mode and selector flags current at the
        // first showList.
        ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(_context, _dataSource, _choiceMode);

        adapter.setEnableSingleSelector(_enableSingleSelector);
        if (_enableConfirmation) {
            adapter.setSelectableSingleMode(true);
        }

        _listView.setAdapter(adapter);

        // A single state with an empty state set matches every state, so the list's own highlight
        // is drawn transparent.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        _listView.setSelector(selector);
    }

    private void clearListFilter() {
        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        if (adapter != null) {
            adapter.clearFilter();
        }
    }

    private void clearSelection() {
        // Resets the tracked row and the selected flag of every row, not only visible or filtered
        // ones.
        _selectedRow = null;

        for (ChoiceListRow item : _dataSource) {
            item.setSelected(false);
        }

        if (_enableConfirmation) {
            ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
            adapter.notifyDataSetChanged();

            updateConfirmationButton();
        }
    }

    private void createDialog() throws Exception {
        // Builds a vertical panel holding a weighted scroll panel with the list, plus, when search
        // is on, a divider and the search view below it.
        Context context = _context;

        Dialog.Builder builder = new Dialog.Builder(context);

        Panel dialogLayout = new Panel(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollPanel listPanel = new ScrollPanel(context);
        listPanel.setOrientation(LinearLayout.VERTICAL);
        listPanel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        listPanel.addView(_listView);
        dialogLayout.addView(listPanel);

        if (_enableSearch) {
            VerticalSpacer topLine = new VerticalSpacer(context, DividerStyle.TurquoiseBlue, 80);
            dialogLayout.addView(topLine);

            dialogLayout.addView(_searchView);
        }

        builder.setContentView(dialogLayout);

        builder.setTitle(_choiceDialogTitle);

        if (_choiceDialogActionText != null)
            builder.setActionButtonText(_choiceDialogActionText);
        if (_choiceDialogCancelText != null)
            builder.setCancelButtonText(_choiceDialogCancelText);

        // Only single and multiple modes are supported; any other mode throws before _dialog is
        // assigned, so the dialog stays null.
        switch (_choiceMode) {
            case ListView.CHOICE_MODE_SINGLE:
                  initializeSingleChoiceList();
                break;
            case ListView.CHOICE_MODE_MULTIPLE:
                  initializeMultiChoiceList(builder);
                break;
            default:
                String description = Dictionary.getInstance().translate("dd3f2282-de73-4bbb-9163-de3be75b3e4c", "Błąd w danych listy.", ContextType.Error);
                throw new LibraryException(description, "Nie obsługiwany typ wyboru z listy: " + Integer.toString(_choiceMode));
        }

        _dialog = builder.create();

        // The action button confirms only in multiple mode or confirmation mode; plain single mode
        // closes on the row click instead.
        if ((_choiceMode == ListView.CHOICE_MODE_MULTIPLE) || _enableConfirmation) {
            _dialog.setActionButtonListener(_confirmChoiceListener);
        }

        if (_enableSearch) {
            // Resizing the window for the soft keyboard keeps the search view at the bottom
            // visible while typing.
            _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            //Ustawiamy focus inny niż domyślny dla content view
            dialogLayout.setFocusable(true);
            dialogLayout.setFocusableInTouchMode(true);
        }

        if (_enableConfirmation) {
           // The cancel listener that clears selections is attached only in confirmation mode.
           _dialog.setCancelButtonListener(_cancelChoiceListener);
        }

        // Applied last so the value stored by setChoiceCancelButtonVisible before the dialog
        // existed still takes effect.
        _dialog.setCancelButtonVisible(_cancelButtonVisible);
    }

    private void createList(Context context) {
        _listView = new ChoiceList(context);
        _listView.setCacheColorHint(Color.TRANSPARENT);
        // Height 0 with weight 1 lets the list take the space left in its parent.
        _listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F));

        _listView.setDivider(_dividerDrawable);
        _listView.setDividerHeight(_dividerDrawable.getHeight());
    }
    private void createSearchView(Context context) {
        _searchView = new ChoiceListSearchView(context);
        _searchView.setOnSearchChanged(_searchChanged);
    }

    private void filterList(ChoiceListFilter filter) {
        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        if (adapter != null) {
            adapter.filter(filter);
        }
    }

    /**
     * Linear search that stops at the first row whose id equals itemId; returns null when no row
     * matches.
     */
    private ChoiceListRow getItemById(int itemId) {
        ChoiceListRow result = null;

        Iterator<ChoiceListRow> iterator = _dataSource.iterator();
        while (iterator.hasNext() &&  result==null){
            ChoiceListRow item = iterator.next();
            Integer id = item.getId();
            if (itemId == id) {
                result = item;
            }
        }

        return result;
    }

    private void initialize(Context context) {
        createList(context);
        createSearchView(context);
    }

    private void initializeMultiChoiceList(Dialog.Builder builder) {
        // Multiple mode always gets the translated select label, replacing any custom action text
        // set earlier on the builder.
        builder.setActionButtonText(SelectButtonText);

        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        adapter.setOnItemClickListener(_multiChoiceListener);
    }

    private void initializeSingleChoiceList() {
        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        adapter.setOnItemClickListener(_singleChoiceListener);
    }

    private void updateConfirmationButton() {
        // Does nothing before the dialog exists; showList calls this again after createDialog.
        if (_dialog != null) {
            boolean enabled = _selectedRow != null;
            _dialog.setActionButtonEnabled(enabled);
        }
    }

    //endregion
}
