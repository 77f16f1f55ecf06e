/*
 * Filters the rows of a data source by availability rule sets. Each column whose name contains
 * AvailabilityRuleSetId holds a rule set id per row; a row stays only when every rule set it
 * references evaluates true against the context, and the other rows are removed in place. The two
 * public wrappers differ only in the context they pass: the mediator itself, or the component's
 * merged context data when it holds any.
 */
package neon.core.rules;

import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.DataSource;
import zallatia.datasource.IBaseDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RuleApplier
{
    /**
     * Matched anywhere in a column name, so a name such as ParentAvailabilityRuleSetId also
     * counts.
     */
    private static final String AvailabilityRuleSetIdColumnNamePrefix = "AvailabilityRuleSetId";

    public static void ApplyRuleOnDataSource(IBaseDataSource dataSource, ComponentObjectMediator mediator) throws Exception
    {
        ApplyRulesOnDataSource(dataSource, mediator);
    }

    /**
     * The container's context is merged into the component's own context object, or used alone
     * when the component has none; the mediator remains the context when neither holds data or
     * there is no component.
     */
    public static void ApplyRuleOnDataSourceWithContextEntity(IBaseDataSource dataSource, ComponentObjectMediator mediator) throws Exception
    {
        Object contextSource = mediator;
        IComponent component = mediator.getComponent();

        if (component != null)
        {
            EntityData context = component.getComponentContextData();
            EntityData contextData = component.getContainer().getContextData();

            if (context == null) {
                context = contextData;
            } else if (contextData != null) {
                context.merge(contextData);
            }

            if (context != null && context.hasData()) {
                contextSource = context;
            }
        }

        ApplyRulesOnDataSource(dataSource, contextSource);
    }

    /**
     * Throws LibraryException for a null data source; a source with no items is left unchanged.
     */
    public static void ApplyRulesOnDataSource(IBaseDataSource dataSource, Object context) throws Exception
    {
        if (dataSource == null)
        {
            String message = Dictionary.getInstance().translate("e04df96f-fe8f-4b5a-8fbf-59bee6291581", "Źródło danych nie może być nullem.", ContextType.Error);
            throw new LibraryException(message);
        }

        IData items = dataSource.getItems();

        if (items != null)
        {
            DataTable dataTable = items.getData();
            DataColumnCollection columns = dataTable.getColumns();

            List<Integer> columnsWithAvailabilityRuleSetId = new ArrayList<>();

            Iterator<DataColumn> columnIterator = columns.iterator();

            while (columnIterator.hasNext())
            {
                DataColumn item = columnIterator.next();
                String columnName = item.getName();

                if (columnName.contains(AvailabilityRuleSetIdColumnNamePrefix)) {
                    Integer columnIdx = item.getIndex();
                    columnsWithAvailabilityRuleSetId.add(columnIdx);
                }
            }

            if (!columnsWithAvailabilityRuleSetId.isEmpty())
            {
                DataRowCollection rows = dataTable.getRows();
                int index = 0;
                int rowsCount = rows.size();

                // Results are cached by rule set id for this call, so each rule set is evaluated
                // once however many rows reference it; every row shares the same context.
                Map<Integer, Boolean> calculatedRulesSets = new HashMap<>();

                boolean isAnyRowDeleted = false;

                while (index < rowsCount)
                {
                    DataRow row = rows.get(index);
                    // A row with no rule set ids, only null ids, or ids with no RuleSet stays,
                    // because ruleValue starts true.
                    boolean ruleValue = true;

                    Iterator<Integer> ruleSetIdColumnIterator = columnsWithAvailabilityRuleSetId.iterator();

                    // Stops at the first rule set that evaluates false.
                    while (ruleSetIdColumnIterator.hasNext() && ruleValue)
                    {
                        Integer columnIdx = ruleSetIdColumnIterator.next();
                        Object value = row.getValueAsObject(columnIdx);

                        if (value != null)
                        {
                            // The cell must hold an Integer; any other type fails the cast.
                            int availableRuleSetId = (int) value;

                            if (calculatedRulesSets.containsKey(availableRuleSetId))
                            {
                                ruleValue = calculatedRulesSets.get(availableRuleSetId);
                                continue;
                            }

                            RuleSet ruleSet = RulesManager.getInstance().getRuleSet(availableRuleSetId);

                            if (ruleSet != null) {
                                ruleValue = ruleSet.evaluate(context);
                            }

                            // Unknown rule sets are cached as true as well.
                            calculatedRulesSets.put(availableRuleSetId, ruleValue);
                        }
                    }

                    // After a removal the next row moves into the same index, so the index stays
                    // and the count shrinks: with rows A, B, C and B removed at index 1, C is
                    // checked next at index 1.
                    if (ruleValue == false)
                    {
                        rows.remove(index);
                        --rowsCount;
                        isAnyRowDeleted = true;
                    }
                    else
                    {
                        ++index;
                    }
                }

                // Only DataSource instances are notified, and only when at least one row was
                // removed.
                if (isAnyRowDeleted && dataSource instanceof DataSource)
                {
                    ((DataSource)dataSource).contentChanged();
                }
            }
        }
    }
}
