/*
 * An unchangeable record of one configured extension: its id, repository type and id, ordinal, and
 * separate-transaction flag. The loader builds one record per row, and the comparator orders
 * records by the flag and the ordinal.
 */
package neon.core.entityoperation;

import android.support.annotation.NonNull;

import zallatia.repository.RepositoryType;

public class EntityOperationInfo
{
	private final Integer _entityOperationExtensionId;
	private final RepositoryType _repositoryType;
	private final boolean _inSeparateTransaction;
	private final Integer _repositoryId;
	private final Integer _ordinal;
		
	/**
	 * The loader passes a Boolean into the primitive boolean parameter, so a null flag would throw
	 * NullPointerException when unboxed.
	 */
	public EntityOperationInfo(Integer entityOperationExtensionId, @NonNull RepositoryType repositoryType, 
				boolean inSeparateTransaction, Integer repositoryId, Integer ordinal)
	{
		_entityOperationExtensionId = entityOperationExtensionId;
		_repositoryType = repositoryType;
		_inSeparateTransaction = inSeparateTransaction;
		_repositoryId = repositoryId;
		_ordinal = ordinal;
	}
	
	public Integer getEntityOperationExtensionId()
	{
		return _entityOperationExtensionId;
	}

	public Integer getOrdinal()
	{
		return _ordinal;
	}

	public Integer getRepositoryId()
	{
		return _repositoryId;
	}

	public RepositoryType getRepositoryType()
	{
		return _repositoryType;
	}

	public boolean isInSeparateTransaction()
	{
		return _inSeparateTransaction;
	}
}
