/*
 * Evaluates a document quantity expression by running one scalar database query, chosen by an
 * operand. Before evaluation, setCurrentContext takes the client party role id from a survey, from
 * a product scope line's owning scope, from a document, or from the first collection element that
 * yields one, and keeps it in a field that prepareQuery reads later. evaluate calls getResult,
 * which picks the sum or the distinct-count repository query from the quantity type operand.
 * prepareQuery then binds the remaining operands, the user and a date, and the query runs through
 * a connector that is created lazily. The scalar comes back wrapped in an ExpressionOperand.
 */
package mobile.touch.domain.service.document;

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

public class DocumentQuantityOperator extends BaseExpressionOperator
{
  private Integer _clientPartyRoleId;
  /**
   * Created on first use by getDbConnector and reused for every later evaluation of this instance.
   */
  IDbConnector _connector;

  public DocumentQuantityOperator()
  {
    super(ExpressionOperatorType.DocQuantity);
  }

  @Override
  public ExpressionOperand evaluate()
      throws Exception
  {
    // The operand wraps whatever executeScalar returned, or null when the quantity type is neither
    // of the two known codes.
    ExpressionOperand result = new ExpressionOperand();

    Object operationResult = getResult();

    result.setValue(operationResult);

    return result;
  }

  @Override
  public void setCurrentContext(Object context, Integer entityId, Integer entityElementId)
  {
    if (context instanceof Survey)
    {
      Survey currentSurvey = (Survey)context;
      this._clientPartyRoleId = currentSurvey.getClientPartyRoleId();
    }
    else if (context instanceof ProductScopeLineElement)
    {
      ProductScopeLineElement line = (ProductScopeLineElement)context;
      // The line's owner entity is cast to ProductScope, so a line owned by any other entity type
      // throws ClassCastException.
      ProductScope scope = (ProductScope)line.getOwnerEntity();

      this._clientPartyRoleId = scope.getClientPartyRoleId();
    }
    else if (context instanceof Document)
    {
      Document basicDocument = (Document)context;

      this._clientPartyRoleId = basicDocument.getClientPartyRoleId();
    }
    else if (context instanceof Collection)
    {
      @SuppressWarnings ("unchecked")
      Iterator<EntityElement> iterator = ((Collection<EntityElement>)context).iterator();
      // Reset first so the loop below can treat null as "not found yet"; if no element yields a
      // role, the field ends up null rather than keeping an older value.
      _clientPartyRoleId = null;

      // Each element goes through a recursive call, so nested collections are searched too, and
      // the loop stops at the first non-null role; for [unknown item, document with role 5, survey
      // with role 9] the field becomes 5.
      while (iterator.hasNext() && _clientPartyRoleId == null)
      {
        EntityElement item = iterator.next();

        this.setCurrentContext(item, entityId, entityElementId);
      }
    }
  }

  private IDbConnector getDbConnector()
      throws Exception
  {
    // The connector is fetched once and cached; because the field is package-visible, a connector
    // placed there beforehand is used as is.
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
    // intValue drops any fraction, so an operand of 1.7 still selects the distinct-count query.
    BigDecimal quantityType = (BigDecimal)quantityTypeOperand.getElementValue().getValue();
    RepositoryIdentity repositoryIdentity = null;


    switch (quantityType.intValue())
    {
      case QuantityType.PRODUCTS_SUM:
        repositoryIdentity = new RepositoryIdentity(Repository.FormulaDocQuantitySumRepository.getValue());

        break;

      case QuantityType.PRODUCTS_DIFFERENT_COUNT:
        repositoryIdentity = new RepositoryIdentity(Repository.FormulaDocQuantityCountRepository.getValue());

        break;

        // Any other code returns null at once, so no query is built and the database is never
        // touched.
        default:
          return null;
    }

    // The repository id selects a stored query definition, which is turned into an executable
    // single query and then parameterised.
    RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());

    DbExecuteSingleQuery dbQuery = query.asSingleQuery();

    // Must run before execution, because it both binds the parameters and rewrites the template
    // text for the id lists.
    this.prepareQuery(dbQuery);

