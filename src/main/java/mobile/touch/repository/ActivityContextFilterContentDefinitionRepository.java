/*
 * Loads the content definitions of an activity context filter for one party role type, then fills
 * in each one's role definitions and attribute restrictions. findList runs the main query and
 * turns each row into an entity through createEntity. createEntity at once queries the role
 * definitions for that row through the ActivityContextFilterRoleDefinitionRepository this class
 * owns. After all rows are read, one more query collects the attribute restrictions for the whole
 * filter definition, grouped by content definition id, and attaches each group to the matching
 * entity. Column positions are resolved once per reader into an index table, and createEntity
 * depends on its order.
 */
package mobile.touch.repository;

import android.util.SparseArray;

import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.ActivityContextFilterContentDefinition;
import mobile.touch.domain.entity.ActivityContextFilterContentRestrictionDefinition;
import mobile.touch.domain.entity.ActivityContextFilterRoleDefinition;
import mobile.touch.domain.entity.attribute.AttributeValueType;

public class ActivityContextFilterContentDefinitionRepository
{
    /**
     * Selects the rows for one filter definition and one role type, ordered by group number and
     * then sequence, so the returned list keeps that order.
     */
    private static final String SelectListQuery;
    /**
     * Selects the restrictions of every content definition under one filter definition, whatever
     * its role type, for the fixed RestrictionType and RestrictionEntityId values. The join to
     * dbo_Attribute picks up each restricted attribute's value type.
     */
    private static final String SelectAttributeRestrictionCollectionQuery;

