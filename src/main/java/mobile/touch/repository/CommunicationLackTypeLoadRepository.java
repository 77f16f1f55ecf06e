/*
 * Reads every row of dbo_CommunicationLackType and returns a map from communication lack type id
 * to its name, using the shared database connector and a fixed query with no parameters.
 */
package mobile.touch.repository;

import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.repository.ILoadRepository;
import zallatia.repository.ILoadRepositoryParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Repozytorium wczytywania identyfikatorów oraz nazw wszystkich typów braków komunikacji.
 */
public class CommunicationLackTypeLoadRepository
	implements ILoadRepository<Map<Integer, String>>
{

	/*
	 * Deklaracje stałych
	 */
	private static final String LoadQuery = "SELECT CommunicationLackTypeId, Name FROM dbo_CommunicationLackType";
	
	/*
	 * ILoadRepository<Map<Integer,String>>
	 */
	@Override
	public Map<Integer, String> load(ILoadRepositoryParameter parameters) throws Exception
	{
		Map<Integer, String> loadedDataMap = new HashMap<Integer, String>();
		
		IDbConnector sqlConnection = DataBaseManager.getInstance().getDbManager().getDbConnector();
		
		DbExecuteSingleQuery sqlQuery = new DbExecuteSingleQuery();
		sqlQuery.setQueryTemplate(CommunicationLackTypeLoadRepository.LoadQuery);
		IDataReader dataReader = sqlConnection.executeReader(sqlQuery);
		
		// Column ordinals are looked up once before the loop, not again for each row.
		int fieldIndexCommunicationLackTypeId = dataReader.getOrdinal("CommunicationLackTypeId");
		int fieldIndexName = dataReader.getOrdinal("Name");
		int communicationLackTypeId;
		String communicationLackTypeName;
		
		// Each call moves the reader to the next row, and the loop ends when it reports there are
		// none left.
		while (dataReader.nextResult() == true)
		{
			communicationLackTypeId = dataReader.getInt32(fieldIndexCommunicationLackTypeId);
			communicationLackTypeName = dataReader.getString(fieldIndexName);
			
			// If an id appears more than once, the name read last replaces the earlier one.
			loadedDataMap.put(communicationLackTypeId, communicationLackTypeName);
		}
		
		// The reader is closed only after every row has been read.
		dataReader.close();
		
		return loadedDataMap;
	}
	
}
