/*
 * Builds headers and cells for the planner table on top of TableCellCreator. Column index -1
 * stands for the first column: it gets a FirstColumnHeaderItem, and createHeader wires the zoom
 * listeners from the parameters into it. Every other index gets a plain PlannerHeaderItem. Cells
 * of column type Planner become PlannerCell objects, and other types are left to the base creator.
 */
package zallatia.controls.planner.cell;

import android.view.View;

import zallatia.common.IColumnInfo;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.table.cell.BaseTableHeaderItem;
import zallatia.controls.table.cell.TableCell;
import zallatia.controls.table.cell.TableCellCreator;
import zallatia.controls.table.cell.TableCellCreatorParameters;

import java.util.List;

public class PlannerCellCreator extends TableCellCreator
{
	public PlannerCellCreator(RowItemsFactory rowsCreator,
							  TableCellCreatorParameters parameters,
							  List<IColumnInfo> frozenColumnCollection,
							  List<IColumnInfo> unfrozenColumnCollection,
							  IColumnInfo mainFrozenColumn) throws Exception
	{
		super(rowsCreator, parameters, frozenColumnCollection, unfrozenColumnCollection, mainFrozenColumn);
	}

	@Override
	public BaseTableHeaderItem createHeader(int columnIndex)
	{
		// Header click and long-click listeners from the parameters go on every header, first
		// column included, and each is set only when non-null.
		BaseTableHeaderItem result = this.createHeaderItem(columnIndex);
		View.OnClickListener headerClick = _parameters.headerClick;
		if (headerClick != null)
		{
			result.setClickable(true);
			result.setOnClickListener(headerClick);
		}
		View.OnLongClickListener headerLongclick = _parameters.headerLongClick;
		if (headerLongclick != null)
		{
			result.setClickable(true);
			result.setOnLongClickListener(headerLongclick);
		}

		if(-1 == columnIndex)
		{
			// The cast holds because createHeaderItem returns a FirstColumnHeaderItem for index
			// -1. Null zoom listeners leave that header's zoom clicks doing nothing.
			FirstColumnHeaderItem firstColumnHeaderItem = (FirstColumnHeaderItem)result;
			firstColumnHeaderItem.setZoomOutOnClickListener(_parameters.zoomOutOnClickListener);
			firstColumnHeaderItem.setZoomInOnClickListener(_parameters.zoomInOnClickListener);
		}

		return result;
	}

	@Override
	protected BaseTableHeaderItem createHeaderItem(int columnIndex)
	{
		BaseTableHeaderItem tableHeaderItem;
		if(-1 == columnIndex)
		{
			tableHeaderItem = new FirstColumnHeaderItem(_parameters.context);
		}
		else
		{
			tableHeaderItem = new PlannerHeaderItem(_parameters.context);
		}
		return tableHeaderItem;
	}


	@Override
	protected TableCell createTableCell(IColumnInfo cellValue) throws LibraryException
	{
		TableCell result;
		switch (cellValue.getColumnType())
		{
			case Planner:
				result = new PlannerCell(_parameters.context, cellValue);
				break;
			default:
				// Any column type other than Planner is created by the base class, which may throw
				// LibraryException.
				result = super.createTableCell(cellValue);
				break;
		}
		return result;
	}
		
}
