/*
 * Loads one technical-content application row from
 * dbo_OfferPresentationTechnicalContentApplication by its OfferPresentationTechnicalContentId and
 * turns it into an entity. The constructor takes a connector from the DataBaseManager singleton.
 * find builds a parameterised query and opens a reader. If a row exists, it resolves column
 * ordinals with createIndexTable, hands them to createEntity, and marks the result Unchanged.
 * createIndexTable and createEntity share a positional contract: slot i of the index table must
 * hold the ordinal of the column that createEntity reads from slot i.
 */
package mobile.touch.repository.offerpresentation;

import zallatia.common.entity.EntityState;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.offerpresentation.OfferPresentationTechnicalContentApplication;

public class OfferPresentationTechnicalContentApplicationRepository
{
	/**
	 * The filter uses a named placeholder rather than concatenating the id, so the value travels
	 * as a typed parameter. The placeholder name must match the one bound in find.
	 */
	private static final String SelectQuery =
		"select ActionValue, CloseContainer, ComponentActionTypeId, ComponentPropertyId, " +
		"ContainerBaseId, InternalActionValue, InternalComponentActionTypeId, " +
		"InternalComponentPropertyId, InternalContainerBaseId, " +
		"InternalOriginalComponentId, OfferPresentationTechnicalContentApplicationId, " +
		"OfferPresentationTechnicalContentId, OriginalComponentId from dbo_OfferPresentationTechnicalContentApplication " +
		"where OfferPresentationTechnicalContentId = @OfferPresentationTechnicalContentId";

	/**
	 * Obtained once in the constructor and reused by every find call on this instance.
	 */
	private IDbConnector _connector = null;

	public OfferPresentationTechnicalContentApplicationRepository()
		throws Exception
	{
		this._connector = DataBaseManager.getInstance()
						.getDbManager()
						.getDbConnector();
	}

	/**
	 * Returns null when no row matches. If several rows share the content id, only the first one
	 * the reader yields is mapped and the rest are ignored.
	 */
	public OfferPresentationTechnicalContentApplication find(Integer offerPresentationTechnicalContentId)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		// The parameter name must match @OfferPresentationTechnicalContentId in SelectQuery
		// exactly, and it is typed as DbType.Integer to match the column.
		DbParameterSingleValue offerPresentationTechnicalContentIdParam =
				new DbParameterSingleValue("@OfferPresentationTechnicalContentId", DbType.Integer, offerPresentationTechnicalContentId);
		parameterList.add(offerPresentationTechnicalContentIdParam);

		query.setQueryTemplate(SelectQuery);
		query.setParameterList(parameterList);

		IDataReader reader = this._connector.executeReader(query);
		OfferPresentationTechnicalContentApplication entity = null;

		// nextResult is called only once, so at most one entity comes back from this method.
		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);
			entity = this.createEntity(reader, indexTable);
			// Marked Unchanged because it reflects the stored row as read, rather than a new or
			// edited entity.
			entity.setState(EntityState.Unchanged);
		}

		// Closed before returning, on both the found and not-found paths.
		reader.close();

		return entity;
	}

	/**
	 * Each read takes its ordinal from the slot that createIndexTable filled for that column. For
	 * example, indexTable[4] holds the ordinal of ContainerBaseId. Reordering either list without
	 * the other would load values into the wrong fields or read them with the wrong getter type.
	 */
	private OfferPresentationTechnicalContentApplication createEntity(IDataReader reader, int[] indexTable)
	{
		String actionValue;
		Boolean closeContainer;
		Integer componentActionTypeId;
		Integer componentPropertyId;
		Integer containerBaseId;
		String internalActionValue;
		Integer internalComponentActionTypeId;
		Integer internalComponentPropertyId;
		Integer internalContainerBaseId;
		Integer internalOriginalComponentId;
		Integer offerPresentationTechnicalContentApplicationId;
		Integer offerPresentationTechnicalContentId;
		Integer originalComponentId;

		actionValue = reader.getNString(indexTable[0]);
		closeContainer = reader.getBoolean(indexTable[1]);
		componentActionTypeId = reader.getNInt32(indexTable[2]);
		componentPropertyId = reader.getNInt32(indexTable[3]);
		containerBaseId = reader.getInt32(indexTable[4]);
		internalActionValue = reader.getNString(indexTable[5]);
		internalComponentActionTypeId = reader.getNInt32(indexTable[6]);
		internalComponentPropertyId = reader.getNInt32(indexTable[7]);
		internalContainerBaseId = reader.getNInt32(indexTable[8]);
		internalOriginalComponentId = reader.getNInt32(indexTable[9]);
		offerPresentationTechnicalContentApplicationId = reader.getInt32(indexTable[10]);
		offerPresentationTechnicalContentId = reader.getInt32(indexTable[11]);
		originalComponentId = reader.getNInt32(indexTable[12]);

		OfferPresentationTechnicalContentApplication result = new OfferPresentationTechnicalContentApplication();

		result.setActionValue(actionValue);
		result.setCloseContainer(closeContainer);
		result.setComponentActionTypeId(componentActionTypeId);
		result.setComponentPropertyId(componentPropertyId);
		result.setContainerBaseId(containerBaseId);
		result.setInternalActionValue(internalActionValue);
		result.setInternalComponentActionTypeId(internalComponentActionTypeId);
		result.setInternalComponentPropertyId(internalComponentPropertyId);
		result.setInternalContainerBaseId(internalContainerBaseId);
		result.setInternalOriginalComponentId(internalOriginalComponentId);
		result.setOfferPresentationTechnicalContentApplicationId(offerPresentationTechnicalContentApplicationId);
		result.setOfferPresentationTechnicalContentId(offerPresentationTechnicalContentId);
		result.setOriginalComponentId(originalComponentId);

		return result;
	}

	/**
	 * Resolves each column name to its ordinal once per query so createEntity can read by
	 * position. It is the order of this array, not the order of the SELECT list, that createEntity
	 * relies on.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
		{
			reader.getOrdinal("ActionValue"),
			reader.getOrdinal("CloseContainer"),
			reader.getOrdinal("ComponentActionTypeId"),
			reader.getOrdinal("ComponentPropertyId"),
			reader.getOrdinal("ContainerBaseId"),
			reader.getOrdinal("InternalActionValue"),
			reader.getOrdinal("InternalComponentActionTypeId"),
			reader.getOrdinal("InternalComponentPropertyId"),
			reader.getOrdinal("InternalContainerBaseId"),
			reader.getOrdinal("InternalOriginalComponentId"),
			reader.getOrdinal("OfferPresentationTechnicalContentApplicationId"),
			reader.getOrdinal("OfferPresentationTechnicalContentId"),
			reader.getOrdinal("OriginalComponentId")
		};

		return result;
	}
}
