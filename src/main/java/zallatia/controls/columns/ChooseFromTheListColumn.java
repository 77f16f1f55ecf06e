/*
 * A text column whose cells show entries picked from a list data source. buildDisplayValue turns
 * entry ids into at most three coloured display names plus a count of the rest, using caches
 * filled from the data source on first use. getItemName looks up a single name by scanning the
 * rows directly. The first showDialog creates a ChoiceListDialog from the column's mappings,
 * choice mode, data source and listener. A selection or listener set before that is stored and
 * applied when the dialog is created, and once the dialog exists they are passed to it at once.
 */
package zallatia.controls.columns;

import android.content.Context;
import android.text.SpannableStringBuilder;

import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.choicelist.ChoiceListDialog;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseFromTheListColumn extends TextColumn {
    private final String _listChoiceIdMapping;
    private final String _listChoiceDisplayMapping;
    private final String _listChoiceValueColorMapping;
    private final String _sortColumnMapping;
    private final int _choiceMode;
    private final IDataSource _dataSource;
    private ChoiceListDialog _dialog;
    private OnSelectedChanged _selectedChanged;
    private List<Integer> _selectedItemCollection;
    /**
     * Translated once when the class loads and used in the count suffix.
     */
    private static final String MoreTranslation = Dictionary.getInstance().translate("990603fd-c6e6-4090-adb4-837d6cc5ae13", "więcej", ContextType.UserMessage);

    /**
     * These caches are keyed by id and filled only while the name cache is empty, so once filled
     * they are not rebuilt. A data source with no rows leaves them empty, so every call scans it
     * again.
     */
    private Map<Integer, String> _choiceListDisplayValueCache = new HashMap<>();
    private Map<Integer, Integer> _choiceListValueColorCache = new HashMap<>();

    public ChooseFromTheListColumn(int choiceMode, IDataSource dataSource, String listChoiceIdMapping, String listChoiceDisplayMapping, String sortColumnMapping, String valueColorColumnMapping) {
        super(ColumnType.ChooseFromTheList);
        _choiceMode = choiceMode;
        _dataSource = dataSource;
        _listChoiceIdMapping = listChoiceIdMapping;
        _listChoiceDisplayMapping = listChoiceDisplayMapping;
        _listChoiceValueColorMapping = valueColorColumnMapping;
        _sortColumnMapping = sortColumnMapping;
    }

    public SpannableStringBuilder buildDisplayValue(List<Integer> entryIdCollection) throws Exception {
        SpannableStringBuilder displayNameBuilder = new SpannableStringBuilder();


        if (_dataSource.getItems() == null) _dataSource.load();
        if (_choiceListDisplayValueCache.isEmpty())
            initializeChoiceListDisplayValueCache();

        final int AMOUNT_OF_ANSWERS = 3;
        int valueCount = 0;
        Iterator<Integer> iterator = entryIdCollection.iterator();
        Integer textColor = null;
        // Stops after three names. Ids with no cached name are skipped and do not count.
        while (iterator.hasNext() && valueCount < AMOUNT_OF_ANSWERS) {
            Integer entryId = iterator.next();
            String entryName = _choiceListDisplayValueCache.get(entryId);
            // The colour is overwritten for every id examined, including skipped ones. So the last
            // id examined decides the colour of the whole text, and LABEL_TEXT_COLOR is used when
            // that colour is null.
            textColor = _choiceListValueColorCache.get(entryId);
            if (entryName != null) {
                displayNameBuilder.append(entryName);
                valueCount++;
                displayNameBuilder.append('\n');
            }
        }

        if (textColor == null) {
            textColor = CustomColor.LABEL_TEXT_COLOR;
        }

        SpannableTextUtils.setupTextColor(displayNameBuilder, textColor);
        // Example: five ids, all known, give three name lines and then "(2 " + MoreTranslation +
        // ")". Unknown ids also count toward the rest. No suffix is added when no name was found.
        // The colour is applied before the suffix is added.
        int moreAnswerCount = entryIdCollection.size() - valueCount;
        if (moreAnswerCount > 0 && valueCount > 0) {
            displayNameBuilder.append("(" + moreAnswerCount + " " + MoreTranslation + ")");
        }

        return displayNameBuilder;
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Scans all rows on each call without using the caches. It returns the display value of the
     * first row whose id equals itemId, or null if no row matches. itemId must not be null.
     */
    public String getItemName(Integer itemId) throws Exception {
        String result = null;
        if (_dataSource.getItems() == null)
            _dataSource.load();
        Iterator<DataRow> iterator;
        int listChoiceIdColumnIndex, listChoiceDisplayColumnIndex;
        Integer id;
        DataRowCollection dataKey = _dataSource.getDataRowCollection();
        iterator = dataKey.fullIterator();
        listChoiceIdColumnIndex = dataKey.getColumnIndex(_listChoiceIdMapping);
        listChoiceDisplayColumnIndex = dataKey.getColumnIndex(_listChoiceDisplayMapping);

        while ((result == null) && iterator.hasNext()) {
            DataRow item = iterator.next();
            id = item.getValueAsInt(listChoiceIdColumnIndex);
            if (itemId.equals(id)) {
                result = item.getValueAsString(listChoiceDisplayColumnIndex);
            }
        }
        return result;
    }

    public String getListChoiceDisplayMapping() {
        return _listChoiceDisplayMapping;
    }

    public String getListChoiceIdMapping() {
        return _listChoiceIdMapping;
    }

    /**
     * Null until showDialog has created the dialog.
     */
    public List<DataRow> getSelectedItems() {
        return _dialog == null ? null : _dialog.getSelectedItems();
    }

    /**
     * Kept for the dialog that showDialog creates later, and passed on at once if the dialog
     * already exists.
     */
    public void setSelectedItems(List<Integer> entryId) throws Exception{
        this._selectedItemCollection = entryId;
        if(this._dialog != null) {
            this._dialog.setSelectedItems(entryId);
        }
    }

    public String getSortColumnMapping() {
        return _sortColumnMapping;
    }

    public void setSelectedChanged(OnSelectedChanged selectedChanged) {
        _selectedChanged = selectedChanged;
        if (_dialog != null)
            _dialog.setOnSelectedValues(_selectedChanged);
    }

    /**
     * Only the first call creates the dialog with the given context. Later calls reuse that dialog
     * and ignore the context argument.
     */
    public void showDialog(Context context) throws Exception {
        if (_dialog == null) {
            createDialog(context);

            if (_selectedItemCollection != null)
                _dialog.setSelectedItems(_selectedItemCollection);
        }

        _dialog.showList();
    }

    /**
     * The title comes from the column header. Every mapping and the listener come from this
     * column's fields.
     */
    private void createDialog(Context context) {
        _dialog = new ChoiceListDialog(context);
        _dialog.setChoiceDialogTitle(getHeader());
        _dialog.setIdMapping(_listChoiceIdMapping);
        _dialog.setDisplayMapping(_listChoiceDisplayMapping);
        _dialog.setDisplayValueColorMapping(_listChoiceValueColorMapping);
        _dialog.setDataSource(_dataSource);
        _dialog.setChoiceMode(_choiceMode);

        _dialog.setOnSelectedValues(_selectedChanged);
    }

    /**
     * A row with a duplicate id overwrites the earlier entry. The colour column is checked for
     * each row. Where it exists, its integer goes through CustomColor.addAlpha; otherwise null is
     * cached.
     */
    private void initializeChoiceListDisplayValueCache() {
        Iterator<DataRow> iterator;
        int listChoiceIdColumnIndex, listChoiceDisplayColumnIndex, listChoiceValueColorColumnIndex;
        Integer id, valueColor;
        DataRowCollection dataKey = _dataSource.getDataRowCollection();
        iterator = dataKey.fullIterator();
        listChoiceIdColumnIndex = dataKey.getColumnIndex(_listChoiceIdMapping);
        listChoiceDisplayColumnIndex = dataKey.getColumnIndex(_listChoiceDisplayMapping);
        listChoiceValueColorColumnIndex = dataKey.getColumnIndex(_listChoiceValueColorMapping);

        while (iterator.hasNext()) {
            DataRow dataRow = iterator.next();
            boolean hasValueColorColumn = dataRow.containsColumn(_listChoiceValueColorMapping);
            id = dataRow.getValueAsInt(listChoiceIdColumnIndex);
            String displayValue = dataRow.getValueAsString(listChoiceDisplayColumnIndex);
            valueColor = hasValueColorColumn ? CustomColor.addAlpha(dataRow.getValueAsInt(listChoiceValueColorColumnIndex)) : null;
            _choiceListDisplayValueCache.put(id, displayValue);
            _choiceListValueColorCache.put(id, valueColor);
        }
    }
}
