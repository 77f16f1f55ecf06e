/*
 * Saves sales-promotion condition thresholds in dbo_SalesPromotionConditionThreshold and loads
 * them for one promotion. findCollection runs the select for one SalesPromotionId and turns each
 * row into a threshold through createIndexTable and createEntity. It keys the results by threshold
 * definition id and resolves each definition from a SalesPromotionContent the caller supplies.
 * modify picks insertEntity, updateEntity or deleteEntity by entity state inside a connector
 * transaction, then persists the threshold's gift and price benefits so they carry its id and
 * promotion id. modifyCollection stamps the promotion and document ids on each threshold before
 * calling modify, and a separate bulk delete removes the thresholds of a list of promotions.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.CSVUtil;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThreshold;
import mobile.touch.domain.entity.salespromotion.SalesPromotionConditionThresholdDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionPriceBenefit;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SalesPromotionConditionThresholdRepository 
                                                            extends GenericBaseDbEntityRepository<EntityElement> 
{
    /**
     * The table name is also the key that insertEntity passes to TablePoolRepository when it
     * allocates new ids.
     */
    private static final String TableName = "dbo_SalesPromotionConditionThreshold";
    /**
     * The select has no where clause of its own; findCollection hands it to bindParameters
     * together with a SalesPromotionId identity. IsEffective is written by insert and update but
     * is not read here, so loaded thresholds never get it from the row.
     */
    private static final String SelectQuery = "select SalesPromotionConditionThresholdId, " +
    		 "SalesPromotionId, SalesPromotionConditionThresholdDefinitionId, Multiplicity, IsMandatory, ThresholdValue from "
            + TableName;
    private static final String InsertQuery = "insert into " + TableName
            + " ( SalesPromotionConditionThresholdId, SalesPromotionId, SalesPromotionConditionThresholdDefinitionId, Multiplicity, IsMandatory, IsEffective, ThresholdValue ) values(" +
                    "@SalesPromotionConditionThresholdId, " +
                    "@SalesPromotionId, " +
                    "@SalesPromotionConditionThresholdDefinitionId, " +
                    "@Multiplicity, " +
                    "@IsMandatory, " +
                    "@IsEffective, " +
                    "@ThresholdValue )";
    /**
     * The update reuses the same seven createParams parameters, and the threshold id appears only
     * in the where clause.
     */
    private static final String UpdateQuery = "update " + TableName
            + " set SalesPromotionId = @SalesPromotionId, " +
            		"SalesPromotionConditionThresholdDefinitionId = @SalesPromotionConditionThresholdDefinitionId, " +
            		"Multiplicity = @Multiplicity, " +
            		"IsMandatory = @IsMandatory, " +
            		"IsEffective = @IsEffective, " +
            		"ThresholdValue = @ThresholdValue " +
            		"where SalesPromotionConditionThresholdId = @SalesPromotionConditionThresholdId";
    private static final String DeleteQuery = "delete from "+ TableName
                + " where SalesPromotionConditionThresholdId = @SalesPromotionConditionThresholdId";
    private static final String DeleteForSalesPromotionQuery = "delete from "+ TableName
            + " where SalesPromotionId in (@SalesPromotionIds)";
    
    
    public SalesPromotionConditionThresholdRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        // Returns null for any identity, so thresholds can only be loaded per promotion through
        // findCollection.
        return null;
    }
    
    /**
     * Deletes the threshold rows of every given promotion in one statement. A null or empty list
     * returns before any SQL runs, so the statement is never sent with an empty in-list.
     */
    public void deleteConditionTresholdsForPromotionCollection(List<Integer> salesPromotionsIds) throws LibraryException
    {
    	if (salesPromotionsIds==null || salesPromotionsIds.isEmpty())
    	{
    		return;
    	}
    	
    	// The text CSVUtil builds from the ids is spliced in place of the placeholder, so the ids
    	// end up literally in the SQL.
    	String salesPromotionIdsText = CSVUtil.arrayListToString(salesPromotionsIds);
    	String query = DeleteForSalesPromotionQuery.replace("@SalesPromotionIds", salesPromotionIdsText);
    	// Runs the raw query string without its own transaction and deletes only rows of this
    	// table, leaving any benefit rows untouched.
    	this._connector.executeNonQuery(query);
    }
    
    /**
     * Returns an empty map when the promotion has no rows. content is called for every row, so it
     * must be non-null whenever rows exist. Two rows with the same definition id leave only the
     * later one in the map.
     */
    public Map<Integer, SalesPromotionConditionThreshold> findCollection(int salesPromotionId, SalesPromotionContent content)
        throws LibraryException
    {
        Map<Integer, SalesPromotionConditionThreshold> result = new HashMap<Integer, SalesPromotionConditionThreshold>();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionId", salesPromotionId);
        String queryString = this.bindParameters(SalesPromotionConditionThresholdRepository.SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);
        
        try
        {
            // Column ordinals are resolved once before the loop, and this sits inside the try so
            // the reader is still closed if a column lookup throws.
            int[] idx = this.createIndexTable(reader);
            while (reader.nextResult())
            {
                SalesPromotionConditionThreshold threshold = this.createEntity(reader, idx, content);
                // The key is the definition id, not the threshold's own id.
                result.put(threshold.getSalesPromotionConditionThresholdDefinitionId(), threshold);
            }
        }
        finally
        {
            reader.close();
        }
        
        return result;
    }

    /**
     * Wraps the state-specific SQL and the benefit writes in one connector transaction, and any
     * exception rolls it back and is rethrown. insertEntity and updateEntity call beginTransaction
     * and commitTransaction themselves while this outer transaction is open.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            
            SalesPromotionConditionThreshold entity = (SalesPromotionConditionThreshold)item;
            // The id is captured before dispatch. For a New entity with id 0, insertEntity writes
            // the allocated id back onto the entity, and the benefit methods re-read it from
            // there.
            int id = entity.getSalesPromotionConditionThresholdId();
            
            switch (item.getState())
            {
                case Unchanged:
                {
                    break;
                }
                case New:
                {
                    item = this.insertEntity(entity, id);
                    break;
                }
                case Changed:
                {
                    item = this.updateEntity(entity, id);
                    break;
                }
                case Deleted:
                {
                    // deleteEntity returns null, so modify returns null for a Deleted item even
                    // though the benefit step below still runs for it.
                    item = this.deleteEntity(entity, id);
                    break;
                }
                default:
                    // Any other state throws here. The throw is caught below, so the transaction
                    // is rolled back before the exception propagates.
                    throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b","Nieobsługiwany stan encji.", ContextType.Error));
            }
            
            // Benefits are persisted for every handled state, including Unchanged, and only after
            // the threshold row has its final id. Gift benefits go before price benefits.
            this.modifyGiftBenefitCollection(entity);
            this.modifyPriceBenefitCollection(entity);
            
            this._connector.commitTransaction();
            
            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }
    
    /**
     * Sets the promotion id and document id on each threshold, then calls modify once per entry.
     * An exception stops the loop, and entries already processed have had commitTransaction called
     * on them.
     */
    public void modifyCollection(Map<Integer, SalesPromotionConditionThreshold> collection,
        int salesPromotionId, int documentId) throws Exception
    {
        for (Map.Entry<Integer, SalesPromotionConditionThreshold> item : collection.entrySet())
        {
            SalesPromotionConditionThreshold element = item.getValue();
            element.setSalesPromotionId(salesPromotionId);
            element.setDocumentIdForAllBenefits(documentId);
            this.modify(element);
        }
    }
    
    /**
     * Reads the row through the idx positions fixed by createIndexTable. ThresholdValue is read
     * with getNReal, so it may be null. The definition id is not set through a setter; only the
     * definition object found in content is passed to the constructor.
     */
    private SalesPromotionConditionThreshold createEntity(IDataReader reader, int[] idx, SalesPromotionContent content)
    {
        int salesPromotionConditionThresholdId = reader.getInt32(idx[0]);
        int salesPromotionId = reader.getInt32(idx[1]);
        int salesPromotionConditionThresholdDefinitionId = reader.getInt32(idx[2]);
        int multiplicity = reader.getInt32(idx[3]);
        boolean isMandatory = reader.getBoolean(idx[4]);
        BigDecimal thresholdValue = reader.getNReal(idx[5]);
        
        SalesPromotionConditionThresholdDefinition thresholdDefinition = content.findThresholdDefnition(salesPromotionConditionThresholdDefinitionId);
        
        SalesPromotionConditionThreshold result = new SalesPromotionConditionThreshold(thresholdDefinition);
        
        result.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
        result.setSalesPromotionId(salesPromotionId);
        result.setMultiplicity(multiplicity);
        result.setMandatory(isMandatory);
        result.setThresholdValue(thresholdValue);
        
        // Marking a loaded row Unchanged makes a later modify skip its SQL unless the caller
        // changes the state.
        result.setState(EntityState.Unchanged);
        
        return result;
    }
    
    /**
     * The positions 0 to 5 form a contract with createEntity, which reads them by index and not by
     * column name.
     */
    private int[] createIndexTable(IDataReader reader) 
    {
        int[] result = new int[6];
        result[0] = reader.getOrdinal("SalesPromotionConditionThresholdId");
        result[1] = reader.getOrdinal("SalesPromotionId");
        result[2] = reader.getOrdinal("SalesPromotionConditionThresholdDefinitionId");
        result[3] = reader.getOrdinal("Multiplicity");
        result[4] = reader.getOrdinal("IsMandatory");
        result[5] = reader.getOrdinal("ThresholdValue");
        return result;
    }
    
    /**
     * Builds the parameter set shared by insert and update. id is passed separately from item
     * because insertEntity may have just allocated it. ThresholdValue is sent as DbType.Real.
     */
    private List<DbParameter> createParams(SalesPromotionConditionThreshold item, int id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue salesPromotionConditionThresholdId = this.createParameter("@SalesPromotionConditionThresholdId", DbType.Integer, id);
        parameterList.add(salesPromotionConditionThresholdId);
        
        DbParameterSingleValue salesPromotionId = this.createParameter("@SalesPromotionId", DbType.Integer, item.getSalesPromotionId());
        parameterList.add(salesPromotionId);
        
        DbParameterSingleValue salesPromotionConditionThresholdDefinitionId = this.createParameter("@SalesPromotionConditionThresholdDefinitionId", DbType.Integer, item.getSalesPromotionConditionThresholdDefinitionId());
        parameterList.add(salesPromotionConditionThresholdDefinitionId);
        
        DbParameterSingleValue multiplicity = this.createParameter("@Multiplicity", DbType.Integer, item.getMultiplicity());
        parameterList.add(multiplicity);
        
        DbParameterSingleValue isMandatory = this.createParameter("@IsMandatory", DbType.Boolean, item.isMandatory());
        parameterList.add(isMandatory);
        
        DbParameterSingleValue isEffective = this.createParameter("@IsEffective", DbType.Boolean, item.isEffective());
        parameterList.add(isEffective);
        
        DbParameterSingleValue thresholdValue = this.createParameter("@ThresholdValue", DbType.Real, item.getThresholdValue());
        parameterList.add(thresholdValue);
        
        return parameterList;
    }
    
    /**
     * Deletes only the threshold row with this id, opens no transaction of its own and returns
     * null.
     */
    private EntityElement deleteEntity(SalesPromotionConditionThreshold item, int id)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue identifier = this.createParameter("@SalesPromotionConditionThresholdId", DbType.Integer, id);
        parameterList.add(identifier);
        query.setQueryTemplate(SalesPromotionConditionThresholdRepository.DeleteQuery);
        query.setParameterList(parameterList);
        this._connector.executeNonQuery(query);
        return null;
    }
    
    private EntityElement insertEntity(SalesPromotionConditionThreshold item, int id)
        throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            // An id of 0 means no id has been assigned yet. If the pool returns 42, the entity and
            // the @SalesPromotionConditionThresholdId parameter both get 42.
            if (id == 0)
            {
                // The pool repository is created with a null identity, and the table name selects
                // the id sequence.
                TablePool pool = (new TablePoolRepository(null)).getNextUniqueId(SalesPromotionConditionThresholdRepository.TableName);
                id = pool.getTableUniqueId();
                item.setSalesPromotionConditionThresholdId(id);
            }
            
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(SalesPromotionConditionThresholdRepository.InsertQuery);
            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);
            this._connector.executeNonQuery(query);
            // Resetting the state to Unchanged after the insert stops a repeated modify from
            // inserting the row a second time.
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
    
    /**
     * Gives each gift benefit this threshold's id and promotion id, then calls its own persist.
     * The list must be non-null, and an empty list writes nothing.
     */
    private void modifyGiftBenefitCollection(SalesPromotionConditionThreshold threshold)
            throws Exception
    {
        int salesPromotionConditionThresholdId = threshold.getSalesPromotionConditionThresholdId(); 
        
        List<SalesPromotionGiftBenefit> giftBenefitCollection = threshold.getGiftBenefitList();
        
        for (SalesPromotionGiftBenefit item : giftBenefitCollection)
        {
            item.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
            item.setSalesPromotionId(threshold.getSalesPromotionId());
            item.persist();
        }
    }
    
    /**
     * Does the same for price benefits as modifyGiftBenefitCollection does for gifts, with the
     * same non-null list requirement.
     */
    private void modifyPriceBenefitCollection(SalesPromotionConditionThreshold threshold)
            throws Exception
    {
        int salesPromotionConditionThresholdId = threshold.getSalesPromotionConditionThresholdId(); 
        
        List<SalesPromotionPriceBenefit> priceBenefitCollection = threshold.getPriceBenefitList();
        
        for (SalesPromotionPriceBenefit item : priceBenefitCollection)
        {
            item.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
            item.setSalesPromotionId(threshold.getSalesPromotionId());
            item.persist();
        }
    }
    
    /**
     * Overwrites every column of the row matching id, then marks the entity Unchanged after the
     * write succeeds.
     */
    private EntityElement updateEntity(SalesPromotionConditionThreshold item, int id)
        throws Exception
    {
        try
        {
            this._connector.beginTransaction();
            
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(SalesPromotionConditionThresholdRepository.UpdateQuery);
            List<DbParameter> parameterList = this.createParams(item, id);
            query.setParameterList(parameterList);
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
