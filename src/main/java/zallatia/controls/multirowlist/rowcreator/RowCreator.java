/*
 * Builds the Android views for one multi-row list item from column definitions: data rows, section
 * headers, print headers, over-section headers, button rows and sort sections. A ColumnCache
 * groups the columns into root columns, and each root column holds a map from level number to the
 * columns shown on that level. createColumnControl(int, Integer) first sets the
 * _processIndexColumns and _processOverIndexColumns flags, and those flags decide whether the
 * cache lookups read the index, over-index or data view. Each root column becomes either one
 * control or a vertical Panel with one horizontal layout per level. Column attributes then set
 * padding, gravity and text styling, and every created view is recorded in a ViewHolder tagged on
 * the row.
 */
package zallatia.controls.multirowlist.rowcreator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.AxisType;
import zallatia.common.BooleanTools;
import zallatia.common.ChartPresentationForm;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.FieldType;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.CheckBox;
import zallatia.controls.CheckBoxStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ITextView;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.gallery.GalleryView;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.TextControlFactory;
import zallatia.controls.multirowlist.cache.ColumnCache;
import zallatia.controls.multirowlist.rowcreator.style.IStyle;
import zallatia.controls.multirowlist.separator.SeparatorFactory;
import zallatia.controls.progress.ProgressBar;
import zallatia.controls.progress.ProgressPie;
import zallatia.controls.progress.ProgressShield;
import zallatia.controls.progress.ProgressSpeedometer;
import zallatia.controls.radiobuttons.TriStateButton;
import zallatia.controls.settings.ListColumnTypeSettings;
import zallatia.controls.settings.SectionSettings;
import zallatia.controls.table.TableViewSettings;
import zallatia.controls.textbox.ActionTextBox;
import zallatia.controls.textbox.FakeCheckableTextBox;
import zallatia.controls.textbox.IListEditText;
import zallatia.controls.wizard.ProgressVisualizationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RowCreator implements IRowCreator
{
    /**
     * Style id passed to ThemeManager together with ControlType.Row to read the over-section
     * background color.
     */
    public static final int ROW_STYLE_ID = 1;
    /**
     * Fallback text color for first-level labels (level 1 or null) when the list style gives no
     * color.
     */
    private static final int FirstLevelColor = CustomColor.ROW_CREATOR_FIRST_LEVEL_COLOR;
    private static final float SectionHeaderFontSize = 13.95f;
    /**
     * Fallback text color for labels on level 2 and deeper when the list style gives no color.
     */
    private static final int OtherLevelColor = CustomColor.ROW_CREATOR_OTHER_LEVEL_COLOR;
    /**
     * Level keys in the cache's child maps start at 1, so this marks the top line of a multi-line
     * column.
     */
    private static final int FirstLevelIndex = 1;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white; index-column labels use it.
     */
    private static final int IndexColumnTextColor = -1;
    /**
     * Raw, unscaled top and bottom padding added to each root column view while building index or
     * over-index rows.
     */
    private static final int IndexRowPadding = 5;
    /**
     * Unscaled pixel padding used for label sides (8 left, 16 right), checkable text boxes,
     * progress bars and spacers.
     */
    private static final int Padding = 8;
    /**
     * Vertical padding for root column views in print mode, where layout uses raw values.
     */
    public static final int PrintModePadding = 0;
    /**
     * Scaled vertical padding for multi-level columns in data rows; table view uses a quarter of
     * it.
     */
    public static final int DataMultiRowPadding = DisplayMeasure.getInstance().scalePixelLength(11);
    /**
     * Scaled vertical padding for single-level columns in data rows, unless a MinLineCount
     * attribute switches to the name-column padding.
     */
    public static final int DataSingleRowPadding = DisplayMeasure.getInstance().scalePixelLength(11);
    /**
     * Horizontal padding around the action and multi-choice icons; the action icon gets half of it
     * above and below.
     */
    private static final int ActionIconPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * Vertical padding above and below the text and image of a button row.
     */
    private static final int ButtonPadding = DisplayMeasure.getInstance().scalePixelLength(12);
    /**
     * Shared by all instances; it creates the dot or text separators between columns on one level.
     */
    private static final SeparatorFactory SeparatorFactory_2 = new SeparatorFactory();
    /**
     * A field obscures a type of the same name, so the call TextControlFactory.createControl below
     * resolves to this shared instance.
     */
    private static final TextControlFactory TextControlFactory = new TextControlFactory();
    /**
     * Holds the context, click listeners and presentation flags that every builder method reads.
     */
    private final RowCreatorParameters _parameters;
    /**
     * Null only when the presentation is not Row and the constructor got an empty column list;
     * every lookup method below dereferences it.
     */
    private final ColumnCache _columnCache;
    /**
     * The column chosen as the editable one: reset and chosen by refreshColumns, or claimed by the
     * first editable text or checkable control built while it is still null.
     */
    private IColumnInfo _editableColumnInfo;
    /**
     * Set by setupTextAttributes when a MinLineCount above 1 is applied while one root column is
     * built; it picks that column's vertical padding and is cleared before and after each root
     * column.
     */
    private boolean _isMinLinesSet;
    /**
     * When true (and the over-index flag is false), cache lookups read the index view used for
     * section headers.
     */
    private boolean _processIndexColumns;
    /**
     * When true, cache lookups read the over-index view and take precedence over the index flag;
     * only display type 7 sets it.
     */
    private boolean _processOverIndexColumns;
    /**
     * Set from the SetParentPanelMatchParentHeight attribute by setupLayoutAttributes and cleared
     * before each wrapping panel is configured; when true the panel fills its parent's height and
     * centers its levels vertically.
     */
    private boolean _setParentPanelMatchParentHeight;

    /**
     * Attached only to read-only, wrap-content Label controls so a tap expands their ellipsized
     * text.
     */
    private final View.OnClickListener _valueClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            handleValueLabelClicked(v);
        }
    };

    /**
     * The column cache is skipped only for a non-Row presentation with no columns. For example,
     * Column presentation with an empty list leaves _columnCache null, while Row presentation with
     * an empty list still builds one.
     */
    public RowCreator(final RowCreatorParameters parameters, final List<IColumnInfo> columnList)
            throws Exception
    {
        _parameters = parameters;

        PresentationType presentation = parameters.presentation;

        boolean createCache;

        if (!presentation.equals(PresentationType.Row) && columnList.isEmpty())
            createCache = false;
        else
            createCache = true;

        if (createCache)
            _columnCache = new ColumnCache(columnList);
        else
            _columnCache = null;
    }

    /**
     * Maps a display item type to a builder. Types -2 and 1 give a data row without a level, 0 a
     * section header over index columns, 2 a button row, 6 a print header, 7 an over-section
     * header, 5 a sort section, and 8 or more a data row carrying the level. Any other type, such
     * as 3 or -1, returns null.
     */
    @Override
    public LinearLayout createColumnControl(final int displayItemType, final Integer level)
            throws LibraryException
    {
        LinearLayout result = null;
        // Cleared on every call so that only type 7 reads the over-index view; the index flag is
        // set per case below.
        _processOverIndexColumns = false;

        switch (displayItemType)
        {
            case -2:
            case 1:
                _processIndexColumns = false;
                result = createColumnControl(false, null, false, false);
                break;
            case 0:
                _processIndexColumns = true;
                result = createColumnControl(true, null);
                break;
            case 2:
                _processIndexColumns = false;
                result = createButtonControl();
                break;
            case 6:
                _processIndexColumns = false;
                result = createColumnControl(false, null, true, false);
                break;
            case 7:
                _processOverIndexColumns = true;
                result = createColumnControl(false, null, false, true);
                break;
            // This case leaves _processIndexColumns as the previous call set it; the sort section
            // reads nothing from the cache.
            case 5:
                result = createSortSection();
                break;
            default:
                // The level is passed on so createColumnControl can choose between the top-level
                // and slave action buttons.
                if (displayItemType >= 8)
                {
                    _processIndexColumns = false;
                    result = createColumnControl(false, level);
                }
                break;
        }

        return result;
    }

    /**
     * Returns the level-to-columns map for a root column from the cache view picked by the mode
     * flags, with over-index checked before index.
     */
    public Map<Integer, List<IColumnInfo>> getChildListMap(final IColumnInfo column)
    {
        Map<Integer, List<IColumnInfo>> result;

        if (_processOverIndexColumns)
            result = _columnCache.getOverIndexChildListMap(column);
        else if (_processIndexColumns)
            result = _columnCache.getIndexChildListMap(column);
        else
            result = _columnCache.getDataChildListMap(column);

        return result;
    }

    /**
     * The level is ignored; one tracked column serves all levels.
     */
    @Override
    public IColumnInfo getEditableColumnInfo(final Integer level)
    {
        return _editableColumnInfo;
    }

    @Override
    public String getMainColumn()
    {
        // Delegates to the cache, so this needs a cache built in the constructor.
        return _columnCache.getRootMainColumnMapping();
    }

    /**
     * Uses the same flag precedence as getChildListMap, so the count matches the iterator from
     * getRootColumnsIterator.
     */
    public int getRootColumnsCount()
    {
        int result;

        if (_processOverIndexColumns)
            result = _columnCache.getOverRootIndexColumnsCount();
        else if (_processIndexColumns)
            result = _columnCache.getRootIndexColumnsCount();
        else
            result = _columnCache.getRootDataColumnsCount();

        return result;
    }

    /**
     * Gives the root columns of the current mode in cache order; createColumnControl numbers them
     * from 1 in this order.
     */
    public Iterator<IColumnInfo> getRootColumnsIterator()
    {
        Iterator<IColumnInfo> result;

        if (_processOverIndexColumns)
            result = _columnCache.getOverRootColumnsIterator();
        else if (_processIndexColumns)
            result = _columnCache.getRootIndexColumnsIterator();
        else
            result = _columnCache.getRootDataColumnsIterator();

        return result;
    }

    /**
     * Asks the cache view of the current mode whether the root column has children; the answer
     * chooses between wrap-content and match-parent height for the wrapping panel.
     */
    public boolean hasColumnChilds(final IColumnInfo column)
    {
        boolean result;

        if (_processOverIndexColumns)
            result = _columnCache.hasColumnOverIndexChilds(column);
        else if (_processIndexColumns)
            result = _columnCache.hasColumnIndexChilds(column);
        else
            result = _columnCache.hasColumnDataChilds(column);

        return result;
    }

    /**
     * Picks the first column that is editable, not hidden and of a text-like type, then refreshes
     * the cache with the same list. For example, with [hidden editable Text, editable CheckBox,
     * editable Number], Number is chosen because CheckBox is not in the switch.
     */
    @Override
    public void refreshColumns(final List<IColumnInfo> columns)
            throws LibraryException
    {
        // Cleared first so that a list with no qualifying column leaves no stale column behind.
        _editableColumnInfo = null;

        for (Iterator<IColumnInfo> iterator = columns.iterator(); iterator.hasNext(); )
        {
            IColumnInfo columnInfo = iterator.next();

            if (!columnInfo.isEditable() || columnInfo.isHidden())
                continue;

            ColumnType columnType = columnInfo.getColumnType();

            boolean isEditableColumnType = false;

            // These are the text-like types of createControl plus CheckableTextBox; any other type
            // is skipped here even when editable.
            switch (columnType)
            {
                case Text:
                case Email:
                case WebAddress:
                case ChooseFromTheList:
                case Date:
                case Number:
                case Identifier:
                case CheckableTextBox:
                    isEditableColumnType = true;
                    break;
            }

            if (isEditableColumnType)
                _editableColumnInfo = columnInfo;

            // Stops at the first match, so later editable columns do not replace it.
            if (_editableColumnInfo != null)
                break;
        }

        // The cache is refreshed after the selection loop, even when no editable column was found.
        _columnCache.refresh(columns);
    }

    /**
     * Lifts the line limit and removes the ellipsis only when the label is currently ellipsized;
     * other taps change nothing. The cast holds because _valueClicked is attached only to Label
     * instances.
     */
    protected void handleValueLabelClicked(final View view)
    {
        Label label = (Label) view;
        if (label.isEllipsised())
        {
            label.setMaxLines(Integer.MAX_VALUE);
            label.setEllipsize(null);
        }
    }

    /**
     * Builds the trailing clickable container with an image button. Its width comes from
     * actionButtonWidth or wraps the content, and section headers get sectionActionItemClick
     * instead of actionItemClick. The holder records the image control, the container and the
     * inner ImageView.
     */
    private LinearLayout createActionButton(final ViewHolder viewHolder, final LinearLayout parent, final boolean showSectionActionButton)
            throws LibraryException
    {
        LinearLayout result = new LinearLayout(_parameters.context);
        android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(
                (_parameters.actionButtonWidth == null
                        ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        : _parameters.actionButtonWidth),
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        result.setLayoutParams(layoutParams);
        result.setClickable(true);
        result.setOnClickListener(showSectionActionButton
                ? _parameters.sectionActionItemClick
                : _parameters.actionItemClick);
        result.setGravity(Gravity.CENTER_VERTICAL);
        ImageColumn imageColumn = new ImageColumn(ColumnType.ImageButton);
        imageColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        imageColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An ImageButton column makes createControl return the Panel from createImageControl, with
        // setupPadding on and the row as parent.
        View control = createControl(imageColumn, true, null, 1, parent, true);
        // Vertical padding is half the horizontal padding; for example, a scaled value of 20 gives
        // 20, 10, 20, 10.
        control.setPadding(
                ActionIconPadding,
                ActionIconPadding / 2,
                ActionIconPadding,
                ActionIconPadding / 2);
        viewHolder.addView(control);

        // The spacer is added before the control, so the separator line sits to the left of the
        // icon.
        if (_parameters.showActionButtonSeparator)
        {
            HorizontalSpacer spacer = new HorizontalSpacer(_parameters.context, _parameters.lineColor);
            spacer.setPadding(Padding, 0, 0, 0);
            result.addView(spacer);
        }

        result.addView(control);
        viewHolder.setActionLayout(result);

        // The ImageView is the first child of the Panel built by createImageControl; storing it
        // lets callers reach it through getActionImageView.
        if (control instanceof ViewGroup)
        {
            ViewGroup controlGroup = (ViewGroup) control;

            if (controlGroup.getChildCount() > 0)
            {
                View imageControl = controlGroup.getChildAt(0);

                if (imageControl instanceof ImageView)
                    viewHolder.setActionImageView((ImageView) imageControl);
            }
        }

        return result;
    }

    /**
     * Builds a vertical RowPanel holding one horizontal line: text aligned to the end followed by
     * an image button, with technicalItemClick as the click listener. The holder lists the inner
     * line, the text and the image, in that order.
     */
    private LinearLayout createButtonControl()
            throws LibraryException
    {
        RowPanel mainPanel = new RowPanel(_parameters.context);

        android.widget.AbsListView.LayoutParams mainPanelLayoutParams = new android.widget.AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        mainPanel.setLayoutParams(mainPanelLayoutParams);
        mainPanel.setGravity(Gravity.CENTER_VERTICAL);
        mainPanel.setClickable(true);
        mainPanel.setOnClickListener(_parameters.technicalItemClick);
        mainPanel.setOrientation(Panel.VERTICAL);

        LinearLayout result = new LinearLayout(_parameters.context);
        result.setMinimumWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        result.setMinimumHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        result.setGravity(Gravity.CENTER_VERTICAL);
        TextColumn textColumn = new TextColumn(ColumnType.Text);
        textColumn.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        textColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A Text column routes to createTextControl; the cast requires the text factory to return
        // a TextView.
        TextView text = (TextView) createControl(
                textColumn, true, null, 1, result, true);
        text.setGravity(Gravity.END);
        text.setPadding(0, ButtonPadding, 0, ButtonPadding);

        ImageColumn imageColumn = new ImageColumn(ColumnType.ImageButton);
        imageColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        imageColumn.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The cast holds because ImageButton columns go to createImageControl, which returns a
        // Panel.
        Panel image = (Panel) createControl(imageColumn, true, null, 1, result, true);
        image.setPadding(
                ActionIconPadding,
                ButtonPadding,
                ActionIconPadding,
                ButtonPadding
        );
        mainPanel.addView(result);
        ViewHolder viewHolder = new ViewHolder();
        // The holder is the row's tag, and the order of the addView calls is the order getIterator
        // returns.
        mainPanel.setTag(viewHolder);
        viewHolder.addView(result);
        viewHolder.addView(text);
        viewHolder.addView(image);
        result.addView(text);
        result.addView(image);

        return mainPanel;
    }

    /**
     * The checkbox is enabled only for editable columns. Padding and gravity attributes go to the
     * parent layout, not to the checkbox.
     */
    private IControl createCheckBoxControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setStyle(CheckBoxStyle.Light);
        boolean isEditable = columnInfo.isEditable();
        checkBox.setEnabled(isEditable);
        setupCheckBoxAttributes(columnInfo, parent, setupPadding);

        return checkBox;
    }

    /**
     * Builds a checkable text box that is flagged as decimal when the field type is Decimal.
     * Editable boxes get the data click listeners and claim the editable-column slot if it is
     * empty. setupTextAttributes runs first, so setParentAttributes then starts from any padding
     * it placed on the parent and adds the column's padding attributes on top.
     */
    private IControl createCheckableTextControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        FakeCheckableTextBox control = new FakeCheckableTextBox(context);
        boolean isEditable = columnInfo.isEditable();
        FieldType columnType = columnInfo.getFieldType();
        boolean isDecimal = columnType.equals(FieldType.Decimal);
        control.setIsDecimal(isDecimal);
        control.setEnabled(isEditable);
        control.setPadding(Padding, 0, Padding, 0);
        control.setGravity(Gravity.CENTER_VERTICAL);

        if (isEditable)
        {
            // Only the first editable control built while the slot is empty claims it; later ones
            // keep the existing choice.
            if (_editableColumnInfo == null)
                _editableColumnInfo = columnInfo;

            View.OnClickListener dataItemClick = _parameters.dataItemClick;

            if (dataItemClick != null)
            {
                control.setClickable(true);
                control.setOnClickListener(dataItemClick);
            }

            View.OnLongClickListener dataItemLongClick = _parameters.dataItemLongClick;

            if (dataItemLongClick != null)
            {
                control.setClickable(true);
                control.setOnLongClickListener(dataItemLongClick);
            }
        }

        setupTextAttributes(columnInfo, control, isEditable, parent, setupPadding, false);
        setupCheckableAttributes(columnInfo, parent, setupPadding);

        return control;
    }

    /**
     * Convenience form for data rows and section headers: not a print header and not an
     * over-section header.
     */
    private LinearLayout createColumnControl(final boolean isSectionHeader, final Integer level)
            throws LibraryException
    {
        return createColumnControl(isSectionHeader, level, false, false);
    }

    /**
     * Builds one whole row. It chooses the background and minimum height from the row kind, adds
     * one view per root column in cache order, then may add a multi-choice checkbox and an action
     * button at the end. The ViewHolder tag collects every control created on the way.
     */
    private LinearLayout createColumnControl(final boolean isSectionHeader, final Integer level, final boolean isPrintHeader, final boolean isOverSectionHeader)
            throws LibraryException
    {
        RowPanel result = new RowPanel(_parameters.context);
        // A static value shared with table views. It is reset to the scaled 80 for each row and
        // raised to the scaled 90 when a column has more than three levels, so it reflects the
        // last row built.
        TableViewSettings.CellHeight = DisplayMeasure.getInstance().scalePixelLength(80);
        // Section action buttons appear only on section headers, even when the parameter is on.
        boolean showSectionActionButton = _parameters.showSectionActionButton && isSectionHeader;

        if (isOverSectionHeader)
        {
            // Raw pixel minimum height (not scaled); the background color comes from the Row theme
            // style with ROW_STYLE_ID.
            result.setMinimumHeight(80);
            result.setTableSectionRow(true);
            ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Row, ROW_STYLE_ID);
            result.setBackgroundColor((Integer) controlStyle.getProperty(PropertyType.OverSectionBackgroundColor));
        }
        else if (isSectionHeader)
        {
            // A section header with an action button gets a fixed 64 minimum height; otherwise the
            // section settings value is used.
            result.setMinimumHeight(showSectionActionButton ? 64 : SectionSettings.MinimumHeight);
            Drawable background = BackgroundFactory.createBackgroundDrawable(_parameters.context, BackgroundStyle.HeaderBright, 0);
            result.setBackground(background);
            result.setTableSectionRow(true);
        }
        else
        {
            // Only plain data and print rows can get the list selector background; headers keep
            // their own backgrounds.
            if (_parameters.showSelector)
                result.setBackgroundResource(R.drawable.list_selector_background);
        }

        if (_parameters.isTableView)
            result.setIsTableView(true);

        ViewHolder viewHolder = new ViewHolder();
        result.setTag(viewHolder);

        // Data click and long-click listeners are attached only to plain data rows, not to any
        // header kind.
        if (!isSectionHeader && !isOverSectionHeader && !isPrintHeader)
        {
            View.OnClickListener dataItemClick = _parameters.dataItemClick;

            if (dataItemClick != null)
            {
                result.setClickable(true);
                result.setOnClickListener(dataItemClick);
            }

            View.OnLongClickListener dataItemLongClick = _parameters.dataItemLongClick;

            if (dataItemLongClick != null)
            {
                result.setClickable(true);
                result.setOnLongClickListener(dataItemLongClick);
            }
        }

        if (_parameters.centerVerticalContent)
            result.setVerticalGravity(Gravity.CENTER_VERTICAL);

        // The iterator and the count come from the same cache view, chosen by the flags the caller
        // set, so columnIndex reaches columnsCount on the last column.
        Iterator<IColumnInfo> iterator = getRootColumnsIterator();
        int columnsCount = getRootColumnsCount();
        // One-based so that the last column has columnIndex == columnsCount, which print styling
        // uses to pick the last-column background.
        int columnIndex = 1;

        while (iterator.hasNext())
        {
            IColumnInfo columnInfo = iterator.next();
            View column = createColumnControl(columnInfo, viewHolder, result, columnIndex, columnsCount, isPrintHeader);
            result.addView(column);

            columnIndex++;
        }

        // A top-level button appears on rows with level null or 0 that are not section headers,
        // and a slave button on rows with level above 0. For example, level 2 with both flags on
        // gives only the slave button.
        boolean actionButton = ((level == null || level == 0)
                && _parameters.showActionButton && !isSectionHeader);

        boolean slaveActionButton = (level != null && level > 0
                && _parameters.showSlaveActionButton);

        // Added before the action button, so the checkbox sits to its left when both are shown.
        if (_parameters.multiChoiceCheckBoxEnabled && !isSectionHeader)
        {
            LinearLayout actionButtonLayout = createMultiChoiceCheckBox(viewHolder);
            result.addView(actionButtonLayout);
        }

        // At most one action button is added, even when several flags are true; the section flag
        // only picks the click listener.
        if (actionButton || slaveActionButton || showSectionActionButton)
        {
            LinearLayout actionButtonLayout = createActionButton(viewHolder, result, showSectionActionButton);
            result.addView(actionButtonLayout);
        }

        return result;
    }

    /**
     * Builds the view for one root column. Several levels, or a lone checkable text box, get a
     * vertical Panel with one layout per level; otherwise the single level's layout is returned
     * directly. Afterwards the vertical padding is set from the row kind, the print and table
     * modes and the line-count attributes.
     */
    private View createColumnControl(final IColumnInfo rootColumn, final ViewHolder viewHolder, final LinearLayout parent, final int columnIndex, final int columnCount, final boolean isPrintHeader)
            throws LibraryException
    {
        // Cleared so only MinLineCount attributes found while building this root column affect its
        // padding.
        _isMinLinesSet = false;
        Map<Integer, List<IColumnInfo>> childListMap = getChildListMap(rootColumn);
        Float weight = rootColumn.getWeight();
        boolean oneLevel;
        // Levels must be keyed 1..size; for example, keys {1, 3} give size 2, get(2) returns null
        // and the loop below throws.
        int levelsCount = childListMap.size();

        if (levelsCount == 1)
            oneLevel = true;
        else
            oneLevel = false;

        boolean onlyCheckableTextColumn = isOnlyCheckableTextColumn(childListMap, oneLevel);
        View result;

        // The checkable text case also gets a wrapping panel, so its parent attributes apply to
        // that panel and not to the row.
        if (!oneLevel || onlyCheckableTextColumn)
        {
            Panel resultLayout = new Panel(_parameters.context);
            resultLayout.setOrientation(Panel.VERTICAL);
            // Cleared so that only this column's SetParentPanelMatchParentHeight attribute can set
            // it inside setupLayoutAttributes.
            _setParentPanelMatchParentHeight = false;
            setupLayoutAttributes(rootColumn, resultLayout);

            if (_setParentPanelMatchParentHeight)
                resultLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams resultLayoutParams;
            int width;

            // Width rule: a weight gives MATCH_PARENT; otherwise the minimum width; otherwise the
            // width plus the left and right paddings that setupLayoutAttributes just stored. For
            // example, width 100 with paddings 5 and 5 gives 110 before scaling; MATCH_PARENT and
            // WRAP_CONTENT stay as they are because they are not positive.
            if (weight != null)
                width = ViewGroup.LayoutParams.MATCH_PARENT;
            else
            {
                Integer colMinWidth = rootColumn.getMinWidth();
                if (colMinWidth != null)
                    width = colMinWidth;
                else
                {
                    Integer rootWidth = rootColumn.getWidth();
                    int colWidth = rootWidth == null ? ViewGroup.LayoutParams.MATCH_PARENT : rootWidth;
                    if (colWidth > 0)
                    {
                        int padding = rootColumn.getLeftPadding() + rootColumn.getRightPadding();
                        colWidth += padding;
                    }
                    width = colWidth;
                }
            }

            boolean hasChilds = hasColumnChilds(rootColumn);

            int height;

            // Child columns wrap their height unless the column asked to fill the parent height.
            if (hasChilds && !_setParentPanelMatchParentHeight)
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                height = ViewGroup.LayoutParams.MATCH_PARENT;

            // createLayout scales the size unless in print mode and gives an unweighted
            // MATCH_PARENT width a weight of 1.
            resultLayoutParams = createLayout(width, height, weight);
            resultLayout.setLayoutParams(resultLayoutParams);

            View levelLayout;

            // Levels are added top to bottom in key order, each from the cache's column list for
            // that level.
            for (int i = 1; i <= levelsCount; i++)
            {
                List<IColumnInfo> levelCollection = childListMap.get(i);
                if (levelCollection == null)
                    throw new LibraryException(Dictionary.getInstance().translate("43b1db70-df1f-41d1-9e45-c9cc862088e1",
                            "Niepoprawna kolejność zdefiniowanych poziomów kolumn dla listy wielowierszowej.",
                            ContextType.Error));

                // Inside a wrapping panel, column padding attributes are applied only in print
                // mode; columnIndex and columnCount are passed as 0.
                levelLayout = createLevelLayout(
                        levelCollection, viewHolder, i, levelsCount, resultLayout, weight, _parameters.isPrintMode, 0, 0, isPrintHeader);

                resultLayout.addView(levelLayout);
            }

            result = resultLayout;
        }
        else
        {
            List<IColumnInfo> levelCollection = childListMap.get(1);
            // A single level is built straight into the row, with padding applied and the real
            // column position passed for print last-column detection.
            result = createLevelLayout(
                    levelCollection, viewHolder, 1, 1, parent, weight, true, columnIndex, columnCount, isPrintHeader);
        }

        int padding;

        // Index and over-index rows use the fixed IndexRowPadding; data rows choose by level
        // count, print mode, table view and MinLineCount.
        if (!_processIndexColumns && !_processOverIndexColumns)
            if (oneLevel && !onlyCheckableTextColumn)
            {

                if (_parameters.isPrintMode)
                    padding = PrintModePadding;
                else
                    padding = DataSingleRowPadding;

                // A MinLineCount above 1 in this column switches the single-level padding to the
                // name-column padding outside print mode.
                if (_isMinLinesSet)
                {
                    if (_parameters.isPrintMode)
                        padding = PrintModePadding;
                    else
                        padding = ListColumnTypeSettings.NameColumnPadding;
                }
            }
            else if (_parameters.isPrintMode)
                padding = PrintModePadding;
            else
            {
                // Integer division: a scaled padding of 22 gives 5 in table view.
                if (_parameters.isTableView)
                    padding = DataMultiRowPadding / 4;
                else
                    padding = DataMultiRowPadding;
            }
        else
            padding = IndexRowPadding;

        // Adds the padding to the existing top padding but replaces the bottom padding.
        result.setPadding(
                result.getPaddingLeft(),
                result.getPaddingTop() + padding,
                result.getPaddingRight(), padding);

        // Columns with more than three levels raise the shared table cell height for this row.
        if (levelsCount > 3)
            TableViewSettings.CellHeight = DisplayMeasure.getInstance().scalePixelLength(90);

        _isMinLinesSet = false;

        return result;
    }

    /**
     * Adds a separator to the level layout before the caller adds the control, so it sits to the
     * left of its column. It is skipped for the first column or when the column does not ask for
     * one. A separator text gives a text separator; a null text gives a dot.
     */
    private View createColumnSeparator(
            final IColumnInfo columnInfo, final LinearLayout layout, final boolean firstColumn)
            throws LibraryException
    {
        View result = null;

        if (columnInfo.showSeparator() && !firstColumn)
        {
            String separatorText = columnInfo.getSeparatorText();
            SeparatorFactory.SeparatorType separatorType;

            if (separatorText != null)
                separatorType = SeparatorFactory.SeparatorType.Text;
            else
                separatorType = SeparatorFactory.SeparatorType.Dot;

            result = (View) SeparatorFactory_2.getSeparator(_parameters.context, separatorType, separatorText);

            layout.addView(result);
        }

        return result;
    }

    /**
     * Short form used for buttons and icons: no column position and not a print header.
     */
    private View createControl(final IColumnInfo columnInfo, final boolean setupTextAttributes, final Integer level, final int levelCount, final LinearLayout parent, final boolean setupPadding)
            throws LibraryException
    {
        return createControl(columnInfo, setupTextAttributes, level, levelCount, parent, setupPadding, 0, 0, false);
    }

    /**
     * Creates the control for the column type, then applies common sizing: the minimum width as a
     * Unit, a width that defaults to MATCH_PARENT, and a height forced to MATCH_PARENT for index
     * columns, over-index columns or a missing height. The returned view carries its column
     * definition as the tag.
     */
    private View createControl(IColumnInfo columnInfo, boolean setupTextAttributes, Integer level, int levelCount, LinearLayout parent, boolean setupPadding, int columnIndex, int columnCount, boolean isPrintHeader)
            throws LibraryException
    {
        Context context = _parameters.context;
        IControl result;

        switch (columnInfo.getColumnType())
        {
            case Text:
            case Email:
            case WebAddress:
            case ChooseFromTheList:
            case Date:
            case Number:
            case Identifier:
                result = createTextControl(
                        context, columnInfo, setupTextAttributes, level, levelCount, parent, setupPadding, columnIndex, columnCount, isPrintHeader);
                break;
            case CheckableTextBox:
                result = createCheckableTextControl(context, columnInfo, parent, setupPadding);
                break;
            case CheckBox:
            case MultiChoiceCheckBox:
                // A read-only checkbox, or one shown in the filter as a choice list, is shown as
                // text instead.
                boolean showAsChooseFromTheList = columnInfo.showInFilterAsChooseFromTheList();

                if (showAsChooseFromTheList || !columnInfo.isEditable())
                    result = createTextControl(
                            context, columnInfo, setupTextAttributes, level, levelCount, parent, setupPadding);
                else
                    result = createCheckBoxControl(context, columnInfo, parent, setupPadding);
                break;
            case Image:
            case ImageButton:
                result = createImageControl(context, columnInfo);
                break;
            case TriStateButton:
                result = createTriStateControl(context, columnInfo, parent, setupPadding);
                break;
            case ImageCollection:
                result = createImageCollectionControl(context, columnInfo, parent, setupPadding);
                break;
            case ProgressBar:
                result = createProgressControl(context, columnInfo, parent, setupPadding);
                break;
            default:
                // Column types with no builder stop the row build with a LibraryException whose
                // message comes from the dictionary.
                throw new LibraryException(Dictionary.getInstance().translate("5efd1d1f-7126-455b-96a4-e08b706733e2",
                        "Nieznany typ kolumny.",
                        ContextType.Error));
        }

        Float weight = columnInfo.getWeight();
        Integer width;

        Integer minWidth = columnInfo.getMinWidth();

        if (minWidth != null)
        {
            // Only a configured minimum width is applied; the raw integer is wrapped in a Unit.
            Unit minWidthUnit = new Unit(minWidth);
            result.setMinWidth(minWidthUnit);
        }

        width = columnInfo.getWidth();

        if (width == null)
            width = ViewGroup.LayoutParams.MATCH_PARENT;

        int colId = columnInfo.getColumnId();

        // Fixed widths for two specific columns on low-density screens
        if (DisplayMeasure.getInstance().getDensityDpi() < 240 && colId == 41588)
            width = 110;

        if (DisplayMeasure.getInstance().getDensityDpi() < 240 && colId == 41593)
            width = 60;

        boolean isInOverIndex = columnInfo.isInOverIndex();
        boolean isInIndex = columnInfo.isInIndex();
        Integer height = columnInfo.getHeight();

        // Index and over-index cells always fill the height, whatever height the column defines.
        if (height == null || isInOverIndex || isInIndex)
            height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Over-index text sits at the bottom of its cell.
        if (isInOverIndex && result instanceof ITextView)
        {
            TextView textView = (TextView) result;
            textView.setGravity(Gravity.BOTTOM);
        }

        // Width and height are non-null by now, which createLayoutParams requires because it
        // unboxes them.
        LinearLayout.LayoutParams layoutParams = createLayoutParams(width, height, weight);
        View view = (View) result;
        // The column definition is stored as the view's tag so code holding only the view can read
        // it back.
        view.setTag(columnInfo);
        view.setLayoutParams(layoutParams);

        return view;
    }

    /**
     * The gallery hides its empty message, takes the binary source type from the parameters and
     * sets an item height only when one is configured; padding and gravity attributes go to the
     * parent.
     */
    private IControl createImageCollectionControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        GalleryView galleryView = new GalleryView(context);
        galleryView.hideEmptyMessage();
        Integer binarySourceTypeId = _parameters.binarySourceTypeId;
        galleryView.setBinarySourceTypeId(binarySourceTypeId);
        Integer height = _parameters.imageCollectionItemHeight;

        if (height != null)
            galleryView.setItemHeight(height);

        setupImageCollectionAttributes(columnInfo, parent, setupPadding);

        return galleryView;
    }

    /**
     * Wraps the ImageView in a Panel, centered for ImageButton columns, which also lets
     * createActionButton find the image as child 0. The panel is its own attribute target with
     * padding enabled.
     */
    private IControl createImageControl(final Context context, final IColumnInfo columnInfo)
    {
        Panel layout = new Panel(context);
        ImageView imageView = new ImageView(context);

        imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
        if (columnInfo.getColumnType() == ColumnType.ImageButton)
            layout.setGravity(Gravity.CENTER);
        layout.addView(imageView);
        layout.setFocusable(false);
        layout.setFocusableInTouchMode(false);
        setupImageAttributes(columnInfo, layout, layout, true);

        return layout;
    }

    /**
     * Thin wrapper around createLayoutParams.
     */
    private LinearLayout.LayoutParams createLayout(final int width, final int height, final Float weight)
    {
        LinearLayout.LayoutParams result;

        result = createLayoutParams(width, height, weight);

        return result;
    }

    /**
     * Scales width and height through DisplayMeasure unless in print mode or the width equals 1. A
     * weight gives weighted parameters, and an unweighted MATCH_PARENT width gets weight 1. For
     * example, print mode with width 100, height WRAP_CONTENT and no weight gives unweighted 100
     * by WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams createLayoutParams(final Integer width, final Integer height, final Float weight)
    {
        int tmpWidth;

        if (!_parameters.isPrintMode && width != 1)
            tmpWidth = DisplayMeasure.getInstance().scalePixelLength(width);
        else
            tmpWidth = width;

        int tmpHeight;

        // The height is scaled under the same width test as the width.
        if (!_parameters.isPrintMode && width != 1)
            tmpHeight = DisplayMeasure.getInstance().scalePixelLength(height);
        else
            tmpHeight = height;

        LinearLayout.LayoutParams result;

        if (weight != null)
            result = new LinearLayout.LayoutParams(tmpWidth, tmpHeight, weight);
        else
        {
            if (tmpWidth == ViewGroup.LayoutParams.MATCH_PARENT)
                result = new LinearLayout.LayoutParams(tmpWidth, tmpHeight, 1);
            else
                result = new LinearLayout.LayoutParams(tmpWidth, tmpHeight);
        }

        return result;
    }

    /**
     * Builds one level of a root column. A single column returns its control directly; several
     * columns go into a horizontal Panel with optional separators between them. Editable list
     * texts are collected in build order, and the holder receives each separator before its
     * control.
     */
    private View createLevelLayout(
            final List<IColumnInfo> columnInfoCollection,
            final ViewHolder viewHolder,
            final int level,
            final int levelCount,
            final LinearLayout parent,
            final Float rootWeight,
            final boolean setupPadding, final int columnIndex, final int columnCount, final boolean isPrintHeader)
            throws LibraryException
    {
        Context context = _parameters.context;
        View result;
        int count = columnInfoCollection.size();

        if (count == 1)
        {
            IColumnInfo columnInfo = columnInfoCollection.get(0);
            result = createControl(columnInfo, true, level, levelCount, parent, setupPadding, columnIndex, columnCount, isPrintHeader);

            if (result instanceof IListEditText)
                viewHolder.setListEditTextCollection((IListEditText) result);

            viewHolder.addView(result);
        }
        else
        {
            Panel resultLayout = new Panel(context);
            int width;

            // Under a weighted root column the level panel wraps its content; otherwise it fills
            // the width.
            if (rootWeight != null)
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            else
                width = ViewGroup.LayoutParams.MATCH_PARENT;

            resultLayout.setLayoutParams(
                    new android.widget.AbsListView.LayoutParams(
                            width, ViewGroup.LayoutParams.WRAP_CONTENT));
            resultLayout.setGravity(Gravity.CENTER_VERTICAL);
            boolean firstColumn = true;
            // Gives each control its one-based position on the level for print last-column
            // detection.
            int colCount = columnInfoCollection.size();

            int colIndex = 1;
            for (Iterator<IColumnInfo> iterator = columnInfoCollection.iterator(); iterator.hasNext(); )
            {
                IColumnInfo columnInfo = iterator.next();
                View separator = createColumnSeparator(columnInfo, resultLayout, firstColumn);

                if (separator != null)
                    viewHolder.addView(separator);

                View control = createControl(columnInfo, true, level, levelCount, resultLayout, setupPadding, colIndex, colCount, isPrintHeader);

                if (control instanceof IListEditText)
                    viewHolder.setListEditTextCollection((IListEditText) control);

                // Runs after createControl because the text control stores the column's text size
                // there, and the separator copies it.
                setupTextSeparatorTextSize(columnInfo, separator);
                viewHolder.addView(control);
                resultLayout.addView(control);
                firstColumn = false;

                colIndex ++;
            }

            result = resultLayout;
        }

        return result;
    }

    /**
     * Builds the trailing multi-choice checkbox container with actionItemClick. The synthetic
     * column is marked editable so createControl makes a checkbox, unless the column is shown in
     * the filter as a choice list.
     */
    private LinearLayout createMultiChoiceCheckBox(final ViewHolder viewHolder)
            throws LibraryException
    {
        LinearLayout result = new LinearLayout(_parameters.context);
        android.widget.AbsListView.LayoutParams layoutParams = new android.widget.AbsListView.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        result.setLayoutParams(layoutParams);
        result.setClickable(true);
        result.setOnClickListener(_parameters.actionItemClick);
        HorizontalSpacer spacer = new HorizontalSpacer(_parameters.context, _parameters.lineColor);
        spacer.setPadding(Padding, 0, 0, 0);
        ImageColumn checkColumn = new ImageColumn(ColumnType.MultiChoiceCheckBox);
        checkColumn.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        checkColumn.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        checkColumn.setIsEditable(true);
        View control = createControl(checkColumn, true, null, 1, result, true);
        control.setPadding(ActionIconPadding, 0, ActionIconPadding, 0);
        viewHolder.addView(control);
        result.addView(control);

        return result;
    }

    /**
     * The drawables are passed in the order red, yellow, green. In Column presentation the
     * attributes apply to the bar itself; otherwise they apply to the parent.
     */
    private IControl createProgressBarControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setPadding(Padding, 0, Padding, 0);
        progressBar.setColumnInfo(columnInfo);

        Resources res = context.getResources();
        Drawable background = res.getDrawable(R.drawable.targ_prog_full_bg);
        progressBar.setBackgroundDrawable(background);

        Drawable redDrawable = res.getDrawable(R.drawable.targ_prog_full_red_bg);
        Drawable yellowDrawable = res.getDrawable(R.drawable.targ_prog_full_yellow_bg);
        Drawable greenDrawable = res.getDrawable(R.drawable.targ_prog_full_green_bg);

        Drawable[] drawables = new Drawable[3];
        drawables[0] = redDrawable;
        drawables[1] = yellowDrawable;
        drawables[2] = greenDrawable;

        progressBar.setDrawables(drawables);

        setupProgressBarAttributes(columnInfo, _parameters.presentation == PresentationType.Column ? progressBar : parent, setupPadding);

        return progressBar;
    }

    /**
     * Reads the ProgressVisualizationType attribute and falls back to Bar when no attributes, no
     * such attribute or a null value exist; a non-numeric value throws NumberFormatException.
     */
    private IControl createProgressControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
        ProgressVisualizationType progressVisualizationType = ProgressVisualizationType.Bar;

        if (columnAttributes != null)
        {
            ColumnAttribute columnAttribute = columnAttributes.getAttribute(ColumnAttributeType.ProgressVisualizationType.getValue());

            if (columnAttribute != null)
            {
                String value = columnAttribute.getValue();

                if (value != null)
                    progressVisualizationType = ProgressVisualizationType.getType(Integer.valueOf(value));
            }
        }

        switch (progressVisualizationType)
        {
            case Pie:
                return createProgressPieControl(context, columnInfo, parent, setupPadding);
            case Speedometer:
                // The speedometer is built without reading any layout attributes.
                return createProgressSpeedometerControl(context, columnInfo);
            case Shield:
                return createProgressShieldControl(context, columnInfo, parent, setupPadding);
            case Bar:
            default:
                return createProgressBarControl(context, columnInfo, parent, setupPadding);
        }
    }

    /**
     * The pie gets its padding from the attributes, while gravity goes to the parent.
     */
    private IControl createProgressPieControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        ProgressPie progressPie = new ProgressPie(context);
        progressPie.setColumnInfo(columnInfo);
        setupProgressPieAttributes(columnInfo, progressPie, parent, setupPadding);

        return progressPie;
    }

    private IControl createProgressShieldControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        ProgressShield progressShield = new ProgressShield(context);
        progressShield.setColumnInfo(columnInfo);
        // The shield uses the pie's attribute handling, with padding on the shield and gravity on
        // the parent.
        setupProgressPieAttributes(columnInfo, progressShield, parent, setupPadding);

        return progressShield;
    }

    private IControl createProgressSpeedometerControl(final Context context, final IColumnInfo columnInfo)
    {
        ProgressSpeedometer progressSpeedometer = new ProgressSpeedometer(context);
        progressSpeedometer.setColumnInfo(columnInfo);

        return progressSpeedometer;
    }

    /**
     * Builds a sort section: a bright header inside a layout. The header goes directly into the
     * holder's list, so it is the only view getIterator returns.
     */
    private LinearLayout createSortSection()
    {
        LinearLayout result = new LinearLayout(_parameters.context);
        Header header = new Header(_parameters.context);
        header.setStyle(BackgroundStyle.HeaderBright);
        result.addView(header);
        ViewHolder holder = new ViewHolder();
        holder._viewList.add(header);
        result.setTag(holder);

        return result;
    }

    private IControl createTextControl(final Context context, final IColumnInfo columnInfo, final boolean setupTextAttributes, final Integer level, final int levelCount, final LinearLayout parent, final boolean setupPadding)
    {
        return createTextControl(context, columnInfo, setupTextAttributes, level, levelCount, parent, setupPadding, 0, 0, false);
    }

    /**
     * Creates a label through the text factory and applies the defaults: padding, ellipsizing,
     * line mode, and colors and sizes by index or level. It then applies the print background, the
     * column attributes, the edit and action listeners, and the max-line override, in that order,
     * so later steps override earlier ones.
     */
    private IControl createTextControl(final Context context, final IColumnInfo columnInfo, final boolean setupTextAttributes, final Integer level, final int levelCount, final LinearLayout parent, final boolean setupPadding, final int columnIndex, final int columnCount, final boolean isPrintHeader)
    {
        // A column's title is a plain label (a null type), not the column's edit or number box.
        boolean isEditable = columnInfo.isEditable() && !isPrintHeader;
        FieldType columnType = isPrintHeader ? null : columnInfo.getFieldType();
        boolean hasAction = (columnInfo.getColumnActionType() != null);

        // The factory picks the concrete control from editability, the presence of a column action
        // and the field type.
        ITextView label = TextControlFactory.createControl(context, isEditable, hasAction, columnType);
        label.setIsPrintMode(_parameters.isPrintMode);
        // Unscaled padding: 8 on the left and 16 on the right; setupTextAttributes may replace it
        // from attributes.
        label.setPadding(Padding, 0, Padding * 2, 0);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setEllipsize(TextUtils.TruncateAt.END);

        // Print headers are centered except in bitmap print; attribute gravity is skipped later
        // for print headers.
        if (_parameters.isPrintMode && isPrintHeader && !DisplayMeasure.getInstance().isBitmapPrint())
            label.setGravity(Gravity.CENTER);

        // Index, over-index and non-Column presentations show one line; Column presentation allows
        // 2 to 4 lines.
        if (columnInfo.isInIndex() || columnInfo.isInOverIndex() || _parameters.presentation != PresentationType.Column)
            label.setSingleLine();
        else
        {
            label.setSingleLine(false);
            label.setMinLines(2);
            label.setMaxLines(4);
        }

        // The chosen color is also stored on the column so it can be read back from the column
        // later.
        if (columnInfo.isInOverIndex())
        {
            label.setTextColor(CustomColor.ROW_CREATOR_DEFAULT_TEXT_COLOR);
            columnInfo.setColor(CustomColor.ROW_CREATOR_DEFAULT_TEXT_COLOR);
            label.setTypeface(Typeface.BOLD);
            label.setTextSize(14.7f);
        }
        else if (columnInfo.isInIndex())
        {
            label.setTextColor(IndexColumnTextColor);
            columnInfo.setColor(IndexColumnTextColor);
            label.setTextSize(SectionHeaderFontSize);
            label.setTypeface(Typeface.BOLD);
            label.setTextSize(14f);
        }
        else
        {
            // Data labels take color and size from the list style by level; the typeface is only
            // stored on the column, not applied to the label here.
            int color = getStyleColor(level);
            float size = getStyleSize(level);

            int typeface = getStyleTypeface(level, levelCount);
            label.setTextColor(color);
            columnInfo.setColor(color);
            label.setTextSize(size);
            columnInfo.setTextSize(size);
            columnInfo.setTextStyle(typeface);
        }

        if (_parameters.isPrintMode)
        {
            boolean isHeaderFirstLevel = level == 1;
            BackgroundStyle style;

            // For example, a print header at column 3 of 3 on level 1 gets PrintLastHeaderColumn;
            // on level 2 it gets PrintLastColumn.
            if (columnIndex == columnCount)
                style = isPrintHeader
                        ? (isHeaderFirstLevel ? BackgroundStyle.PrintLastHeaderColumn : BackgroundStyle.PrintLastColumn)
                        : BackgroundStyle.PrintLastColumn;
            else
                style = isPrintHeader
                        ? (isHeaderFirstLevel ? BackgroundStyle.PrintHeaderColumn : BackgroundStyle.PrintColumn)
                        : BackgroundStyle.PrintColumn;

            Drawable background = BackgroundFactory.createBackgroundDrawable(_parameters.context, style, 0);
            label.setBackgroundDrawable(background);
        }

        // Attributes run after the defaults so that a column's configuration overrides them.
        if (setupTextAttributes)
            setupTextAttributes(columnInfo, label, isEditable, parent, setupPadding, isPrintHeader);

        if (isEditable)
        {
            // Only the first editable text control claims the slot while it is still empty.
            if (_editableColumnInfo == null)
                _editableColumnInfo = columnInfo;

            View.OnClickListener dataItemClick = _parameters.dataItemClick;

            if (dataItemClick != null)
            {
                label.setClickable(true);
                label.setOnClickListener(dataItemClick);
            }

            View.OnClickListener dataItemActionClick = _parameters.dataItemActionClick;

            if (hasAction && dataItemActionClick != null)
            {
                // The cast requires the factory to return an ActionTextBox for an editable control
                // with an action.
                ActionTextBox actionText = (ActionTextBox) label;
                actionText.setOnActionClickListener(dataItemActionClick);
            }
        }
        else if (columnInfo.isWrapContentHeight() && label instanceof Label)
            label.setOnClickListener(_valueClicked);

        // The column's max-line setting, which a LineCount attribute may have just stored, has the
        // last word over the line mode.
        Integer maxLines = columnInfo.getMaxLines();

        if (maxLines != null)
        {
            label.setSingleLine(false);
            label.setMaxLines(maxLines);
        }

        return (IControl) label;
    }

    /**
     * The tri-state button is enabled only for editable columns; its attributes go to the parent.
     */
    private IControl createTriStateControl(final Context context, final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        TriStateButton button = new TriStateButton(context);
        boolean isEditable = columnInfo.isEditable();
        button.setEnabled(isEditable);

        setupTriStateAttributes(columnInfo, parent, setupPadding);

        return button;
    }

    private Integer getStyleColor(final Integer level)
    {
        Integer result = null;
        IStyle style = ListStyles.getStyle(_parameters.listStyle);

        if (style != null)
            if (level == null || level == FirstLevelIndex)
                result = style.getFirstLineStyle().getColor();
            else if (level == 2)
                result = style.getSecondLineStyle().getColor();
            else if (level == 3)
                result = style.getThirdLineStyle().getColor();
            else
                result = style.getOtherLineStyle().getColor();

        if (result == null)
            if (level == null || level == FirstLevelIndex)
                result = FirstLevelColor;
            else
                result = OtherLevelColor;

        return result;
    }

    /**
     * Same lookup for font size; the fallback is 14.7 for level null or 1 and 12 for deeper
     * levels.
     */
    private Float getStyleSize(final Integer level)
    {
        Float result = null;
        IStyle style = ListStyles.getStyle(_parameters.listStyle);

        if (style != null)
            if (level == null || level == FirstLevelIndex)
                result = style.getFirstLineStyle().getFontSize();
            else if (level == 2)
                result = style.getSecondLineStyle().getFontSize();
            else if (level == 3)
                result = style.getThirdLineStyle().getFontSize();
            else
                result = style.getOtherLineStyle().getFontSize();

        if (result == null)
            if (level == null || level == FirstLevelIndex)
                result = 14.7f;
            else
                result = 12f;

        return result;
    }

    /**
     * Same lookup for typeface. Without a style value, bold is used only for level 1 (not null)
     * when the column has several levels or an index mode is active. For example, level 1 with one
     * level in a data row gives NORMAL, and with two levels gives BOLD.
     */
    private Integer getStyleTypeface(final Integer level, final int levelCount)
    {
        Integer result = null;
        IStyle style = ListStyles.getStyle(_parameters.listStyle);

        if (style != null)
            if (level == null || level == FirstLevelIndex)
                result = style.getFirstLineStyle().getTypeface();
            else if (level == 2)
                result = style.getSecondLineStyle().getTypeface();
            else if (level == 3)
                result = style.getThirdLineStyle().getTypeface();
            else
                result = style.getOtherLineStyle().getTypeface();

        if (result == null && level != null && level == FirstLevelIndex && (levelCount > 1 || _processIndexColumns || _processOverIndexColumns))
            result = Typeface.BOLD;

        if (result == null)
            result = Typeface.NORMAL;

        return result;
    }

    /**
     * True only for a single-level root column whose first level holds exactly one
     * CheckableTextBox.
     */
    private boolean isOnlyCheckableTextColumn(final Map<Integer, List<IColumnInfo>> childListMap, final boolean oneLevel)
    {
        boolean result = false;

        List<IColumnInfo> columnInfoList = childListMap.get(FirstLevelIndex);

        if (columnInfoList == null || columnInfoList.size() != 1)
            return result;

        IColumnInfo columnInfo = columnInfoList.get(0);
        ColumnType columnType = columnInfo.getColumnType();

        if (oneLevel && columnType == ColumnType.CheckableTextBox)
            result = true;
        else
            result = false;

        return result;
    }

    /**
     * Starts from the view's current padding, adds each padding attribute (scaled unless in print
     * mode) and applies the sum only when setupPadding is set. For example, a left padding of 8
     * with LeftColumnPadding "4" in print mode gives 12. With any attributes present, a
     * LinearLayout's gravity is replaced, and missing gravity parts default to TOP and START.
     */
    private void setParentAttributes(final IColumnInfo columnInfo, final View parent, final boolean setupPadding)
    {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes == null)
            return;

        Iterator<ColumnAttribute> iterator = columnAttributes.iterator();
        int left = parent.getPaddingLeft();
        int right = parent.getPaddingRight();
        int top = parent.getPaddingTop();
        int bottom = parent.getPaddingBottom();
        int verticalGravity = Gravity.TOP;
        int horizontalGravity = Gravity.START;

        while (iterator.hasNext())
        {
            ColumnAttribute columnAttribute = iterator.next();
            String value = columnAttribute.getValue();
            int attribute = columnAttribute.getAttribute();
            ColumnAttributeType type = ColumnAttributeType.getType(attribute);

            switch (type)
            {
                case LeftColumnPadding:
                    // parseInt throws NumberFormatException on a null or non-numeric value, which
                    // ends the row build.
                    int leftPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        leftPadding = DisplayMeasure.getInstance().scalePixelLength(leftPadding);
                    left += leftPadding;
                    break;
                case RightColumnPadding:
                    int rightPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        rightPadding = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    right += rightPadding;
                    break;
                case TopColumnPadding:
                    int topPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        topPadding = DisplayMeasure.getInstance().scalePixelLength(topPadding);
                    top += topPadding;
                    break;
                case BottomColumnPadding:
                    int bottomPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        bottomPadding = DisplayMeasure.getInstance().scalePixelLength(bottomPadding);
                    bottom += bottomPadding;
                    break;
                case VerticalGravity:
                    verticalGravity = Integer.parseInt(value);
                    break;
                case HorizontalGravity:
                    horizontalGravity = Integer.parseInt(value);
                    break;
                case HideIfEmpty:
                    // Only the value 1 hides the column when it is empty; a null value or any
                    // other number clears the flag.
                    boolean isHiddenIfEmpty = (value != null && Integer.parseInt(value) == 1);
                    columnInfo.setHiddenIfEmpty(isHiddenIfEmpty);
                    break;
            }
        }

        if (setupPadding)
            parent.setPadding(left, top, right, bottom);

        if (parent instanceof LinearLayout)
        {
            LinearLayout layout = (LinearLayout) parent;
            layout.setGravity(horizontalGravity | verticalGravity);
        }
    }

    /**
     * Checkboxes use only the shared padding, gravity and hide-if-empty attributes on the parent.
     */
    private void setupCheckBoxAttributes(final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);
    }

    /**
     * Checkable text boxes get the shared parent attributes after their text attributes.
     */
    private void setupCheckableAttributes(final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);
    }

    /**
     * Applies the shared parent attributes, then replaces the parent's right padding with the
     * column's scaled right padding when it is positive. A TopColumnPadding is then set raw on the
     * layout. When layout and parent are the same view, as in createImageControl, this raw value
     * replaces the scaled top padding added just before.
     */
    private void setupImageAttributes(final IColumnInfo columnInfo, final Panel layout, final LinearLayout parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);

        if (setupPadding)
        {
            int rightPadding = columnInfo.getRightPadding();

            if (rightPadding > 0)
            {
                int left = parent.getPaddingLeft();
                int right = rightPadding;
                right = DisplayMeasure.getInstance().scalePixelLength(right);
                int top = parent.getPaddingTop();
                int bottom = parent.getPaddingBottom();
                parent.setPadding(left, top, right, bottom);
            }
        }

        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes == null)
            return;

        Iterator<ColumnAttribute> iterator = columnAttributes.iterator();

        while (iterator.hasNext())
        {
            ColumnAttribute columnAttribute = iterator.next();
            String value = columnAttribute.getValue();
            int attribute = columnAttribute.getAttribute();
            ColumnAttributeType type = ColumnAttributeType.getType(attribute);

            switch (type)
            {
                case TopColumnPadding:
                    int topPadding = Integer.parseInt(value);
                    layout.setPadding(
                            layout.getPaddingLeft(), topPadding,
                            layout.getPaddingRight(), layout.getPaddingBottom());
                    break;
                case ImageDrawableInDataRow:
                    // The image-specific attributes below are only stored on the column.
                    columnInfo.setImageDrawableInRow(BooleanTools.getBooleanValue(value));
                    break;
                case IconThumbnailMapping:
                    columnInfo.setIconThumbnailMapping(value);
                    break;
                case BackgroundColorValueMapping:
                    columnInfo.setBackgroundColorMapping(value);
                    break;
            }
        }
    }

    /**
     * Galleries use only the shared parent attributes.
     */
    private void setupImageCollectionAttributes(final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);
    }

    /**
     * Configures the wrapping panel of a multi-level column. Left and right paddings replace the
     * current values and are stored raw on the column, where createColumnControl adds them to the
     * width. Top and bottom paddings are handled only in print mode, where they are stored but not
     * applied to the layout.
     */
    private void setupLayoutAttributes(final IColumnInfo columnInfo, final LinearLayout layout)
    {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes == null)
            return;

        Iterator<ColumnAttribute> iterator = columnAttributes.iterator();
        int left = layout.getPaddingLeft();
        int right = layout.getPaddingRight();
        int top = layout.getPaddingTop();
        int bottom = layout.getPaddingBottom();

        while (iterator.hasNext())
        {
            ColumnAttribute columnAttribute = iterator.next();
            String value = columnAttribute.getValue();
            int attribute = columnAttribute.getAttribute();
            ColumnAttributeType type = ColumnAttributeType.getType(attribute);

            switch (type)
            {
                case LeftColumnPadding:
                    int leftPadding = Integer.parseInt(value);
                    columnInfo.setLeftPadding(leftPadding);
                    if (_parameters.isPrintMode)
                        left = leftPadding;
                    else
                        left = DisplayMeasure.getInstance().scalePixelLength(leftPadding);
                    break;
                case RightColumnPadding:
                    int rightPadding = Integer.parseInt(value);
                    columnInfo.setRightPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        right = rightPadding;
                    else
                        right = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case TopColumnPadding:
                    // Outside print mode this attribute is ignored here.
                    if (!_parameters.isPrintMode)
                        break;

                    rightPadding = Integer.parseInt(value);
                    columnInfo.setTopPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        top = rightPadding;
                    else
                        top = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case BottomColumnPadding:
                    if (!_parameters.isPrintMode)
                        break;

                    rightPadding = Integer.parseInt(value);
                    columnInfo.setBottomPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        bottom = rightPadding;
                    else
                        bottom = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case BackgroundColor:
                    int backgroundColor = Integer.parseInt(value);
                    // In print mode the color is only stored on the column; on screen it paints
                    // the panel.
                    if (_parameters.isPrintMode)
                        columnInfo.setBackgroundColor(backgroundColor);
                    else
                        layout.setBackgroundColor(backgroundColor);

                    break;
                case SetParentPanelMatchParentHeight:
                    // Read back by createColumnControl right after this call.
                    _setParentPanelMatchParentHeight = BooleanTools.getBooleanValue(value);
                    break;
            }
        }

        // In print mode the panel's padding is left as it was.
        if (!_parameters.isPrintMode)
            layout.setPadding(left, top, right, bottom);
    }

    /**
     * Progress bars use the shared parent attributes; the caller picks the bar or its parent as
     * the target.
     */
    private void setupProgressBarAttributes(final IColumnInfo columnInfo, final View parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);
    }

    /**
     * Works like setParentAttributes, but the padding goes to the progress view and the gravity to
     * the parent.
     */
    private void setupProgressPieAttributes(final IColumnInfo columnInfo, final View progress, final View parent, final boolean setupPadding)
    {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes == null)
            return;

        Iterator<ColumnAttribute> iterator = columnAttributes.iterator();
        int left = progress.getPaddingLeft();
        int right = progress.getPaddingRight();
        int top = progress.getPaddingTop();
        int bottom = progress.getPaddingBottom();
        int verticalGravity = Gravity.TOP;
        int horizontalGravity = Gravity.START;

        while (iterator.hasNext())
        {
            ColumnAttribute columnAttribute = iterator.next();
            String value = columnAttribute.getValue();
            int attribute = columnAttribute.getAttribute();
            ColumnAttributeType type = ColumnAttributeType.getType(attribute);

            switch (type)
            {
                case LeftColumnPadding:
                    int leftPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        leftPadding = DisplayMeasure.getInstance().scalePixelLength(leftPadding);
                    left += leftPadding;
                    break;
                case RightColumnPadding:
                    int rightPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        rightPadding = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    right += rightPadding;
                    break;
                case TopColumnPadding:
                    int topPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        topPadding = DisplayMeasure.getInstance().scalePixelLength(topPadding);
                    top += topPadding;
                    break;
                case BottomColumnPadding:
                    int bottomPadding = Integer.parseInt(value);
                    if (!_parameters.isPrintMode)
                        bottomPadding = DisplayMeasure.getInstance().scalePixelLength(bottomPadding);
                    bottom += bottomPadding;
                    break;
                case VerticalGravity:
                    verticalGravity = Integer.parseInt(value);
                    break;
                case HorizontalGravity:
                    horizontalGravity = Integer.parseInt(value);
                    break;
                case HideIfEmpty:
                    boolean isHiddenIfEmpty = (value != null && Integer.parseInt(value) == 1);
                    columnInfo.setHiddenIfEmpty(isHiddenIfEmpty);
                    break;
            }
        }

        if (setupPadding)
            progress.setPadding(left, top, right, bottom);

        if (parent instanceof LinearLayout)
        {
            LinearLayout layout = (LinearLayout) parent;
            layout.setGravity(horizontalGravity | verticalGravity);
        }
    }

    /**
     * Applies text attributes in list order. Paddings replace the label's current values, with the
     * raw value stored on the column. Many mapping attributes are only stored on the column. In
     * print mode, style, color and size go to the label only for body cells, and the header
     * variants only for print headers. The final padding goes to the parent for editable controls
     * and to the label otherwise.
     */
    private void setupTextAttributes(
            final IColumnInfo columnInfo, final ITextView label, final boolean isEditable, final LinearLayout parent, final boolean setupPadding, final boolean isPrintHeader)
    {
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();

        if (columnAttributes == null)
            return;

        int left = label.getPaddingLeft();
        int right = label.getPaddingRight();
        int top = label.getPaddingTop();
        int bottom = label.getPaddingBottom();

        Iterator<ColumnAttribute> iterator = columnAttributes.iterator();

        while (iterator.hasNext())
        {
            ColumnAttribute columnAttribute = iterator.next();
            String value = columnAttribute.getValue();
            int attribute = columnAttribute.getAttribute();
            ColumnAttributeType type = ColumnAttributeType.getType(attribute);

            switch (type)
            {
                case LeftColumnPadding:
                    int leftPadding = Integer.parseInt(value);
                    columnInfo.setLeftPadding(leftPadding);
                    if (_parameters.isPrintMode)
                        left = leftPadding;
                    else
                        left = DisplayMeasure.getInstance().scalePixelLength(leftPadding);
                    break;
                case RightColumnPadding:
                    int rightPadding = Integer.parseInt(value);
                    columnInfo.setRightPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        right = rightPadding;
                    else
                        right = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case TopColumnPadding:
                    rightPadding = Integer.parseInt(value);
                    columnInfo.setTopPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        top = rightPadding;
                    else
                        top = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case BottomColumnPadding:
                    rightPadding = Integer.parseInt(value);
                    columnInfo.setBottomPadding(rightPadding);
                    if (_parameters.isPrintMode)
                        bottom = rightPadding;
                    else
                        bottom = DisplayMeasure.getInstance().scalePixelLength(rightPadding);
                    break;
                case VerticalGravity:
                    if (_parameters.isPrintMode && isPrintHeader)// Wycentrowanie nagłówka do druku
                        break;

                    // The mask keeps the current horizontal part; for example, START with a
                    // VerticalGravity of Gravity.BOTTOM becomes BOTTOM | START.
                    int horizontalGravity = label.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                    label.setGravity(Integer.parseInt(value) | horizontalGravity);
                    break;
                case HorizontalGravity:
                    if (_parameters.isPrintMode && isPrintHeader)// Wycentrowanie nagłówka do druku
                        break;

                    int verticalGravity = label.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
                    label.setGravity(Integer.parseInt(value) | verticalGravity);
                    break;
                case HideIfEmpty:
                    boolean isHiddenIfEmpty = (value != null && Integer.parseInt(value) == 1);
                    columnInfo.setHiddenIfEmpty(isHiddenIfEmpty);
                    break;
                case TextStyle:
                    int textStyle = Integer.parseInt(value);
                    columnInfo.setTextStyle(textStyle);
                    if (_parameters.isPrintMode && !isPrintHeader)
                        label.setTypeface(textStyle);
                    break;
                case TextColor:
                    int textColor = Integer.parseInt(value);
                    columnInfo.setColor(textColor);
                    if (_parameters.isPrintMode && !isPrintHeader)
                        label.setTextColor(textColor);
                    break;
                case TextSuperscript:
                    boolean textSuperscript = BooleanTools.getBooleanValue(value);
                    columnInfo.setTextSuperscript(textSuperscript);
                    break;
                case TextSize:
                    float textSize = Float.parseFloat(value);
                    // The size is scaled before it is stored, so the column and the label hold the
                    // scaled value.
                    textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);
                    columnInfo.setTextSize(textSize);
                    if (_parameters.isPrintMode)
                    {
                        if (!isPrintHeader)
                            label.setTextSize(textSize);
                    }
                    else
                        label.setTextSize(textSize);
                    break;
                case LineCount:
                    int lineCount = Integer.parseInt(value);
                    // A count of 1 sets single-line mode; a count of 0 or less turns it off
                    // without a line limit.
                    label.setSingleLine(lineCount == 1);

                    if (lineCount > 1)
                    {
                        label.setMaxLines(lineCount);
                        columnInfo.setMaxLines(lineCount);
                    }
                    break;
                case MinLineCount:
                    lineCount = Integer.parseInt(value);
                    label.setSingleLine(lineCount == 1);

                    if (lineCount > 1)
                    {
                        label.setMinLines(lineCount);
                        // Recorded so createColumnControl uses the name-column padding for this
                        // root column.
                        _isMinLinesSet = true;
                    }

                    break;
                case TextColorValueMapping:
                    columnInfo.setColorMapping(value);
                    break;
                case ColumnHeaderTextColor:
                    Integer columnHeaderTextColor = Integer.parseInt(value);
                    columnInfo.setHeaderTextColor(columnHeaderTextColor);
                    if (_parameters.isPrintMode && isPrintHeader && columnHeaderTextColor != null)
                        label.setTextColor(columnHeaderTextColor);
                    break;
                case ColumnHeaderTextSize:
                    textSize = Float.parseFloat(value);
                    textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);
                    columnInfo.setHeaderTextSize(textSize);
                    if (_parameters.isPrintMode && isPrintHeader)
                        label.setTextSize(textSize);
                    break;
                case ColumnHeaderTextStyle:
                    textStyle = Integer.parseInt(value);
                    columnInfo.setHeaderTextStyle(textStyle);
                    if (_parameters.isPrintMode && isPrintHeader)
                        label.setTypeface(textStyle);
                    break;
                case TextStyleColumnMapping:
                    columnInfo.setTextStyleColumnMapping(value);
                    break;
                case ProgressVisualizationType:
                    columnInfo.setVisualizationType(Integer.parseInt(value));
                    break;
                // In print mode the background color is not read here.
                case BackgroundColor:
                    if (!_parameters.isPrintMode)
                    {
                        int backgroundColor = Integer.parseInt(value);
                        columnInfo.setBackgroundColor(backgroundColor);
                        label.setBackgroundColor(backgroundColor);
                    }
                    break;
                case BackgroundColorValueMapping:
                    columnInfo.setBackgroundColorMapping(value);
                    break;
                case BackgroundColorRound:
                    boolean backgroundColorRound = BooleanTools.getBooleanValue(value);
                    columnInfo.setBackgroundColorRound(backgroundColorRound);
                    break;
                case ColumnFormatMapping:
                    columnInfo.setFormatMapping(value);
                    break;
                case ColumnEmptyValueText:
                    columnInfo.setEmptyValueText(value);
                    break;
                case ColumnHeaderTextColorMapping:
                    columnInfo.setHeaderTextColorMapping(value);
                    break;
                case ShowSuffix:
                    columnInfo.setSuffix(value);
                    break;
                case Prefix:
                    columnInfo.setPrefix(value);
                    break;
                case IconIdentifier:
                    columnInfo.setIconId(Integer.parseInt(value));
                    break;
                case IconMapping:
                    columnInfo.setIconMapping(value);
                    break;
                case IconThumbnailMapping:
                    columnInfo.setIconThumbnailMapping(value);
                    break;
                case ColumnMappingInQRCodePattern:
                    columnInfo.setBarcodeMapping(value);
                    break;
                case DigitPrecisionColumnMapping:
                    columnInfo.setDigitPrecisionMapping(value);
                    break;
                case Axis:
                    int axisNumber;
                    // A null value maps to AxisType.None instead of being parsed.
                    if (value == null)
                    {
                        axisNumber = AxisType.None.getValue();
                    }
                    else
                    {
                        axisNumber = Integer.parseInt(value);
                    }
                    columnInfo.setAxis(AxisType.getType(axisNumber));
                    break;
                case ChartPresentationForm:
                    int formNumber;
                    if (value == null)
                    {
                        formNumber = ChartPresentationForm.None.getValue();
                    }
                    else
                    {
                        formNumber = Integer.parseInt(value);
                    }

                    columnInfo.setChartPresentationForm(ChartPresentationForm.getType(formNumber));
                    break;
                case ChartPresentationColor:
                    columnInfo.setChartPresentationColor(value == null ? null : Integer.parseInt(value));
                    break;
                case ChartColumnColorMapping:
                    columnInfo.setChartColumnColorMapping(value);
                    break;
                case ColumnHeaderDisplayText:
                    // A null or empty header text keeps the current header.
                    if (value != null && !value.isEmpty())
                        columnInfo.setHeader(value);
                    break;
                case BoolFilterHideLackOfData:
                    columnInfo.setBoolFilterHideLackOfData(BooleanTools.getBooleanValue(value));
                    break;
                case ProgressValueToCalculateColorColumnMapping:
                    columnInfo.setProgressValueToCalculateColorColumnMapping(value);
                    break;
                case MappingOfIncrementColumnsInChart:
                    columnInfo.setMappingOfIncrementColumnsInChart(value);
                    break;
                case MappingColumnWithThresholdInChart:
                    columnInfo.setMappingColumnWithThresholdInChart(value);
                    break;
                case MappingColumnWithColorChartIncrement:
                    columnInfo.setMappingColumnWithColorChartIncrement(value);
                    break;
                case ColorPresentationsIncrementOnChart:
                    columnInfo.setColorPresentationsIncrementOnChart(value == null ? null : Integer.parseInt(value));
                    break;

            }
        }

        // Editable controls pad their parent and read-only ones pad themselves.
        if (setupPadding)
            if (isEditable)
                parent.setPadding(left, top, right, bottom);
            else
                label.setPadding(left, top, right, bottom);
    }

    /**
     * Gives text separators the column's stored text size; the cast requires the factory to return
     * a Label for the Text separator type.
     */
    private void setupTextSeparatorTextSize(IColumnInfo columnInfo, View separator)
    {
        // The first column of a level gets no separator
        if (separator != null && columnInfo.showSeparator() && columnInfo.getSeparatorText() != null)
        {
            Float textSize = columnInfo.getTextSize();
            if (textSize != null)
            {
                Label label = (Label) separator;
                label.setTextSize(textSize);
            }
        }
    }

    private void setupTriStateAttributes(final IColumnInfo columnInfo, final LinearLayout parent, final boolean setupPadding)
    {
        setParentAttributes(columnInfo, parent, setupPadding);
    }

    /**
     * Per-row record tagged on the row's root view. It lists the created views in build order and
     * keeps the action container with its ImageView, the editable list texts in build order and a
     * position value.
     */
    public static class ViewHolder
    {
        private ImageView _actionImageView;
        private LinearLayout _actionLayout;
        private List<IListEditText> _listEditTextCollection;
        private int _position;
        private final List<View> _viewList = new ArrayList<View>();


        public void addView(final View view)
        {
            _viewList.add(view);
        }

        public ImageView getActionImageView()
        {
            return _actionImageView;
        }

        public void setActionImageView(final ImageView actionImageView)
        {
            _actionImageView = actionImageView;
        }

        public LinearLayout getActionLayout()
        {
            return _actionLayout;
        }

        public void setActionLayout(final LinearLayout actionLayout)
        {
            _actionLayout = actionLayout;
        }

        public Iterator<View> getIterator()
        {
            return _viewList.iterator();
        }

        /**
         * Returns null when no editable list text was collected; otherwise an index outside the
         * list throws IndexOutOfBoundsException.
         */
        public IListEditText getListEditText(final int index)
        {
            return (_listEditTextCollection == null ? null : _listEditTextCollection.get(index));
        }

        public int getPosition()
        {
            return _position;
        }

        /**
         * Only stored; nothing in this class sets or reads it.
         */
        public void setPosition(final int position)
        {
            _position = position;
        }

        /**
         * Appends one entry, creating the list on first use, so indexes follow the order the
         * controls were built.
         */
        public void setListEditTextCollection(final IListEditText listEditText)
        {
            if (_listEditTextCollection == null)
                _listEditTextCollection = new LinkedList<IListEditText>();

            _listEditTextCollection.add(listEditText);
        }
    }
}
