/*
 * Reads the sales tax policies attached to product catalog entries from the database, either for
 * one entry or for every entry of a catalog. Both methods follow the same steps: build one named
 * integer parameter, bind it to a fixed SQL template through DbExecuteSingleQuery, and run it on
 * the connector from the DataBaseManager singleton. Each row's policy id, rate and name are then
 * mapped into a Tax, and the reader is closed. Because of the inner join, entries without a
 * matching SalesTaxPolicy row yield no result.
 */
package mobile.touch.repository.document;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.Tax;

public class TaxRepository
{

    private final static String SelectQuery = "select prdce.SalesTaxPolicyId, stp.TaxationRate, stp.Name " +
            "from dbo_ProductCatalogEntry prdce inner join dbo_SalesTaxPolicy stp " +
            "on stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId " +
            "where prdce.ProductCatalogEntryId = @ProductCatalogEntryId";

    /**
     * Uses the same join as SelectQuery but filters by catalog, and also returns
     * ProductCatalogEntryId so getTaxCollection can key its results by entry.
     */
    private final static String SelectCollectionQuery = "select prdce.ProductCatalogEntryId, prdce.SalesTaxPolicyId, stp.TaxationRate, stp.Name " +
            "from dbo_ProductCatalogEntry prdce inner join dbo_SalesTaxPolicy stp " +
            "on stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId " +
            "where prdce.ProductCatalogId = @ProductCatalogId";

    /**
     * Returns the Tax for one catalog entry, or null when the entry does not exist or has no
     * joined policy row.
     */
    public Tax getTax(int productCatalogEntryId)
            throws Exception
    {
        Tax tax = null;

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbParameter;

        dbParameter = new DbParameterSingleValue();
        dbParameter.setName("@ProductCatalogEntryId");
        dbParameter.setType(DbType.Integer);
        dbParameter.addValue(productCatalogEntryId);
        parameters.add(dbParameter);

        dbQuery.setQueryTemplate(SelectQuery);
        dbQuery.setParameterList(parameters);

        IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader dbReader = dbConnector.executeReader(dbQuery);

        // A single if rather than a loop, so only the first row is read and any further rows are
        // ignored before the reader is closed.
        if (dbReader.nextResult() == true)
        {
            int salesTaxPolicyIdIdx = dbReader.getOrdinal("SalesTaxPolicyId");
            int taxationRateIdx = dbReader.getOrdinal("TaxationRate");
            int nameIdx = dbReader.getOrdinal("Name");


            int salesTaxPolicyId = dbReader.getInt32(salesTaxPolicyIdIdx);
            BigDecimal taxationRate = dbReader.getReal(taxationRateIdx);
            String name = dbReader.getString(nameIdx);


            tax = new Tax(salesTaxPolicyId, taxationRate, name);
        }

        dbReader.close();

        return tax;
    }

    /**
     * Returns a map from catalog entry id to its Tax, or an empty map when no entry of the catalog
     * has a joined policy. If two rows share an entry id, the later row overwrites the earlier one
     * in the map.
     */
    public Map<Integer, Tax> getTaxCollection(int productCatalogId)
            throws Exception
    {
        Map<Integer, Tax> taxes = new HashMap<Integer, Tax>();

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        DbParameterSingleValue dbParameter;

        dbParameter = new DbParameterSingleValue();
        dbParameter.setName("@ProductCatalogId");
        dbParameter.setType(DbType.Integer);
        dbParameter.addValue(productCatalogId);
        parameters.add(dbParameter);

        dbQuery.setQueryTemplate(SelectCollectionQuery);
        dbQuery.setParameterList(parameters);

        IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        IDataReader dbReader = dbConnector.executeReader(dbQuery);

        // Column positions are resolved once before the loop and reused for every row.
        int productCatalogEntryIdIdx = dbReader.getOrdinal("ProductCatalogEntryId");
        int salesTaxPolicyIdIdx = dbReader.getOrdinal("SalesTaxPolicyId");
        int taxationRateIdx = dbReader.getOrdinal("TaxationRate");
        int nameIdx = dbReader.getOrdinal("Name");

        while (dbReader.nextResult() == true)
        {
            int productCatalogEntryId = dbReader.getInt32(productCatalogEntryIdIdx);
            int salesTaxPolicyId = dbReader.getInt32(salesTaxPolicyIdIdx);
            BigDecimal taxationRate = dbReader.getReal(taxationRateIdx);
            String name = dbReader.getString(nameIdx);

            taxes.put(productCatalogEntryId, new Tax(salesTaxPolicyId, taxationRate, name));
        }

        dbReader.close();

        return taxes;
    }
}
