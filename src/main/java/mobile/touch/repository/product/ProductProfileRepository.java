/*
 * Builds an availability SQL fragment from one product set. It runs a union query over the set's
 * groups and entries and feeds each row to the inherited availability logic. The collected
 * conditions are then spliced into a base query supplied by the caller.
 * findAvailabilityProductSetList keeps that base query in a field, clears the inherited state, and
 * hands rows to createDynamicQuery in order until it returns false. It then calls closeLastType
 * and buildDynamicQuery, reads _dynamicQuery, and clears the state again. checkRecordType accepts
 * only product and product-attribute record types.
 */
package mobile.touch.repository.product;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityGroupElement;
import mobile.touch.repository.AvailabilityBaseRepository;
import mobile.touch.repository.task.AvailabilityType;

public class ProductProfileRepository extends AvailabilityBaseRepository
{
    /**
     * The first branch takes entries whose EntityId is 82 and puts the entry's element id in
     * FeatureValueId, leaving the feature columns null. The second branch takes entries with
     * EntityId 15 and reports them under EntityId 82, with the entry as feature entity and
     * element. Union drops duplicate rows, and ordering by group first keeps each group's rows
     * together for the loop.
     */
    private static final String SelectQuery = 
            "select " +
            "	prdsge.EntityId as EntityId, " +
            "	prdsge.EntityId as EntityElementId, " +
            "	null as FeatureEntityId, " +
            "	null as FeatureEntityElementId, " +
            "	prdsge.EntityElementId as FeatureValueId, " +
            "	prdsg.ProductSetGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	1 as SatisfyConditions, " +
            "	null as ConcernsUser, " +
            "   NULL as Type " +
            "from " +
            "	dbo_ProductSetGroup prdsg " +
            "	left outer join dbo_ProductSetEntry prdsge on prdsg.ProductSetGroupId = prdsge.ProductSetGroupId " +
            "where " +
            "	prdsg.ProductSetId = @ProductSetId and prdsge.EntityId = 82 " +
            "union " +
            "select " +
            "	82 as EntityId, " +
            "	82 as EntityElementId, " +
            "	prdsge.EntityId as FeatureEntityId, " +
            "	prdsge.EntityElementId as FeatureEntityElementId, " +
            "	prdsge.FeatureValueId, " +
            "	prdsg.ProductSetGroupId as ActionDefinitionAvailabilityGroupId, " +
            "	1 as SatisfyConditions, " +
            "	null as ConcernsUser, " +
            "   NULL as Type " +
            "from " +
            "	dbo_ProductSetGroup prdsg " +
            "	left outer join dbo_ProductSetEntry prdsge on prdsg.ProductSetGroupId = prdsge.ProductSetGroupId " +
            "where " +
            "	prdsg.ProductSetId = @ProductSetId and prdsge.EntityId = 15 " +
            "order by ActionDefinitionAvailabilityGroupId, EntityId, EntityElementId, FeatureEntityId, FeatureEntityElementId, FeatureValueId";
    
    /**
     * Set on each call; buildDynamicQuery fills its #join# and #where# markers, and when it is
     * null only the where argument is appended.
     */
    private String _baseQuery = null;
    
    private final IDbConnector _connector;
    
    public ProductProfileRepository()
        throws Exception
    {
        // The base receives null, and the connector below comes from the shared DataBaseManager
        // instance instead.
        super(null);
        
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        _connector = dbManager.getDbConnector();
    }
    
