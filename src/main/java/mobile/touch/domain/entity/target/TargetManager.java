/*
 * Backs an editable table of target values whose entries must share one parent target value. When
 * the table is attached, it caches column positions once the data loads, then sums every row's
 * TargetValue into a used total and a remaining total, and publishes both as property changes.
 * Edits to the selected row's TargetValue adjust those totals by difference. Switching to another
 * row, or pausing the activity, writes the previously selected row to a Target entity through the
 * repository and puts the resulting id back into the row.
 */
package mobile.touch.domain.entity.target;

import android.graphics.Color;
import android.os.Bundle;

import zallatia.common.ApplicationContext;
import zallatia.common.FieldType;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.ITargetManager;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.RoundUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.cell.BaseTableHeaderItem;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.controls.table.cell.TableCell;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;
import zallatia.datasource.IBaseDataSource;

import java.math.BigDecimal;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.target.TargetRepository;

import neon.core.R;

public class TargetManager extends TouchEntityElement implements ITargetManager, OnFillTableCell, IDataRowChanged
{
	/**
	 * Set as the parent entity id on every newly created Target; the current user id becomes its
	 * parent element id.
	 */
	private static final int TargetParentEntityId = 2;

	private static final Entity _entity = EntityType.TargetManager.getEntity();

	private FilteredTableView _filteredTableView;
	private TableViewAdapter _tableAdapter;
	private DataSource _dataSource;
	
	private Integer _targetEntityId;
	private Integer _targetTemplateId;
	private String _targetTemplateName;
	private String _targetTypeName;
	private String _targetGroupSetName;
	private Integer _itemId;
	
	/**
	 * Makes the first onFillTableCell call refresh the adapter once and later calls do nothing.
	 */
	private boolean _firstEntry = true;
	
	private TargetRepository _targetRepository;
	
	private Integer _userId;
	
	/**
	 * Budget the row values are summed against; set by either setParentTargetValue overload and
	 * treated as zero if null when totals are recalculated.
	 */
	private BigDecimal _parentTargetValue = BigDecimal.ZERO;
	
	private BigDecimal _usedTargetValue = BigDecimal.ZERO;
	
	private BigDecimal _leftTargetValue = BigDecimal.ZERO;
	
	/**
	 * TargetValue of the selected row as last counted in the used total, so the next edit can
	 * subtract it before adding the new value.
	 */
	private BigDecimal _previousTargetValue = BigDecimal.ZERO;
	
	/**
	 * Row most recently selected by a click; modifyTarget persists this row, so it must still
	 * point at the old row when a different one is clicked.
	 */
	private DataRow _dataRow;
	
	private static final int ColumnInfoTagKey = R.id.columnInfo;
	private static final int ColumnsCount = 5;
	
    private static final int ColumnTargetId = 0;
    private static final int ColumnTargetValue = 1;
    private static final int ColumnActivityId = 2;
    private static final int ColumnIsNotDone = 3;
    private static final int ColumnTargetTemplateStructureLevelId = 4;
	
	/**
	 * Maps the Column* positions to real column indices in the loaded table; it is static, so
	 * every TargetManager instance shares and overwrites it in createIndexTable.
	 */
	private static final int[] _indexTable = new int[ColumnsCount];
	
	/**
	 * Caches the application user id here, since it is needed later as the parent element id for
	 * new targets.
	 */
	public TargetManager()
	{
		super(_entity);
		
		_userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
	}

	/**
	 * Expects objects[0] to be the row's DataRow and objects[1] a Boolean selection flag; every
	 * cell is formatted as a decimal, never marked required, and set valid.
	 */
	public void beforeFillDataView(int rowIndex, int columnIndex, TableCell tableCell, Object... objects)
	{
	    DataRow dataRow = (DataRow)objects[0];
	    Boolean isSelected = (Boolean)objects[1];
	   
	    IColumnInfo columnInfo = (IColumnInfo)tableCell.getTag(ColumnInfoTagKey);
	    
	    columnInfo.setFieldType(FieldType.Decimal);
	    
	    // Editable only for not done targets without a structure level
	    boolean isReadOnly = !(dataRow.getValueAsInt(_indexTable[ColumnIsNotDone]) != 0 && dataRow.getValueAsInt(_indexTable[ColumnTargetTemplateStructureLevelId]) == null);
	    
	    tableCell.setReadOnly(isReadOnly);
	    tableCell.setRequired(false);	    
	    tableCell.setIsValid(true, isSelected);

	    // The patterned background marks cells the user cannot edit, and white marks editable
	    // ones.
	    if(isReadOnly)
	    {
	    	tableCell.setBackgroundResource(R.drawable.bg_pattern_block);
	    }
	    else
	    {
	    	tableCell.setBackgroundColor(Color.WHITE);
	    }
	}
	
