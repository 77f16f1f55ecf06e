/*
 * Stores and reads sales-promotion price benefit rows in a single database table through the
 * inherited connector. Reads go through one shared four-column select: find turns the first row
 * into a benefit whose definition is looked up on its own, while findCollection takes definitions
 * from a supplied promotion content and groups the benefits by threshold definition id. Writes go
 * through modify, which switches on the entity state and wraps the chosen insert, update or delete
 * in a transaction. Insert and update share one parameter builder that matches the named
 * placeholders of both statements. A separate bulk delete removes all benefits of several
 * promotions at once.
 */
package mobile.touch.repository.salespromotion;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import zallatia.common.CSVUtil;
import zallatia.common.Logger;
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
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefitDefinition;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SalesPromotionPriceBenefitRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /**
     * Table name used in every statement and also as the key for the table pool that hands out new
     * ids in insertEntity.
     */
    private static final String TableName = "dbo_SalesPromotionPriceBenefit";
    
    private static final String DeleteForSalesPromotionQuery = "DELETE FROM " + TableName + " WHERE SalesPromotionId in (@SalesPromotionIds)";
    
    private static final String DeleteQuery =
        "delete from " +
        "	" + TableName + " where " +
        "	SalesPromotionPriceBenefitId = @SalesPromotionPriceBenefitId";


    private static final String InsertQuery =
        "insert into " + 
        "	" + TableName + " " +
        "	( " +
        "		SalesPromotionPriceBenefitId, " +
        "		SalesPromotionId, " +
        "		SalesPromotionPriceBenefitDefinitionId, " +
        "		SalesPromotionConditionThresholdId, " +
        "		NetPrice, " +
        "		GrossPrice, " +
        "		PriceListId, " +
        "		Discount " +
        "	) values " +
        "	( " +
        "		@SalesPromotionPriceBenefitId, " +
        "		@SalesPromotionId, " +
        "		@SalesPromotionPriceBenefitDefinitionId, " +
        "		@SalesPromotionConditionThresholdId, " +
        "		@NetPrice, " +
        "		@GrossPrice, " +
        "		@PriceListId, " +
        "		@Discount " +
        "	)";

    /**
     * Only the id and foreign-key columns are read, so entities built from this select carry no
     * net price, gross price, price list or discount from the row. The caller's base-class
     * bindParameters step turns it into the final query.
     */
    private static final String SelectPriceBenefitQuery =
        "select " +
        "SalesPromotionPriceBenefitId, SalesPromotionId, SalesPromotionPriceBenefitDefinitionId, SalesPromotionConditionThresholdId " + 
        "from " +
        TableName + " ";    
    
    private static final String UpdateQuery = 
        "update " +
        "	" + TableName + " set " +
        "	SalesPromotionId = @SalesPromotionId, " +
        "	SalesPromotionPriceBenefitDefinitionId = @SalesPromotionPriceBenefitDefinitionId, " +
        "	SalesPromotionConditionThresholdId = @SalesPromotionConditionThresholdId, " +
        "	NetPrice = @NetPrice, " +
        "	GrossPrice = @GrossPrice, " +
        "	PriceListId = @PriceListId, " +
        "	Discount = @Discount " +
        "where " +
        "	SalesPromotionPriceBenefitId = @SalesPromotionPriceBenefitId";
    

/********************************* CONSTRUCTION ***********************************/
    
    public SalesPromotionPriceBenefitRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }
    
