/*
 * Builds the list data for additional fact instances attached to one selected entity element: each
 * row is one instance, with a text column and a color column for every attribute assigned to the
 * fact definition. getData reads the definition id and the target entity and element from the
 * restriction. findAttributeList then loads up to eight assigned attributes, and createColumns
 * lays out the table. loadAttributeValuesList builds one SQL statement with five columns and a set
 * of joins per attribute, runs it and turns each result row into table values. buildQuery sets the
 * _isSortByName flag that loadAttributeValuesList reads afterwards, so the query must be built
 * before that check.
 */
package mobile.touch.repository.additionalfact;

import android.annotation.SuppressLint;
import android.util.Pair;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile.touch.controls.SortMode;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.repository.GenericDataDbRepository;

public class FactInstanceListRepository extends GenericDataDbRepository
{
	/**
	 * Column template for one attribute, used with #COUNTER# replaced by the attribute's
	 * zero-based index. It yields five columns per attribute in a fixed order (name, value, value
	 * type, sequence, color), and readRowData relies on that order when it steps through the
	 * result by five. For value type 4 a stored 1 maps to the yes text and anything else to the no
	 * text. Type 6 takes the many-from-many value or its org structure variant. Other types fall
	 * through an ifnull chain from the stored value, via the entity-specific names, to the
	 * attribute entry name, ending in an empty string.
	 */
	private static final String BaseColumnsQuery =
	    "atrb#COUNTER#.Name as col_#COUNTER#_name, \n" +
        "case \n" +
        " when atrb#COUNTER#.AttributeValueTypeId = 4 \n" +
        " then  case atrvbiz#COUNTER#.Value \n" +
        " when 1 then '#YES#'\n" +
        " else '#NO#'\n" +
        " end \n" +
        " when atrb#COUNTER#.AttributeValueTypeId = 6 \n" +
        " then ifnull(atvmm#COUNTER#.Value, ifnull(atvmmose#COUNTER#.Value, '')) \n" +
        " else ifnull( atrvbiz#COUNTER#.Value, " +
                    "ifnull(#STATUS_NAME#, " +
                        "ifnull(#PARTY_ROLE_NAME#, " +
                            "ifnull(#TERRITORY_NAME#, " +
                                "ifnull(#ORG_STRUCT_NAME#, " +
                                    "ifnull (#UNIT_NAME#, " +
                                        "ifnull(#PRODUCT_NAME#, " +
                                            "ifnull(atreb#COUNTER#.Name,'')))))))) \n" +
        " end as col_#COUNTER#_value,\n" +
        " atrb#COUNTER#.AttributeValueTypeId as col_#COUNTER#_valueType, \n" +
        "case " +
        "\twhen atrb#COUNTER#.AttributeValueTypeId = 5 \n" +
        "then atreb#COUNTER#.Sequence else null " +
        " end as col_#COUNTER#_Sequence, \n" +
        " #COLOR_RGB# as col_#COUNTER#_ColorRGB ";

    /**
     * Join template per attribute: the attribute row on a literal id, its stored value for this
     * fact instance, the chosen or default attribute entry, and the two many-from-many value
     * tables. All are left outer joins, so an instance with no value for an attribute still yields
     * a row. Every alias carries the counter suffix so several attributes can be joined in one
     * statement, and afi refers to the main query's fact instance alias.
     */
    private static final String BaseJoin =
            "left outer join \n" +
            "dbo_Attribute atrb#COUNTER# on atrb#COUNTER#.AttributeId = #attributeId# \n" +
            "left outer join \n" +
            "dbo_AttributeValue atrvbiz#COUNTER# on \n" +
            "atrvbiz#COUNTER#.AttributeId = atrb#COUNTER#.AttributeId and atrvbiz#COUNTER#.EntityId = #factInstanceEntityId# and atrvbiz#COUNTER#.EntityElementId = afi.AdditionalFactInstanceId \n" +
            "left outer join \n" +
            "dbo_AttributeEntry atreb#COUNTER# on \n" +
            "atreb#COUNTER#.AttributeEntryId = ifnull( atrvbiz#COUNTER#.AttributeEntryId, atrb#COUNTER#.DefaultValueEntryId ) \n" +
            "left outer join \n" +
            "dbo_AttributeValuesVVManyFromMany atvmm#COUNTER# on \n" +
            "atrb#COUNTER#.AttributeId = atvmm#COUNTER#.AttributeId and atvmm#COUNTER#.EntityId = #factInstanceEntityId# and atvmm#COUNTER#.EntityElementId = afi.AdditionalFactInstanceId \n" +
            "left outer join \n" +
            "dbo_AttributeValuesVVManyFromManyOrgStructureEntry atvmmose#COUNTER# on \n" +
            "atrb#COUNTER#.AttributeId = atvmmose#COUNTER#.AttributeId and atvmmose#COUNTER#.EntityElementId = afi.AdditionalFactInstanceId \n";

