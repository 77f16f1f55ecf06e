/*
 * Finds document quantities that have a fractional part in units not listed as divisible for their
 * product catalog entry. The divisible units are loaded from the repository per marker definition
 * and catalog, keyed by catalog entry id. The list-based check flags each row it visits in the
 * DivisibilityCheck column. After a failure it shows the column, opens a message dialog and
 * filters the list to flagged rows; otherwise it clears that filter. The overload taking document
 * lines applies the same rule without touching the UI.
 */
package mobile.touch.component.basicdocument;

import android.content.Context;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.RoundUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.repository.document.ProductUnitRepository;

public class UnitDivisibilityChecker
{
	/**
	 * Serves as the row column, the column-visibility key and the filter key all at once.
	 */
	public static final String DIVISIBLITY_CHECK_COLUMN_MAPPING = "DivisibilityCheck";

	private static final String USER_MESSAGE = Dictionary.getInstance().translate("eb0901d6-1766-4137-8590-17bd63a54761", "W dokumencie wprowadzono ilości ułamkowe dla produktów obsługiwanych jedynie w wartościach całkowitych. Proszę skorygować ilości w dokumencie.", ContextType.UserMessage);
	private static final String USER_MESSAGE_TITLE = Dictionary.getInstance().translate("afe3b766-06cd-479e-85a1-bfb81925b3e6", "Niepoprawna ilość", ContextType.UserMessage);

	private MultiRowList _productList;

	private Document _document;

	/** Unit repository. */
	private ProductUnitRepository _unitRepository = new ProductUnitRepository();

	/**
	 * Initializes a new instance of the UnitDivisibilityChecker
	 * class.
	 * @param productList Component with product collection.
	 * @param document Document.
	 */
	public UnitDivisibilityChecker(MultiRowList productList, Document document)
	{
		_productList = productList;
		_document = document;
	}

	/**
	 * Checks document positions.
	 * @return TRUE - if positions are OK.
	 * @throws Exception Exception.
	 */
	public boolean checkDocumentPositions()
		throws Exception
	{
		boolean result = true;

		DocumentDefinition definition = _document.getDocumentDefinition();
		Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();

		// Without a marker definition or a list control, no row is checked and the result is true.
		if (divisibilityUnitMarkerDefinitionId != null && _productList != null)
		{
			Integer productCatalogId = _document.getProductCatalogId();
			Map<Integer, List<Integer>> divisibleUnits = _unitRepository
					.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId,
							productCatalogId);

			IDataSource listDataSource = _productList.getDataSource();
			DataRowCollection rowCollection = listDataSource.getDataRowCollection();

			if (rowCollection != null)
			{
				Iterator<DataRow> iterator = rowCollection.fullIterator();
				// Stops at the first failing row. Rows after it are not visited, so their
				// DivisibilityCheck values are not rewritten.
				while (iterator.hasNext() && result == true)
				{
					DataRow dataRow = iterator.next();
					result = checkDocumentPosition(dataRow, divisibleUnits);
				}
			}
		}

		if (_productList != null)
		{
			// The last argument is !result, so the DivisibilityCheck column is shown only after a
			// failure.
			_productList.setColumnVisibility(DIVISIBLITY_CHECK_COLUMN_MAPPING, true, !result);
			_productList.updateAvailableFilters();
		}

