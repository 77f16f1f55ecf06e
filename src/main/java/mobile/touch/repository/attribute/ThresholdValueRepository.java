/*
 * Reads threshold values for one entity element within a threshold set and refuses every write.
 * findInfoList runs SelectQuery and returns each threshold of the set with the element's own value
 * and the threshold's default value side by side, either of which may be null. findList runs
 * SelectListQuery and returns (thresholdId, value) pairs, taking the element's value first and
 * falling back to EntityId 604 rows; it can drop pairs whose value is null. Both methods bind
 * their parameters, read the inherited _connector's reader row by row, and close it before
 * returning.
 */
package mobile.touch.repository.attribute;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ThresholdValueRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * One row of findInfoList: value is null when the element has no own row for the threshold,
     * and defaultValue is null when the threshold has no default row.
     */
    public static class ThresholdInfo
    {
        public Integer thresholdId;
        public String thresholdName;
        public BigDecimal value;
        public BigDecimal defaultValue;
    }
        
    /**
     * Two outer joins onto dbo_ThresholdValue are used: thv picks the row for the requested entity
     * and element, and thv1 picks the row stored under EntityId 604 whose EntityElementId equals
     * the threshold id. A threshold of the set that has neither still appears, with two nulls.
     */
    private static final String SelectQuery =
              "select \n"
            + "	th.ThresholdId,\n"
            + "	th.Name as ThresholdName,\n"
            + "	thv.Value as Value,\n"
            + "	thv1.Value as DefaultValue\n"
            + "from\n"
            + "	dbo_Threshold th \n"
            + "	left outer join dbo_ThresholdValue thv  on thv.ThresholdId = th.ThresholdId and thv.EntityId = @entityId and thv.EntityElementId = @entityElementId\n"
            + "	left outer join dbo_ThresholdValue thv1  on thv1.ThresholdId = th.ThresholdId and thv1.EntityId = 604 /* id encji Threshold */ and thv1.EntityElementId = th.ThresholdId\n"
            + "where\n"
            + "	th.ThresholdSetId = @thresholdSetId";
    
    private static final String SelectListQuery =
        "select distinct a.ThresholdId, a.Value\n" +
        "from\n" +
        "(select \n" +
        "t.ThresholdId as ThresholdId, \n" +
        "ifnull(tv.Value, tv2.Value ) as Value\n" +
        "from \n" +
        "dbo_Threshold t \n" +
        "left join dbo_ThresholdValue tv on t.ThresholdId = tv.ThresholdId \n" +
        "				and tv.EntityId = @EntityId \n" +
        "				and tv.EntityElementId = ifnull(@EntityElementId, tv.EntityElementId) \n" +
        "left join dbo_ThresholdValue tv2 on t.ThresholdId = tv2.ThresholdId \n" +
        "				and tv2.EntityId = 604  \n" +
        "where \n" +
        "t.ThresholdSetId = @ThresholdSetId \n" +
        "union all \n" +
        "select \n" +
        "tv.ThresholdId as ThresholdId, \n" +
        "tv.Value as Value \n" +
        "from \n" +
        "dbo_Threshold t \n" +
        "inner join dbo_ThresholdValue tv on t.ThresholdId = tv.ThresholdId \n" +
        "where \n" +
        "t.ThresholdSetId = @ThresholdSetId \n" +
        "and tv.EntityId = 604 \n" + 
        "and not exists (\n" +
        "select null \n" +
        "from \n" +
        "dbo_Threshold t2 \n" +
        "inner join dbo_ThresholdValue tv2 on t2.ThresholdId = tv2.ThresholdId \n" +
        " where \n" +
        "t2.ThresholdSetId = @ThresholdSetId \n" +
        "and tv2.EntityId =  @EntityId \n" +
        "and tv2.EntityElementId = ifnull(@EntityElementId, tv.EntityElementId) \n" +
        ")\n" +
        "order by 2 ) a";
     
    public ThresholdValueRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    /**
     * Returns null for every identity, so reads go through findInfoList or findList.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }
    
    @NonNull
    public List<ThresholdInfo> findInfoList(Integer thresholdSetId, Integer entityId, Integer entityElementId) throws Exception
    {
        List<ThresholdValueRepository.ThresholdInfo> result = new ArrayList<>();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectQuery);
        
        // These names must match the lower-case placeholders of SelectQuery, while findList binds
        // the capitalised ones of SelectListQuery.
        query.addSingleParameter("@entityId", DbType.Integer, entityId);
        query.addSingleParameter("@entityElementId", DbType.Integer, entityElementId);
        query.addSingleParameter("@thresholdSetId", DbType.Integer, thresholdSetId);
        
        IDataReader reader = _connector.executeReader(query);
        
        // Ordinals are resolved once by column alias before the loop, so renaming an alias in
        // SelectQuery means changing the matching name here.
        int thresholdIdOrdinal = reader.getOrdinal("ThresholdId");
        int thresholdNameOrdinal = reader.getOrdinal("ThresholdName");
        int valueOrdinal = reader.getOrdinal("Value");
        int defaultValueOrdinal = reader.getOrdinal("DefaultValue");
        
        // An empty threshold set never enters the loop, and an empty list is returned.
        while(reader.nextResult())
        {
            Integer thresholdId = reader.getInt32(thresholdIdOrdinal);
            String thresholdName = reader.getString(thresholdNameOrdinal);
            // Both values can be null because of the outer joins; findList relies on getNReal
            // yielding null for such a column.
            BigDecimal value = reader.getNReal(valueOrdinal);
            BigDecimal defaultValue = reader.getNReal(defaultValueOrdinal);
            
            ThresholdValueRepository.ThresholdInfo info = new ThresholdValueRepository.ThresholdInfo();
            info.thresholdId = thresholdId;
            info.thresholdName = thresholdName;
            info.value = value;
            info.defaultValue = defaultValue;
            
            result.add(info);
        }
        
        reader.close();
        
        return result;
    }
    
    /**
     * loadNullValue decides whether thresholds that resolve to no value are returned as pairs with
     * a null second element or are skipped.
     */
    public List<Pair<Integer, BigDecimal>> findList(Integer thresholdSetId, Integer entityId, Integer entityElementId, boolean loadNullValue) throws Exception{
        List<Pair<Integer, BigDecimal>> result = new ArrayList<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = new ArrayList<>();
        
        // All three parameters are collected into one list and attached to the query together,
        // instead of being added one by one as in findInfoList.
        DbParameterSingleValue paramEntityId = createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(paramEntityId);
        DbParameterSingleValue paramEntityElementId = createParameter("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(paramEntityElementId);
        DbParameterSingleValue paramThresholdSetId = createParameter("@ThresholdSetId", DbType.Integer, thresholdSetId);
        parameterList.add(paramThresholdSetId);
                      
        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameterList);
        
        IDataReader reader = _connector.executeReader(query);
        // Columns are read by position: 0 is ThresholdId and 1 is Value, matching the outer select
        // of SelectListQuery.
        int thresholdIdIdx = 0;
        int valueIdx = 1;
        
        while (reader.nextResult())
        {
            Integer thresholdId = reader.getInt32(thresholdIdIdx);
            BigDecimal value = reader.getNReal(valueIdx);
            // For example, a threshold with no element value and no EntityId 604 value arrives as
            // (id, null). With loadNullValue false it is dropped, and with true it is returned.
            if(value == null && !loadNullValue){
                continue;
            }
            Pair<Integer, BigDecimal> pair = new Pair<>(thresholdId, value);
            result.add(pair);
        }
        
        reader.close();
        
        return result;
    }
    
    /**
     * Writes are refused. An Unchanged item is returned as it is, New, Changed and Deleted raise
     * one translated LibraryException, and any other state raises a different one.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        switch (item.getState())
        {
            case Unchanged:
            {
                return item;
            }
            case New:
            case Changed:
            case Deleted:
            {
                throw new LibraryException(Dictionary.getInstance()
                        .translate("CD172D92-099B-477C-9B8A-0F855C06FE79", "Encja nie może zostać zmodyfikowana.",
                                ContextType.Error));
            }
            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate("03B9BF54-054F-4178-900F-ACC5C1BC7E34",
                                "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }
}