	/**
	 * Reacts only to TargetValue changes; the totals move only when the first selected row is not
	 * done and has no structure level, while the adapter is notified for any TargetValue change.
	 */
	public void changed(DataRow dataRow, String columnName) throws Exception
	{
		if(columnName != null && columnName.equals("TargetValue"))
		{
			List<DataRow> selectedItems = _dataSource.getSelectedItems();

		    if (!selectedItems.isEmpty())
		    {
		    	DataRow selectedItem = selectedItems.get(0);
		    	
		    	boolean isNotDone = selectedItem.getValueAsInt(_indexTable[ColumnIsNotDone]) == 1;
		    	boolean isNotNoteWork = selectedItem.getValueAsInt(_indexTable[ColumnTargetTemplateStructureLevelId]) == null;
		    	
		    	if(isNotDone && isNotNoteWork)
		    	{
		    		BigDecimal currentTargetValue = selectedItem.getValueAsReal(_indexTable[ColumnTargetValue]);
		    		
		    		if(currentTargetValue == null)
		    		{
		    			currentTargetValue = BigDecimal.ZERO;
		    		}
		    		
		    		// Example: used 80, previous 30, new value 45 gives used 95, and with parent
		    		// 100 the left value becomes 5.
		    		modifyUsedTargetValue(_previousTargetValue, currentTargetValue);
		    		
		    		// Becomes the baseline for the next edit of the same row, so repeated edits
		    		// are each counted once.
		    		_previousTargetValue = currentTargetValue;
		    	}
		    }
			
			_tableAdapter.notifyDataSetChanged();
			
		}
	}

	public BigDecimal getLeftTargetValue()
	{
		return _leftTargetValue;
	}

	public void setLeftTargetValue(BigDecimal leftTargetValue) throws Exception
	{
		_leftTargetValue = leftTargetValue;
		
		onPropertyChange("LeftTargetValue", _leftTargetValue);
	}

	public BigDecimal getParentTargetValue()
	{
		return _parentTargetValue;
	}

	/**
	 * new BigDecimal(float) widens to double and keeps the exact binary value, so 0.1f becomes
	 * 0.100000001490116119384765625 rather than 0.1.
	 */
	public void setParentTargetValue(Float targetValue)
	{
		BigDecimal newTargetValue = new BigDecimal(targetValue);
		
		this.setParentTargetValue(newTargetValue);
	}
	
	public Integer getTargetEntityId()
	{
		return _targetEntityId;
	}

	public void setTargetEntityId(Integer targetEntityId)
	{
		_targetEntityId = targetEntityId;
	}

	public String getTargetGroupSetName()
	{
		return _targetGroupSetName;
	}

	public void setTargetGroupSetName(String targetGroupSetName)
	{
		_targetGroupSetName = targetGroupSetName;
	}

	public Integer getTargetTemplateId()
	{
		return _targetTemplateId;
	}

	public void setTargetTemplateId(Integer targetTemplateId)
	{
		_targetTemplateId = targetTemplateId;
	}

	public String getTargetTemplateName()
	{
		return _targetTemplateName;
	}

	public void setTargetTemplateName(String targetTemplateName)
	{
		_targetTemplateName = targetTemplateName;
	}

	public String getTargetTypeName()
	{
		return _targetTypeName;
	}

	public void setTargetTypeName(String targetTypeName)
	{
		_targetTypeName = targetTypeName;
	}

	public BigDecimal getUsedTargetValue()
	{
		return _usedTargetValue;
	}

	public void setUsedTargetValue(BigDecimal usedTargetValue) throws Exception
	{
		_usedTargetValue = usedTargetValue;
		
		onPropertyChange("UsedTargetValue", _usedTargetValue);
	}

	public void onFillHeaderCell(int columnIndex, BaseTableHeaderItem baseTableHeaderItem) throws Exception
	{
		//do nothing
	}
	
	/**
	 * The cell contents are not filled here; the first call only triggers one adapter refresh.
	 */
	public void onFillTableCell(int rowIndex, int columnIndex, TableCell tableCell, Object... dataRequest) throws Exception
	{
		if(_firstEntry)
		{
			_firstEntry = false;
			
			_filteredTableView.refreshAdapter();
		}
	}
	
