package mobile.touch.domain.entity.party;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehaviorHandler;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.address.Coordinate;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.attribute.AttributeEntryRepository;

public class GeographicAddress extends Address
{
    /**
     * After construction this holds a flag for every constant from STREET to POST_ID.
     * isFieldRequired unboxes the stored value, so any other key throws NullPointerException.
     */
    private final Map<Integer, Boolean> _fieldsRequired;
    /**
     * Starts with eleven keys. LATITUDE, LONGITUDE and ERROR_RADIUS appear only once their setters
     * store a value, so canBeSaved, isAnyFieldFilledIn and the name lookup in getValidateInfo skip
     * them until then. Id fields hold Integer and text fields hold String, and the getters cast to
     * match.
     */
    private final Map<Integer, Object> _fieldsValue;

    private AttributeEntryRepository _attributeEntryRepository;

    private String _address;
    private Integer _coordinatesId;    
    
    private String _countyName;
    private String _countryName;
    private String _subprovinceName;
    private String _provinceName;
    /**
     * True means the four cached region names may be stale. It is set by the constructor and by
     * each region id setter, and cleared only after a complete load.
     */
    private boolean _shouldLoadGeoAddressNames;

    private OnValueChange _onValueChange;
    private boolean _isValueChanged;

    /**
     * Reused and refilled on every format call. Each bracketed placeholder maps to its current
     * text, or to "" when unset.
     */
    private HashMap<String, String> _displayedAddressFieldMap;
    /**
     * Stands for an empty placeholder during formatting. Text equal to it in the format is removed
     * the same way an empty field is.
     */
    private static final String NULL_PATTERN = "NULL_PATTERN";
    
    private static final String ADDRESS_MAPPING = "Address";
    private static final String COORDINATES_ID_MAPPING = "CoordinatesId";
    private static final String POST_ID_MAPPING = "PostId";

    public static final int UNUSED = -1;
    public static final int STREET = 0;
    public static final int HOUSE_NUMBER = 1;
    public static final int CITY = 2;
    public static final int POSTAL_CODE = 3;
    public static final int COUNTRY = 4;
    public static final int PROVINCE = 5;
    public static final int SUBPROVINCE = 6;
    public static final int COUNTY = 7;
    public static final int LATITUDE = 8;
    public static final int LONGITUDE = 9;
    public static final int ERROR_RADIUS = 10;
    public static final int STREET_ID = 11;
    public static final int CITY_ID = 12;
    public static final int POST_ID = 13;

    public static final int MAX_FIELD_LENGTH = 100;

    /**
     * These names are the property names used in change notifications and validation.
     * getValidateInfo(String) finds a field only by an exact match with one of them.
     */
    private static final Map<Integer, String> FIELDS_MAPPING;
    private static final Map<Integer, String> FIELDS_HINT;
    private static final Map<Integer, String> FIELDS_REQUIRED_ERROR_MSGS;
    private static final Map<Integer, String> FIELDS_LENGTH_ERROR_MSGS;
    /**
     * LATITUDE and LONGITUDE share one element, and each id field shares the element of its text
     * counterpart.
     */
    private static final Map<Integer, AddressGeoElement> GEO_ADDRESS_ELEMENTS;

