/*
 * Rebuilds two SQLite tables that hold, for each product and each product catalog entry, one group
 * of columns per attribute assigned to that entity type. For each table, generateAdditionalTables
 * drops it, reads the assigned attributes, creates matching columns and runs one grouped query per
 * attribute. The query results are merged into value lists keyed by primary key, and one row is
 * inserted per key. Both tables are built inside a single transaction. checkAdditionalTableExist
 * tells whether both tables are present. The connector is fetched in the constructor; _context is
 * set only so that an SQLException can restart the application.
 */
package neon.core.synchronize;

import android.content.Context;
import android.database.SQLException;
import android.util.SparseBooleanArray;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.TableInfo;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import neon.core.DynamicColumnsManager;
import neon.core.service.RestartApplicationService;

public class DBTableManager 
{
	/**
	 * Passed as the first argument to every DynamicColumnsManager column-name mapping used here.
	 */
	private static final int AttributeTypeId = 15;
	private static final int ProductCatalogEntryTypeId = 84;
	/**
	 * The two *TypeEntityTypeId values filter attribute assignments, while ProductEntityTypeId and
	 * ProductCatalogEntryTypeId filter attribute values by EntityId.
	 */
	private static final int ProductCatalogEntityTypeId = 80;
	private static final int ProductEntityTypeId = 82;
	private static final int ProductTypeEntityTypeId = 75;
	public static final String SelectAssignementedAttributesQuery =	"SELECT DISTINCT atra.AttributeId as AttributeId," +
																	"case when atr.AttributeValueTypeId in (5,6) then 1 else 0 end as AddColumnWithEntryId " +
																	"FROM dbo_AttributeAssignment atra join dbo_Attribute atr ON atra.AttributeId = atr.AttributeId " +
																	"where EntityId = @EntityId";
	private IDbConnector _database;
	private Context _context;
	
	public DBTableManager() 
	{
		try 
		{
			// If the lookup throws, the exception goes to the shared handler and _database stays
			// unset.
			_database = DataBaseManager.getInstance().getDbManager().getDbConnector();
		} 
		catch (Exception e) 
		{
			ExceptionHandler.handleException(e);
		}
	}

	public boolean checkAdditionalTableExist()throws LibraryException
	{
		TableInfo productCatalogEntyDynamicValue = _database.getTableInfo("dbo_ProductCatalogEntryDynamicValue");
		TableInfo productDynamicValue = _database.getTableInfo("dbo_ProductDynamicValue");
		
		// True only when both table infos are non-null and each has a size above zero.
		return productCatalogEntyDynamicValue != null && productDynamicValue != null &&
				productCatalogEntyDynamicValue.size() > 0 && productDynamicValue.size() > 0;
	}
	
	public void generateAdditionalTables(Context context)
	{
		_context = context;
		
		// Both tables share one transaction. generateTable handles LibraryException and
		// SQLException itself, so the commit is still reached when one table fails with either of
		// them.
		_database.beginTransaction();
		
		generateTable("dbo_ProductDynamicValue", "dbo_Product", "ProductId", ProductTypeEntityTypeId, ProductEntityTypeId);
		generateTable("dbo_ProductCatalogEntryDynamicValue", "dbo_ProductCatalogEntry", "ProductCatalogEntryId", ProductCatalogEntityTypeId, ProductCatalogEntryTypeId);

		_database.commitTransaction();
	}

	/**
	 * Tworzy tabelę z atrybutami dla elementów powiązanych z atrybutami
	 * @param tableName - Nazwa tabeli
	 * @param primaryKey
	 * @param attributeList - Z jakich atrybutów ta tabela
	 * @throws LibraryException
	 */
	private void createTable(String tableName, String primaryKey, SparseBooleanArray attributeList)throws LibraryException
	{
		StringBuilder createTableQuery = new StringBuilder();

		// The primary key is the first column, and every later column starts with a comma.
		// insertData writes VALUES without a column list, so this column order must match the
		// value order built in generateTable.
		createTableQuery.append("CREATE TABLE ").append(tableName).append(" (").append(primaryKey).append(" INTEGER PRIMARY KEY NOT NULL \n");

		//each attribute gets a text value column and an integer color column

		//if value type for attribute assigment is 5 or 6 an additional column with assigned attribute entry ids is added
		for (int i = 0; i < attributeList.size(); i++)
		{
			// SparseBooleanArray keeps its keys in ascending order. This loop and the merge loop
			// in generateTable therefore visit attributes in the same order. Example: attributes 3
			// (flag false) and 9 (flag true) give the key, then two columns for 3, then three
			// columns for 9, six columns in all.
			int attributeId = attributeList.keyAt(i);

			createTableQuery.append(",").append(DynamicColumnsManager.getDynamicColumnMapping(AttributeTypeId, attributeId)).append(" TEXT \n");
			createTableQuery.append(",").append(DynamicColumnsManager.getDynamicColumnColorMapping(AttributeTypeId, attributeId)).append(" INTEGER \n");

			if (attributeList.get(attributeId))
			{
				createTableQuery.append(",").append(DynamicColumnsManager.getDynamicColumnIdMapping(AttributeTypeId, attributeId)).append(" TEXT \n");
			}
		}

		createTableQuery.append(" )");

		_database.executeNonQuery(createTableQuery.toString());
	}
	
