/*
 * Reads and writes additional fact instance rows through SQL templates built once in the static
 * block, and turns reader rows into AdditionalFactInstance entities. Reads go one of two ways. One
 * is by entity identity through SelectQuery. The other is by definition: definitions are loaded
 * from AdditionalFactDefinitionRepository for an assignment entity and element, then each one is
 * queried with the concerns entity and element, giving a flat list or a map keyed by definition.
 * Both read paths share createIndexTable and fillEntityWithData, which depend on the same eight
 * column aliases. Writes go through modify, which opens a transaction, inserts or deletes
 * according to the entity state, saves attributes through the base class, then commits or rolls
 * back.
 */
package mobile.touch.repository.additionalfact;

import android.annotation.SuppressLint;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Silences the Android lint check that suggests SparseArray in place of HashMap with integer keys.
 */
@SuppressLint("UseSparseArrays")
public class AdditionalFactInstanceRepository extends AttributeSupportBaseRepository
{



    /**
     * Removes rows whose AdditionalFactInstanceId equals the one bound parameter; run by
     * deleteEntity.
     */
    private static final String DeleteQuery;
    /**
     * Writes all six stored columns from named parameters, which createParams and insertEntity
     * bind together.
     */
    private static final String InsertQuery;
    /**
     * Filters by definition, concerns entity and concerns element; run by the private
     * loadAdditionalFactInstances.
     */
    private static final String SelectFactInstanceForRaoIndicator;

    /**
     * Used both in the insert and delete text and as the key handed to TablePoolRepository when
     * modify draws a new id.
     */
    private static final String TableName = "dbo_AdditionalFactInstance";

