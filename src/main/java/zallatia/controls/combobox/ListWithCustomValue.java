/*
 * A vertical layout whose only direct child is a list view; a multi-line text box is attached to
 * that list as a footer, so a custom value can be typed below the list rows. Most list operations
 * (columns, data source, identifier, dividers, cache color) are passed straight to the inner list,
 * and many interface members are empty. The text box starts disabled and is enabled, filled or
 * emptied through setCustomText, setContextTextEnabled and clear. setAdapter must be called with a
 * ComboBoxAdapter before clear or refreshColumns, because both use the adapter that setAdapter
 * stores.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.controls.IListViewControl;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.list.ListView;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.textbox.TextBox;
import zallatia.datasource.IDataSource;

import java.util.Iterator;

public class ListWithCustomValue extends LinearLayout implements IListViewControl {

    /**
     * Number of text lines given to the footer text box.
     */
    private static final int CONTEXT_TEXT_LINES = 5;

    private TextBox _editText;
    private ListView _listView;

    /**
     * Stored only by setAdapter; clear and refreshColumns use it, so setAdapter has to run first.
     */
    private ComboBoxAdapter _adapter;

    public ListWithCustomValue(Context context) {
        super(context);
        initialize(context);
    }

    public ListWithCustomValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public void setActionBarContent(ActionBarCustomView actionBarContent){}

    @Override
    public void clear() {
        // Empties and disables the footer box, then sets the adapter's last selected position to
        // -1.
        _editText.setText(null);
        _editText.setEnabled(false);

        _adapter.setLastSelectedItemPosition(-1);
    }

    @Override
    public void clearQuickSearch() {
    }

    @Override
    public Iterator<IColumnInfo> getColumnIterator() {
        return _listView.getColumnIterator();
    }

    public String getContextText(){
        return _editText.getTextValue();
    }

    @Override
    public String getControlIdentifier() {
        return _listView.getControlIdentifier();
    }

    @Override
    public void setControlIdentifier(String id) {
        _listView.setControlIdentifier(id);
    }

    @Override
    @Deprecated
    public Adapter getCustomAdapter() {
        return _adapter;
    }

    @Override
    public boolean isAutomaticFocusDisabled() {
        return false;
    }

    @Override
    public void setAutomaticFocusDisabled(boolean automaticFocusDisabled) {
    }

    @Override
    public boolean isFilterBottomBarVisible() {
        return false;
    }

    @Override
    public void refreshColumns() throws Exception {
        // The stored adapter is attached again before the columns are rebuilt, so the refresh
        // works on that adapter.
        _listView.setAdapter(_adapter);
        _listView.refreshColumns();
    }


    @Override
    public void reloadFilterData() {

    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The list gets the adapter before the cast, so any other adapter type is attached to the
        // list but then throws ClassCastException and is not stored.
        _listView.setAdapter(adapter);

        _adapter = (ComboBoxAdapter) adapter;
    }

    @Override
    public void setCacheColorHint(int color) {
        _listView.setCacheColorHint(color);
    }

    public void setContextTextChanged(OnTextChanged contextTextChanged) {
        _editText.setOnTextChanged(contextTextChanged);
    }

    public void setContextTextEnabled(boolean enable){
        _editText.setEnabled(enable);

        // Disabling also empties the text and moves focus to the list. Enabling takes focus and
        // opens the keyboard only when this layout or one of its children already has focus.
        if (!enable){
            _editText.setText(null);
            _listView.requestFocus();
        } else {
            if (hasFocus()) {
                _editText.requestFocus();
                _editText.showKeyboard();
            }
        }
    }

    public void setContextTextMaxLength(int maxLenght){
        _editText.setMaxLength(maxLenght);
    }

    @Override
    public void setCustomText(String text) {
        _editText.setText(text);
        // Editing is allowed only for a non-empty value: null or "" leaves the box disabled, while
        // "abc" enables it.
        _editText.setEnabled(text != null && !text.isEmpty());
    }

    @Override
    public void setDataSource(IDataSource dataSource) throws Exception {
        _listView.setDataSource(dataSource);
    }

    @Override
    public void setDivider(Drawable divider) {
        _listView.setDivider(divider);
    }

    @Override
    public void setDividerHeight(int height) {
        _listView.setDividerHeight(height);
    }

    public void setInDialog(boolean inDialog){
     }

    @Override
    @Deprecated
     public void setLayoutParams(ViewGroup.LayoutParams params){
    }

    @Override
    public void setMinItemCount(Integer minItemCount){
    }

    @Override
    public void setTitle(String title){
    }

    @Override
    public void setUpdateWindowTitle(boolean update) {

    }

    public void updateAvailableFilters() {

    }


    private ListView createListView(Context context){
        ListView result = new ListView(context);
        result.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return result;
    }

    private TextBox createTextBox(Context context){
        TextBox result = new TextBox(context);
        // AbsListView.LayoutParams are used because the box is added to the list as a footer, not
        // to this LinearLayout.
        result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                                                            AbsListView.LayoutParams.WRAP_CONTENT));

        result.setTextLines(CONTEXT_TEXT_LINES);
        result.setTextColor(CustomColor.LIST_TEXT_COLOR);
        result.setEnabled(false);

        return result;
    }

    private void initialize(Context context){
        // super is called directly because this class overrides setLayoutParams with an empty
        // body, which would drop these params.
        super.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        _listView = createListView(context);
        addView(_listView);

        _editText = createTextBox(context);
        // Added as a footer, the box scrolls with the list rows rather than sitting below the list
        // as a sibling.
        _listView.addFooterView(_editText);
    }

}
