/*
 * Decides whether a document's product list meets the mandatory rules of its product scopes. It
 * can also filter that list down to the rows that fail them. The constructor picks one compliance
 * column from the document's category scopes. checkDocumentPositions reads the document's action
 * id and evaluates each scope's verification rule set, with results cached per check. It then
 * scans the list rows for a compliance value of 1 and stores the outcome on the document.
 * setMandatoryFilter and disableMandatoryFilter apply and remove the filter on that same column.
 * The public message fields hold translated texts for callers to show.
 */
package mobile.touch.component.basicdocument;

import android.annotation.SuppressLint;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;

import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

public class ProductScopeCompliant
{
	/**
	 * Compared with Integer.equals, so a row fails only when its column reads exactly integer 1.
	 */
	private static Integer ExpectedIsNotCompliantValue = 1;

	private static String IsNotCompliantCategoryColumn = "IsNotCompliantCategory";

	private static String IsNotCompliantColumn = "IsNotCompliant";

	/**
	 * Static, so every instance shares it. Each checkDocumentPositions call overwrites it from the
	 * document before any row is read.
	 */
	private static int _productScopeActionId = ProductScopeAction.NoAction.getValue();

	/** Filter value. */
	private static final String mandatoryFilterValue = "1";

	public String ProductShouldBeAddedMessage = Dictionary.getInstance().translate("1e8b0848-b946-4a07-bffe-cd354b50c2b4", "W dokumencie znajdują się produkty, które nie spełniają obligatoryjności. Należy zamówić wszystkie produkty oznaczone jako obligatoryjne. Czy chcesz kontynuować?", ContextType.UserMessage);
	public String ProductShouldExistOrBeAddedMessage = Dictionary.getInstance().translate("a93b07ee-e28e-4128-b5dd-51687e5e2358", "W dokumencie znajdują się produkty, które nie spełniają obligatoryjności. Należy zamówić wszystkie produkty oznaczone jako obligatoryjne, które są nieobecne. Czy chcesz kontynuować?", ContextType.UserMessage);
	public String UserMessageHeader = Dictionary.getInstance().translate("7212fd0a-4aff-44ac-a9fc-9a0ae7d0924c", "Brak spełnienia obligatoryjności", ContextType.UserMessage);

	/** Filter value column mapping. */
	private String _filterValueColumnMapping = null;

	/** Document. */
	private Document _document;

	/** List control. */
	private MultiRowList _listControl;

	/** Result. */
	private boolean _result = true;

	/**
	 * Keyed by rule set id. Filled lazily by getRuleResult and emptied at the end of each
	 * checkDocumentPositions call, so rules are re-evaluated against the current document on the
	 * next check.
	 */
	@SuppressLint ("UseSparseArrays")
	private Map<Integer, Boolean> _rulesResultsCache = new HashMap<Integer, Boolean>();
	/**
	 * Keyed by product scope id. Holds each scope's verification outcome for the duration of one
	 * check.
	 */
	@SuppressLint ("UseSparseArrays")
	private Map<Integer, Boolean> _scopeVerificationCache = new HashMap<Integer, Boolean>();

	/**
	 * Null means not yet computed. Once set, the value is kept until the end of the current
	 * checkDocumentPositions call, which clears it.
	 */
	private Boolean _shouldVerifyActionInDocument = null;

	/** Filter map. */
	private Map<FilterOperation, FilterValue> mandatoryFilterMap = new HashMap<FilterOperation, FilterValue>();

	/**
	 * Initializes a new instance of the ProductScopeCompliant
	 * class.
	 * @param productList Tabel component with product definion collection.
	 * @param document Document.
	 * @throws LibraryException Library exception.
	 */
	public ProductScopeCompliant(MultiRowList productList, Document document)
		throws LibraryException
	{
		_listControl = productList;
		_document = document;
		initializeFilterValue();
	}

	/**
	 * Checks document positions.
	 * @throws Exception Exception.
	 */
	public boolean checkDocumentPositions()
		throws Exception
	{
		boolean noActionSet = true;
		_result = true;

		if (_document == null)
		{
			throw new LibraryException(
					Dictionary.getInstance().translate("cf9aae1f-332b-466a-96ac-b4bfc5957318", "Nie określono dokumentu!",
							ContextType.Error));
		}

		_productScopeActionId = _document.getProductScopeActionId();

		// Fails before the document flag is written or the caches are cleared. _result is left
		// false, so getResult reports the failure.
		if (_listControl == null)
		{
			_result = false;
			throw new LibraryException(
					Dictionary.getInstance().translate("2d49b87f-1adf-41a1-8d0c-dad98a32c225", "Nie można odnaleźć komponentu listy produktów!",
							ContextType.Error));
		}
		else
		{
			IDataSource listDataSource = _listControl.getDataSource();
			DataRowCollection rowCollection = listDataSource.getDataRowCollection();

			if (_productScopeActionId != ProductScopeAction.NoAction.getValue())
			{
				noActionSet = false;
			}

			// With NoAction or no row collection no row is inspected. _result stays true and the
			// document is flagged as satisfied.
			if (rowCollection != null && !noActionSet)
			{
				Iterator<DataRow> iterator = rowCollection.fullIterator();
				// The scan stops at the first failing row; later rows are not read.
				while (iterator.hasNext() && _result == true)
				{
					DataRow dataRow = iterator.next();
					boolean checkResult = checkDocumentPosition(dataRow);
					if (!checkResult)
						_result = false;
				}
			}
			// The outcome is written to the document before the per-check state is reset.
			_document.setHasNoProductScopeWithActionOrConditionsAreSatisfied(_result);

			_rulesResultsCache.clear();
			_scopeVerificationCache.clear();
			_shouldVerifyActionInDocument = null;
		}
		return _result;
	}

