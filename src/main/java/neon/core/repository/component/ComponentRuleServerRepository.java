/*
 * Loads the server-side component rules of one container, grouped by ComponentId. load binds the
 * container id to the RepositoryComponentRuleServerLoad query and builds a table of column
 * ordinals once with createIndexTable. It then turns each row into a ComponentRuleServer with
 * createRule and appends it to its component's list. A LinkedHashMap keeps components in the order
 * their first rule arrives, and each list keeps its rules in row order, so whatever order the
 * query returns is preserved.
 */
package neon.core.repository.component;

import zallatia.common.ComponentRuleServer;
import zallatia.common.component.RuleActionType;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentRuleServerRepository implements ILoadRepository<Map<Integer, List<ComponentRuleServer>>>  {    
    
    @Override
    public Map<Integer, List<ComponentRuleServer>> load(ILoadRepositoryParameter parameter) throws Exception 
    {
        // A null parameter is not checked here and leads to a NullPointerException at
        // getContainerId below.
        ComponentRuleServerRepositoryParameter repositoryParameter = (ComponentRuleServerRepositoryParameter)parameter;
        
        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RepositoryComponentRuleServerLoad.getValue());
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        IDataReader reader = dbConnector.executeReader(dbQuery);
        Map<Integer, List<ComponentRuleServer>> result = new LinkedHashMap<>();        
                
        // The finally block closes the reader even when reading or building a rule throws, and the
        // exception still propagates to the caller.
        try
        {
        int[] idx = createIndexTable(reader);
        
        while(reader.read())
        {             
            ComponentRuleServer rule = createRule(reader, idx);   
            // Example: rules read for components 3, 8, 3 give {3: [first, third], 8: [second]},
            // with key 3 iterated before 8.
            List<ComponentRuleServer> rules = result.get(rule.getComponentId());
            if(rules == null)
            {
                rules = new ArrayList<>();
                result.put(rule.getComponentId(), rules);
            }
            rules.add(rule);
        }
        }
        finally
        {
            reader.close();
        }
        
        return result;
    }
    
    private int[] createIndexTable(IDataReader reader)
    {
       // The position of each ordinal in this array is the index createRule reads it from. Adding,
       // removing or reordering a column here must be matched there.
       int[] result = new int[]{reader.getOrdinal("ComponentRuleServerId"),
                                reader.getOrdinal("ContainerId"),
                                reader.getOrdinal("ComponentId"),
                                reader.getOrdinal("ComponentPresentationTypeLayoutPositionId"),
                                reader.getOrdinal("RuleActionTypeId"),
                                reader.getOrdinal("ComponentCollectingDataId"),
                                reader.getOrdinal("PreviousId"),
                                reader.getOrdinal("OriginalId"),
                                reader.getOrdinal("Name"),
                                reader.getOrdinal("RepositoryId"),
                                reader.getOrdinal("UserMessage"),
                                reader.getOrdinal("LayoutComponentPresentationTypeId"),
                                }; 
       return result;
    }
    
    private ComponentRuleServer createRule(IDataReader reader, int[] idx)
    {
        Integer componentRuleServerId = reader.getInt32(idx[0]);
        Integer containerId = reader.getInt32(idx[1]);
        Integer componentId = reader.getInt32(idx[2]);
        // Columns read with getNInt32 or getNString may be null and are passed on unchanged. Those
        // read with getInt32 are required values boxed into Integer.
        Integer componentPresentationTypeLayoutPositionId = reader.getNInt32(idx[3]);
        Integer ruleActionTypeId = reader.getInt32(idx[4]);              
        // The numeric RuleActionTypeId is mapped to its RuleActionType value before the rule is
        // constructed.
        RuleActionType ruleActionType = RuleActionType.getType(ruleActionTypeId);
        Integer componentCollectingDataId = reader.getNInt32(idx[5]);
        Integer previousId = reader.getNInt32(idx[6]);
        Integer originalId = reader.getNInt32(idx[7]);
        String name = reader.getNString(idx[8]);
        Integer repositoryId = reader.getInt32(idx[9]);        
        String userMessage = reader.getNString(idx[10]);
        Integer layoutComponentPresentationTypeId = reader.getNInt32(idx[11]);
        
        // The argument order follows the index table. Swapping two Integer arguments would still
        // compile but would put the values into the wrong fields.
        ComponentRuleServer result = new ComponentRuleServer(componentRuleServerId, 
                                                             containerId, 
                                                             componentId, 
                                                             componentPresentationTypeLayoutPositionId, 
                                                             ruleActionType, 
                                                             componentCollectingDataId, 
                                                             previousId, 
                                                             originalId, 
                                                             name, 
                                                             repositoryId, 
                                                             userMessage, 
                                                             layoutComponentPresentationTypeId);
        return result;
    }
    
}
