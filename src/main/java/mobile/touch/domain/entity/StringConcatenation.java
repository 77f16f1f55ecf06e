/*
 * Holds up to three text parts and joins them in order, skipping any that are null. Parts can be
 * set directly as strings or as integers formatted by ValueFormatter with format "I". Instances
 * are loaded by an integer id through EntityElementFinder.
 */
package mobile.touch.domain.entity;

import zallatia.common.ValueFormatter;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.TouchEntityElement;

import neon.core.entity.EntityType;

public class StringConcatenation extends TouchEntityElement
{
	private static final Entity _entity;
	
	private String _firstString;

	private String _secondString;

	private String _thirdString;

	static
	{
		// Resolved from neon.core.entity.EntityType, not from the mobile.touch.domain EntityType
		// the sibling entities use.
		_entity = EntityType.StringConcatenation.getEntity();		
	}
	
	public StringConcatenation()
	{
		super(_entity);
	}
	
	/// <summary>
	/// Metoda służy do pobrania obiektu po identyfikatorze.
	/// </summary>
	/// <param name="stringConcatenationId">Identyfikator.</param>
	/// <returns>Obiekt typu StringConcatenation.</returns>
	public static StringConcatenation find(int stringConcatenationId)
		throws Exception
	{
		// Tworzenie identyfikatora encji.
		EntityIdentity entityIdentity = new EntityIdentity("StringConcatenationId", stringConcatenationId);

		// Pobranie obiektu zgodnie z identyfikatorem.
		return (StringConcatenation)EntityElementFinder.find(entityIdentity, _entity);
	}

	/**
	 * Null parts are skipped rather than appended as "null": "A", null, "C" gives "AC", and three
	 * nulls give an empty string.
	 */
	public String getConcatenatedString()
	{
		StringBuilder builder = new StringBuilder("");

		if (_firstString != null)
		{
			builder.append(_firstString);
		}

		if (_secondString != null)
		{
			builder.append(_secondString);
		}

		if (_thirdString != null)
		{
			builder.append(_thirdString);
		}

		return builder.toString();
	}

	public String getFirstString()
	{
		return _firstString;
	}

	public void setFirstString(String firstString)
	{
		_firstString = firstString;
	}

	public String getSecondString()
	{
		return _secondString;
	}

	public void setSecondString(String secondString)
	{
		_secondString = secondString;
	}

	public String getThirdString()
	{
		return _thirdString;
	}

	public void setThirdString(String thirdString)
	{
		_thirdString = thirdString;
	}

	/**
	 * Unlike the String setters, the Integer overloads can throw; they replace the part with
	 * whatever ValueFormatter returns for format "I".
	 */
	public void setFirstString(Integer firstString)
		throws Exception
	{
		_firstString = ValueFormatter.getStringValue(firstString, "I");
	}

	public void setSecondString(Integer secondString) 
		throws Exception
	{
		_secondString = ValueFormatter.getStringValue(secondString, "I");
	}

	public void setThirdString(Integer thirdString) 
		throws Exception
	{
		_thirdString = ValueFormatter.getStringValue(thirdString, "I");
	}
}