	/**
	 * Disable mandatory filter.
	 * @throws Exception Exception.
	 */
	public void disableMandatoryFilter()
		throws Exception
	{
		// Removes only the column chosen in the constructor, then re-applies the remaining
		// filters.
		_listControl.clearFilter(_filterValueColumnMapping);
		_listControl.applyFilters();
	}

	/**
	 * Gets result.
	 * @return TRUE - if everything is OK.
	 */
	public boolean getResult()
	{
		return _result;
	}

	/**
	 * Sets document.
	 * @param document Document.
	 */
	public void setDocument(Document document)
	{
		_document = document;
	}

	/**
	 * Filters element on the list.
	 */
	public void setMandatoryFilter()
		throws Exception
	{

		// The map filters only the chosen compliance column, requiring a value equal to "1". This
		// narrows the list to non-compliant rows.
		Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();
		filterMap.put(_filterValueColumnMapping, mandatoryFilterMap);

		// The quick filter and the editing items are cleared before the new map is applied.
		// Afterwards the adapter selection is reset.
		_listControl.clearQuickFilter();
		_listControl.getDataSource().clearEditingItems();

		_listControl.setFilterMap(filterMap);
		_listControl.applyFilters();
		_listControl.getCustomAdapter().clearSelection();
	}

	/**
	 * Checks document position.
	 * @param dataRow Row.
	 * @throws Exception Exception.
	 */
	private Boolean checkDocumentPosition(DataRow dataRow)
		throws Exception
	{
		Boolean result = true;

		// Evaluated once per check and applied to every row. If no scope needs verification,
		// every row passes.
		final boolean shouldVerifyAction = shouldVerifyAction();
		// When no scope's verification rule passes, the column is not read and the row counts as
		// compliant.
		if (shouldVerifyAction)
		{
			// A null value counts as compliant.
			Integer isNotCompliant = dataRow.getValueAsInt(_filterValueColumnMapping);
			if (isNotCompliant != null && isNotCompliant.equals(ExpectedIsNotCompliantValue))
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Gets result of rule set.
	 * @param ruleSetId Rule set id.
	 * @return Evaluation result;
	 * @throws LibraryException Library exception.
	 */
	private boolean getRuleResult(Integer ruleSetId)
		throws LibraryException
	{
		// Defaults to true when the rules manager has no rule set for the id. That default is
		// cached like a real result. For example, a missing set 7 yields true for the rest of the
		// check.
		boolean ruleResult = true;

		if (_rulesResultsCache.containsKey(ruleSetId))
		{
			ruleResult = _rulesResultsCache.get(ruleSetId);
		}
		else
		{
			RuleSet ruleSet = RulesManager.getInstance().getRuleSet(ruleSetId);
			if (ruleSet != null)
			{
				ruleResult = ruleSet.evaluate(_document);
			}

			_rulesResultsCache.put(ruleSetId, ruleResult);
		}

		return ruleResult;
	}

	/**
	 * Initializes filter value column mapping.
	 * @throws LibraryException Library exception.
	 */
	private void initializeFilterValue()
		throws LibraryException
	{
		List<ProductScope> scopesWithCategory = _document.getProductScopeWithCategoryList();
		// A null or empty category scope list selects IsNotCompliant. Any category scope selects
		// IsNotCompliantCategory. Both filter methods use the chosen column.
		_filterValueColumnMapping = (scopesWithCategory == null || scopesWithCategory.isEmpty()) ? IsNotCompliantColumn : IsNotCompliantCategoryColumn;
		mandatoryFilterMap.put(FilterOperation.IsEqualTo, new FilterValue(mandatoryFilterValue));
	}

	private boolean shouldVerifyAction()
		throws Exception
	{
		if (_shouldVerifyActionInDocument == null)
		{
			boolean result = false;

			// Stops at the first scope that needs verification. The answer is memoized in
			// _shouldVerifyActionInDocument, so the scope list is walked at most once per check.
			for (Iterator<ProductScope> iterator = _document.getProductScopeList().iterator(); iterator.hasNext()
				&& !result;)
			{
				ProductScope productScope = iterator.next();
				result = shouldVerifyAction(productScope);
			}

			_shouldVerifyActionInDocument = result;
		}

		return _shouldVerifyActionInDocument;

	}

	private boolean shouldVerifyAction(ProductScope productScope)
		throws Exception
	{
		boolean result = false;
		ProductScopeAction scopeAction = productScope.getProductScopeAction();

		// A scope with a null or NoAction action never needs verification, and it is not cached.
		if (scopeAction != null && !scopeAction.equals(ProductScopeAction.NoAction))
		{
			Integer productScopeId = productScope.getProductScopeId();

			if (_scopeVerificationCache.containsKey(productScopeId))
			{
				result = _scopeVerificationCache.get(productScopeId);
			}
			else
			{
				// The scope type's verification rule set is evaluated against the document. Its
				// result is stored under the scope id, so repeated scopes skip the rule lookup.
				Integer verificationRuleSetId = productScope.getProductScopeType().getVerificationRuleSetId();
				result = getRuleResult(verificationRuleSetId);
				_scopeVerificationCache.put(productScopeId, result);
			}
		}

		return result;
	}
}