		// The dialog reads its context from _productList. It is reached only with a list present,
		// since a null list leaves result true.
		if (result == false)
		{
			showMessageDialog();
			filterList();
		}
		else
		{
			clearFilter();
		}
		return result;
	}

	/**
	 * Checks document positions.
	 * @param documentLines Document lines.
	 * @return TRUE if everything is OK.
	 * @throws Exception Exception.
	 */
	public boolean checkDocumentPositions(List<? extends DocumentLine> documentLines)
		throws Exception
	{
		boolean result = true;

		DocumentDefinition definition = _document.getDocumentDefinition();
		Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();

		Integer productCatalogId = _document.getProductCatalogId();

		// With no marker definition, every line passes unchecked.
		if (divisibilityUnitMarkerDefinitionId != null)
		{
			final Map<Integer, List<Integer>> divisibleUnits = _unitRepository
					.getDivisibleUnitsByMarkerDefinition(divisibilityUnitMarkerDefinitionId,
							productCatalogId);

			if (documentLines != null && !documentLines.isEmpty())
			{
				for (DocumentLine documentLine : documentLines)
				{
					Integer unitId = documentLine.getUnitId();
					BigDecimal rowQuantity = documentLine.getQuantity();
					Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();

					// Lines with a null quantity and master lines are skipped.
					if (rowQuantity != null && !documentLine.isMasterLine())
					{
						// For example, with divisible units {12 -> [3]}: a line with entry 12 and
						// unit 3 passes whatever its quantity. Unit 4 passes only if
						// RoundUtils.isValueDecimal returns false for its quantity.
						final List<Integer> divisibleUnitsIds = divisibleUnits.get(productCatalogEntryId);
						final boolean isUnitDivisible = (divisibleUnitsIds != null && divisibleUnitsIds
								.contains(unitId)) ? true : false;

						if (isUnitDivisible == false)
						{
							if (RoundUtils.isValueDecimal(rowQuantity))
							{
								result = false;
							}
							else
							{
								result = true;
							}

							if (result == false)
							{
								// Returns on the first failing line, so the loop never ends with
								// result false.
								return result;
							}
						}
					}
				}
			}
		}

		return result;
	}

	private boolean checkDocumentPosition(DataRow row, Map<Integer, List<Integer>> divisibleUnits)
		throws Exception
	{
		boolean result = true;

		Integer unitId = row.getValueAsInt("UnitId");
		BigDecimal rowQuantity = row.getValueAsReal("Quantity");
		Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");

		boolean isMaster = false;

		// A row counts as a master only when it has a ParentId column, the definition allows
		// product multiplication, and ParentId is null. Master rows skip the quantity check.
		if (row.containsColumn("ParentId") && _document.getDocumentDefinition().allowProductMultiplication())
		{
			Object parentId = row.getValueAsObject("ParentId");
			if (parentId == null)
			{
				isMaster = true;
			}
			else
			{
				isMaster = false;
			}
		}

		if (rowQuantity != null && !isMaster)
		{
			final List<Integer> divisibleUnitsIds = divisibleUnits.get(productCatalogEntryId);
			final boolean isUnitDivisible = (divisibleUnitsIds != null && divisibleUnitsIds.contains(unitId)) ? true
					: false;

			if (isUnitDivisible == false)
			{
				if (RoundUtils.isValueDecimal(rowQuantity))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
		}

		// Every visited row is rewritten with 1 (fails) or 0 (passes), replacing flags from an
		// earlier run. filterList matches rows on this value.
		int columnIndex = row.getColumnId(DIVISIBLITY_CHECK_COLUMN_MAPPING);
		if (result == false)
		{
			row.setValue(columnIndex, 1);
		}
		else
		{
			row.setValue(columnIndex, 0);
		}

		return result;
	}

	/**
	 * Clears filter.
	 * @throws Exception Exception.
	 */
	private void clearFilter()
		throws Exception
	{
		// Clears only when a filter value is set on the DivisibilityCheck column.
		if (_productList != null &&
			_productList.getFilterView().hasFilterValueForColumn(DIVISIBLITY_CHECK_COLUMN_MAPPING))
		{
			_productList.getFilterView().clearFilter(DIVISIBLITY_CHECK_COLUMN_MAPPING, true);
		}
	}

	/**
	 * Filters list.
	 */
	private void filterList()
		throws Exception
	{
		if (_productList != null)
		{
			Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();
			Map<FilterOperation, FilterValue> validationFilterMap = new HashMap<FilterOperation, FilterValue>();

			// The filter matches rows whose DivisibilityCheck is 1, the value
			// checkDocumentPosition writes for a failing row.
			FilterValue filterValue = new FilterValue("1");
			filterValue.setOnlyOnMasterRows(false);
			validationFilterMap.put(FilterOperation.IsEqualTo, filterValue);

			filterMap.put(DIVISIBLITY_CHECK_COLUMN_MAPPING, validationFilterMap);

			// Editing items and the quick filter are cleared before the new filter map is applied,
			// and the selection is reset afterwards.
			_productList.getDataSource().clearEditingItems();

			_productList.clearQuickFilter();
			if (_productList instanceof IListWithQuickFilter)
			{
				_productList.setFilterMap(filterMap);
				_productList.applyFilters();
			}

			if (_productList instanceof MultiRowList)
			{
				_productList.getCustomAdapter().clearSelection();
			}
		}
	}

	/**
	 * Shows validation message dialog.
	 * @throws Exception Exception.
	 */
	private void showMessageDialog()
		throws Exception
	{
		Context context = _productList.getContext();

		MessageDialog dialog = new MessageDialog();
		dialog.createDialog(context, USER_MESSAGE_TITLE, USER_MESSAGE);
		dialog.showDialog();
	}
}