/********************************* PUBLIC METHODS **********************************/

    public void deleteBenefitsForPromotionCollection(List<Integer> salesPromotionsIds)
            throws LibraryException
    {
        // A null or empty list does nothing, which also keeps an empty IN () clause from ever
        // being run.
        if (null != salesPromotionsIds && !salesPromotionsIds.isEmpty())
        {
            // The ids are joined by CSVUtil into text that goes straight into the query, so the
            // list is part of the SQL string and parameterList is not used here.
            final String salesPromotionIdsText = CSVUtil.arrayListToString(salesPromotionsIds);
            final String query = DeleteForSalesPromotionQuery.replace("@SalesPromotionIds", salesPromotionIdsText);
            _connector.executeNonQuery(query);
        }
        
    }
    
    /**
     * Returns null when the select yields no row, or when a row's definition cannot be found,
     * since the two-argument createEntity returns null in that case.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters gets the identity and the empty parameter list; the text it returns
        // becomes the query template and the list it fills becomes the bound parameters.
        final String queryString = bindParameters(SelectPriceBenefitQuery, entityIdentity, parameterList); 
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        
        final IDataReader reader = _connector.executeReader(query);
        SalesPromotionPriceBenefit priceBenefit = null;
        try
        {
            // Only the first row is read; any further rows matching the identity are ignored.
            if (reader.nextResult())
            {
                final int[] idx = createIndexTable(reader);
                
                priceBenefit = createEntity(reader, idx);
            }
        }
        finally
        {
            // Closing in finally frees the reader even when building the entity throws.
            reader.close();
        }
        
        return priceBenefit;
    }
    
    /**
     * Builds a map from threshold definition id to the benefits under it. For example, rows with
     * threshold definition ids 5, 5 and 8 give two keys: 5 with a list of two benefits, and 8 with
     * one. An empty result set gives an empty map, never null.
     */
    public Map<Integer, List<SalesPromotionPriceBenefit>> findCollection(int salesPromotionId, SalesPromotionContent content)
        throws LibraryException
    {
        final Map<Integer, List<SalesPromotionPriceBenefit>> result = new HashMap<Integer, List<SalesPromotionPriceBenefit>>();
        
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // The identity filters on SalesPromotionId, so every benefit of the given promotion is
        // returned.
        final EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionId", salesPromotionId);
        final String queryString = bindParameters(SelectPriceBenefitQuery, entityIdentity, parameterList); 
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        
        final IDataReader reader = _connector.executeReader(query);
        try
        {
            // The column ordinals are resolved once, before the loop, and reused for every row.
            final int[] idx = createIndexTable(reader);

            
            while (reader.nextResult())
            {
                final SalesPromotionPriceBenefit priceBenefit = createEntity(reader, idx, content);
                // The grouping key is taken from the built entity, so it depends on the definition
                // that createEntity found in the content.
                final int salesPromotionConditionThresholdDefinitionId = priceBenefit.getSalesPromotionConditionThresholdDefinitionId();
                
                List<SalesPromotionPriceBenefit> list = result.get(salesPromotionConditionThresholdDefinitionId);
                
                // The first benefit for a key creates and registers its list; later ones are
                // appended in reader order.
                if (null == list)
                {
                    list = new ArrayList<SalesPromotionPriceBenefit>();
                    result.put(salesPromotionConditionThresholdDefinitionId, list);
                }
                
                list.add(priceBenefit);
            }
        }
        finally
        {
            reader.close();
        }
        
        return result;
    }
    
    /**
     * Returns the entity written, marked Unchanged, after an insert or update. It returns null
     * after a delete. An Unchanged item is returned as it is, but an empty transaction is still
     * opened and committed.
     */
    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();
            
            // The cast fails with ClassCastException for any other EntityElement, which the catch
            // below rolls back and rethrows.
            final SalesPromotionPriceBenefit entity = (SalesPromotionPriceBenefit)item;
            final int id = entity.getSalesPromotionPriceBenefitId();
            
            switch (item.getState())
            {
                case Unchanged:
                    break;
                case New:
                    // insertEntity and updateEntity open their own transactions inside the one
                    // started here; any exception from them reaches this catch as well.
                    item = this.insertEntity(entity, id);
                    break;
                case Changed:
                    item = this.updateEntity(entity);
                    break;
                case Deleted:
                    item = this.deleteEntity(id);
                    break;
                default:
                    // Any state outside the four handled ones raises a translated
                    // unsupported-state error, which is rolled back and rethrown by the catch
                    // below.
                    throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b",
                            "Nieobsługiwany stan encji.",
                            ContextType.Error));
            }
            
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception e)
        {
            // The same exception is rethrown after rollback, so callers still see the original
            // failure.
            _connector.rollbackTransaction();
            
            throw e;
        }
    }
    