    /**
     * Created once per repository and reused for every row's role definition lookup.
     */
    private ActivityContextFilterRoleDefinitionRepository _roleDefinitionRepository;
    
    
    static
    {
    	  StringBuilder sb = new StringBuilder();
          sb.append("select acfcd.ActivityContextFilterContentDefinitionId, acfcd.ActivityContextFilterDefinitionId, ");
          sb.append("acfcd.PartyRoleTypeId, acfcd.GroupNumber, acfcd.PartyRelationshipTypeId, acfcd.Include, acfcd.Sequence ");
          sb.append("from dbo_ActivityContextFilterContentDefinition acfcd ");
          sb.append("where acfcd.ActivityContextFilterDefinitionId = @ActivityContextFilterDefinitionId ");
          sb.append("and acfcd.PartyRoleTypeId = @PartyRoleTypeId ");
          sb.append("order by acfcd.ActivityContextFilterDefinitionId, acfcd.GroupNumber, acfcd.Sequence");
        SelectListQuery = sb.toString();
        
        StringBuilder sb2 = new StringBuilder();
        sb2.append("select acfcrd.ActivityContextFilterContentDefinitionId, acfcrd.RestrictionEntityElementId, ");
        sb2.append("acfcrd.RestrictionValueId, atr.AttributeValueTypeId ");
	    sb2.append("from dbo_ActivityContextFilterContentRestrictionDefinition acfcrd ");
	    sb2.append("inner join dbo_ActivityContextFilterContentDefinition acfcd on ");
	    sb2.append("acfcd.ActivityContextFilterContentDefinitionId = acfcrd.ActivityContextFilterContentDefinitionId ");
	    sb2.append("inner join dbo_Attribute atr on atr.AttributeId = acfcrd.RestrictionEntityElementId ");
	    sb2.append("where acfcrd.RestrictionType = 1 and acfcrd.RestrictionEntityId = 15 ");
	    sb2.append("and acfcd.ActivityContextFilterDefinitionId = @ActivityContextFilterDefinitionId ");
	    sb2.append("order by acfcrd.RestrictionEntityElementId");
        
       SelectAttributeRestrictionCollectionQuery = sb2.toString();
    }
    
    
    public ActivityContextFilterContentDefinitionRepository()
    {
        _roleDefinitionRepository = new ActivityContextFilterRoleDefinitionRepository();
    }
	
	
	public List<ActivityContextFilterContentDefinition> findList(
	      Integer contextFilterContentDefinitionId,
          Integer roleTypeId
		) throws Exception
	{
        List<ActivityContextFilterContentDefinition> result =
                new ArrayList<ActivityContextFilterContentDefinition>();
		
    	// The same connector serves both the main query and the later restriction query.
    	DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        
        if (contextFilterContentDefinitionId != null && roleTypeId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            
            List<DbParameter> parameterList = new ArrayList<DbParameter>();
            DbParameterSingleValue contextFilterDefinitionIdParam = new DbParameterSingleValue(
                "@ActivityContextFilterDefinitionId", DbType.Integer, contextFilterContentDefinitionId);
            parameterList.add(contextFilterDefinitionIdParam);
            DbParameterSingleValue partyRoleTypeIdParam = new DbParameterSingleValue(
                "@PartyRoleTypeId", DbType.Integer, roleTypeId);
            parameterList.add(partyRoleTypeIdParam);

            query.setQueryTemplate(SelectListQuery);
            query.setParameterList(parameterList);
            
            IDataReader reader = connector.executeReader(query);
            try
            {
    		
    		// Ordinals are resolved once before iterating; the array order must match the indexes
    		// read in createEntity.
    		int[] idx = createIndexTable(reader);
    		
    		while (reader.nextResult())
    		{
    			// createEntity runs a role definition query for this row while this reader is
    			// still open.
    			ActivityContextFilterContentDefinition entity = createEntity(reader, idx);
    			result.add(entity);
    		}
    					
            }
            finally
            {
                reader.close();
            }
        }
        
        // Skipping when the list is empty avoids the restriction query for filters with no
        // matching rows, and it also keeps a null id out of that query, because null arguments
        // always leave the list empty.
        if (!result.isEmpty())
        {
            // loading attribute restriction
            SparseArray<List<ActivityContextFilterContentRestrictionDefinition>> restrictions =
                    getAttributeRestrictionCollection(contextFilterContentDefinitionId, connector);
            // The restriction query ignores role type, so groups for content definitions of other
            // role types may come back and simply never match. For example, with restrictions for
            // ids 7 and 9 and a result holding 7, 8 and 9, only 7 and 9 get a collection and 8 is
            // left untouched.
            if (restrictions.size() > 0)
            {
                for (ActivityContextFilterContentDefinition item : result)
                {
                    Integer activityContextFilterContentDefinitionId = item.getActivityContextFilterContentDefinitionId();
                    List<ActivityContextFilterContentRestrictionDefinition> activityContextFilterContentRestrictionDefinitions =
                            restrictions.get(activityContextFilterContentDefinitionId);
                    if (activityContextFilterContentRestrictionDefinitions != null)
                    {
                        item.setAttributeRestrictionCollection(activityContextFilterContentRestrictionDefinitions);
                    }
                }
            }
        }
		
		return result;
	}

    /**
     * Maps the current reader row to an entity through the positions from createIndexTable, then
     * attaches the row's role definitions before returning it.
     */
    private ActivityContextFilterContentDefinition createEntity(IDataReader reader, int[] indexTable)
	        throws Exception
	{
        Integer activityContextFilterContentDefinitionId = reader.getInt32(indexTable[0]);
        Integer activityContextFilterDefinitionId = reader.getInt32(indexTable[1]);
        Integer partyRoleTypeId = reader.getInt32(indexTable[2]);
        Integer groupNumber = reader.getInt32(indexTable[3]);
        Integer partyRelationshipTypeId = reader.getInt32(indexTable[4]);
        Boolean include = reader.getBoolean(indexTable[5]);
        Integer sequence = reader.getInt32(indexTable[6]);

        ActivityContextFilterContentDefinition entity =
			new ActivityContextFilterContentDefinition(activityContextFilterContentDefinitionId,
			activityContextFilterDefinitionId, partyRoleTypeId, groupNumber, partyRelationshipTypeId,
			include, sequence);

        // loading role definitions
        loadRoleDefinitions(entity);

        return entity;
	}
	
