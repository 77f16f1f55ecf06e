/*
 * Lists the parts of a geographic address, each with a numeric value, a field number, an optional
 * system attribute, an optional repository id and an optional id field name. A static map built
 * from all constants lets getAddressGeoElement turn a stored number back into a constant, falling
 * back to UNKNOWN. getParentForElement walks a fixed chain from street up to country.
 */
package mobile.touch.domain.entity.party;

import android.support.annotation.Nullable;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import mobile.touch.domain.entity.attribute.SystemAttribute;

import neon.core.repository.Repository;

public enum AddressGeoElement
{
	/**
	 * UNKNOWN's value -1 is also put into LOOKUP, so getAddressGeoElement(-1) returns it just as
	 * an unmatched value does.
	 */
	UNKNOWN(-1, -1, null, null, null),
	STREET(1, 0, null, Repository.Streets.getValue(), "StreetId"),
	HOUSE_NUMBER(2, 1, null, null, null),
	POSTAL_CODE(3, 3, null, Repository.PostalCodes.getValue(), "PostId"),
	CITY(4, 2, null, Repository.Cities.getValue(), "CityId"),
	/**
	 * The four attribute-backed elements share one repository id and the AttributeEntryId mapping
	 * and differ only in system attribute; LOCALIZATION, ERROR_RADIUS and UNKNOWN have field -1.
	 */
	COUNTRY(5, 4, SystemAttribute.Country, Repository.AttributesPositionsLoad.getValue(), "AttributeEntryId"),
	PROVINCE(6, 5, SystemAttribute.Province, Repository.AttributesPositionsLoad.getValue(), "AttributeEntryId"),
	SUBPROVINCE(7, 6, SystemAttribute.Subprovince, Repository.AttributesPositionsLoad.getValue(), "AttributeEntryId"),
	COUNTY(8, 7, SystemAttribute.County, Repository.AttributesPositionsLoad.getValue(), "AttributeEntryId"),
	LOCALIZATION(9, -1, null, null, null),
	ERROR_RADIUS(10, -1, null, null, null);
	
	 //<editor-fold desc="Private fields">
	
	private static final Map<Integer, AddressGeoElement> LOOKUP = new LinkedHashMap<Integer, AddressGeoElement>();
	private final int _value;
	private final SystemAttribute _systemAttribute;
	private final int _field;
	private final Integer _repositoryId;
	private final String _fieldIdMapping;
	
	 //</editor-fold>
	
	 //<editor-fold desc="Constructor">
	
	static
	{
		// EnumSet.allOf iterates in declaration order and the LinkedHashMap keeps it; no two
		// constants share a value, so none overwrites another.
		for (AddressGeoElement attr : EnumSet.allOf(AddressGeoElement.class))
		{
			LOOKUP.put(attr.getValue(), attr);
		}
	}
	
	AddressGeoElement(int value, int field, @Nullable SystemAttribute systemAttribute, @Nullable Integer repositoryId, @Nullable String fieldIdMapping)
	{
		this._value = value;
		this._systemAttribute = systemAttribute;
		this._field = field;
		this._repositoryId = repositoryId;
		this._fieldIdMapping = fieldIdMapping;
	}
	
	 //</editor-fold>
	
	public static AddressGeoElement getAddressGeoElement(int value)
	{
		// For example, 4 gives CITY, while an unmapped 42 gives UNKNOWN instead of null.
		AddressGeoElement result = LOOKUP.get(value);

		if (result == null)
		{
			result = AddressGeoElement.UNKNOWN;
		}

		return result;
	}
	
	public static AddressGeoElement getParentForElement(AddressGeoElement addressGeoElement)
	{
		AddressGeoElement result;
		
		// The chain runs STREET, CITY, COUNTY, SUBPROVINCE, PROVINCE, COUNTRY, and COUNTRY ends at
		// UNKNOWN; HOUSE_NUMBER, POSTAL_CODE, LOCALIZATION, ERROR_RADIUS and UNKNOWN reach the
		// default case and get UNKNOWN.
		switch (addressGeoElement)
		{
			case STREET:
				result = AddressGeoElement.CITY;
				break;
			case CITY:
				result = AddressGeoElement.COUNTY;
				break;
			case COUNTRY:
				result = AddressGeoElement.UNKNOWN;
				break;
			case PROVINCE:
				result = AddressGeoElement.COUNTRY;
				break;
			case SUBPROVINCE:
				result = AddressGeoElement.PROVINCE;
				break;
			case COUNTY:
				result = AddressGeoElement.SUBPROVINCE;
				break;
			default:
				result = AddressGeoElement.UNKNOWN;
				break;
		}
		
		return result;
	}
	
	public int getField()
	{
		return this._field;
	}
	
	public String getFieldIdMapping()
	{
		return this._fieldIdMapping;
	}
	
	public Integer getRepositoryId()
	{
		return this._repositoryId;
	}
	
	public SystemAttribute getSystemAttribute()
	{
		return _systemAttribute;
	}
	
	public int getValue()
	{
		return _value;
	}

}
