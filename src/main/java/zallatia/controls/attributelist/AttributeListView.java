/*
 * Shows the name/value attributes of a data source as a list, with a Header added as the list
 * header at construction. Setters only store configuration; setDataSource passes it all to a new
 * AttributeListAdapter, so configuration must come before setDataSource. refresh and
 * refreshWithOldContextData load the data source, for which the adapter registered a loaded
 * callback, then fire the after-load callback. After that they either auto-hide the view or reveal
 * the header. Columns from addColumnCollection are filtered against the excluded mappings, and
 * setting exclusions also removes columns already added.
 */
package zallatia.controls.attributelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;

import zallatia.common.ColumnsData;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Header;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.list.SimpleListView;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeListView
    extends SimpleListView
    implements IControlContainer, IDataSourceComponent {

  /**
   * Key for items without a grouping level; setSections maps it to the header text, and the
   * adapter shows level-less columns only at this level.
   */
  public final static int EmptyGroupingLevelSectionId = -1;
  /**
   * Inner control indexes accepted by addInnerControl: 1 adds a list header view, 2 a footer view.
   */
  private static final int Header = 1;
  private static final int Footer = 2;

  private final List<IColumnInfo> _columns = new ArrayList<IColumnInfo>();
  private IDataSource _dataSource;
  /**
   * Default row columns for the attribute name and its displayed value, used unless the mapping
   * setters change them.
   */
  private String _nameMapping = "Name";
  private Map<Integer, String> _sections;
  private String _groupBy;

  private String _groupingLevelMapping;
  private Integer _nameColumnWidthInColumnPresentation;
  private PresentationType _presentation = PresentationType.Row;
  private boolean _autoHide;
  private boolean _showHeader = true;
  private Header _header;

  private OnRefresh _refresh;
  private OnAfterDataSourceLoaded _afterDataSourceLoaded;

  private Integer _valueColumnMaxLines;

  private String _valueMapping = "DisplayValue";

  private int _verticalGravity = Gravity.CENTER_VERTICAL;

  private List<String> _excludedMappings = new ArrayList<String>();
  private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;

  public AttributeListView(Context context) {
    this(context, null);
  }

  public AttributeListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context);
  }

  /**
   * Columns whose mapping is already excluded are skipped; null input adds nothing.
   */
  public void addColumnCollection(ColumnsData columnsData) {
    if (columnsData != null) {
      for (IColumnInfo item : columnsData.getColumnColumnInfoList()) {
        String mapping = item.getFieldMapping();
        if (!_excludedMappings.contains(mapping)) {
          _columns.add(item);
        }
      }
    }
  }

  /**
   * Returns the live list that is also handed to the adapter, so changes through it reach the
   * adapter too.
   */
  public List<IColumnInfo> getColumns() {
    return _columns;
  }

  @Override
  public IDataSource getDataSource() {
    return _dataSource;
  }

  public void setDataSource(IDataSource dataSource) {
    _dataSource = dataSource;
    // A new adapter is built on every call, capturing the header text and the configuration as
    // they are now; later setter calls do not reach it.
    ListAdapter adapter = new AttributeListAdapter(getContext(),
        _dataSource,
        _groupBy,
        _presentation,
        _nameColumnWidthInColumnPresentation,
        _columns,
        _nameMapping,
        _valueMapping,
        getValueColumnMaxLines(),
        _verticalGravity,
        _sections,
        _groupingLevelMapping,
        _showHeader,
        _header.getTextValue());
    setAdapter(adapter);
  }

  public List<String> getExcludedMappings() {
    return _excludedMappings;
  }

  public void setExcludedMappings(String excludedMappings) {
    findExcludedMappingCollection(excludedMappings);
  }

  public String getGroupingLevelMapping() {
    return _groupingLevelMapping;
  }

  public void setGroupingLevelMapping(String groupingLevelMapping) {
    _groupingLevelMapping = groupingLevelMapping;
  }

  public int getValueColumnMaxLines() {
    // Defaults to 4 lines when no value has been set.
    return _valueColumnMaxLines == null ? 4 : _valueColumnMaxLines;
  }

  public void setValueColumnMaxLines(Integer valueColumnMaxLines) {
    _valueColumnMaxLines = valueColumnMaxLines;
  }

  public boolean hasAnyElement() {
    // Row presentation needs data rows; any other presentation needs configured columns and at
    // least one data source column.
    return _presentation.equals(PresentationType.Row) ?
        _dataSource.hasElements() :
        !_columns.isEmpty() && _dataSource.getColumnsCount() > 0;
  }

  public void refresh(EntityData data)
      throws Exception {
    // Without a data source nothing is loaded, but the OnRefresh callback still fires.
    if (_dataSource != null) {
      _dataSource.setContextData(data);
      refreshDataSource();
    }
    if (_refresh != null) {
      _refresh.refresh();
    }
  }

  public void refreshWithOldContextData()
      throws Exception {
    if (_dataSource != null) {
      refreshDataSource();
    }
    if (_refresh != null) {
      _refresh.refresh();
    }
  }

  public void setAutoHidden(boolean autoHide) {
    _autoHide = autoHide;
  }

  public void setGroupBy(String value) {
    _groupBy = value;
    // The list header is visible only when there is no grouping column.
    int i = _groupBy == null ? View.VISIBLE : View.GONE;
    _header.setVisibility(i);
  }

  public void setHeaderText(String value) {
    _header.setTextValue(value);
  }

  public void setNameColumnVerticalGravity(int verticalGravity) {
    _verticalGravity = verticalGravity;
  }

  public void setNameColumnWidthInColumnPresentation(Integer value) {
    _nameColumnWidthInColumnPresentation = value;
  }

  public void setNameMapping(String nameMapping) {
    _nameMapping = nameMapping;
  }

  public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded value) {
    _afterDataSourceLoaded = value;
  }

  public void setOnRefresh(OnRefresh refresh) {
    _refresh = refresh;
  }

  /**
   * Server rule checks are ignored by this control.
   */
  @Override
  public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
  }

  @Override
  public void setOnWindowVisibilityChanged(IControl.OnWindowVisibilityChanged windowVisibilityChanged) {
    _windowVisibilityChanged = windowVisibilityChanged;
  }

  public void setPresentation(PresentationType value) {
    _presentation = value;
  }

  /**
   * Parses "key,value;key,value" with integer keys, adding to any existing entries. Example:
   * "1,General;2,Details" gives {1: General, 2: Details} plus -1 mapped to the current header
   * text. A non-integer key throws NumberFormatException.
   */
  public void setSections(String valueMap) {

    if (_sections == null) {
      _sections = new HashMap<Integer, String>();
    }

    String[] pairs = valueMap.split(";");
    for (int i = 0; i < pairs.length; i++) {
      String pair = pairs[i];
      String[] section = pair.split(",");
      Integer key = Integer.valueOf(section[0]);
      String value = section[1];
      _sections.put(key, value);
    }

    // Uses the header text at the time of this call, so setHeaderText should come first.
    _sections.put(EmptyGroupingLevelSectionId, _header.getTextValue());

  }

  public void setValueMapping(String valueMapping) {
    _valueMapping = valueMapping;
  }

  public void showHeader(boolean value) {
    if (value) {
      _header.setVisibility(View.VISIBLE);
    } else {
      _header.setVisibility(View.GONE);
    }
    // Besides setting visibility now, the flag is passed to the adapter by the next setDataSource.
    _showHeader = value;
  }

  @Override
  protected void addInnerControl(int index, IControl control)
      throws LibraryException {
    View view;
    switch (index) {
    case Header:
      view = (View) control;
      addHeaderView(view);
      break;
    case Footer:
      view = (View) control;
      addFooterView(view);
      break;
    default:
      // Any index other than 1 or 2 throws a LibraryException with a translated message.
      throw new LibraryException(
          Dictionary.getInstance().translate("be33ee1b-29d6-4b93-a6a2-5af2716e083b",
              "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    try {
      if (_windowVisibilityChanged != null) {
        // Listeners get true only for VISIBLE; INVISIBLE and GONE both report false.
        _windowVisibilityChanged.windowVisibilityChanged(visibility == View.VISIBLE);
      }
    } catch (Exception ex) {
      ExceptionHandler.handleException(ex);
    }
  }

  private void findExcludedMappingCollection(String excludedMappings) {
    // Replaces, rather than adds to, any earlier exclusions; a null argument leaves the list
    // empty.
    _excludedMappings.clear();
    if (excludedMappings != null) {
      // pobranie mapowań do zbioru
      String[] stringCollection = excludedMappings.split(";");
      _excludedMappings.addAll(Arrays.asList(stringCollection));

      // usunięcie kolumn z widoku
      if (!_columns.isEmpty()) {
        List<IColumnInfo> excludedColumns = new ArrayList<IColumnInfo>();

        for (IColumnInfo columnInfo : _columns) {
          if (_excludedMappings.contains(columnInfo.getFieldMapping())) {
            excludedColumns.add(columnInfo);
          }
        }

        if (!excludedColumns.isEmpty()) {
          // Columns added before the exclusions were set are removed here, so the two setters work
          // in either order.
          _columns.removeAll(excludedColumns);
        }
      }
    } else {
      _excludedMappings = new ArrayList<String>();
    }
  }

  private void initialize(Context context) {
    // The header is created here, before any setter that touches _header; setGroupBy,
    // setHeaderText, setSections and showHeader all depend on it.
    setDivider(null);
    _header = new Header(context);
    _header.setStyle(BackgroundStyle.HeaderBright);
    addHeaderView(_header);
  }

  private void refreshDataSource()
      throws Exception {
    // The data source is loaded first, so the after-load callback and the visibility checks below
    // see the new data.
    _dataSource.load();

    if (_afterDataSourceLoaded != null) {
      _afterDataSourceLoaded.afterDataSourceLoaded();
    }

    // With auto-hide, the whole view is GONE when there is nothing to show, using the same test as
    // hasAnyElement.
    if (_autoHide) {
      boolean isAnyElement = true;
      if (_presentation.equals(PresentationType.Row)) {
        isAnyElement = _dataSource.hasElements();
      } else {
        isAnyElement = !_columns.isEmpty() && _dataSource.getColumnsCount() > 0;
      }
      if (!isAnyElement) {
        setVisibility(View.GONE);
      } else {
        setVisibility(View.VISIBLE);
      }
    } else {
      // Without auto-hide, an empty source with non-empty header text forces the header visible,
      // even after showHeader(false).
      if (!_dataSource.hasElements()) {
        if (_header.getTextValue() != null && !_header.getTextValue().isEmpty()) {
          showHeader(true);
        }
      }
    }
  }
}