	/**
	 * Positions are 0 content definition id, 1 filter definition id, 2 role type, 3 group number,
	 * 4 relationship type, 5 include, 6 sequence. Reordering this array requires changing
	 * createEntity to match.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[] {
            reader.getOrdinal("ActivityContextFilterContentDefinitionId"),
            reader.getOrdinal("ActivityContextFilterDefinitionId"),
            reader.getOrdinal("PartyRoleTypeId"),
            reader.getOrdinal("GroupNumber"),
            reader.getOrdinal("PartyRelationshipTypeId"),
            reader.getOrdinal("Include"),
            reader.getOrdinal("Sequence")
        };
		
		return result;
	}

    /**
     * Builds a map from content definition id to its restriction list for one filter definition.
     * The finally block still closes the reader even though the return happens inside try.
     */
    private SparseArray<List<ActivityContextFilterContentRestrictionDefinition>> getAttributeRestrictionCollection(
            Integer contextFilterContentDefinitionId, IDbConnector connector) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue contextFilterDefinitionIdParam = new DbParameterSingleValue(
                "@ActivityContextFilterDefinitionId", DbType.Integer,
                contextFilterContentDefinitionId);
        parameterList.add(contextFilterDefinitionIdParam);

        query.setQueryTemplate(SelectAttributeRestrictionCollectionQuery);
        query.setParameterList(parameterList);

        IDataReader reader = connector.executeReader(query);
        try
        {

        int activityContextFilterContentDefinitionIdOrdinal = reader.getOrdinal("ActivityContextFilterContentDefinitionId");
        int restrictionEntityElementIdOrdinal = reader.getOrdinal("RestrictionEntityElementId");
        int restrictionValueIdOrdinal = reader.getOrdinal("RestrictionValueId");
        int attributeValueTypeIdOrdinal = reader.getOrdinal("AttributeValueTypeId");

        SparseArray<List<ActivityContextFilterContentRestrictionDefinition>> restrictions =
                new SparseArray<List<ActivityContextFilterContentRestrictionDefinition>>();

        while (reader.nextResult())
        {
            Integer activityContextFilterContentDefinitionId =
                    reader.getInt32(activityContextFilterContentDefinitionIdOrdinal);
            Integer restrictionEntityElementId = reader.getInt32(restrictionEntityElementIdOrdinal);
            Integer restrictionValueId = reader.getInt32(restrictionValueIdOrdinal);
            Integer attributeValueTypeId = reader.getInt32(attributeValueTypeIdOrdinal);

            // The first row for a content definition creates its list, and later rows with the
            // same id add to it. A definition with three restriction rows therefore ends up with
            // one list of three items, in RestrictionEntityElementId order.
            List<ActivityContextFilterContentRestrictionDefinition> restrictionDefinitions =
                    restrictions.get(activityContextFilterContentDefinitionId);
            if (restrictionDefinitions == null)
            {
                restrictionDefinitions = new ArrayList<ActivityContextFilterContentRestrictionDefinition>();
                restrictions.append(activityContextFilterContentDefinitionId, restrictionDefinitions);
            }

            // The raw AttributeValueTypeId is converted through AttributeValueType.getType before
            // the restriction is built.
            ActivityContextFilterContentRestrictionDefinition item =
                    new ActivityContextFilterContentRestrictionDefinition(restrictionEntityElementId,
                            restrictionValueId, AttributeValueType.getType(attributeValueTypeId));
            restrictionDefinitions.add(item);
        }

        return restrictions;
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Each call issues a separate query, so n content definitions cost n role definition queries
     * on top of the main one.
     */
    private void loadRoleDefinitions(ActivityContextFilterContentDefinition entity) throws Exception
    {
        Integer contextFilterContentDefinitionId = entity.getActivityContextFilterContentDefinitionId();
        List<ActivityContextFilterRoleDefinition> roleDefinitionsList =
                _roleDefinitionRepository.findList(contextFilterContentDefinitionId);
        entity.setFilterRoleDefinitionList(roleDefinitionsList);
    }
}
