/*
 * Computes an inventory quantity for a formula expression by running a stored scalar database
 * query. setCurrentContext must run first so the client party role id is stored in a field.
 * evaluate then reads the quantity-type operand to choose between the sum query and the
 * distinct-product count query. prepareQuery binds the remaining operands as parameters and writes
 * the product and attribute value lists into the query text. The lazily created connector runs the
 * query, and its scalar result is returned inside an ExpressionOperand.
 */
package mobile.touch.domain.service.inventory;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class InventoryQuantityOperator extends BaseExpressionOperator
{
	public InventoryQuantityOperator()
	{
		super(ExpressionOperatorType.InventoryQuantity);
	}
	
	/**
	 * Wraps whatever executeScalar returns in a new operand; database and casting exceptions from
	 * getResult propagate to the caller.
	 */
	@Override
	public ExpressionOperand evaluate()
		throws Exception
	{
		ExpressionOperand result = new ExpressionOperand();
		
		Object operationResult = this.getResult();

		result.setValue(operationResult);
	
		return result;
	}
	
	@Override
	public void setCurrentContext(Object context, Integer entityId, Integer entityElementId)
	{
		if (context instanceof Survey)
		{
			Survey currentSurvey = (Survey) context;
			_clientPartyRoleId = currentSurvey.getClientPartyRoleId();
		}
		else if (context instanceof ProductScopeLineElement)
		{
			ProductScopeLineElement line = (ProductScopeLineElement) context;
			ProductScope scope = (ProductScope) line.getOwnerEntity();

			_clientPartyRoleId = scope.getClientPartyRoleId();
		}
		else if (context instanceof Collection)
		{
			Iterator<EntityElement> iterator = ((Collection) context).iterator();
			// Cleared first so the loop stops at the first element that yields a non-null id; an
			// empty collection, or one holding only other types, leaves it null.
			_clientPartyRoleId = null;
			while (iterator.hasNext() && _clientPartyRoleId == null)
			{
				EntityElement item = iterator.next();
				setCurrentContext(item, entityId, entityElementId);
			}	
		}
	}	
	
	/**
	 * Fetches the connector from DataBaseManager on the first call and returns the cached instance
	 * on later calls.
	 */
	private IDbConnector getDbConnector() 
		throws Exception
	{
		if (_connector == null)
		{
			_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		}

		return _connector;
	}
	
	private Object getResult()
		throws Exception
	{
		IExpressionElement quantityTypeOperand = this.getOperandValue(Operands.QUANTITY_TYPE);  
		
		// The operand arrives as a BigDecimal, and intValue picks the query: 0 selects the sum
		// repository and 1 the distinct-count repository.
		BigDecimal quantityType = (BigDecimal) quantityTypeOperand.getElementValue().getValue();
		
		RepositoryIdentity repositoryIdentity = null;

		switch (quantityType.intValue())
		{
			case QuantityType.PRODUCTS_SUM:
				repositoryIdentity = new RepositoryIdentity(Repository.FormulaInventoryQuantitySumRepository.getValue());
				break;
			case QuantityType.PRODUCTS_DIFFERENT_COUNT:
				repositoryIdentity = new RepositoryIdentity(Repository.FormulaInventoryQuantityCountRepository.getValue());
				break;
		}
		
		// Looks up the stored query definition by repository id and turns it into a single query,
		// whose template prepareQuery then edits in place.
		RepositoryQuery query = RepositoryQueryInfo.getInstance()
			.getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());
		DbExecuteSingleQuery dbQuery = query.asSingleQuery();
		
		this.prepareQuery(dbQuery);
		
		return this.getDbConnector().executeScalar(dbQuery);
	}
	
	/**
	 * Reads each operand by its fixed Operands index. Numeric operands are converted with
	 * intValue, and a null value is passed through as a null parameter value instead of failing.
	 */
	private void prepareQuery(DbExecuteSingleQuery query)
		throws Exception
	{
		IExpressionElement inventoryTypeOperand = this.getOperandValue(Operands.INVENTORY_TYPE);
		IExpressionElement unitOperand = this.getOperandValue(Operands.UNIT);
		IExpressionElement filterOperand = this.getOperandValue(Operands.FILTR);
		IExpressionElement productOperand = this.getOperandValue(Operands.PRODUCT);
		IExpressionElement attributeOperand = this.getOperandValue(Operands.ATTRIBUTE);
		IExpressionElement attributeValueOperand = this.getOperandValue(Operands.ATTRIBUTE_VALUE);
		
		BigDecimal inventoryTypeId = (BigDecimal)inventoryTypeOperand.getElementValue().getValue();
		BigDecimal unitId = (BigDecimal) unitOperand.getElementValue().getValue();
		BigDecimal filter = (BigDecimal) filterOperand.getElementValue().getValue();
		Object productValue = productOperand.getElementValue().getValue();
		String product = productValue == null ? null : String.valueOf(productValue);
		BigDecimal attributeId = (BigDecimal) attributeOperand.getElementValue().getValue();
		String attributeValues = (String) attributeValueOperand.getElementValue().getValue();

		DbParameterSingleValue inventoryTypeParam;
		DbParameterSingleValue unitParamValue;
		
		List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();
		
		inventoryTypeParam = new DbParameterSingleValue("@inventoryTypeId", DbType.Integer,
				inventoryTypeId == null ? null : inventoryTypeId.intValue());  
		parameters.add(inventoryTypeParam);
		
		DbParameterSingleValue unitParam = unitParamValue = new DbParameterSingleValue("@unitId", DbType.Integer, unitId == null ? null : unitId.intValue()); 	
		parameters.add(unitParam);
		
		DbParameterSingleValue filterParam = new DbParameterSingleValue("@filterTypeId", DbType.Integer, filter == null ? null : filter.intValue());
		parameters.add(filterParam);
		
		String queryTemplate = query.getQueryTemplate();
		// The product list is substituted into the template text rather than bound as a parameter.
		// Null becomes "0"; otherwise toNumberList normalises the list, so "5, 7" becomes "5,7".
		// String.replace substitutes every occurrence.
		product = product == null ? "0" : toNumberList(product);
		query.setQueryTemplate(queryTemplate.replace("@productIds", product));
		
		DbParameterSingleValue attributeParam = new DbParameterSingleValue("@attributeId", DbType.Integer, attributeId == null ? null : attributeId.intValue());
		parameters.add(attributeParam);
		
		// Reads the template again so the attribute substitution builds on the product
		// substitution already written back.
		String attributeQueryTemplate = query.getQueryTemplate();
		attributeValues = attributeValues == null ? "0" : toNumberList(attributeValues); 
		query.setQueryTemplate(attributeQueryTemplate.replace("@attributeValues", attributeValues));
		
		DbParameterSingleValue clientPartyRoleParam = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, _clientPartyRoleId);
		parameters.add(clientPartyRoleParam);

		DbParameterSingleValue currentDateParam = new DbParameterSingleValue("@currentDate", DbType.DateTime, new Date());
		parameters.add(currentDateParam);
		
		// All six parameters are added in one call, after both template edits are finished.
		query.addParameterListWithValue(parameters);
	}
	
	/**
	 * Rebuilds a comma-separated list by parsing each trimmed part as a BigDecimal and writing its
	 * plain form, so " 3, 1E+1" becomes "3,10". Blank input returns an empty string. An empty
	 * middle part, as in "3,,4", or a non-numeric part throws NumberFormatException.
	 */
	private static String toNumberList(String values)
	{
		if (values.trim().isEmpty())
		{
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		for (String part : values.split(","))
		{
			if (builder.length() > 0)
			{
				builder.append(',');
			}
			builder.append(new BigDecimal(part.trim()).toPlainString());
		}
		
		return builder.toString();
	}
	
	/**
	 * Set only by setCurrentContext and bound unchanged, possibly null.
	 */
	private Integer _clientPartyRoleId;
	
	IDbConnector _connector;
	
	/**
	 * Positions passed to getOperandValue; each must match the operand order the formula supplies.
	 */
	static class Operands
	{
		private static final int INVENTORY_TYPE = 0;
		private static final int QUANTITY_TYPE = 1; 
		private static final int UNIT = 2;
		private static final int FILTR = 3;
		private static final int ATTRIBUTE = 4;
		private static final int ATTRIBUTE_VALUE = 5;
		private static final int PRODUCT = 6;
	}
	
	/**
	 * Values of the QUANTITY_TYPE operand that getResult recognises.
	 */
	static class QuantityType
	{
		private static final int PRODUCTS_SUM = 0;
		private static final int PRODUCTS_DIFFERENT_COUNT = 1;
	}
	
}
