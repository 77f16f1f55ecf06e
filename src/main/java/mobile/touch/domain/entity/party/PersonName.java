/*
 * Holds a person's dated name parts (family, given, middle, prefix, suffix) for a party, on top of
 * the validity dates and party id kept by Name. Each setter stores its value, raises
 * onPropertyChange with the property name and then calls modified(). modified() runs the base
 * handling, then calls an optional OnValueChange listener, and then calls changeEntityState on an
 * attached Party. getName() joins the family and given names with one space, and app parameter 91
 * decides their order. validate() starts from the base results and adds checks where family and
 * given names are required and middle name, prefix and suffix are optional, each with a limit of
 * 100 characters.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class PersonName
	extends Name
{	
	//region Fields	
	private static final String FamilyNameReqErrorMessage = Dictionary.getInstance().translate("5d70dd76-591a-4343-acf0-d4d2002fd715",
		"Nazwisko jest wymagane.", ContextType.UserMessage);
	
	private static final String GivenNameReqErrorMessage = Dictionary.getInstance().translate("cfe12798-98bc-4ac4-bf6e-21ab8b9c6c4e",
		"Imię jest wymagane.", ContextType.UserMessage);
	
	private static final String MiddleNameReqErrorMessage = Dictionary.getInstance().translate("bf3a92d5-453e-497a-8219-80a669b946f4",
		"Drugie imię jest wymagane.", ContextType.UserMessage);
	
	private static final String PrefixSufixReqErrorMessage = Dictionary.getInstance().translate("16712a4e-6406-443a-b108-7a283c7882db",
		"Prefix/sufix jest wymagany.", ContextType.UserMessage);	
	
	private static final String TextLengthErrorMessage = Dictionary.getInstance().translate("dbca2572-8b65-4f62-acab-a674e6b4a758",
		"Tekst jest za długi.", ContextType.UserMessage);	
	
	/**
	 * Shared descriptor filled by the static block; each constructor passes it to Name.
	 */
	private static final Entity _entity;
	
	/**
	 * Attached through setParty; while it is set, every change made through a setter marks the
	 * party as changed.
	 */
	private Party _party;
	
	/**
	 * Optional listener that modified() calls after every setter change.
	 */
	private OnValueChange _onValueChange = null;
	
	private String _familyName;
	private String _givenName;	
	private String _middleName;
	private String _prefix;
	private String _suffix;	
	
	//endregion
	
	//region Static Constructor
	
	static
	{
		_entity = EntityType.PersonName.getEntity();
	}
	
	//endregion
	
	//region Constructors
	
	public PersonName(int id, Date validFrom, Date validTo, int partyId, String familyName, String givenName,
			String middleName, String prefix, String suffix)
	{
		super(_entity, id, validFrom, validTo, partyId);
		
		_familyName = familyName;
		_givenName = givenName;
		_middleName = middleName;
		_prefix = prefix;
		_suffix = suffix;		
	}
	
	public PersonName(int id, Date validFrom, Date validTo, int partyId)
	{
		// All name parts start as null, so getName() returns a single space until a part is set:
		// "" + " " + "".
		this(id, validFrom, validTo, partyId, null, null, null, null, null);
	}	
	
	//endregion
	
	//region Methods	
	
	public static PersonName find(int id)
			throws Exception
	{
		// The identity pairs the key name "PersonNameId" with the id; the cast relies on the
		// finder returning a PersonName for this descriptor.
		EntityIdentity entityIdentity = new EntityIdentity("PersonNameId", id);
		
		return (PersonName)EntityElementFinder.find(entityIdentity, _entity);
	}	
	
	//endregion
		
	//region Properties

	public String getFamilyName()
	{
		return _familyName;
	}
	
	public void setFamilyName(String familyName)
			throws Exception
	{
		_familyName = familyName;
		
		// The field is written before the notification, so anything reacting to it reads the new
		// value; modified() then spreads the change to the listener and the party.
		this.onPropertyChange("FamilyName", _familyName);
		this.modified();
	}	
	
	public String getGivenName()
	{
		return _givenName;
	}
	
	public void setGivenName(String givenName)
			throws Exception
	{
		_givenName = givenName;
		
		this.onPropertyChange("GivenName", _givenName);
		this.modified();
	}		
	
	public String getMiddleName()
	{
		return _middleName;
	}
	
	public void setMiddleName(String middleName)
			throws Exception
	{
		_middleName = middleName;
		
		this.onPropertyChange("MiddleName", _middleName);
		this.modified();
	}
	
	@Override
	public String getName()
	{
		// The builder lives outside the try, so text appended before a failure is still returned.
		StringBuilder builder = new StringBuilder();
		
		try
		{
			// Family name comes first when the parameter is missing, has no value, or holds any
			// value other than -3000.
			boolean firstFamilyName = true;

			// Parameter 91 decides the order of family and given name
			IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(91);

			if (appParameterValue != null && appParameterValue.hasValue())
			{
				switch (appParameterValue.getValueAsInt())
				{
					// With the family name "Smith" and the given name "Anna", the result is "Smith
					// Anna" by default and "Anna Smith" when the parameter value is -3000.
					case -3000:
					{
						firstFamilyName = false;
						break;
					}
				}
			}

			if (firstFamilyName)
			{
				// A name part that is not set is appended as an empty string.
				builder.append(_familyName != null ? _familyName : "");
				builder.append(" ");
				builder.append(_givenName != null ? _givenName : "");
			}
			else
			{
				builder.append(_givenName != null ? _givenName : "");
				builder.append(" ");
				builder.append(_familyName != null ? _familyName : "");
			}
		}
		catch (Exception e)
		{
			// The exception is passed to ExceptionHandler and not rethrown, so the caller gets a
			// partial or empty string instead of an error.
			ExceptionHandler.handleException(e);
		}
		
		return builder.toString();
	}
	
	public String getPrefix()
	{
		return _prefix;
	}
	
	public void setPrefix(String prefix)
			throws Exception
	{
		_prefix = prefix;
		
		this.onPropertyChange("Prefix", _prefix);
		this.modified();
	}	
	
	public String getSuffix()
	{
		return _suffix;
	}
	
	public void setSuffix(String suffix)
			throws Exception
	{
		_suffix = suffix;
		
		this.onPropertyChange("Suffix", _suffix);
		this.modified();
	}
	
	//endregion
		
	//region Methods	
	
	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		PropertyValidation result;
				
		// Each branch passes its field, its own required message, the shared length message, a
		// maximum of 100 and whether the part is required.
		if (propertyName.equals("FamilyName"))
		{
			result = EntityValidationHelper.validateText(this,
				propertyName,
				_familyName, 
				FamilyNameReqErrorMessage,
				TextLengthErrorMessage,
				100,
				true);
		}
		else if (propertyName.equals("GivenName"))
		{
			result = EntityValidationHelper.validateText(this,
				propertyName,
				_givenName,
				GivenNameReqErrorMessage,
				TextLengthErrorMessage,
				100,
				true);
		}
		else if (propertyName.equals("MiddleName"))
		{
			// The false argument makes the middle name optional; only its length is enforced.
			result = EntityValidationHelper.validateText(this,
				propertyName,
				_middleName,
				MiddleNameReqErrorMessage,
				TextLengthErrorMessage,
				100,
				false);
		}		
		else if (propertyName.equals("Prefix"))
		{
			// Prefix and suffix share one required message and are both optional.
			result = EntityValidationHelper.validateText(this,
				propertyName,
				_prefix, 
				PrefixSufixReqErrorMessage,
				TextLengthErrorMessage,
				100,
				false);
		}
		
		else if (propertyName.equals("Suffix"))
		{
			result = EntityValidationHelper.validateText(this,
				propertyName,
				_suffix,
				PrefixSufixReqErrorMessage,
				TextLengthErrorMessage,
				100,
				false);
		}
		else
		{
			// Names not handled here, such as the validity dates, go to Name.
			result = super.getValidateInfo(propertyName);
		}
		
		return result;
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
	
	public void setParty(Party party)
	{
		_party = party;
	}
	
	@Override
	public List<PropertyValidation> validate()
			throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();				
		// Base-class results come first, followed by the five name parts in a fixed order.
		List<PropertyValidation> parentList = super.validate();
		
		result.addAll(parentList);
		
		PropertyValidation propertyValidation = this.getValidateInfo("FamilyName");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}				
		
		propertyValidation = this.getValidateInfo("GivenName");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("MiddleName");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("Prefix");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("Suffix");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}

		return result;
	}
	
	@Override
	protected void modified()
			throws Exception
	{
		// The base handling runs before the listener and the party are told, so they see the
		// element already marked as modified.
		super.modified();

		if (_onValueChange != null)
		{
			_onValueChange.changed();
		}
		
		if (_party != null)
		{
			_party.changeEntityState();
		}
	}
	
	//endregion
}
