/*
 * Looks up the name of a sales promotion type by its identifier. It binds the id to a single
 * parameterized query, runs the query through the connector from the DataBaseManager singleton and
 * reads the Name column of the first row.
 */
package mobile.touch.repository.promotion;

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

public class SalesPromotionTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectSalesPromotionTypeQuery =
        "select " +
        "\tName " +
        "from " +
        "\tdbo_SalesPromotionType " +
        "where " +
        "\tSalesPromotionTypeId = @SalesPromotionTypeId";

    public SalesPromotionTypeRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    /**
     * Returns the Name of the first matching row, or null when no row matches; a null Name column
     * also comes back as null.
     */
    public String getSalesPromotionName(Integer salesPromotionTypeId)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The parameter name has to match the marker in SelectSalesPromotionTypeQuery exactly, or
        // the value is not bound.
        DbParameterSingleValue identifier = new DbParameterSingleValue("@SalesPromotionTypeId", DbType.Integer, salesPromotionTypeId);

        parameterList.add(identifier);

        query.setQueryTemplate(SelectSalesPromotionTypeQuery);
        query.setParameterList(parameterList);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);
        String name = null;

        // Only the first result is read, so if several rows share the id, the rest are ignored.
        if (reader.nextResult())
        {
            int ordinal = reader.getOrdinal("Name");
            name = reader.getString(ordinal);
        }

        reader.close();

        return name;
    }
}
