/*
 * Looks up the display name of a geolocation status in dbo_GeolocationStatus by its id. Each call
 * builds a one-parameter query and runs it on a connector fetched from the shared DataBaseManager
 * at call time.
 */
package mobile.touch.repository.gps;

import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class GeolocationStatusRepository {
	
	private IDbConnector _connector = null;
	
	private static final String SelectGeoStatusNameQuery = 
			"SELECT " +
			" \tName " +
			"FROM " +
			"\tdbo_GeolocationStatus " +
			"WHERE " +
			"\tGeolocationStatusId = @GeolocationStatusId " ;
	 
	public GeolocationStatusRepository(){}

	public String getName(int geolocationStatusId) throws Exception{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue geolocationStatusIdParam = new DbParameterSingleValue("@GeolocationStatusId", DbType.Integer, geolocationStatusId);
		parameterList.add(geolocationStatusIdParam);

		query.setQueryTemplate(GeolocationStatusRepository.SelectGeoStatusNameQuery);
		query.setParameterList(parameterList);

		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		// The connector comes from the DataBaseManager singleton on every call rather than from
		// the _connector field.
		Object scalar = connector.executeScalar(query);
		// An id with no matching row yields an empty string instead of null; otherwise the
		// scalar's toString is returned.
		String name = "";
		if (scalar != null){
			name = scalar.toString();
        }
		return name;
	}
}