    static {
        // Each of the three name joins is tied to a different ConcernsEntityId value, so at most
        // one of pr, prod or pce can match a row, and the nested ifnull picks whichever Name and
        // TypeName are present. Rows that match none get null for both.
        final String selectQuery =
                "select " +
                "\tafi.AdditionalFactInstanceId, " +
                "\tafi.AdditionalFactDefinitionId, " +
                "\tafi.ConcernsEntityId, " +
                "\tafi.ConcernsEntityElementId, " +
                "\tafi.CreateDate, " +
                "\tafi.CreatorPartyRoleId, " +
                        "\tifnull(pr.Name, ifnull(prod.Name, pce.Name)) as Name, " +
                        "\tifnull(prt.Name, ifnull(prodt.Name, pc.Name)) as TypeName " +
                "from " +
                "\tdbo_AdditionalFactInstance afi " +
                        "\tleft outer join dbo_PartyRole pr on pr.PartyRoleId = afi.ConcernsEntityElementId and afi.ConcernsEntityId = 33 " +
                        "\tleft outer join dbo_PartyRoleType prt on prt.PartyRoleTypeId = pr.PartyRoleTypeId" +
                        "\tleft outer join dbo_Product prod on prod.ProductId = afi.ConcernsEntityElementId and afi.ConcernsEntityId = 82 " +
                        "\tleft outer join dbo_ProductType prodt on prodt.ProductTypeId = prod.ProductTypeId " +
                        "\tleft outer join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = afi.ConcernsEntityElementId and afi.ConcernsEntityId = 84 " +
                        "\tleft outer join dbo_ProductCatalog pc on pc.ProductCatalogId = pce.ProductCatalogId";

        // Placeholder names here must match the names used in createParams and insertEntity, since
        // parameters are bound by name.
        InsertQuery =
                "insert into " +
                        "\t" + TableName + " (" +
                        "\tAdditionalFactInstanceId, " +
                        "\tAdditionalFactDefinitionId, " +
                        "\tConcernsEntityId, " +
                        "\tConcernsEntityElementId, " +
                        "\tCreateDate, " +
                        "\tCreatorPartyRoleId) " +
                        "values " +
                        "\t(" + "@AdditionalFactInstanceId" + ", " +
                        "\t" + "@AdditionalFactDefinitionId" + ", " +
                        "\t" + "@ConcernsEntityId" + ", " +
                        "\t" + "@ConcernsEntityElementId" + ", " +
                        "\t" + "@CreateDate" + ", " +
                        "\t" + "@CreatorPartyRoleId" + ") ";

        DeleteQuery =
                "delete from " +
                        "\t" + TableName + " " +
                        "where " +
                        "\tAdditionalFactInstanceId = " + "@AdditionalFactInstanceId";

        // ConcernsEntityId and ConcernsEntityElementId are echoed from the parameters rather than
        // read from afi; the WHERE clause makes them equal to the stored values anyway. Name and
        // TypeName come only from the party role join, which matches on the element id with no
        // check on ConcernsEntityId.
        SelectFactInstanceForRaoIndicator =
                "SELECT " +
                        "\nafi.AdditionalFactInstanceId as AdditionalFactInstanceId, " +
                        "\nafi.AdditionalFactDefinitionId as AdditionalFactDefinitionId, " +
                        "\n" + "@ConcernsEntityId" + " as ConcernsEntityId, " +
                        "\n" + "@ConcernsEntityElementId" + " as ConcernsEntityElementId, " +
                        "\nafi.CreateDate as CreateDate, " +
                        "\nafi.CreatorPartyRoleId as CreatorPartyRoleId, " +
                        "\npro.Name as Name, " +
                        "\nprt.Name as TypeName " +
                        "\nFROM " +
                        "\ndbo_AdditionalFactInstance afi " +
                        "\nLEFT JOIN dbo_PartyRole pro ON afi.ConcernsEntityElementId = pro.PartyRoleId " +
                        "\nLEFT JOIN dbo_PartyRoleType prt ON prt.PartyRoleTypeId = pro.PartyRoleTypeId " +
                        "\nWHERE " +
                        "\nafi.AdditionalFactDefinitionId = " + "@AdditionalFactDefinitionId" + " " +
                        "\nand afi.ConcernsEntityId = " + "@ConcernsEntityId" + " " +
                        "\nand afi.ConcernsEntityElementId = " + "@ConcernsEntityElementId" + " ";

        // #YesText# and #NoText# are replaced with translated texts when the query is executed
        selectFactInstanceMainAttributeQuery =
                "select " +
                "\tcase " +
                " when attrb.AttributeValueTypeId = 4 " +
                " then " +
                " case atrvbiz.Value " +
                " when 1 then '#YesText#' else '#NoText#' end " +
                " else ifnull(atreb.Name,atrvbiz.Value) " +
                " end as Value from dbo_AdditionalFactInstance afi " +

                "\tinner join dbo_AdditionalFactDefinition afd on " +
                "afd.AdditionalFactDefinitionId = afi.AdditionalFactDefinitionId " +

                "\tinner join dbo_AttributeValue atrvbiz on " +
                "atrvbiz.AttributeId = afd.MainAttributeId " +
                "\tand atrvbiz.EntityId = 248 /*AdditionalFactInstance*/ " +
                "and atrvbiz.entityElementId = afi.AdditionalFactInstanceId " +

                "\tinner join dbo_Attribute attrb on " +
                "attrb.AttributeId = atrvbiz.AttributeId " +

                "\tleft outer join dbo_AttributeEntry atreb on " +
                "atreb.AttributeEntryId = atrvbiz.AttributeEntryId " +
                "where " +
                "\tafi.AdditionalFactInstanceId = " + "@AdditionalFactInstanceId";

        // Assigned last so the static block holds the full text in a local first;
        // prepareDataReader is its only reader.
        SelectQuery = selectQuery;
    }

    /**
     * These aliases, plus Name and TypeName, must appear in every select whose reader goes through
     * createIndexTable.
     */
    private static final String _additionalFactInstanceId = "AdditionalFactInstanceId";
    private static final String _additionalFactDefinitionId = "AdditionalFactDefinitionId";
    private static final String _concernsEntityId = "ConcernsEntityId";
    private static final String _concernsEntityElementId = "ConcernsEntityElementId";
    private static final String _createDate = "CreateDate";
    private static final String _creatorPartyRoleId = "CreatorPartyRoleId";

    /**
     * Assigned in the static block; yields a single Value column that
     * getMainAttributeValueForInstance reads as a scalar.
     */
    private static final String selectFactInstanceMainAttributeQuery;
    private static final String SelectQuery;
    /**
     * Resolved once when the class loads, so every later call to getMainAttributeValueForInstance
     * uses the text from that moment.
     */
    private static final String _yesText = Dictionary.getInstance().translate("8a161cb5-e937-43cd-b5df-869a33f2ede7", "Tak", ContextType.UserMessage);
    private static final String _noText = Dictionary.getInstance().translate("d92ea8d4-5b80-40de-9b1b-44efbc7f6251", "Nie", ContextType.UserMessage);

