/*
 * Records single items of stock in dbo_InventoryEntry, keyed by product plus, depending on the
 * document's detail level, a batch, serial number or product instance. It also reads stock
 * quantities for a document. The public entry points first copy the document's inventory type,
 * inventory entity and element ids, detail level and action type into instance fields. The private
 * parameter builders then read those fields, so those entry points must run before any lookup that
 * depends on them. Writes go through insertNewEntry, updateEntry and deleteEntry. Each written row
 * stores a quantity of 1, and leaving stock is marked by ExitDate and ExitIsReserved rather than
 * by removing the row.
 */
package mobile.touch.repository.document.inventory;

import android.annotation.SuppressLint;
import android.util.Pair;
import android.util.SparseBooleanArray;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.InventoryStateUpdateOperationRange;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.ProductInventoryEntry;
import mobile.touch.domain.entity.inventory.InventoryEntry;
import mobile.touch.repository.AttributeSupportBaseRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class InventoryEntryRepository
    extends AttributeSupportBaseRepository
{
  /**
   * Table name handed to the table pool so that new InventoryEntryId values are drawn from this
   * table's sequence.
   */
  private final static String TableName = "dbo_InventoryEntry";

  /**
   * Single-column lookup; getInventoryType reads column 0, and getSerialNumberList uses it to
   * widen one entry to all entries of its type.
   */
  private final static String SelectInventoryTypeQuery =
      "select InventoryTypeId from dbo_InventoryEntry where InventoryEntryId = @InventoryEntryId";

  /**
   * Has no where clause of its own; find passes it with the identity to the inherited
   * bindParameters, which produces the final text and parameter list. The column list must match
   * the names createIndexTable looks up.
   */
  private final static String SelectQuery =
      "select \n" +
          "InventoryEntryId, InventoryTypeId, EntryEntityId, EntryEntityElementId, InventoryEntityId, InventoryEntityElementId, Quantity, EntryDate, SerialNumber, ExitIsReserved, ProductInstanceId from \n" +
          "dbo_InventoryEntry ie\n";

  /**
   * Matches only rows still in stock (ExitDate is null) and has no batch filter. Each optional
   * filter is switched off by binding null, and the newest row by EntryDate wins.
   * getExistingEntryIdAndReserved reads both columns.
   */
  private final static String GetExistingInventoryEntryAndReservedQuery =
      "select InventoryEntryId, ExitIsReserved from dbo_InventoryEntry where InventoryTypeId = @InventoryTypeId and InventoryEntityId = @InventoryEntityId " +
          "and InventoryEntityElementId = @InventoryEntityElementId " +
          "and EntryEntityId = @EntryEntityId " +
          "and EntryEntityElementId = @EntryEntityElementId " +
          "and (@SerialNumber is null OR (SerialNumber = @SerialNumber)) " +
          "and (@ProductInstanceId is null OR ProductInstanceId = @ProductInstanceId) " +
          "and ExitDate is null " +
          "order by EntryDate desc limit 1";

  /**
   * Unlike the query above, this one also filters by batch and does not require ExitDate to be
   * null, so it can return an entry that has already left stock. getExistingEntryLogId uses it to
   * find a line's entry.
   */
  private final static String GetExistingInventoryEntryQuery =
      "select InventoryEntryId from dbo_InventoryEntry where InventoryTypeId = @InventoryTypeId and InventoryEntityId = @InventoryEntityId " +
          "and InventoryEntityElementId = @InventoryEntityElementId " +
          "and EntryEntityId = @EntryEntityId " +
          "and EntryEntityElementId = @EntryEntityElementId " +
          "and (@BatchId is null OR (BatchId = @BatchId)) " +
          "and (@SerialNumber is null OR (SerialNumber = @SerialNumber)) " +
          "and (@ProductInstanceId is null OR ProductInstanceId = @ProductInstanceId) " +
          "order by EntryDate desc limit 1";

  private final static String GetInventoryQuantityForProductAndBatchOrSerialNumberQuery =
      "select Quantity,LockedQuantity, InventoryEntryId from dbo_InventoryQuantityVV where InventoryTypeId = @InventoryTypeId and InventoryEntityId = @InventoryEntityId " +
          "and InventoryEntityElementId = @InventoryEntityElementId " +
          "and ProductId = @ProductId " +
          "and (@BatchId is null OR (BatchId = @BatchId)) " +
          "and (@SerialNumber is null OR (SerialNumber = @SerialNumber)) " +
          "and (@ProductInstanceId is null OR ProductInstanceId = @ProductInstanceId) " +
          "order by EntryDate desc limit 1";

  /**
   * ExitDate is not among the inserted columns, so a new row counts as in stock for the queries
   * that test ExitDate is null. Parameters come from createParams plus addParamsForInsert.
   */
  private final static String InsertInventoryEntryQuery =
      "insert into dbo_InventoryEntry ( " +
          "InventoryEntryId, InventoryTypeId, EntryEntityId, EntryEntityElementId, InventoryEntityId, InventoryEntityElementId, Quantity, EntryDate,SerialNumber,ExitIsReserved, ProductInstanceId " +
          ") values ( " +
          "@InventoryEntryId, @InventoryTypeId, @EntryEntityId, @EntryEntityElementId, @InventoryEntityId, @InventoryEntityElementId, @Quantity, @EntryDate,@SerialNumber,@ExitIsReserved, @ProductInstanceId)";

  /**
   * Links a product instance row back to its entry. updateProductInstanceInventoryEntryId binds
   * null here to detach an instance once its entry is reserved for exit.
   */
  private final static String UpdateProductInstanceInventoryEntryIdQuery =
      "update dbo_ProductInstance set InventoryEntryId = @InventoryEntryId where ProductInstanceId = @ProductInstanceId";

  private final static String UpdateInventoryEntryQuery =
      "update " +
          "\tdbo_InventoryEntry set " +
          "\tInventoryTypeId = @InventoryTypeId, " +
          "\tEntryEntityId = @EntryEntityId, " +
          "\tEntryEntityElementId = @EntryEntityElementId, " +
          "\tInventoryEntityId = @InventoryEntityId, " +
          "\tInventoryEntityElementId = @InventoryEntityElementId, " +
          "\tQuantity = @Quantity, " +
          "\tExitDate = @ExitDate, " +
          "\tExitIsReserved = @ExitIsReserved " +
          "where " +
          "\tInventoryEntryId = @InventoryEntryId";

  /**
   * Used only for lines that are deleted from an increment document while they still carry an
   * entry id.
   */
  private final static String DeleteEntryLogQuery =
      "delete from dbo_InventoryEntry where InventoryEntryId = @InventoryEntryId";

  private final static String InventoryEntryQuantitySelectQuery =
      "select " +
          "\tie.EntryEntityElementId as ProductId, " +
          "\tifnull(ie.Quantity, 0) + sum(case when ldoc.DocumentId is not null or ifnull(iel.Quantity, 0) < 0 then ifnull(iel.Quantity, 0) else 0 end) as Quantity," +
          "\tifnull(ie.Quantity, 0) + sum(case when ldoc.DocumentId is not null then ifnull(iel.Quantity, 0) else 0 end) as LockedQuantity," +
          "    null as ProductInstanceId " +
          "from " +
          "\tdbo_InventoryEntry ie " +
          "\tinner join dbo_InventoryEntryLog iel on iel.EntryEntityId = ie.EntryEntityId " +
          "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId " +
          "\t\tand iel.InventoryTypeId = ie.InventoryTypeId " +
          "\t\tand iel.InventoryEntityId = ie.InventoryEntityId " +
          "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId " +
          "\t\tand iel.LockingDocumentId != @DocumentId" +
          "\tleft outer join dbo_LockedDocumentVV ldoc ON iel.LockingDocumentId = ldoc.DocumentId " +
          "where " +
          "\tifnull(iel.IsIncluded, 0) = 0 " +
          "\tand ie.InventoryTypeId = @InventoryTypeId " +
          "\tand ie.InventoryEntityId = @InventoryEntityId " +
          "\tand ie.InventoryEntityElementId = @InventoryEntityElementId" +
          "    and ifnull(@ProductId, ie.EntryEntityElementId) = ie.EntryEntityElementId " +
          "group by " +
          "\tie.EntryEntityElementId, " +
          "\tiel.EntryEntityElementId, " +
          "\tie.InventoryTypeId, " +
          "\tiel.InventoryTypeId, " +
          "\tie.InventoryEntityId, " +
          "\tiel.InventoryEntityId, " +
          "\tie.InventoryEntityElementId, " +
          "\tiel.InventoryEntityElementId, " +
          "\tiel.IsIncluded, " +
          "\tie.Quantity " +
          "union all " +
          "select " +
          "\tie.EntryEntityElementId as ProductId, " +
          "\tifnull(ie.Quantity, 0) as Quantity," +
          "\tifnull(ie.Quantity, 0) as LockedQuantity," +
          "    ie.ProductInstanceId as ProductInstanceId " +
          "from " +
          "\tdbo_InventoryEntry ie " +
          "where not exists ( " +
          "\tselect " +
          "\t\tInventoryEntryLogId " +
          "\tfrom " +
          "\t\tdbo_InventoryEntryLog iel " +
          "\twhere " +
          "\t\tiel.EntryEntityId = ie.EntryEntityId " +
          "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId " +
          "\t\tand iel.InventoryTypeId = ie.InventoryTypeId " +
          "\t\tand iel.InventoryEntityId = ie.InventoryEntityId " +
          "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId " +
          "\t\tand iel.LockingDocumentId != @DocumentId) " +
          "\tand ie.InventoryTypeId = @InventoryTypeId " +
          "\tand ie.InventoryEntityId = @InventoryEntityId " +
          "\tand ie.InventoryEntityElementId = @InventoryEntityElementId" +
          "    and ifnull(@ProductId, ie.EntryEntityElementId) = ie.EntryEntityElementId" +
          "    and ifnull(@ProductInstanceId, ifnull(ie.ProductInstanceId, 0)) = ifnull(ie.ProductInstanceId, 0) " +
          "union all " +
          "select " +
          "\tiel.EntryEntityElementId as ProductId, " +
          "\tsum(case when ldoc.DocumentId is not null or ifnull(iel.Quantity, 0) < 0 then ifnull(iel.Quantity, 0) else 0 end) as Quantity," +
          "\tsum(case when ldoc.DocumentId is not null then ifnull(iel.Quantity, 0) else 0 end) as LockedQuantity," +
          "    null as ProductInstanceId " +
          "from " +
          "\tdbo_InventoryEntryLog iel " +
          "\tleft outer join dbo_LockedDocumentVV ldoc ON iel.LockingDocumentId = ldoc.DocumentId " +
          "where not exists ( " +
          "\tselect " +
          "\t\tInventoryEntryId " +
          "\tfrom " +
          "\t\tdbo_InventoryEntry ie " +
          "\twhere " +
          "\t\tiel.EntryEntityId = ie.EntryEntityId " +
          "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId " +
          "\t\tand iel.InventoryTypeId = ie.InventoryTypeId " +
          "\t\tand iel.InventoryEntityId = ie.InventoryEntityId " +
          "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId " +
          "\t\tand ifnull(iel.IsIncluded, 0) = 0) " +
          "\tand iel.InventoryTypeId = @InventoryTypeId " +
          "\tand iel.InventoryEntityId = @InventoryEntityId " +
          "\tand iel.InventoryEntityElementId = @InventoryEntityElementId " +
          "\tand iel.LockingDocumentId != @DocumentId" +
          "    and ifnull(@ProductId, iel.EntryEntityElementId) = iel.EntryEntityElementId " +
          "group by " +
          "\tiel.EntryEntityElementId, " +
          "\tiel.InventoryTypeId, " +
          "\tiel.InventoryEntityId, " +
          "\tiel.InventoryEntityElementId";

  /**
   * Open-ended on purpose: checkIfInventoryInstanceIsCorrect appends the id list and the closing
   * parenthesis. Only entries with no ExitDate are counted.
   */
  private final static String InventoryProductInstanceCorrectQuery =
      "select count(1) from dbo_InventoryEntry ie where ie.InventoryEntityId = @InventoryEntityId and ie.InventoryEntityElementId = @InventoryEntityElementId" +
          " and ie.InventoryTypeId = @InventoryTypeId and ie.ExitDate is null and ie.ProductInstanceId in (";

  /**
   * Column order matters: getEntryEntityElementIdForEntry reads EntryEntityId at index 0 and
   * EntryEntityElementId at index 1.
   */
  private final static String SelectEntryEntityElementIdQuery =
      "select " +
          "\tEntryEntityId, " +
          "\tEntryEntityElementId from " +
          "\tdbo_InventoryEntry where " +
          "\tInventoryEntryId = @InventoryEntryId ";

  /**
   * Ends in "= " because clearLogForLine appends the entry id as text instead of binding a
   * parameter. Running it puts the entry back in stock with no reservation.
   */
  private final static String CancelInventorytEntryLogsForProductAndSerialNumber =
      "update dbo_InventoryEntry set ExitIsReserved = 0, ExitDate = null where InventoryEntryId = ";

  /**
   * #products# is replaced by a union of literal selects built from the document lines. Each
   * listed product and serial keeps one row, with quantity 0 when the view has no match. Used when
   * the operating range names only products in the document.
   */
  private final static String SelectProductsFromDocumentQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.SerialNumber, vv.SerialNumber) as SerialNumber, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.SerialNumber = prod.SerialNumber " +
          "and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * The first half keeps listed serials missing from stock, with quantity 0. The second half
   * returns every stock row of the inventory; its left join to the listed products does not filter
   * anything. Both placeholders are replaced.
   */
  private final static String SelectProductsFromStockQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.SerialNumber, vv.SerialNumber) as SerialNumber, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          " left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.SerialNumber = prod.SerialNumber " +
          "and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId \n" +
          " where \n" +
          "vv.ProductId is null and prod.SerialNumber is not null \n" +
          "union \n" +
          "select vv.ProductId as ProductId, vv.SerialNumber as SerialNumber, vv.Quantity as Quantity \n" +
          "from \n" +
          "dbo_InventoryQuantityVV vv \n" +
          "left outer join (#products#) prod on vv.ProductId = prod.ProductId where \n" +
          "vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * The serial is taken from the entry or, failing that, from its product instance.
   * getSerialNumberList only tests it for null.
   */
  private final static String SelectInventorySerialNumberQuery =
      "select ie.InventoryEntryId as InventoryEntryId, ifnull(ie.SerialNumber, pi.SerialNumber) as SerialNumber from dbo_InventoryEntry ie " +
          "left outer join dbo_ProductInstance pi on pi.ProductInstanceId = ie.ProductInstanceId where ie.InventoryTypeId = @InventoryTypeId";

  /**
   * Joins the product name only when EntryEntityId equals the fixed number in the text.
   * Concatenating with a null serial yields null, so ifnull turns the suffix into an empty string.
   * For example, "Drill" with serial "S1" becomes "Drill - S1", and with no serial just "Drill".
   */
  private final static String SelectProductNameAndSerialNumberQuery =
      "select " +
          "\tprd.Name || ifnull(' - '|| inve.SerialNumber,'') as Name from dbo_InventoryEntry inve " +
          "\tinner join dbo_Product prd on prd.ProductId = inve.EntryEntityElementId and inve.EntryEntityId = 82 where inve.InventoryEntryId = @InventoryEntryId ";

  /**
   * The first half gives listed serials absent from stock, with quantity 0. The second half gives
   * every stock row, with any serial, for products that appear in the list. Used for the
   * ProductsAvailableOnTheDocuments range.
   */
  private final static String SelectAvailableProductsForDocumentQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.SerialNumber, vv.SerialNumber) as SerialNumber, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.SerialNumber = prod.SerialNumber and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId \n" +
          "where \n" +
          "vv.ProductId is null and prod.SerialNumber is not null \n" +
          "union \n" +
          "select \n" +
          "prod.ProductId as ProductId, vv.SerialNumber as SerialNumber, vv.Quantity as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "inner join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * Product instance counterpart of SelectProductsFromDocumentQuery: one row per listed instance,
   * with quantity 0 when the view has no match.
   */
  private final static String SelectProductInstancesFromDocumentQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.ProductInstanceId, vv.ProductInstanceId) as ProductInstanceId, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.ProductInstanceId = prod.ProductInstanceId " +
          "and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * Product instance counterpart of SelectProductsFromStockQuery: listed instances missing from
   * stock, plus every stock row of the inventory.
   */
  private final static String SelectProductInstancesFromStockQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.ProductInstanceId, vv.ProductInstanceId) as ProductInstanceId, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          " left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.ProductInstanceId = prod.ProductInstanceId " +
          "and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId \n" +
          " where \n" +
          "vv.ProductId is null and prod.ProductInstanceId is not null \n" +
          "union \n" +
          "select vv.ProductId as ProductId, vv.ProductInstanceId as ProductInstanceId, vv.Quantity as Quantity \n" +
          "from \n" +
          "dbo_InventoryQuantityVV vv \n" +
          "left outer join (#products#) prod on vv.ProductId = prod.ProductId and prod.ProductInstanceId = vv.ProductInstanceId \n" +
          "where \n" +
          "vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * Product instance counterpart of SelectAvailableProductsForDocumentQuery: listed instances
   * absent from stock, plus every stock instance of the listed products.
   */
  private static final String SelectAvailableProductInstancesForDocumentQuery =
      "select \n" +
          "prod.ProductId as ProductId, ifnull(prod.ProductInstanceId, vv.ProductInstanceId) as ProductInstanceId, ifnull(vv.Quantity, 0) as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "left outer join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.ProductInstanceId = prod.ProductInstanceId " +
          "and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId \n" +
          "where \n" +
          "vv.ProductId is null and prod.ProductInstanceId is not null \n" +
          "union \n" +
          "select \n" +
          "prod.ProductId as ProductId, vv.ProductInstanceId as ProductInstanceId, vv.Quantity as Quantity \n" +
          "from \n" +
          "(#products#) prod \n" +
          "inner join dbo_InventoryQuantityVV vv on vv.ProductId = prod.ProductId and vv.InventoryTypeId = @InventoryTypeId and vv.InventoryEntityId = @InventoryEntityId and vv.InventoryEntityElementId = @InventoryEntityElementId";

  /**
   * Shared state for the parameter builders; each public entry point overwrites it from the
   * document it is given. The type id together with the entity and element ids on the next two
   * lines select which inventory every query reads or writes.
   */
  private Integer _inventoryTypeId;
  private Integer _inventoryEntityId;
  private Integer _inventoryEntityElementId;
  private Integer _documentId;
  /**
   * Set only by clearLogsForLines, storeLogsForLines and storeLogsForLinesForInventoryUpdate. It
   * decides whether an insert binds ExitIsReserved as 1 and which branch storeLogForLine takes.
   */
  private InventoryDocumentActionType _inventoryActionType;
  /**
   * Decides whether batch, serial or product instance filters are bound or nulled. It also
   * restricts writes to the ProductAndSerialNumber and ProductInstance levels.
   * setPropertyWithDocument sets it too.
   */
  private DocumentDetailLevel _inventoryDetailLevel;

  public InventoryEntryRepository(RepositoryIdentity repositoryIdentity)
      throws Exception
  {
    super(repositoryIdentity);
  }

  /**
   * True only when every id in the list has an open entry in the given inventory. For example, ids
   * [4, 7] with open entries for both give a count of 2, which equals the size 2, so the result is
   * true. If only 4 is open, the count is 1 and the result is false. The count is of rows, not
   * distinct ids, so repeated ids or several open rows for one instance change the comparison.
   */
  public boolean checkIfInventoryInstanceIsCorrect(int inventoryEntityId, int inventoryEntityElementId, int inventoryTypeId, List<Integer> productInstanceIds)
      throws LibraryException
  {
    // The ids are turned into text and spliced into the SQL, not bound as parameters.
    String productInstanceIdsText = CSVUtil.arrayListToString(productInstanceIds);

    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    dbExecute.setQueryTemplate(InventoryProductInstanceCorrectQuery + productInstanceIdsText + ")");

    dbExecute.addSingleParameter("@InventoryEntityId", DbType.Integer, inventoryEntityId);
    dbExecute.addSingleParameter("@InventoryEntityElementId", DbType.Integer, inventoryEntityElementId);
    dbExecute.addSingleParameter("@InventoryTypeId", DbType.Integer, inventoryTypeId);

    Integer count = (Integer) _connector.executeScalar(dbExecute);

    // A null scalar counts as a mismatch instead of being unboxed.
    return (count != null && count.compareTo(productInstanceIds.size()) == 0);
  }

  // column indexes for table dbo_InventoryEntry
  private int[] createIndexTable(IDataReader reader)
  {
    // The order here is the contract with createEntity, which walks this array with an
    // incrementing index; adding a column means adding it at the same position in both.
    return new int[]{
        reader.getOrdinal("InventoryEntryId"),
        reader.getOrdinal("InventoryTypeId"),
        reader.getOrdinal("EntryEntityId"),
        reader.getOrdinal("EntryEntityElementId"),
        reader.getOrdinal("InventoryEntityId"),
        reader.getOrdinal("InventoryEntityElementId"),
        reader.getOrdinal("Quantity"),
        reader.getOrdinal("EntryDate"),
        reader.getOrdinal("SerialNumber"),
        reader.getOrdinal("ExitIsReserved"),
        reader.getOrdinal("ProductInstanceId")
    };
  }

  /**
   * Reads one row in the createIndexTable order. The first six columns are read with non-null
   * getters. Quantity, date, serial, reservation flag and product instance use the N getters,
   * which the repository uses for columns that may be null.
   */
  private InventoryEntry createEntity(IDataReader reader, int[] indexTable)
      throws Exception
  {
    // Advanced after every read, so moving a line here shifts every later column.
    int columnId = 0;

    Integer inventoryEntryId = reader.getInt32(indexTable[columnId++]);
    Integer inventoryTypeId = reader.getInt32(indexTable[columnId++]);
    Integer entryEntityId = reader.getInt32(indexTable[columnId++]);
    Integer entryEntityElementId = reader.getInt32(indexTable[columnId++]);
    Integer inventoryEntityId = reader.getInt32(indexTable[columnId++]);
    Integer inventoryEntityElementId = reader.getInt32(indexTable[columnId++]);
    BigDecimal quantity = reader.getNReal(indexTable[columnId++]);
    Date entryDate = reader.getNDateTime(indexTable[columnId++]);
    String serialNumber = reader.getNString(indexTable[columnId++]);
    Boolean exitIsReserved = reader.getNBoolean(indexTable[columnId++]);
    Integer productInstanceId = reader.getNInt32(indexTable[columnId++]);

    InventoryEntry inventoryEntry = new InventoryEntry();

    inventoryEntry.setInventoryEntryId(inventoryEntryId);
    inventoryEntry.setInventoryTypeId(inventoryTypeId);
    inventoryEntry.setEntryEntityId(entryEntityId);
    inventoryEntry.setEntryEntityElementId(entryEntityElementId);
    inventoryEntry.setInventoryEntityId(inventoryEntityId);
    inventoryEntry.setInventoryEntityElementId(inventoryEntityElementId);
    inventoryEntry.setQuantity(quantity);
    inventoryEntry.setEntryDate(entryDate);
    inventoryEntry.setSerialNumber(serialNumber);
    inventoryEntry.setExitIsReserved(exitIsReserved);
    inventoryEntry.setProductInstanceId(productInstanceId);

    return inventoryEntry;
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // The inherited helper fills parameterList and returns the final SQL for this identity.
    String query = this.bindParameters(SelectQuery, entityIdentity, parameterList);

    dbExecute.setQueryTemplate(query);
    dbExecute.setParameterList(parameterList);

    InventoryEntry inventoryEntry = null;

    IDataReader reader = _connector.executeReader(dbExecute);

    // Only the first row is read; a missing entry yields null.
    if (reader.nextResult())
    {
      int[] indexTable = createIndexTable(reader);
      inventoryEntry = createEntity(reader, indexTable);
      // Marked Unchanged so that a later save does not treat the freshly loaded entity as new or
      // modified.
      inventoryEntry.setState(EntityState.Unchanged);
      // Runs after the fields are set, because it may depend on the product id just read.
      inventoryEntry.loadProductProperties();
    }

    reader.close();

    return inventoryEntry;
  }

  /**
   * additionalElementId is ignored; the id alone identifies the entry.
   */
  @Override
  public EntityElement find(Integer id, Integer additionalElementId)
      throws Exception
  {
    EntityIdentity identity = new EntityIdentity("InventoryEntryId", id);

    return this.find(identity);
  }

  public Map<Integer, BigDecimal> findQuantityForProductInPseudoUnit(
      Document document, Integer inventoryTypeId, Integer inventoryEntityId, Integer inventoryEntityElementId)
      throws Exception
  {
    return this.findQuantityForProductInPseudoUnit(document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId, null, null);
  }

  /**
   * Builds a map from product id, or product instance id for product instance documents, to the
   * quantity. The quantity is read from the Quantity column or the LockedQuantity column depending
   * on the document's action type. SuppressLint silences Android lint's advice to use a
   * SparseArray for Integer keys.
   */
  @SuppressLint("UseSparseArrays")
  public Map<Integer, BigDecimal> findQuantityForProductInPseudoUnit(
      Document document, Integer inventoryTypeId, Integer inventoryEntityId, Integer inventoryEntityElementId,
      Integer productId, Integer productInstanceId
  )
      throws Exception
  {
    // These assignments change shared state seen by later calls on this repository. The detail
    // level and action type are not set here.
    this._inventoryTypeId = inventoryTypeId;
    this._inventoryEntityId = inventoryEntityId;
    this._inventoryEntityElementId = inventoryEntityElementId;
    this._documentId = document.getDocumentId();

    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    dbExecute.setQueryTemplate(InventoryEntryQuantitySelectQuery);

    dbExecute.addSingleParameter("@InventoryTypeId", DbType.Integer, this._inventoryTypeId);
    dbExecute.addSingleParameter("@InventoryEntityId", DbType.Integer, this._inventoryEntityId);
    dbExecute.addSingleParameter("@InventoryEntityElementId", DbType.Integer, this._inventoryEntityElementId);
    // Binding the document id lets the query leave out logs that this same document locked.
    dbExecute.addSingleParameter("@DocumentId", DbType.Integer, this._documentId);
    dbExecute.addSingleParameter("@ProductId", DbType.Integer, productId);
    dbExecute.addSingleParameter("@ProductInstanceId", DbType.Integer, productInstanceId);

    Map<Integer, BigDecimal> quantityForProduct = new HashMap<Integer, BigDecimal>();

    IDataReader reader = this._connector.executeReader(dbExecute);

    DocumentDefinition documentDefinition = document.getDocumentDefinition();
    InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();

    int productIdIdx = reader.getOrdinal("ProductId");
    int productInstanceIdIdx = reader.getOrdinal("ProductInstanceId");
    int quantityIdx;

    // DecrementState documents see the quantity that counts locked and negative logs; every other
    // action type sees the locked-only total.
    if (inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
      quantityIdx = reader.getOrdinal("Quantity");
    else
      quantityIdx = reader.getOrdinal("LockedQuantity");

    boolean isProductInstance = document.isProductInstance();

    // put replaces earlier values, so when several rows share a key the last one read decides the
    // quantity.
    while (reader.nextResult())
    {
      Integer tmpId;
      if (isProductInstance)
        tmpId = reader.getInt32(productInstanceIdIdx);
      else
        tmpId = reader.getInt32(productIdIdx);

      BigDecimal pseudoQuantity = reader.getReal(quantityIdx);

      quantityForProduct.put(tmpId, pseudoQuantity);
    }

    reader.close();

    return quantityForProduct;
  }

  /**
   * Resets the newest matching entry of each inventory line to in-stock and unreserved. A document
   * without a line list is ignored.
   */
  public void clearLogsForLines(Document document)
      throws Exception
  {
    List<? extends DocumentLine> lines = document.getDocumentLines();
    if (lines == null)
      return;

    // Stored before the loop because getExistingEntryLogId reads these fields through
    // createParamsForExisting.
    this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();
    this._documentId = document.getDocumentId();

    this._inventoryTypeId = document.getInventoryTypeId();
    this._inventoryEntityId = document.getInventoryEntityId();
    this._inventoryEntityElementId = document.getInventoryEntityElementId();

    this._inventoryDetailLevel = document.getInventoryDetailLevel();

    for (DocumentLine documentLine : lines)
    {
      Boolean outsideInventory = documentLine.isOutsideInventory();

      // A null outside-inventory flag counts as inside.
      boolean isFromInventory = outsideInventory == null || !outsideInventory;
      // Skips lines outside inventory, and lines where exactly one of "master line" and "Product
      // detail level" holds. For example, a master line at Product level is processed, while a
      // master line at ProductAndSerialNumber level is skipped.
      if (!isFromInventory || ((!(documentLine.isMasterLine() && this._inventoryDetailLevel == DocumentDetailLevel.Product) && ((documentLine.isMasterLine() || this._inventoryDetailLevel == DocumentDetailLevel.Product)))))
        continue;

      this.clearLogForLine(documentLine);
    }
  }

  /**
   * Finds the line's entry and clears ExitDate and ExitIsReserved on it.
   */
  private void clearLogForLine(DocumentLine documentLine)
      throws Exception
  {
    Integer entryId = this.getExistingEntryLogId(documentLine);

    // String.valueOf turns a null id into the text null, and "= null" matches no row in SQL, so a
    // line without an entry changes nothing.
    String entryIdText = String.valueOf(entryId);

    this._connector.executeNonQuery(CancelInventorytEntryLogsForProductAndSerialNumber + entryIdText);
  }

  /**
   * Returns null when the entry does not exist.
   */
  public Integer getInventoryType(Integer inventoryEntryId)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryEntryIdParam =
        new DbParameterSingleValue("@InventoryEntryId", DbType.Integer, inventoryEntryId);

    parameterList.add(inventoryEntryIdParam);

    dbExecute.setQueryTemplate(SelectInventoryTypeQuery);
    dbExecute.setParameterList(parameterList);

    Integer result = null;

    IDataReader reader = _connector.executeReader(dbExecute);

    if (reader.nextResult())
      result = reader.getInt32(0);

    reader.close();

    return result;
  }

  /**
   * first is EntryEntityId and second is EntryEntityElementId; null when the entry does not exist.
   */
  public Pair<Integer, Integer> getEntryEntityElementIdForEntry(Integer inventoryEntryId)
      throws Exception
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryEntryIdParam =
        new DbParameterSingleValue("@InventoryEntryId", DbType.Integer, inventoryEntryId);

    parameterList.add(inventoryEntryIdParam);

    dbExecute.setQueryTemplate(SelectEntryEntityElementIdQuery);
    dbExecute.setParameterList(parameterList);

    Pair<Integer, Integer> result = null;

    IDataReader reader = _connector.executeReader(dbExecute);
    if (reader.nextResult())
    {
      Integer entryEntityId = reader.getInt32(0);
      Integer entryEntityElementId = reader.getInt32(1);

      result = new Pair<Integer, Integer>(entryEntityId, entryEntityElementId);
    }

    reader.close();

    return result;
  }

  /**
   * Relies on the inventory fields and detail level already set by an entry point such as
   * setPropertyWithDocument. Otherwise the bound type and inventory ids are null and no row
   * matches. The returned object carries the productInstanceId argument, not a value read from the
   * view.
   */
  public ProductInventoryEntry getInventoryQuantityForProductAndBatchOrSerialNumber(Integer productId, Integer batchId, String serialNumber, Integer productInstanceId)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    // Only the identifier that fits the detail level is bound; the others become null and so stop
    // filtering.
    List<DbParameter> parameterList = this.createParams(productId, batchId, serialNumber, productInstanceId);

    dbExecute.setQueryTemplate(GetInventoryQuantityForProductAndBatchOrSerialNumberQuery);
    dbExecute.setParameterList(parameterList);

    ProductInventoryEntry result = null;

    IDataReader reader = _connector.executeReader(dbExecute);

    int quantityOrdinal = reader.getOrdinal("Quantity");
    int lockedQuantityOrdinal = reader.getOrdinal("LockedQuantity");
    int inventoryEntryIdOrdinal = reader.getOrdinal("InventoryEntryId");

    // Only the newest matching row is used; no row yields null.
    if (reader.nextResult())
    {
      BigDecimal quantity = reader.getReal(quantityOrdinal);
      BigDecimal lockedQuantity = reader.getReal(lockedQuantityOrdinal);
      Integer inventoryEntryId = reader.getNInt32(inventoryEntryIdOrdinal);

      result = new ProductInventoryEntry(inventoryEntryId, productId, productInstanceId, quantity, lockedQuantity);
    }

    reader.close();

    return result;
  }

  /**
   * Returns null when the entry does not exist or the product join does not match.
   */
  public String getProductNameAndSerialNumberForEntry(Integer inventoryEntryId)
      throws Exception
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryEntryIdParam =
        new DbParameterSingleValue("@InventoryEntryId", DbType.Integer, inventoryEntryId);

    parameterList.add(inventoryEntryIdParam);

    dbExecute.setQueryTemplate(SelectProductNameAndSerialNumberQuery);
    dbExecute.setParameterList(parameterList);

    String result = null;

    Object value = _connector.executeScalar(dbExecute);
    if (value != null)
      result = (String) value;

    return result;
  }

  /**
   * Keys are entry ids of every entry that shares the given entry's inventory type, not just the
   * given one. The value is true when a serial is known. An unknown entry id gives a null type,
   * which matches nothing and returns an empty array.
   */
  public SparseBooleanArray getSerialNumberList(Integer inventoryEntryId)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    Integer inventoryTypeId = this.getInventoryType(inventoryEntryId);

    DbParameterSingleValue inventoryTypeIdParam =
        new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, inventoryTypeId);

    parameterList.add(inventoryTypeIdParam);

    dbExecute.setQueryTemplate(SelectInventorySerialNumberQuery);
    dbExecute.setParameterList(parameterList);

    SparseBooleanArray result = new SparseBooleanArray();

    IDataReader reader = _connector.executeReader(dbExecute);
    while (reader.nextResult())
    {
      Integer invEntryId = reader.getInt32(0);
      // an entry has a serial number when either the entry or its product instance provides one
      Boolean canSerialNumber = !reader.isDBNull(1);

      result.append(invEntryId, canSerialNumber);
    }

    reader.close();

    return result;
  }

  /**
   * Parameters shared by insert and update. The inventory ids come from the fields, and the entry
   * entity is always the Product entity type.
   */
  private List<DbParameter> createParams(Integer entryId, Integer productId)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryEntryLogIdParam =
        new DbParameterSingleValue("@InventoryEntryId", DbType.Integer, entryId);

    parameterList.add(inventoryEntryLogIdParam);

    DbParameterSingleValue inventoryTypeIdParam =
        new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, _inventoryTypeId);
    parameterList.add(inventoryTypeIdParam);

    int entryEntityId = EntityType.Product.getValue();
    DbParameterSingleValue entryEntityIdParam =
        new DbParameterSingleValue("@EntryEntityId", DbType.Integer, entryEntityId);
    parameterList.add(entryEntityIdParam);

    DbParameterSingleValue entryEntityElementIdParam =
        new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer, productId);
    parameterList.add(entryEntityElementIdParam);

    DbParameterSingleValue inventoryEntityIdParam =
        new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, _inventoryEntityId);
    parameterList.add(inventoryEntityIdParam);

    DbParameterSingleValue inventoryEntityElementIdParam =
        new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, _inventoryEntityElementId);
    parameterList.add(inventoryEntityElementIdParam);

    // Bound as 1 on every insert and update; the quantity passed to updateEntry only affects
    // ExitIsReserved.
    DbParameterSingleValue quantityParam =
        new DbParameterSingleValue("@Quantity", DbType.Integer, 1);
    parameterList.add(quantityParam);

    return parameterList;
  }

  /**
   * Parameters for GetInventoryQuantityForProductAndBatchOrSerialNumberQuery. For example, at
   * ProductAndSerialNumber level with batch 5 and serial "A1", only "A1" is bound, while batch and
   * instance become null and match anything.
   */
  private List<DbParameter> createParams(Integer productId, Integer batchId, String serialNumber, Integer productInstanceId)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryTypeIdParam =
        new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, _inventoryTypeId);
    parameterList.add(inventoryTypeIdParam);

    DbParameterSingleValue entryEntityElementIdParam =
        new DbParameterSingleValue("@ProductId", DbType.Integer, productId);
    parameterList.add(entryEntityElementIdParam);

    DbParameterSingleValue inventoryEntityIdParam =
        new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, _inventoryEntityId);
    parameterList.add(inventoryEntityIdParam);

    DbParameterSingleValue inventoryEntityElementIdParam =
        new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, _inventoryEntityElementId);
    parameterList.add(inventoryEntityElementIdParam);

    Integer batchIdTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductAndBatch)
      batchIdTmp = null;
    else
      batchIdTmp = batchId;

    DbParameterSingleValue batchIdParam =
        new DbParameterSingleValue("@BatchId", DbType.Integer, batchIdTmp);
    parameterList.add(batchIdParam);

    String serialNumberTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductAndSerialNumber)
      serialNumberTmp = null;
    else
      serialNumberTmp = serialNumber;

    DbParameterSingleValue serialNumberParam =
        new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumberTmp);
    parameterList.add(serialNumberParam);

    Integer productInstanceIdTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductInstance)
      productInstanceIdTmp = null;
    else
      productInstanceIdTmp = productInstanceId;

    DbParameterSingleValue productInstanceIdParam =
        new DbParameterSingleValue("@ProductInstanceId", DbType.Integer, productInstanceIdTmp);
    parameterList.add(productInstanceIdParam);

    return parameterList;
  }

  private List<DbParameter> createParamsForInsert(Integer entryId, Integer productId, String serialNumber, Integer productInstanceId,
                                                  Date documentDate)
  {
    List<DbParameter> parameterList = this.createParams(entryId, productId);
    this.addParamsForInsert(parameterList, documentDate, serialNumber, productInstanceId);

    return parameterList;
  }

  /**
   * Update counterpart of the builder above: the common parameters plus ExitDate and
   * ExitIsReserved.
   */
  private List<DbParameter> createParamsForUpdate(Integer entryId, Integer productId, BigDecimal quantity, boolean isAvailabilityCheckDocument, Date documentDate,
                                                  boolean hasStatusAssigned, boolean setReservation)
  {
    List<DbParameter> parameterList = this.createParams(entryId, productId);
    this.addParamsForUpdate(parameterList, documentDate, quantity, isAvailabilityCheckDocument, hasStatusAssigned, setReservation);

    return parameterList;
  }

  /**
   * Adds the insert-only columns. The serial and instance are kept only at their matching detail
   * level, and ExitIsReserved is 1 for DecrementState documents and null otherwise.
   */
  private List<DbParameter> addParamsForInsert(List<DbParameter> parameterList, Date documentDate, String serialNumber,
                                               Integer productInstanceId)
  {
    DbParameterSingleValue entryDateParam =
        new DbParameterSingleValue("@EntryDate", DbType.DateTime, documentDate);
    parameterList.add(entryDateParam);

    String serialNumberTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductAndSerialNumber)
      serialNumberTmp = null;
    else
      serialNumberTmp = serialNumber;

    DbParameterSingleValue serialNumberParam =
        new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumberTmp);
    parameterList.add(serialNumberParam);

    Integer productInstanceIdTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductInstance)
      productInstanceIdTmp = null;
    else
      productInstanceIdTmp = productInstanceId;

    DbParameterSingleValue productInstanceIdParam =
        new DbParameterSingleValue("@ProductInstanceId", DbType.Integer, productInstanceIdTmp);
    parameterList.add(productInstanceIdParam);

    Integer exitIsReserved = null;

    if (this._inventoryActionType == InventoryDocumentActionType.DecrementState)
      exitIsReserved = 1;

    DbParameterSingleValue exitIsReservedParam =
        new DbParameterSingleValue("@ExitIsReserved", DbType.Integer, exitIsReserved);
    parameterList.add(exitIsReservedParam);

    return parameterList;
  }

  /**
   * ExitDate is the document date only when hasStatusAssigned; otherwise it is cleared.
   */
  private List<DbParameter> addParamsForUpdate(List<DbParameter> parameterList, Date documentDate, BigDecimal quantity,
                                               Boolean isAvailabilityCheckDocument, boolean hasStatusAssigned, boolean setReservation)
  {
    Date inventoryExitDate = null;
    if (hasStatusAssigned)
      inventoryExitDate = documentDate;

    DbParameterSingleValue exitDateParam =
        new DbParameterSingleValue("@ExitDate", DbType.DateTime, inventoryExitDate);
    parameterList.add(exitDateParam);

    Integer integer;
    // Availability check documents reserve when the line says unavailable: quantity 0 or null
    // gives 1, and quantity 1 gives 0. Other documents get 1 when a status or reservation is
    // requested. Otherwise they get 0, or null when the quantity is null.
    if (isAvailabilityCheckDocument)
    {
      integer = (quantity == null || quantity.compareTo(BigDecimal.ZERO) <= 0) ? 1 : 0;
    }
    else if (!hasStatusAssigned && !setReservation)
      integer = quantity == null ? null : 0;
    else
      integer = 1;

    DbParameterSingleValue exitIsReservedParam =
        new DbParameterSingleValue("@ExitIsReserved", DbType.Integer, integer);
    parameterList.add(exitIsReservedParam);

    return parameterList;
  }

  /**
   * Takes the next id for dbo_InventoryEntry from the table pool before the insert, so the caller
   * knows the id without reading it back.
   */
  private int getNextEntryId()
      throws Exception
  {
    TablePoolRepository tableUniqueId = new TablePoolRepository(null);
    TablePool pool = tableUniqueId.getNextUniqueId(TableName);

    int id = pool.getTableUniqueId();

    return id;
  }

  private void deleteEntry(Integer entryId)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue entryLogIdParam =
        new DbParameterSingleValue("@InventoryEntryId", DbType.Integer, entryId);
    parameterList.add(entryLogIdParam);

    dbExecute.setQueryTemplate(DeleteEntryLogQuery);
    dbExecute.setParameterList(parameterList);

    this._connector.executeNonQuery(dbExecute);
  }

  /**
   * Inserts one in-stock row and returns its new id. When a product instance id is given, that
   * instance is linked to the entry even if the detail level caused the insert to store a null
   * instance id.
   */
  private Integer insertNewEntry(Integer productId, String serialNumber, Integer productInstanceId, Date documentDate)
      throws Exception
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();

    Integer inventoryEntryId = this.getNextEntryId();

    List<DbParameter> parameterList =
        this.createParamsForInsert(inventoryEntryId, productId, serialNumber, productInstanceId, documentDate);

    dbExecute.setQueryTemplate(InsertInventoryEntryQuery);
    dbExecute.setParameterList(parameterList);

    this._connector.executeNonQuery(dbExecute);

    if (productInstanceId != null)
    {
      this.updateProductInstanceInventoryEntryId(productInstanceId, inventoryEntryId);
    }

    return inventoryEntryId;
  }

  private void updateProductInstanceInventoryEntryId(Integer productInstanceId, Integer inventoryEntryId)
      throws Exception
  {
    DbExecuteSingleQuery queryProductInstance = new DbExecuteSingleQuery();
    queryProductInstance.setQueryTemplate(UpdateProductInstanceInventoryEntryIdQuery);
    queryProductInstance.addSingleParameter("@InventoryEntryId", DbType.Integer, inventoryEntryId);
    queryProductInstance.addSingleParameter("@ProductInstanceId", DbType.Integer, productInstanceId);

    this._connector.executeNonQuery(queryProductInstance);
  }

  /**
   * Rewrites the entry and then, when the entry is given an exit status with a reservation,
   * detaches the product instance. For example, hasStatusAssigned and setReservation both true
   * with instance 9 set ExitDate, set ExitIsReserved to 1 and clear instance 9's InventoryEntryId.
   */
  private void updateEntry(Integer entryId, Integer productId, Integer productInstanceId, BigDecimal quantity,
                           boolean isAvailabilityCheckDocument, Date documentDate,
                           boolean hasStatusAssigned, boolean setReservation)
      throws Exception
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();

    List<DbParameter> parameterList =
        this.createParamsForUpdate(entryId, productId, quantity, isAvailabilityCheckDocument, documentDate, hasStatusAssigned, setReservation);

    dbExecute.setQueryTemplate(UpdateInventoryEntryQuery);
    dbExecute.setParameterList(parameterList);

    this._connector.executeNonQuery(dbExecute);

    if (hasStatusAssigned && setReservation && productInstanceId != null)
    {
      this.updateProductInstanceInventoryEntryId(productInstanceId, null);
    }
  }

  /**
   * Sets the inventory fields and detail level, but not the action type or document id, for
   * callers that only need the lookups such as
   * getInventoryQuantityForProductAndBatchOrSerialNumber.
   */
  public void setPropertyWithDocument(Document document)
      throws Exception
  {
    this._inventoryTypeId = document.getInventoryTypeId();
    this._inventoryEntityId = document.getInventoryEntityId();
    this._inventoryEntityElementId = document.getInventoryEntityElementId();
    this._inventoryDetailLevel = document.getInventoryDetailLevel();
  }

  /**
   * Returns the newest entry that matches the line's product and the identifier for the current
   * detail level, whether or not it has left stock; null when none exists.
   */
  private Integer getExistingEntryLogId(DocumentLine documentLine)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = this.createParamsForExisting(documentLine);

    dbExecute.setQueryTemplate(GetExistingInventoryEntryQuery);
    dbExecute.setParameterList(parameterList);

    Integer result = null;

    Object scalar = _connector.executeScalar(dbExecute);
    if (scalar != null)
      result = (Integer) scalar;

    return result;
  }

  /**
   * Returns the newest open entry for the item and whether ExitIsReserved is positive; null when
   * the item has no open entry. The batch is passed as null, so batches never narrow this search.
   */
  private Pair<Integer, Boolean> getExistingEntryIdAndReserved(Integer productId, String serialNumber, Integer productInstanceId)
      throws LibraryException
  {
    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = this.createParamsForExisting(productId, null, serialNumber, productInstanceId);

    dbExecute.setQueryTemplate(GetExistingInventoryEntryAndReservedQuery);
    dbExecute.setParameterList(parameterList);

    Pair<Integer, Boolean> result = null;

    IDataReader reader = _connector.executeReader(dbExecute);

    int inventoryEntryIdIdx = reader.getOrdinal("InventoryEntryId");
    int exitIsReservedIdx = reader.getOrdinal("ExitIsReserved");

    if (reader.nextResult())
    {
      Integer inventoryEntryId = reader.getNInt32(inventoryEntryIdIdx);
      // A null flag counts as not reserved.
      Integer exitIsReserved = reader.isDBNull(exitIsReservedIdx) ? 0 : reader.getInt32(exitIsReservedIdx);

      boolean exitIsReservedBoolean = exitIsReserved > 0;

      result = new Pair<Integer, Boolean>(inventoryEntryId, exitIsReservedBoolean);
    }

    reader.close();

    return result;
  }

  private List<DbParameter> createParamsForExisting(DocumentLine documentLine)
  {
    Integer productId = documentLine.getProductId();
    Integer batchId = documentLine.getBatchId();
    String serialNumber = documentLine.getSerialNumber();
    Integer productInstanceId = documentLine.getProductInstanceId();

    return this.createParamsForExisting(productId, batchId, serialNumber, productInstanceId);
  }

  private List<DbParameter> createParamsForExisting(Integer productId, Integer batchId, String serialNumber, Integer productInstanceId)
  {
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue inventoryTypeIdParam =
        new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, _inventoryTypeId);
    parameterList.add(inventoryTypeIdParam);

    int entryEntityId = EntityType.Product.getValue();
    DbParameterSingleValue entryEntityIdParam =
        new DbParameterSingleValue("@EntryEntityId", DbType.Integer, entryEntityId);
    parameterList.add(entryEntityIdParam);

    DbParameterSingleValue entryEntityElementIdParam =
        new DbParameterSingleValue("@EntryEntityElementId", DbType.Integer, productId);
    parameterList.add(entryEntityElementIdParam);

    DbParameterSingleValue inventoryEntityIdParam =
        new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, _inventoryEntityId);
    parameterList.add(inventoryEntityIdParam);

    DbParameterSingleValue inventoryEntityElementIdParam =
        new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, _inventoryEntityElementId);
    parameterList.add(inventoryEntityElementIdParam);

    Integer batchIdTmp;

    if (this._inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch)
      batchIdTmp = batchId;
    else
      batchIdTmp = null;

    DbParameterSingleValue batchIdParam =
        new DbParameterSingleValue("@BatchId", DbType.Integer, batchIdTmp);
    parameterList.add(batchIdParam);

    String serialNumberTmp;

    if (this._inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
      serialNumberTmp = serialNumber;
    else
      serialNumberTmp = null;

    DbParameterSingleValue serialNumberParam =
        new DbParameterSingleValue("@SerialNumber", DbType.Text, serialNumberTmp);
    parameterList.add(serialNumberParam);

    Integer productInstanceIdTmp;

    if (this._inventoryDetailLevel != DocumentDetailLevel.ProductInstance)
      productInstanceIdTmp = null;
    else
      productInstanceIdTmp = productInstanceId;

    DbParameterSingleValue productInstanceIdParam =
        new DbParameterSingleValue("@ProductInstanceId", DbType.Integer, productInstanceIdTmp);
    parameterList.add(productInstanceIdParam);

    return parameterList;
  }

  /**
   * Writes entry changes for each qualifying line of a document. hasStatusAssigned is passed
   * through and decides whether inserts happen and whether updates stamp an exit date.
   */
  public void storeLogsForLines(Document document, boolean hasStatusAssigned)
      throws Exception
  {

    List<? extends DocumentLine> lines = document.getDocumentLines();
    // A document without a line list writes nothing and leaves the fields unchanged.
    if (lines == null)
      return;

    // The fields must be set before the loop, because storeLogForLine and every parameter builder
    // below read them.
    this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();
    this._documentId = document.getDocumentId();

    this._inventoryTypeId = document.getInventoryTypeId();
    this._inventoryEntityId = document.getInventoryEntityId();
    this._inventoryEntityElementId = document.getInventoryEntityElementId();

    this._inventoryDetailLevel = document.getInventoryDetailLevel();

    for (DocumentLine documentLine : lines)
    {
      Boolean outsideInventory = documentLine.isOutsideInventory();

      boolean isFromInventory = (outsideInventory != null && outsideInventory) == false;

      // A line is skipped when any of three tests holds. At ProductInstance level it has neither a
      // save line nor Deleted state; or it is marked outside inventory, where null counts as
      // inside; or exactly one of "master line" and "Product level" holds. So master lines at
      // Product level, and non-master lines at other levels, pass the last test, as in clearLogsForLines.
      if ((_inventoryDetailLevel != DocumentDetailLevel.ProductInstance || documentLine.hasSaveLine()
          || (_inventoryDetailLevel == DocumentDetailLevel.ProductInstance && documentLine.getState() == EntityState.Deleted)) == false ||
          isFromInventory == false ||
          (!(documentLine.isMasterLine() && _inventoryDetailLevel == DocumentDetailLevel.Product) && (documentLine.isMasterLine() || _inventoryDetailLevel == DocumentDetailLevel.Product)))
        continue;

      this.storeLogForLine(document, documentLine, hasStatusAssigned);
    }
  }

  /**
   * Decides what to do with one line from its entry id, deleted state and the document's action
   * type. Nothing is written below the ProductAndSerialNumber and ProductInstance levels.
   */
  private void storeLogForLine(
      Document document,
      DocumentLine documentLine,
      boolean hasStatusAssigned)
      throws Exception
  {
    Integer entryId;
    // Increment documents trust the id stored on the line, and a new document cannot have one yet.
    // Other action types search for the entry and store the result on the line, even when it is
    // null.
    if (_inventoryActionType == InventoryDocumentActionType.IncrementState)
    {
      if (document.isNew())
        entryId = null;
      else
        entryId = documentLine.getInventoryEntryId();
    }
    else
    {
      entryId = this.getExistingEntryLogId(documentLine);
      documentLine.setInventoryEntryId(entryId);
    }

    // A deleted line is treated as having no quantity.
    boolean quantityNotSet = documentLine.isDeleted();

    if (this._inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        this._inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
    {
      // Only increment documents remove the row; a deleted line on other documents leaves its
      // entry untouched.
      if (quantityNotSet && entryId != null && _inventoryActionType == InventoryDocumentActionType.IncrementState)
      {
        this.deleteEntry(entryId);
      }
      else if (!quantityNotSet)

      {
        // dodanie nowego
        if (entryId == null)
        {
          // Only an increment document with an assigned status creates a row, dated with the
          // document's creation date, and the new id is kept on the line.
          if (_inventoryActionType == InventoryDocumentActionType.IncrementState && hasStatusAssigned)
          {
            Integer inventoryEntryId = this.insertNewEntry(documentLine.getProductId(), documentLine.getSerialNumber(), documentLine.getProductInstanceId(), document.getCreateDate());
            documentLine.setInventoryEntryId(inventoryEntryId);
          }
        }
        // edycja istniejącego
        else
        {
          // Only decrement documents update an existing entry; an increment document with an entry
          // writes nothing here.
          if (_inventoryActionType == InventoryDocumentActionType.DecrementState)
          {
            BigDecimal quantity = documentLine.getPseudoQuantityForInventoryAction();

            // A positive quantity reserves the entry, and with an assigned status also stamps
            // ExitDate. For example, quantity 1 with a status gives ExitIsReserved 1 and ExitDate
            // set, while quantity 0 gives ExitIsReserved 0 and no ExitDate.
            boolean setReservation = (quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0);

            this.updateEntry(entryId, documentLine.getProductId(), documentLine.getProductInstanceId(), quantity,
                false, document.getCreateDate(), hasStatusAssigned && setReservation, setReservation);

            // A zero or null quantity releases the line from its entry.
            if (documentLine.getPseudoQuantityForInventoryAction() == null || documentLine.getPseudoQuantityForInventoryAction().intValue() == 0)
              documentLine.setInventoryEntryId(null);
          }
        }
      }

    }
  }

  /**
   * Builds the row set that storeLogsForLinesForInventoryUpdate walks, by choosing a query from
   * the operating range and detail level and splicing in the line identifiers. It reads the
   * inventory fields, so they must already be set.
   */
  private IDataReader prepareReaderForInventoryUpdate(Document document)
      throws Exception
  {
    InventoryStateUpdateOperationRange operationRange = document.getInventoryStateUpdateOperatingRange();

    boolean isProductInstanceLevel = (document.getInventoryDetailLevel() == DocumentDetailLevel.ProductInstance);
    // Only the ProductsIntroduceInDocument range limits the list to lines where a value was
    // entered.
    boolean allPossibleDocumentLines = (operationRange != InventoryStateUpdateOperationRange.ProductsIntroduceInDocument);

    List<DocumentLine> documentLines = (List<DocumentLine>) document.getDocumentLines();
    StringBuilder builder = new StringBuilder();

    for (DocumentLine documentLine : documentLines)
    {
      if (documentLine.getHasEnteredValue() == false && allPossibleDocumentLines == false)
        continue;

      if (isProductInstanceLevel)
      {
        // At product instance level a line without an instance cannot be listed, and at other
        // levels a line without a serial is left out.
        Integer productInstanceId = documentLine.getProductInstanceId();
        if (productInstanceId == null)
          continue;

        // Each listed line adds one literal row. For example, product 10 with serial "A" and
        // product 11 with serial "B'x" become "select 10 as ProductId, 'A' as SerialNumber" union
        // "select 11 as ProductId, 'B''x' as SerialNumber".
        builder.append("union \n select ");
        builder.append(documentLine.getProductId());
        builder.append(" as ProductId, ");
        builder.append(productInstanceId);
        builder.append(" as ProductInstanceId \n");
      }
      else
      {
        String serialNumber = documentLine.getSerialNumber();
        if (serialNumber == null)
          continue;

        builder.append("union \n select ");
        builder.append(documentLine.getProductId());
        builder.append(" as ProductId, ");
        builder.append("'");
        // Doubling single quotes keeps a serial containing a quote inside its SQL string literal.
        builder.append(serialNumber.replace("'", "''"));
        builder.append("'");
        builder.append(" as SerialNumber \n");
      }
    }

    String productIds = null;
    // Drops the leading "union \n " so that the text begins with the first select.
    if (builder.length() > 0)
      productIds = builder.substring("union \n ".length());

    String queryText = null;

    // AllProductsInStock and ProductsAvailableOnTheDocuments also pull stock rows that the lines
    // do not name. Any other range, including ProductsIntroduceInDocument, uses only the listed
    // items.
    if (operationRange == InventoryStateUpdateOperationRange.AllProductsInStock)
    {
      if (isProductInstanceLevel)
      {
        queryText = SelectProductInstancesFromStockQuery;
      }
      else
      {
        queryText = SelectProductsFromStockQuery;
      }
    }
    else if (operationRange == InventoryStateUpdateOperationRange.ProductsAvailableOnTheDocuments)
    {
      if (isProductInstanceLevel)
      {
        queryText = SelectAvailableProductInstancesForDocumentQuery;
      }
      else
      {
        queryText = SelectAvailableProductsForDocumentQuery;
      }
    }
    else
    {
      if (isProductInstanceLevel)
      {
        queryText = SelectProductInstancesFromDocumentQuery;
      }
      else
      {
        queryText = SelectProductsFromDocumentQuery;
      }
    }

    // With no listed items a single row of nulls is used, so that the derived table is still valid
    // SQL.
    if (productIds == null)
    {
      if (isProductInstanceLevel)
        productIds = "select null as ProductId, null as ProductInstanceId";
      else
        productIds = "select null as ProductId, null as SerialNumber";
    }


    // String.replace substitutes every occurrence, which the stock and available queries need
    // because they use the placeholder twice.
    queryText = queryText.replace("#products#", productIds);

    DbExecuteSingleQuery dbExecute = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();


    DbParameterSingleValue inventoryTypeIdParam =
        new DbParameterSingleValue("@InventoryTypeId", DbType.Integer, _inventoryTypeId);
    parameterList.add(inventoryTypeIdParam);

    DbParameterSingleValue inventoryEntityIdParam =
        new DbParameterSingleValue("@InventoryEntityId", DbType.Integer, _inventoryEntityId);
    parameterList.add(inventoryEntityIdParam);

    DbParameterSingleValue inventoryEntityElementIdParam =
        new DbParameterSingleValue("@InventoryEntityElementId", DbType.Integer, _inventoryEntityElementId);
    parameterList.add(inventoryEntityElementIdParam);

    dbExecute.setQueryTemplate(queryText);
    dbExecute.setParameterList(parameterList);

    // The caller owns the reader and must close it.
    IDataReader reader = _connector.executeReader(dbExecute);

    return reader;
  }

  /**
   * Walks each stock or line row from prepareReaderForInventoryUpdate and compares the document's
   * quantity with the inventory's. storeLogForLineForInventoryUpdate then inserts, reserves or
   * releases the entry. The two flags separately allow increases and decreases to be written.
   */
  public void storeLogsForLinesForInventoryUpdate(Document document, boolean hasStatusAssignedForIncrease, boolean hasStatusAssignedForDecrease)
      throws Exception
  {
    this._inventoryActionType = document.getDocumentDefinition().getInventoryDocumentActionType();
    this._documentId = document.getDocumentId();

    this._inventoryTypeId = document.getInventoryTypeId();
    this._inventoryEntityId = document.getInventoryEntityId();
    this._inventoryEntityElementId = document.getInventoryEntityElementId();

    this._inventoryDetailLevel = document.getInventoryDetailLevel();

    DocumentDefinition definition = document.getDocumentDefinition();
    DocumentStereotype stereotype = definition.getDocumentStereotype();
    // Availability check documents work in 0/1 availability instead of quantities, both for the
    // line and for the stock.
    boolean isAvailabilityCheckDocument = false;
    if (stereotype == DocumentStereotype.AvailabilityCheckDocument)
      isAvailabilityCheckDocument = true;

    Date documentCreateDate = document.getCreateDate();

    // When the inventory state status changes, rows are written even for items with no entered
    // value or no document line.
    boolean isChangeInventoryStateStatus = document.isChangeInventoryStateStatus();

    IDataReader reader = this.prepareReaderForInventoryUpdate(document);

    // SerialNumber and ProductInstanceId are both looked up, although each query variant selects
    // only one of them.
    int productIdIdx = reader.getOrdinal("ProductId");
    int serialNumberIdx = reader.getOrdinal("SerialNumber");
    int productInstanceIdIdx = reader.getOrdinal("ProductInstanceId");
    int quantityIdx = reader.getOrdinal("Quantity");

    while (reader.nextResult())
    {
      BigDecimal linePseudoQuantity = null;
      BigDecimal inventoryPseudoQuantityTmp;

      Integer productId = reader.getInt32(productIdIdx);
      String serialNumber = reader.getNString(serialNumberIdx);
      Integer productInstanceId = reader.getNInt32(productInstanceIdIdx);
      BigDecimal inventoryPseudoQuantity = reader.getNReal(quantityIdx);

      // The batch is passed as null, so a line is matched by product and the identifier of the
      // current detail level.
      DocumentLine documentLine = document.getDocumentLine(productId, null, serialNumber, productInstanceId, _inventoryDetailLevel);

      boolean hasEnteredValue = false;
      boolean storeLog = false;

      Pair<Integer, Boolean> entry = this.getExistingEntryIdAndReserved(productId, serialNumber, productInstanceId);
      // Only open entries (no ExitDate) are found; an item that has left stock counts as having no
      // entry.
      Integer inventoryEntryId = entry != null ? entry.first : null;

      boolean hasReservation = entry != null && entry.second != null ? entry.second : false;

      if (isAvailabilityCheckDocument)
      {
        // The line owns the stock entry only when both sides carry the same entry id.
        boolean isInDocument = documentLine != null && inventoryEntryId != null && documentLine.getInventoryEntryId() != null && inventoryEntryId.equals(documentLine.getInventoryEntryId());

        // produkt w magazynie
        if (inventoryEntryId != null)
        {
          // jest w magazynie ale nie jest u nas
          if (hasReservation && !isInDocument)
            inventoryPseudoQuantityTmp = BigDecimal.ZERO;
          else
            inventoryPseudoQuantityTmp = BigDecimal.ONE;
        }
        // produktu nie ma w magazynie
        else
          inventoryPseudoQuantityTmp = BigDecimal.ZERO;
      }
      else
        inventoryPseudoQuantityTmp = inventoryPseudoQuantity;

      // wiersze dokumentu
      if (documentLine != null)
      {
        hasEnteredValue = documentLine.getHasEnteredValue();
        // An entered value, or a status change, makes the line take part; its quantity comes from
        // the availability flag or from the pseudo quantity.
        if (hasEnteredValue || isChangeInventoryStateStatus)
        {
          // ustawiono dostepnosc dla produktu
          if (isAvailabilityCheckDocument)
          {
            AvailabilityCheckDocumentLine line = (AvailabilityCheckDocumentLine) documentLine;

            Boolean availability = line.getAvailability();
            linePseudoQuantity = (availability != null && availability) ? BigDecimal.ONE : BigDecimal.ZERO;
          }
          else
            linePseudoQuantity = documentLine.getPseudoQuantityForInventoryAction();

          storeLog = true;
        }

      }
      // nie ma produktu w wierszach dokumentu
      else if (isChangeInventoryStateStatus)
      {
        // An item in stock but missing from the document takes part only on a status change, with
        // a null line quantity.
        storeLog = true;
      }

      if (storeLog)
        this.storeLogForLineForInventoryUpdate(
            isAvailabilityCheckDocument, documentCreateDate, documentLine,
            inventoryEntryId, productId, serialNumber, productInstanceId, linePseudoQuantity, inventoryPseudoQuantityTmp,
            hasEnteredValue, isChangeInventoryStateStatus, hasStatusAssignedForIncrease, hasStatusAssignedForDecrease, hasReservation);


    }

    reader.close();
  }

  /**
   * Compares the line quantity with the stock quantity and acts on the sign of the difference.
   * Only the ProductAndSerialNumber and ProductInstance levels write anything.
   */
  private void storeLogForLineForInventoryUpdate(
      boolean isAvailabilityCheckDocument,
      Date documentCreateDate,
      DocumentLine documentLine,
      Integer inventoryEntryId,
      Integer productId,
      String serialNumber,
      Integer productInstanceId,
      BigDecimal linePseudoQuantity,
      BigDecimal inventoryPseudoQuantity,
      boolean hasEnteredValue,
      boolean isChangeInventoryStateStatus,
      boolean hasStatusAssignedForIncrease,
      boolean hasStatusAssignedForDecrease,
      boolean hasReservation
  )
      throws Exception
  {
    if (this._inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        this._inventoryDetailLevel == DocumentDetailLevel.ProductInstance)
    {
      // Stores the found open entry on the line first, which also clears a stale id when none was
      // found; later branches may replace it.
      if (documentLine != null)
        documentLine.setInventoryEntryId(inventoryEntryId);

      BigDecimal inventoryQuantity = inventoryPseudoQuantity != null ? inventoryPseudoQuantity : BigDecimal.ZERO;
      // A value counts only when one was entered, so a status change without an entered value
      // compares 0 against stock.
      BigDecimal lineQuantity = hasEnteredValue && linePseudoQuantity != null ? linePseudoQuantity : BigDecimal.ZERO;

      BigDecimal quantityDifference = lineQuantity.subtract(inventoryQuantity);

      switch (quantityDifference.signum())
      {
        case -1:
          // A decrease needs permission and an existing entry. The update always requests a
          // reservation, and stamps ExitDate only on a status change.
          if (hasStatusAssignedForDecrease && inventoryEntryId != null)
          {
            this.updateEntry(inventoryEntryId, productId, productInstanceId, lineQuantity, isAvailabilityCheckDocument, documentCreateDate,
                isChangeInventoryStateStatus, true);

            // A line that drops to zero loses its entry id on a status change and keeps it
            // otherwise.
            if (documentLine != null && lineQuantity.intValue() == 0)
              documentLine.setInventoryEntryId(isChangeInventoryStateStatus ? null : inventoryEntryId);
          }
          break;

        case 1:
          // An increase creates a row when none is open. Otherwise it updates the entry without
          // exit date or reservation, which puts it back in stock.
          if (hasStatusAssignedForIncrease)
            if (inventoryEntryId == null)
            {
              Integer entryId = this.insertNewEntry(productId, serialNumber, productInstanceId, documentCreateDate);
              if (documentLine != null)
                documentLine.setInventoryEntryId(entryId);
            }
            else
              this.updateEntry(inventoryEntryId, productId, productInstanceId, lineQuantity, isAvailabilityCheckDocument, documentCreateDate, false, false);
          break;

        // to samo
        case 0:
        default:
          // Equal quantities only matter for a reserved entry when decreases are allowed. The
          // entry is updated without a reservation request, and gets an exit date on a status
          // change. For example, with no status change it gets ExitIsReserved 0 and no ExitDate.
          if (hasStatusAssignedForDecrease && hasReservation && inventoryEntryId != null)
          {
            this.updateEntry(inventoryEntryId, productId, productInstanceId, lineQuantity, isAvailabilityCheckDocument, documentCreateDate,
                isChangeInventoryStateStatus, false);
          }
      }
    }
  }
}
