/*
 * Runs the stored promotion threshold count query as a scalar and returns its result in an
 * ExpressionOperand. setCurrentContext must supply the client party role id beforehand.
 * prepareQuery binds the promotion definition and threshold operands, that id, a Date value and
 * the user id read from the application context. The database connector is fetched once and cached
 * in a field.
 */
package mobile.touch.domain.service.promotion;

import zallatia.common.ApplicationContext;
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

public class PromotionThresholdCountOperator extends BaseExpressionOperator
{
	public PromotionThresholdCountOperator()
	{
		super(ExpressionOperatorType.PromotionTresholdCount);
	}
	
	@Override
	public ExpressionOperand evaluate()
		throws Exception
	{
		ExpressionOperand result = new ExpressionOperand();
		
		Object operationResult = this.getResult();

		result.setValue(operationResult);
	
		return result;
	}
	
	/**
	 * A Survey or product scope line sets the client party role id. A collection is reset to null
	 * and then scanned until one element yields an id. Any other context type leaves the stored id
	 * untouched.
	 */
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
			// Cleared so that a collection with no matching element binds null, not an id left
			// over from an earlier context.
			_clientPartyRoleId = null;
			while (iterator.hasNext() && _clientPartyRoleId == null)
			{
				EntityElement item = iterator.next();
				setCurrentContext(item, entityId, entityElementId);
			}	
		}
	}	
	
	/**
	 * Fetches the connector from DataBaseManager on the first call and reuses it afterwards.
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
		// Only one repository query is used here; no operand selects between queries.
		RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.FormulaPromotionTresholdCountRepository.getValue());
		
		RepositoryQuery query = RepositoryQueryInfo.getInstance()
			.getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());
		DbExecuteSingleQuery dbQuery = query.asSingleQuery();
		
		this.prepareQuery(dbQuery);
		
		return this.getDbConnector().executeScalar(dbQuery);
	}
	
	private Integer getUserId()
	{
		return ApplicationContext.getInstance().getApplicationInfo().getUserId();
	}
	
	/**
	 * Both operand values are read as BigDecimal and converted with intValue. A null value becomes
	 * a null parameter rather than an error. All five parameters are added in one call at the end.
	 */
	private void prepareQuery(DbExecuteSingleQuery query)
		throws Exception
	{
		IExpressionElement salesPromotionDefinitionElement = this.getOperandValue(Operands.PROMOTION);
		IExpressionElement thresholdElement = this.getOperandValue(Operands.THRESHOLD);
		
		ExpressionOperand salesPromotionDefinitionOperand = salesPromotionDefinitionElement.getElementValue();
		ExpressionOperand thresholdOperand = thresholdElement.getElementValue();

		BigDecimal salesPromotionDefinitionId = (BigDecimal) salesPromotionDefinitionOperand.getValue();
		BigDecimal thresholdId = (BigDecimal) thresholdOperand.getValue();
		
		List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();

		DbParameterSingleValue salesPromotionDefinitionParam = new DbParameterSingleValue("@salesPromotionDefinitionId",
				DbType.Integer, salesPromotionDefinitionId == null ? null : salesPromotionDefinitionId.intValue());
		parameters.add(salesPromotionDefinitionParam);
		
		DbParameterSingleValue thresholdParam = new DbParameterSingleValue("@thresholdId",
				DbType.Integer, thresholdId == null ? null : thresholdId.intValue());
		parameters.add(thresholdParam);
		
		DbParameterSingleValue clientPartyRoleParam = new DbParameterSingleValue("@clientPartyRoleId",
				DbType.Integer, _clientPartyRoleId);
		parameters.add(clientPartyRoleParam);

		DbParameterSingleValue currentDateParam = new DbParameterSingleValue("@currentDate", DbType.DateTime, new Date());
		parameters.add(currentDateParam);
		
		// Read on every evaluation, so the parameter follows the user that the application context
		// reports at that moment.
		DbParameterSingleValue userParam = new DbParameterSingleValue("@userId", DbType.Integer, this.getUserId());
		parameters.add(userParam);
		
		query.addParameterListWithValue(parameters);
	}
	
	private Integer _clientPartyRoleId;
	
	/**
	 * Cached by getDbConnector; null until the first query runs.
	 */
	IDbConnector _connector;
	
	/**
	 * Positions passed to getOperandValue for the promotion definition and threshold operands.
	 */
	static class Operands
	{
		private static final int PROMOTION  = 0;
		private static final int THRESHOLD = 1;
	}

}