    public AdditionalFactInstanceRepository(RepositoryIdentity identity)
            throws Exception {
        super(identity);
    }

    /**
     * Runs SelectQuery bound to the given identity and maps at most the first row. It returns null
     * when no row comes back. The reader is closed in every case, including when mapping throws.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception {

        IDataReader reader = this.prepareDataReader(entityIdentity);
        AdditionalFactInstance entity = null;
        try {
        // Ordinals are looked up once per reader and reused for the row, in the order
        // fillEntityWithData expects.
        int[] idx = this.createIndexTable(reader);

        if (reader.nextResult()) {
            entity = new AdditionalFactInstance();
            entity.setState(EntityState.Unchanged);
            this.fillEntityWithData(entity, reader, idx);
            // Set again after the setters have run, so a freshly loaded entity reads as Unchanged
            // whatever the setters did to its state.
            entity.setState(EntityState.Unchanged);
        }

        } finally {
        reader.close();
        }

        return entity;
    }

    /**
     * Builds one map entry per definition assigned to the given assignment entity and element.
     * Each entry holds the instances of that definition for the concerns entity and element.
     * Instance lists may be empty. Definitions that are equal as map keys share one entry, and the
     * later definition's list wins.
     */
    public Map<AdditionalFactDefinition, List<AdditionalFactInstance>> getAdditionalFactInstanceMap(Integer assignmentEntityId
                                                                                                    , Integer assignmentEntityElementId
                                                                                                    , Integer concernsEntityId
                                                                                                    , Integer concernsEntityElementId) throws Exception {
        final Map<AdditionalFactDefinition, List<AdditionalFactInstance>> result = new HashMap<AdditionalFactDefinition, List<AdditionalFactInstance>>();

        // Built with a null identity just to reach loadAdditionalFactDefinitions.
        AdditionalFactDefinitionRepository additionalFactDefinitionRepository = new AdditionalFactDefinitionRepository(null);
        List<AdditionalFactDefinition> additionalFactDefinitions = additionalFactDefinitionRepository.loadAdditionalFactDefinitions(assignmentEntityId, assignmentEntityElementId);

        for (AdditionalFactDefinition additionalFactDefinition : additionalFactDefinitions) {

            // With three Integer arguments this resolves to the private per-definition overload,
            // not to the public four-argument method below.
            List<AdditionalFactInstance> additionalFactInstances = loadAdditionalFactInstances(additionalFactDefinition.getAdditionalFactDefinitionId()
                    , concernsEntityId, concernsEntityElementId);

            result.put(additionalFactDefinition, additionalFactInstances);
        }

        return result;
    }

    /**
     * Returns the display text of the instance's main attribute. For attribute value type 4 the
     * stored value 1 becomes the yes text and anything else the no text. Other types give the
     * attribute entry name, or the raw value when there is no entry. The result is null when the
     * query returns no value.
     */
    public String getMainAttributeValueForInstance(Integer additionaFactInstanceId) throws Exception {


        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final DbParameterSingleValue factInstanceIdParam =
                new DbParameterSingleValue("@AdditionalFactInstanceId", DbType.Integer, additionaFactInstanceId);

        parameterList.add(factInstanceIdParam);

        // Placeholders are replaced in the SQL text itself, so the translated words end up inside
        // the quoted literals of the CASE.
        query.setQueryTemplate(selectFactInstanceMainAttributeQuery.replace("#YesText#", _yesText).replace("#NoText#", _noText));
        query.setParameterList(parameterList);

        String result = null;

        final Object scalar = _connector.executeScalar(query);

        if (scalar != null)
        {
            result = (String) scalar;
        }

        return result;
    }



    /**
     * Same lookup as getAdditionalFactInstanceMap, but all instances are concatenated into one
     * list in the order the definitions were returned, without grouping.
     */
    public List<AdditionalFactInstance> loadAdditionalFactInstances(Integer assignmentEntityId
                                                                    , Integer assignmentEntityElementId
                                                                    , Integer concernsEntityId
                                                                    , Integer concernsEntityElementId) throws Exception {
        final List<AdditionalFactInstance> result = new ArrayList<AdditionalFactInstance>();

        AdditionalFactDefinitionRepository additionalFactDefinitionRepository = new AdditionalFactDefinitionRepository(null);
        List<AdditionalFactDefinition> additionalFactDefinitions = additionalFactDefinitionRepository.loadAdditionalFactDefinitions(assignmentEntityId, assignmentEntityElementId);

        for (AdditionalFactDefinition additionalFactDefinition : additionalFactDefinitions) {

            List<AdditionalFactInstance> additionalFactInstances = loadAdditionalFactInstances(additionalFactDefinition.getAdditionalFactDefinitionId()
                                                                                                , concernsEntityId, concernsEntityElementId);

            result.addAll(additionalFactInstances);
        }

        return result;
    }