/********************************* PRIVATE METHODS **********************************/

    @SuppressLint("DefaultLocale")
    private SalesPromotionPriceBenefit createEntity(IDataReader reader, int[] idx, SalesPromotionContent content)
    {
        final int salesPromotionPriceBenefitId = reader.getInt32(idx[0]);
        final int salesPromotionId = reader.getInt32(idx[1]);
        final int salesPromotionPriceBenefitDefinitionId = reader.getInt32(idx[2]);
        // The idx positions follow the order fixed in createIndexTable: 0 benefit id, 1 promotion
        // id, 2 definition id, 3 threshold id.
        final int salesPromotionConditionThresholdId = reader.getInt32(idx[3]);

        final SalesPromotionPriceBenefitDefinition priceBenefitDefinition = content.findPriceBenefitDefnition(salesPromotionPriceBenefitDefinitionId);

        if (null == priceBenefitDefinition)
        {
            Logger.logMessage(Logger.LogType.Debug, String.format("Nie udało się odnaleźć definicji benefitu cenowego id: %d", salesPromotionPriceBenefitDefinitionId));
        }
        
        final SalesPromotionPriceBenefit result = new SalesPromotionPriceBenefit(priceBenefitDefinition);
        result.setSalesPromotionPriceBenefitId(salesPromotionPriceBenefitId);
        result.setSalesPromotionId(salesPromotionId);
        result.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
        // Freshly read entities are marked Unchanged so that a later modify call writes nothing
        // unless the entity is edited.
        result.setState(EntityState.Unchanged);
        
        return result;
    }
    
    /**
     * Used by find. It gets the definition from SalesPromotionPriceBenefitDefinition.find instead
     * of from a content object, and returns null when that lookup fails.
     */
    @Nullable
    private SalesPromotionPriceBenefit createEntity(IDataReader reader, int[] idx)
        throws Exception
    {
        final int salesPromotionPriceBenefitId = reader.getInt32(idx[0]);
        final int salesPromotionId = reader.getInt32(idx[1]);
        final int salesPromotionPriceBenefitDefinitionId = reader.getInt32(idx[2]);
        final int salesPromotionConditionThresholdId = reader.getInt32(idx[3]);
        final SalesPromotionPriceBenefitDefinition salesPromotionPriceBenefitDefinition =
            SalesPromotionPriceBenefitDefinition.find(salesPromotionPriceBenefitDefinitionId);

        final SalesPromotionPriceBenefit result;
        
        if (salesPromotionPriceBenefitDefinition == null)
        {
            result = null;
        }
        else
        {
            result = new SalesPromotionPriceBenefit(salesPromotionPriceBenefitDefinition);
            
            result.setSalesPromotionPriceBenefitId(salesPromotionPriceBenefitId);
            result.setSalesPromotionId(salesPromotionId);
            result.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
            result.setState(EntityState.Unchanged);
        }
        
        return result;
    }

    /**
     * The order of the four ordinals here is the contract both createEntity overloads rely on;
     * reordering it would mix up the ids read from each row.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        final int[] result = new int[]
        {
            reader.getOrdinal("SalesPromotionPriceBenefitId"),
            reader.getOrdinal("SalesPromotionId"),
            reader.getOrdinal("SalesPromotionPriceBenefitDefinitionId"),
            reader.getOrdinal("SalesPromotionConditionThresholdId")
        };
        
        return result;
    }
    
    /**
     * Builds all eight named parameters shared by InsertQuery and UpdateQuery. Prices and discount
     * are bound as Real2 and the ids as Integer. Because they are matched by name, the order in
     * the list does not have to follow the column order in the SQL.
     */
    private List<DbParameter> createParams(SalesPromotionPriceBenefit item)
    {
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();

        final DbParameterSingleValue salesPromotionPriceBenefitId =
            this.createParameter("@SalesPromotionPriceBenefitId",
                DbType.Integer,
                item.getSalesPromotionPriceBenefitId());
        parameterList.add(salesPromotionPriceBenefitId);

        final DbParameterSingleValue salesPromotionId =
            this.createParameter("@SalesPromotionId",
                DbType.Integer,
                item.getSalesPromotionId());
        parameterList.add(salesPromotionId);

        final DbParameterSingleValue salesPromotionPriceBenefitDefinitionId =
            this.createParameter("@SalesPromotionPriceBenefitDefinitionId",
                DbType.Integer,
                item.getSalesPromotionPriceBenefitDefinitionId());
        parameterList.add(salesPromotionPriceBenefitDefinitionId);

        final DbParameterSingleValue salesPromotionConditionThresholdId =
            this.createParameter("@SalesPromotionConditionThresholdId",
                DbType.Integer,
                item.getSalesPromotionConditionThresholdId());
        parameterList.add(salesPromotionConditionThresholdId);

        final DbParameterSingleValue netPrice =
            this.createParameter("@NetPrice",
                DbType.Real2,
                item.getNetPrice());
        parameterList.add(netPrice);

        final DbParameterSingleValue grossPrice =
            this.createParameter("@GrossPrice",
                DbType.Real2,
                item.getGrossPrice());
        parameterList.add(grossPrice);
        
        final DbParameterSingleValue discount =
            this.createParameter("@Discount",
                DbType.Real2,
                item.getDiscount());
        parameterList.add(discount);

        final DbParameterSingleValue priceListId =
            this.createParameter("@PriceListId",
                DbType.Integer,
                item.getPriceListId());
        parameterList.add(priceListId);
        
        return parameterList;
    }
    
    /**
     * Deletes by primary key only and returns null, which modify passes on to its caller as the
     * result of a delete.
     */
    private EntityElement deleteEntity(int id)
        throws LibraryException
    {
        final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // lista parametrów
        final List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // uzupełnij parametry
        DbParameterSingleValue identifier =
            this.createParameter("@SalesPromotionPriceBenefitId",
                DbType.Integer,
                id);
        parameterList.add(identifier);
        // przypisz szablon zapytania
        query.setQueryTemplate(DeleteQuery);
        // przypisz parametry
        query.setParameterList(parameterList);
        // wykonaj zapytanie
        _connector.executeNonQuery(query);
        // zwróć wynik
        return null;
    }
    
    @SuppressLint("DefaultLocale")
    private EntityElement insertEntity(SalesPromotionPriceBenefit item, int id)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();
            
            // An id of 0 means none has been assigned yet. The next unique id for this table is
            // taken from the table pool and written back onto the item, so both the inserted row
            // and the returned entity carry it. A nonzero id is inserted as given.
            if (id == 0)
            {
                final TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                final TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
                item.setSalesPromotionPriceBenefitId(id);
            }
            
            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            
            query.setQueryTemplate(InsertQuery);
            
            final List<DbParameter> parameterList = this.createParams(item);
            
            query.setParameterList(parameterList);
            
            _connector.executeNonQuery(query);
            
            Logger.logMessage(Logger.LogType.Debug, String.format("SalesPromotionPriceBenefit zapisany: id=%d", id));
            
            // The state is reset only after the insert has run, so a failed insert leaves the item
            // in its New state.
            item.setState(EntityState.Unchanged);
            
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
    
    /**
     * Updates every non-key column of the row matched by the benefit id, using the same parameter
     * set as insert. If no row matches, the statement affects nothing and the item is still marked
     * Unchanged.
     */
    private EntityElement updateEntity(SalesPromotionPriceBenefit item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();
            
            final DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);
            final List<DbParameter> parameterList = this.createParams(item);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception exc)
        {
            _connector.rollbackTransaction();
            throw exc;
        }
    }
}