	private void dropTableIfExists(String tableName)throws LibraryException
	{
		_database.executeNonQuery("drop table if exists " + tableName);
	}

	private void generateTable(String tableName, String fromTable, String primaryKey, int attributeAssignmentEntityId, int entityId) 
    {
    	try
		{
    		// Dropping first makes each run rebuild the table to match the current attribute
    		// assignments.
    		dropTableIfExists(tableName);
    		
    		SparseBooleanArray attributeIdList = getAttributeList(attributeAssignmentEntityId);

    		createTable(tableName, primaryKey, attributeIdList);
    		
            // Maps each source primary key to a flat list of values, two or three per attribute,
            // added in attribute order.
            HashMap<Integer, ArrayList<Object>> list = new HashMap<Integer, ArrayList<Object>>();
            
            for(int i = 0; i < attributeIdList.size(); i++)
            {
            	mergeAttributeValueForIdList(list, attributeIdList.keyAt(i), entityId, fromTable, primaryKey, attributeIdList.valueAt(i));
            }

            insertData(list, tableName);            
        } 
        catch (LibraryException e)
        {
            ExceptionHandler.handleException(e);
        } 
        catch (SQLException e) 
        {
			// An Android SQLException restarts the application using the context saved by
			// generateAdditionalTables; a LibraryException only goes to the handler.
			RestartApplicationService.doRestart(_context);
        }
    }

	/**
	 * Zwraca wszystkie przypisane do danego EntityType atrybuty ({@link AttributeAssignment}
	 * @param attributeAssignmentEntityId - Identyfikator EntityType z przypisań atrybutów ({@link EntityType})
	 * @return IDataReader - Kolumny: AttributeId (Integer), AddColumnWithEntryId (Boolean)
	 * @throws LibraryException
	 */
	private IDataReader getAttributeIdListReader(int attributeAssignmentEntityId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectAssignementedAttributesQuery);
        query.addSingleParameter("@EntityId", DbType.Integer, attributeAssignmentEntityId);