    /**
     * Applies the entity's state to the database inside one transaction. For New it inserts; for
     * Deleted it deletes and returns null; for Changed and Unchanged it writes no instance row.
     * For any other state it throws before touching attributes. Any exception rolls back the
     * transaction and is rethrown unchanged.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception {

        try {

            this._connector.beginTransaction();

            AdditionalFactInstance additionalFactInstance = (AdditionalFactInstance) item;

            Integer id = additionalFactInstance.getAdditionalFactInstanceId();

            // A fresh id is drawn from the table pool whenever the entity has none, whatever its
            // state, but only the insert path uses it.
            if (id == null) {
                TablePool tablePool = new TablePoolRepository(null).getNextUniqueId(TableName);
                id = tablePool.getTableUniqueId();
            }

            // Read before the switch, because insertEntity resets the state to Unchanged and
            // modifyAllAttributes must still see the original state.
            final EntityState entityState = item.getState();

            switch (entityState) {
                case Changed:
                case Unchanged:
                    break;
                case New:
                    // insertEntity returns the same object with its new id and state set.
                    item = this.insertEntity(additionalFactInstance, id);
                    break;
                case Deleted:
                    // Replaces item with null, so modify returns null for deleted entities.
                    item = this.deleteEntity(additionalFactInstance);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate(
                            "e48e89cf-8340-49ff-bc1a-33a10a283d2f",
                            "Nieobsługiwany stan encji.",
                            ContextType.Error));
            }

            // Runs for every handled state and uses the original object, since item may already be
            // null after a delete.
            this.modifyAllAttributes(additionalFactInstance, entityState);

            this._connector.commitTransaction();

        } catch (Exception ex) {

            // Undoes the instance row change and any attribute changes made so far in this
            // transaction.
            this._connector.rollbackTransaction();
            throw ex;

        }

        return item;
    }

    /**
     * Resolves the eight column ordinals by alias. Positions 0 to 5 are the stored columns, and 6
     * and 7 are Name and TypeName; fillEntityWithData reads idx by these positions.
     */
    private int[] createIndexTable(IDataReader reader) {

        int[] result = new int[] {

            reader.getOrdinal(_additionalFactInstanceId),
            reader.getOrdinal(_additionalFactDefinitionId),
            reader.getOrdinal(_concernsEntityId),
            reader.getOrdinal(_concernsEntityElementId),
            reader.getOrdinal(_createDate),
            reader.getOrdinal(_creatorPartyRoleId),

                reader.getOrdinal("Name"),
                reader.getOrdinal("TypeName")

        };

        return result;
    }

