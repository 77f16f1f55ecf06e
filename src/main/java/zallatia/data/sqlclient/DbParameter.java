/*
 * Describes a query parameter by name, type, size and direction. Direction defaults to Input.
 */
package zallatia.data.sqlclient;

import zallatia.data.DbType;

public class DbParameter
{
	private String _name;
	private int _size;
	private DbType _type;

	private ParameterDirection _direction = ParameterDirection.Input;

	@Override
	public final boolean equals(Object obj)
	{
		// Equality and the hash code use the name alone. Two parameters with the same name but
		// different types or directions are therefore equal and collide as set or map keys.
		return obj instanceof DbParameter ? _name.equals(((DbParameter) obj)._name) : false;
	}

	public final ParameterDirection getDirection()
	{
		return _direction;
	}

	public final void setDirection(ParameterDirection value)
	{
		_direction = value;
	}

	public final String getName()
	{
		return _name;
	}

	public final void setName(String value)
	{
		_name = value;
	}

	public final DbType getType()
	{
		return _type;
	}

	public final void setType(DbType value)
	{
		_type = value;
	}

	@Override
	public final int hashCode()
	{
		return _name.hashCode();
	}

	public final void setSize(int value)
	{
		_size = value;
	}

	public final int size()
	{
		return _size;
	}
}