	/**
	 * Loads at most eight attributes assigned to the fact definition, in assignment sequence, only
	 * where that sequence is set and the value type is in the listed set. SortModeId is returned
	 * only for value type 5, with the assignment's own mode taking precedence over the
	 * attribute's; for every other type it is null, so such attributes never drive ordering.
	 */
	private static final String SelectAssignedAttributesQuery =
			"select atra.AttributeId, \n" +
			"atr.AttributeValueTypeId, \n" +
			"atr.ValuesFromEntityId, \n"+
			"case when atr.AttributeValueTypeId = 5"+
            	" then ifnull(atra.SortModeId, atr.SortModeId) else null end as SortModeId \n"+
			"from dbo_AttributeAssignment atra" +
			" inner join dbo_Attribute atr" +
			" on atr.AttributeId = atra.AttributeId" +
			" where atra.Sequence is not null and atra.EntityId = @EntityId and atra.EntityElementId = @EntityElementId" +
			" and atr.AttributeValueTypeId in (1,2,3,4,5,6,7,12,13) order by atra.Sequence limit 8";
	
	/**
	 * #columns# must be empty or start with a comma because it directly follows the instance id,
	 * and #joins# sits between the from clause and the where clause; the three @ parameters are
	 * bound in loadAttributeValuesList.
	 */
	private static final String SelectValuesQuery =
			"select distinct afi.AdditionalFactInstanceId #columns# from dbo_AdditionalFactInstance afi #joins#" +
			" where afi.AdditionalFactDefinitionId = @AdditionalFactDefinitionId and afi.ConcernsEntityId = @ConcernsEntityId and afi.ConcernsEntityElementId = @ConcernsEntityElementId";
    private static final String ColorRGBColumnsSelectQuery =
        "(select ifnull(th.ColorRGB, atreb.ColorRGB) " +
        "from dbo_Attribute atrb " +
        "left outer join dbo_AttributeValue atrvbiz " +
        "on atrvbiz.AttributeId = atrb.AttributeId and atrvbiz.EntityId = " + EntityType.AdditionalFactInstance.getValue() + " " +
        "left outer join dbo_AttributeEntry atreb " +
        "on atreb.AttributeEntryId = ifnull( atrvbiz.AttributeEntryId, atrb.DefaultValueEntryId ) " +
        "left outer join dbo_Threshold th " +
        "on th.ThresholdId = atrvbiz.ThresholdId " +
        "WHERE atrb.AttributeId = @AttributeId and atrvbiz.EntityElementId = afi.AdditionalFactInstanceId) ";

	/**
	 * The yes/no labels are resolved once, when the class loads, and are pasted into
	 * BaseColumnsQuery inside SQL string quotes.
	 */
	private static final String _noText = Dictionary.getInstance().translate("d095e964-4406-4481-9ef0-b4f7989f5ef6", "Nie", ContextType.UserMessage);
	private static final String _yesText = Dictionary.getInstance().translate("bd6397e6-a4cc-4ca3-9b1c-e4492022e0aa", "Tak", ContextType.UserMessage);
	/**
	 * Set by buildQuery when the first attribute's sort mode is sort by name;
	 * loadAttributeValuesList reads it after running that query to decide on an extra in-memory
	 * sort.
	 */
	private boolean _isSortByName;
	
