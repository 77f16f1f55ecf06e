/*
 * Holds a read-only party type record (id, name, description, a person flag and an integer-keyed
 * map) and loads instances by id through EntityElementFinder. All instances share one entity
 * descriptor, which the static block takes from EntityType.PartyType before any constructor or
 * find call uses it. validate() asks getValidateInfo for "isPerson", "Name" and "Description" in
 * that order and keeps each non-null result. Name and Description are checked by
 * EntityValidationHelper as required text of at most 100 characters. Any other property name goes
 * to the base class.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;

public class PartyType
	extends TouchEntityElement
{	
	//region Fields	
	
	private final static String DescriptionReqErrorMessage = Dictionary.getInstance().translate("897c6dda-5c18-4936-a7bc-ab1b149827a3",
		"Opis jest wymagany.", ContextType.UserMessage);
	private final static String NameReqErrorMessage = Dictionary.getInstance().translate("897c6dda-5c18-4936-a7bc-ab1b149827a3",
		"Nazwa jest wymagana.", ContextType.UserMessage);	
	private final static String TextLengthErrorMessage = Dictionary.getInstance().translate("99dbb7ba-0d54-4d8d-b1ef-46def8710d94",
			"Tekst nie może być dłuższy niż", ContextType.UserMessage);

	/**
	 * Set once by the static block and passed to both the base constructor and
	 * EntityElementFinder.find, so it must be filled before either runs.
	 */
	private static final Entity _entity;
	
	private int _id;
	private final String _name;
	private final String _description;
	private final boolean _isPerson;
	/**
	 * Stored and returned as the same reference the caller passed in, so it may be null.
	 */
	private Map<Integer, String> _registeredIdentifierTypeUseMap = null;	
		
	//endregion
	
	//region Static Constructor
	
	static
	{
		_entity = EntityType.PartyType.getEntity();
	}
	
	//endregion
		
	//region Constructors
	
	public PartyType(int id, String name, String description, boolean isPerson, Map<Integer, String> registeredIdentifierTypeUseMap)
	{
		super(_entity);
		
		_id = id;
		_name = name;
		_description = description;
		_isPerson = isPerson;
		_registeredIdentifierTypeUseMap = registeredIdentifierTypeUseMap;
	}
	
	//endregion
	
	//region Methods	
	
	public static PartyType find(int partyTypeId)
			throws Exception
	{
		// The identity pairs the key name "PartyTypeId" with the id; the cast relies on the finder
		// returning a PartyType for this entity descriptor.
		EntityIdentity entityIdentity = new EntityIdentity("PartyTypeId", partyTypeId);
		
		return (PartyType)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	//endregion
	
	//region Properties

	public String getDescription()
	{
		return _description;
	}	
	
	public int getId()
	{
		return _id;
	}	
		
	public String getName()
	{
		return _name;
	}
	
	public Map<Integer, String> getRegisteredIdentifierTypeUseMap()
	{
		return _registeredIdentifierTypeUseMap;
	}
	
	//endregion
	
	//region Methods

	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		PropertyValidation result;

		// A boolean needs no content check, so this branch only builds an entry with one default
		// ValidationInfo, which lets validate() still report the property.
		if (propertyName.equals("isPerson"))
		{
			result = new PropertyValidation();
			result.setPropertyName(propertyName);

			ValidationInfo info = new ValidationInfo();

			result.getValidationInfoCollection().add(info);
		}
		else if (propertyName.equals("Name"))
		{
			// The true argument makes the name required; 100 is the maximum length.
			result = EntityValidationHelper.validateText(this, propertyName, _name, NameReqErrorMessage,
					TextLengthErrorMessage, 100, true);
		}
		else if (propertyName.equals("Description"))
		{
			result = EntityValidationHelper.validateText(this, propertyName, _description, DescriptionReqErrorMessage,
					TextLengthErrorMessage, 100, true);
		}
		else
		{
			result = super.getValidateInfo(propertyName);
		}

		return result;
	}

	public boolean isPerson()
	{
		return _isPerson;
	}

	@Override
	public List<PropertyValidation> validate()
			throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();

		// Results are collected in a fixed order (isPerson, Name, Description), and null results
		// are skipped.
		PropertyValidation propertyValidation = this.getValidateInfo("isPerson");

		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = this.getValidateInfo("Name");

		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		propertyValidation = this.getValidateInfo("Description");

		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		return result;
	}

	//endregion
}
