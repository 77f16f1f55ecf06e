/*
 * Loads address geo definition elements from the dbo_AddressGeoDefinitionElement table as
 * read-only entities. Both single-row find overloads end in find(EntityIdentity), which hands the
 * shared select and the identity to bindParameters. getAddressGeoDefinitionElements filters the
 * same select by definition and sorts it. Both paths first map column names to reader ordinals
 * with createIndexTable, then build each row with createAddressGeoDefinitionElement. The list path
 * wraps its results in an AddressDefinitionElementCollection. modify accepts only Unchanged
 * entities, so nothing is ever written back.
 */
package mobile.touch.repository.party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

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

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.party.AddressDefinitionElementCollection;
import mobile.touch.domain.entity.party.AddressGeoDefinitionElement;
import mobile.touch.domain.entity.party.AddressGeoElement;
import mobile.touch.domain.entity.party.AddressGeoElementEditMode;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AddressGeoDefinitionElementRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Slots in the ordinal table built by createIndexTable; each constant picks where one column's
     * reader ordinal is stored, so reading a row does not depend on the column order of the
     * select.
     */
    private static final int ADDRESS_GEO_DEFINITION_ELEMENT_ID_INDEX = 0;
    private static final int ADDRESS_GEO_DEFINITION_ID_INDEX = 1;
    private static final int ADDRESS_GEO_ELEMENT_ID_INDEX = 2;
    private static final int SEQUENCE_INDEX = 3;
    private static final int ENABLED_RULE_SET_ID_INDEX = 4;
    private static final int REQUIRED_RULE_SET_ID_INDEX = 5;
    private static final int VISIBLE_RULE_SET_ID_INDEX = 6;
    private static final int VALIDATION_RULE_SET_ID_INDEX = 7;
    private static final int VALIDATION_ALGORITHM_ID_INDEX = 8;
    private static final int ADDRESS_GEO_ELEMENT_EDIT_MODE_ID_INDEX = 9;
    /**
     * Size of the ordinal table; it must stay one above the highest slot constant (9 here, so 10),
     * or the last assignment in createIndexTable goes out of bounds.
     */
    private static final int FIELD_COUNT = 10;
    /**
     * Column list shared by every read; the list query appends its where and order by clauses
     * straight after the table name, and every column named here must also be looked up by name in
     * createIndexTable.
     */
    private static final String SELECT_QUERY = "select AddressGeoDefinitionElementId, AddressGeoDefinitionId, AddressGeoElementId, Sequence, EnabledRuleSetId, RequiredRuleSetId, VisibleRuleSetId, ValidationRuleSetId, ValidationAlgorithmId," +
            "AddressGeoElementEditModeId from dbo_AddressGeoDefinitionElement";

    public AddressGeoDefinitionElementRepository(@Nullable RepositoryIdentity repositoryIdentity) throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    @Nullable
    public EntityElement find(@NonNull EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();
        // bindParameters takes the select and the identity and returns the template to run, adding
        // any values it binds to the parameters list.
        String queryTemplate = bindParameters(SELECT_QUERY, entityIdentity, parameters);
        query.setQueryTemplate(queryTemplate);
        query.setParameterList(parameters);
        IDataReader reader = _connector.executeReader(query);
        AddressGeoDefinitionElement element = null;
        try
        {
            // Only the first row is read; with no row the method returns null. The reader is
            // closed in finally so it is released even when building the element throws.
            if (reader.nextResult())
            {
                int[] indexes = createIndexTable(reader);
                element = createAddressGeoDefinitionElement(reader, indexes);
                // Marked Unchanged so the entity passes modify, which rejects every other state.
                element.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            reader.close();
        }
        return element;
    }

    @Nullable
    public AddressGeoDefinitionElement find(int addressGeoDefinitionElementId) throws Exception
    {
        // Delegates with no additional id.
        return find(addressGeoDefinitionElementId, null);
    }

    @Nullable
    @Override
    public AddressGeoDefinitionElement find(@NonNull Integer addressGeoDefinitionElementId, @Nullable Integer additionalId) throws Exception
    {
        // The identity is built on the key column alone, so additionalId has no effect here; the
        // cast holds because find(EntityIdentity) builds only AddressGeoDefinitionElement
        // instances or returns null.
        EntityIdentity entityIdentity = new EntityIdentity("AddressGeoDefinitionElementId", addressGeoDefinitionElementId);

        return (AddressGeoDefinitionElement) this.find(entityIdentity);
    }

    @NonNull
    public AddressDefinitionElementCollection getAddressGeoDefinitionElements(int addressGeoDefinitionId) throws Exception
    {
        AddressDefinitionElementCollection addressDefinitionElementCollection = new AddressDefinitionElementCollection();
        List<AddressGeoDefinitionElement> addressGeoDefinitionElements = new ArrayList<>();

        StringBuilder queryStringBuilder = new StringBuilder(SELECT_QUERY);
        queryStringBuilder.append(" where AddressGeoDefinitionId");
        queryStringBuilder.append(" = @AddressGeoDefinitionId");
        // Sequence gives the order and the element id breaks ties, so equal sequences still come
        // back in a stable order, for example Sequence 1 with ids 7 and 3 yields 3 then 7.
        queryStringBuilder.append(" order by Sequence, AddressGeoDefinitionElementId");

        String query = queryStringBuilder.toString();
        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery(query);
        dbExecuteSingleQuery.addSingleParameter("@AddressGeoDefinitionId", DbType.Integer, addressGeoDefinitionId);

        IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
        try
        {
            // Ordinals are resolved once before the loop and reused for every row. An empty result
            // gives an empty collection, never null.
            int[] indexes = createIndexTable(reader);
            while (reader.nextResult())
            {
                AddressGeoDefinitionElement addressGeoDefinitionElement = createAddressGeoDefinitionElement(reader, indexes);
                addressGeoDefinitionElements.add(addressGeoDefinitionElement);
            }
        }
        finally
        {
            reader.close();
        }
        addressDefinitionElementCollection.addAddressGeoDefinitionElements(addressGeoDefinitionElements);
        return addressDefinitionElementCollection;
    }

    @Override
    public EntityElement modify(@NonNull EntityElement item) throws Exception
    {
        // Read-only guard: Unchanged items are returned as they are; New, Changed and Deleted
        // raise a LibraryException with a translated message, and any other state raises one with
        // a different message.
        switch (item.getState())
        {
            case Unchanged:
                break;
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("E710139D-1E6D-4302-99D2-B1E64FD4649F", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
            default:
                throw new LibraryException(Dictionary.getInstance().translate("084BD7B8-B939-4719-B6D9-D40864294382", "Nieobsługiwany stan encji.", ContextType.Error));
        }
        return item;
    }

    @NonNull
    private AddressGeoDefinitionElement createAddressGeoDefinitionElement(@NonNull IDataReader reader, @NonNull int[] indexes) throws Exception
    {
        // Key, definition, element, sequence and the enabled, required and visible rule set ids
        // are read as plain ints; the validation rule set, validation algorithm and edit mode may
        // be null.
        int addressGeoDefinitionElementId = reader.getInt32(indexes[ADDRESS_GEO_DEFINITION_ELEMENT_ID_INDEX]);
        int addressGeoDefinitionId = reader.getInt32(indexes[ADDRESS_GEO_DEFINITION_ID_INDEX]);
        int addressGeoElementId = reader.getInt32(indexes[ADDRESS_GEO_ELEMENT_ID_INDEX]);
        int sequence = reader.getInt32(indexes[SEQUENCE_INDEX]);
        int enabledRuleSetId = reader.getInt32(indexes[ENABLED_RULE_SET_ID_INDEX]);
        int requiredRuleSetId = reader.getInt32(indexes[REQUIRED_RULE_SET_ID_INDEX]);
        int visibleRuleSetId = reader.getInt32(indexes[VISIBLE_RULE_SET_ID_INDEX]);
        Integer validationRuleSetId = reader.getNInt32(indexes[VALIDATION_RULE_SET_ID_INDEX]);
        Integer validationAlgorithmId = reader.getNInt32(indexes[VALIDATION_ALGORITHM_ID_INDEX]);
        // Edit mode is null when the column is DB null, otherwise its int id is mapped through
        // AddressGeoElementEditMode.getType.
        AddressGeoElementEditMode addressGeoElementEditMode = reader
            .isDBNull(indexes[ADDRESS_GEO_ELEMENT_EDIT_MODE_ID_INDEX]) ? null : AddressGeoElementEditMode.getType(reader.getInt32(indexes[ADDRESS_GEO_ELEMENT_EDIT_MODE_ID_INDEX]));

        // The element id is resolved to an AddressGeoElement through its static lookup, so the
        // entity holds the element object rather than a bare id.
        AddressGeoElement addressGeoElement = AddressGeoElement.getAddressGeoElement(addressGeoElementId);

        AddressGeoDefinitionElement addressGeoDefinitionElement =
            new AddressGeoDefinitionElement(addressGeoDefinitionElementId, addressGeoDefinitionId, addressGeoElement, sequence, enabledRuleSetId,
                requiredRuleSetId, visibleRuleSetId, validationRuleSetId, validationAlgorithmId, addressGeoElementEditMode);
        return addressGeoDefinitionElement;
    }

    @NonNull
    private int[] createIndexTable(@NonNull IDataReader reader)
    {
        // Fills each slot with the ordinal of the column of that name; the names must match the
        // columns in SELECT_QUERY.
        int[] indexesArray = new int[FIELD_COUNT];
        indexesArray[ADDRESS_GEO_DEFINITION_ELEMENT_ID_INDEX] = reader.getOrdinal("AddressGeoDefinitionElementId");
        indexesArray[ADDRESS_GEO_DEFINITION_ID_INDEX] = reader.getOrdinal("AddressGeoDefinitionId");
        indexesArray[ADDRESS_GEO_ELEMENT_ID_INDEX] = reader.getOrdinal("AddressGeoElementId");
        indexesArray[SEQUENCE_INDEX] = reader.getOrdinal("Sequence");
        indexesArray[ENABLED_RULE_SET_ID_INDEX] = reader.getOrdinal("EnabledRuleSetId");
        indexesArray[REQUIRED_RULE_SET_ID_INDEX] = reader.getOrdinal("RequiredRuleSetId");
        indexesArray[VISIBLE_RULE_SET_ID_INDEX] = reader.getOrdinal("VisibleRuleSetId");
        indexesArray[VALIDATION_RULE_SET_ID_INDEX] = reader.getOrdinal("ValidationRuleSetId");
        indexesArray[VALIDATION_ALGORITHM_ID_INDEX] = reader.getOrdinal("ValidationAlgorithmId");
        indexesArray[ADDRESS_GEO_ELEMENT_EDIT_MODE_ID_INDEX] = reader.getOrdinal("AddressGeoElementEditModeId");

        return indexesArray;
    }

}