	public FactInstanceListRepository(RepositoryIdentity repositoryId)
	{
		super(repositoryId);
	}
	
	/**
	 * Delegates with neither a sort nor a filter manager.
	 */
	@Override
	public IData getData(ClientRequestInfo requestInfo, final EntityData restriction) throws Exception
	{
		return this.getData(requestInfo, restriction, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo requestInfo, final EntityData restriction, final SortManager sortManager,
			final FilterManager filterManager) throws Exception
	{
	    DataTable dataTable = new DataTable();
	        
		// The definition id comes from the AdditionalFactDefinition entity data, while the entity
		// and element the instances concern come from the EntityElementSelection entity as
		// TargetEntityId and EntityElementId.
		Entity additionalFactDefinitionEntity = EntityType.AdditionalFactDefinition.getEntity();
		Integer additionalFactDefinitionId = (Integer) restriction.getEntityValueFromDataCollection("AdditionalFactDefinitionId", additionalFactDefinitionEntity);
		
		Entity selectionTarget = EntityType.EntityElementSelection.getEntity();
		Integer entityId = (Integer)restriction.getEntityValueFromDataCollection("TargetEntityId", selectionTarget);
		Integer entityElementId = (Integer)restriction.getEntityValueFromDataCollection("EntityElementId", selectionTarget);

        List<Pair<Integer, Pair<Integer, Integer>>> attributesIdList = this.findAttributeList(additionalFactDefinitionId);

        // Columns are sized from the attribute list before any value is read, and readRowData
        // produces arrays of the same shape, 1 + 2 × attribute count.
        DataColumnCollection columns = createColumns(attributesIdList.size());
        dataTable.loadColumns(columns);

		List<Object[]> valuesList = loadAttributeValuesList(
		    additionalFactDefinitionId,
            entityId,
			entityElementId,
            attributesIdList);

		for (final Object[] rowData : valuesList)
		{
			dataTable.loadDataRow(rowData);
		}

        IData result = new Data(dataTable);
		return result;
	}

	/**
	 * Gives each attribute a zero-based counter that names its aliases and result columns. Only
	 * the first attribute can add an order by: by its value column when its sort mode is sort by
	 * name, by its sequence column for any other mode, and not at all when the mode is null. For
	 * example, two attributes whose first has a non-name mode give columns col_0_… and col_1_… and
	 * end with order by col_0_Sequence.
	 */
	private String buildQuery(List<Pair<Integer, Pair<Integer, Integer>>> attributeList)
	{
	    StringBuilder columnsBuilder = new StringBuilder();
	    StringBuilder joinsBuilder = new StringBuilder();
	    // Reset on every build so the previous call's choice does not carry over.
	    _isSortByName = false;

	    // The leading comma separates the attribute columns from afi.AdditionalFactInstanceId;
	    // with no attributes the statement selects only the instance id.
	    if (!attributeList.isEmpty())
	    {
	        columnsBuilder.append(",");
	    }
	    
	    int counter = 0;
	    StringBuilder orderBy = new StringBuilder();
	    for (Pair<Integer, Pair<Integer, Integer>> attribute : attributeList)
        {
	        Integer attributeId = attribute.first;
	        Integer valuesFromEntityId = attribute.second.first;
	        
	        String column = createColumnQuery(counter, attributeId, valuesFromEntityId);
	        String join = createJoinQuery(counter, attributeId, valuesFromEntityId);
	        
	        // Later attributes only get a separating comma; the sort branch below is reached for
	        // counter 0 alone.
	        if (counter > 0)
	        {
	            columnsBuilder.append(",");
	        }
	        else
	        {
                // This is the sort mode id, which the attribute query leaves null unless the value
                // type is 5.
                if (attribute.second.second != null)
                {
                    if (orderBy.length() > 0)
                    {
                        orderBy.append(", ");
                    }

                    if (attribute.second.second.compareTo(SortMode.SortByName.getValue()) == 0)
                    {
                        orderBy.append("col_");
                        orderBy.append(counter);
                        orderBy.append("_value");

                        _isSortByName = true;
                    }
                    else
                    {
                        orderBy.append("col_");
                        orderBy.append(counter);
                        orderBy.append("_Sequence");
                    }
                }
	        }
	        
	        columnsBuilder.append(column);
	        joinsBuilder.append(join);
	        
	        ++counter;
        }
	    
	    String columns = columnsBuilder.toString();
	    String joins = joinsBuilder.toString();
	    
	    // Placeholders are replaced as plain text, so the column and join fragments must already
	    // be complete SQL.
	    StringBuilder query = new StringBuilder(SelectValuesQuery
	            .replace("#columns#", columns)
	            .replace("#joins#", joins));

	    // Without a sort mode on the first attribute, no order by is added and rows come back in
	    // whatever order the database returns.
	    if (orderBy.length() > 0)
	    {
	        query.append("\n order by ");
	        query.append(orderBy);
	    }
	    
	    return query.toString();
	}
    /**
     * Inlines the id as a literal, so 17 gives WHERE atrb.AttributeId = 17.
     */
    private String createColorRGBColumnSelectQuery(int attributeId)
    {
        String result = ColorRGBColumnsSelectQuery
            .replace("@AttributeId", String.valueOf(attributeId));

        return result;
    }

	/**
	 * Each name placeholder defaults to the SQL literal NULL so the ifnull chain skips it. Only
	 * the placeholder for the attribute's source entity becomes that entity's Name column, using
	 * the alias prefix and counter that createJoinQuery gives its join. For instance, a Product
	 * source at counter 2 makes #PRODUCT_NAME# read prd2.Name, while an unlisted source type
	 * leaves all six as NULL.
	 */
	private String createColumnQuery(int counter, int attributeId, Integer valuesFromEntityId)
	{
		String statusName = "NULL", partyRoleName = "NULL", territoryName = "NULL";
		String orgStructureName = "NULL", unitName = "NULL", productName = "NULL";
		if(valuesFromEntityId != null)
		{
			StringBuilder nameBuilder = new StringBuilder();
			switch (EntityType.getType(valuesFromEntityId))
			{
				case StatusWorkflowDefinition:
					nameBuilder.setLength(0);
					nameBuilder.append("s");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					statusName = nameBuilder.toString(); 
					break;
				case PartyRoleType:
					nameBuilder.setLength(0);
					nameBuilder.append("pr");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					partyRoleName = nameBuilder.toString(); 
					break;
				case Product:
					nameBuilder.setLength(0);
					nameBuilder.append("prd");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					productName = nameBuilder.toString(); 
					break;
				case Unit:
					nameBuilder.setLength(0);
					nameBuilder.append("u");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					unitName = nameBuilder.toString(); 
					break;
				case TerritorialDivision:
					nameBuilder.setLength(0);
					nameBuilder.append("terr");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					territoryName = nameBuilder.toString(); 
					break;
				case OrgStructureLevel:
					nameBuilder.setLength(0);
					nameBuilder.append("ose");
					nameBuilder.append(counter);
					nameBuilder.append(".Name ");
					orgStructureName = nameBuilder.toString(); 
					break;
				default:
					break;
			}
		}
        // Every occurrence of #COUNTER# is replaced. The color subquery goes in last and keeps its
        // own unsuffixed aliases, which cannot clash with the counter-suffixed ones.
        String result = BaseColumnsQuery.replaceAll("#COUNTER#", String.valueOf(counter))
		.replace("#YES#", _yesText)
		.replace("#NO#", _noText)
		.replace("#TERRITORY_NAME#", territoryName)
		.replace("#UNIT_NAME#", unitName)
		.replace("#STATUS_NAME#", statusName)
		.replace("#PARTY_ROLE_NAME#", partyRoleName)
		.replace("#ORG_STRUCT_NAME#", orgStructureName)
		.replace("#PRODUCT_NAME#", productName);

        String columColorRGB = createColorRGBColumnSelectQuery(attributeId);
        return result.replace("#COLOR_RGB#", columColorRGB);
	}
	
	/**
	 * Produces the cell text "name: value", or just "name: " when the type id is null or the value
	 * is null or empty. Decimal values are parsed as float and formatted with VF2, ShortDate and
	 * Time values are parsed as date-time and shown as date or time only, and other types are
	 * shown unchanged. A Decimal value that is not a number makes Float.valueOf throw
	 * NumberFormatException.
	 */
	private String createColumnValue(String attributeName, String sValue, Integer valueTypeId) throws LibraryException
	{
		StringBuilder builder = new StringBuilder(attributeName);
		builder.append(": ");
		
		if (valueTypeId != null && sValue != null && !sValue.isEmpty())
		{
            AttributeValueType valueType = AttributeValueType.getType(valueTypeId);
            String textValue = sValue;
            switch (valueType)
            {
                case Decimal:
                {
                    float value = Float.valueOf(sValue);
                    textValue = ValueFormatter.formatFloatValue(Float.valueOf(value), "VF2");
                    break;
                }
                case ShortDate:
                {
                    Date date = DateFormatter.getInstance().parseDateTime(sValue);
                    textValue = DateFormatter.getInstance().formatDate(date);
                    break;
                }
                case Time:
                {
                    Date hour = DateFormatter.getInstance().parseDateTime(sValue);
                    textValue = DateFormatter.getInstance().formatTime(hour);
                    break;
                }
                default:
                    break;
            }

            builder.append(textValue);
        }
		return builder.toString();
	}

	/**
	 * The layout is AdditionalFactInstanceId, then col_1 … col_n for the texts, then col_1_Color …
	 * col_n_Color, numbered from 1 while the SQL aliases count from 0. Three attributes give seven
	 * columns, matching readRowData, which puts text i at index i and its color at n + i.
	 */
	private DataColumnCollection createColumns(int columnsSize)
	{
        DataColumnCollection columns = new DataColumnCollection();
        DataColumn column = new DataColumn("AdditionalFactInstanceId");
        columns.add(column);

        for (int i = 1; i <= columnsSize; i++)
        {
            final String columnName = "col_" + i;
            DataColumn column1 = new DataColumn(columnName);
            columns.add(column1);
        }

        for (int i = 1; i <= columnsSize; i++)
        {
            final String columnName = "col_" + i + "_Color";
            DataColumn column1 = new DataColumn(columnName);
            columns.add(column1);
        }

        return columns;
    }

	/**
	 * Appends to BaseJoin one extra left outer join when the attribute takes values from another
	 * entity, with an alias matching the name column chosen in createColumnQuery. Org structure
	 * and party role joins fall back to the default entry when no entry is stored, while status,
	 * product, unit and territory match only a stored entry. The party role join matches nothing
	 * for value type 6 when the stored value is '0'.
	 */
	@SuppressLint("DefaultLocale")
	private String createJoinQuery(int counter, int attributeId, Integer valuesFromEntityId)
	{
		// The fact instance entity id, the attribute id and the counter are all inlined as integer
		// literals, not bound as parameters.
		int factInstanceEntityId = EntityType.AdditionalFactInstance.getValue();
		StringBuilder baseQuery = new StringBuilder(BaseJoin);
		
		if (valuesFromEntityId != null)
		{
			switch (EntityType.getType(valuesFromEntityId))
			{
				case OrgStructureLevel:
	                baseQuery.append("left outer join \n" +
	            		"dbo_OrgStructureEntry ose#COUNTER# on \n" +
	    				"atrb#COUNTER#.ValuesFromEntityId = 4 and ose#COUNTER#.OrgStructureLevelId = atrb#COUNTER#.ValuesFromEntityElementId and ose#COUNTER#.OrgStructureEntryId = ifnull(atrvbiz#COUNTER#.AttributeEntryId, atrb#COUNTER#.DefaultValueEntryId) ");
					break;
				case PartyRoleType:
	                baseQuery.append("left outer join \n" +
	            		"dbo_PartyRole pr#COUNTER# on \n" +
	    				"atrb#COUNTER#.ValuesFromEntityId = 34 and pr#COUNTER#.PartyRoleTypeId = atrb#COUNTER#.ValuesFromEntityElementId and pr#COUNTER#.PartyRoleId = ifnull(atrvbiz#COUNTER#.AttributeEntryId, atrb#COUNTER#.DefaultValueEntryId) and not (atrvbiz#COUNTER#.Value is not null AND atrvbiz#COUNTER#.Value = '0' and atrb#COUNTER#.AttributeValueTypeId = 6) \n");
					break;
				case StatusWorkflowDefinition:
	                baseQuery.append("left outer join \n" +
	            		"dbo_Status s#COUNTER# on \n" +
	    				"atrb#COUNTER#.ValuesFromEntityId = 63 and s#COUNTER#.StatusWorkflowDefinitionId = atrb#COUNTER#.ValuesFromEntityElementId and s#COUNTER#.StatusId = atrvbiz#COUNTER#.AttributeEntryId \n");
					break;
				case Product:
	                baseQuery.append("left outer join \n" +
	            		"dbo_Product prd#COUNTER# on \n" +
	    				"atrb#COUNTER#.ValuesFromEntityId = 82 and prd#COUNTER#.ProductId = atrvbiz#COUNTER#.AttributeEntryId \n");
					break;
				case Unit:
	                baseQuery.append("left outer join \n" +
	            		"dbo_Unit u#COUNTER# on \n" +
						"atrb#COUNTER#.ValuesFromEntityId = 85 and u#COUNTER#.UnitId = atrvbiz#COUNTER#.AttributeEntryId \n");
					break;
				case TerritorialDivision:
	                baseQuery.append("left outer join \n" +
	            		"dbo_Territory terr#COUNTER# on \n" +
						"atrb#COUNTER#.ValuesFromEntityId = 279 and terr#COUNTER#.TerritorialDivisionId = atrb#COUNTER#.ValuesFromEntityElementId and terr#COUNTER#.TerritoryId = atrvbiz#COUNTER#.AttributeEntryId \n");
					break;
				default:
					break;
			}
		}

		String query = baseQuery.toString()
				.replaceAll("#COUNTER#", String.valueOf(counter))
				.replace("#attributeId#", String.valueOf(attributeId))
				.replace("#factInstanceEntityId#", String.valueOf(factInstanceEntityId));

		return query;
	}
	/**
	 * Returns one pair per assigned attribute: the attribute id, plus a nested pair of source
	 * entity id and sort mode id, either of which may be null. The list order is the assignment
	 * sequence, and it decides each attribute's counter and therefore which attribute can drive
	 * sorting.
	 */
	private List<Pair<Integer, Pair<Integer, Integer>>> findAttributeList(Integer additionalFactDefinitionId) throws Exception
    {
        List<Pair<Integer, Pair<Integer, Integer>>> attributeList = new ArrayList<>();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        // @EntityId is the definition entity type and @EntityElementId the definition id, so
        // assignments are looked up on the definition itself.
        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@EntityId", DbType.Integer, EntityType.AdditionalFactDefinition.getValue());
        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@EntityElementId", DbType.Integer, additionalFactDefinitionId);
        parameterList.add(entityIdParam);
        parameterList.add(entityElementIdParam);

        query.setQueryTemplate(SelectAssignedAttributesQuery);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        while (reader.nextResult()) 
        {
        	Integer attributeId = reader.getInt32(0);
        	// getNInt32 is used for these two nullable columns so that a missing source entity or
        	// sort mode arrives as null.
        	Integer valuesFromEntityId = reader.getNInt32(2);
        	Integer sortModeId = reader.getNInt32(3);
        	
        	attributeList.add(Pair.create(attributeId, Pair.create(valuesFromEntityId, sortModeId)));
        }
        
        reader.close();
        return attributeList;
    }

	/**
	 * Runs the built statement for the instances of the given definition that concern the given
	 * entity element, converting each row with readRowData. When buildQuery flagged sort by name,
	 * the rows are sorted again in memory with the default locale's Collator on index 1. That cell
	 * is the first attribute's "name: value" text, with the same name on every row, so the order
	 * follows the value text.
	 */
	private List<Object[]> loadAttributeValuesList(
	    final Integer additionalFactDefinitionId,
        final Integer entityId,
	    final Integer entityElementId,
	    List<Pair<Integer, Pair<Integer, Integer>>> attributeList) throws Exception
	{
		List<Object[]> result = new ArrayList<>();
		// Must run before the flag check below, since it sets _isSortByName.
		String queryText = buildQuery(attributeList);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<>();
		DbParameterSingleValue afDefinitionIdParam = new DbParameterSingleValue("@AdditionalFactDefinitionId", DbType.Integer, additionalFactDefinitionId);
        DbParameterSingleValue entityIdParam = new DbParameterSingleValue("@ConcernsEntityId", DbType.Integer, entityId);
		DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue("@ConcernsEntityElementId", DbType.Integer, entityElementId);
		parameterList.add(afDefinitionIdParam);
        parameterList.add(entityIdParam);
		parameterList.add(entityElementIdParam);

		query.setQueryTemplate(queryText);
		query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        int attributesCount = attributeList.size();
        
        while (reader.nextResult())
        {
			Object[] row = readRowData(reader, attributesCount);

			result.add(row);
		}
        
        if (_isSortByName)
        {
            final Collator collator = Collator.getInstance();
            // Collections.sort is stable, so rows with equal text keep the order the database
            // returned.
            Collections.sort(result, new Comparator<Object[]>()
            {
                @Override
                public int compare(Object[] lhs, Object[] rhs)
                {
                    return collator.compare(lhs[1], rhs[1]);
                }
            });
        }
        
        reader.close();

        return result;
    }

	/**
	 * Converts one result row into [instance id, n texts, n colors]. Attribute k (1-based) starts
	 * at result column 5(k − 1) + 1, so for k = 2 the name is at 6, the value at 7, the type at 8,
	 * the sequence at 9 (used only by the order by) and the color at 10.
	 */
	private Object[] readRowData(IDataReader reader, int attributesCount) throws LibraryException
	{
		// The length is 2n + 1, for example 9 for four attributes.
		Object[] row = new Object[(attributesCount * 2) + 1];
        Integer additionalFactInstanceId = reader.getInt32(0);

        row[0] = additionalFactInstanceId;
        
        for (int columnNr = 1; columnNr <= attributesCount; columnNr++)
        {
        	// each attribute spans five columns: name, value, value type, sequence, color
        	int columnStartIdx = (((columnNr - 1) * 5) + 1);
			String attributeName = reader.getString(columnStartIdx);
			String value = reader.getString(columnStartIdx + 1);
        	Integer valueType = reader.getInt32(columnStartIdx + 2);
            Integer colorRGB = reader.getNInt32(columnStartIdx + 4);
			// For many-of-many values the "||" separators become ", ", so "A||B" is shown as "A,
			// B".
			if (valueType != null && valueType.equals(AttributeValueType.ManyOfMany.getValue()))
				value = value.replaceAll("[|][|]", ", ");

        	
        	String columnValue = createColumnValue(attributeName, value, valueType);
        	row[columnNr] = columnValue;
            // Colors follow all the texts at offset n, and the nullable RGB value is passed to
            // CustomColor.addAlpha as read.
            row[attributesCount + columnNr] = CustomColor.addAlpha(colorRGB);
        }
		return row;
	}
}