    //<editor-fold desc="Strings initialization">
    static
    {
        FIELDS_MAPPING = new HashMap<>();

        FIELDS_HINT = new HashMap<>();

        FIELDS_REQUIRED_ERROR_MSGS = new HashMap<>();

        FIELDS_LENGTH_ERROR_MSGS = new HashMap<>();

        GEO_ADDRESS_ELEMENTS =  new HashMap<>();
        
        GEO_ADDRESS_ELEMENTS.put(STREET, AddressGeoElement.STREET);
        GEO_ADDRESS_ELEMENTS.put(HOUSE_NUMBER, AddressGeoElement.HOUSE_NUMBER);
        GEO_ADDRESS_ELEMENTS.put(CITY, AddressGeoElement.CITY);
        GEO_ADDRESS_ELEMENTS.put(POSTAL_CODE, AddressGeoElement.POSTAL_CODE);
        GEO_ADDRESS_ELEMENTS.put(COUNTRY, AddressGeoElement.COUNTRY);
        GEO_ADDRESS_ELEMENTS.put(PROVINCE, AddressGeoElement.PROVINCE);
        GEO_ADDRESS_ELEMENTS.put(SUBPROVINCE, AddressGeoElement.SUBPROVINCE);
        GEO_ADDRESS_ELEMENTS.put(COUNTY, AddressGeoElement.COUNTY);
        GEO_ADDRESS_ELEMENTS.put(LATITUDE, AddressGeoElement.LOCALIZATION);
        GEO_ADDRESS_ELEMENTS.put(LONGITUDE, AddressGeoElement.LOCALIZATION);
        GEO_ADDRESS_ELEMENTS.put(ERROR_RADIUS, AddressGeoElement.ERROR_RADIUS);
        GEO_ADDRESS_ELEMENTS.put(STREET_ID, AddressGeoElement.STREET);
        GEO_ADDRESS_ELEMENTS.put(CITY_ID, AddressGeoElement.CITY);
        GEO_ADDRESS_ELEMENTS.put(POST_ID, AddressGeoElement.POSTAL_CODE);


        FIELDS_MAPPING.put(STREET, "Street");
        FIELDS_MAPPING.put(HOUSE_NUMBER, "HouseNumber");
        FIELDS_MAPPING.put(CITY, "City");
        FIELDS_MAPPING.put(POSTAL_CODE, "PostalCode");
        FIELDS_MAPPING.put(COUNTRY, "CountryId");
        FIELDS_MAPPING.put(PROVINCE, "ProvinceId");
        FIELDS_MAPPING.put(SUBPROVINCE, "SubprovinceId");
        FIELDS_MAPPING.put(COUNTY, "CountyId");
        FIELDS_MAPPING.put(LATITUDE, "Latittude");
        FIELDS_MAPPING.put(LONGITUDE, "Longitude");
        FIELDS_MAPPING.put(ERROR_RADIUS, "Ratio");
        FIELDS_MAPPING.put(STREET_ID, "StreetId");
        FIELDS_MAPPING.put(CITY_ID, "CityId");
        FIELDS_MAPPING.put(POST_ID, "PostId");

        // Hints exist only for STREET through COUNTY, so getFieldHint returns null for other
        // fields. Translation runs once, when the class is loaded.
        FIELDS_HINT.put(STREET, Dictionary.getInstance().translate("6b484a15-2998-4094-a0a2-d7f184abdbc6", "Ulica", ContextType.UserMessage));
        FIELDS_HINT.put(HOUSE_NUMBER, Dictionary.getInstance().translate("a96c671d-3102-443d-867b-24ef2962ebb4", "Numer domu", ContextType.UserMessage));
        FIELDS_HINT.put(CITY, Dictionary.getInstance().translate("fe7ff660-dc66-425d-8034-53c2c01582dd", "Miasto", ContextType.UserMessage));
        FIELDS_HINT.put(POSTAL_CODE, Dictionary.getInstance().translate("0668fccb-93ac-46b4-9c17-f735b909915e", "Kod pocztowy", ContextType.UserMessage));
        FIELDS_HINT.put(COUNTRY, Dictionary.getInstance().translate("9c1637a6-8bfd-460e-8435-224fbe60c6f6", "Kraj", ContextType.UserMessage));
        FIELDS_HINT.put(PROVINCE, Dictionary.getInstance().translate("f3a59ddc-352a-4cf9-a58b-f330cce016bd", "Województwo", ContextType.UserMessage));
        FIELDS_HINT.put(SUBPROVINCE, Dictionary.getInstance().translate("7ba98ec0-1383-48f2-abe1-a9e8b8e91f1a", "Powiat", ContextType.UserMessage));
        FIELDS_HINT.put(COUNTY, Dictionary.getInstance().translate("133cf962-9b35-4232-88c1-4e65e903e888", "Gmina", ContextType.UserMessage));

        // Each id field reuses the message of its text counterpart. LATITUDE, LONGITUDE and
        // ERROR_RADIUS have no entry, so their validation receives a null message.
        FIELDS_REQUIRED_ERROR_MSGS.put(STREET, Dictionary.getInstance().translate("aed6f55a-a7a6-42db-842c-c31e9233b76f", "Ulica jest wymagana.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(STREET_ID, Dictionary.getInstance().translate("aed6f55a-a7a6-42db-842c-c31e9233b76f", "Ulica jest wymagana.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(HOUSE_NUMBER, Dictionary.getInstance().translate("9b187a50-b953-4e63-8e14-d2880b01b751", "Numer domu jest wymagany.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(CITY, Dictionary.getInstance().translate("cf4da347-6459-4f15-8aed-11867f4c9825", "Miasto jest wymagane.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(CITY_ID, Dictionary.getInstance().translate("cf4da347-6459-4f15-8aed-11867f4c9825", "Miasto jest wymagane.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(POSTAL_CODE, Dictionary.getInstance().translate("072902c2-53df-4de1-8366-ca890ff0a6d0", "Kod pocztowy jest wymagany.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(POST_ID, Dictionary.getInstance().translate("072902c2-53df-4de1-8366-ca890ff0a6d0", "Kod pocztowy jest wymagany.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(COUNTRY, Dictionary.getInstance().translate("48ede19e-70af-4dc5-9fc6-77f5c8413ba7", "Kraj jest wymagany.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(PROVINCE, Dictionary.getInstance().translate("b74667f2-a0ee-4531-86b0-27c0445c9516", "Województwo jest wymagane.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(SUBPROVINCE, Dictionary.getInstance().translate("af87042c-e9e5-4312-b996-6753c263d442", "Powiat jest wymagany.", ContextType.UserMessage));
        FIELDS_REQUIRED_ERROR_MSGS.put(COUNTY, Dictionary.getInstance().translate("45d4ad64-c329-4c8f-8b41-6fe9b4a411d7", "Gmina jest wymagana.", ContextType.UserMessage));
    }
    //</editor-fold>

    public Coordinate getCoordinates()
    {
        return _coordinates;
    }
    public void setCoordinates(Coordinate coordinates)
    {
        _coordinates = coordinates;
    }
    private Coordinate _coordinates;

    public GeographicAddress(int id, Date validFrom, Date validTo, String useName, boolean isRequired)
    {
        // Leaves every address part and the coordinates id null.
        this(id, validFrom, validTo, null, null, null, null, null, null, null, null, null, null, useName, isRequired, null, null);
    }

    public GeographicAddress(int id, Date validFrom, Date validTo, String street, String houseNumber, String city, String postalCode, Integer postId,
                             Integer countyId, Integer subprovinceId, Integer provinceId, Integer countryId, Integer coordinatesId, String useName,
                             boolean isRequired, Integer cityId, Integer streetId)
    {
        super(EntityType.GeographicAddress.getEntity(), id, validFrom, validTo, useName, isRequired);

        // Names are fetched lazily, on the first name getter call.
        _shouldLoadGeoAddressNames = true;

        _fieldsRequired = new HashMap<>();
        _fieldsValue = new HashMap<>();

        // Values are stored as given. The address text is not built here, so it stays null until a
        // setter or setAddress builds it.
        _fieldsValue.put(STREET, street);
        _fieldsValue.put(HOUSE_NUMBER, houseNumber);
        _fieldsValue.put(CITY, city);
        _fieldsValue.put(POSTAL_CODE, postalCode);
        _fieldsValue.put(COUNTRY, countryId);
        _fieldsValue.put(PROVINCE, provinceId);
        _fieldsValue.put(SUBPROVINCE, subprovinceId);
        _fieldsValue.put(COUNTY, countyId);
        _fieldsValue.put(CITY_ID, cityId);
        _fieldsValue.put(STREET_ID, streetId);
        _fieldsValue.put(POST_ID, postId);

        _coordinatesId = coordinatesId;

        // Nothing is required by default. Callers opt in per field with setFieldRequired.
        _fieldsRequired.put(STREET, false);
        _fieldsRequired.put(HOUSE_NUMBER, false);
        _fieldsRequired.put(CITY, false);
        _fieldsRequired.put(POSTAL_CODE, false);
        _fieldsRequired.put(COUNTRY, false);
        _fieldsRequired.put(PROVINCE, false);
        _fieldsRequired.put(SUBPROVINCE, false);
        _fieldsRequired.put(COUNTY, false);
	    _fieldsRequired.put(LATITUDE, false);
	    _fieldsRequired.put(LONGITUDE, false);
	    _fieldsRequired.put(ERROR_RADIUS, false);
	    _fieldsRequired.put(CITY_ID, false);
	    _fieldsRequired.put(STREET_ID, false);
	    _fieldsRequired.put(POST_ID, false);
    }

    public static GeographicAddress find(int id) throws Exception
    {
        // Looks the entity up by the 'AddressGeoId' key.
        EntityIdentity key = new EntityIdentity("AddressGeoId", id);
        return (GeographicAddress) EntityElementFinder.find(key, EntityType.GeographicAddress.getEntity());
    }

    /**
     *  Returns the hint text for the field.
     * @param field is index of searched hint for an entity field
     * @return String containing hint for an entity field
     */
    public static String getFieldHint(int field)
    {
        return FIELDS_HINT.get(field);
    }

    /**
     *  Checks whether entity can be saved; every field marked as required
     *  must have a value set.
     *
     * @return boolean true - all fields marked as required are filled in.
     * false - at least one field marked as required is empty.
     */
    @Override
    public boolean canBeSaved()
    {
        // Starts from the base result. The loop runs only while it is still true, so a base
        // refusal is never overridden.
        boolean canBeSaved = super.canBeSaved();

        // Only keys present in the value map are checked, so a required LATITUDE, LONGITUDE or
        // ERROR_RADIUS that was never set does not block saving.
        Set<Integer> keys = _fieldsValue.keySet();
        Iterator<Integer> keysIterator = keys.iterator();

        while (canBeSaved && keysIterator.hasNext())
        {
            int field = keysIterator.next();

            if (isFieldRequired(field) && isFieldEmpty(field))
            {
                canBeSaved = false;
            }
            else
            {
                canBeSaved = true;
            }
        }

        return canBeSaved;
    }

    /**
     * Gets a value specifying whether the specified {@link Object} is equal to the current {@link GeographicAddress}.
     *
     * @param other {@link Object} to compare to the current {@link GeographicAddress}.
     * @return true if the specified {@link Object} is equal to the current {@link GeographicAddress}, otherwise false.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        // The exact class must match, so a subclass instance is never equal to this one.
        if (other == null || getClass() != other.getClass())
        {
            return false;
        }

        if (!super.equals(other))
        {
            return false;
        }

        // Compares the same eleven fields that hashCode mixes. Address text, coordinates,
        // latitude, longitude and error radius are left out, so two addresses differing only in
        // those are equal.
        GeographicAddress that = (GeographicAddress) other;

        if (!fieldsEquals(that, STREET_ID))                     return false;
        if (!fieldsEquals(that, STREET))                        return false;
        if (!fieldsEquals(that, HOUSE_NUMBER))                  return false;
        if (!fieldsEquals(that, POST_ID))                       return false;
        if (!fieldsEquals(that, POSTAL_CODE))                   return false;
        if (!fieldsEquals(that, CITY_ID))                       return false;
        if (!fieldsEquals(that, CITY))                          return false;
        if (!fieldsEquals(that, SUBPROVINCE))                   return false;
        if (!fieldsEquals(that, PROVINCE))                      return false;
        if (!fieldsEquals(that, COUNTY))                        return false;


        return fieldsEquals(that, COUNTRY);
    }

    /**
     * Gets address information.
     *
     * @return Address, {@link Nullable}.
     */
    @Nullable
    public String getAddress()
    {
        return _address;
    }

    /**
     * Sets address information.
     *
     * @param address Address.
     * @throws Exception
     */
    public void setAddress(@Nullable String address) throws Exception
    {
        _address = address;

        // Announces the 'Address' property before marking the entity modified.
        onPropertyChange(ADDRESS_MAPPING, _address);
        modified();
    }

    /**
     * Gets city name information.
     *
     * @return City name, {@link Nullable}.
     */
    @Nullable
    public String getCity() { return (String) _fieldsValue.get(CITY); }

    /**
     * Gets city identifier information.
     *
     * @return City identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getCityId() { return (Integer) _fieldsValue.get(CITY_ID); }

    /**
     * Gets coordinates identifier information.
     *
     * @return Coordinates identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getCoordinatesId()
    {
        return _coordinatesId;
    }

    /**
     * Sets coordinates identifier information.
     *
     * @param coordinatesId Coordinates identifier (optional).
     * @throws Exception
     */
    public void setCoordinatesId(@Nullable Integer coordinatesId) throws Exception
    {
        _coordinatesId = coordinatesId;

        onPropertyChange(COORDINATES_ID_MAPPING, _coordinatesId);
        modified();
    }

    /**
     * Gets country identifier information.
     *
     * @return Country identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getCountryId() { return (Integer) _fieldsValue.get(COUNTRY); }

    /**
     * Gets country name information.
     *
     * @return Country name, {@link Nullable}.
     */
    @Nullable
    public String getCountryName() throws Exception { loadGeoAddressNames(); return _countryName; }

    /**
     * Gets county identifier information.
     *
     * @return County identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getCountyId() { return (Integer) _fieldsValue.get(COUNTY); }

    /**
     * Gets county name information.
     *
     * @return County name, {@link Nullable}.
     */
    @Nullable
    public String getCountyName() throws Exception { loadGeoAddressNames(); return _countyName; }

    /**
     * Gets display address.
     *
     * @return Geographic address.
     */
    @Override
    public String getDisplayAddress()
    {
        // Returns the text built by the last rebuild, not a freshly formatted one. It is null
        // until a setter or setAddress has run.
        return _address;
    }

    /**
     * Gets display name.
     *
     * @return Geographic address.
     */
    @Override
    public String getDisplayName()
    {
        return getDisplayAddress();
    }

    /**
     * Returns the field name for the index of entity field.
     *
     * @param field index of searched field
     * @return String containing name of entity field
     */
    public String getFieldMapping(int field)
    {
        return FIELDS_MAPPING.get(field);
    }

    /**
     * Gets formatted address.
     *
     * @return Geographic address Address.
     */
    public String getFormatedAddress()
    {
        // Builds the text from a format of bracketed placeholders. A placeholder whose value is
        // empty is removed together with the separator text before it, back to the previous
        // closing bracket. With the default format, city "Oslo", no street, house "5" and postal
        // code "0150", the result is "Oslo 5, 0150": the ", " before the street goes. When the
        // first placeholder is empty, no bracket precedes it, so only it and any text before it
        // go, and the result begins with the separator that followed it, e.g. ", Main 5, 0150".
        String addressFormat = getFormatFromParameter();
        String formattedAddress = (addressFormat == null ? "[PrimaryAddressGeoCity], [PrimaryAddressGeoStreet] [PrimaryAddressGeoHouseNumber], [PrimaryAddressGeoPostalCode]" : addressFormat);

        // Region names come from the cached fields, not from a fresh load. They are empty here
        // unless a name getter has loaded them since the last region id change.
        prepareFieldMap();

        for (Map.Entry<String, String> entry : _displayedAddressFieldMap.entrySet())
        {
            // The first pass only swaps empty placeholders for the marker. Filled ones are
            // replaced by themselves, so they stay as placeholders for the bracket search below.
            formattedAddress = formattedAddress.replace(entry.getKey(), entry.getValue().length() < 1 ? NULL_PATTERN : entry.getKey());
        }

        String temp = formattedAddress;
        int numberOfNulls = 0;

        // replaceFirst takes a regular expression. The marker has no special characters, so it
        // matches literally.
        while (temp.contains(NULL_PATTERN))                     // Find out number of null patterns to be replaced.
        {
            temp = temp.replaceFirst(NULL_PATTERN, "");
            numberOfNulls++;
        }

        // Each pass removes exactly one marker, the leftmost, so the count above is exact.
        for (int i = 0; i < numberOfNulls; i++)
        {
            int startIndex = formattedAddress.indexOf(NULL_PATTERN); // Get index of first NULL_PATTERN in string.
            int endIndex = (startIndex + NULL_PATTERN.length());

            int behindColumnIndex = formattedAddress.substring(0, endIndex).lastIndexOf("]"); // Looks for the last field name before the end of null pattern

            if (behindColumnIndex == -1) // If there is no field name, remove everything up to null pattern.
            {
                formattedAddress = formattedAddress.substring(endIndex, formattedAddress.length());
            }
            else // If there is then remove everything from behind field name to end of null pattern.
            {
                String pre = formattedAddress.substring(0, behindColumnIndex + 1);
                String post = formattedAddress.substring(endIndex, formattedAddress.length());

                formattedAddress = pre + post; // Joins the text around the removed part.
            }
        }

        // Values are inserted only after every marker is gone, so a value containing ']' or the
        // marker text cannot change which separator is removed.
        for (Map.Entry<String, String> entry : _displayedAddressFieldMap.entrySet())
        {
            formattedAddress = formattedAddress.replace(entry.getKey(), entry.getValue());
        }

        return formattedAddress;
    }

    /**
     * Gets formatted address for GPS confirmation.
     *
     * @return Geographic address Address.
     */
    public String getFormatedAddressGpsConfirmation()
    {
        return _address;
    }

    /**
     * Gets house number information.
     *
     * @return House number, {@link Nullable}.
     */
    @Nullable
    public String getHouseNumber()
    {
        return (String) _fieldsValue.get(HOUSE_NUMBER);
    }

    /**
     * Sets house number information.
     *
     * @param houseNumber House number (optional).
     * @throws Exception
     */
    public void setHouseNumber(@Nullable String houseNumber) throws Exception
    {
        // Equal values, including two nulls, change nothing and raise no notification.
        if (!Binding.objectsEqual(_fieldsValue.get(HOUSE_NUMBER), houseNumber))
        {
            _fieldsValue.put(HOUSE_NUMBER, houseNumber);

            // The address text is rebuilt and announced before this field's own change
            // notification, so one setter call runs modified() twice.
            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(HOUSE_NUMBER), houseNumber);
            modified();
        }
    }

    /**
     * Gets latitude information.
     *
     * @return Latitude Latitude, {@link Nullable}.
     */
    @Nullable
    public String getLatitude() { return (String) _fieldsValue.get(LATITUDE); }

    /**
     * Sets latitude information.
     *
     * @param latitude Latitude (optional).
     * @throws Exception
     */
    public void setLatitude(@Nullable String latitude) throws Exception
    {
        // Unlike the address-part setters, this one does not rebuild the address text. The first
        // call adds the key to the value map.
        if (!Binding.objectsEqual(_fieldsValue.get(LATITUDE), latitude))
        {
          _fieldsValue.put(LATITUDE, latitude);
          
          onPropertyChange(FIELDS_MAPPING.get(LATITUDE), latitude);
          modified();
        }
    }

	/**
     * Gets longitude information.
     *
     * @return Longitude Longitude, {@link Nullable}.
     */
    @Nullable
    public String getLongitude() { return (String) _fieldsValue.get(LONGITUDE); }

    /**
     * Sets longitude information.
     *
     * @param longitude Longitude (optional).
     * @throws Exception
     */
    public void setLongitude(@Nullable String longitude) throws Exception
    {
        if (!Binding.objectsEqual(_fieldsValue.get(LONGITUDE), longitude))
        {
          _fieldsValue.put(LONGITUDE, longitude);
          
          onPropertyChange(FIELDS_MAPPING.get(LONGITUDE), longitude);
          modified();
        }
    }

    /**
     * Gets post identifier information.
     *
     * @return Post identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getPostId()
    {
        return (Integer) _fieldsValue.get(POST_ID);
    }

    /**
     * Gets postal information.
     *
     * @return Postal code, {@link Nullable}.
     */
    @Nullable
    public String getPostalCode()
    {
        return (String) _fieldsValue.get(POSTAL_CODE);
    }

    /**
     * Gets property behavior handler data.
     *
     * @return {@link PropertyBehaviorHandler} with property behavior data.
     */
    @Override
    public PropertyBehaviorHandler getPropertyBehaviorChangeHandler()
    {
        return super.getPropertyBehaviorChangeHandler();
    }

    /**
     * Gets province information.
     *
     * @return Province, {@link Nullable}.
     */
    @Nullable
    public Integer getProvinceId() {
        return (Integer) _fieldsValue.get(PROVINCE);
    }
    
    /**
     * Gets province name information.
     *
     * @return Province name, {@link Nullable}.
     */
    @Nullable
    public String getProvinceName() throws Exception {loadGeoAddressNames(); return _provinceName;}

    /**
     * Gets street information.
     *
     * @return Street name, {@link Nullable}.
     */
    @Nullable
    public String getStreet() { return (String) _fieldsValue.get(STREET); }

    /**
     * Gets street identifier information.
     *
     * @return Street identifier, {@link Nullable}.
     */
    @Nullable
    public Integer getStreetId() { return (Integer) _fieldsValue.get(STREET_ID); }

    /**
     * Gets subprovince information.
     *
     * @return Subprovince, {@link Nullable}.
     */
    @Nullable
    public Integer getSubprovinceId() { return (Integer) _fieldsValue.get(SUBPROVINCE); }

    /**
     * Gets subprovince name information.
     *
     * @return Subprovince name, {@link Nullable}.
     */
    @Nullable
    public String getSubprovinceName() throws Exception {loadGeoAddressNames(); return _subprovinceName;}

    /**
     * Resolves a property name to a field constant by scanning the value map. Names not found
     * there, such as 'CoordinatesId' or a field never stored, fall through to the base validation.
     */
    @Override
    public PropertyValidation getValidateInfo(String propertyName) throws Exception
    {
        Integer field = null;

        Iterator<Integer> keysIt = _fieldsValue.keySet().iterator();
        while (field == null && keysIt.hasNext())
        {
            Integer tmpField = keysIt.next();
            String mapField = FIELDS_MAPPING.get(tmpField);
            if (mapField.equals(propertyName))
            {
                field = tmpField;
            }
        }

        PropertyValidation result;

        if (field != null)
        {
            result = getValidateInfo(field, propertyName);
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public String getValue()
    {
        // Formats afresh on every call, unlike getDisplayAddress.
        return getFormatedAddress();
    }

    /**
     * Returns a hash code value for the {@link GeographicAddress}.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Each step multiplies by 31, and a null field contributes 0. The field list must stay in
        // step with equals.
        result = 31 * result + fieldHashCode(STREET_ID);
        result = 31 * result + fieldHashCode(STREET);
        result = 31 * result + fieldHashCode(HOUSE_NUMBER);
        result = 31 * result + fieldHashCode(POST_ID);
        result = 31 * result + fieldHashCode(POSTAL_CODE);
        result = 31 * result + fieldHashCode(CITY_ID);
        result = 31 * result + fieldHashCode(CITY);
        result = 31 * result + fieldHashCode(SUBPROVINCE);
        result = 31 * result + fieldHashCode(PROVINCE);
        result = 31 * result + fieldHashCode(COUNTY);
        result = 31 * result + fieldHashCode(COUNTRY);
        return result;
    }

    /**
     *
     * @return boolean true - if any field is not empty.
     * false - all fields are empty.
     */
    public boolean isAnyFieldFilledIn()
    {
        // An Integer 0 counts as empty, so an address holding only zero ids reports false.
        boolean isAnyFieldNotEmpty = false;

        Collection<Object> fields = _fieldsValue.values();
        Iterator<Object> fieldsIterator = fields.iterator();

        while (!isAnyFieldNotEmpty && fieldsIterator.hasNext())
        {
            isAnyFieldNotEmpty = !isFieldEmpty(fieldsIterator.next());
        }

        return isAnyFieldNotEmpty;
    }

    /**
     *
     * @param field index of searched field
     * @return boolean true - if field is empty.
     *                 false - otherwise.
     */
    public boolean isFieldEmpty(int field)
    {
        // A key missing from the map reads as null and so counts as empty.
        Object fieldValue = _fieldsValue.get(field);

        return isFieldEmpty(fieldValue);
    }

    public boolean isFieldRequired(int field)
    {
        return _fieldsRequired.get(field);
    }

    public Boolean isValueChanged()
    {
        return _isValueChanged;
    }

    /**
     * Every property change, the address text included, also sets the changed flag. It then raises
     * a separate 'isValueChanged' notification after the property's own one.
     */
    @Override
    public void onPropertyChange(String property, Object value) throws Exception
    {
        super.onPropertyChange(property,value);
        _isValueChanged = true;
        super.onPropertyChange("isValueChanged",true);
    }

    /**
     * Sets city name information.
     *
     * @param city City name (optional).
     * @return true if city name information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setCity(@Nullable String city) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(CITY), city))
        {
            _fieldsValue.put(CITY, city);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(CITY), city);
            modified();
            modified = true;
        }

        return modified;
    }

    /**
     * Sets city id information.
     *
     * @param cityId City id (optional).
     * @return true if city id information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setCityId(@Nullable Integer cityId) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(CITY_ID), cityId))
        {
            _fieldsValue.put(CITY_ID, cityId);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(CITY_ID), cityId);
            modified();
            modified = true;
        }

        return modified;
    }

    /**
     * Sets country information.
     *
     * @param country Country (optional).
     * @return true if country information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setCountryId(@Nullable Integer country) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(COUNTRY), country))
        {
            // Drops the cached name and marks names stale before the address is rebuilt, so the
            // rebuilt text shows no country name until a name getter reloads it.
            _countryName = null;
            _shouldLoadGeoAddressNames = true;
            _fieldsValue.put(COUNTRY, country);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(COUNTRY), country);
            modified();
            modified = true;
        }

        return modified;
    }

    /**
     * Sets county information.
     *
     * @param county county (optional).
     * @return true if county information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setCountyId(@Nullable Integer county) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(COUNTY), county))
        {
            // The same as for the country: the cached name is dropped first, so the rebuilt text
            // has no county name until it is reloaded.
            _countyName = null;
            _shouldLoadGeoAddressNames = true;
            _fieldsValue.put(COUNTY, county);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(COUNTY), county);
            modified();
            modified = true;
        }

        return modified;
    }

    /**
     * Sets entities field as (not)required depending on the isRequired flag.
     *
     * @param field index of field, that is required.
     * @param isRequired flag setting (not)required state to the entity field.
     */
    public void setFieldRequired(int field, boolean isRequired)
    {
        // Any int key is stored, and it overrides the default flag for that field.
        _fieldsRequired.put(field, isRequired);
    }

    @Override
    public void setId(Integer id)
    {
        super.setId(id);
    }

    public void setOnValueChange(OnValueChange onValueChange)
    {
        _onValueChange = onValueChange;
    }

    /**
     * Sets post id information.
     *
     * @param postId Post id (optional).
     * @return true if post id information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setPostId(@Nullable Integer postId) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(POST_ID), postId))
        {
            _fieldsValue.put(POST_ID, postId);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(POST_ID), postId);
            modified();
            modified = true;
        }

        return modified;
    }

    /**
     * Sets postal code information.
     *
     * @param postalCode postal code (optional).
     * @return true if postalCode information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setPostalCode(@Nullable String postalCode) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(POSTAL_CODE), postalCode))
        {
            _fieldsValue.put(POSTAL_CODE, postalCode);

            updateAddress();
            
            onPropertyChange(FIELDS_MAPPING.get(POSTAL_CODE), postalCode);
            modified();
            modified = true;
        }
        
        return modified;
    }

    /**
     * Sets province information.
     *
     * @param provinceId Province (optional).
     * @return true if province information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setProvinceId(@Nullable Integer provinceId) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(PROVINCE), provinceId))
        {
            _provinceName = null;
            _shouldLoadGeoAddressNames = true;
            _fieldsValue.put(PROVINCE, provinceId);

            updateAddress();
            
            onPropertyChange(FIELDS_MAPPING.get(PROVINCE), provinceId);
            modified();
            modified = true;
        }
        
        return modified;
    }
    public void setRatio(@Nullable Integer ratio){
        // Stores the value only. There is no change notification, no modified() call and no
        // address rebuild.
        if(!Binding.objectsEqual(_fieldsValue.get(ERROR_RADIUS), ratio))
        {
            _fieldsValue.put(ERROR_RADIUS,ratio);
        }
    }

    /**
     * Sets street information.
     *
     * @param street street (optional).
     * @return true if street information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setStreet(@Nullable String street) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(STREET), street))
        {
            _fieldsValue.put(STREET, street);

            updateAddress();
            
            onPropertyChange(FIELDS_MAPPING.get(STREET), street);
            modified();
            modified = true;
        }
        
        return modified;
    }

    /**
     * Sets street identifier information.
     *
     * @param streetId Street identifier (optional).
     * @return true if streetId information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setStreetId(@Nullable Integer streetId) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(STREET_ID), streetId))
        {
            _fieldsValue.put(STREET_ID, streetId);

            updateAddress();
            
            onPropertyChange(FIELDS_MAPPING.get(STREET_ID), streetId);
            modified();
            modified = true;
        }
        
        return modified;
    }

    /**
     * Sets subprovince information.
     *
     * @param subprovinceId Subprovince (optional).
     * @return true if subprovince information has changed, otherwise false.
     * @throws Exception
     */
    public boolean setSubprovinceId(@Nullable Integer subprovinceId) throws Exception
    {
        boolean modified = false;

        if (!Binding.objectsEqual(_fieldsValue.get(SUBPROVINCE), subprovinceId))
        {
            _subprovinceName = null;
            _shouldLoadGeoAddressNames = true;
            _fieldsValue.put(SUBPROVINCE, subprovinceId);

            updateAddress();

            onPropertyChange(FIELDS_MAPPING.get(SUBPROVINCE), subprovinceId);
            modified();
            modified = true;
        }

        return modified;
    }
    public void setisValueChanged(Boolean valueChanged)
    {
        _isValueChanged = valueChanged;
    }

    /**
     *  Validates entity, each entity field and each field required.
     * @return list with validation result of each entity field and each field required.
     * When entity is valid return empty list.
     * @throws Exception
     */
    @NonNull
    @Override
    public List<PropertyValidation> validate() throws Exception
    {
        List<PropertyValidation> result = new ArrayList<>();

        // Base results come first. Then there is one entry per FIELDS_MAPPING field other than
        // post id, in hash map order, including fields never stored, which validate as null.
        List<PropertyValidation> propertyValidationsList = super.validate();
        result.addAll(propertyValidationsList);

        Iterator<Map.Entry<Integer, String>> entriesIterator = FIELDS_MAPPING.entrySet().iterator();

        while (entriesIterator.hasNext())
                {
                    Map.Entry<Integer, String> entrySet = entriesIterator.next();
            PropertyValidation propertyValidation = getValidateInfo(entrySet.getKey(), entrySet.getValue());

            if (propertyValidation != null && entrySet.getKey() != POST_ID)
            {
                result.add(propertyValidation);
            }
        }

        PropertyValidation postIdValidation = getValidateInfo(POST_ID_MAPPING);
        if (postIdValidation != null)
        {
            result.add(postIdValidation);
        }

        // 'CoordinatesId' is not in FIELDS_MAPPING, so this goes to the base validation.
        PropertyValidation coordinatesIdValidation = getValidateInfo(COORDINATES_ID_MAPPING);
        if (coordinatesIdValidation != null)
        {
            result.add(coordinatesIdValidation);
        }

        return result;
    }

    /**
     * Indicates that entity has been modified.
     * @throws Exception
     */
    @Override
    protected void modified() throws Exception
    {
        // The callback runs before the base bookkeeping.
        if (_onValueChange != null)
        {
            _onValueChange.changed();
        }

        super.modified();
    }

    /**
     * Returns a hash code value for field at index of field at the index in the
     * {@link Map<Integer, Object>}.
     *
     * @param field index of searched field
     * @return a hash code value for field at the index in the {@link Map<Integer, Object>}.
     */
    private int fieldHashCode(int field)
    {
        return _fieldsValue.get(field) != null ? _fieldsValue.get(field).hashCode() : 0;
    }

    /**
     *  Checks whether all instance variables from entities are equal.
     * @param that entity to compare
     * @param field index of searched field
     * @return boolean true if entities has the same value at the field index.
     * Otherwise false.
     */
    private boolean fieldsEquals(@NonNull GeographicAddress that, int field)
    {
        // Null-safe: two nulls are equal, and a null never equals a value.
        return (_fieldsValue.get(field) != null)
                ? _fieldsValue.get(field).equals(that._fieldsValue.get(field))
                : that._fieldsValue.get(field) == null;
    }

    /**
     * @return Value of format specified in a parameter. If a parameter is not
     * present or is empty, null value will be returned.
     */
    private String getFormatFromParameter()
    {
        // A lookup failure is reported through ExceptionHandler and treated like a missing
        // parameter, so the caller falls back to its default format.
        String result = null;
        IAppParameterValue appParameter = null;

        try
        {
            // Address format parameter.
            appParameter = AppParameterValueManager.getInstance().getAppParameterValue(119);
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }

        if (appParameter != null && appParameter.hasValue())
        {
            result = appParameter.getValue();
        }

        return result;
    }

    /**
     * Returns the value of text field, or an empty string when it is not set.
     *
     * @param field entity field to get value. Entity fields field can be found
     * in variables definitions of form final int FIELD.
     * @return Returns the value of text field, or an empty string.
     */
    private String getTextField(int field)
    {
        // The value is cast to String, so only text fields may be passed.
        return _fieldsValue.get(field) != null ? (String)_fieldsValue.get(field) : "";
    }

    /**
     *  Executes validation of entity field at field index.
     * @param field index of field in the entity
     * @param fieldName name of field to get the name of system attribute
     * @return {@link PropertyValidation} instance with indication if validation succeed.
     * In case of failure, contains field id and description of the error.
     * @throws Exception
     */
    private PropertyValidation getValidateInfo(int field, @NonNull String fieldName) throws Exception
    {
        PropertyValidation validation;
        // A field is validated as an Integer id when its element has a system attribute or when it
        // is POST_ID, CITY_ID or STREET_ID. Everything else is validated as text of at most
        // MAX_FIELD_LENGTH (100) characters, with the value cast to String.
        AddressGeoElement geoElement = GEO_ADDRESS_ELEMENTS.get(field);
        if (geoElement != null && (geoElement.getSystemAttribute() != null || field == POST_ID || field == CITY_ID || field == STREET_ID))
        {
            validation = EntityValidationHelper.validateId(this, fieldName, (Integer) _fieldsValue.get(field), FIELDS_REQUIRED_ERROR_MSGS.get(field), _fieldsRequired.get(field));
        }
        else
        {
            validation = EntityValidationHelper.validateText(this, fieldName, (String) _fieldsValue.get(field), FIELDS_REQUIRED_ERROR_MSGS.get(field), FIELDS_LENGTH_ERROR_MSGS.get(field), MAX_FIELD_LENGTH, _fieldsRequired.get(field));
        }

        return validation;
    }

    /**
     * Checks whether a field value is empty: null, an empty string, zero,
     * or a value of any other type.
     *
     * @param fieldValue field value
     * @return true, if the field value is empty
     */
    private boolean isFieldEmpty(@Nullable Object fieldValue)
    {
        // Anything that is neither String nor Integer, null included, counts as empty.
        boolean isFieldEmpty = true;

        if (fieldValue instanceof String)
        {
            isFieldEmpty = ((String) fieldValue).isEmpty();
        }
        else if (fieldValue instanceof Integer)
        {
            isFieldEmpty = fieldValue.equals(0);
        }
        return isFieldEmpty;
    }

    /**
     * This method loads geographic address local names if corresponding fields are initialized with their IDs (by setters) and _shouldLoadGeoAddressNames is true (every time its corresponding id is set).
     * @throws Exception
     */
    private void loadGeoAddressNames() throws Exception
    {
        // All four names are fetched together. The flag is cleared only when every lookup
        // succeeds. Any exception, including a missing system attribute on one of these elements,
        // is reported and leaves the flag set, so the next name getter retries, possibly after
        // some names were already replaced.
        if (_shouldLoadGeoAddressNames)
        {
            // Created once on first use and kept for later loads.
            if (_attributeEntryRepository == null) _attributeEntryRepository = new AttributeEntryRepository(null);
            try
            {
                _countryName = _attributeEntryRepository.getOneOfManyDisplayList(GEO_ADDRESS_ELEMENTS.get(COUNTRY).getSystemAttribute().getValue(), (Integer)_fieldsValue.get(COUNTRY));
                _provinceName = _attributeEntryRepository.getOneOfManyDisplayList(GEO_ADDRESS_ELEMENTS.get(PROVINCE).getSystemAttribute().getValue(), (Integer)_fieldsValue.get(PROVINCE));
                _subprovinceName = _attributeEntryRepository.getOneOfManyDisplayList(GEO_ADDRESS_ELEMENTS.get(SUBPROVINCE).getSystemAttribute().getValue(), (Integer)_fieldsValue.get(SUBPROVINCE));
                _countyName = _attributeEntryRepository.getOneOfManyDisplayList(GEO_ADDRESS_ELEMENTS.get(COUNTY).getSystemAttribute().getValue(), (Integer)_fieldsValue.get(COUNTY));
                _shouldLoadGeoAddressNames = false;
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Sets all geo address fields names in hashmap. If given field is empty, displays empty string.
     */
    private void prepareFieldMap()
    {
        // The map is kept between calls and only cleared, so each call fully replaces its entries.
        if (_displayedAddressFieldMap == null)
        {
            _displayedAddressFieldMap = new HashMap<>();
        }
        else
        {
            _displayedAddressFieldMap.clear();
        }

        _displayedAddressFieldMap.put("[PrimaryAddressGeoPostalCode]", getTextField(GeographicAddress.POSTAL_CODE));
        _displayedAddressFieldMap.put("[PrimaryAddressGeoCity]", getTextField(GeographicAddress.CITY));
        _displayedAddressFieldMap.put("[PrimaryAddressGeoStreet]", getTextField(GeographicAddress.STREET));
        _displayedAddressFieldMap.put("[PrimaryAddressGeoHouseNumber]", getTextField(GeographicAddress.HOUSE_NUMBER));
        _displayedAddressFieldMap.put("[PrimaryAddressGeoCounty]", _countyName == null ? "" : _countyName);
        _displayedAddressFieldMap.put("[PrimaryAddressGeoSubprovince]", _subprovinceName == null ? "" : _subprovinceName);
        _displayedAddressFieldMap.put("[PrimaryAddressGeoProvince]", _provinceName == null ? "" : _provinceName);
        _displayedAddressFieldMap.put("[PrimaryAddressGeoCountry]", _countryName == null ? "" : _countryName);
    }

    /**
     * Sets address string which is string containing specific address fields, defined by a parameter.
     *
     * @throws Exception
     */
    private void updateAddress() throws Exception {
        // This goes through setAddress, so every rebuild raises an 'Address' change and calls
        // modified().
        setAddress(getFormatedAddress());
    }
}
