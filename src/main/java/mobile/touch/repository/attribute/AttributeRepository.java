/*
 * Reads attribute definitions and their assignments to entities from the local database, and
 * refuses any change to them. Each query method builds a DbExecuteSingleQuery with named
 * parameters and takes a connector from the DataBaseManager singleton. It then runs the query
 * through a reader and maps rows either to Attribute objects or to plain arrays. find(Integer,
 * Integer) goes through find(EntityIdentity), which loads all columns of one attribute. The list
 * methods build light Attribute objects, or Object[] rows, from a few columns only. Attributes
 * loaded here come back in the Unchanged state, and modify accepts only that state.
 */
package mobile.touch.repository.attribute;

import android.support.annotation.NonNull;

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

import mobile.touch.domain.entity.attribute.Attribute;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AttributeRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    /**
     * Returns one AttributeId row per assignment of an attribute to the given entity and element
     * pair; getAssignedAttributes runs it.
     */
    public final static String SelectAssignedAttribute = "select AttributeId from dbo_AttributeAssignment where EntityId = @EntityId and EntityElementId = @EntityElementId";

    /**
     * Joins each attribute to its assignments, so an attribute appears once for each matching
     * assignment row; only the id, value type and name are selected.
     */
    private final static String SelectAttributeDefinitionByAssignmentQuery =
            "select " +
                    "\tattr.AttributeId, " +
                    "\tattr.AttributeValueTypeId, " +
                    "\tattr.Name " +
                    "from dbo_Attribute attr " +
                    "\tjoin dbo_AttributeAssignment attra on attra.AttributeId = attr.AttributeId " +
                    "where " +
                    " attra.EntityId = @EntityId " +
                    " and attra.EntityElementId = @EntityElementId ";

    private final static String SelectAttributesInfoListQuery =
            "select " +
                    "\tattr.AttributeId, " +
                    "\tattr.AttributeValueTypeId, " +
                    "\tattr.Name, " +
                    "\tattra.VisibileRuleSetId " +
                    "from dbo_Attribute attr " +
                    "\tinner join dbo_AttributeAssignment attra on attra.AttributeId = attr.AttributeId " +
                    "where " +
                    "\tattr.AttributeValueTypeId in (5,6)" +
                    "\tand " +
                    "\t(" +
                    "\t\t(" +
                    "\t\t\t@EntityId is null and attr.AttributeId in (@AttributeIds) " +
                    "\t\t)" +
                    "\t\tor" +
                    "\t\t(" +
                    "\t\t\tattra.EntityId = @EntityId and attra.EntityElementId = ifnull(@EntityElementId,attra.EntityElementId) " +
                    "\t\t)" +
                    "\t)";

    /**
     * Has no where clause of its own; find passes it to bindParameters together with the identity.
     * The column name MimiumValue must stay as it is, because find looks up the ordinal by that
     * exact name.
     */
    private static final String SelectQuery =
            "select " +
                    "AttributeId, " +
                    "Name, " +
                    "AttributeValueTypeId, " +
                    "MimiumValue, " +
                    "MaximumValue, " +
                    "DefaultValue, " +
                    "DefaultValueEntryId, " +
                    "ParentAttributeId, " +
                    "ValuesFromEntityId, " +
                    "ValuesFromEntityElementId, " +
                    "IsSystem, " +
                    "Format, " +
                    "HierarchyMultiplicity, " +
                    "SortModeId " +
                    "from dbo_Attribute";

    public AttributeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Ignores additionalElementId and looks the attribute up by AttributeId alone. The cast holds
     * because find(EntityIdentity) only ever builds an Attribute, or returns null when no row
     * matches.
     */
    @Override
    public Attribute find(Integer id, Integer additionalElementId)
            throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AttributeId", id);
        return (Attribute) this.find(entityIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters receives SelectQuery, the identity and the empty list, and its returned
        // text is the query that actually runs with that list.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        Attribute entity = null;

        IDataReader reader = connector.executeReader(query);
        try
        {
        // Reads only the first row, so at most one Attribute is built; when there is no row,
        // entity stays null and null is returned.
        if (reader.nextResult())
        {
            int idOrd = reader.getOrdinal("AttributeId");
            int nOrd = reader.getOrdinal("Name");
            int vTOrd = reader.getOrdinal("AttributeValueTypeId");
            int minOrd = reader.getOrdinal("MimiumValue");
            int mixOrd = reader.getOrdinal("MaximumValue");
            int defValOrd = reader.getOrdinal("DefaultValue");
            int defValEntIdOrd = reader.getOrdinal("DefaultValueEntryId");
            int pAIdOrd = reader.getOrdinal("ParentAttributeId");
            int vFEIdOrd = reader.getOrdinal("ValuesFromEntityId");
            int vFEIdOrEO = reader.getOrdinal("ValuesFromEntityElementId");
            int iSOrd = reader.getOrdinal("IsSystem");
            int formatOrd = reader.getOrdinal("Format");
            int hieMulOrd = reader.getOrdinal("HierarchyMultiplicity");
            int sMIdOrd = reader.getOrdinal("SortModeId");

            // AttributeId, Name, AttributeValueTypeId and IsSystem are read without a null check.
            // Every other column goes through isDBNull and becomes null when the database holds
            // NULL.
            int attributeId = reader.getInt32(idOrd);
            String name = reader.getString(nOrd);
            int valueTypeId = reader.getInt32(vTOrd);
            String minimumValue = null;
            if (!reader.isDBNull(minOrd))
                minimumValue = reader.getString(minOrd);
            String maximumValue = null;
            if (!reader.isDBNull(mixOrd))
                maximumValue = reader.getString(mixOrd);
            String defaultValue = null;
            if (!reader.isDBNull(defValOrd))
                defaultValue = reader.getString(defValOrd);
            Integer defaultValueEntryId = null;
            if (!reader.isDBNull(defValEntIdOrd))
                defaultValueEntryId = reader.getInt32(defValEntIdOrd);
            Integer parentAttributeId = null;
            if (!reader.isDBNull(pAIdOrd))
                parentAttributeId = reader.getInt32(pAIdOrd);
            Integer valuesFromEntityId = null;
            if (!reader.isDBNull(vFEIdOrd))
                valuesFromEntityId = reader.getInt32(vFEIdOrd);
            Integer valuesFromEntityElementId = null;
            if (!reader.isDBNull(vFEIdOrEO))
                valuesFromEntityElementId = reader.getInt32(vFEIdOrEO);
            boolean isSystem = reader.getBoolean(iSOrd);
            String format = null;
            if (!reader.isDBNull(formatOrd))
                format = reader.getString(formatOrd);
            Integer hierarchyMultiplicity = null;
            if (!reader.isDBNull(hieMulOrd))
                hierarchyMultiplicity = reader.getInt32(hieMulOrd);
            Integer sortModeId = null;
            if (!reader.isDBNull(sMIdOrd))
                sortModeId = reader.getInt32(sMIdOrd);

            // The constructor takes the maximum before the minimum and puts name after them, which
            // is not the order of SelectQuery. Keep these arguments in this order if the signature
            // or the query changes.
            entity = new Attribute(attributeId,
                    valueTypeId,
                    defaultValue,
                    isSystem,
                    maximumValue,
                    minimumValue,
                    name,
                    defaultValueEntryId,
                    parentAttributeId,
                    valuesFromEntityId,
                    valuesFromEntityElementId,
                    hierarchyMultiplicity,
                    sortModeId);
            // Marking the entity Unchanged lets it pass through modify, which throws for every
            // other state.
            entity.setState(EntityState.Unchanged);
            entity.setFormat(format);
        }
        }
        finally
        {
            // Closing in finally releases the reader even when reading a column throws.
            reader.close();
        }

        return entity;
    }


    /**
     * Returns one Object[] per row, laid out as {AttributeId, AttributeValueTypeId, Name,
     * VisibileRuleSetId}; callers read the values by these positions. The list is empty when
     * nothing matches.
     */
    @NonNull
    public List<Object[]> findAttributesInfoList(Integer entityId, Integer entityElementId, List<Integer> attributeIdsCollection) throws Exception {

        List<Object[]> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // A null entityId is passed through as a null parameter, and that switches the query to
        // the branch that filters by attributeIdsCollection.
        DbParameterSingleValue entityIdParameter =
                new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParameter);

        DbParameterSingleValue entityElementIdParameter =
                new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParameter);

        // The ids are turned into text and spliced straight into the template, because a single
        // parameter cannot supply a variable-length in list. The entity and element ids stay as
        // bound parameters.
        String attributeIdsTxt = CSVUtil.arrayListToString(attributeIdsCollection, true);
        String queryTemplate =  SelectAttributesInfoListQuery.replace("@AttributeIds", attributeIdsTxt);


        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);

        // Ordinals are resolved once, before the loop, and reused for every row.
        int attributeIdIdx = reader.getOrdinal("AttributeId");
        int attributeVTypeIdIdx = reader.getOrdinal("AttributeValueTypeId");
        int nameIdx = reader.getOrdinal("Name");
        int visibileRuleSetIdIdx = reader.getOrdinal("VisibileRuleSetId");

        while (reader.nextResult())
        {
            Integer attributeId = reader.getInt32(attributeIdIdx);
            Integer attributeValueTypeId = reader.getInt32(attributeVTypeIdIdx);
            String name = reader.getString(nameIdx);
            Integer visibileRuleSetId = reader.getInt32(visibileRuleSetIdIdx);

            Object[] item = new Object[]{attributeId, attributeValueTypeId, name, visibileRuleSetId};

            result.add(item);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the assigned attribute ids in the order the reader yields them, with one entry per
     * assignment row, or an empty list when there are none.
     */
    public List<Integer> getAssignedAttributes(Integer entityId, Integer entityElementId) throws Exception {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParameter =
                new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParameter);

        DbParameterSingleValue entityElementIdParameter =
                new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParameter);

        query.setQueryTemplate(SelectAssignedAttribute);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);

        int attributeIdIdx = reader.getOrdinal("AttributeId");
        List<Integer> result = new ArrayList<>();
        while (reader.nextResult())
        {
            Integer attributeId = reader.getInt32(attributeIdIdx);
            result.add(attributeId);
        }
        reader.close();
        return result;
    }

    /**
     * Builds Attribute objects that carry only the id, the value type and the name. The remaining
     * constructor arguments are null or false, so these objects are not full definitions as loaded
     * by find.
     */
    public List<Attribute> getAttributeDefinitionByAssignment(Integer entityId, Integer entityElementId) throws Exception {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParameter =
                new DbParameterSingleValue("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParameter);

        DbParameterSingleValue entityElementIdParameter =
                new DbParameterSingleValue("@EntityElementId", DbType.Integer, entityElementId);
        parameterList.add(entityElementIdParameter);

        query.setQueryTemplate(SelectAttributeDefinitionByAssignmentQuery);
        query.setParameterList(parameterList);

        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader reader = connector.executeReader(query);

        int attributeIdIdx = reader.getOrdinal("AttributeId");
        int attributeVTIdIdx = reader.getOrdinal("AttributeValueTypeId");
        int nameIdx = reader.getOrdinal("Name");
        List<Attribute> result = new ArrayList<>();

        while (reader.nextResult())
        {
            Integer attributeId = reader.getInt32(attributeIdIdx);
            Integer attributeVTId = reader.getInt32(attributeVTIdIdx);
            // The name is read with getNString here, while the other methods use getString.
            String name = reader.getNString(nameIdx);

            Attribute attribute = new Attribute(attributeId, attributeVTId,null,false, null,null, name,null,null,null,null,null,null);
            result.add(attribute);
        }

        reader.close();
        return result;
    }


    /**
     * Makes the repository read-only: an Unchanged item is returned as it is, while New, Changed
     * and Deleted items raise a LibraryException. Its message comes from Dictionary.translate,
     * called with a key and default text. Any other state gets a separate message.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws LibraryException
    {
        switch (item.getState())
        {
            case Unchanged:
                return item;

            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(
                        Dictionary.getInstance().translate("c99681e8-c0b1-4778-a358-30fbf6fca025",
                                "Encja nie może zostać zmodyfikowana.", ContextType.Error));

            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate("f6211df4-5c7d-4cf6-8253-24b278d560d9",
                                "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }
}
