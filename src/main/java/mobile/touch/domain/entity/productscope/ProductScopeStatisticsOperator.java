/*
 * Evaluates the product scope statistics expression operator by running one scalar database query
 * and returning its value as an operand. setCurrentContext first captures a client party role id
 * from a survey, a product scope line, a document, or the first item of a collection that yields
 * one. evaluate then reads four operands, binds them with that role id, the current user id and a
 * date as query parameters, and runs the query stored under the FormulaProductScopeStatistics
 * repository id. The database connector is obtained once and then reused.
 */
package mobile.touch.domain.entity.productscope;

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

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ProductScopeStatisticsOperator extends BaseExpressionOperator
{
  /**
   * Filled lazily by getDbConnector and reused by later evaluations.
   */
  IDbConnector _connector;
  private Integer _clientPartyRoleId;

  public ProductScopeStatisticsOperator()
  {
    super(ExpressionOperatorType.ProductScopeStatistics);
  }

  /**
   * Positions of the operator's operands, as read by prepareQuery through getOperandValue.
   */
  static class Operands
  {
    private final static int DOCUMENT_TYPE = 0;
    private final static int PRODUCT_SCOPE_TYPE = 1;
    private final static int STATISTICS_LEVEL = 2;
    private final static int MEASURE = 3;
    @SuppressWarnings("unused")
    private final static int MEASURE_TYPE = 4;
  }

  @Override
  public ExpressionOperand evaluate() throws Exception
  {
    ExpressionOperand result = new ExpressionOperand();
    // getResult builds, binds and runs the query, so each evaluation queries the database again.
    Object operationResult = getResult();
    result.setValue(operationResult);
    return result;
  }

  @Override
  public void setCurrentContext(Object context, Integer entityId,
      Integer entityElementId)
  {
    // context may be: Survey, ProductScopeLineElement, Document or a Collection
    if (context instanceof Survey)
    {
      Survey currentSurvey = (Survey) context;

      _clientPartyRoleId = currentSurvey.getClientPartyRoleId();
    }
    else if (context instanceof ProductScopeLineElement)
    {
      ProductScopeLineElement line = (ProductScopeLineElement) context;
      // The cast expects the line's owner entity to be a ProductScope.
      ProductScope scope = (ProductScope) line.getOwnerEntity();
      _clientPartyRoleId = scope.getClientPartyRoleId();
    }
    else if (context instanceof Document)
    {
      Document currentDocument = (Document) context;

      _clientPartyRoleId = currentDocument.getClientPartyRoleId();
    }
    else if (context instanceof Collection)
    {
      Iterator<EntityElement> iterator = ((Collection) context).iterator();
      // Reset before the loop so that a role from an earlier call does not end the search before
      // any item is checked.
      _clientPartyRoleId = null;
      // Each item goes back through this method, and nested collections are walked the same way.
      // The loop stops at the first item that sets a non-null role; items of other types leave it
      // null and the search continues.
      while (iterator.hasNext() && _clientPartyRoleId == null)
      {
        EntityElement item = iterator.next();
        setCurrentContext(item, entityId, entityElementId);
      }
    }
  }

  private IDbConnector getDbConnector() throws Exception
  {
    if (_connector == null)
    {
      // The first call takes the connector from the DataBaseManager singleton, and later calls
      // return the stored one.
      _connector = DataBaseManager.getInstance().getDbManager()
          .getDbConnector();
    }
    return _connector;
  }

  private Object getResult() throws Exception
  {
    RepositoryIdentity repositoryIdentity = new RepositoryIdentity(
        Repository.FormulaProductScopeStatistics.getValue());
    // The SQL is not written here; it is looked up by the repository id and turned into a single
    // query before parameters are bound.
    RepositoryQuery query = RepositoryQueryInfo.getInstance()
        .getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());
    final DbExecuteSingleQuery dbQuery = query.asSingleQuery();

    prepareQuery(dbQuery);

    // executeScalar returns one value, which evaluate wraps as-is in the operand.
    return getDbConnector().executeScalar(dbQuery);
  }

  private Integer getUserId()
  {
    return ApplicationContext.getInstance().getApplicationInfo().getUserId();
  }

  private void prepareQuery(DbExecuteSingleQuery query) throws Exception
  {
    IExpressionElement documentTypeOperand = getOperandValue(Operands.DOCUMENT_TYPE);
    IExpressionElement productScopeTypeOperand = getOperandValue(Operands.PRODUCT_SCOPE_TYPE);
    IExpressionElement measureOperand = getOperandValue(Operands.MEASURE);
    IExpressionElement statisticOperand = getOperandValue(Operands.STATISTICS_LEVEL);

    // Each operand value must be a BigDecimal or null; any other type makes the cast throw
    // ClassCastException.
    BigDecimal documentDefinitionId = (BigDecimal) documentTypeOperand.getElementValue().getValue();
    BigDecimal productScopeTypeId = (BigDecimal) productScopeTypeOperand.getElementValue().getValue();
    BigDecimal measureId = (BigDecimal) measureOperand.getElementValue().getValue();
    BigDecimal statisticsLevelId = (BigDecimal) statisticOperand.getElementValue().getValue();

    List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();

    DbParameterSingleValue documentDefinitionParam
        = new DbParameterSingleValue("@documentDefinitionId", DbType.Integer, (documentDefinitionId == null ? null : documentDefinitionId.intValue()));
    parameters.add(documentDefinitionParam);

    DbParameterSingleValue statisticsLevelParam;
    statisticsLevelParam
        = new DbParameterSingleValue("@statisticsLevel", DbType.Integer, (statisticsLevelId == null ? null : statisticsLevelId.intValue()));
    parameters.add(statisticsLevelParam);

    DbParameterSingleValue productScopeTypeParam
        = new DbParameterSingleValue("@productScopeTypeId", DbType.Integer, (productScopeTypeId == null ? null : productScopeTypeId.intValue()));
    parameters.add(productScopeTypeParam);

    DbParameterSingleValue measureParam
        = new DbParameterSingleValue("@measure", DbType.Integer, (measureId == null ? null : measureId.intValue()));
    parameters.add(measureParam);

    DbParameterSingleValue clientPartyRoleParam
        = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, _clientPartyRoleId);
    parameters.add(clientPartyRoleParam);

    DbParameterSingleValue userParam
        = new DbParameterSingleValue("@userId", DbType.Integer, getUserId());
    parameters.add(userParam);

    DbParameterSingleValue currentDateParam
        = new DbParameterSingleValue("@currentDate", DbType.DateTime, new Date());
    parameters.add(currentDateParam);

    // All seven named parameters are added to the query in one call before it runs.
    query.addParameterListWithValue(parameters);
  }
}
