/*
 * Looks up the display name of a time period type in dbo_TimePeriodType by its identifier.
 * getPeriodTypeName builds the parameterised query itself and runs it on a connector taken from
 * the DataBaseManager singleton at call time, not on a connector held by the repository. find and
 * modify are not supported and return null.
 */
package mobile.touch.repository;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.repository.GenericBaseDbEntityRepository;

public class TimePeriodTypeRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    private static final String SelectPeriodTypeQuery =
            "select " +
                    "	Name " +
                    "from " +
                    "	dbo_TimePeriodType " +
                    "where " +
                    "	TimePeriodTypeId = @TimePeriodTypeId";

    public TimePeriodTypeRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        // No entity is loaded; null is returned for every identity.
        return null;
    }

    @Override
    public EntityElement modify(EntityElement entity)
            throws Exception
    {
        return null;
    }

    /**
     * Metoda pobiera nazwe typu okresu na podstawie identyfikatora typu okresu.
     *
     * @throws Exception
     */
    public String getPeriodTypeName(Integer timePeriodTypeId)
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        // The parameter is built directly rather than through the base class's createParameter;
        // its name must match @TimePeriodTypeId in SelectPeriodTypeQuery.
        DbParameterSingleValue identifier = new DbParameterSingleValue("@TimePeriodTypeId", DbType.Integer, timePeriodTypeId);
        parameterList.add(identifier);

        query.setQueryTemplate(SelectPeriodTypeQuery);
        query.setParameterList(parameterList);

        // The connector is fetched anew on each call from the shared database manager.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        IDataReader reader = connector.executeReader(query);

        // Stays null when no type has this id; if several rows came back, only the first would be
        // read.
        String name = null;
        if (reader.nextResult())
        {
            // The column is found by name, so the code does not depend on its position in the
            // select list.
            int nameOrdinal = reader.getOrdinal("Name");
            name = reader.getString(nameOrdinal);
        }
        reader.close();

        return name;
    }


}
