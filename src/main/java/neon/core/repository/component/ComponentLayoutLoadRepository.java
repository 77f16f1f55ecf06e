/*
 * Loads layout data for every component of one container and returns it keyed by component id.
 * load checks the parameter, takes the stored query for the component layout repository, binds the
 * container id to @containerId and runs it through the connector of the shared database manager.
 * The open reader goes to createResult, which turns each row into a LayoutData, and load closes
 * the reader whether or not that succeeds. The map is a HashMap, so callers get no ordering of
 * components.
 */
package neon.core.repository.component;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ComponentLayoutLoadRepository implements ILoadRepository<Map<Integer, LayoutData>>
{
	@Override
	public Map<Integer, LayoutData> load(ILoadRepositoryParameter parameter) throws Exception
	{
		// The cast comes before the null check: a null parameter passes the cast and reaches the
		// check, while a parameter of another type fails with ClassCastException.
		ComponentLayoutLoadRepositoryParameter repositoryParameter =
				(ComponentLayoutLoadRepositoryParameter) parameter;

		if (repositoryParameter == null)
			throw new LibraryException(Dictionary.getInstance()
					.translate("d8dcb955-9922-45cd-a228-1327d4bfe5a5",
							"Nie podano parametrów dla repozytorium.", ContextType.Error));

		RepositoryQuery repositoryQuery =
				RepositoryQueryInfo.getInstance().getRepositoryQueryProvider()
						.getQueryInfo(Repository.RepositoryComponentLayoutLoad.getValue());

		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
		dbQuery.addSingleParameter("@containerId", DbType.Integer, repositoryParameter.getContainerId());

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();
		IDataReader reader = dbConnector.executeReader(dbQuery);
		try
		{
			return createResult(reader);
		}
		finally
		{
			// The reader is closed after the rows have been read into the map, or when reading fails.
			reader.close();
		}
	}

	/**
	 * Column ordinals are looked up once, before the row loop, so each row is read by index rather
	 * than by name.
	 */
	private Map<Integer, LayoutData> createResult(IDataReader reader) throws Exception
	{
		Map<Integer, LayoutData> result = new HashMap<Integer, LayoutData>();

		int parentComponentIdIdx = reader.getOrdinal("ParentComponentId");
		int componentIdIdx = reader.getOrdinal("ComponentId");
		int positionIdx = reader.getOrdinal("Position");
		int widthIdx = reader.getOrdinal("Width");
		int heightIdx = reader.getOrdinal("Height");
		int minWidthIdx = reader.getOrdinal("MinWidth");
		int minHeightIdx = reader.getOrdinal("MinHeight");
		int layoutPositionIdIdx = reader.getOrdinal("ComponentPresentationTypeLayoutPositionId");
		int paddingIdx = reader.getOrdinal("Padding");
		int marginIdx = reader.getOrdinal("Margin");

		while (reader.read())
		{
			// The component id becomes the map key; if two rows share an id, the later row's
			// LayoutData replaces the earlier one.
			int componentId = reader.getInt32(componentIdIdx);

			// A missing Height becomes Unit(-1), as Width does below, while a missing MinHeight or
			// MinWidth stays null, so the two kinds of size must be tested differently by
			// consumers.
			Unit height;
			if (reader.isDBNull(heightIdx))
				// inicjalizacja wartością neutralną
				height = new Unit(-1);
			else
				height = new Unit(reader.getString(heightIdx));

			Unit minHeight;
			if (reader.isDBNull(minHeightIdx))
				minHeight = null;
			else
				minHeight = new Unit(reader.getString(minHeightIdx));

			Unit minWidth;
			if (reader.isDBNull(minWidthIdx))
				minWidth = null;
			else
				minWidth = new Unit(reader.getString(minWidthIdx));

			Integer position = reader.getNInt32(positionIdx);

			Integer parentId = reader.getNInt32(parentComponentIdIdx);
			Unit unit = null;
			if (reader.isDBNull(widthIdx))
				// inicjalizacja wartością neutralną
				unit = new Unit(-1);
			else
				unit = new Unit(reader.getString(widthIdx));

			Integer layoutPositionId = reader.getNInt32(layoutPositionIdIdx);
			String paddingString = reader.getNString(paddingIdx);
			String marginString = reader.getNString(marginIdx);

			// Position and layout position id are passed as Integer, so either may be null when
			// its column is empty.
			ControlLayoutInfo controlLayoutInfo = new ControlLayoutInfo(position, layoutPositionId);
			OffsetValue padding = new OffsetValue(paddingString);
			OffsetValue margin = new OffsetValue(marginString);
			
			// Arguments follow the constructor order: component id, width, height, min width, min
			// height, parent id, layout info, padding, margin.
			LayoutData data =
					new LayoutData(componentId, unit, height, minWidth, minHeight, parentId, controlLayoutInfo, padding, margin);

			result.put(componentId, data);
		}

		return result;
	}
}