        return _database.executeReader(query);
    }

	/**
	 * Zwraca wszystkie przypisane do danego EntityType atrybuty ({@link AttributeAssignment}
	 * @param attributeAssignmentEntityId - Identyfikator EntityType z przypisań atrybutów ({@link EntityType})
	 * @return SparseBooleanArray<Integer, Boolean> - id atrybutu, czy dla tego atrybutu mamy wprowadzić dodatkową kolumnę (int, boolean)
	 * @throws LibraryException
	 */
	private SparseBooleanArray getAttributeList(int attributeAssignmentEntityId) throws LibraryException
	{
		SparseBooleanArray attributeIdList = new SparseBooleanArray();
		
		IDataReader reader = getAttributeIdListReader(attributeAssignmentEntityId);

		int attributeIdOrdinal = reader.getOrdinal("AttributeId");
		int addColumnWithEntryIdOrdinal = reader.getOrdinal("AddColumnWithEntryId");

        // nextResult moves to the next row here. The reader is closed only when the loop finishes
        // normally.
        while (reader.nextResult())
        {
        	Integer attributeId = reader.getInt32(attributeIdOrdinal);
        	// Reads the 0/1 result of the case expression in SelectAssignementedAttributesQuery.
        	boolean addColumnWithEntryId = reader.getBoolean(addColumnWithEntryIdOrdinal);
        	
        	attributeIdList.append(attributeId, addColumnWithEntryId);
        }
        
        reader.close();
        
        return attributeIdList;
	}	
	
	/**
	 * Builds one query over the source table, aliased prd, grouped by its primary key. Because
	 * every join is a left join, each source row gives exactly one result row even when it has no
	 * value. The columns are the key, the value and the color, plus the entry ids when requested.
	 * Every alias ends with the attribute's column mapping so it stays unique.
	 */
	private IDataReader getAttributeValueListReader(Integer attributeId, Integer entityId, String sourceTable, String primaryKey, boolean addColumnWithEntryId)throws LibraryException
	{		
	       StringBuilder valueBuilder = new StringBuilder();
	       StringBuilder joinBuilder = new StringBuilder();
	       
	       String columnMapping = DynamicColumnsManager.getDynamicColumnMapping(AttributeTypeId, attributeId);
	       
	       // Types other than 5 and 6 take the stored Value. Types 5 and 6 join the names of all
	       // matching entries with '||'.
	       valueBuilder.append("case when ")
	       			   .append("atrb_").append(columnMapping).append(".AttributeValueTypeId not in (5,6) then ")
	       			   .append("atrvbiz_").append(columnMapping).append(".Value else")
	       		 	   .append(" group_concat(atre_").append(columnMapping).append(".Name, '||') end, \n");
	       // The color comes from the attribute entry and falls back to the threshold color when
	       // the entry has none.
	       valueBuilder.append("ifnull(atre_").append(columnMapping).append(".ColorRGB, ")
	       				   .append("th_").append(columnMapping).append(".ColorRGB) \n");
	       		
	       if(addColumnWithEntryId)
	       {
	    	   valueBuilder.append(", group_concat(atrvbiz_").append(columnMapping).append(".AttributeEntryId, '||') \n");
	       }
	       
	       joinBuilder.append("left join dbo_Attribute atrb_").append(columnMapping)
	       				.append(" on atrb_").append(columnMapping).append(".AttributeId = ").append(attributeId).append(" \n");
	       
	       // Limits values to this entity type, this attribute and the current source row.
	       joinBuilder.append("left join dbo_AttributeValue atrvbiz_").append(columnMapping)
	       				.append(" on atrvbiz_").append(columnMapping).append(".EntityId = ").append(entityId)
	       				.append(" and atrvbiz_").append(columnMapping).append(".AttributeId = ").append(attributeId)
	       				.append(" and atrvbiz_").append(columnMapping).append(".EntityElementId = prd.").append(primaryKey)
	       				.append(" \n");
	       
	       joinBuilder.append("left join dbo_AttributeEntry atre_").append(columnMapping).append(" on atre_").append(columnMapping)
	       				.append(".AttributeEntryId = atrvbiz_").append(columnMapping).append(".AttributeEntryId" ).append(" \n");
	       
	       joinBuilder.append("left join dbo_Threshold th_").append(columnMapping)
	       				.append(" on th_").append(columnMapping).append(".ThresholdId = atrvbiz_").append(columnMapping).append(".ThresholdId" ).append(" \n");
	       
	       StringBuilder query = new StringBuilder();
	       query.append("select prd.").append(primaryKey).append(",\n");
	       query.append(valueBuilder.toString()).append("\n");
	       query.append("from ").append(sourceTable).append(" prd \n");
	       query.append(joinBuilder.toString()).append("\n");
	       query.append("group by prd.").append(primaryKey);
	       
		   return _database.executeReader(query.toString());
    }

    private void insertData(HashMap<Integer, ArrayList<Object>> data, String targetTablename) throws LibraryException
    {
        // Writes one INSERT per primary key. HashMap order is unspecified, so rows go in in no
        // particular order. Example: key 12 with values "Red" and null gives values
        // (12,'Red',NULL).
        for(Map.Entry<Integer, ArrayList<Object>> entry : data.entrySet())
        {
            StringBuilder insertQuery = new StringBuilder();
            insertQuery.append("insert into ").append(targetTablename);
            insertQuery.append(" values (").append(entry.getKey());

            ArrayList<Object> attributeValueInfo = entry.getValue();
            for(Object item : attributeValueInfo)
            {
            	insertQuery.append(",");
            	if(item != null)
            	{
            		// Single quotes are doubled because each value is wrapped in them. Example:
            		// O'Neil becomes 'O''Neil'.
            		String value = String.valueOf(item).replace("'", "''");
            		
               		insertQuery.append("'");
               		insertQuery.append(value);
               		insertQuery.append("'");
            	}
            	else
            		insertQuery.append("NULL");
            }

            insertQuery.append(")");

            _database.executeNonQuery(insertQuery.toString());
        }
    }
    
    /**
     * Dopisuje do destList wartości odpwiednie dla przekazywanego atrybutu
     */
    private void mergeAttributeValueForIdList(HashMap<Integer, ArrayList<Object>> destList, Integer attributeId, Integer entityId, String sourceTable, String primaryKey, boolean addColumnWithEntryId) throws LibraryException
    {
    	// The value query returns a row for every source row, so each key's list grows by the same
    	// two or three values for every attribute. This keeps positions aligned with the columns
    	// created in createTable.
    	IDataReader reader = getAttributeValueListReader(attributeId, entityId, sourceTable, primaryKey, addColumnWithEntryId);
    	
    	while(reader.nextResult())
        {
        	int primaryKeyId = reader.getInt32(0);
        	
            // The first attribute creates the list for a key; later attributes append to it.
            ArrayList<Object> attributeValueInfo = destList.get(primaryKeyId);
            
            if(attributeValueInfo == null)
            {
            	attributeValueInfo = new ArrayList<Object>();
            	destList.put(primaryKeyId, attributeValueInfo);
            }
            
            int firstAttrbiuteIndex = 1; //skipping 0 index, that is primaryKey
            // Exclusive end: with the entry-id column it is 1 + 3 = 4, so indexes 1, 2 and 3 are
            // read; without it, indexes 1 and 2.
            int lastAttrbiuteIndex = firstAttrbiuteIndex + (addColumnWithEntryId ? 3 : 2);
            
            for(int i = firstAttrbiuteIndex; i < lastAttrbiuteIndex; i++)
            	attributeValueInfo.add(reader.getValue(i));
        }
    	
    	reader.close();
    }
}
