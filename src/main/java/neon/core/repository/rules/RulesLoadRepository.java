/*
 * Loads rules and their elements into a map keyed by rule id, using the SQL registered for
 * Repository.RulesLoad in RepositoryQueryInfo. If no query is registered, it returns an empty map.
 * The result set is flat: each row repeats its rule's columns next to at most one rule element,
 * and the loop folds rows that share a RuleId into one Rule, adding elements through addElement.
 * The reader is closed in finally, so a failure partway through still closes it and propagates
 * instead of returning a map.
 */
package neon.core.repository.rules;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.rules.Rule;
import neon.core.rules.RuleElement;

public class RulesLoadRepository implements ILoadRepository<Map<Integer, Rule>>
{
    public Map<Integer, Rule> load(ILoadRepositoryParameter parameter) throws Exception
    {
        Map<Integer, Rule> result = new HashMap<Integer, Rule>();

        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RulesLoad.getValue());
        if (repositoryQuery != null)
        {
            DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
            DbManager manager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = manager.getDbConnector();
            IDataReader reader = dbConnector.executeReader(query);

            try
            {
                // All sixteen column ordinals are resolved once before reading and then reused for
                // every row.
                int ruleIdIdx = reader.getOrdinal("RuleId");
                int valueTypeIdIdx = reader.getOrdinal("ValueTypeId");
                int valueEntityIdIdx = reader.getOrdinal("ValueEntityId");
                int valueEntityElementIdIdx = reader.getOrdinal("ValueEntityElementId");
                int transformedExpressionIdx = reader.getOrdinal("TransformedExpression");
                int ruleElementIdIdx = reader.getOrdinal("RuleElementId");
                int ruleElementNameIdx = reader.getOrdinal("RuleElementName");
                int ruleElementTypeIdIdx = reader.getOrdinal("RuleElementTypeId");
                int ruleFunctionIdIdx = reader.getOrdinal("RuleFunctionId");
                int ruleElementValueTypeIdIdx = reader.getOrdinal("RuleElementValueTypeId");
                int connectedEntityIdIdx = reader.getOrdinal("ConnectedEntityId");
                int connectedEntityElementIdIdx = reader.getOrdinal("ConnectedEntityElementId");
                int connectionIsDynaminIdx = reader.getOrdinal("ConnectionIsDynamic");
                int isGlobalIdx = reader.getOrdinal("IsGlobal");
                int dynamicEntityIdIdx = reader.getOrdinal("DynamicEntityId");
                int featureEntityElementIdIdx = reader.getOrdinal("FeatureEntityElementId");

                // Each row carries one rule element; the rule itself is built from the first row of its id.
                while (reader.read())
                {
                    int ruleId = reader.getInt32(ruleIdIdx);
                    Rule rule = result.get(ruleId);

                    if (rule == null)
                    {
                        // The rule-level columns are read only when a RuleId is first seen. On
                        // later rows with the same id they are not read, so values differing there
                        // do not change the rule.
                        int valueTypeId = reader.getInt32(valueTypeIdIdx);
                        Integer valueEntityId = reader.getNInt32(valueEntityIdIdx);
                        Integer valueEntityElementId = reader.getNInt32(valueEntityElementIdIdx);
                        String expression = reader.getNString(transformedExpressionIdx);

                        rule = new Rule(ruleId, valueTypeId, valueEntityId, valueEntityElementId, expression);

                        result.put(ruleId, rule);
                    }

                    // A null RuleElementId means this row adds no element, but the rule is still
                    // created above. For example, rows (5, element 10), (5, element 11), (6, null)
                    // give rule 5 with elements 10 and 11, and rule 6 in the map with no elements
                    // added.
                    Integer ruleElementId = reader.getNInt32(ruleElementIdIdx);

                    if (ruleElementId != null)
                    {
                        // On an element row, the name, type id and value type id use non-null
                        // getters. The function, connected entity, dynamic entity and feature ids
                        // are read as nullable.
                        String ruleElementName = reader.getString(ruleElementNameIdx);
                        int ruleElementTypeId = reader.getInt32(ruleElementTypeIdIdx);
                        Integer ruleFunctionId = reader.getNInt32(ruleFunctionIdIdx);
                        int ruleElementValueTypeId = reader.getInt32(ruleElementValueTypeIdIdx);
                        Integer connectedEntityId = reader.getNInt32(connectedEntityIdIdx);
                        Integer connectedEntityElementId = reader.getNInt32(connectedEntityElementIdIdx);
                        boolean connectionIsDynamic = reader.getBoolean(connectionIsDynaminIdx);
                        boolean isGlobal = reader.getBoolean(isGlobalIdx);
                        Integer dynamicEntityId = reader.getNInt32(dynamicEntityIdIdx);
                        Integer featureEntityElementId = reader.getNInt32(featureEntityElementIdIdx);

                        // The constructor's argument order differs from the read order:
                        // ruleElementName is passed eighth, after connectionIsDynamic.
                        RuleElement item = new RuleElement(ruleElementId, 
                                                           ruleElementTypeId, 
                                                           ruleFunctionId, 
                                                           ruleElementValueTypeId, 
                                                           connectedEntityId, 
                                                           connectedEntityElementId, 
                                                           connectionIsDynamic, 
                                                           ruleElementName, 
                                                           isGlobal, 
                                                           dynamicEntityId, 
                                                           featureEntityElementId);

                        // Elements are added in the order the query returns their rows, and that
                        // is the order in which they reach the rule.
                        rule.addElement(item);
                    }
                }
            }
            finally
            {
                reader.close();
            }
        }

        return result;
    }
}
