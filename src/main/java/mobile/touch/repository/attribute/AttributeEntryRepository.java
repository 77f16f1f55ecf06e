/*
 * Reads attribute entries and their display values from the local database and maps the rows into
 * AttributeEntry objects, id pairs, name strings or name/color values. Each query method builds a
 * DbExecuteSingleQuery from one of the constant SQL templates plus parameters, gets the connector
 * from the DataBaseManager singleton, walks the reader and closes it before returning. The two
 * display-name methods share one template whose entry-id placeholder is replaced as text, while
 * the attribute id is passed as a bound parameter. Writing is not supported: modify accepts only
 * entities in the Unchanged state and hands them back untouched.
 */
package mobile.touch.repository.attribute;

import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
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

import mobile.touch.domain.entity.attribute.AttributeEntry;
import mobile.touch.domain.entity.attribute.AttributeEntryValues;

import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Typed on EntityElement, so the overridden find and modify work with the base type, while
 * findList returns AttributeEntry directly.
 */
public class AttributeEntryRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * getAttributeEntryName uses this query; when no row matches the id, that method returns null.
     */
    private static final String SelectAttributeEntryNameQuery = "select Name from dbo_AttributeEntry where AttributeEntryId = @AttributeEntryId";
    /**
     * createIndexTable looks these columns up by name, so the aliases must stay as they are; their
     * order may change.
     */
    private static final String SelectListQuery = "select AttributeEntryId, AttributeId, Name, Sequence, AvailableRuleId, ParentEntryId from dbo_AttributeEntry where AttributeId = @AttributeId";
    /**
     * Builds display names for selected ids of one attribute, starting from dbo_Attribute and
     * left-joining each possible source. Most joins apply only for one ValuesFromEntityId value,
     * and many also need a matching ValuesFromEntityElementId. The entry table joins only when
     * ValuesFromEntityId is null. The ifnull chain takes the first non-null name in the order
     * written and falls back to the entry's own Name. A time period shows as Year, " - ", then its
     * name. Entries are sorted by Sequence only when SortModeId is 2 and an entry row joined;
     * otherwise the CASE yields null for every row.
     */
    private static final String SelectNamesListQuery = "select \n" +
                                                       "	ifnull(ose.Name, ifnull(s.Name, ifnull(pr.Name, ifnull(terr.Name, ifnull(u.Name, ifnull(prd.Name, ifnull(pricel.Name, ifnull(spd.name, ifnull(tpt.name, ifnull(tp.Year || ' - ' || tp.name, ae.Name)))))))))) as Name\n" +
                                                       "from \n" +
                                                       "	dbo_Attribute atrb\n" +
                                                       "	left outer join dbo_AttributeEntry ae on atrb.AttributeId = ae.AttributeId and atrb.ValuesFromEntityId is null and ae.AttributeEntryId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_Territory terr on atrb.ValuesFromEntityId = 279 and terr.TerritorialDivisionId = atrb.ValuesFromEntityElementId and terr.TerritoryId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_Unit u on atrb.ValuesFromEntityId = 85 and u.UnitId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_PartyRole pr on ((atrb.ValuesFromEntityId = 34 and pr.PartyRoleTypeId = atrb.ValuesFromEntityElementId) or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId = -1)) and pr.PartyRoleId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_Status s on atrb.ValuesFromEntityId = 63 and s.StatusWorkflowDefinitionId = atrb.ValuesFromEntityElementId and s.StatusId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_OrgStructureEntry ose on (atrb.ValuesFromEntityId = 4 or (atrb.ValuesFromEntityId = 811 and atrb.ValuesFromEntityElementId > 0)) and ose.OrgStructureLevelId = atrb.ValuesFromEntityElementId and ose.OrgStructureEntryId in (@AttributeEntryId)\n" +
                                                       "	left outer join dbo_Product prd on atrb.ValuesFromEntityId = 82 and prd.ProductId in (@AttributeEntryId) and prd.ProductTypeId = atrb.ValuesFromEntityElementId \n" +
                                                       "	left outer join dbo_PriceList pricel on atrb.ValuesFromEntityId = 91 and pricel.PriceListId in (@AttributeEntryId) \n" +
                                                       "	left outer join dbo_SalesPromotionDefinition spd on atrb.ValuesFromEntityId = 192 and atrb.ValuesFromEntityElementId = spd.SalesPromotionTypeId and spd.SalesPromotionDefinitionId in (@AttributeEntryId) \n" +
                                                       "	left outer join dbo_TimePeriodType tpt on atrb.ValuesFromEntityId = 159 and tpt.TimePeriodTypeId in (@AttributeEntryId) \n" +
                                                       "	left outer join dbo_TimePeriod tp on atrb.ValuesFromEntityId = 161 and atrb.ValuesFromEntityElementId = tp.TimePeriodTypeId and tp.TimePeriodId in (@AttributeEntryId) \n" +
                                                       "where \n" +
                                                       "	atrb.AttributeId = @AttributeId \n" +
                                                       "order by\n" +
                                                       "	case when atrb.SortModeId=2 and ae.AttributeId is not null then ae.Sequence end";

    /**
     * Lists each entry of the attribute with its AvailableRuleId. The left join looks for an
     * AttributeValue stored with EntityId 17 against that entry under the same attribute; when one
     * exists, its AttributeEntryId replaces the entry's own id in the first column. Entries
     * without such a value keep their own id, and several matching values give several rows for
     * one entry.
     */
    private static final String SelectEntriesQuery = "select \n" +
                                                     "	case when(av.AttributeValueId is not null)\n" +
                                                     "	then\n" +
                                                     "		av.AttributeEntryId\n" +
                                                     "	else\n" +
                                                     "		attre.AttributeEntryId\n" +
                                                     "	end as AttributeEntryId,\n" +
                                                     "	attre.AvailableRuleId\n" +
                                                     "from dbo_AttributeEntry attre\n" +
                                                     "	inner join dbo_Attribute attr on attr.AttributeId = attre.AttributeId\n" +
                                                     "	left outer join dbo_AttributeValue av on av.EntityId = 17 and av.EntityElementId = attre.AttributeEntryId and av.AttributeId = attr.AttributeId\n" +
                                                     "where \n" +
                                                     "	attr.AttributeId = @AttributeId  ";
    
    /**
     * This template has no WHERE clause; find passes it to bindParameters together with the
     * identity and runs whatever template comes back.
     */
    private static final String SelectQuery = "select AttributeEntryId, AttributeId, Name, Sequence, AvailableRuleId, ParentEntryId from dbo_AttributeEntry";
    /**
     * Both ids are bound parameters here. ColorRGB may be null, so it is read with getNInt32.
     */
    private static final String SelectEntryValuesQuery = "select Name, ColorRGB from dbo_AttributeEntry where AttributeId = @AttributeId and AttributeEntryId = @AttributeEntryId";
    
    public AttributeEntryRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Returns null when the reader yields no row. Only the first row is mapped and any further
     * rows are ignored.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception 
    {
        AttributeEntry result = null;
        
        DbExecuteSingleQuery selectQuery = new DbExecuteSingleQuery();  
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        String selectQueryTemplate = AttributeEntryRepository.SelectQuery;
        
        // bindParameters may return a different template and fills parameterList, so the
        // reassigned text is the one that runs.
        selectQueryTemplate = this.bindParameters(selectQueryTemplate, entityIdentity, parameterList);
        
        selectQuery.setQueryTemplate(selectQueryTemplate);
        selectQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(selectQuery);

        if (dataReader.nextResult())
        {
            //pobranie ordinali
            int ordAttributeEntryId = dataReader.getOrdinal("AttributeEntryId");
            int ordAttributeId = dataReader.getOrdinal("AttributeId");
            int ordName = dataReader.getOrdinal("Name");
            int ordSequence = dataReader.getOrdinal("Sequence");
            int ordAvailableRuleId = dataReader.getOrdinal("AvailableRuleId");
            int ordParentEntryId = dataReader.getOrdinal("ParentEntryId");
            
            //odczyt danych
            int attributeEntryId = dataReader.getInt32(ordAttributeEntryId);
            int attributeId = dataReader.getInt32(ordAttributeId);
            String name = dataReader.getString(ordName);
            int sequence = dataReader.getInt32(ordSequence);
            // Here AvailableRuleId is read with a plain getInt32, without the null-to-zero mapping
            // that createEntity applies. ParentEntryId uses getNInt32, so it can be null.
            int availableRuleId = dataReader.getInt32(ordAvailableRuleId);
            Integer parentEntryId = dataReader.getNInt32(ordParentEntryId);

            result = new AttributeEntry(attributeEntryId, attributeId, name, sequence, availableRuleId, parentEntryId);
            // Marking the entity Unchanged is what lets modify accept it later; any other state
            // makes modify throw.
            result.setState(EntityState.Unchanged);
        }

        dataReader.close();

        return result;
    }

    /**
     * Returns every entry of the attribute in database order. The result is an empty list, never
     * null, when the attribute has no entries.
     */
    public List<AttributeEntry> findList(int attributeId) throws Exception
    {
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue dbParameter = this.createParameter("@AttributeId", DbType.Integer, attributeId);

        parameterList.add(dbParameter);

        dbExecuteSingleQuery.setQueryTemplate(AttributeEntryRepository.SelectListQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);
        List<AttributeEntry> result = new ArrayList<AttributeEntry>();
        AttributeEntry attributeEntry;
        // Column ordinals are resolved once from the reader before the first row, and each row
        // then reuses them by position.
        int[] indexTable = this.createIndexTable(dataReader);

        while (dataReader.nextResult())
        {
            attributeEntry = this.createEntity(dataReader, indexTable);
            attributeEntry.setState(EntityState.Unchanged);

            result.add(attributeEntry);
        }

        dataReader.close();

        return result;
    }

    /**
     * Returns null when no entry has this id.
     */
    public String getAttributeEntryName(Integer attributeEntryId) throws Exception
    {
        String result = null;

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue dbParameter = this.createParameter("@AttributeEntryId", DbType.Integer, attributeEntryId);

        parameterList.add(dbParameter);

        dbExecuteSingleQuery.setQueryTemplate(AttributeEntryRepository.SelectAttributeEntryNameQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);

        if (dataReader.nextResult())
        {
            int ord = dataReader.getOrdinal("Name");
            result = dataReader.getString(ord);
        }

        dataReader.close();

        return result;
    }


    /**
     * Each pair holds the resolved entry id (first) and the AvailableRuleId (second, possibly
     * null). For example, entry 5 with no rule and a linked value pointing at entry 9 gives
     * Pair(9, null).
     */
    public List<Pair<Integer, Integer>> getEntries(Integer attributeId) throws Exception
    {
        List<Pair<Integer, Integer>> result = new ArrayList<Pair<Integer, Integer>>();
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(AttributeEntryRepository.SelectEntriesQuery);
        dbExecuteSingleQuery.addSingleParameter("@AttributeId", DbType.Integer, attributeId);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);

        while (dataReader.nextResult())
        {
            // Columns are read by position, so the SELECT order in SelectEntriesQuery must keep
            // the entry id first and the rule id second.
            Integer attributeEntryId = dataReader.getInt32(0);
            Integer availableRuleId = dataReader.getNInt32(1);
            Pair<Integer, Integer> element = new Pair<Integer, Integer>(attributeEntryId, availableRuleId);
            result.add(element);
        }

        dataReader.close();

        return result;
    }


    /**
     * Returns one display string per result row of SelectNamesListQuery for the chosen ids, in the
     * order that query sets.
     */
    public List<String> getManyOfManyDisplayList(Integer attributeId, List<Integer> selectedValues) throws Exception
    {
        List<String> result = new ArrayList<String>();
        // Returning early also keeps the query from being built with an empty list, which would
        // leave "in ()" in every join.
        if(selectedValues == null || selectedValues.isEmpty())
            return result;

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue dbParameter = this.createParameter("@AttributeId", DbType.Integer, attributeId);
        parameterList.add(dbParameter);
        String selectNamesListQuery = AttributeEntryRepository.SelectNamesListQuery;
        // The joined text from CSVUtil is placed straight into the SQL, so it must read as a valid
        // IN list.
        String entryIds = CSVUtil.arrayListToString(selectedValues);
        // String.replace swaps every occurrence of the longer token "@AttributeEntryId".
        // "@AttributeId" does not contain it, so it stays in place for parameter binding.
        selectNamesListQuery = selectNamesListQuery.replace("@AttributeEntryId", entryIds);
        dbExecuteSingleQuery.setQueryTemplate(selectNamesListQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);

        // Because the query starts from dbo_Attribute with left joins, an existing attribute with
        // no matching ids still returns one row whose Name is null, so that row is added too.
        while (dataReader.nextResult())
        {
            String displayValue = dataReader.getString(0);
            result.add(displayValue);
        }

        dataReader.close();

        return result;
    }


    /**
     * Returns an empty string rather than null when nothing is selected. Otherwise it reads only
     * the first row of the shared names query.
     */
    public String getOneOfManyDisplayList(Integer attributeId, Integer selectedValue) throws Exception
    {
        String result = "";
        if(selectedValue == null)
            return result;

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue dbParameter = this.createParameter("@AttributeId", DbType.Integer, attributeId);
        parameterList.add(dbParameter);
        String selectNamesListQuery = AttributeEntryRepository.SelectNamesListQuery;
        String entryId = selectedValue.toString();
        // The single id becomes the whole IN list; for example, selectedValue 12 yields "in (12)"
        // in each join.
        selectNamesListQuery = selectNamesListQuery.replace("@AttributeEntryId", entryId);
        dbExecuteSingleQuery.setQueryTemplate(selectNamesListQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);

        // The attribute row survives the left joins even without a match, so a found attribute
        // always gives a row here; its column may be null.
        if (dataReader.nextResult())
        {
            result = dataReader.getString(0);
        }

        dataReader.close();

        return result;
    }


    /**
     * Looks only at the attribute's own entry table, not at the external sources used for display
     * names. Returns null for a null id or when no entry matches both ids.
     */
    public AttributeEntryValues getOneOfManyEntryValues(Integer attributeId, Integer attributeEntryId) throws Exception
    {
        AttributeEntryValues result = null;
        if(attributeEntryId == null)
            return result;

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue attributeIdDbParameter = this.createParameter("@AttributeId", DbType.Integer, attributeId);
        parameterList.add(attributeIdDbParameter);
        DbParameterSingleValue attributeEntryIdDbParameter = this.createParameter("@AttributeEntryId", DbType.Integer, attributeEntryId);
        parameterList.add(attributeEntryIdDbParameter);
        dbExecuteSingleQuery.setQueryTemplate(AttributeEntryRepository.SelectEntryValuesQuery);
        dbExecuteSingleQuery.setParameterList(parameterList);

        DbManager dbmanager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = dbmanager.getDbConnector();
        IDataReader dataReader = dbConnector.executeReader(dbExecuteSingleQuery);

        if (dataReader.nextResult())
        {
            String name = dataReader.getString(0);
            Integer colorRGB = dataReader.getNInt32(1);

            result = new AttributeEntryValues(name, colorRGB);
        }

        dataReader.close();

        return result;
    }

    /**
     * No database write happens here. An Unchanged entity is returned as the same instance.
     */
    @Override
    public EntityElement modify(EntityElement item) throws LibraryException
    {
        EntityElement result;

        switch (item.getState())
        {
            case Unchanged:
                result = item;
                break;
            case New:
            case Changed:
            // New, Changed and Deleted all fail with the same message, translated through the
            // Dictionary by its key with the given fallback text.
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("c99681e8-c0b1-4778-a358-30fbf6fca025", "Encja nie może zostać zmodyfikowana.", ContextType.Error));

            default:
                // Any other state value gets a separate message, so a newly added EntityState ends
                // up here until it is handled above.
                throw new LibraryException(Dictionary.getInstance().translate("f6211df4-5c7d-4cf6-8253-24b278d560d9", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return result;
    }




    /**
     * Maps one reader row using the positions from createIndexTable: index 0 is the entry id, then
     * attribute id, name, sequence, rule id and parent id. Null integer columns become 0, while a
     * null name or parent stays null.
     */
    private AttributeEntry createEntity(IDataReader dataReader, final int[] indexTable)
    {
        int attributeEntryId = (dataReader.isDBNull(indexTable[0])) ? 0 : dataReader.getInt32(indexTable[0]);
        int attributeId = (dataReader.isDBNull(indexTable[1])) ? 0 : dataReader.getInt32(indexTable[1]);
        String name = (dataReader.isDBNull(indexTable[2])) ? null : dataReader.getString(indexTable[2]);
        int sequence = (dataReader.isDBNull(indexTable[3])) ? 0 : dataReader.getInt32(indexTable[3]);
        int availableRuleId = (dataReader.isDBNull(indexTable[4])) ? 0 : dataReader.getInt32(indexTable[4]);
        // ParentEntryId is the only integer field that keeps null, because AttributeEntry takes it
        // as an Integer.
        Integer parentEntryId = (dataReader.isDBNull(indexTable[5])) ? null : dataReader.getInt32(indexTable[5]);

        AttributeEntry result = new AttributeEntry(attributeEntryId, attributeId, name, sequence, availableRuleId, parentEntryId);
        result.setState(EntityState.Unchanged);

        return result;
    }


    /**
     * The order of these lookups fixes the positions that createEntity reads, so the two methods
     * must change together. Because lookups go by column name, a query may list the columns in any
     * order as long as all six names are present.
     */
    private int[] createIndexTable(IDataReader dataReader)
    {
        final int[] result = new int[]
                {
                        dataReader.getOrdinal("AttributeEntryId"),
                        dataReader.getOrdinal("AttributeId"),
                        dataReader.getOrdinal("Name"),
                        dataReader.getOrdinal("Sequence"),
                        dataReader.getOrdinal("AvailableRuleId"),
                        dataReader.getOrdinal("ParentEntryId"),
                };

        return result;
    }


}
