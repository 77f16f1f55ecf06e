/*
 * Holds one currency record (code, name, description and the symbols of its major and minor units)
 * as an entity element bound to the shared Currency entity descriptor. An instance is either
 * created empty and filled through the plain setters, or loaded by the static find method. find
 * builds an identity from the key name CurrencyId and the given id, then casts what the finder
 * returns.
 */
package mobile.touch.domain.entity.currency;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Currency extends TouchEntityElement
{
	/// <summary>
	/// Encja (EntityElement) dla tego typu.
	/// </summary>
	private static final Entity _entity = EntityType.Currency.getEntity();
	
	private String _code;
	/**
	 * Boxed Integer, so the id can stay null until it is set.
	 */
	private Integer _currencyId;
	private String _description;
	private String _majorUnitSymbol;
	private String _minorUnitSymbol;
	private String _name;
	
	
	
	/**
	* Dostępna domyślna metoda konstruująca. 
	*/
	public Currency()
	{
		// Every instance passes the same static entity descriptor to the base class, so all
		// currencies share one set of entity metadata.
		super(_entity);
	}
	
	/**
	* Odnajduje element encji waluty na podstawie identyfikatora.
	* @param id identyfikator waluty
	* @return Element encji
	*/
	public static Currency find(int id) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("CurrencyId", id);
		// The cast throws ClassCastException if the finder hands back an element of another type.
		return (Currency)EntityElementFinder.find(entityIdentity, _entity);
	}

	public String getCode() 
	{
		return _code;
	}

	public void setCode(String code) 
	{
		this._code = code;
	}

	public Integer getCurrencyId()
	{
		return _currencyId;
	}

	public void setCurrencyId(Integer currencyId) 
	{
		this._currencyId = currencyId;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description) 
	{
		this._description = description;
	}

	public String getMajorUnitSymbol()
	{
		return _majorUnitSymbol;
	}

	public void setMajorUnitSymbol(String majorUnitSymbol) 
	{
		this._majorUnitSymbol = majorUnitSymbol;
	}

	public String getMinorUnitSymbol() 
	{
		return _minorUnitSymbol;
	}

	public void setMinorUnitSymbol(String minorUnitSymbol) 
	{
		this._minorUnitSymbol = minorUnitSymbol;
	}

	public String getName() 
	{
		return _name;
	}

	public void setName(String name) 
	{
		this._name = name;
	}
}