	/**
	 * The control must be a FilteredTableView whose adapter is a TableViewAdapter and whose data
	 * source is a DataSource, and its context must implement IActivity, or the casts fail.
	 */
	public void setControl(IControl control)
	{
		_filteredTableView = (FilteredTableView)control;
		_tableAdapter = (TableViewAdapter)_filteredTableView.getAdapter();
		_dataSource = (DataSource)_filteredTableView.getDataSource();
		_dataSource.setDataRowChanged(this);
		_dataSource.setOnLoaded(new IBaseDataSource.OnLoaded()
				{
					@Override
					public void loaded() throws Exception
					{
						// Must run before calculateUsedTargetValue, which reads TargetValue
						// through the index table.
						createIndexTable();
						calculateUsedTargetValue();
					}
				});
		
		_filteredTableView.setConfigurationMenuItemVisible(false);
		_filteredTableView.setOnItemClicked(_onItemClicked);
		_filteredTableView.setCallItemClicked(true);
		_filteredTableView.setFakeCellBackgroundStyleId(BackgroundStyle.HeaderBright.getValue());

		IActivity activity = (IActivity)control.getContext();
        activity.addOnActivityStateChanged(_onActivityStateChanged);
	}	
	
	public void setParentTargetValue(BigDecimal targetValue)
	{
		_parentTargetValue = targetValue;
	}
	
	/**
	 * Only not-done rows are tracked; clicking a different row first persists the previously
	 * tracked row, and only then replaces _itemId and _dataRow with the new selection.
	 */
	private OnItemClicked _onItemClicked = new OnItemClicked()
	{
		@Override
		public void itemClicked(int position) throws Exception
		{
			List<DataRow> selectedItems = _dataSource.getSelectedItems();

		    if (!selectedItems.isEmpty())
		    {
		    	DataRow selectedItem = selectedItems.get(0);
		    	
		    	boolean isNotDone = selectedItem.getValueAsInt("IsNotDone") == 1;
		    	
		    	if(isNotDone)
		    	{
		    		Integer selectedItemId = selectedItem.getItemId();
			    	
			    	if(!Binding.objectsEqual(_itemId, selectedItemId))
			    	{
			    		modifyTarget();
			    	}	
			    	_itemId = selectedItemId;
			    	_dataRow = selectedItem;
			    	// Reads the column by name, not through the index table, and turns a null
			    	// value into zero so later differences are computed from a number.
			    	_previousTargetValue = selectedItem.getValueAsReal("TargetValue");
			    	
			    	if(_previousTargetValue == null)
			    	{
			    		_previousTargetValue = BigDecimal.ZERO;
			    	}
		    	}
                
            }
		}
	};
	
	/**
	 * Recomputes both totals from scratch. Example: parent 100 and rows 30, 50 and null give used
	 * 80 and left 20; rows 70 and 50 give used 120, and left is clamped to 0. Without a data
	 * source, used is zero and left equals the parent value.
	 */
	private void calculateUsedTargetValue() throws Exception
	{
		if(_parentTargetValue == null)
		{
			_parentTargetValue = BigDecimal.ZERO;
		}
		
		BigDecimal usedTargetValue = BigDecimal.ZERO;
		
		// Resets the field directly with no property change; the final setters below publish the
		// results.
		_usedTargetValue = usedTargetValue;
		BigDecimal leftTargetValue = _parentTargetValue;
		
		if(_dataSource != null)
		{
			DataRowCollection rows = _dataSource.getDataRowCollection();
			
			if(rows != null)
			{
				// Loops to fullSize() rather than the visible count.
				int size = rows.fullSize();
				
				BigDecimal targetValue;
				
				DataRow dataRow;
				
				for(int index = 0; index < size; index++)
				{
					dataRow = rows.get(index);
					
					targetValue = dataRow.getValueAsReal(_indexTable[ColumnTargetValue]);
					
					if(targetValue != null)
					{
						usedTargetValue = usedTargetValue.add(targetValue, RoundUtils.RoundMathContext);
					}
				}
			}
			
			leftTargetValue = _parentTargetValue.subtract(usedTargetValue, RoundUtils.RoundMathContext);
		}
		
		if(leftTargetValue.compareTo(BigDecimal.ZERO) < 0)
		{
			leftTargetValue = BigDecimal.ZERO;
		}
		
		setUsedTargetValue(usedTargetValue);
		setLeftTargetValue(leftTargetValue);
	}

	/**
	 * Leaves the indices unchanged if the data source has no items yet.
	 */
	private void createIndexTable()
	{
		IData data = _dataSource.getItems();
		
		if(data != null)
		{
			DataTable table = data.getData();
			DataColumnCollection columns = table.getColumns();
			
			_indexTable[ColumnTargetId] = columns.getColumnIndex("TargetId");
			_indexTable[ColumnTargetValue] = columns.getColumnIndex("TargetValue");
			_indexTable[ColumnActivityId] = columns.getColumnIndex("ActivityId");
			_indexTable[ColumnIsNotDone] = columns.getColumnIndex("IsNotDone");
			_indexTable[ColumnTargetTemplateStructureLevelId] = columns.getColumnIndex("TargetTemplateStructureLevelId");
		}	
	}
	
