/*
 * Loads and saves price reduction document lines in one SQL table, joining each line to its
 * document, document definition and price type to learn whether prices are net. Reads run a query,
 * map column names to slots with createIndexTable, and turn each row into an entity with
 * createEntity. Writes go through modify, which skips master lines, picks insert, update or delete
 * by entity state, then calls modifyAllAttributes. Every database call uses the inherited
 * _connector, and instances are obtained only through the nested Builder.
 */
package mobile.touch.repository.document.pricereduction;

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

import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.repository.document.DocumentLineRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class PriceReductionDocumentLineRepository extends DocumentLineRepository
{
  /**
   * Key passed to TablePoolRepository when insertEntity has to draw a new line id.
   */
  private static final String TableName = "dbo_PriceReductionDocumentLine";
  /**
   * Has no where clause; find passes it through bindParameters, which returns the final query text
   * and fills the parameter list from the entity identity. IsNetPrice comes from the price type of
   * the document's definition, so every line of one document reads the same flag.
   */
  private static final String SelectQuery =
  "select prdl.Comment, prdl.DocumentId, prdl.EndGrossPrice, prdl.EndGrossValue, prdl.EndNetPrice, prdl.EndNetValue, prdl.ReductionPercent, prdl.GrossValue, " +
  "prdl.NetValue, prdl.PriceReductionDocumentLineId, prdl.ProductCatalogEntryId, prdl.Quantity, prdl.StartGrossPrice, " +
  "prdl.StartGrossValue, prdl.StartNetPrice, prdl.StartNetValue, prdl.UnitId, prit.IsNetPrice, prdl.SystemNetPrice, prdl.SystemGrossPrice, prdl.SelectedBudgetUseDefinitionId, prdl.SelectedBudgetId " +
  "from dbo_PriceReductionDocumentLine prdl " +
  "inner join dbo_Document doc on doc.DocumentId = prdl.DocumentId " +
  "inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
  "inner join dbo_PriceType prit on prit.PriceTypeId = docd.PriceTypeId ";
  /**
   * Same column list as SelectQuery, narrowed to one document; because the joins are inner, a line
   * whose document, definition or price type row is absent is not returned.
   */
  private static final String SelectCollectionQuery =
  "select prdl.Comment, prdl.DocumentId, prdl.EndGrossPrice, prdl.EndGrossValue, prdl.EndNetPrice, prdl.EndNetValue, prdl.ReductionPercent, prdl.GrossValue, " +
  "prdl.NetValue, prdl.PriceReductionDocumentLineId, prdl.ProductCatalogEntryId, prdl.Quantity, prdl.StartGrossPrice, " +
  "prdl.StartGrossValue, prdl.StartNetPrice, prdl.StartNetValue, prdl.UnitId, prit.IsNetPrice, prdl.SystemNetPrice, prdl.SystemGrossPrice, prdl.SelectedBudgetUseDefinitionId, prdl.SelectedBudgetId " +
  "from dbo_PriceReductionDocumentLine prdl " +
  "inner join dbo_Document doc on doc.DocumentId = prdl.DocumentId " +
  "inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
  "inner join dbo_PriceType prit on prit.PriceTypeId = docd.PriceTypeId " +
  "where doc.DocumentId = @DocumentId";
  /**
   * The id column is supplied as a parameter, not generated by the database, so insertEntity must
   * hold an id before this runs.
   */
  private static final String InsertQuery = 
  "insert into dbo_PriceReductionDocumentLine ( Comment, DocumentId, EndGrossPrice, EndGrossValue, " +
  "EndNetPrice, EndNetValue,ReductionPercent, " +
  " GrossValue, NetValue, " +
  "PriceReductionDocumentLineId, ProductCatalogEntryId, Quantity, " +
  "StartGrossPrice, StartGrossValue, StartNetPrice, StartNetValue, UnitId, SystemNetPrice, SystemGrossPrice, SelectedBudgetUseDefinitionId, SelectedBudgetId ) values ( " +
  "@Comment, @DocumentId, @EndGrossPrice, @EndGrossValue, @EndNetPrice, " +
  "@EndNetValue, @ReductionPercent, @GrossValue, @NetValue, @PriceReductionDocumentLineId, " +
  "@ProductCatalogEntryId, @Quantity, @StartGrossPrice, @StartGrossValue, " +
  "@StartNetPrice, @StartNetValue, @UnitId, @SystemNetPrice, @SystemGrossPrice, @SelectedBudgetUseDefinitionId, @SelectedBudgetId )";
  /**
   * The id appears only in the where clause, so an update never changes a line's id while every
   * other stored column is overwritten from the entity.
   */
  private static final String UpdateQuery = 
  "update dbo_PriceReductionDocumentLine set " +
  "Comment = @Comment, DocumentId = @DocumentId, EndGrossPrice = @EndGrossPrice, " +
  "EndGrossValue = @EndGrossValue, EndNetPrice = @EndNetPrice, EndNetValue = @EndNetValue, ReductionPercent = @ReductionPercent, " +
  "GrossValue = @GrossValue, NetValue = @NetValue, " +
  "ProductCatalogEntryId = @ProductCatalogEntryId, Quantity = @Quantity, StartGrossPrice = @StartGrossPrice, StartGrossValue = @StartGrossValue, " +
  "StartNetPrice = @StartNetPrice, StartNetValue = @StartNetValue, UnitId = @UnitId, SystemNetPrice = @SystemNetPrice, SystemGrossPrice = @SystemGrossPrice, " +
  "SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, SelectedBudgetId = @SelectedBudgetId where PriceReductionDocumentLineId = @PriceReductionDocumentLineId";
  private static final String DeleteQuery = "delete from dbo_PriceReductionDocumentLine where PriceReductionDocumentLineId = @PriceReductionDocumentLineId";
  
  
  /**
   * Private so that callers go through Builder.build.
   */
  private PriceReductionDocumentLineRepository(RepositoryIdentity repositoryIdentity) throws Exception
  {
    super(repositoryIdentity);
  }

  
  /**
   * Each item is marked Deleted before modify, so modify picks the delete branch; master lines get
   * the state but modify writes nothing for them. An empty list does nothing.
   */
  public void deleteCollection(List<PriceReductionDocumentLine> collection) throws Exception
  {
    for (PriceReductionDocumentLine item : collection)
    {
      item.setState(EntityState.Deleted);
      this.modify(item);
    }
  }
  
  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    // The returned string, not SelectQuery itself, is what runs, with the identity's values in
    // parameterList.
    String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);
    
    IDataReader reader = _connector.executeReader(query);
    PriceReductionDocumentLine entity = null;
    
    try
    {
    // Only the first row is read; when there is none, find returns null.
    if (reader.nextResult())
    {
      int[] indexTable = this.createIndexTable(reader);
      // Null document and null map mean no product scope ids are built and the line is not tied to
      // a loaded document.
      entity = this.createEntity(reader, indexTable, null,null);
      entity.setState(EntityState.Unchanged);
    }
    }
    finally
    {
    // The reader is closed even when createEntity throws.
    reader.close();
    }
    
    return entity;
  }


  /**
   * Returns one entity per stored line of the document, all marked Unchanged; an empty list when
   * the document has none.
   */
  public List<PriceReductionDocumentLine> loadLineCollection(PriceReductionDocument document) throws Exception
  {
    List<PriceReductionDocumentLine> result = new ArrayList<PriceReductionDocumentLine>();
    
    int documentId = document.getDocumentId();
    IDataReader reader = this.prepareCollectionDataReader(documentId);
    try
    {
    // Built once before the loop because column positions are the same for every row.
    int[] idx = this.createIndexTable(reader);
    // Fetched once and shared by every row's createEntity call.
    HashMap<Integer, List<Integer>> productScopeIdsMap =  document.getProductScopeIdsMap();
    while (reader.nextResult())
    {
      PriceReductionDocumentLine entity = this.createEntity(reader, idx, document, productScopeIdsMap);
      entity.setState(EntityState.Unchanged);
      
      result.add(entity);
    }
    }
    finally
    {
    reader.close();
    }

    return result;
  }


  @Override
  public EntityElement modify(EntityElement item) throws Exception
  {
	  // Any element that is not a PriceReductionDocumentLine fails this cast with
	  // ClassCastException.
	  PriceReductionDocumentLine priceReductionDocumentLine = (PriceReductionDocumentLine) item;
	  // Master lines are never written; they are returned as passed, whatever their state.
	  if(! priceReductionDocumentLine.isMasterLine()) 
	  {
		    // State is captured before the switch because insertEntity and updateEntity reset it
		    // to Unchanged, while modifyAllAttributes must see the state the line had on entry.
		    EntityState entityState = item.getState();
		    switch (entityState)
		    {
		      case Unchanged:
		        break;
		      case New:
		        // insertEntity can return the item without writing anything when its quantity is
		        // not set.
		        item = this.insertEntity(priceReductionDocumentLine);
		        break;
		      case Changed:
		        item = this.updateEntity(priceReductionDocumentLine);
		        break;
		      case Deleted:
		        // deleteEntity returns null, so modify returns null for a deleted line.
		        item = this.deleteEntity(priceReductionDocumentLine);
		        break;
		      default:
		        // A state outside the four handled ones raises a LibraryException with a
		        // dictionary-translated error message.
		        throw new LibraryException(Dictionary.getInstance().translate("FF6618A5-AF77-4A72-8BB3-7A3E74D0F214", "Nieobsługiwany stan encji.", ContextType.Error));
		    }
		    
		    // Runs for Unchanged lines too, with the state captured above.
		    this.modifyAllAttributes(priceReductionDocumentLine, entityState);
	  }
	    
	    return item;
  }
  
  
  /**
   * Items are processed in list order, and the first exception stops the loop, leaving later items
   * untouched.
   */
  public void modifyCollection(List<PriceReductionDocumentLine> collection) throws Exception
  {
    for (PriceReductionDocumentLine item : collection)
    {
      this.modify(item);
    }
  }

  
  
  /**
   * Reads each column through indexTable slots, whose order is set by createIndexTable and differs
   * from SelectQuery's column order: ReductionPercent is the seventh selected column but slot 16.
   */
  private PriceReductionDocumentLine createEntity(IDataReader reader, int[] indexTable, PriceReductionDocument document, HashMap<Integer, List<Integer>> productScopeIdsMap) throws Exception
  {
	String comment = reader.getNString(indexTable[0]);
    Integer documentId = reader.getInt32(indexTable[1]);
    BigDecimal endGrossPrice = reader.getReal(indexTable[2]);
    BigDecimal endGrossValue = reader.getReal(indexTable[3]);
    BigDecimal endNetPrice = reader.getReal(indexTable[4]);
    BigDecimal endNetValue = reader.getReal(indexTable[5]);
    BigDecimal grossValue = reader.getReal(indexTable[6]);
    BigDecimal netValue = reader.getReal(indexTable[7]);
    Integer priceReductionDocumentLineId = reader.getInt32(indexTable[8]);
    Integer productCatalogEntryId = reader.getInt32(indexTable[9]);
    BigDecimal quantity = reader.getReal(indexTable[10]);
    BigDecimal startGrossPrice = reader.getReal(indexTable[11]);
    BigDecimal startGrossValue = reader.getReal(indexTable[12]);
    BigDecimal startNetPrice = reader.getReal(indexTable[13]);
    BigDecimal startNetValue = reader.getReal(indexTable[14]);
    Integer unitId = reader.getInt32(indexTable[15]);
    BigDecimal reductionPercent = reader.getReal(indexTable[16]);
    
    boolean isNetPrice;
    
    // a missing price type flag is treated as a net price
    if(reader.isDBNull(indexTable[17]))
    {
      isNetPrice = true;
    }
    else
    {
      isNetPrice = reader.getBoolean(indexTable[17]);
    }
    
    // The last four columns use the N getters, which allow the column to be NULL.
    BigDecimal systemNetPriceValue = reader.getNReal(indexTable[18]);
    BigDecimal systemGrossPriceValue = reader.getNReal(indexTable[19]);
    Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[20]);
    Integer selectedBudgetId = reader.getNInt32(indexTable[21]);
    
    PriceReductionDocumentLine result = new PriceReductionDocumentLine(document);

    // ustawiamy parametry nowej linii
    result.setProductCatalogEntryId(productCatalogEntryId);
    result.setReductionPercent(reductionPercent);
    
    //ustawiamy listę produktów z reguły cenowej, jesli istnieje
    String productScopeIds = null;
    // The map is null when called from find, so lines loaded singly get no product scope ids.
    if (productScopeIdsMap != null)
    {
    	// The map is keyed by product id, so the catalog entry id is converted first.
    	Integer productId    = result.getFuckingProductId(productCatalogEntryId);
    	List<Integer> list = productScopeIdsMap.get(productId);
    	
    	// Example: a list of 3, 7 and 12 becomes "3,7,12"; a missing or empty list leaves
    	// productScopeIds null.
    	if ( (list != null) && (!list.isEmpty()) )
    	{
        	StringBuilder builder = new StringBuilder();
        	builder.append(list.get(0));  
        	for (int i=1; i< list.size(); i++)
        	{
        		builder.append(",");
        		builder.append(list.get(i));
        	}
        	productScopeIds = builder.toString();
    	}
    }
    
    // Product catalog entry and reduction percent are set before initialize; unit, quantity and
    // every stored price and value from the row are applied after it.
    result.initialize(productCatalogEntryId, isNetPrice, productScopeIds);
    
    result.setUnitId(unitId);
    // Quantity is stored as the pseudo quantity, and createParams writes getPseudoQuantity back,
    // so load and save use the same property.
    result.setPseudoQuantity(quantity);
    
    // ustawiamy kolejne parametry
    result.setComment(comment);
    result.setDocumentId(documentId);
    result.setPriceReductionDocumentLineId(priceReductionDocumentLineId);
    result.setEndGrossPrice(endGrossPrice);
    result.setEndGrossValue(endGrossValue);
    result.setEndNetPrice(endNetPrice);
    result.setEndNetValue(endNetValue);
    result.setGrossValue(grossValue);
    result.setNetValue(netValue);
    result.setStartGrossPrice(startGrossPrice);
    result.setStartGrossValue(startGrossValue);
    result.setStartNetPrice(startNetPrice);
    result.setStartNetValue(startNetValue);
    result.setSystemNetPrice(systemNetPriceValue);
    result.setSystemGrossPrice(systemGrossPriceValue);
    result.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
    result.setSelectedBudgetId(selectedBudgetId);
      
    return result;
  }
  
  
  /**
   * The order of this array fixes the slot numbers createEntity reads, so adding a column means
   * changing both methods together.
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result = new int[]
    {
      reader.getOrdinal("Comment"),
	  reader.getOrdinal("DocumentId"),
      reader.getOrdinal("EndGrossPrice"),
      reader.getOrdinal("EndGrossValue"),
      reader.getOrdinal("EndNetPrice"),
      reader.getOrdinal("EndNetValue"),
      reader.getOrdinal("GrossValue"),
      reader.getOrdinal("NetValue"),
      reader.getOrdinal("PriceReductionDocumentLineId"),
      reader.getOrdinal("ProductCatalogEntryId"),
      reader.getOrdinal("Quantity"),
      reader.getOrdinal("StartGrossPrice"),
      reader.getOrdinal("StartGrossValue"),
      reader.getOrdinal("StartNetPrice"),
      reader.getOrdinal("StartNetValue"),
      reader.getOrdinal("UnitId"),
      reader.getOrdinal("ReductionPercent"),
      reader.getOrdinal("IsNetPrice"),
      reader.getOrdinal("SystemNetPrice"),
      reader.getOrdinal("SystemGrossPrice"),
      reader.getOrdinal("SelectedBudgetUseDefinitionId"),
      reader.getOrdinal("SelectedBudgetId")
    };
    
    return result;
  }
  
  
  /**
   * Builds the parameter list shared by insert and update; the id is passed separately so
   * insertEntity can bind a freshly drawn id before storing it on the item. Each name must match a
   * placeholder in InsertQuery and UpdateQuery.
   */
  private List<DbParameter> createParams(PriceReductionDocumentLine item, Integer id)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    DbParameterSingleValue parameter;
    
    parameter = this.createParameter("@Comment", DbType.Text, item.getComment());
    parameterList.add(parameter);
    parameter = this.createParameter("@DocumentId", DbType.Integer, item.getDocumentId());
    parameterList.add(parameter);
    parameter = this.createParameter("@EndGrossPrice", DbType.Real2, item.getEndGrossPrice());
    parameterList.add(parameter);
    parameter = this.createParameter("@EndGrossValue", DbType.Real2, item.getEndGrossValue());
    parameterList.add(parameter);
    parameter = this.createParameter("@EndNetPrice", DbType.Real2, item.getEndNetPrice());
    parameterList.add(parameter);
    parameter = this.createParameter("@EndNetValue", DbType.Real2, item.getEndNetValue());
    parameterList.add(parameter);
    parameter = this.createParameter("@GrossValue", DbType.Real2, item.getGrossValue());
    parameterList.add(parameter);
    parameter = this.createParameter("@NetValue", DbType.Real2, item.getNetValue());
    parameterList.add(parameter);
       
    // Bound from the id argument, not from the item, because the item may not hold its id yet.
    parameter = this.createParameter("@PriceReductionDocumentLineId", DbType.Integer, id);
    parameterList.add(parameter);
    parameter = this.createParameter("@ProductCatalogEntryId", DbType.Integer, item.getProductCatalogEntryId());
    parameterList.add(parameter);
    parameter = this.createParameter("@Quantity", DbType.Real, item.getPseudoQuantity());
    parameterList.add(parameter);
    
    // Wartości zapisywane do bazy danych
    parameter = this.createParameter("@StartGrossPrice", DbType.Real2, item.getStartGrossPrice());
    parameterList.add(parameter);
    parameter = this.createParameter("@StartGrossValue", DbType.Real2, item.getStartGrossValue());
    parameterList.add(parameter);
    parameter = this.createParameter("@StartNetPrice", DbType.Real2, item.getStartNetPrice());
    parameterList.add(parameter);
    parameter = this.createParameter("@StartNetValue", DbType.Real2, item.getStartNetValue());
    parameterList.add(parameter);
    parameter = this.createParameter("@UnitId", DbType.Integer, item.getUnitId());
    parameterList.add(parameter);
    parameter = this.createParameter("@ReductionPercent", DbType.Real2, item.getReductionPercent());
    parameterList.add(parameter);
    DbParameterSingleValue systemNetPrice = this.createParameter("@SystemNetPrice", DbType.Text,  item.getSystemNetPrice());
    parameterList.add(systemNetPrice);
    DbParameterSingleValue systemGrossPrice = this.createParameter("@SystemGrossPrice",  DbType.Text,  item.getSystemGrossPrice());
    parameterList.add(systemGrossPrice);
    DbParameterSingleValue selectedBudgetUseDefinitionId = this.createParameter("@SelectedBudgetUseDefinitionId", DbType.Integer, item.getSelectedBudgetUseDefinitionId());
    parameterList.add(selectedBudgetUseDefinitionId);
    DbParameterSingleValue selectedBudgetId = this.createParameter("@SelectedBudgetId", DbType.Integer, item.getSelectedBudgetId());
    parameterList.add(selectedBudgetId);
    
    return parameterList;
  }
  
  
  /**
   * Runs outside any transaction and always returns null, which modify passes back to its caller.
   */
  private PriceReductionDocumentLine deleteEntity(PriceReductionDocumentLine item) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    DbParameterSingleValue identifier = this.createParameter("@PriceReductionDocumentLineId", DbType.Integer, item.getPriceReductionDocumentLineId());
    parameterList.add(identifier);
    
    query.setQueryTemplate(DeleteQuery);
    query.setParameterList(parameterList);
    
    _connector.executeNonQuery(query);
    
    return null;
  }
  
  
  private PriceReductionDocumentLine insertEntity(PriceReductionDocumentLine item) throws Exception
  {
	// Writes only non-master lines with a quantity set; otherwise the item is returned unchanged
	// and keeps its New state.
	if (!item.isMasterLine())
	{
	    if (item.isQuantitySet())
	    {  
    		try
    	    {
    	      _connector.beginTransaction();
    	      
    	      Integer id = item.getPriceReductionDocumentLineId();
    	      
    	      // A null, zero or negative id means none is assigned yet, so the next one is drawn
    	      // from the table pool; an id of 0 is replaced, while an id of 15 is kept.
    	      if (id == null || id.compareTo(0) <= 0)
    	      {
    	        TablePool pool = new TablePoolRepository(null).getNextUniqueId(TableName);
    	        id = pool.getTableUniqueId();
    	      }  
    	      
    	      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	      query.setQueryTemplate(InsertQuery);
    
    	      List<DbParameter> parameterList = this.createParams(item, id);
    	      query.setParameterList(parameterList);
    	      _connector.executeNonQuery(query);
    	      
    	      // The id and Unchanged state are set on the item only after the insert statement
    	      // succeeds.
    	      item.setPriceReductionDocumentLineId(id);
    	      item.setState(EntityState.Unchanged);
    	      _connector.commitTransaction();
    	    }
    	    catch (Exception ex)
    	    {
    	      // Rolls back and rethrows the same exception, so callers still see the failure.
    	      _connector.rollbackTransaction();
    	      throw ex;
    	    }
	    }
	}
    
    return item;
  }
  
  
  /**
   * The caller owns the returned reader and must close it, as loadLineCollection does in its
   * finally block.
   */
  private IDataReader prepareCollectionDataReader(int documentId) throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    DbParameterSingleValue identifier = this.createParameter("@DocumentId", DbType.Integer, documentId);
    parameterList.add(identifier);
    
    query.setQueryTemplate(SelectCollectionQuery);
    query.setParameterList(parameterList);
    IDataReader reader = _connector.executeReader(query);
    
    return reader;
  }
  
  
  private PriceReductionDocumentLine updateEntity(PriceReductionDocumentLine item) throws Exception
  {
    try
    {
      _connector.beginTransaction();
      
      // Unboxed to int, so the line must already hold an id; a null id throws before any query
      // runs.
      int id = item.getPriceReductionDocumentLineId();
      
      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
      query.setQueryTemplate(UpdateQuery);
      List<DbParameter> parameterList = this.createParams(item, id);
      
      query.setParameterList(parameterList);
      _connector.executeNonQuery(query);
      
      // Reset so that a later modify of the same line without changes skips the database.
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
   * The only way to obtain a repository, since the constructor is private.
   */
  public static class Builder
  {
    public static PriceReductionDocumentLineRepository build(RepositoryIdentity repositoryIdentity) throws Exception
    {
      PriceReductionDocumentLineRepository repository = new PriceReductionDocumentLineRepository(repositoryIdentity);
      return repository;
    }
  }
}