    return this.getDbConnector().executeScalar(dbQuery);
  }

  private Integer getUserId()
  {
    // User id held by the application info, bound to @userId for each evaluation.
    return ApplicationContext.getInstance().getApplicationInfo().getUserId();
  }

  private void prepareQuery(DbExecuteSingleQuery query)
      throws Exception
  {
    IExpressionElement documentTypeOperand = this.getOperandValue(Operands.DOCUMENT_TYPE);
    IExpressionElement unitOperand = this.getOperandValue(Operands.UNIT);
    IExpressionElement filterOperand = this.getOperandValue(Operands.FILTR);
    IExpressionElement productScopeTypeOperand = this.getOperandValue(Operands.PRODUCT_SCOPE_TYPE);
    IExpressionElement productOperand = this.getOperandValue(Operands.PRODUCT);
    IExpressionElement attributeOperand = this.getOperandValue(Operands.ATTRIBUTE);
    IExpressionElement attributeValueOperand = this.getOperandValue(Operands.ATTRIBUTE_VALUE);
    IExpressionElement salesPromotionDefinitionOperand = this.getOperandValue(Operands.SALES_PROMOTION);

    // Numeric operands arrive as BigDecimal; below, each is narrowed with intValue, and a null
    // stays null, so that parameter gets a null value.
    BigDecimal documentDefinitionId = (BigDecimal)documentTypeOperand.getElementValue().getValue();
    BigDecimal unitId = (BigDecimal)unitOperand.getElementValue().getValue();
    BigDecimal filter = (BigDecimal)filterOperand.getElementValue().getValue();
    BigDecimal productScopeTypeId = (BigDecimal)productScopeTypeOperand.getElementValue().getValue();
    String product = (String)productOperand.getElementValue().getValue();
    BigDecimal attributeId = (BigDecimal)attributeOperand.getElementValue().getValue();
    String attributeValues = (String)attributeValueOperand.getElementValue().getValue();
    BigDecimal salesPromotionDefinitionId = (BigDecimal)salesPromotionDefinitionOperand.getElementValue().getValue();

    List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();

    DbParameterSingleValue documentDefinitionParam;
    documentDefinitionParam = new DbParameterSingleValue("@documentDefinitionId", DbType.Integer,
        documentDefinitionId == null ? null : documentDefinitionId.intValue());

    parameters.add(documentDefinitionParam);

    DbParameterSingleValue unitParam;
    unitParam = new DbParameterSingleValue("@unitId", DbType.Integer,
        unitId == null ? null : unitId.intValue());

    parameters.add(unitParam);

    DbParameterSingleValue filterParam;
    filterParam = new DbParameterSingleValue("@filterTypeId", DbType.Integer,
        filter == null ? null : filter.intValue());

    parameters.add(filterParam);

    DbParameterSingleValue productScopeTypeParam;
    productScopeTypeParam = new DbParameterSingleValue("@productScopeTypeId", DbType.Integer,
        productScopeTypeId == null ? null : productScopeTypeId.intValue());

    parameters.add(productScopeTypeParam);

    // listy identyfikatorów wstawiane są bezpośrednio do szablonu zapytania
    query.setQueryTemplate(query.getQueryTemplate().replace("@productIds", toIdList(product)));

    DbParameterSingleValue attributeParam;
    attributeParam = new DbParameterSingleValue("@attributeId", DbType.Integer,
        attributeId == null ? null : attributeId.intValue());

    parameters.add(attributeParam);

    // Same text substitution for @attributeValues: String.replace swaps every occurrence, and
    // toIdList normalises the list first, so " 3, 4 ," becomes "3,4" and null becomes "0".
    query.setQueryTemplate(query.getQueryTemplate().replace("@attributeValues", toIdList(attributeValues)));

    DbParameterSingleValue clientPartyRoleParam;
    // Value set by setCurrentContext; if it was never called or found nothing, this parameter
    // carries null.
    clientPartyRoleParam = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer,
        this._clientPartyRoleId);

    parameters.add(clientPartyRoleParam);

    DbParameterSingleValue currentDateParam;
    // A new Date is built on every evaluation and bound as DateTime.
    currentDateParam = new DbParameterSingleValue("@currentDate", DbType.DateTime,
        new Date());

    parameters.add(currentDateParam);

    DbParameterSingleValue userParam;
    userParam = new DbParameterSingleValue("@userId", DbType.Integer,
        this.getUserId());

    parameters.add(userParam);

    DbParameterSingleValue salesPromotionDefinitionParam;
    salesPromotionDefinitionParam = new DbParameterSingleValue("@salesPromotionDefinitionId", DbType.Integer,
        salesPromotionDefinitionId == null ? null : salesPromotionDefinitionId.intValue());

    parameters.add(salesPromotionDefinitionParam);

    // All parameters are attached in one call, after both template rewrites have been done.
    query.addParameterListWithValue(parameters);
  }

  /**
   * Normalises a comma-separated id string that is written straight into the query text: entries
   * are trimmed, blanks are skipped and each entry is parsed as a long, so " 12, ,7" gives "12,7".
   * Null, empty or all-blank input gives "0", so a placeholder is never replaced by an empty
   * string; a non-numeric entry throws NumberFormatException.
   */
  private static String toIdList(String ids)
  {
    if (ids == null)
    {
      return "0";
    }

    StringBuilder builder = new StringBuilder();
    for (String id : ids.split(","))
    {
      String trimmed = id.trim();
      if (trimmed.length() > 0)
      {
        if (builder.length() > 0)
        {
          builder.append(',');
        }
        // The parsed long is appended instead of the raw text, which drops leading zeros and a
        // plus sign, so "007" becomes "7".
        builder.append(Long.parseLong(trimmed));
      }
    }

    return builder.length() == 0 ? "0" : builder.toString();
  }

  /**
   * Codes read from the quantity type operand and matched by the switch in getResult.
   */
  static class QuantityType
  {
    private static final int PRODUCTS_SUM = 0;
    private static final int PRODUCTS_DIFFERENT_COUNT = 1;
  }

  /**
   * Positions passed to getOperandValue; the expression must supply its operands in this order,
   * with the quantity type second and the product list last.
   */
  static class Operands
  {
    private static final int DOCUMENT_TYPE = 0;
    private static final int QUANTITY_TYPE = 1;
    private static final int UNIT = 2;
    private static final int FILTR = 3;
    private static final int PRODUCT_SCOPE_TYPE = 4;
    private static final int ATTRIBUTE = 5;
    private static final int ATTRIBUTE_VALUE = 6;
    private static final int SALES_PROMOTION = 7;
    private static final int PRODUCT = 8;
  }
}
