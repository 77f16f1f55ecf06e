/*
 * Runs one document-availability repository query and returns its single scalar result, passing a
 * chosen text delimiter and a boolean result type along with the filter operands. evaluate goes
 * straight to getResult, which loads the query and lets prepareQuery read the nine operands
 * directly from the operator. prepareQuery binds those operands together with the client role,
 * current date and user, and splices comma-separated id lists into the SQL text. The client role
 * comes from the last setCurrentContext call, and the connector is fetched once and cached. No
 * static map is used, so each instance keeps its own inputs.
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

public class DocumentAvailabilityProductListOperator extends BaseExpressionOperator
{

    private Integer _clientPartyRoleId;

    /**
     * Package-visible connector cache, filled on first use by getDbConnector.
     */
    IDbConnector _connector;

    /**
     * Operand positions for getOperandValue. The order differs from DocumentAvailabilityOperator:
     * result type and two delimiter operands follow the document type.
     */
    static class Operands
    {
        private static final int DOCUMENT_TYPE = 0;
        private static final int RESULT_TYPE = 1;
        private static final int DELIMITER = 2;
        private static final int OTHER_DELIMITER = 3;
        private static final int FILTR = 4;
        private static final int PRODUCT_SCOPE_TYPE = 5;
        private static final int ATTRIBUTE = 6;
        private static final int ATTRIBUTE_VALUE = 7;
        private static final int PRODUCT = 8;
    }

    public DocumentAvailabilityProductListOperator()
    {
        super(ExpressionOperatorType.DocAvailabilityProductList);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception
    {
        // No operand-caching step is needed because prepareQuery reads the operands itself during
        // getResult.
        ExpressionOperand operand = new ExpressionOperand();

        Object operationResult = this.getResult();

        operand.setValue(operationResult);

        return operand;
    }

    @Override
    public void setCurrentContext(Object currentContext, Integer screenTypeId, Integer screenId)
    {
        // Survey contexts and product-scope lines supply the client directly; any other
        // non-collection type leaves the field as it was.
        if(currentContext instanceof Survey)
        {
            Survey currentSurvey = (Survey)currentContext;
            this._clientPartyRoleId = currentSurvey.getClientPartyRoleId();
        }
        else if (currentContext instanceof ProductScopeLineElement)
        {
            ProductScopeLineElement line = (ProductScopeLineElement) currentContext;
            ProductScope scope = (ProductScope) line.getOwnerEntity();

            this._clientPartyRoleId = scope.getClientPartyRoleId();
        }
        else if(currentContext instanceof Collection)
        {
            Iterator<EntityElement> iterator = ((Collection<EntityElement>)currentContext).iterator();
            // Reset so that the first element yielding a non-null client wins; later elements are
            // not visited.
            this._clientPartyRoleId = null;
            while(iterator.hasNext() && this._clientPartyRoleId == null)
            {
                this.setCurrentContext(iterator.next(), screenTypeId, screenId);
            }
        }
    }

    private IDbConnector getDbConnector()
            throws Exception
    {
        if (this._connector == null)
        {
            this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        }

        return this._connector;
    }

    private Object getResult()
            throws Exception
    {
        // Always uses the single product-list repository query; there is no quantity-type branch.
        RepositoryIdentity repositoryIdentity = new RepositoryIdentity(Repository.DocumentAvailabilityProductListRepository.getValue());

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(repositoryIdentity.getId());

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();

        this.prepareQuery(dbQuery);

        // The scalar is passed unchanged back to evaluate.
        return this.getDbConnector().executeScalar(dbQuery);
    }

    private Integer getUserId()
    {
        return ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }

    /**
     * Maps a delimiter id to text: 0 is a newline, 1 a comma and space, 2 a semicolon and space, 3
     * a space, and 4 the caller's otherDelimiter. Any other id yields the empty string, so id 2
     * gives "; " while id 7 gives "".
     */
    private String prepareDelimenter(
            int delimiterId, String otherDelimiter)
    {
        String delimenter = "";

        switch (delimiterId)
        {
            case 0:
                delimenter = "\n";
                break;
            case 1:
                delimenter = ", ";
                break;
            case 2:
                delimenter = "; ";
                break;
            case 3:
                delimenter = " ";
                break;
            case 4:
                // Only this case uses otherDelimiter, which is passed through as is, null
                // included.
                delimenter = otherDelimiter;
                break;
            default:
                break;
        }

        return delimenter;
    }

    private void prepareQuery(DbExecuteSingleQuery query) throws Exception
    {
        IExpressionElement documentTypeOperand = this.getOperandValue(Operands.DOCUMENT_TYPE);
        IExpressionElement resultTypeOperand = this.getOperandValue(Operands.RESULT_TYPE);
        IExpressionElement delimiterOperand = this.getOperandValue(Operands.DELIMITER);
        IExpressionElement otherDelimiterOperand = this.getOperandValue(Operands.OTHER_DELIMITER);
        IExpressionElement filterOperand = this.getOperandValue(Operands.FILTR);
        IExpressionElement productScopeTypeOperand = this.getOperandValue(Operands.PRODUCT_SCOPE_TYPE);
        IExpressionElement attributeOperand = this.getOperandValue(Operands.ATTRIBUTE);
        IExpressionElement attributeValueOperand = this.getOperandValue(Operands.ATTRIBUTE_VALUE);
        IExpressionElement productOperand = this.getOperandValue(Operands.PRODUCT);

        // Each operand value must have the type cast to here; any other type fails with
        // ClassCastException.
        BigDecimal documentDefinitionId = (BigDecimal) documentTypeOperand.getElementValue().getValue();
        BigDecimal resultType = (BigDecimal) resultTypeOperand.getElementValue().getValue();
        BigDecimal delimiter = (BigDecimal) delimiterOperand.getElementValue().getValue();
        String otherDelimiter = (String) otherDelimiterOperand.getElementValue().getValue();
        BigDecimal filter = (BigDecimal) filterOperand.getElementValue().getValue();
        BigDecimal productScopeTypeId = (BigDecimal) productScopeTypeOperand.getElementValue().getValue();
        BigDecimal attributeId = (BigDecimal) attributeOperand.getElementValue().getValue();
        String attributeValues = (String) attributeValueOperand.getElementValue().getValue();
        String products = (String) productOperand.getElementValue().getValue();

        List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();

        // Null when no context has set a client.
        DbParameterSingleValue clientPartyRoleParam = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, this._clientPartyRoleId);
        parameters.add(clientPartyRoleParam);

        DbParameterSingleValue currentDateParam = new DbParameterSingleValue("@currentDate", DbType.DateTime, new Date());
        parameters.add(currentDateParam);

        DbParameterSingleValue documentDefinitionParam = new DbParameterSingleValue("@documentDefinitionId",
                DbType.Integer, documentDefinitionId == null ? null : documentDefinitionId.intValue());
        parameters.add(documentDefinitionParam);

        DbParameterSingleValue filterParam = new DbParameterSingleValue("@filterTypeId", DbType.Integer,
                filter == null ? null : filter.intValue());
        parameters.add(filterParam);

        // True only for a value numerically equal to one. compareTo ignores scale, so 1.00 counts,
        // while null, 0 or 2 give false.
        DbParameterSingleValue resultTypeParam = new DbParameterSingleValue("@resultType", DbType.Boolean,
                resultType != null && resultType.compareTo(BigDecimal.ONE) == 0);
        parameters.add(resultTypeParam);

        // A missing delimiter skips the mapping and binds an empty string. intValue drops any
        // fraction, so 1.9 selects id 1.
        String delimit = delimiter == null ? "" : this.prepareDelimenter(
                delimiter.intValue(), otherDelimiter);

        DbParameterSingleValue delimiterParam = new DbParameterSingleValue("@delimiter", DbType.Text, delimit);
        parameters.add(delimiterParam);

        DbParameterSingleValue productScopeTypeParam = new DbParameterSingleValue("@productScopeTypeId",
                DbType.Integer, productScopeTypeId == null ? null : productScopeTypeId.intValue());
        parameters.add(productScopeTypeParam);

        // Id lists are spliced into the SQL text as generated parameter names, and null lists
        // become the literal 0.
        query.setQueryTemplate(query.getQueryTemplate().replace("@productIds",
                this.bindIdList("@productIds", products, parameters)));

        DbParameterSingleValue attributeParam = new DbParameterSingleValue("@attributeId", DbType.Integer,
                attributeId == null ? null : attributeId.intValue());
        parameters.add(attributeParam);

        query.setQueryTemplate(query.getQueryTemplate().replace("@attributeValues",
                this.bindIdList("@attributeValues", attributeValues, parameters)));

        // The user id comes from the application context at preparation time.
        DbParameterSingleValue userParam = new DbParameterSingleValue("@userId", DbType.Integer, this.getUserId());
        parameters.add(userParam);

        // Parameters are added in one call after both template rewrites, so the generated list
        // names already exist in the SQL.
        query.addParameterListWithValue(parameters);

    }

    private String bindIdList(String name, String values, List<DbParameterSingleValue> parameters)
    {
        if (values == null)
        {
            return "0";
        }

        StringBuilder names = new StringBuilder();
        int index = 0;
        for (String value : values.split(","))
        {
            String trimmed = value.trim();
            if (!trimmed.isEmpty())
            {
                // The index counts only kept entries, which keeps the names gapless.
                String parameterName = name + "_" + index++;
                if (names.length() > 0)
                {
                    names.append(", ");
                }
                names.append(parameterName);
                // A non-numeric entry throws NumberFormatException from Integer.valueOf.
                parameters.add(new DbParameterSingleValue(parameterName, DbType.Integer, Integer.valueOf(trimmed)));
            }
        }

        return names.length() == 0 ? "0" : names.toString();
    }

}
