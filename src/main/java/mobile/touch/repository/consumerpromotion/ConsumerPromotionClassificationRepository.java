/*
 * Reads the classification layout of a consumer promotion type, that is, the group and position
 * under which each attribute entity element is shown. loadConfiguration joins the type to its
 * classification definition, that definition's classifications and their content. It turns the
 * rows into a two-level map from entity id to entity element id to a
 * ConsumerPromotionClassificationContentInfo that holds the group name, group sequence and content
 * sequence. The database connector comes from the DataBaseManager singleton, so the class keeps no
 * state of its own.
 */
package mobile.touch.repository.consumerpromotion;

import android.support.annotation.NonNull;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsumerPromotionClassificationRepository
{
    /**
     * Never returns null: a type with no classification content yields an empty map. The outer map
     * keeps the order in which entity ids first appear in the sorted result, while each inner
     * HashMap has no defined order.
     */
    @NonNull
    public Map<Integer, Map<Integer, ConsumerPromotionClassificationContentInfo>> loadConfiguration(Integer consumerPromotionTypeId)
            throws Exception
    {
        Map<Integer, Map<Integer, ConsumerPromotionClassificationContentInfo>> result = new LinkedHashMap<Integer, Map<Integer, ConsumerPromotionClassificationContentInfo>>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(LoadConfigurationQuery);

        // The type id is bound as an Integer under the name of the placeholder in
        // LoadConfigurationQuery.
        query.addSingleParameter("@ConsumerPromotionTypeId", DbType.Integer, consumerPromotionTypeId);

        DataBaseManager dataBaseManager = DataBaseManager.getInstance();
        DbManager dbManager = dataBaseManager.getDbManager();
        IDbConnector dbConnector = dbManager.getDbConnector();

        IDataReader dataReader = dbConnector.executeReader(query);

        // Ordinals are resolved once before the loop and reused for every row.
        int groupSequenceIdx = dataReader.getOrdinal("GroupSequence");
        int groupNameIdx = dataReader.getOrdinal("GroupName");
        int sequenceIdx = dataReader.getOrdinal("Sequence");
        int entityIdIdx = dataReader.getOrdinal("EntityId");
        int entityElementIdIdx = dataReader.getOrdinal("EntityElementId");

        while (dataReader.nextResult())
        {
            Integer groupSequence = dataReader.getInt32(groupSequenceIdx);
            String groupName = dataReader.getString(groupNameIdx);
            Integer sequence = dataReader.getInt32(sequenceIdx);
            Integer entityId = dataReader.getInt32(entityIdIdx);
            Integer entityElementId = dataReader.getInt32(entityElementIdIdx);

            //check if entities map exists for this entity id
            Map<Integer, ConsumerPromotionClassificationContentInfo> entityMap = result.get(entityId);

            if (entityMap == null)
            {
                //add new entities map for this entity id
                entityMap = new HashMap<Integer, ConsumerPromotionClassificationContentInfo>();
                result.put(entityId, entityMap);
            }

            //check if content exists for this entity and its element
            ConsumerPromotionClassificationContentInfo item = entityMap.get(entityElementId);

            // Only the first row for an entity and element pair is kept. Rows arrive sorted by
            // group sequence and then content sequence, so the kept entry is the earliest one. For
            // example, rows for entity 5, element 7 in groups with sequence 1 and 3 leave the
            // entry with group sequence 1.
            if (item == null)
            {
                ConsumerPromotionClassificationContentInfo newItem = new ConsumerPromotionClassificationContentInfo(
                        groupName, groupSequence, sequence);
                entityMap.put(entityElementId, newItem);
            }
        }

        dataReader.close();

        return result;
    }

    /**
     * The ordering by classification sequence and then content sequence decides both the
     * first-seen order of entity ids and which duplicate pair is kept.
     */
    private static final String LoadConfigurationQuery =
        "select \n" +
        "\tcpc.Sequence as GroupSequence,\n" +
        "\tcpc.Name as GroupName,\n" +
        "\tcpcc.Sequence as Sequence,\t" +
        "cpcc.EntityId,\n" +
        "\tcpcc.EntityElementId\n" +
        "from dbo_ConsumerPromotionType cpt\n" +
        "\tinner join dbo_ConsumerPromotionClassification cpc on cpc.ConsumerPromotionClassificationDefinitionId = cpt.ConsumerPromotionClassificationDefinitionId\n" +
        "\tinner join dbo_ConsumerPromotionClassificationContent cpcc on cpcc.ConsumerPromotionClassificationId = cpc.ConsumerPromotionClassificationId\n" +
        "where\n" +
        "\tcpt.ConsumerPromotionTypeId = @ConsumerPromotionTypeId\n" +
        "order by \n" +
        "\tcpc.Sequence,\n" +
        "\tcpcc.Sequence";

    /**
     * Immutable holder for the position of one entity element in the classification: the group
     * name, the group's sequence and the content sequence.
     */
    public static class ConsumerPromotionClassificationContentInfo
    {
        private final String _groupName;
        private final Integer _groupSequence;
        private final Integer _sequence;

        public ConsumerPromotionClassificationContentInfo(String groupName, Integer groupSequence, Integer sequence)
        {
            _groupName = groupName;
            _groupSequence = groupSequence;
            _sequence = sequence;
        }

        public String getGroupName()
        {
            return _groupName;
        }

        public Integer getGroupSequence()
        {
            return _groupSequence;
        }

        public Integer getSequence()
        {
            return _sequence;
        }

    }
}
