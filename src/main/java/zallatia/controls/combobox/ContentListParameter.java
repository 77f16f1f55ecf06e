/*
 * Carries every setting needed to build a combo box's content list: context, behaviour flags,
 * column mappings, data source, binary services, and filter and action-button callbacks. The
 * constructor copies each argument into a field without checking it. validate is the only check,
 * and it rejects the object when either the display-value mapping or the value mapping is null.
 * Most fields are final, but some, such as the selection callback, list type, columns data,
 * filters, list style and grouping-level mapping, can be reassigned by other code after
 * construction.
 */
package zallatia.controls.combobox;

import android.content.Context;

import zallatia.common.ColumnsData;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.list.ListType;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.datasource.IDataSource;

import java.util.List;

public class ContentListParameter
{
    public final Context _context;

    public boolean _isBacklightSelector;

    public final boolean _isContextTextEnabled;

    public final boolean _isEnableConfirmation;

    public final boolean _isMultiChoice;

    public final boolean _isReadOnly;

    /**
     * This is ComboBoxContentFactory's ListType, a different type from the imported list.ListType
     * held in _multiRowListType.
     */
    public ComboBoxContentFactory.ListType _listType;

    public final String _displayValueMapping;

    public final String _valueMapping;

    public ColumnsData _columnsData;

    public final IDataSource _dataSource;

    public OnListItemSelected _itemSelected;

    public final OnTextChanged _contextTextChanged;

    public final IBinaryService _binaryService;
    
    public final IBinaryService _businessBinaryService;

    /**
     * Holds the caller's list reference, so later changes to that list show through here.
     */
    public List<FilterDisplayItem> _businessFilterControls;

    public OnApplyFilter _applyFilter;

    /**
     * This is boxed and may be null, so code reading it must check before unboxing.
     */
    public Integer _listStyle;

    public final boolean _inDialog;

    public final boolean _updateActionBar;

    public final boolean _showActionButton;

    public final OnItemClicked _actionButtonItemClicked;

    public final ListType _multiRowListType;

    public final String _grouppingColumnMapping;

    public final OnFillComboBoxListItem _onFillComboBoxListItem;

    public final boolean _hideFilterOptions;

    public final String _rightSideRowDrawableMapping;

    public final String _rowStyleMapping;

    public final String _columnLayoutColumnMapping;

    /**
     * Also boxed and possibly null, unlike _minItemCount, which always holds a number.
     */
    public final Integer _actionButtonBinaryDataId;

    public String _groupingLevelMapping;
    
    /**
     * This field is package-private, unlike the others, so only code in zallatia.controls.combobox
     * can read it.
     */
    final String _multichoiceGroupingMapping;

    public boolean _isAutomaticFocusDisabled;
    
    public final int _minItemCount;
    
    /**
     * The constructor is positional, with runs of neighbouring booleans and Strings, so swapping
     * two arguments of the same type still compiles. Here actionButtonBinaryDataId comes before
     * actionButtonItemClicked, although the fields are declared the other way round. References
     * are stored as given and never copied.
     */
    public ContentListParameter(Context context, boolean isBacklightSelector, boolean isContextTextEnabled, boolean isEnableConfirmation,
            boolean isMultiChoice, boolean isReadOnly, ComboBoxContentFactory.ListType listType, String displayValueMapping,
            String valueMapping, ColumnsData columnsData, IDataSource dataSource, OnListItemSelected itemSelected,
            OnTextChanged contextTextChanged, IBinaryService binaryService,
            IBinaryService businessBinaryService, List<FilterDisplayItem> businessFilterControls, OnApplyFilter applyFilter,
            Integer listStyle, boolean inDialog, boolean updateActionBar, boolean showActionButton,
            Integer actionButtonBinaryDataId, OnItemClicked actionButtonItemClicked,
            ListType multiRowListType, String grouppingColumnMapping, OnFillComboBoxListItem onFillComboBoxListItem,
            boolean hideFilterOptions, String rightSideRowDrawableMapping, String rowStyleMapping,
            String columnLayoutColumnMapping, String groupingLevelMapping, String multichoiceGroupingMapping, boolean isAutomaticFocusDisabled, int minItemCount)
    {
        _context = context;
        _isBacklightSelector = isBacklightSelector;
        _isContextTextEnabled = isContextTextEnabled;
        _isEnableConfirmation = isEnableConfirmation;
        _isMultiChoice = isMultiChoice;
        _isReadOnly = isReadOnly;
        _listType = listType;
        _displayValueMapping = displayValueMapping;
        _valueMapping = valueMapping;
        _columnsData = columnsData;
        _dataSource = dataSource;
        _itemSelected = itemSelected;
        _contextTextChanged = contextTextChanged;
        _binaryService = binaryService;
        _businessBinaryService = businessBinaryService;
        _businessFilterControls = businessFilterControls;
        _applyFilter = applyFilter;
        _listStyle = listStyle;
        _inDialog = inDialog;
        _updateActionBar = updateActionBar;
        _showActionButton = showActionButton;
        _actionButtonItemClicked = actionButtonItemClicked;
        _multiRowListType = multiRowListType;
        _grouppingColumnMapping = grouppingColumnMapping;
        _onFillComboBoxListItem = onFillComboBoxListItem;
        _hideFilterOptions = hideFilterOptions;
        _rightSideRowDrawableMapping = rightSideRowDrawableMapping;
        _rowStyleMapping = rowStyleMapping;
        _columnLayoutColumnMapping = columnLayoutColumnMapping;
        _actionButtonBinaryDataId = actionButtonBinaryDataId;
        _groupingLevelMapping = groupingLevelMapping;
        _multichoiceGroupingMapping = multichoiceGroupingMapping;
        _isAutomaticFocusDisabled = isAutomaticFocusDisabled;
        _minItemCount = minItemCount;
    }

    /**
     * Checks only the two mappings; every other field passes even when null, including the context
     * and data source. The constructor does not call this, so callers must invoke it themselves
     * before using the object.
     */
    public void validate() throws LibraryException
    {
        if (_displayValueMapping == null)
        {
            // The message is built through the Dictionary singleton from a fixed key, a Polish
            // text and ContextType.Error.
            throw new LibraryException(Dictionary.getInstance().translate(
                    "49130eb5-7639-4d1b-8ba9-ddbf019e7ec1",
                    "Musisz podać odzworowanie kolumny z nazwą.", ContextType.Error));
        }

        // This check runs after the display-mapping check, so when both mappings are null the
        // display-mapping error is the one thrown.
        if (_valueMapping == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate(
                    "42f0d3e8-aae6-49fd-b96b-73d2fa70561b",
                    "Musisz podać odzworowanie kolumny z wartością.", ContextType.Error));
        }
    }

}
