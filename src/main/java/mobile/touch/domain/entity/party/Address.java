/*
 * Abstract address entity that stores validity dates, a use name, an id, an ordinal and default
 * and required flags, and validates and persists them through the base persistence element. The
 * UseName, ValidFrom and ValidTo setters raise a property change under the same names that
 * getValidateInfo recognises, and they mark the entity modified, as setOrdinal also does. validate
 * checks ValidTo, ValidFrom and UseName in that order and collects only non-null results. persist
 * moves a new address with no start date back to Unchanged before delegating.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.ordercontrol.IOrderItem;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.EntityValidationHelper;

public abstract class Address extends TouchPersistanceEntityElement implements IOrderItem
{
	 //<editor-fold desc="Private fields">
	
	private boolean _isDefault;
	/**
	 * Changed only through setOrdinal, which marks the entity modified but raises no property
	 * change.
	 */
	private Integer _ordinal;
	private Integer _id;
	private Date _validFrom;
	private Date _validTo;
	private String _useName;
	boolean _isRequired;
	
	 //</editor-fold>
	
	 //<editor-fold desc="Validation messages">
	
	private static final String DateFormatErrorMessage = Dictionary
			.getInstance().translate("a7d118b3-378d-4081-8a9d-90b96eda5ea0",
					"Wprowadzona data jest błędna.", ContextType.UserMessage);

	private static final String DateReqErrorMessage = Dictionary
			.getInstance().translate("2aa8c47b-44b1-4ee7-a748-023494950d6e",
					"Data jest wymagana.", ContextType.UserMessage);

	private static final String UseNameLengthErrorMessage = Dictionary
			.getInstance().translate("f91a11fe-0de1-44a3-b0de-afd56d1a7169",
					"Długość nazwy typu adresu nie może przekroczyć",
					ContextType.UserMessage);

	private static final String UseNameReqErrorMessage = Dictionary
			.getInstance().translate("bca85c9d-4b21-49c3-8263-32cc47b9246d",
					"Nazwa typu adresu jest wymagana.", ContextType.UserMessage);
	
	 //</editor-fold>
	
	 //<editor-fold desc="Constructor">
	
	public Address(Entity entity, Integer id, Date validFrom, Date validTo, String useName,
			boolean isRequired)
	{
		// Fields are assigned directly rather than through the setters, so construction raises no
		// property change and does not mark the entity modified.
		super(entity, null);
		this._id = id;
		this._validFrom = validFrom;
		this._validTo = validTo;
		this._useName = useName;
		this._isRequired = isRequired;
	}
	
	 //</editor-fold>
	
	public boolean canBeSaved()
	{
		// A start date is the only thing needed to save; persist uses this to decide whether a new
		// address stays New.
		return (this._validFrom != null);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Requires the exact same runtime class as well as base equality, so instances of two
		// different subclasses never compare equal.
		if ((o == null) || (this.getClass() != o.getClass())
				|| !super.equals(o))
		{
			return false;
		}
		
		Address address = (Address)o;
		
		// The id, ordinal and the default and required flags are not compared; two addresses match
		// on use name and both dates, each compared null-safely.
		return (this._useName != null ? this._useName
				.equals(address._useName)
				: address._useName == null)
				&& (this._validFrom != null ? this._validFrom
						.equals(address._validFrom)
						: address._validFrom == null)
				&& (this._validTo != null ? this._validTo
						.equals(address._validTo)
						: address._validTo == null);
	}

	/**
	 * Subclasses supply the display text, which getDisplayName also returns.
	 */
	public abstract String getDisplayAddress();
	
	public String getDisplayName()
	{
		return this.getDisplayAddress();
	}

	@Override
	public Integer getId()
	{
		return this._id;
	}
	
	public void setId(Integer id)
	{
		this._id = id;
	}
	
	@Override
	public String getName()
	{
		return this._useName;
	}
	
	@Override
	public Integer getOrdinal()
	{
		return this._ordinal;
	}
	
	@Override
	public void setOrdinal(Integer ordinal) throws Exception 
	{
		this._ordinal = ordinal;
		
		this.modified();
	}
	
	public String getUseName()
	{
		return this._useName;
	}
	
	public void setUseName(String value) throws Exception
	{
		this._useName = value;

		// The name passed here is the same key that getValidateInfo switches on.
		this.onPropertyChange("UseName", this._useName);
		this.modified();
	}
	
	public Date getValidFrom()
	{
		return _validFrom;
	}
	
	public void setValidFrom(Date validFrom) throws Exception 
	{
		this._validFrom = validFrom;
		
		this.onPropertyChange("ValidFrom", this._validFrom);
		this.modified();
	}
	
	public Date getValidTo()
	{
		return _validTo;
	}
	
	public void setValidTo(Date validTo) throws Exception
	{
		this._validTo = validTo;
		
		this.onPropertyChange("ValidTo", this._validTo);
		this.modified();
	}
	
	@Override
	public PropertyValidation getValidateInfo(String propertyName)
			throws Exception
	{
		PropertyValidation result;
		
		if (propertyName.equals("ValidFrom"))
		{
			// GregorianCalendar months are zero-based, so JANUARY with day 1 gives 1 January 1970,
			// the reference date passed for ValidFrom.
			Date firstCalendarDate = new Date(new GregorianCalendar(1970, GregorianCalendar.JANUARY, 1)
					.getTime());
			
			result = EntityValidationHelper
					.validateDate(this, propertyName, this._validFrom,
							firstCalendarDate, true, Address.DateReqErrorMessage,
							Address.DateFormatErrorMessage, true);
		}
		else if (propertyName.equals("ValidTo"))
		{
			// ValidTo is checked against the current _validFrom, so its result depends on the
			// value ValidFrom holds at call time; both boolean flags here are false, where the
			// ValidFrom call passes true.
			result = EntityValidationHelper.validateDate(this, propertyName,
					this._validTo, this._validFrom, false,
					Address.DateReqErrorMessage, Address.DateFormatErrorMessage,
					false);
		}
		else if (propertyName.equals("UseName"))
		{
			// Checks the use name against the required message and a 100-character limit paired
			// with the length message.
			result = EntityValidationHelper
					.validateText(this, propertyName, this._useName,
							Address.UseNameReqErrorMessage,
							Address.UseNameLengthErrorMessage,
							100, true);
		}
		else
		{
			// Any other property name is handled by the base class.
			result = super.getValidateInfo(propertyName);
		}
		
		return result;
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same three fields as equals on top of the base hash, so equal objects get
		// equal hashes; with all three null the result is the base hash times 29791, that is 31
		// cubed.
		int result = super.hashCode();
		result = 31 * result + (this._useName != null ? this._useName.hashCode() : 0);
		result = 31 * result + (this._validFrom != null ? this._validFrom.hashCode() : 0);
		result = 31 * result + (this._validTo != null ? this._validTo.hashCode() : 0);
		
		return result;
	}
	
	public boolean isDefault()
	{
		return this._isDefault;
	}
	
	/**
	 * Like setRequired, this raises no property change and does not call modified.
	 */
	public void setDefault(boolean isDefault)
	{
		this._isDefault = isDefault;
	}
	
	@Override
	public boolean isDeleted()
	{
		return (this.getState() == EntityState.Deleted);
	}
	
	public boolean isNew()
	{
		// A null id and an id of 0 both count as not yet stored; an address built with id 0
		// reports true until setId gives it another value.
		return (this.getId() == null || this.getId() == 0);
	}
	
	@Override
	public boolean isPrimary()
	{
		return this._isDefault;
	}
	
	public boolean isRequired()
	{
		return this._isRequired;
	}
	
	public void setRequired(boolean required)
	{
		this._isRequired = required;
	}
	
	 //<editor-fold desc="Persist method">
	
	@Override
	public void persist() throws Exception
	{
		EntityState state = this.getState();
		
		switch (state)
		{
			case New:
				// A new address without ValidFrom is downgraded to Unchanged, so the base persist
				// receives it as Unchanged rather than New; every other state passes through
				// untouched.
				if (!this.canBeSaved())
				{
					this.setState(EntityState.Unchanged);
				}
				break;

			default:
				break;
		}
		
		super.persist();
	}
	
	 //</editor-fold>
	
	@Override
	public List<PropertyValidation> validate() throws Exception
	{
		List<PropertyValidation> result = new ArrayList<PropertyValidation>();
		
		// The order of the checks fixes the order of the results: ValidTo, then ValidFrom, then
		// UseName, with null results skipped.
		PropertyValidation propertyValidation = this.getValidateInfo("ValidTo");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("ValidFrom");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		propertyValidation = this.getValidateInfo("UseName");
		
		if (propertyValidation != null)
		{
			result.add(propertyValidation);
		}
		
		return result;
	}
	
}
