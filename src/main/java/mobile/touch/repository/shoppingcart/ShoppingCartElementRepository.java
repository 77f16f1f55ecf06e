/*
 * Loads, inserts, updates and deletes the product rows of a shopping cart, where each row is
 * identified by its cart definition id together with its product id. getShoppingCartElements reads
 * every row of one definition into entities marked Unchanged. modify later writes a single entity
 * back according to its state. createIndexTable resolves column ordinals once per reader, and
 * createShoppingCartElement reads them by position, so the two must agree on the order. All
 * queries go through the connector held by the base repository.
 */
package mobile.touch.repository.shoppingcart;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;

import neon.core.repository.GenericBaseDbEntityRepository;

public class ShoppingCartElementRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * The query has no where clause and ends with a line break, so getShoppingCartElements can
     * append its filter right after the table name.
     */
    private static final String SELECT_QUERY =
            "select \n" +
                    "ProductId, \n" +
                    "Quantity, \n" +
                    "ShoppingCartDefinitionId, \n" +
                    "UnitId \n" +
                    "from \n" +
                    "dbo_ShoppingCartElement\n";

    /**
     * The definition id and product id pair selects the row, and only Quantity and UnitId are
     * rewritten, so an update cannot move an element to another cart or product.
     */
    private static final String UPDATE_QUERY =
            "update \n" +
                    "dbo_ShoppingCartElement \n" +
                    "set \n" +
                    "Quantity = @Quantity, \n" +
                    "UnitId = @UnitId \n" +
                    "where \n" +
                    "ShoppingCartDefinitionId = @ShoppingCartDefinitionId \n" +
                    "and ProductId = @ProductId ";

    private static final String INSERT_QUERY =
            "insert into dbo_ShoppingCartElement ( \n" +
                    "ProductId, \n" +
                    "Quantity, \n" +
                    "ShoppingCartDefinitionId, \n" +
                    "UnitId) \n" +
                    " values ( \n" +
                    "@ProductId, \n" +
                    "@Quantity, \n" +
                    "@ShoppingCartDefinitionId, \n" +
                    "@UnitId)";

    private static final String DELETE_QUERY =
            "delete from \n" +
                    "dbo_ShoppingCartElement \n" +
                    "where \n" +
                    "ShoppingCartDefinitionId = @ShoppingCartDefinitionId \n" +
                    "and ProductId = @ProductId ";

    public ShoppingCartElementRepository(RepositoryIdentity identity)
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

    /**
     * Returns the elements of one cart definition keyed by product id. A definition with no rows
     * gives an empty map, and two rows for the same product would leave only the last one read.
     */
    public Map<Integer, ShoppingCartElement> getShoppingCartElements(int shoppingCartDefinitionId)
            throws Exception
    {
        Map<Integer, ShoppingCartElement> result = new HashMap<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        StringBuilder queryBuilder = new StringBuilder(SELECT_QUERY);
        queryBuilder.append("where ShoppingCartDefinitionId = @ShoppingCartDefinitionId");

        query.setQueryTemplate(queryBuilder.toString());
        query.addSingleParameter("@ShoppingCartDefinitionId", DbType.Integer, shoppingCartDefinitionId);

        IDataReader reader = this._connector.executeReader(query);
        int[] indexTable = this.createIndexTable(reader);

        while (reader.nextResult())
        {
            ShoppingCartElement shoppingCartElement = this.createShoppingCartElement(reader, indexTable);

            // Freshly read rows match the database, so modify skips them until the caller changes
            // their state.
            shoppingCartElement.setState(EntityState.Unchanged);

            result.put(shoppingCartElement.getProductId(), shoppingCartElement);
        }

        reader.close();

        return result;
    }

    /**
     * Returns whatever the chosen step returns: the same item, now Unchanged, after an insert or
     * update; the item untouched if it was already Unchanged; and null after a delete. Any other
     * state raises a translated LibraryException. The casts require every item that is not
     * Unchanged to be a ShoppingCartElement.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        switch (item.getState())
        {
            case Unchanged:
                break;

            case New:
                item = this.insertEntity((ShoppingCartElement) item);
                break;

            case Changed:
                item = this.updateEntity((ShoppingCartElement) item);
                break;

            case Deleted:
                item = this.deleteEntity((ShoppingCartElement) item);
                break;

            default:
                throw new LibraryException(Dictionary.getInstance().translate(
                        "32CC7A7F-131D-42F6-9FD6-EC0ED049C9D4", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        return item;
    }

    /**
     * Binds all four columns because INSERT_QUERY uses each of them, and UPDATE_QUERY uses two in
     * its set clause and two in its where clause.
     */
    private void addParameters(DbExecuteSingleQuery query, ShoppingCartElement item)
    {
        query.addSingleParameter("@ProductId", DbType.Integer, item.getProductId());
        query.addSingleParameter("@Quantity", DbType.Real, item.getQuantity());
        query.addSingleParameter("@ShoppingCartDefinitionId", DbType.Integer, item.getShoppingCartDefinitionId());
        query.addSingleParameter("@UnitId", DbType.Integer, item.getUnitId());
    }

    /**
     * Column positions are looked up by name, so the order of columns in SELECT_QUERY does not
     * matter here. The array order (product, quantity, definition, unit) is what
     * createShoppingCartElement reads as indexes 0 to 3.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        int[] result = {
                reader.getOrdinal("ProductId"),
                reader.getOrdinal("Quantity"),
                reader.getOrdinal("ShoppingCartDefinitionId"),
                reader.getOrdinal("UnitId")};

        return result;
    }

    private ShoppingCartElement createShoppingCartElement(IDataReader reader, int[] indexTable)
            throws Exception
    {
        Integer productId = reader.getInt32(indexTable[0]);
        BigDecimal quantity = reader.getNReal(indexTable[1]);
        Integer shoppingCartDefinitionId = reader.getInt32(indexTable[2]);
        Integer unitId = reader.getNInt32(indexTable[3]);

        // build takes the definition id and unit before the quantity, in a different order from
        // the index table.
        ShoppingCartElement result = ShoppingCartElement.build(productId, shoppingCartDefinitionId, unitId, quantity);

        return result;
    }

    /**
     * Binds only the two key columns, since the delete needs nothing else. Returning null lets
     * modify report the element as removed.
     */
    private ShoppingCartElement deleteEntity(ShoppingCartElement item)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(DELETE_QUERY);
        query.addSingleParameter("@ShoppingCartDefinitionId", DbType.Integer, item.getShoppingCartDefinitionId());
        query.addSingleParameter("@ProductId", DbType.Integer, item.getProductId());

        this._connector.executeNonQuery(query);

        return null;
    }

    private ShoppingCartElement insertEntity(ShoppingCartElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(INSERT_QUERY);
            this.addParameters(query, item);

            this._connector.executeNonQuery(query);

            // Once the item is marked Unchanged, a later modify call on it does nothing until its
            // state changes again.
            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            // Any failure rolls the transaction back and rethrows the same exception, so the
            // caller sees the original error.
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Follows the same transaction pattern as insertEntity, but with UPDATE_QUERY. The affected
     * row count is not checked, so if no row has this definition and product pair, nothing changes
     * and the item is still marked Unchanged.
     */
    private ShoppingCartElement updateEntity(ShoppingCartElement item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UPDATE_QUERY);
            this.addParameters(query, item);

            this._connector.executeNonQuery(query);

            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();

            throw ex;
        }
    }
}
