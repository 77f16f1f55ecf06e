/*
 * Evaluates a document-availability expression by running a stored repository query and returning
 * its single scalar result. evaluate copies the operands into the static Parameter_Map through
 * fillArray. getResult then picks the sum or the percent query by quantity type, prepareQuery
 * binds every parameter from that map, and the cached connector runs it. @clientPartyRoleId only
 * carries a client if setCurrentContext was called first; otherwise the field's current value,
 * initially null, is bound. Parameter_Map is shared by all instances and subclasses, so each
 * evaluation overwrites the entries of the previous one.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class DocumentAvailabilityOperator
        extends BaseExpressionOperator
{

    private Integer _clientPartyRoleId;

    /**
     * Created lazily by getDbConnector and reused for every later query of this instance.
     */
    private IDbConnector _connector;

    /**
     * Static, so one map serves every instance of this class and of DocumentAvailability2Operator.
     * Its keys are the Operands indexes; fillArray writes them, and getResult and prepareQuery
     * read them.
     */
    static final Map<Integer, IExpressionElement> Parameter_Map = new HashMap<Integer, IExpressionElement>();

    /**
     * Operand positions passed to getOperandValue, which also serve as Parameter_Map keys.
     */
    static class Operands
    {
        static final int Document_Type = 0;
        static final int Quantity_Type = 1;
        static final int Filtr = 2;
        static final int Product_Scope_Type = 3;
        static final int Attribute = 4;
        static final int Attribute_Value = 5;
        static final int Product = 6;
        static final int Calculation_Level = 7;
    }

    /**
     * Quantity_Type values that getResult accepts; any other value makes it return null without
     * querying.
     */
    private static class QuantityType
    {
        protected static final int Quantity = 2;
        protected static final int Percent = 3;
    }

    public DocumentAvailabilityOperator()
    {
        super(ExpressionOperatorType.DocAvailability);
    }

    /**
     * Package-private so that a subclass can register its own operator type while reusing this
     * evaluation.
     */
    DocumentAvailabilityOperator(ExpressionOperatorType expressionOperatorType)
    {
        super(expressionOperatorType);
    }

    @Override
    public ExpressionOperand evaluate()
            throws Exception
    {
        // Must precede getResult, which reads the operands from Parameter_Map rather than from the
        // operator.
        this.fillArray();

        ExpressionOperand operand = new ExpressionOperand();

        Object operationResult = this.getResult();

        operand.setValue(operationResult);

        return operand;
    }

    @Override
    public void setCurrentContext(Object currentContext, Integer screenTypeId, Integer screenId)
    {
        // A context of any other type leaves _clientPartyRoleId unchanged.
        if (currentContext instanceof Survey)
        {
            Survey currentSurvey = (Survey) currentContext;
            this._clientPartyRoleId = currentSurvey.getClientPartyRoleId();
        }
        else if (currentContext instanceof ProductScopeLineElement)
        {
            ProductScopeLineElement line = (ProductScopeLineElement) currentContext;
            // The line's owner entity is treated as its ProductScope, which supplies the client.
            ProductScope scope = (ProductScope) line.getOwnerEntity();

            this._clientPartyRoleId = scope.getClientPartyRoleId();
        }
        else if (currentContext instanceof Collection)
        {
            Iterator<EntityElement> iterator = ((Collection<EntityElement>) currentContext).iterator();
            // Cleared first so the loop stops at the first element that yields a non-null client.
            // For example, [other, Survey with client 12, Survey with client 30] ends with 12, and
            // the third element is never visited.
            this._clientPartyRoleId = null;
            while (iterator.hasNext() && this._clientPartyRoleId == null)
            {
                this.setCurrentContext(iterator.next(), screenTypeId, screenId);
            }
        }
    }

    protected IDbConnector getDbConnector()
            throws Exception
    {
        if (this._connector == null)
        {
            this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        }

        return this._connector;
    }

    protected Object getResult()
            throws Exception
    {
        // Quantity_Type must hold a BigDecimal, and its integer part selects the query: 2 picks
        // the sum repository, 3 the percent repository.
        IExpressionElement quantityTypeOperand = Parameter_Map.get(Operands.Quantity_Type);
        BigDecimal quantityType = (BigDecimal) quantityTypeOperand.getElementValue().getValue();

        RepositoryIdentity repositoryIdentity = null;

        switch (quantityType.intValue())
        {
            case QuantityType.Quantity:
                repositoryIdentity = new RepositoryIdentity(Repository.FormulaDocAvailabilitySumRepository.getValue());
                break;
            case QuantityType.Percent:
                repositoryIdentity = new RepositoryIdentity(Repository.FormulaDocAvailabilityPercentRepository.getValue());
                break;
            default:
                // An unsupported quantity type yields a null result and no database access.
                return null;
        }

        RepositoryQuery query = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
                .getQueryInfo(repositoryIdentity.getId());

        DbExecuteSingleQuery dbQuery = query.asSingleQuery();

        // prepareQuery rewrites the list placeholders in the template and attaches all parameters
        // before execution.
        this.prepareQuery(dbQuery);

        // executeScalar returns the query's single value, which evaluate wraps as the operand
        // value.
        return this.getDbConnector().executeScalar(dbQuery);
    }

    void fillArray()
            throws Exception
    {
        // Every entry is refreshed from this operator's operands, so no value from an earlier
        // evaluation survives.
        Parameter_Map.put(Operands.Quantity_Type, this.getOperandValue(Operands.Quantity_Type));
        Parameter_Map.put(Operands.Filtr, this.getOperandValue(Operands.Filtr));
        Parameter_Map.put(Operands.Product_Scope_Type, this.getOperandValue(Operands.Product_Scope_Type));
        Parameter_Map.put(Operands.Attribute, this.getOperandValue(Operands.Attribute));
        Parameter_Map.put(Operands.Attribute_Value, this.getOperandValue(Operands.Attribute_Value));
        Parameter_Map.put(Operands.Product, this.getOperandValue(Operands.Product));
        Parameter_Map.put(Operands.Document_Type, this.getOperandValue(Operands.Document_Type));
        // Reset to null here; only DocumentAvailability2Operator fills it afterwards, and
        // prepareQuery binds 0 for the null case.
        Parameter_Map.put(Operands.Calculation_Level, null);
    }

    private Integer getUserId()
    {
        return ApplicationContext.getInstance().getApplicationInfo().getUserId();
    }

    private void prepareQuery(DbExecuteSingleQuery query)
            throws Exception
    {
        IExpressionElement documentTypeOperand = Parameter_Map.get(Operands.Document_Type);
        IExpressionElement filterOperand = Parameter_Map.get(Operands.Filtr);
        IExpressionElement productScopeTypeOperand = Parameter_Map.get(Operands.Product_Scope_Type);
        IExpressionElement productOperand = Parameter_Map.get(Operands.Product);

        IExpressionElement attributeOperand = Parameter_Map.get(Operands.Attribute);
        IExpressionElement attributeValueOperand = Parameter_Map.get(Operands.Attribute_Value);
        IExpressionElement calculationLevelOperand = Parameter_Map.get(Operands.Calculation_Level);

        // Numeric operands arrive as BigDecimal and the two list operands as String. A null
        // numeric value is bound below as a null Integer parameter.
        BigDecimal documentDefinitionId = (BigDecimal) documentTypeOperand.getElementValue().getValue();
        BigDecimal filter = (BigDecimal) filterOperand.getElementValue().getValue();
        BigDecimal productScopeTypeId = (BigDecimal) productScopeTypeOperand.getElementValue().getValue();
        String product = (String) productOperand.getElementValue().getValue();
        BigDecimal attributeId = (BigDecimal) attributeOperand.getElementValue().getValue();
        String attributeValues = (String) attributeValueOperand.getElementValue().getValue();
        BigDecimal calculationLevel = null;
        // A missing entry and an entry holding null both lead to @calculationLevel 0.
        if (calculationLevelOperand != null)
        {
            calculationLevel = (BigDecimal) calculationLevelOperand.getElementValue().getValue();
        }

        List<DbParameterSingleValue> parameters = new ArrayList<DbParameterSingleValue>();

        DbParameterSingleValue documentDefinitionParam = new DbParameterSingleValue("@documentDefinitionId",
                DbType.Integer, documentDefinitionId == null ? null : documentDefinitionId.intValue());
        parameters.add(documentDefinitionParam);

        DbParameterSingleValue filterParam = new DbParameterSingleValue("@filterTypeId", DbType.Integer,
                filter == null ? null : filter.intValue());
        parameters.add(filterParam);

        DbParameterSingleValue productScopeTypeParam = new DbParameterSingleValue("@productScopeTypeId",
                DbType.Integer, productScopeTypeId == null ? null : productScopeTypeId.intValue());
        parameters.add(productScopeTypeParam);

        // The @productIds placeholder in the SQL text is replaced by generated parameter names, so
        // each id is bound separately. For example, "4,9" becomes "@productIds_0, @productIds_1".
        query.setQueryTemplate(query.getQueryTemplate().replace("@productIds",
                this.bindIdList("@productIds", product, parameters)));

        DbParameterSingleValue attributeParam = new DbParameterSingleValue("@attributeId", DbType.Integer,
                attributeId == null ? null : attributeId.intValue());
        parameters.add(attributeParam);

        query.setQueryTemplate(query.getQueryTemplate().replace("@attributeValues",
                this.bindIdList("@attributeValues", attributeValues, parameters)));

        // This may be null if no context supplied a client.
        DbParameterSingleValue clientPartyRoleParam = new DbParameterSingleValue("@clientPartyRoleId", DbType.Integer, this._clientPartyRoleId);
        parameters.add(clientPartyRoleParam);

        // The current date is taken at preparation time.
        DbParameterSingleValue currentDateParam = new DbParameterSingleValue("@currentDate", DbType.DateTime, new Date());
        parameters.add(currentDateParam);

        DbParameterSingleValue userParam = new DbParameterSingleValue("@userId", DbType.Integer, this.getUserId());
        parameters.add(userParam);

        DbParameterSingleValue calculationLevelParam = new DbParameterSingleValue("@calculationLevel", DbType.Integer, calculationLevel == null ? 0 : calculationLevel.intValue());
        parameters.add(calculationLevelParam);

        // All parameters, including the generated list ones, are attached in one call after both
        // template rewrites.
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
                // The index advances only for kept entries, so names stay consecutive even when
                // blanks are skipped.
                String parameterName = name + "_" + index++;
                if (names.length() > 0)
                {
                    names.append(", ");
                }
                names.append(parameterName);
                // A non-numeric entry makes Integer.valueOf throw NumberFormatException, which
                // aborts the evaluation.
                parameters.add(new DbParameterSingleValue(parameterName, DbType.Integer, Integer.valueOf(trimmed)));
            }
        }

        return names.length() == 0 ? "0" : names.toString();
    }
}
