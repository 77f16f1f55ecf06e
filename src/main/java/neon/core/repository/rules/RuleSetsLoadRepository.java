/*
 * Builds a map from each rule set id to the ids of the rules in that set, using the SQL registered
 * for Repository.RuleSetsLoad in RepositoryQueryInfo. When no query is registered, it returns an
 * empty map without touching the database. Otherwise each row adds one rule id to its set's list,
 * and the reader is closed in finally.
 */
package neon.core.repository.rules;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class RuleSetsLoadRepository implements ILoadRepository<Map<Integer, List<Integer>>>
{
    public Map<Integer, List<Integer>> load(ILoadRepositoryParameter parameter) throws Exception
    {
        Map<Integer, List<Integer>> result = new HashMap<Integer, List<Integer>>();

        RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.RuleSetsLoad.getValue());
        if (repositoryQuery != null)
        {
            DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
            DbManager manager = DataBaseManager.getInstance().getDbManager();
            IDbConnector dbConnector = manager.getDbConnector();
            IDataReader reader = dbConnector.executeReader(query);

            try
            {
                int ruleSetIdIdx = reader.getOrdinal("RuleSetId");
                int ruleIdIdx = reader.getOrdinal("RuleId");

                while (reader.read())
                {
                    int ruleSetId = reader.getInt32(ruleSetIdIdx);
                    int ruleId = reader.getInt32(ruleIdIdx);

                    // Lists are created lazily on the first row of each set. For example, rows (7,
                    // 1), (7, 3), (9, 2) give {7: [1, 3], 9: [2]}. Each list keeps row order, and
                    // a repeated pair is added twice.
                    List<Integer> ruleIds = result.get(ruleSetId);

                    if (ruleIds == null)
                    {
                        ruleIds = new ArrayList<Integer>();
                        result.put(ruleSetId, ruleIds);
                    }

                    ruleIds.add(ruleId);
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
