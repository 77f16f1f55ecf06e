/*
 * Loads the budget dimension element definitions that belong to a budget type and to its budget
 * use definition. findElementsForType binds both ids taken from the BudgetType and runs one joined
 * query. It resolves the column ordinals once through createIndexTable, then builds one
 * BudgetDimensionElementDefinition per row in createEntity, closing the reader in a finally block.
 * The connector comes from the shared DataBaseManager when the repository is constructed and is
 * reused for every call.
 */
package mobile.touch.repository.budget;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;

public class BudgetDimensionElementRepository
{
    private IDbConnector _connector;

    /**
     * The inner joins keep only element definitions that have a dimension definition of the budget
     * type, a link to the given budget use definition and an element type row. An element linked
     * several times to the same use definition appears once per link.
     */
    private static final String SelectQuery = 
    		"select " + 
        	"	bded.BudgetDimensionDefinitionId, " + 
            "	bded.BudgetDimensionElementDefinitionId, " + 
            "	bded.BudgetDimensionElementTypeId, " + 
            "	bded.CommonPlanForAllElements, " + 
            "	bded.EntityElementId, " + 
            "	bded.FeatureEntityElementId, " + 
            "	bded.FeatureEntityId, " + 
            "	bdd.BudgetDimensionTypeId, " + 
            "	bdd.IsCascade, " + 
            "	bdet.Name " +
            "from " + 
            "	dbo_BudgetDimensionElementDefinition bded " + 
            "	inner join dbo_BudgetDimensionDefinition bdd on bdd.BudgetDimensionDefinitionId = bded.BudgetDimensionDefinitionId " + 
            "	inner join dbo_BudgetUseElementDefinition bued on bued.BudgetDimensionElementDefinitionId = bded.BudgetDimensionElementDefinitionId " + 
            "	inner join dbo_BudgetDimensionElementType bdet on bdet.BudgetDimensionElementTypeId = bded.BudgetDimensionElementTypeId " +
            "where " + 
            "	bdd.BudgetTypeId = @BudgetTypeId " + 
            "	and bued.BudgetUseDefinitionId = @BudgetUseDefinitionId";
    
    public BudgetDimensionElementRepository()
        throws Exception
    {
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    public List<BudgetDimensionElementDefinition> findElementsForType(BudgetType budgetType)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        // budgetType must not be null, because both of its ids are read before the query is built.
        Integer budgetTypeId = budgetType.getBudgetTypeId();
        Integer budgetUseDefinitionId = budgetType.getBudgetUseDefinitionId();
        
        DbParameterSingleValue budgetTypeIdParam = new DbParameterSingleValue("@BudgetTypeId", DbType.Integer, budgetTypeId);
        parameterList.add(budgetTypeIdParam);
        DbParameterSingleValue budgetUseDefinitionIdParam = new DbParameterSingleValue("@BudgetUseDefinitionId", 
        		DbType.Integer, budgetUseDefinitionId);
        parameterList.add(budgetUseDefinitionIdParam);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        // The try begins right after the reader opens, so the finally block closes it whether the
        // rows are read fully or a conversion throws part way through.
        try
        {
        
        List<BudgetDimensionElementDefinition> result = new ArrayList<BudgetDimensionElementDefinition>();
        // Ordinals are looked up once per query, not once per row.
        int[] indexTable = createIndexTable(reader); 
        
        while (reader.nextResult())
        {
        	BudgetDimensionElementDefinition entity = createEntity(reader, indexTable);
            result.add(entity);
        }

        return result;
        }
        finally
        {
            reader.close();
        }
    }
    
    /**
     * Maps the current row using the positions from createIndexTable, so entry i of indexTable
     * must keep matching the i-th column name listed there. The two type ids are turned into
     * BudgetDimensionElementType and BudgetDimensionType through their getType lookups. isTotal is
     * taken from the element type rather than from a column.
     */
    private BudgetDimensionElementDefinition createEntity(IDataReader reader, int[] indexTable)
    {
    	Integer budgetDimensionDefinitionId = reader.getInt32(indexTable[0]);
    	Integer budgetDimensionElementDefinitionId = reader.getInt32(indexTable[1]);
    	Integer budgetDimensionElementTypeId = reader.getInt32(indexTable[2]);
    	Boolean commonPlanForAllElements = reader.getBoolean(indexTable[3]);
    	Integer entityElementId = reader.getNInt32(indexTable[4]);
    	Integer featureEntityElementId = reader.getNInt32(indexTable[5]);
    	Integer featureEntityId = reader.getNInt32(indexTable[6]);
    	Integer budgetDimensionTypeId = reader.getInt32(indexTable[7]);
    	Boolean isCascade = reader.getBoolean(indexTable[8]);
    	
    	String budgetDimensionElementTypeName = reader.getString(indexTable[9]);
    	
    	BudgetDimensionElementType budgetDimensionElementType = BudgetDimensionElementType.getType(budgetDimensionElementTypeId);
     
    	boolean isTotal = budgetDimensionElementType.isTotal();
    	
    	BudgetDimensionElementDefinition result = new BudgetDimensionElementDefinition();
    	result.setBudgetDimensionDefinitionId(budgetDimensionDefinitionId);
    	result.setBudgetDimensionElementDefinitionId(budgetDimensionElementDefinitionId);
    	result.setBudgetDimensionElementType(budgetDimensionElementType);
    	result.setCommonPlanForAllElements(commonPlanForAllElements);
    	result.setEntityElementId(entityElementId);
    	result.setFeatureEntityElementId(featureEntityElementId);
    	result.setFeatureEntityId(featureEntityId);
    	result.setBudgetDimensionElementTypeName(budgetDimensionElementTypeName);
    	
    	BudgetDimensionType budgetDimensionType = BudgetDimensionType.getType(budgetDimensionTypeId);
    	result.setBudgetDimensionType(budgetDimensionType);
    	result.setIsCascade(isCascade);
    	result.setIsTotal(isTotal);
    	
    	return result;
    }
    
	/**
	 * Order matters because createEntity reads by position: for example, index 7 is
	 * BudgetDimensionTypeId and index 9 is the element type Name. A new column is appended here
	 * and read at the new index there.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = 
        	{ 
				reader.getOrdinal("BudgetDimensionDefinitionId"),
				reader.getOrdinal("BudgetDimensionElementDefinitionId"),
				reader.getOrdinal("BudgetDimensionElementTypeId"),
				reader.getOrdinal("CommonPlanForAllElements"),
				reader.getOrdinal("EntityElementId"),
				reader.getOrdinal("FeatureEntityElementId"),
				reader.getOrdinal("FeatureEntityId"),
				reader.getOrdinal("BudgetDimensionTypeId"),
				reader.getOrdinal("IsCascade"),
				reader.getOrdinal("Name")
			};
		
		return result;
	}

}
