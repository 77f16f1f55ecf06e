/*
 * Loads product scope type definitions from the database and maps them onto ProductScopeType
 * objects. Each read method follows the same sequence: build a DbExecuteSingleQuery from a static
 * SQL template, bind named parameters, get a connector from the DataBaseManager singleton, then
 * read rows or a scalar. find resolves an EntityIdentity through the single-row loader. Two list
 * readers serve KPI presentation and document headers. Three scalar checks answer promotion,
 * schedule and multimedia questions, and modify refuses every change. The only shared state is the
 * static query text and the translated error message, so calls need no particular order.
 */
package mobile.touch.repository.productscope;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.document.DocumentRoleType;

import neon.core.repository.GenericBaseDbEntityRepository;

/** Repozytorium dla definicji zakresu. */
public class ProductScopeTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  /** Komunikat błędu.
   * Encja definicji dokumentu nie może być zmodyfikowana.
   */
  private static final String ModificationErrorMessage =
      Dictionary.getInstance().translate("db5b22a6-33fe-49f2-be24-fd8e525425b8", "Encja definicji dokumentu nie może być zmodyfikowana", ContextType.Error);


  /** Zapytanie sprawdzające, czy zakres jest przypisany do typu akcji promocji. */
  private static final String SelectIsScopeInPromotionTypeQuery = "select 1 from dbo_SalesPromotionTypeAllowedProductScopeType sptapst where sptapst.ProductScopeTypeId = @ProductScopeTypeId and sptapst.SalesPromotionTypeId = @SalesPromotionTypeId";
  /** Zapytanie sprawdzające, czy typ zakresu jest typem grafiku. */
  private static final String SelectIsTypeScheduledQuery = "select IsScheduled from dbo_ProductScopeType where ProductScopeTypeId = @ProductScopeTypeId";

  /** Zapytanie do pobrania listy definicji zakresu KPI dla definicji komunikacji i komunikacji. */
  private static final String SelectKPIScopeTypeList = "select distinct pst.ProductScopeTypeId, pst.Name, pst.Description, pst.ProductTypeId, " +
      "pst.ProductScopePresentationModeId, pst.ProductScopePresentationSetId, pst.Priority, pst.IsScheduled, pst.NewItemsPresentationModeId, " +
      "pst.NewItemsPresentationSetId, pst.PendingRemovalPresentationModeId, pst.PendingRemovalPresentationSetId" +
      "\t, pst.PendingInclusionPresentationModeId, pst.PendingInclusionPresentationSetId," +
      "pst.ProductScopeKPIModeId from dbo_ProductScopeType pst " +
      "inner join dbo_ProductType pt on pt.ProductTypeId = pst.ProductTypeId and pt.ProductStereotypeId = 3 " +
      "left join dbo_ActionDefinitionCommunication adc on adc.CommunicationDefinitionId = @CommunicationDefinitionId and adc.EntityId = 255 and adc.EntityElementId = pst.ProductScopeTypeId " +
      "left join dbo_ActionDefinitionGoal adg on adg.EntityId = 255 and adg.EntityElementId = pst.ProductScopeTypeId " +
      "where ( adc.ActionDefinitionCommunicationId is not null  or  not exists(" +
      "select 1 " +
      "from dbo_ActionDefinitionCommunication adc2 where adc2.EntityId = 255 and adc2.EntityElementId = pst.ProductScopeTypeId) )" +
      " and \n( adg.ActionDefinitionGoalId is null  or  exists(" +
      "select 1 " +
      "from dbo_CommunicationActualGoal cag where cag.CommunicationId = @CommunicationId and adg.CommunicationGoalId = cag.CommunicationGoalId) )";

  /** Zapytanie do pobrania typu definicji zakresu produktów. */
  private static final String SelectProductScopeType = "select pst.ProductScopeTypeId, pst.Name, pst.Description, " +
      "pst.StatusWorkflowDefinitionId, pst.IsApproved, pst.ProductTypeId, pst.ProductScopePresentationModeId, pst.ProductScopePresentationSetId, " +
      "pst.Priority, pst.IsScheduled, pst.NewItemsPresentationModeId, pst.NewItemsPresentationSetId, pst.PendingRemovalPresentationModeId, " +
      "pst.PendingRemovalPresentationSetId, pst.PendingInclusionPresentationModeId, pst.PendingInclusionPresentationSetId, " +
      "pst.DefinesPricing, pst.DiscountAttributeId,pst.PricesIncludeSuppliers, pst.DefinitionLevelEntityElementId, pst.MaxDiscountAttributeId from dbo_ProductScopeType pst " +
      "where pst.ProductScopeTypeId = @ProductScopeTypeId";

  /** Zapytanie dla listy definicji zakresu. */
  private static final String SelectProductScopeTypeList = "select pst.ProductScopeTypeId, pst.Name, pst.Description, pst.StatusWorkflowDefinitionId, "
      + "pst.IsApproved, pst.ProductTypeId, pst.ProductScopePresentationModeId, pst.ProductScopePresentationSetId, pst.Priority, pst.IsScheduled, "
      + "pstdd.ProductScopeNarrowingModeId, pstdd.ProductScopeLogModeId, pstdd.ProductScopeActionId, "
      + "pstdd.ActionMandatoryRuleSetId, pstdd.VerificationRuleSetId, pstdd.HighlightNewItemsDays, "
      + "pstdd.HighlightPendingRemovalDays, pstdd.HighlightPendingInclusionDays, pst.NewItemsPresentationModeId, pst.NewItemsPresentationSetId, "
      + "pst.PendingRemovalPresentationModeId, pst.PendingRemovalPresentationSetId, "
      + "pst.PendingInclusionPresentationModeId, pst.PendingInclusionPresentationSetId, "
      + "pstdd.ProductGroupAttributeId, pst.DefinesPricing, pst.DiscountAttributeId, "
      + "pstdd.LoadPricing, pstdd.PricingPriority, pstdd.EditRestrictionAttributeId, pstdd.DocumentRoleTypeId, "
      + "pstddumDefault.ProductScopeTypeDocumentDefinitionUnitMarkerId as DefaultUnitMarkerId, "
      + "pstddumAvailable.ProductScopeTypeDocumentDefinitionUnitMarkerId as AvailabilityUnitMarkerId, "
      + "pstddumDivisibility.ProductScopeTypeDocumentDefinitionUnitMarkerId as DivisibilityUnitMarkerId, "
      + "ifnull(pst.DefinesSequence, 0) as DefinesSequence,pst.PricesIncludeSuppliers as PricesIncludeSuppliers,pst.DefinitionLevelEntityElementId, pst.MaxDiscountAttributeId "
      + "from dbo_ProductScopeType pst "
      + "inner join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = pst.ProductScopeTypeId "
      + "inner join dbo_DocumentDefinition dd on dd.DocumentDefinitionId = pstdd.DocumentDefinitionId "
      + "left join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddumDefault ON pstddumDefault.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId and pstddumDefault.UnitMarkerDefinitionId = dd.DefaultUnitMarkerDefinitionId "
      + "left join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddumAvailable ON pstddumAvailable.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId and pstddumAvailable.UnitMarkerDefinitionId = dd.AvailableUnitMarkerDefinitionId "
      + "left join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddumDivisibility ON pstddumDivisibility.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId and pstddumDivisibility.UnitMarkerDefinitionId = dd.DivisibilityUnitMarkerDefinitionId " +

      "where pstdd.DocumentDefinitionId = @DocumentDefinitionId and ifnull(@DocumentRoleTypeId, pstdd.DocumentRoleTypeId) = pstdd.DocumentRoleTypeId order by pstdd.DocumentRoleTypeId";

  /** Sprawdza czy dany typ zakresu definiuje widoczność multimediów. */
  private static final String SelectTypeDefinesMultimediaVisibilityQuery = "select ProductScopeTypeId from dbo_ProductScopeType where ProductTypeId = @ProductTypeId and DefinesMultimediaVisibility = 1";

  /** Konstruktor. */
  public ProductScopeTypeRepository(RepositoryIdentity repositoryIdentity)
      throws Exception
  {
    // The identity goes to the generic base repository; this class declares no instance fields, so
    // every read method queries the database afresh.
    super(repositoryIdentity);
  }

  /** Reads product scope type. */
  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    // The key map is expected to hold an Integer under "ProductScopeTypeId" and a DataSource under
    // "DataSource"; the casts below throw ClassCastException if other types are stored there.
    Map<String, Object> data = entityIdentity.getKeys();

    Integer productScopeTypeId = (Integer) data.get("ProductScopeTypeId");
    DataSource dataSource = (DataSource) data.get("DataSource");

    // A null id returns null without touching the database. Otherwise the single-row loader runs,
    // and it also yields null when nothing matches; for example, id 42 with no
    // dbo_ProductScopeType row gives null.
    ProductScopeType productScopeType = productScopeTypeId == null
        ? null
        : this.findProductScopeTypeById(productScopeTypeId);

    // The data source can only be attached to a loaded object, so a failed lookup skips this step.
    if (productScopeType != null)
    {
      productScopeType.setDataSource(dataSource);
    }

    // The result is typed as the base EntityElement, so callers must cast to ProductScopeType to
    // reach its fields.
    return productScopeType;
  }

  /** Odczytuje definicje zakresów do prezentacji KPI.
   *
   * @param communicationDefinitionId Identyfikator definicji typu komunikacji
   * @param communicationId           Identyfikator komunikacji
   * @return Lista definicji zakresu.
   */
  public List<ProductScopeType> findKPIScopeType(Integer communicationDefinitionId, Integer communicationId)
      throws Exception
  {
    // Gets one ProductScopeType per row returned by the KPI query; when no scope type qualifies,
    // the list comes back empty rather than null.
    List<ProductScopeType> productScopeTypes = new ArrayList<ProductScopeType>();

    DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // Parameter names must match the @ placeholders in SelectKPIScopeTypeList exactly, because the
    // template is bound by name.
    DbParameterSingleValue data = new DbParameterSingleValue("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
    parameterList.add(data);

    data = new DbParameterSingleValue("@CommunicationId", DbType.Integer, communicationId);
    parameterList.add(data);

    // The query keeps scope types whose product type has ProductStereotypeId 3 and that either
    // link to the given communication definition for EntityId 255 or link to no communication
    // definition at all. Each must also have no goal link, or at least one goal link whose goal is
    // among the communication's actual goals. The distinct collapses the duplicate rows that the
    // left joins can produce.
    executeSingleQuery.setQueryTemplate(SelectKPIScopeTypeList);

    executeSingleQuery.setParameterList(parameterList);

    // The connector comes from the process-wide DataBaseManager singleton on every call; this
    // repository holds no connection of its own.
    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    IDataReader reader = dbConnector.executeReader(executeSingleQuery);

    // Ordinals are resolved once by column name before the loop, so each row is read by position;
    // renaming a column in the SELECT list must be matched here.
    int productScopeTypeIdOrdinal = reader.getOrdinal("ProductScopeTypeId");
    int nameOrdinal = reader.getOrdinal("Name");
    int descriptionOrdinal = reader.getOrdinal("Description");
    int productTypeIdOrdinal = reader.getOrdinal("ProductTypeId");
    int productScopePresentationModeIdOrdinal = reader.getOrdinal("ProductScopePresentationModeId");
    int productScopePresentationSetIdOrdinal = reader.getOrdinal("ProductScopePresentationSetId");
    int priorityOrdinal = reader.getOrdinal("Priority");
    int isScheduledOrdinal = reader.getOrdinal("IsScheduled");
    int newItemsPresentationModeIdOrdinal = reader.getOrdinal("NewItemsPresentationModeId");
    int newItemsPresentationSetIdOrdinal = reader.getOrdinal("NewItemsPresentationSetId");
    int pendingRemovalPresentationModeIdOrdinal = reader.getOrdinal(
        "PendingRemovalPresentationModeId");
    int pendingRemovalPresentationSetIdOrdinal = reader.getOrdinal(
        "PendingRemovalPresentationSetId");
    int pendingInclusionPresentationModeIdOrdinal = reader.getOrdinal(
        "PendingInclusionPresentationModeId");
    int pendingInclusionPresentationSetIdOrdinal = reader.getOrdinal(
        "PendingInclusionPresentationSetId");
    int productScopeKPIModeIdOrdinal = reader.getOrdinal("ProductScopeKPIModeId");

    // Each nextResult call moves to the next row, and the loop ends when no row remains.
    while (reader.nextResult())
    {
      // Product scope type id.
      Integer productScopeTypeId = reader.getInt32(productScopeTypeIdOrdinal);

      // Name.
      String name = reader.getString(nameOrdinal);

      // Description.
      String description = reader.getNString(descriptionOrdinal);

      // Product Type Id.
      Integer productTypeId = reader.getInt32(productTypeIdOrdinal);

      // The main presentation mode and the priority are read with getInt32. The set ids and the
      // other three modes are read with getNInt32.
      Integer productScopePresentationModeId = reader.getInt32(productScopePresentationModeIdOrdinal);

      Integer priority = reader.getInt32(priorityOrdinal);

      // The numeric presentation mode id becomes its enum through getType; the same conversion is
      // repeated below for the new-items, pending-removal and pending-inclusion modes.
      ProductScopePresentationMode productScopePresentationMode =
          ProductScopePresentationMode.getType(productScopePresentationModeId);

      // Product Scope Presentation Set Id.
      Integer productScopePresentationSetId = reader.getNInt32(productScopePresentationSetIdOrdinal);

      // Is Scheduled.
      Boolean isScheduled = reader.getBoolean(isScheduledOrdinal);

      Integer newItemsPresentationModeId = reader.getNInt32(newItemsPresentationModeIdOrdinal);

      ProductScopePresentationMode newItemsPresentationMode =
          ProductScopePresentationMode.getType(newItemsPresentationModeId);

      Integer newItemsPresentationSetId = reader.getNInt32(newItemsPresentationSetIdOrdinal);

      Integer pendingRemovalPresentationModeId = reader.getNInt32(pendingRemovalPresentationModeIdOrdinal);

      ProductScopePresentationMode pendingRemovalPresentationMode =
          ProductScopePresentationMode.getType(pendingRemovalPresentationModeId);

      Integer pendingRemovalPresentationSetId = reader.getNInt32(pendingRemovalPresentationSetIdOrdinal);

      Integer pendingInclusionPresentationModeId = reader.getNInt32(pendingInclusionPresentationModeIdOrdinal);

      ProductScopePresentationMode pendingInclusionPresentationMode =
          ProductScopePresentationMode.getType(pendingInclusionPresentationModeId);

      Integer pendingInclusionPresentationSetId = reader.getNInt32(pendingInclusionPresentationSetIdOrdinal);
      
      // The KPI mode is stored as its raw id, not converted to an enum like the presentation
      // modes.
      Integer productScopeKPIModeId = reader.getNInt32(productScopeKPIModeIdOrdinal);

      ProductScopeType productScopeType = new ProductScopeType();

      productScopeType.setProductScopeTypeId(productScopeTypeId);
      productScopeType.setName(name);
      productScopeType.setDescription(description);
      productScopeType.setProductTypeId(productTypeId);
      productScopeType.setProductScopePresentationMode(productScopePresentationMode);
      productScopeType.setProductScopePresentationSetId(productScopePresentationSetId);
      productScopeType.setPriority(priority);
      productScopeType.setIsScheduled(isScheduled);
      productScopeType.setNewItemsPresentationMode(newItemsPresentationMode);
      productScopeType.setNewItemsPresentationSetId(newItemsPresentationSetId);
      productScopeType.setPendingRemovalPresentationMode(pendingRemovalPresentationMode);
      productScopeType.setPendingRemovalPresentationSetId(pendingRemovalPresentationSetId);
      productScopeType.setPendingInclusionPresentationMode(pendingInclusionPresentationMode);
      productScopeType.setPendingInclusionPresentationSetId(pendingInclusionPresentationSetId);
      // The KPI query selects no log mode, action, narrowing mode or document role. Every KPI
      // scope type therefore gets these four fixed values: all positions logged, no action, no
      // narrowing, and the Customer role.
      productScopeType.setProductScopeLogMode(ProductScopeLogMode.AllPositions);
      productScopeType.setProductScopeAction(ProductScopeAction.NoAction);
      productScopeType.setProductScopeNarrowingMode(ProductScopeNarrowingMode.WithoutNarrowing);
      productScopeType.setDocumentRoleTypeId(DocumentRoleType.Customer.getValue());
      productScopeType.setProductScopeKPIModeId(productScopeKPIModeId);

      productScopeTypes.add(productScopeType);
    }

    // The reader is closed only after every row has been turned into an object.
    reader.close();

    return productScopeTypes;
  }

  /** Odczytuje definicji zakresu dla danego dokumentu nagłówka.
   * 
   * @param document
   *          Dokument nagłówka.
   */
  public List<ProductScopeType> findProductScopeType(Document document)
      throws Exception
  {
    // Passing null role and null definition id makes the full overload use the document's own
    // definition id and accept every document role.
    return this.findProductScopeType(document, null, null);
  }

  /** Odczytuje definicji zakresu dla danego dokumentu nagłówka.
   * 
   * @param document
   *          Dokument nagłówka.
   * @param documentRoleType
   *          Rola dokumentu.  
   */
  public List<ProductScopeType> findProductScopeType(Document document, DocumentRoleType documentRoleType, Integer documentDefinitionId)
      throws Exception
  {
    // Rows come back ordered by DocumentRoleTypeId, and the list keeps that order.
    List<ProductScopeType> productScopeTypes = new ArrayList<ProductScopeType>();

    DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // An explicit definition id overrides the document's; for example, passing 7 queries
    // definition 7 even if the document's definition is 3. The document is dereferenced here only
    // when documentDefinitionId is null, and again for every returned row.
    DbParameterSingleValue data = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, 
                                                              documentDefinitionId == null ? document.getDocumentDefinitionId() : documentDefinitionId);
    parameterList.add(data);

    // A null role binds NULL, so ifnull(@DocumentRoleTypeId, pstdd.DocumentRoleTypeId) compares
    // the column with itself and every non-NULL role matches. Under SQL rules, a row whose role
    // column is NULL never matches, with or without a role argument.
    data = new DbParameterSingleValue("@DocumentRoleTypeId" , DbType.Integer, documentRoleType != null ? documentRoleType.getValue() : null);
    parameterList.add(data);

    // The template joins the scope type to its document definition link. Three left joins fetch
    // the unit marker rows matching the definition's default, available and divisibility marker
    // definitions; a marker id is NULL when no row matches.
    executeSingleQuery.setQueryTemplate(SelectProductScopeTypeList);

    executeSingleQuery.setParameterList(parameterList);

    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    IDataReader reader = dbConnector.executeReader(executeSingleQuery);

    // Columns are read by running position, not by name, so the reads below must follow the SELECT
    // list of SelectProductScopeTypeList one for one. A column added to the query without a
    // matching read shifts every later value.
    while (reader.nextResult())
    {
      // The index restarts at 0 on each row. Every branch below advances it by exactly one, null
      // branches included, to stay aligned with the column list.
      int index = 0;

      // Product scope type id.
      Integer productScopeTypeId = reader.getInt32(index++);

      // Name.
      String name = reader.getString(index++);

      // Description.
      String description;
      // Nullable columns use this pattern: test isDBNull at the current position, store null and
      // step past it, or else read the value and step.
      if (reader.isDBNull(index))
      {
        description = null;
        index++;
      }
      else
      {
        description = reader.getString(index++);
      }

      // Status Workflow Definition Id.
      Integer statusWorkflowDefinitionId = reader.getInt32(index++);

      // Is approved.
      Boolean isApproved = reader.getBoolean(index++);

      // Product Type Id.
      Integer productTypeId = reader.getInt32(index++);

      // At this point the index is 6, after id 0, name 1, description 2, status workflow 3,
      // approval 4 and product type 5.
      Integer productScopePresentationModeId = reader.getInt32(index++);

      ProductScopePresentationMode productScopePresentationMode =
          ProductScopePresentationMode.getType(productScopePresentationModeId);

      // Product Scope Presentation Set Id.
      Integer productScopePresentationSetId;
      if (reader.isDBNull(index))
      {
        productScopePresentationSetId = null;
        index++;
      }
      else
      {
        productScopePresentationSetId = reader.getInt32(index++);
      }

      // Priority sits at position 8, after the presentation set id at 7. Scheduling is at 9, and
      // the narrowing, log and action ids follow at 10, 11 and 12.
      Integer priority = reader.getInt32(index++);

      // Is Scheduled.
      Boolean isScheduled = reader.getBoolean(index++);

      // Product Scope Narrowing Mode Id.
      Integer productScopeNarrowingModeId = reader.getInt32(index++);

      // The narrowing, log and action ids are read with getInt32 without a null check and
      // converted through each enum's getType.
      ProductScopeNarrowingMode productScopeNarrowingMode =
          ProductScopeNarrowingMode.getType(productScopeNarrowingModeId);

      // Product Scope Log Mode Id.
      Integer productScopeLogModeId = reader.getInt32(index++);

      ProductScopeLogMode productScopeLogMode = ProductScopeLogMode.getType(productScopeLogModeId);

      // Product Scope Action Id.
      Integer productScopeActionId = reader.getInt32(index++);

      ProductScopeAction productScopeAction = ProductScopeAction.getType(productScopeActionId);

      // Action Mandatory Rule Set Id.
      Integer actionMandatoryRuleSetId;
      // The mandatory-action rule set at position 13 may be NULL; the verification rule set that
      // follows at 14 is read without a null check.
      if (reader.isDBNull(index))
      {
        actionMandatoryRuleSetId = null;
        index++;
      }
      else
      {
        actionMandatoryRuleSetId = reader.getInt32(index++);
      }

      // Verification Rule Set Id.
      Integer verificationRuleSetId = reader.getInt32(index++);

      // Highlight New Items Days.
      Integer highlightNewItemsDays;
      // Positions 15 to 17 hold the three highlight day counts; a NULL column stays null and is
      // not turned into 0.
      if (reader.isDBNull(index))
      {
        highlightNewItemsDays = null;
        index++;
      }
      else
      {
        highlightNewItemsDays = reader.getInt32(index++);
      }

      // Highlight Pending Removal Days.
      Integer highlightPendingRemovalDays;
      if (reader.isDBNull(index))
      {
        highlightPendingRemovalDays = null;
        index++;
      }
      else
      {
        highlightPendingRemovalDays = reader.getInt32(index++);
      }

      // Highlight Pending Inclusion Days.
      Integer highlightPendingInclusionDays;
      if (reader.isDBNull(index))
      {
        highlightPendingInclusionDays = null;
        index++;
      }
      else
      {
        highlightPendingInclusionDays = reader.getInt32(index++);
      }

      // Positions 18 to 23 alternate mode and set ids for new items, pending removal and pending
      // inclusion.
      Integer newItemsPresentationModeId;
      if (reader.isDBNull(index))
      {
        newItemsPresentationModeId = null;
        index++;
      }
      else
      {
        newItemsPresentationModeId = reader.getInt32(index++);
      }

      // When the mode column is NULL, null is what reaches getType here.
      ProductScopePresentationMode newItemsPresentationMode =
          ProductScopePresentationMode.getType(newItemsPresentationModeId);

      Integer newItemsPresentationSetId;
      if (reader.isDBNull(index))
      {
        newItemsPresentationSetId = null;
        index++;
      }
      else
      {
        newItemsPresentationSetId = reader.getInt32(index++);
      }

      Integer pendingRemovalPresentationModeId;
      if (reader.isDBNull(index))
      {
        pendingRemovalPresentationModeId = null;
        index++;
      }
      else
      {
        pendingRemovalPresentationModeId = reader.getInt32(index++);
      }

      ProductScopePresentationMode pendingRemovalPresentationMode =
          ProductScopePresentationMode.getType(pendingRemovalPresentationModeId);

      Integer pendingRemovalPresentationSetId;
      if (reader.isDBNull(index))
      {
        pendingRemovalPresentationSetId = null;
        index++;
      }
      else
      {
        pendingRemovalPresentationSetId = reader.getInt32(index++);
      }

      Integer pendingInclusionPresentationModeId;
      if (reader.isDBNull(index))
      {
        pendingInclusionPresentationModeId = null;
        index++;
      }
      else
      {
        pendingInclusionPresentationModeId = reader.getInt32(index++);
      }

      ProductScopePresentationMode pendingInclusionPresentationMode =
          ProductScopePresentationMode.getType(pendingInclusionPresentationModeId);

      Integer pendingInclusionPresentationSetId;
      if (reader.isDBNull(index))
      {
        pendingInclusionPresentationSetId = null;
        index++;
      }
      else
      {
        pendingInclusionPresentationSetId = reader.getInt32(index++);
      }

      // Product group attribute, pricing flag and discount attribute occupy positions 24, 25 and
      // 26. Load-pricing and pricing priority follow at 27 and 28.
      Integer productGroupAttributeId;
      if (reader.isDBNull(index))
      {
        productGroupAttributeId = null;
        index++;
      }
      else
      {
        productGroupAttributeId = reader.getInt32(index++);
      }

      Boolean definesPricing;
      if (reader.isDBNull(index))
      {
        definesPricing = null;
        index++;
      }
      else
      {
        definesPricing = reader.getBoolean(index++);
      }

      Integer discountAttributeId;
      if (reader.isDBNull(index))
      {
        discountAttributeId = null;
        index++;
      }
      else
      {
        discountAttributeId = reader.getInt32(index++);
      }

      Boolean loadPricing;
      if (reader.isDBNull(index))
      {
        loadPricing = null;
        index++;
      }
      else
      {
        loadPricing = reader.getBoolean(index++);
      }

      Integer pricingPriority;
      if (reader.isDBNull(index))
      {
        pricingPriority = null;
        index++;
      }
      else
      {
        pricingPriority = reader.getInt32(index++);
      }

      // Positions 29 to 33 are the edit-restriction attribute, the document role, and the default,
      // availability and divisibility unit marker ids. The three marker ids come from the left
      // joins.
      Integer editRestrictionAttributeId = reader.getNInt32(index++);

      // The role id is read without a null check; it is also the ORDER BY key of the query.
      Integer documentRoleTypeId = reader.getInt32(index++);

      Integer defaultUnitMarkerId = reader.getNInt32(index++);

      Integer availabilityUnitMarkerId = reader.getNInt32(index++);

      Integer divisibilityUnitMarkerId = reader.getNInt32(index++);

      // The query wraps DefinesSequence in ifnull(..., 0), so position 34 is never NULL and fits a
      // primitive boolean; it is stored as redefinesSequence.
      boolean redefinesSequence = reader.getBoolean(index++);

      // Positions 35, 36 and 37 are the last three columns: suppliers-in-prices, definition-level
      // element id and max discount attribute.
      boolean pricesIncludeSuppliers = reader.getBoolean(index++);

      Integer definitionLevelEntityElementId = reader.getNInt32(index++);

      Integer maxDiscountAttributeId = reader.getNInt32(index++);

      ProductScopeType productScopeType = new ProductScopeType();

      productScopeType.setProductScopeTypeId(productScopeTypeId);
      productScopeType.setName(name);
      productScopeType.setDescription(description);
      productScopeType.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
      productScopeType.setIsApproved(isApproved);
      productScopeType.setProductTypeId(productTypeId);
      productScopeType.setProductScopePresentationMode(productScopePresentationMode);
      productScopeType.setProductScopeNarrowingMode(productScopeNarrowingMode);
      productScopeType.setProductScopeLogMode(productScopeLogMode);
      productScopeType.setProductScopeAction(productScopeAction);
      productScopeType.setActionMandatoryRuleSetId(actionMandatoryRuleSetId);
      productScopeType.setProductScopePresentationSetId(productScopePresentationSetId);
      productScopeType.setPriority(priority);
      productScopeType.setIsScheduled(isScheduled);
      productScopeType.setVerificationRuleSetId(verificationRuleSetId);
      productScopeType.setHighlightNewItemsDays(highlightNewItemsDays);
      productScopeType.setHighlightPendingRemovalDays(highlightPendingRemovalDays);
      productScopeType.setHighlightPendingInclusionDays(highlightPendingInclusionDays);
      productScopeType.setNewItemsPresentationMode(newItemsPresentationMode);
      productScopeType.setNewItemsPresentationSetId(newItemsPresentationSetId);
      productScopeType.setPendingRemovalPresentationMode(pendingRemovalPresentationMode);
      productScopeType.setPendingRemovalPresentationSetId(pendingRemovalPresentationSetId);
      productScopeType.setPendingInclusionPresentationMode(pendingInclusionPresentationMode);
      productScopeType.setPendingInclusionPresentationSetId(pendingInclusionPresentationSetId);
      productScopeType.setProductGroupAttributeId(productGroupAttributeId);
      productScopeType.setDefinesPricing(definesPricing);
      productScopeType.setDiscountAttributeId(discountAttributeId);
      productScopeType.setLoadPricing(loadPricing);
      productScopeType.setPricingPriority(pricingPriority);
      productScopeType.setEditRestrictionAttributeId(editRestrictionAttributeId);
      productScopeType.setDocumentRoleTypeId(documentRoleTypeId);
      productScopeType.setDefaultUnitMarkerId(defaultUnitMarkerId);
      productScopeType.setAvailabilityUnitMarkerId(availabilityUnitMarkerId);
      productScopeType.setDivisibilityUnitMarkerId(divisibilityUnitMarkerId);
      productScopeType.setRedefinesSequence(redefinesSequence);
      productScopeType.setPricesIncludeSuppliers(pricesIncludeSuppliers);
      productScopeType.setDefinitionLevelEntityElementId(definitionLevelEntityElementId);
      productScopeType.setMaxDiscountAttributeId(maxDiscountAttributeId);

      // Gdy dokument blokuje log zakresu i statystyki, wyłączone jest logowanie oraz działanie.
      if (document.isBlockScopeLogAndStatistics())
      {
        // This override runs after all setters, so it replaces the action and log mode read from
        // the row. Any row ends as NoAction and NoSave when the document sets the block flag.
        productScopeType.setProductScopeAction(ProductScopeAction.NoAction);
        productScopeType.setProductScopeLogMode(ProductScopeLogMode.NoSave);
      }

      // One object is added per joined row. With no role filter, a scope type linked to the
      // definition under two roles yields two objects, in role order.
      productScopeTypes.add(productScopeType);
    }

    // The reader is closed after the loop ends.
    reader.close();

    return productScopeTypes;
  }

  /** Odczytuje definicji zakresu na podstawie identyfikatora.
   *
   * @param productScopeTypeId  Indentyfikator definicji zakresu produktów.
   */
  public ProductScopeType findProductScopeTypeById(Integer productScopeTypeId)
      throws Exception
  {
    // Stays null when no row matches the id, and find relies on that null.
    ProductScopeType result = null;

    DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue data = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
    parameterList.add(data);

    // SelectProductScopeType returns 21 columns, at positions 0 to 20.
    executeSingleQuery.setQueryTemplate(SelectProductScopeType);

    executeSingleQuery.setParameterList(parameterList);

    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    IDataReader reader = dbConnector.executeReader(executeSingleQuery);

    // Uses if rather than while: the query filters on ProductScopeTypeId and only the first row
    // returned is read.
    if (reader.nextResult())
    {
      // Starting at 1 skips column 0, ProductScopeTypeId. The id later set on the object is the
      // method argument, which the WHERE clause makes equal to that column.
      int index = 1;

      // Name.
      String name = reader.getString(index++);

      // Description.
      String description;
      if (reader.isDBNull(index)) {
        description = null;
        ++index;
      }
      else
      {
        description = reader.getString(index++);
      }

      // Status Workflow Definition Id.
      Integer statusWorkflowDefinitionId = reader.getInt32(index++);

      // Is approved.
      Boolean isApproved = reader.getBoolean(index++);

      // Product Type Id.
      Integer productTypeId = reader.getInt32(index++);

      // The presentation mode id is at position 6 here, the same as in the list query, because the
      // first columns of the two queries line up.
      Integer productScopePresentationModeId = reader.getInt32(index++);

      ProductScopePresentationMode productScopePresentationMode =
          ProductScopePresentationMode.getType(productScopePresentationModeId);

      // Product Scope Presentation Set Id.
      Integer productScopePresentationSetId;
      if (reader.isDBNull(index))
      {
        productScopePresentationSetId = null;
        ++index;
      }
      else
      {
        productScopePresentationSetId = reader.getInt32(index++);
      }

      Integer priority = reader.getInt32(index++);

      // Is Scheduled.
      Boolean isScheduled = reader.getBoolean(index++);

      // Positions 10 to 15 alternate mode and set ids for new items, pending removal and pending
      // inclusion; in the list query the same fields start at 18.
      Integer newItemsPresentationModeId;
      if (reader.isDBNull(index))
      {
        newItemsPresentationModeId = null;
        ++index;
      }
      else
      {
        newItemsPresentationModeId = reader.getInt32(index++);
      }

      ProductScopePresentationMode newItemsPresentationMode =
          ProductScopePresentationMode.getType(newItemsPresentationModeId);

      Integer newItemsPresentationSetId;
      if (reader.isDBNull(index))
      {
        newItemsPresentationSetId = null;
        ++index;
      }
      else
      {
        newItemsPresentationSetId = reader.getInt32(index++);
      }

      Integer pendingRemovalPresentationModeId;
      if (reader.isDBNull(index))
      {
        pendingRemovalPresentationModeId = null;
        ++index;
      }
      else
      {
        pendingRemovalPresentationModeId = reader.getInt32(index++);
      }

      ProductScopePresentationMode pendingRemovalPresentationMode =
          ProductScopePresentationMode.getType(pendingRemovalPresentationModeId);

      Integer pendingRemovalPresentationSetId;
      if (reader.isDBNull(index))
      {
        pendingRemovalPresentationSetId = null;
        ++index;
      }
      else
      {
        pendingRemovalPresentationSetId = reader.getInt32(index++);
      }

      Integer pendingInclusionPresentationModeId;
      if (reader.isDBNull(index))
      {
        pendingInclusionPresentationModeId = null;
        ++index;
      }
      else
      {
        pendingInclusionPresentationModeId = reader.getInt32(index++);
      }

      ProductScopePresentationMode pendingInclusionPresentationMode =
          ProductScopePresentationMode.getType(pendingInclusionPresentationModeId);

      Integer pendingInclusionPresentationSetId;
      if (reader.isDBNull(index))
      {
        pendingInclusionPresentationSetId = null;
        ++index;
      }
      else
      {
        pendingInclusionPresentationSetId = reader.getInt32(index++);
      }

      // DefinesPricing and DiscountAttributeId are not read here.
      index+=2;
      
      // After the two skipped positions 16 and 17, reading resumes at 18 with the
      // suppliers-in-prices flag. The definition-level element id and max discount attribute
      // follow at 19 and 20.
      boolean pricesIncludeSuppliers = reader.getBoolean(index++);

      Integer definitionLevelEntityElementId = reader.getNInt32(index++);

      Integer maxDiscountAttributeId = reader.getNInt32(index++);
      
      // Narrowing, log, action, role, rule sets, highlight days, pricing and unit markers are not
      // in this query, so this method sets none of them.
      ProductScopeType productScopeType = new ProductScopeType();

      productScopeType.setProductScopeTypeId(productScopeTypeId);
      productScopeType.setName(name);
      productScopeType.setDescription(description);
      productScopeType.setStatusWorkflowDefinitionId(statusWorkflowDefinitionId);
      productScopeType.setIsApproved(isApproved);
      productScopeType.setProductTypeId(productTypeId);
      productScopeType.setProductScopePresentationMode(productScopePresentationMode);
      productScopeType.setProductScopePresentationSetId(productScopePresentationSetId);
      productScopeType.setPriority(priority);
      productScopeType.setIsScheduled(isScheduled);
      productScopeType.setNewItemsPresentationMode(newItemsPresentationMode);
      productScopeType.setNewItemsPresentationSetId(newItemsPresentationSetId);
      productScopeType.setPendingRemovalPresentationMode(pendingRemovalPresentationMode);
      productScopeType.setPendingRemovalPresentationSetId(pendingRemovalPresentationSetId);
      productScopeType.setPendingInclusionPresentationMode(pendingInclusionPresentationMode);
      productScopeType.setPendingInclusionPresentationSetId(pendingInclusionPresentationSetId);
      productScopeType.setPricesIncludeSuppliers(pricesIncludeSuppliers);
      productScopeType.setDefinitionLevelEntityElementId(definitionLevelEntityElementId);
      productScopeType.setMaxDiscountAttributeId(maxDiscountAttributeId);

      result = productScopeType;
    }

    // The reader is closed whether or not a row was found.
    reader.close();

    return result;
  }

  /** Sprawdza, czy istnieje TypZakresu produktów widocznością multimediów dla danego TypuProduktu. Zwraca jego Id lub null, jeśli nie istnieje. */
  public Integer getScopeTypeDefinesMultimediaVisibilityForProductType(Integer productTypeId)
      throws Exception
  {
    // The query has no ORDER BY. When several scope types of the product type have
    // DefinesMultimediaVisibility = 1, the SQL does not fix which id comes back.
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    query.setQueryTemplate(SelectTypeDefinesMultimediaVisibilityQuery);
    // This method binds its parameter with addSingleParameter instead of building a parameter list
    // like the other readers.
    query.addSingleParameter("@ProductTypeId", DbType.Integer, productTypeId);

    IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    // The scalar is cast straight to Integer, and a null result passes through; the method's own
    // comment treats null as no such scope type.
    Integer productScopeTypeId = (Integer)connector.executeScalar(query);

    return productScopeTypeId;
  }

  /** Sprawdza czy zakres istnieje w typie promocji. */
  public boolean isScopeForPromotionType(Integer productScopeTypeId, Integer salesPromotionTypeId)
      throws Exception
  {
    // The link query selects the literal 1 only when the scope type and promotion type pair exists
    // in dbo_SalesPromotionTypeAllowedProductScopeType.
    DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue productScopeTypeIdParam = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
    parameterList.add(productScopeTypeIdParam);

    DbParameterSingleValue salesPromotionTypeIdParam = new DbParameterSingleValue("@SalesPromotionTypeId", DbType.Integer, salesPromotionTypeId);
    parameterList.add(salesPromotionTypeIdParam);

    executeSingleQuery.setQueryTemplate(SelectIsScopeInPromotionTypeQuery);
    executeSingleQuery.setParameterList(parameterList);

    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    // The false default covers the no-row case, where the scalar is null.
    boolean returnValue = false;

    Object valueObject = dbConnector.executeScalar(executeSingleQuery);

    if (valueObject != null)
    {
      // A non-null scalar is cast to Integer and compared with 1. Because the query selects the
      // literal 1, a linked pair gives true.
      if ((Integer)valueObject == 1)
      {
        returnValue = true;
      }
      else
      {
        returnValue = false;
      }
    }

    return returnValue;
  }

  /** Sprawdza czy podany typ zakresu to grafik. */
  public boolean isTypeScheduled(Integer productScopeTypeId)
      throws Exception
  {
    DbExecuteSingleQuery executeSingleQuery = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue productScopeTypeIdParam = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
    parameterList.add(productScopeTypeIdParam);

    executeSingleQuery.setQueryTemplate(SelectIsTypeScheduledQuery);
    executeSingleQuery.setParameterList(parameterList);

    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();

    // The false default covers a missing scope type row as well as a NULL IsScheduled value.
    boolean returnValue = false;

    Object valueObject = dbConnector.executeScalar(executeSingleQuery);

    if (valueObject != null)
    {
      // equals(1) autoboxes 1 to Integer, so the result is true only when the scalar is an Integer
      // equal to 1.
      returnValue = valueObject.equals(1);
    }

    return returnValue;
  }

  @Override
  public EntityElement modify(EntityElement entity)
      throws Exception
  {
    // Every edit is refused. Only an Unchanged entity passes, and it is returned as given with
    // nothing written.
    switch (entity.getState())
    {
      case Unchanged:
        return entity;
      case New:
      case Changed:
      case Deleted:
        // New, Changed and Deleted all fail with the same translated message, which is held in the
        // static field.
        throw new LibraryException(ModificationErrorMessage);
      default:
        // Any other state gets its own error text, translated at throw time rather than cached in
        // a field.
        throw new LibraryException(
            Dictionary.getInstance().translate("6a1ea40c-5768-4461-8443-62b1baf1be95", "Nieobsługiwany stan encji.", ContextType.Error));
    }
  }
}
