/*
 * Reads shopping cart definitions and the document definitions each one allows from the local
 * database, using one connector taken from the shared database manager. createShoppingCarts turns
 * each row of an unfiltered select into a ShoppingCart through createShopppingCart. The other two
 * public methods read the link table, either all of it or the links for one definition. Each
 * method opens a reader, walks it to the end and closes it before returning.
 */
package mobile.touch.repository.shoppingcart;

import android.util.SparseIntArray;

import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import mobile.touch.domain.entity.shoppingcart.ShoppingCart;

public class ShoppingCartDefinitionRepository
{
    /**
     * createShopppingCart reads columns by these positions, not by name, so they must match the
     * column order of SELECT_QUERY.
     */
    private static final int IDX_SHOPPING_CART_DEFINITION_ID = 0;
    private static final int IDX_NAME = 1;
    private static final int IDX_PRODUCT_TYPE_ID = 2;

    private static final String SELECT_QUERY =
            "select scd.ShoppingCartDefinitionId, scd.Name, scd.ProductTypeId \n" +
                    "from \n" +
                    "dbo_ShoppingCartDefinition scd ";

    private static final String SELECT_SHOPPING_CART_DEFINITION_AVAILABLE_DOCUMENT_TYPE_QUERY =
            "select ShoppingCartDefinitionId, DocumentDefinitionId \n" +
                    "from \n" +
                    "dbo_ShoppingCartDefinitionAvailableDocumentType";

    private static final String SELECT_AVAILABLE_DOCUMENT_TYPE_FOR_SHOPPING_CART_DEFINITION_QUERY =
            "select DocumentDefinitionId \n" +
                    "from \n" +
                    "dbo_ShoppingCartDefinitionAvailableDocumentType \n" +
                    "where ShoppingCartDefinitionId = @ShoppingCartDefinitionId";

    private final IDbConnector _connector;

    /**
     * The connector is fetched once here, so every query this instance runs goes through the same
     * connector.
     */
    public ShoppingCartDefinitionRepository()
            throws Exception
    {
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    /**
     * Returns one ShoppingCart per row, keyed by ShoppingCartDefinitionId. An empty table gives an
     * empty map, and if two rows had the same id the later one would replace the earlier.
     */
    public Map<Integer, ShoppingCart> createShoppingCarts()
            throws Exception
    {
        Map<Integer, ShoppingCart> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SELECT_QUERY);

        IDataReader reader = this._connector.executeReader(query);

        while (reader.nextResult())
        {
            ShoppingCart shoppingCart = this.createShopppingCart(reader);

            result.put(shoppingCart.getShoppingCartDefinitionId(), shoppingCart);
        }

        reader.close();

        return result;
    }

    /**
     * Builds a lookup from document definition id to shopping cart definition id over all links,
     * with no filter. Column ordinals are looked up by name once, before the loop.
     */
    public SparseIntArray findShoppingCartDefinitionAvailableDocumentType()
            throws LibraryException
    {
        SparseIntArray result = new SparseIntArray();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SELECT_SHOPPING_CART_DEFINITION_AVAILABLE_DOCUMENT_TYPE_QUERY);

        IDataReader reader = _connector.executeReader(query);

        int shoppingCartDefinitionIdOrdinal = reader.getOrdinal("ShoppingCartDefinitionId");
        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        while (reader.nextResult())
        {
            Integer shoppingCartDefinitionId = reader.getInt32(shoppingCartDefinitionIdOrdinal);
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);

            // The key is the document definition and the value the cart definition. If one
            // document definition is linked to several cart definitions, append replaces the
            // earlier value, so only the last row read stays: rows (10, 1) then (10, 2) leave key
            // 1 holding 10, then key 2 holding 10, while rows (1, 10) and (2, 10) leave key 10
            // holding 2.
            result.append(documentDefinitionId, shoppingCartDefinitionId);
        }

        reader.close();

        return result;
    }

    /**
     * The id is bound as a parameter rather than placed into the SQL text. A definition with no
     * links gives an empty set.
     */
    public Collection<Integer> getAvailableDocumentDefintionIdCollection(Integer shoppingCartDefinitionId)
            throws LibraryException
    {
        // Because this is a HashSet, repeated ids collapse to one and no order is kept.
        Collection<Integer> result = new HashSet<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SELECT_AVAILABLE_DOCUMENT_TYPE_FOR_SHOPPING_CART_DEFINITION_QUERY);
        query.addSingleParameter("@ShoppingCartDefinitionId", DbType.Integer, shoppingCartDefinitionId);

        IDataReader reader = this._connector.executeReader(query);

        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);

            result.add(documentDefinitionId);
        }

        reader.close();

        return result;
    }

    /**
     * Reads the current row by fixed position. The build call takes the product type before the
     * name, which differs from the column order.
     */
    private ShoppingCart createShopppingCart(IDataReader reader)
            throws Exception
    {
        int shoppingCartDefinitionId = reader.getInt32(IDX_SHOPPING_CART_DEFINITION_ID);
        String name = reader.getString(IDX_NAME);
        int productTypeId = reader.getInt32(IDX_PRODUCT_TYPE_ID);

        ShoppingCart result = ShoppingCart.build(shoppingCartDefinitionId, productTypeId, name);

        return result;
    }
}
