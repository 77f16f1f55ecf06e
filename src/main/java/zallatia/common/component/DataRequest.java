package zallatia.common.component;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

public abstract class DataRequest implements IDataRequest
{
	/**
	 * Requests can be chained into levels through sub-level and parent links. Subclasses override
	 * getRequestTarget.
	 */
	private IDataRequest _subLevelDataRequest;
	private IDataRequest _parentDataRequest;
	private final DataRequestType _dataRequestType;
	private int _componentDataRequestId;
	private int _dataRequestLevel;
	private final Integer _actionTypeId;
	private final Integer _dataProvidedSourceTypeId;
	private final boolean _isRequired;

	public DataRequest(int componentDataRequestId, Integer actionTypeId, DataRequestType dataRequestType, boolean isRequired, Integer dataProvidedSourceTypeId)
	{
		_actionTypeId = actionTypeId;
		_dataRequestType = dataRequestType;
		_isRequired = isRequired;
		_dataProvidedSourceTypeId = dataProvidedSourceTypeId;
		// The level is not set here and stays 0 until setDataRequestLevel is called.
		_componentDataRequestId = componentDataRequestId;
	}

	@Override
	public Integer getActionTypeId()
	{
		return _actionTypeId;
	}

	/**
	 * Getter dla _componentDataRequestId
	 *
	 * @return {@link DataRequest#_componentDataRequestId}
	 */
	@Override
	public int getComponentDataRequestId()
	{
		return _componentDataRequestId;
	}

	/**
	 * Getter dla _dataProvidedSourceTypeId
	 *
	 * @return {@link Integer}
	 */
	@Override
	public Integer getDataProvidedSourceTypeId()
	{
		return _dataProvidedSourceTypeId;
	}

	/**
	 * Getter dla _dataRequestLevel
	 *
	 * @return {@link DataRequest#_dataRequestLevel}
	 */
	public int getDataRequestLevel()
	{
		return _dataRequestLevel;
	}

	/**
	 * Setter dla _dataRequestLevel
	 *
	 * @param dataRequestLevel Poziom żądania danych
	 */
	public void setDataRequestLevel(int dataRequestLevel)
	{
		_dataRequestLevel = dataRequestLevel;
	}

	/**
	 * Getter dla dataRequestType
	 *
	 * @return {@link DataRequest#_dataRequestType}
	 */
	@Override
	public DataRequestType getDataRequestType()
	{
		return _dataRequestType;
	}

	/**
	 * Pobiera żądanie na ostaniem zagnieżdzonym poziomie
	 *
	 * @return {@link IDataRequest}
	 */
	@Override
	public IDataRequest getLastLevelDataRequest()
	{
		// Follows sub-level links recursively and returns this when there is no sub-level. The
		// sub-level links must not form a cycle.
		return _subLevelDataRequest != null ? _subLevelDataRequest.getLastLevelDataRequest() : this;
	}

	/**
	 * Getter dla _parentDataRequest
	 *
	 * @return {@link IDataRequest}
	 */
	@Override
	public IDataRequest getParentDataRequest()
	{
		return _parentDataRequest;
	}

	/**
	 * Setter dla _parentDataRequest
	 *
	 * @param parentDataRequest Rodzic danego żądania danych
	 */
	@Override
	public void setParentDataRequest(IDataRequest parentDataRequest)
	{
		// This setter does not update the parent's sub-level link. Set each side of the link
		// separately.
		_parentDataRequest = parentDataRequest;
	}

	/**
	 * Pobiera obiket, który jest celem żądania
	 *
	 * @param entityData obiekt przechowujący Payload
	 * @return {@link Object} obiekt, który jest celem żądania
	 */
	@Override
	public Object getRequestTarget(@NonNull EntityData entityData) throws LibraryException
	{
		// The base class has no target and always returns null.
		return null;
	}

	/**
	 * Getter dla _subLevelDataRequest
	 *
	 * @return {@link IDataRequest}
	 */
	@Override
	public IDataRequest getSubLevelDataRequest()
	{
		return _subLevelDataRequest;
	}

	/**
	 * Pobiera informację czy żądanie wymaga pobrania danych
	 *
	 * @return {@link boolean}
	 */
	@Override
	public boolean isRequired()
	{
		return _isRequired;
	}

	/**
	 * Setter dla _subLevelDataRequest
	 *
	 * @param subLevelDataRequest Żądanie danych o niższy poziomie
	 */
	@Override
	public void setSubLevelDataRequest(IDataRequest subLevelDataRequest)
	{
		// This setter does not set the sub-level's parent. Link that side with
		// setParentDataRequest.
		_subLevelDataRequest = subLevelDataRequest;
	}

	@Override
	public String toString()
	{
		// Produces text like "ComponentDataRequestId: 5 ,Level: 0 ,ActionTypeId: 3". The action
		// type part appears only when it is non-null.
		StringBuilder resultBuilder = new StringBuilder("ComponentDataRequestId: ");
		resultBuilder.append(this.getComponentDataRequestId());
		resultBuilder.append(" ,Level: ");
		resultBuilder.append(this.getDataRequestLevel());
		if (this.getActionTypeId() != null)
		{
			resultBuilder.append(" ,ActionTypeId: ");
			resultBuilder.append(this.getActionTypeId());
		}
		return resultBuilder.toString();
	}
}
