package zallatia.common.component;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Obiekt zarządzający żądaniami o dane od komponentów
 */
public class DataRequestManager
{
	/**
	 * Requests grouped by providing component id. Each component's list keeps arrival order.
	 */
	private final Map<Integer, DataRequestList> _requestCollection;
	/**
	 * Index by componentDataRequestId. A later request with the same id replaces the earlier one
	 * here, but both stay in the per-component lists.
	 */
	private final Map<Integer, IDataRequest> _requestCollectionByRequestId;

	/**
	 * Konstruktor domyślny
	 */
	public DataRequestManager()
	{
		// HashMap iteration order is unspecified, so Container.getData merges component data in no
		// fixed order.
		_requestCollection = new HashMap<>();
		_requestCollectionByRequestId = new HashMap<>();
	}

	/**
	 * Dodaje żądanie do zbioru
	 *
	 * @param componentId  Identyfikator komponentu, który jest dostarczycielem pola
	 * @param dataRequest {@link IDataRequest}
	 */
	public void addRequest(int componentId, IDataRequest dataRequest)
	{
		this.addRequestToCollection(componentId, dataRequest);
		this.addRequestToMap(dataRequest);
	}

	/**
	 * Getter dla _requestCollection
	 *
	 * @return {@link DataRequestManager#_requestCollection}
	 */
	public Map<Integer, DataRequestList> getRequest()
	{
		return _requestCollection;
	}

	/**
	 * Pobiera żądanie o wskazanym Id
	 * @param componentDataRequestId id żądania zdefiniowane w DataRequest
	 * @return {@link IDataRequest}
	 */
	@Nullable
	public IDataRequest getRequestByRequestId(@Nullable Integer componentDataRequestId)
	{
		// A null id returns null without a lookup.
		return componentDataRequestId == null ? null : _requestCollectionByRequestId.get(componentDataRequestId);
	}

	/**
	 * Dodaje element do mapy: Id komponentu : żądanie danych
	 * @param componentId Identyfikator komponentu, który jest dostarczycielem pola
	 * @param dataRequest {@link IDataRequest}
	 */
	private void addRequestToCollection(int componentId, IDataRequest dataRequest)
	{
		DataRequestList dataRequestList = _requestCollection.get(componentId);
		if (dataRequestList == null)
		{
			dataRequestList = new DataRequestList();
			_requestCollection.put(componentId, dataRequestList);
		}
		dataRequestList.add(dataRequest);
	}

	private void addRequestToMap(IDataRequest dataRequest)
	{
		int componentDataRequestId = dataRequest .getComponentDataRequestId();
		_requestCollectionByRequestId.put(componentDataRequestId, dataRequest);
	}
}