	/**
	 * Creates the repository lazily on first use and reuses it afterwards.
	 */
	private TargetRepository getTargetRepository() throws Exception
	{
		if (_targetRepository == null)
		{
			_targetRepository = new TargetRepository(null);
		}
		
		return _targetRepository;
	}
	
	/**
	 * An existing row (TargetId above 0) loads its Target from the repository. A new row with a
	 * value creates a Target from the template fields. A new row with no value persists nothing.
	 * Either way the adapter is notified.
	 */
	private void modifyTarget() throws Exception
	{
		if(_dataRow != null)
		{
			BigDecimal targetValue = _dataRow.getValueAsReal(_indexTable[ColumnTargetValue]);
			Integer activityId = _dataRow.getValueAsInt(_indexTable[ColumnActivityId]);	
			Integer targetId = _dataRow.getValueAsInt(_indexTable[ColumnTargetId]);
			
			Target target = null;
			
			if(targetId != null && targetId > 0)
			{
				TargetRepository targetRepository = getTargetRepository();
				EntityIdentity entityIdentity = new EntityIdentity("TargetId", targetId);
				target = (Target)targetRepository.find(entityIdentity);
			}
			else if(targetValue != null)
			{		
				target = new Target();
				target.setEntityId(_targetEntityId);
				target.setEntityElementId(activityId);
				
				target.setTargetTemplateId(_targetTemplateId);
				target.setTargetTemplateName(_targetTemplateName);
				
				target.setTargetTypeName(_targetTypeName);
				target.setTargetGroupSetName(_targetGroupSetName);
				target.setParentEntityId(TargetParentEntityId);
				target.setParentEntityElementId(_userId);		
			}
			
			if(target != null)
			{
				target.setTargetValue(targetValue);
				target.persist();
				
				// A newly created Target gets its id only after persist, so it is written back
				// into the row; this lets the next save find it instead of creating another.
				if(targetId == null || targetId <= 0)
				{
					targetId = target.getTargetId();
					_dataRow.setValue(_indexTable[ColumnTargetId], targetId);
				}
				else
				{
					// An existing target saved with a null value has its TargetId cleared in the
					// row.
					if(target.getTargetValue() == null)
					{
						_dataRow.setValue(_indexTable[ColumnTargetId], null);
					}	
				}			
			}
			
			_tableAdapter.notifyDataSetChanged();
		}
	}
	
	private OnActivityStateChanged _onActivityStateChanged = new OnActivityStateChanged()
	{
		@Override
		public void onStop()
		{
			//nothing to do here
		}
		
		@Override
		public void onStart()
		{
			//nothing to do here
		}
		
		// Refreshes the table when the activity returns; exceptions go to ExceptionHandler instead
		// of propagating out of the lifecycle callback.
		@Override
		public void onResume()
		{
	        try
	        {
	        	_filteredTableView.refreshAdapter();
	        }
	        catch (Exception exception)
	        {
	            ExceptionHandler.handleException(exception);
	        }
		}
		
		// Persists the currently tracked row when the activity pauses, so an edit is saved without
		// clicking another row.
		@Override
		public void onPause()
		{
	        try
	        {
	        	modifyTarget();
	        }
	        catch (Exception exception)
	        {
	            ExceptionHandler.handleException(exception);
	        }
		}
		
		@Override
		public void onLowMemory()
		{
			//nothing to do here	
		}
		
		@Override
		public void onDestroy()
		{
			//nothing to do here
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			//nothing to do here
		}
	};
	
	/**
	 * Adjusts the used total by difference (used − previous + current) instead of resumming all
	 * rows, then clamps left at zero, as calculateUsedTargetValue does.
	 */
	private void modifyUsedTargetValue(BigDecimal previousTargetValue, BigDecimal currentTargetValue) throws Exception
	{
		BigDecimal usedTargetValue = _usedTargetValue.subtract(previousTargetValue, RoundUtils.RoundMathContext).add(currentTargetValue, RoundUtils.RoundMathContext);
		
		BigDecimal leftTargetValue = _parentTargetValue.subtract(usedTargetValue, RoundUtils.RoundMathContext);
		
		if(leftTargetValue.compareTo(BigDecimal.ZERO) < 0)
		{
			leftTargetValue = BigDecimal.ZERO;
		}
		
		setUsedTargetValue(usedTargetValue);
		setLeftTargetValue(leftTargetValue);
	}
}
