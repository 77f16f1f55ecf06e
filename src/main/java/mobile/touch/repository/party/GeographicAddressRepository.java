/*
 * Stores geographic addresses in the dbo_AddressGeo table and reads them back joined to their
 * party links in dbo_PartyAddress and their coordinates in dbo_Coordinates. Reads build each
 * GeographicAddress through createIndexTable and createEntity, so every select must return the
 * same column aliases. Writes go through modify, which picks insert, update or delete from the
 * entity state. modifyList and deleteList also keep the party link rows in step through
 * PartyAddressRepository and commit them once. getHierarchyForAddressElement starts from a postal
 * code and climbs the street, city, county and higher levels through setElement and
 * findParentElementFor, clearing any level whose value cannot be decided.
 */
package mobile.touch.repository.party;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.CSVUtil;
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

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.party.AddressGeoElement;
import mobile.touch.domain.entity.party.GeographicAddress;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.service.ExternalDataSourceManager;

/**
 * Repository for GeographicAddress rows, run through the connector, parameter helpers and
 * bindParameters that it uses from its base class; it keeps no per-call state in fields, so each
 * method builds and closes its own query and reader.
 */
public class GeographicAddressRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Data source identifier that findList hands to ExternalDataSourceManager to choose between
     * SELECT_LIST_QUERY and SELECT_LIST_FROM_EXTERNAL_DATA_SOURCE_QUERY.
     */
    public static final int GEO_EXTERNAL_DATA_SOURCE_ID = 1;

    /**
     * Used both in DELETE_QUERY and as the key under which insertEntity asks TablePoolRepository
     * for the next free identifier.
     */
    private static final String TABLE_NAME = "dbo_AddressGeo";

    /**
     * Every address linked to one party through the join on dbo_PartyAddress, with coordinates
     * left-joined so an address without a CoordinatesId still appears with null Latitude,
     * Longitude and Ratio; the aliases must match the names read in createIndexTable.
     */
    private static final String SELECT_LIST_QUERY =
            "select " +
            "	adg.AddressGeoId, " +
            "	adg.ValidFrom, " +
            "	adg.ValidTo, " +
            "	adg.Street, " +
            "	adg.HouseNumber, " +
            "	adg.City, " +
            "	adg.PostalCode, " +
            "	adg.PostId, " +
            "	adg.CountyId, " +
            "	adg.SubprovinceId, " +
            "	adg.ProvinceId, " +
            "	adg.CountryId, " +
            "	adg.CoordinatesId, " +
            "	pad.UseName, " +
            "	coor.Latitude, " +
            "	coor.Longitude, " +
            "	coor.Ratio," +
            "	pad.Ordinal, " +
            "   adg.Address, " +
            "	adg.CityId, " +
            "	adg.StreetId " +
            "from " +
            "	dbo_AddressGeo adg " +
            "	inner join dbo_PartyAddress pad on pad.AddressId = adg.AddressGeoId and pad.EntityId = 38 " +
            "	left join dbo_Coordinates coor on adg.CoordinatesId = coor.CoordinatesId " +
            "where " +
            "	pad.PartyId = @PartyId";

    /**
     * Same rows and aliases as SELECT_LIST_QUERY, but Street, City and PostalCode come from the
     * dictionary tables when the stored StreetId, CityId or PostId matches a row there, and fall
     * back to the text stored on the address otherwise; for example a row with StreetId 12 whose
     * street name exists returns that name, while a row with a null StreetId keeps its own Street
     * text.
     */
    private static final String SELECT_LIST_FROM_EXTERNAL_DATA_SOURCE_QUERY =
            "select " +
                    "	adg.AddressGeoId, " +
                    "	adg.ValidFrom, " +
                    "	adg.ValidTo, " +
                    "	ifnull(s.Name, adg.Street) as Street, " +
                    "	adg.HouseNumber, " +
                    "	ifnull(c.Name, adg.City) as City, " +
                    "	ifnull(p.Name, adg.PostalCode) as PostalCode, " +
                    "	adg.PostId, " +
                    "	adg.CountyId, " +
                    "	adg.SubprovinceId, " +
                    "	adg.ProvinceId, " +
                    "	adg.CountryId, " +
                    "	adg.CoordinatesId, " +
                    "	pad.UseName, " +
                    "	coor.Latitude, " +
                    "	coor.Longitude, " +
                    "	coor.Ratio," +
                    "	pad.Ordinal, " +
                    "   adg.Address, " +
                    "	adg.CityId, " +
                    "	adg.StreetId from " +
                    "	dbo_AddressGeo adg " +
                    "	inner join dbo_PartyAddress pad on pad.AddressId = adg.AddressGeoId and pad.EntityId = 38 " +
                    "	left join dbo_Coordinates coor on adg.CoordinatesId = coor.CoordinatesId " +
                    "	left outer join dbo_Post p on adg.PostId = p.PostId " +
                    "	left outer join dbo_City c on adg.CityId = c.CityId " +
                    "	left outer join dbo_Street s on adg.StreetId = s.StreetId where " +
                    "	pad.PartyId = @PartyId";

    /**
     * No where clause: find passes this template to bindParameters together with the requested
     * identity, and only the first row read is used.
     */
    private static final String SELECT_QUERY =
            "select " +
            "	adg.AddressGeoId, " +
            "	adg.ValidFrom, " +
            "	adg.ValidTo, " +
            "	adg.Street, " +
            "	adg.HouseNumber, " +
            "	adg.City, " +
            "	adg.PostalCode, " +
            "	adg.PostId, " +
            "	adg.CountyId, " +
            "	adg.SubprovinceId, " +
            "	adg.ProvinceId, " +
            "	adg.CountryId, " +
            "	adg.CoordinatesId, " +
            "	pad.UseName, " +
            "	coor.Latitude, " +
            "	coor.Longitude, " +
            "	coor.Ratio," +
            "	pad.Ordinal, " +
            "	adg.Address," +
            "	adg.CityId, " +
            "	adg.StreetId " +
            "from " +
            "	dbo_AddressGeo adg " +
            "	inner join dbo_PartyAddress pad on pad.AddressId = adg.AddressGeoId and pad.EntityId = 38 " +
            "	left join dbo_Coordinates coor on adg.CoordinatesId = coor.CoordinatesId ";

    /**
     * Column list for a new row; the identifier is bound separately by createParams because
     * insertEntity may allocate it just before the insert.
     */
    private static final String INSERT_QUERY =
            "insert into dbo_AddressGeo (" +
            "AddressGeoId, " +
            "ValidFrom, " +
            "ValidTo, " +
            "Street, " +
            "HouseNumber, " +
            "City, " +
            "PostalCode, " +
            "PostId, " +
            "CountyId, " +
            "SubprovinceId, " +
            "ProvinceId, " +
            "CountryId, " +
            "CoordinatesId, " +
            "Address, " +
            "CityId, " +
            "StreetId) " +
            "values (" +
            "@AddressGeoId, " +
            "@ValidFrom, " +
            "@ValidTo, " +
            "@Street, " +
            "@HouseNumber, " +
            "@City, " +
            "@PostalCode, " +
            "@PostId, " +
            "@CountyId, " +
            "@SubprovinceId, " +
            "@ProvinceId, " +
            "@CountryId, " +
            "@CoordinatesId, " +
            "@Address, " +
            "@CityId, " +
            "@StreetId)";

    private static final String UPDATE_QUERY =
            "update " +
            "	dbo_AddressGeo " +
            "set " +
            "	ValidFrom = @ValidFrom, " +
            "	ValidTo = @ValidTo, " +
            "	Street = @Street, " +
            "	HouseNumber = @HouseNumber, " +
            "	City = @City, " +
            "	PostalCode = @PostalCode, " +
            "	PostId = @PostId, " +
            "	CountyId = @CountyId, " +
            "	SubprovinceId = @SubprovinceId, " +
            "	ProvinceId = @ProvinceId, " +
            "	CountryId = @CountryId, " +
            "	CoordinatesId = @CoordinatesId, " +
            "	Address = @Address, " +
            "	CityId = @CityId, " +
            "	StreetId = @StreetId " +
            "where " +
            "	AddressGeoId = @AddressGeoId";

    /**
     * Removes only the address row; the party link is handled separately by PartyAddressRepository
     * in deleteList.
     */
    private static final String DELETE_QUERY =
            "delete from " + TABLE_NAME + " where AddressGeoId = @AddressGeoId";

    /**
     * Matched with like, so the text given to findElementIdForElementAndText acts as a pattern and
     * may match several posts.
     */
    private static final String SELECT_POST_ID_FROM_BY_TEXT_QUERY =
            "select PostId from dbo_Post where PostalCode like @PostalCode";

    /**
     * Returns the parent entry of one attribute entry as Id and Name; findParentElementFor reads
     * the two columns by position 0 and 1, so their order matters.
     */
    private static final String SELECT_PROVINCE_BY_SUBPROVINCE_QUERY =
            "select ate.ParentEntryId as Id, pate.Name as Name from dbo_AttributeEntry ate " +
            " inner join dbo_AttributeEntry pate on pate.AttributeEntryId = ate.ParentEntryId" +
            " where ate.AttributeId = -102 and ate.AttributeEntryId = @ElementId";

    private static final String SELECT_COUNTRY_BY_PROVINCE_QUERY =
            "select ate.ParentEntryId as Id, pate.Name as Name from dbo_AttributeEntry ate " +
            " inner join dbo_AttributeEntry pate on pate.AttributeEntryId = ate.ParentEntryId " +
            " where ate.AttributeId = -101 and ate.AttributeEntryId = @ElementId";

    private static final String SELECT_CITY_BY_STREET_QUERY =
            "select s.CityId as Id, c.Name as Name from dbo_Street s " +
            " inner join dbo_City c on s.CityId = c.CityId where s.StreetId in (@ElementIds)";

    private static final String SELECT_SUBPROVINCE_BY_COUNTY_QUERY =
            "select ate.ParentEntryId as Id, pate.Name as Name from dbo_AttributeEntry ate " +
            " inner join dbo_AttributeEntry pate on pate.AttributeEntryId = ate.ParentEntryId" +
            " where ate.AttributeId = -110 and ate.AttributeEntryId in (@ElementIds)";

    /**
     * Cities are looked up by their own CityId list, with the county name taken from the attribute
     * entry the city points to.
     */
    private static final String SELECT_COUNTY_BY_CITY_QUERY =
            "select c.CountyId as Id, pate.Name as Name from dbo_City c " +
            " inner join dbo_AttributeEntry pate on pate.AttributeEntryId = c.CountyId where c.CityId in (@ElementIds)";

    private static final String SELECT_CHECK_ELEMENT_ASSIGNMENT_QUERY =
            "select 1 where not exists (select 1 from dbo_PostAssignment where EntityId = @EntityId and PostId != @PostId and EntityElementId = @EntityElementId)";

    /**
     * Read by loadCoordinates, which fetches coordinates on their own for an address that already
     * carries a CoordinatesId.
     */
    private static final String SELECT_COORDINATES =
            "select Latitude,Longitude,Ratio from dbo_Coordinates where CoordinatesId = @CoordinatesId";

    /**
     * Lists the streets, cities and counties assigned to one post, with Found set to 1 on the row
     * that matches the address's current street, city or county id; the ordering puts any match
     * first and otherwise streets before cities before counties, and getHierarchyForAddressElement
     * depends on that order when it looks only at the first row.
     */
    private static final String SELECT_ELEMENT_BY_POST_ID_QUERY =
            "SELECT pa.EntityId AS EntityId,\n" +
            "       pa.EntityElementId AS EntityElementId,\n" +
            "       str.Name AS Name,\n" +
            "       CASE WHEN @StreetId = str.StreetId THEN 1 ELSE 0 END AS Found,\n" +
            "       1 AS Ind\n" +
            "  FROM dbo_PostAssignment pa\n" +
            "       INNER JOIN\n" +
            "       dbo_Street str ON pa.EntityId = 915 AND \n" +
            "                         str.StreetId = pa.EntityElementId\n" +
            " WHERE pa.PostId = @PostId\n" +
            "UNION\n" +
            "SELECT pa.EntityId AS EntityId,\n" +
            "       pa.EntityElementId AS EntityElementId,\n" +
            "       ct.Name AS Name,\n" +
            "       CASE WHEN @CityId = ct.CityId THEN 1 ELSE 0 END AS Found,\n" +
            "       2 AS Ind\n" +
            "  FROM dbo_PostAssignment pa\n" +
            "       INNER JOIN\n" +
            "       dbo_City ct ON pa.EntityId = 916 AND \n" +
            "                      ct.CityId = pa.EntityElementId\n" +
            " WHERE pa.PostId = @PostId\n" +
            "UNION\n" +
            "SELECT pa.EntityId AS EntityId,\n" +
            "       pa.EntityElementId AS EntityElementId,\n" +
            "       ate.Name AS Name,\n" +
            "       CASE WHEN @CountyId = ate.AttributeEntryId THEN 1 ELSE 0 END AS Found,\n" +
            "       3 AS Ind\n" +
            "  FROM dbo_PostAssignment pa\n" +
            "       INNER JOIN\n" +
            "       dbo_AttributeEntry ate ON pa.EntityId = 277 AND \n" +
            "                                 ate.AttributeEntryId = pa.EntityElementId\n" +
            " WHERE pa.PostId = @PostId\n" +
            " ORDER BY Found DESC,\n" +
            "          Ind ASC";

    public GeographicAddressRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity identity)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        // bindParameters adds to the template and fills the parameter list from the identity, so
        // the list must be handed to the query after this call.
        String sql = bindParameters(SELECT_QUERY, identity, parameters);

        query.setQueryTemplate(sql);
        query.setParameterList(parameters);

        IDataReader dataReader = this._connector.executeReader(query);

        GeographicAddress geographicAddress = null;

        // Only the first row is turned into an entity; with no row the method returns null.
        if (dataReader.nextResult())
        {
            int[] indexTable = this.createIndexTable(dataReader);
            geographicAddress = this.createEntity(dataReader, indexTable);
        }

        // The reader is closed before returning in both cases, but an exception from createEntity
        // would leave it open.
        dataReader.close();

        return geographicAddress;
    }

    /**
     * Selects GeographicAddress items for given partyId.
     * @param partyId Identifier of Party for which items should be selected.
     * @return Map with all GeographicAddress for given Party identifier, keyed by address identifier.
     * @throws Exception Exception during select list.
     */
    public Map<Integer, GeographicAddress> findList(int partyId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        // The single party filter is shared by both list queries, which bind the same @PartyId
        // name.
        DbParameterSingleValue parameter = createParameter("@PartyId", DbType.Integer, partyId);
        parameters.add(parameter);

        Map<Integer, GeographicAddress> geographicAddresses = new HashMap<Integer, GeographicAddress>();

        // Checked on every call, so the query choice follows the external source appearing or
        // disappearing between calls.
        boolean isExternalDataSourceExists = ExternalDataSourceManager.getInstance().externalDataSourceExists(GEO_EXTERNAL_DATA_SOURCE_ID);

        if (isExternalDataSourceExists)
        {
            query.setQueryTemplate(SELECT_LIST_FROM_EXTERNAL_DATA_SOURCE_QUERY);
        }
        else
        {
            query.setQueryTemplate(SELECT_LIST_QUERY);
        }

        query.setParameterList(parameters);
        IDataReader dataReader = this._connector.executeReader(query);
        // Column ordinals are taken once before the loop and reused for every row, since they do
        // not depend on the row position.
        int[] indexTable = this.createIndexTable(dataReader);

        // nextResult moves the reader to the next row here; the loop stops when no row is left,
        // leaving an empty map for a party with no addresses.
        while (dataReader.nextResult())
        {
            GeographicAddress item = createEntity(dataReader, indexTable);
            item.setState(EntityState.Unchanged);

            // Keyed by address identifier, so if the same address is linked to the party twice the
            // row read last replaces the earlier one.
            geographicAddresses.put(item.getId(), item);
        }

        dataReader.close();

        return geographicAddresses;
    }

    /**
     * Returns map with hierarchy for given geographic element (only AddressGeoElement.POSTAL_CODE is handled).
     * @param element Address element for which hierarchy will be obtained.
     * @param elementId Identifier of element for which hierarchy will be obtained.
     * @param elementTextValue Text value of element used only when elementId = null (its needs to obtain identifier of element).
     * @param geographicAddress Address whose current city, street and county identifiers are compared with the hierarchy.
     * @return Map with elements with its identifier and text value from element hierarchy.
     * @throws LibraryException Exception during load hierarchy elements for given element identifier.
     * When remaining address elements have no value "null, null" is set for them in map.
     * Result can have value null in case when elementTextValue is set (and other params) and no element with
     * such text value exists (this mean that no hierarchy out for value can exists).
     * Also in such case it is possible that there are more than one elements in this hierarchy.
     * In such case only last level of hierarchy is set with 'null, null' and all parent elements of
     * ambiguity hierarchy are not exists in map.
     */
    @Nullable
    public Map<AddressGeoElement, Pair<Integer, String>> getHierarchyForAddressElement(AddressGeoElement element, Integer elementId, String elementTextValue, GeographicAddress geographicAddress)
            throws LibraryException
    {
        // Stays null, and is returned as null, only when no post identifier can be found; any
        // other element with an identifier gets an empty map because the switch below handles
        // POSTAL_CODE alone.
        Map<AddressGeoElement, Pair<Integer, String>> hierarchyMap = null;

        Integer postId = elementId;

        // The text lookup is tried only without an identifier and with non-empty text;
        // findElementIdForElementAndText returns null both when nothing matches and when several
        // posts match.
        if (postId == null && elementTextValue != null && !elementTextValue.isEmpty())
        {
            postId = findElementIdForElementAndText(element, elementTextValue);
        }

        if (postId != null)
        {
            hierarchyMap = new HashMap<>();

            switch (element)
            {
                case POSTAL_CODE:
                {
                    // The postal code itself is added only when it was resolved from text, so a
                    // caller that already passed the identifier does not get it back in the map.
                    if (elementId == null)
                    {
                        hierarchyMap.put(element, Pair.create(postId, elementTextValue));
                    }

                    // geographicAddress must not be null here, since its city, street and county
                    // identifiers become the Found comparison values.
                    DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_ELEMENT_BY_POST_ID_QUERY);

                    query.addSingleParameter("@PostId", DbType.Integer, postId);
                    query.addSingleParameter("@CityId", DbType.Integer, geographicAddress.getCityId());
                    query.addSingleParameter("@StreetId", DbType.Integer, geographicAddress.getStreetId());
                    query.addSingleParameter("@CountyId", DbType.Integer, geographicAddress.getCountyId());

                    // One set per level collects every identifier assigned to the post; setElement
                    // and findParentElementFor later use these sets to decide whether a level is
                    // unambiguous, and findParentElementFor adds further levels to this same map.
                    Map<AddressGeoElement, Set<Integer>> parentElements = new HashMap<>(3);

                    Set<Integer> streetElements = new HashSet<>(), cityElements = new HashSet<>(), countyElements = new HashSet<>();
                    parentElements.put(AddressGeoElement.STREET, streetElements);
                    parentElements.put(AddressGeoElement.CITY, cityElements);
                    parentElements.put(AddressGeoElement.COUNTY, countyElements);

                    IDataReader reader = this._connector.executeReader(query);

                    // Becomes true when the post has a second assigned row of any type, which
                    // makes the first row's level ambiguous.
                    boolean hasAnother = false;

                    // No row means the post has no assignments, and the map keeps at most the
                    // postal code entry.
                    if (reader.read())
                    {
                        EntityType entityType = EntityType.getType(reader.getInt32(reader.getOrdinal("EntityId")));
                        EntityType firstEntityType = entityType;
                        Integer entityElementId = reader.getInt32(reader.getOrdinal("EntityElementId"));
                        String name = reader.getString(reader.getOrdinal("Name"));
                        // Because of the query order, Found false on the first row means no row
                        // matches the address's current street, city or county.
                        boolean found = reader.getBoolean(reader.getOrdinal("Found"));

                        addTo(streetElements, cityElements, countyElements, entityType, entityElementId);

                        if (!found)
                        {
                            // Captures the first row now, because entityElementId is reused while
                            // the remaining rows are read.
                            Pair<Integer, String> elementForUser = Pair.create(entityElementId, name);

                            //To check if there is only one entity for post id
                            if (reader.read())
                            {
                                entityType = EntityType.getType(reader.getInt32(reader.getOrdinal("EntityId")));
                                entityElementId = reader.getInt32(reader.getOrdinal("EntityElementId"));

                                addTo(streetElements, cityElements, countyElements, entityType, entityElementId);

                                hasAnother = true;
                            }

                            // Drains the rest of the rows only to record their identifiers in the
                            // per-level sets used by the parent lookups.
                            while (reader.read())
                            {
                                entityType = EntityType.getType(reader.getInt32(reader.getOrdinal("EntityId")));
                                entityElementId = reader.getInt32(reader.getOrdinal("EntityElementId"));

                                addTo(streetElements, cityElements, countyElements, entityType, entityElementId);
                            }

                            // A pair of two nulls marks a level whose value has to be cleared for
                            // the user.
                            Pair<Integer, String> NULL_VALUE = Pair.create(null, null);

                            // The first row's type is the lowest level assigned to the post, since
                            // streets sort before cities and cities before counties.
                            switch (firstEntityType)
                            {
                                case Street:
                                    // With a single street row, entityElementId still holds that
                                    // street, so its city is looked up directly.
                                    if (!hasAnother)
                                    {
                                        hierarchyMap.put(AddressGeoElement.STREET, elementForUser);
                                        setElement(AddressGeoElement.CITY, entityElementId, hierarchyMap, parentElements);
                                    }
                                    else
                                    {
                                        // Several assignments clear the street, and the city is
                                        // looked up with a null id, which makes
                                        // findParentElementFor use all collected street ids; for
                                        // example streets 4 and 9 in one city 7 give a single city
                                        // 7, while cities 7 and 8 leave CITY unset.
                                        hierarchyMap.put(AddressGeoElement.STREET, NULL_VALUE);
                                        setElement(AddressGeoElement.CITY, null, hierarchyMap, parentElements);
                                    }
                                    break;
                                // A city as the lowest assigned level means no street is tied to
                                // the post, so the street is cleared and the search starts at the
                                // county.
                                case City:
                                    hierarchyMap.put(AddressGeoElement.STREET, NULL_VALUE);

                                    if (!hasAnother)
                                    {
                                        hierarchyMap.put(AddressGeoElement.CITY, elementForUser);
                                        setElement(AddressGeoElement.COUNTY, entityElementId, hierarchyMap, parentElements);
                                    }
                                    else
                                    {
                                        setElement(AddressGeoElement.COUNTY, null, hierarchyMap, parentElements);
                                    }
                                    break;
                                // Street and city are both cleared because only counties are
                                // assigned to the post; the search starts at the subprovince.
                                case County:
                                    hierarchyMap.put(AddressGeoElement.STREET, NULL_VALUE);
                                    hierarchyMap.put(AddressGeoElement.CITY, NULL_VALUE);

                                    if (!hasAnother)
                                    {
                                        hierarchyMap.put(AddressGeoElement.COUNTY, elementForUser);
                                        setElement(AddressGeoElement.SUBPROVINCE, entityElementId, hierarchyMap, parentElements);
                                    }
                                    else
                                    {
                                        setElement(AddressGeoElement.SUBPROVINCE, null, hierarchyMap, parentElements);
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            // A matching county ranks after any matching street or city, so when
                            // it comes first only the county matches and the address's own city
                            // and street are checked one by one against other posts.
                            if (entityType == EntityType.County)
                            {
                                if (geographicAddress.getCityId() != null)
                                    checkElement(AddressGeoElement.CITY, postId, geographicAddress.getCityId(), hierarchyMap);

                                if (geographicAddress.getStreetId() != null)
                                    checkElement(AddressGeoElement.STREET, postId, geographicAddress.getStreetId(), hierarchyMap);
                            }
                            else if (entityType == EntityType.Street && geographicAddress.getStreetId() != null)
                            {
                                // The current street is kept with its stored text and becomes the
                                // starting point for the city lookup; a matching city as the first
                                // row adds nothing beyond this branch.
                                Pair<Integer, String> elementForUser = Pair.create(geographicAddress.getStreetId(), geographicAddress.getStreet());

                                hierarchyMap.put(AddressGeoElement.STREET, elementForUser);
                                setElement(AddressGeoElement.CITY, geographicAddress.getStreetId(), hierarchyMap, parentElements);
                            }
                        }
                    }

                    // Closed after every branch, including the one where no row was read.
                    reader.close();

                    break;
                }
            }
        }

        return hierarchyMap;
    }

    /**
     * Sorts one assigned identifier into the set of its level; any other entity type is ignored,
     * and duplicate identifiers collapse because the targets are sets.
     */
    private void addTo(Set<Integer> streetElements, Set<Integer> cityElements, Set<Integer> countyElements,
                       EntityType entityType, Integer entityElementId)
    {
        if (entityType == EntityType.Street)
        {
            streetElements.add(entityElementId);
        }
        else if (entityType == EntityType.City)
        {
            cityElements.add(entityElementId);
        }
        else if (entityType == EntityType.County)
        {
            countyElements.add(entityElementId);
        }
    }

    /**
     * Decides whether an address element can stay with the given post: an element assigned to a
     * different post is cleared to two nulls, otherwise its identifier is kept with a null name;
     * elements other than STREET and CITY leave the map untouched.
     */
    private void checkElement(AddressGeoElement element, Integer postId, Integer elementId, Map<AddressGeoElement,
            Pair<Integer, String>> hierarchyMap)
            throws LibraryException
    {
        DbExecuteSingleQuery query = null;

        switch (element)
        {
            case STREET:
            case CITY:
                query = new DbExecuteSingleQuery(SELECT_CHECK_ELEMENT_ASSIGNMENT_QUERY);

                // The same assignment query serves both levels, told apart only by the entity type
                // value bound here.
                query.addSingleParameter("@EntityId", DbType.Integer, (element == AddressGeoElement.CITY ?
                        EntityType.City.getValue() : EntityType.Street.getValue()));
                query.addSingleParameter("@PostId", DbType.Integer, postId);
                query.addSingleParameter("@EntityElementId", DbType.Integer, elementId);
                break;
        }

        if (query != null)
        {
            Object result = this._connector.executeScalar(query);

            // The query returns no row when another post owns the element, which executeScalar
            // reports as null.
            if (result == null)
            {
                //Element is assigned to another post, so its value is cleared
                Pair<Integer, String> NULL_VALUE = Pair.create(null, null);
                hierarchyMap.put(element, NULL_VALUE);
            }
            else
            {
                // The name is left null here, since only the identifier is confirmed.
                Pair<Integer, String> value = Pair.create(elementId, null);
                hierarchyMap.put(element, value);
            }
        }
    }

    /**
     * Dispatches on the entity state: New inserts, Changed updates, Deleted removes and returns
     * null, Unchanged does nothing; any other state throws a LibraryException, and a
     * non-GeographicAddress entity fails on the cast.
     */
    @Override
    public EntityElement modify(EntityElement entity)
            throws Exception
    {
        switch (entity.getState())
        {
            case Unchanged:
                break;
            case New:
                entity = insertEntity((GeographicAddress) entity);
                break;
            case Changed:
                entity = updateEntity((GeographicAddress) entity);
                break;
            case Deleted:
                // deleteEntity returns null, so callers of modify get null back for a deleted
                // entity.
                entity = deleteEntity((GeographicAddress) entity);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return entity;
    }

    public void modifyList(List<GeographicAddress> list, int partyId)
            throws Exception
    {
        // One link repository collects all link changes for the whole list and is committed once
        // at the end.
        PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.GeographicAddress.getValue());

        for (GeographicAddress item : list)
        {
            // The state is read before modify, because insertEntity and updateEntity reset it to
            // Unchanged and the link must still receive New, Changed or Deleted.
            EntityState state = item.getState();

            // Items that cannot be saved or have no field filled in are skipped entirely, so
            // neither the address nor its link is written.
            if (item.canBeSaved() && item.isAnyFieldFilledIn())
            {
                // Link data is captured before saving so the link receives the values the user
                // set.
                String useName = item.getUseName();
                Integer ordinal = item.getOrdinal();

                this.modify(item);

                // For a new item the identifier read here is the one insertEntity has just
                // assigned to the same object.
                partyAddressRepository.modifyLink(state, item.getId(), partyId, useName, ordinal);
            }
        }

        // The commit runs even when every item was skipped.
        partyAddressRepository.commit();
    }

    /**
     * Removes each address and its party link; only new items that cannot be saved are skipped,
     * since they were never stored.
     */
    void deleteList(List<GeographicAddress> list, int partyId)
            throws Exception
    {
        PartyAddressRepository partyAddressRepository = new PartyAddressRepository(EntityType.GeographicAddress.getValue());

        for (GeographicAddress item : list)
        {
            if (item.getState() == EntityState.New && !item.canBeSaved())
            {
                continue;
            }

            // Every remaining item is forced to Deleted, so modify always takes the delete path and the link
            // receives the Deleted state.
            item.setState(EntityState.Deleted);

            // Read after the forced state change, so it is always Deleted.
            EntityState state = item.getState();

            String useName = item.getUseName();
            Integer ordinal = item.getOrdinal();

            // The returned null is ignored; the item keeps its identifier, which the link update
            // below still needs.
            this.modify(item);

            partyAddressRepository.modifyLink(state, item.getId(), partyId, useName, ordinal);
        }

        partyAddressRepository.commit();
    }

    /**
     * Fills latitude, longitude and ratio on an address that has a CoordinatesId; a null address
     * or a null CoordinatesId returns at once with nothing changed.
     */
    void loadCoordinates(GeographicAddress geographicAddress)
            throws Exception
    {
        if (geographicAddress == null || geographicAddress.getCoordinatesId() == null)
        {
            return;
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue parameter = createParameter("@CoordinatesId", DbType.Integer, geographicAddress.getCoordinatesId());
        parameters.add(parameter);

        query.setQueryTemplate(SELECT_COORDINATES);
        query.setParameterList(parameters);

        IDataReader dataReader = this._connector.executeReader(query);

        // With no coordinates row the address keeps whatever coordinate values it already had.
        if (dataReader.nextResult())
        {
            Integer latitudeIndex = dataReader.getOrdinal("Latitude");
            Integer longitudeIndex = dataReader.getOrdinal("Longitude");
            Integer ratioIndex = dataReader.getOrdinal("Ratio");

            // Latitude and longitude are kept as strings; the ratio may come back null.
            String latitude = dataReader.getString(latitudeIndex);
            String longitude = dataReader.getString(longitudeIndex);
            Integer ratio = dataReader.getNInt32(ratioIndex);

            geographicAddress.setLatitude(latitude);
            geographicAddress.setLongitude(longitude);
            geographicAddress.setRatio(ratio);
        }

        dataReader.close();
    }

    /**
     * Builds one entity from the current row; the positions 0 to 20 of the index table must stay
     * in the same order as createIndexTable builds them.
     */
    private GeographicAddress createEntity(IDataReader dataReader, int[] table)
            throws Exception
    {
        int id = dataReader.getInt32(table[0]);
        Date validFrom = dataReader.getDateTime(table[1]);
        Date validTo = dataReader.getNDateTime(table[2]);
        String street = dataReader.getNString(table[3]);
        String houseNumber = dataReader.getNString(table[4]);
        String city = dataReader.getString(table[5]);
        String postalCode = dataReader.getString(table[6]);
        Integer postId = dataReader.getNInt32(table[7]);
        Integer countyId = dataReader.getNInt32(table[8]);
        Integer subprovinceId = dataReader.getNInt32(table[9]);
        Integer provinceId = dataReader.getNInt32(table[10]);
        Integer countryId = dataReader.getNInt32(table[11]);
        Integer coordinatesId = dataReader.getNInt32(table[12]);
        String useName = dataReader.getString(table[13]);
        String latitude = dataReader.getNString(table[14]);
        String longitude = dataReader.getNString(table[15]);
        Integer ratio = dataReader.getNInt32(table[16]);
        Integer ordinal = dataReader.getNInt32(table[17]);
        String address = dataReader.getNString(table[18]);
        Integer cityId = dataReader.getNInt32(table[19]);
        Integer streetId = dataReader.getNInt32(table[20]);

        // Coordinates, ordinal and free-text address are not constructor arguments and are set
        // afterwards; the state is forced to Unchanged because the row comes straight from the
        // database.
        GeographicAddress item = new GeographicAddress(id, validFrom, validTo, street, houseNumber, city, postalCode, postId, countyId, subprovinceId, provinceId, countryId, coordinatesId, useName, true, cityId, streetId);
        item.setLatitude(latitude);
        item.setLongitude(longitude);
        item.setRatio(ratio);
        item.setOrdinal(ordinal);
        item.setAddress(address);
        item.setState(EntityState.Unchanged);

        return item;
    }

    /**
     * Resolves each column name to its ordinal once per reader; all three select queries return
     * these same aliases, which is what lets one table serve find and both list queries.
     */
    private int[] createIndexTable(IDataReader dataReader)
    {
        int[] indexTable =
                new int[]
                        {
                                dataReader.getOrdinal("AddressGeoId"),
                                dataReader.getOrdinal("ValidFrom"),
                                dataReader.getOrdinal("ValidTo"),
                                dataReader.getOrdinal("Street"),
                                dataReader.getOrdinal("HouseNumber"),
                                dataReader.getOrdinal("City"),
                                dataReader.getOrdinal("PostalCode"),
                                dataReader.getOrdinal("PostId"),
                                dataReader.getOrdinal("CountyId"),
                                dataReader.getOrdinal("SubprovinceId"),
                                dataReader.getOrdinal("ProvinceId"),
                                dataReader.getOrdinal("CountryId"),
                                dataReader.getOrdinal("CoordinatesId"),
                                dataReader.getOrdinal("UseName"),
                                dataReader.getOrdinal("Latitude"),
                                dataReader.getOrdinal("Longitude"),
                                dataReader.getOrdinal("Ratio"),
                                dataReader.getOrdinal("Ordinal"),
                                dataReader.getOrdinal("Address"),
                                dataReader.getOrdinal("CityId"),
                                dataReader.getOrdinal("StreetId")
                        };

        return indexTable;
    }

    /**
     * Shared by insert and update, whose placeholders carry the same names; the identifier is a
     * separate argument because insertEntity may have just allocated it.
     */
    private List<DbParameter> createParams(GeographicAddress geographicAddress, int id)
    {
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue parameter;

        // Binds the identifier passed in, not the entity's own, since the two differ for a new
        // entity before its id is set.
        parameter = createParameter("@AddressGeoId", DbType.Integer, id);
        parameters.add(parameter);

        parameter = createParameter("@ValidFrom", DbType.DateTime, geographicAddress.getValidFrom());
        parameters.add(parameter);

        parameter = createParameter("@ValidTo", DbType.DateTime, geographicAddress.getValidTo());
        parameters.add(parameter);

        parameter = createParameter("@Street", DbType.Text, geographicAddress.getStreet());
        parameters.add(parameter);

        parameter = createParameter("@HouseNumber", DbType.Text, geographicAddress.getHouseNumber());
        parameters.add(parameter);

        parameter = createParameter("@City", DbType.Text, geographicAddress.getCity());
        parameters.add(parameter);

        parameter = createParameter("@PostalCode", DbType.Text, geographicAddress.getPostalCode());
        parameters.add(parameter);

        parameter = createParameter("@PostId", DbType.Integer, geographicAddress.getPostId());
        parameters.add(parameter);

        parameter = createParameter("@CountyId", DbType.Integer, geographicAddress.getCountyId());
        parameters.add(parameter);

        parameter = createParameter("@SubprovinceId", DbType.Integer, geographicAddress.getSubprovinceId());
        parameters.add(parameter);

        parameter = createParameter("@ProvinceId", DbType.Integer, geographicAddress.getProvinceId());
        parameters.add(parameter);

        parameter = createParameter("@CountryId", DbType.Integer, geographicAddress.getCountryId());
        parameters.add(parameter);

        parameter = createParameter("@CoordinatesId", DbType.Integer, geographicAddress.getCoordinatesId());
        parameters.add(parameter);

        parameter = createParameter("@Address", DbType.Text, geographicAddress.getAddress());
        parameters.add(parameter);

        parameter = createParameter("@CityId", DbType.Integer, geographicAddress.getCityId());
        parameters.add(parameter);

        parameter = createParameter("@StreetId", DbType.Integer, geographicAddress.getStreetId());
        parameters.add(parameter);

        return parameters;
    }

    /**
     * Runs the delete on its own, without the transaction that insertEntity and updateEntity open.
     */
    private GeographicAddress deleteEntity(GeographicAddress geographicAddress)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        DbParameterSingleValue parameter;

        parameter = createParameter("@AddressGeoId", DbType.Integer, geographicAddress.getId());
        parameters.add(parameter);

        query.setQueryTemplate(DELETE_QUERY);
        query.setParameterList(parameters);

        this._connector.executeNonQuery(query);

        // Returning null makes modify report a deleted entity as null.
        return null;
    }

    /**
     * Resolves postal code text to a post identifier only when exactly one post matches; other
     * elements always give null.
     */
    private Integer findElementIdForElementAndText(AddressGeoElement element, String elementTextValue)
            throws LibraryException
    {
        Integer elementId = null;

        switch (element)
        {
            case POSTAL_CODE:
            {
                DbExecuteSingleQuery query = new DbExecuteSingleQuery(SELECT_POST_ID_FROM_BY_TEXT_QUERY);
                query.addSingleParameter("@PostalCode", DbType.Text, elementTextValue);

                IDataReader reader = this._connector.executeReader(query);

                // getNInt32 allows a null PostId on the first row.
                if (reader.read())
                {
                    elementId = reader.getNInt32(0);
                }

                // A second row makes the text ambiguous, so the first match is dropped; for
                // example text matching posts 3 and 5 returns null.
                if (reader.read())
                {
                    elementId = null;
                }

                reader.close();
                break;
            }
        }

        return elementId;
    }

    /**
     * Finds parent element Id and text for given address element.
     */
    private Pair<Integer, String> findParentElementFor(AddressGeoElement element,
                                                       Integer elementId, Map<AddressGeoElement, Set<Integer>> parentElements)
            throws LibraryException
    {
        // Returns the single parent of one level, or null when the query finds no row or the
        // collected identifiers for that level hold more than one value.
        String queryStr = null;
        Pair<Integer, String> parentElement = null;

        // Any level without a query here, such as STREET or POSTAL_CODE, skips the lookup and
        // returns null.
        switch (element)
        {
            case PROVINCE:
                queryStr = SELECT_PROVINCE_BY_SUBPROVINCE_QUERY;
                break;
            case COUNTRY:
                queryStr = SELECT_COUNTRY_BY_PROVINCE_QUERY;
                break;
            case CITY:
                queryStr = SELECT_CITY_BY_STREET_QUERY;
                break;
            case SUBPROVINCE:
                queryStr = SELECT_SUBPROVINCE_BY_COUNTY_QUERY;
                break;
            case COUNTY:
                queryStr = SELECT_COUNTY_BY_CITY_QUERY;
                break;
        }

        if (queryStr != null)
        {
            DbExecuteSingleQuery query;

            // Province and country are looked up from one bound identifier, while the other levels
            // can take a list of child identifiers.
            switch (element)
            {
                case COUNTRY:
                case PROVINCE:
                    query = new DbExecuteSingleQuery(queryStr);
                    query.addSingleParameter("@ElementId", DbType.Integer, elementId);
                    break;
                default:
                    AddressGeoElement elementForGettingParentElements = getElementForCheck(element);

                    Set<Integer> elements = null;

                    // A null identifier switches to the set of child identifiers already
                    // collected, so an ambiguous child level can still yield a single parent.
                    if (elementId == null && parentElements.get(elementForGettingParentElements) != null)
                    {
                        elements = parentElements.get(elementForGettingParentElements);
                    }
                    else
                    {
                        // A known identifier is looked up on its own, wrapped in a one-element set
                        // for the list text.
                        elements = Sets.newHashSet(elementId);
                    }

                    // The list is spliced into the SQL text rather than bound, so it must hold
                    // only identifier values.
                    String elementIdsAsString = CSVUtil.collectionToString(elements, true);
                    queryStr = queryStr.replace("@ElementIds", elementIdsAsString);
                    query = new DbExecuteSingleQuery(queryStr);
                    break;
            }

            // Reuses the set already collected for this level, such as the cities assigned to the
            // post, so the uniqueness check below covers both those and the query results; a new
            // set is registered in the map for later levels.
            Set<Integer> parentElementIds = parentElements == null ? null : parentElements.get(element);

            if (parentElementIds == null)
            {
                parentElementIds = new HashSet<>();

                if (parentElements != null)
                {
                    parentElements.put(element, parentElementIds);
                }
            }

            IDataReader reader = this._connector.executeReader(query);

            // Only the first row supplies the pair that may be returned; its id also joins the
            // set.
            if (reader.read())
            {
                Integer id = reader.getInt32(0);
                String name = reader.getString(1);

                parentElement = Pair.create(id, name);

                parentElementIds.add(id);
            }

            // Remaining rows count only towards the uniqueness check.
            while (reader.read())
            {
                parentElementIds.add(reader.getInt32(0));
            }

            // For example cities 5 and 7 give a set of size 2 and null, and a query returning 5
            // when 5 was already collected keeps size 1 and returns city 5.
            if (parentElementIds.size() != 1)
                parentElement = null;

            reader.close();
        }

        return parentElement;
    }

    /**
     * Names the child level whose collected identifiers feed a parent lookup made with a null
     * identifier: COUNTY uses CITY, SUBPROVINCE uses COUNTY, CITY uses STREET; other levels give
     * null.
     */
    private AddressGeoElement getElementForCheck(AddressGeoElement element)
    {
        AddressGeoElement elementForCheck = null;

        switch (element)
        {
            case COUNTY:
                elementForCheck = AddressGeoElement.CITY;
                break;
            case SUBPROVINCE:
                elementForCheck = AddressGeoElement.COUNTY;
                break;
            case CITY:
                elementForCheck = AddressGeoElement.STREET;
                break;
        }

        return elementForCheck;
    }

    private GeographicAddress insertEntity(GeographicAddress geographicAddress)
            throws Exception
    {
        try
        {
            // The transaction covers the identifier allocation and the insert, and is rolled back
            // if either throws.
            this._connector.beginTransaction();

            int identifier = geographicAddress.getId();
            TablePool tablePool;
            DbExecuteSingleQuery query;

            // An identifier of zero means none was assigned yet and a new one is taken from the
            // table pool; any other value is inserted as it is.
            if (identifier == 0)
            {
                TablePoolRepository tpgRepository = new TablePoolRepository(null);
                tablePool = tpgRepository.getNextUniqueId(TABLE_NAME);

                identifier = tablePool.getTableUniqueId();
            }

            query = new DbExecuteSingleQuery();
            query.setQueryTemplate(INSERT_QUERY);

            List<DbParameter> parameters = this.createParams(geographicAddress, identifier);
            query.setParameterList(parameters);

            this._connector.executeNonQuery(query);

            // The entity gets its identifier and Unchanged state only after the insert succeeded,
            // so a failed insert leaves it as it was.
            geographicAddress.setId(identifier);
            geographicAddress.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return geographicAddress;
        }
        catch (Exception ex)
        {
            // The exception is rethrown after the rollback, so callers such as modifyList stop at
            // the failing item before their link commit.
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Fills one level of the hierarchy map and then climbs to its parent, stopping when
     * AddressGeoElement reports UNKNOWN as the parent.
     */
    private void setElement(AddressGeoElement element, Integer parentElementId,
                            Map<AddressGeoElement, Pair<Integer, String>> hierarchyMap,
                            Map<AddressGeoElement, Set<Integer>> parentElements)
            throws LibraryException
    {
        Pair<Integer, String> elementForUsage;

        // A null identifier makes the lookup fall back to the collected child identifiers of this
        // level.
        elementForUsage = findParentElementFor(element, parentElementId, parentElements);

        if (elementForUsage != null) //Found parent element for element
        {
            hierarchyMap.put(element, elementForUsage);

            AddressGeoElement parent = AddressGeoElement.getParentForElement(element);

            // A found level passes its own identifier up, so the parent is looked up from one
            // known value.
            if (parent != AddressGeoElement.UNKNOWN)
            {
                setElement(parent, elementForUsage.first, hierarchyMap, parentElements);
            }
        }
        else //Not found parent element
        {
            // An undecided level is left out of the map, and the climb continues with a null
            // identifier so the parent can still be decided from the collected sets.
            AddressGeoElement parent = AddressGeoElement.getParentForElement(element);

            if (parent != AddressGeoElement.UNKNOWN)
            {
                setElement(parent, null,
                        hierarchyMap, parentElements);
            }
        }
    }

    /**
     * Writes all columns of an existing row in its own transaction and marks the entity Unchanged;
     * a failure rolls back and rethrows.
     */
    private GeographicAddress updateEntity(GeographicAddress geographicAddress)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            int identifier = geographicAddress.getId();
            DbExecuteSingleQuery query;

            query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UPDATE_QUERY);

            List<DbParameter> parameters = this.createParams(geographicAddress, identifier);
            query.setParameterList(parameters);

            this._connector.executeNonQuery(query);

            // Sets the identifier the entity already has; only the state change has an effect
            // here.
            geographicAddress.setId(identifier);
            geographicAddress.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return geographicAddress;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();

            throw ex;
        }
    }
}