    /**
     * Binds the id and the three columns that identify the fact, leaving CreateDate and
     * CreatorPartyRoleId for insertEntity to append.
     */
    private List<DbParameter> createParams(AdditionalFactInstance item, int id) {

        final List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final DbParameterSingleValue identifier = createParameter("@AdditionalFactInstanceId", DbType.Integer, id);

        parameterList.add(identifier);

        final DbParameterSingleValue defId = createParameter("@AdditionalFactDefinitionId", DbType.Integer, item.getAdditionalFactDefinitionId());

        parameterList.add(defId);

        final DbParameterSingleValue entityId = createParameter("@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());

        parameterList.add(entityId);

        final DbParameterSingleValue entityElemId = createParameter("@ConcernsEntityElementId", DbType.Integer, item.getConcernsEntityElementId());

        parameterList.add(entityElemId);

        return parameterList;

    }

    /**
     * Deletes by the entity's own id, not the pooled one drawn in modify, and returns null for
     * modify to hand back.
     */
    private AdditionalFactInstance deleteEntity(AdditionalFactInstance item)
            throws Exception {

        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final DbParameterSingleValue identifier = this.createParameter("@AdditionalFactInstanceId",
                DbType.Integer, item.getAdditionalFactInstanceId());

        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        this._connector.executeNonQuery(query);

        return null;
    }

    /**
     * Copies the eight columns into the entity by position. Name and TypeName are only display
     * values from the joins and are never written back.
     */
    private void fillEntityWithData(AdditionalFactInstance entity, IDataReader reader, int[] idx) throws Exception {
            final Integer additionalFactInstanceId = reader.getInt32(idx[0]);
            final Integer additionalFactDefinitionId = reader.getInt32(idx[1]);
            final Integer concernsEntityId = reader.getInt32(idx[2]);
            final Integer concernsEntityElementId = reader.getInt32(idx[3]);
            final Date createDate = reader.getDateTime(idx[4]);
            final Integer creatorPartyRoleId = reader.getInt32(idx[5]);

            final String name = reader.getNString(idx[6]);
            final String typeName = reader.getNString(idx[7]);

            entity.setAdditionalFactInstanceId(additionalFactInstanceId);
            entity.setAdditionalFactDefinitionId(additionalFactDefinitionId);
            entity.setConcernsEntityId(concernsEntityId);
            entity.setConcernsEntityElementId(concernsEntityElementId);
            entity.setCreateDate(createDate);
            entity.setCreatorPartyRoleId(creatorPartyRoleId);

            entity.setName(name);
            entity.setTypeName(typeName);
    }

    /**
     * Inserts the row with the given id inside its own begin, commit and rollback, called while
     * modify's transaction is open. After the insert the entity carries the id and is marked
     * Unchanged.
     */
    private AdditionalFactInstance insertEntity(AdditionalFactInstance item, int id)
            throws Exception {

        try {
            this._connector.beginTransaction();

            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);

            // The creator is always the current application user; any CreatorPartyRoleId already
            // on the item is ignored on insert.
            final int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            DbParameterSingleValue creatorPartyRoleId = this.createParameter("@CreatorPartyRoleId",
                    DbType.Integer, userId);

            parameterList.add(creatorPartyRoleId);

            // CreateDate is taken from the item as it stands.
            DbParameterSingleValue createDate = this.createParameter("@CreateDate",
                    DbType.DateTime, item.getCreateDate());

            parameterList.add(createDate);

            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            item.setAdditionalFactInstanceId(id);

            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

        }catch(Exception ex){
            this._connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }

    /**
     * Runs SelectFactInstanceForRaoIndicator for one definition and maps every returned row. The
     * state is set to Unchanged again after filling, as in find. The reader is closed even when
     * mapping fails.
     */
    private List<AdditionalFactInstance> loadAdditionalFactInstances(Integer additionalFactDefinitionId, Integer concernsEntityId, Integer concernsEntityElementId) throws Exception {
        final List<AdditionalFactInstance> result = new ArrayList<AdditionalFactInstance>();

        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectFactInstanceForRaoIndicator);

        final List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final DbParameterSingleValue defId = createParameter("@AdditionalFactDefinitionId", DbType.Integer, additionalFactDefinitionId);

        parameterList.add(defId);

        final DbParameterSingleValue entityId = createParameter("@ConcernsEntityId", DbType.Integer, concernsEntityId);

        parameterList.add(entityId);

        final DbParameterSingleValue entityElemId = createParameter("@ConcernsEntityElementId", DbType.Integer, concernsEntityElementId);

        parameterList.add(entityElemId);

        query.setParameterList(parameterList);

        final IDataReader reader = this._connector.executeReader(query);
        try {
        // The index table is built before the first row is read, so the column layout is fixed for
        // the whole loop.
        final int[] idx = this.createIndexTable(reader);

        // Loops until the reader reports no further row; no matches give an empty list.
        while (reader.nextResult()) {
            final AdditionalFactInstance entity = new AdditionalFactInstance();
            entity.setState(EntityState.Unchanged);
            this.fillEntityWithData(entity, reader, idx);
            entity.setState(EntityState.Unchanged);
            result.add(entity);
        }

        } finally {
        reader.close();
        }

        return result;
    }

    /**
     * Passes SelectQuery and the identity to the base class bindParameters, which returns the
     * query text and fills parameterList. The caller owns the returned reader and must close it,
     * as find does.
     */
    private IDataReader prepareDataReader(EntityIdentity entityIdentity)
            throws LibraryException {
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();
        final String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        return reader;
    }

}