    @Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		return null;
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		return null;
	}
    
    /**
     * Returns the base query with its markers replaced by the conditions collected from
     * productSetId's rows. If the loop reads no rows, the markers receive whatever clearFields
     * leaves in the condition fields.
     */
    public String findAvailabilityProductSetList(Integer productSetId, String baseQuery)
            throws Exception
        {
            _baseQuery = baseQuery;
            
            // Clears inherited state first, so conditions from an earlier call cannot leak into
            // this result.
            clearFields();
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            
            query.addSingleParameter("@ProductSetId", DbType.Integer, productSetId);
    
            query.setQueryTemplate(SelectQuery);
            
            IDataReader reader = _connector.executeReader(query);
            try
            {
            
            AvailabilityGroupElement availibilityElement;
            
            int[] indexTable = createIndexTable(reader);
            boolean processOtherElements = true;
    
            // Stops either when the reader runs out or when createDynamicQuery returns false; any
            // remaining rows are skipped.
            while(processOtherElements == true && reader.nextResult() == true)
            {
                Integer entityId = reader.getInt32(indexTable[0]);
                Integer entityElementId = reader.getInt32(indexTable[1]);
                Integer featureEntityId;
                // Feature columns can be null (the first union branch selects null for them), so
                // they are checked before being read.
                if(reader.isDBNull(indexTable[2]))
                    featureEntityId = null;
                else
                    featureEntityId = reader.getInt32(indexTable[2]);
                Integer featureEntityElementId;
                if(reader.isDBNull(indexTable[3]))
                    featureEntityElementId = null;
                else
                    featureEntityElementId = reader.getInt32(indexTable[3]);
                Integer featureValueId;
                if(reader.isDBNull(indexTable[4]))
                    featureValueId = null;
                else
                    featureValueId = reader.getInt32(indexTable[4]);
                Integer actionDefinitionAvailabilityGroupId = reader.getInt32(indexTable[5]);
                Integer satisfyConditions = reader.getInt32(indexTable[6]);
                Integer concernsUser = reader.getInt32(indexTable[7]);
                // Type is read with the nullable getter because both branches select NULL for it.
                Integer type = reader.getNInt32(indexTable[8]);
    
                availibilityElement = new AvailabilityGroupElement(
                    actionDefinitionAvailabilityGroupId,
                    entityId,
                    entityElementId,
                    featureEntityId,
                    featureEntityElementId,
                    featureValueId,
                    satisfyConditions,
                    concernsUser,
                    type);
                // Each element is added to the inherited condition fields, and the returned flag
                // decides whether reading continues.
                processOtherElements = createDynamicQuery(availibilityElement, false, false);
            }
    
            }
            finally
            {
                // Closed in finally so the reader is released even if building an element throws.
                reader.close();
            }
            
            // Runs only after every row has been handed over, and before buildDynamicQuery reads
            // the collected conditions.
            closeLastType();
            
            // Empty joins and where mean that, when a base query is set, the result is just the
            // filled template.
            buildDynamicQuery("", "", false,true);
            
            // The text is copied out before clearFields, so the returned value survives the reset.
            String result = _dynamicQuery.toString();
            
            clearFields();
            
            return result;
        }
    
    /**
     * Ignores joins, forUser and conditional. String.replace substitutes every marker occurrence:
     * for example, base "A #join# B #where#" with _conditions "J" and _productConditions "W"
     * appends "A J B W", then any non-empty where.
     */
    @Override
	protected void buildDynamicQuery(String joins, String where, boolean forUser, boolean conditional) throws LibraryException
	{
    	if(_baseQuery != null)
    	{
    		String resultQuery = _baseQuery.replace("#join#", _conditions);
    		resultQuery = resultQuery.replace("#where#", _productConditions); 
    		_dynamicQuery.append(resultQuery);		
    	}
    	
    	if(where.isEmpty() == false)
    	{
    		_dynamicQuery.append(where);
    	}
	}
    
    @Override
    protected AvailabilityType checkRecordType(AvailabilityGroupElement availibilityElement) throws Exception
    {
        // Keeps the base type only for AvailabilityProduct and AvailabilityProductAttribute. Any
        // other type calls closeLastType and is returned as AvailabilityUnknown.
        AvailabilityType availabilityType = super.checkRecordType(availibilityElement);
        
        boolean validType = false;
        switch (availabilityType)
        {
			case AvailabilityProduct:
				validType = true;
				break;
				 
			case AvailabilityProductAttribute:
				validType = true;
				break;

			default:
				break;
        }
        
        if(validType == false)
        	closeLastType();
        
        if (validType == false)
            availabilityType = AvailabilityType.AvailabilityUnknown;
        
        return availabilityType;
    }

}
