package mobile.touch.repository.document;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;

public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
	//region Fields

	private final static int AvailabilityCheckAvailableIconId = 1704;

	private final static int AvailabilityCheckUnknownIconId = 1724;

	/**
	 * Each predicate compares ifnull(x,1) with itself, which is never null, so it is always true.
	 * It filters no row but still references the three inventory parameters. It starts with AND,
	 * so it has to follow an existing condition.
	 */
	private final static String FakeWhere = " AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) " +
			" AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) " +
			" AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ";

	/**
	 * [\d\D] matches any character. The lazy *? stops at the first end marker, so two marked
	 * blocks match separately instead of as one span from the first begin to the last end.
	 */
	private static final String GroupProductRegEx = "(?s)\\-\\-beginGroupBy[\\d\\D]*?\\-\\-endGroupBy";

	/**
	 * Same matching rules as GroupProductRegEx.
	 */
	private static final String ProductMultiplicityRegEx = "(?s)\\-\\-beginProductMultiplicity[\\d\\D]*?\\-\\-endProductMultiplicity";

	/**
	 * Same matching rules as GroupProductRegEx.
	 */
	private static final String SalesPromotionRegEx = "(?s)\\-\\-beginSalesPromotion[\\d\\D]*?\\-\\-endSalesPromotion";

	/**
	 * The #DboInventoryQuantityVV# token is not valid SQL as it stands and has to be replaced
	 * before the text runs.
	 */
	private static final String JoinLineInventoryQuantity = "\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
			"AND iuvv.InventoryTypeId = @InventoryTypeId AND iuvv.InventoryEntityId = @InventoryEntityId AND iuvv.InventoryEntityElementId = @InventoryEntityElementId";

	/**
	 * Unlike the join above, this one does not match InventoryEntityElementId, so a product can
	 * join more inventory rows and repeat in the result.
	 */
	private static final String JoinLineInventoryQuantityOther = "\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
			"AND iuvv.InventoryTypeId = @InventoryTypeId AND iuvv.InventoryEntityId = @InventoryEntityId ";

	/**
	 * The pattern ends with "ProductScopeId = ", so a scope value has to be appended. #tableAlias#
	 * occurs three times and each occurrence needs the same replacement.
	 */
	private static final String JoinLineQueryPattern = "#joinKind# #tableName# #tableAlias# ON prd.ProductId = #tableAlias#.ProductId AND #tableAlias#.ProductScopeId = ";

	/**
	 * Multiplier and mode come from ua2 when present, otherwise from ua. A product with no
	 * inventory row is converted from 0.
	 */
	private static final String LockedInventoryQuantityColumnQueryPattern = "\nCAST( mt_quantity_from_pseudo_quantity( ifnull(iuvv.LockedQuantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";

	/**
	 * Uses ua4 with no fallback unit, unlike the InventoryQuantity columns.
	 */
	private static final String AvailabilityLockedInventoryQuantityColumnQuery = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.LockedQuantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity";

	private static final String AvailabilityInventoryQuantityColumnQuery = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity";

	/**
	 * Keeps the alias of the computed variant, so either can go in the select list without
	 * renaming the column.
	 */
	private static final String AvailabilityInventoryQuantityNULLColumnQuery = "\nNULL AS AvailabilityInventoryQuantity";

	/**
	 * Must equal the alias used in the availability column queries.
	 */
	private static final String AvailabilityInventoryQuantityColumn = "AvailabilityInventoryQuantity";

	private static final String InventoryQuantityColumnQueryPattern = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";

	/**
	 * Raw stored quantity without unit conversion, 0 when there is no inventory row.
	 */
	private static final String LockedInventoryQuantityInPseudoUnitColumnQueryPattern = "\nCAST( ifnull(iuvv.LockedQuantity,0) AS FLOAT) AS InventoryQuantityInPseudoUnit";

	private static final String InventoryQuantityInPseudoUnitColumnQueryPattern = "\nCAST( ifnull(iuvv.Quantity, 0) AS FLOAT) AS InventoryQuantityInPseudoUnit";

	/**
	 * Same alias as the computed pseudo-unit column.
	 */
	private static final String InventoryQuantityInPseudoUnitNULLColumnQuery = "\nNULL AS InventoryQuantityInPseudoUnit";

	/**
	 * Same alias as the computed InventoryQuantity columns.
	 */
	private static final String InventoryQuantityNULLColumnQuery = "\nNULL AS InventoryQuantity";

	/**
	 * A product without an inventory row counts as quantity 0 and gets 0.
	 */
	private static final String IsInStockColumnQuery = "\nCASE WHEN ifnull(iuvv.Quantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock";

	/**
	 * Reads LockedQuantity but keeps the alias IsInStock, so either variant is read the same way.
	 */
	private static final String IsInLocekdStockColumnQuery = "\nCASE WHEN ifnull(iuvv.LockedQuantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock";

	private static final String IsInStockNULLColumnQuery = "\nNULL AS IsInStock";

	private static final String InventoryQuantityIconIdColumnQuery = "\n1355 AS InventoryQuantityIconId";

	private static final String InventoryQuantityIconIdNULLColumnQuery = "\nNULL AS InventoryQuantityIconId";

	private static final String DocumentDefinitionFieldMapping = "DocumentDefinition";

	private static final int AvailabilityQuantityDefaultValueDisabled = -2931;

	private static final int AvailabilityQuantityDefaultValueLastAvailabilityCheckByCustomer = -2932;

	private static final int AvailabilityQuantityDefaultValueLastAvailabilityCheckByCustomerAndUser = -2933;

	private static final int AvailabilityQuantityDefaultValuePresenceInStockRelatedToTheDocument = -2934;

	private static final int AvailabilityDefaultValuePresent = -2927;

	private static final int AvailabilityDefaultValueAbsent = -2926;

	private static final int AvailabilityDefaultValueDisabled = -2925;

	private static final int AvailabilityDefaultValueLastAvailabilityCheckByCustomerAndUser = -2929;

	private static final int AvailabilityDefaultValueLastAvailabilityCheckByCustomer = -2928;

	private static final int AvailabilityDefaultValuePresenceInStockRelatedToTheDocument = -2930;

	private static final int ReserveAvailabilityDefaultValuePresent = -2939;

	private static final int ReserveAvailabilityDefaultValueAbsent = -2938;

	private static final int AvailabilityDefaultValueScopeAllProductsInListingOrObligatory = -3360;

	private static final int AvailabilityDefaultValueScopeAllProductsObligatory = -3359;

	private static final int AvailabilityDefaultValueScopeAllProducts = -2935;

	private static final int AvailabilityDefaultValueScopeProductsFromNarrowingScope = -2936;

	protected static final String QuantityPrecisionDataSourceMapping = "QuantityPrecision";

	protected static final String AvailabilityQuantityPrecisionDataSourceMapping = "AvailabilityQuantityPrecision";

	protected static final String PricePrecisionDataSourceMapping = "PricePrecision";

	private static final String SerialNumberDataSourceMapping = "SerialNumber";

	public static final String BackgroundColorColumnMapping = "BackgroundColor";
	private static final String FontColorColumnMapping = "FontColor";

	public static final String QuantityColumnMapping = "Quantity";

	private static final String AvailabilityCheckDocumentLineIdDataSourceMapping = "AvailabilityCheckDocumentLineId";

	private static final String BasicDocumentLineIdColumnName = "bdl.BasicDocumentLineId";
	private static final String AvailabilityCheckDocumentLineIdColumnName = "acdl.AvailabilityCheckDocumentLineId";
	private static final String BasicDocumentLineAlias = "bdl";
	private static final String AvailabilityCheckDocumentLineAlias = "acdl";
	private static final String BeforeLineJoinRegEx = "/*BeforeLineJoin*/";
	private static final String AfterLineJoinRegEx = "/*AfterLineJoin*/";
	private static final String AfterBasicLineJoinRegEx = "/*AfterBasicLineJoin*/";

	/**
	 * Must equal the alias produced by the InventoryQuantity column queries.
	 */
	private static final String InventoryQuantityColumn = "InventoryQuantity";
	/**
	 * Must equal the alias produced by the pseudo-unit column queries.
	 */
	private static final String InventoryQuantityInPseudoUnitColumn = "InventoryQuantityInPseudoUnit";

	private static final String InventoryQuantityIconIdColumn = "InventoryQuantityIconId";
	private static final String TwoStateAvailabilityCheckMapping = "TwoStateAvailabilityCheck";

	private static final String AuditedQuantityInPseudounitsDataSourceMapping = "AuditedQuantityInPseudounits";
	private static final String AuditedUnitIdMapping = "AuditedUnitId";
	public static final String DboInventoryQuantityVV =
			"select \n" +
					"ie.EntryEntityElementId as ProductId, \n" +
					"ie.InventoryTypeId, \n" +
					"ie.InventoryEntityId, \n" +
					"ie.InventoryEntityElementId, \n" +
					"ie.SerialNumber, \n" +
					"ie.BatchId, \n" +
					"ie.InventoryEntryId, \n" +
					"ie.EntryDate, \n" +
					"ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
					"ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
					"ie.ExitIsReserved as ExitIsReserved, \n" +
					"ie.ProductInstanceId as ProductInstanceId \n" +
					"from \n" +
					"dbo_InventoryEntry ie \n" +
					"join dbo_InventoryEntryLog iel on \n" +
					"\tiel.EntryEntityId = ie.EntryEntityId \n" +
					"\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
					"\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
					"\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
					"\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
					"/*LockingDocumentId*/ \n" +
					"\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)  \n" +
					"\tand ie.SerialNumber is null \n" +
					"where ifnull(iel.IsIncluded, 0) = 0 \n" +
					"and ie.ExitDate is null \n" +
					"group by ie.EntryEntityElementId, \n" +
					"ie.InventoryTypeId, \n" +
					"ie.InventoryEntityId, \n" +
					"ie.InventoryEntityElementId, \n" +
					"ie.SerialNumber, \n" +
					"ie.BatchId, \n" +
					"ie.InventoryEntryId, \n" +
					"ie.EntryDate, \n" +
					"ie.ProductInstanceId \n" +
					"union \n" +
					"select \n" +
					"ie.EntryEntityElementId as ProductId, \n" +
					"ie.InventoryTypeId, \n" +
					"ie.InventoryEntityId, \n" +
					"ie.InventoryEntityElementId, \n" +
					"ie.SerialNumber, \n" +
					"ie.BatchId, \n" +
					"ie.InventoryEntryId, \n" +
					"ie.EntryDate, \n" +
					"ifnull(ie.Quantity, 0) as Quantity, \n" +
					"ifnull(ie.Quantity, 0) as LockedQuantity, \n" +
					"ie.ExitIsReserved as ExitIsReserved, \n" +
					"ie.ProductInstanceId as ProductInstanceId \n" +
					"from \n" +
					"dbo_InventoryEntry ie \n" +
					"where \n" +
					"not exists \n" +
					"( \n" +
					"\tselect \n" +
					"\t\tiel.InventoryEntryLogId \n" +
					"\tfrom \n" +
					"\t\tdbo_InventoryEntryLog iel \n" +
					"\twhere \n" +
					"\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
					"\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
					"\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
					"\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
					"\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
					"/*LockingDocumentId*/ \n" +
					"\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
					") \n" +
					"and ifnull(ie.ExitIsReserved,0) = 0 \n" +
					"union \n" +
					"select \n" +
					"iel.EntryEntityElementId as ProductId, \n" +
					"iel.InventoryTypeId, \n" +
					"iel.InventoryEntityId, \n" +
					"iel.InventoryEntityElementId, \n" +
					"null AS SerialNumber, \n" +
					"iel.BatchId, \n" +
					"null as InventoryEntryId, \n" +
					"null as EntryDate, \n" +
					"sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
					"sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
					"null as ExitIsReserved, \n" +
					"null as ProductInstanceId \n" +
					"from \n" +
					"dbo_InventoryEntryLog iel \n" +
					"where  \n" +
					"not exists \n" +
					"( \n" +
					"\tselect \n" +
					"\t\tie.InventoryEntryId \n" +
					"\tfrom \n" +
					"\t\tdbo_InventoryEntry ie \n" +
					"\twhere  \n" +
					"\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
					"\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
					"\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
					"\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
					"\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
					"/*LockingDocumentId*/ \n" +
					"\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
					") \n" +
					"and ifnull(iel.IsIncluded, 0) = 0 \n" +
					"/*LockingDocumentId*/ \n" +
					"group by iel.EntryEntityElementId, \n" +
					"iel.InventoryTypeId, \n" +
					"iel.InventoryEntityId, \n" +
					"iel.InventoryEntityElementId, \n" +
					"iel.BatchId \n" +
					"";

	private static final String MentionIconIdColumnMapping = "MentionIconId";

	private final static int AvailabilityCheckUnavailableIconId = 1705;

	//endregion

	private int _mentionIconIdColumnIndex2;

	private String _queryStr;

	private int _productCatalogEntryIdColumnIndex;

	private int _backgroundColorColumnIndex2;

	private int _fontColorColumnIndex2;

	private int _productIdColumnIndex;

	private int _productIdColumnIndex2;

	private int _productCatalogEntryIdColumnIndex2;

	private int _levelIdColumnIndex2;

	private int _quantityPrecisionColumnIndex2;

	private int _pricePrecisionColumnIndex2;

	private int _unitIdColumnIndex2;

	private int _quantityColumnIndex;

	private int _availabilityColumnIndex;

	private int _availabilityCheckDocumentLineIdColumnIndex;

	private int _auditedAvailabilityColumnIndex;

	private int _availabilityQuantityPrecisionColumnIndex2;

	private int _availabilityUnitIdColumnIndex2;

	private int _serialNumberColumnIndex;

	private int _auditedQuantityColumnIndex;

	private int _auditedQuantityInPseudounitsColumnIndex;

	private int _auditedUnitIdColumnIndex;

	//Flaga redukcji do towarów posadajacych jakikolwiek stan
	//or ilośc inwentaryzowana większa od zera
	private boolean _isNarrowingToStateWithInventoryProductMultiplication;

	List<DynamicColumnProperties> _columns;
	private int _auditedAvailabilityCheckDocumentLineIdIndex;
	private boolean _isIndexesCreated;
	private InventoryDocumentActionType _inventoryDocumentActionType;
	private InventoryNarrowingMode _inventoryNarrowingMode;
	private static final String AvailabilityColumnMapping = "Availability";
	private int _batchIdColumnIndex;
	private static final String SupplierNameMapping ="SupplierName";
	private static final String BatchIdDataSourceMapping = "BatchId";
	private static final String ProductScopeLineTmpTableAlias = "pslt";
	private static final String ProductScopeLineTableAlias = "psl";
	/**
	 * Indexed by log mode. Index 0 gives an empty table name, and any index outside 0..2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ProductScopeLineTableByLogMode = { "", "dbo_ProductScopeLineTmp", "dbo_ProductScopeLine" } ;
	private static final String InventoryBatchIdColumnName = "iuvv.BatchId";
	private static final String InventorySerialNumberColumnName = "iuvv.SerialNumber";
	private static final String InventoryProductInstanceColumnName = "iuvv.ProductInstanceId";
	private static final String AuditedAvailabilityDataSourceMapping = "AuditedAvailability";
	private static final String AuditedAvailabilityCheckDocumentLineIdDataSourceMapping = "AuditedAvailabilityCheckDocumentLineId";
	private static final String AuditedQuantityDataSourceMapping = "AuditedQuantity";
	private static final String ProductScopeIdsColumnMapping = "ProductScopeIds";
	private static final String ProductCatalogEntryIdColumnMapping = "ProductCatalogEntryId";
	private static final String IsInIsInStockColumn = "IsInIsInStock";
	private static final String ProductScopeListEntityFieldMapping = "ProductScopeList";
	private static final String IsSetPromotionEntityFieldMapping = "IsSetPromotion";
	private static final String WasInspectedFilterColumnMapping ="WasInspectedFilter";
	private static final String LevelIdColumnMapping = "LevelId";
	private static final String InventoryTypeIdEntityFieldMapping = "InventoryTypeId";
	private static final String InventoryEntityIdEntityFieldMapping = "InventoryEntityId";
	private static final String InventoryEntityElementIdEntityFieldMapping = "InventoryEntityElementId";
	private boolean _isInventoryEnabled;
	/**
	 * Stays Unknown until a detail level is assigned.
	 */
	private DocumentDetailLevel _inventoryDetailLevel = DocumentDetailLevel.Unknown;
	private int _wasInspectedFilterColumnIndex;
	/**
	 * These entities are looked up once, when the class is loaded.
	 */
	private static final Entity AvailabilityDocumentCheckEntity = EntityType.AvailabilityCheckDocument.getEntity();
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	/**
	 * Starts with AND and uses the InventoryQuantity alias, so it only works after another
	 * condition and where that alias is already a column.
	 */
	private static final String NarrowToInventoryStateWhereClausule= "AND (WasInspected > 0 OR InventoryQuantity > 0)";
	private static final String SupplierPartyRoleIdMapping = "SupplierPartyRoleId";
	/**
	 * Resolved once when the class is loaded, so the text stays fixed for the life of the process.
	 */
	private static final String InvalidAuditedDocumentConfigurationMessage = Dictionary.getInstance().translate("5f9f1fa0-7668-4d8d-9432-951af62f2687", "Kontrolowane badanie może operować wyłącznie na poziomie szczegółowości produktu i nie może odnosić się do stanu przedstawiciela.", ContextType.Error);
	private static final Integer RepositoryIdentytyId = 164;
	/**
	 * Resolved once at class load, like the message above.
	 */
	private static final String InvalidAuditedDocumentConfigurationTitle = Dictionary.getInstance().translate("82eb5e41-8bc0-49fd-a67d-1481a5379a96", "Błędna konfiguracja badania w trybie kontroli!", ContextType.Error);

}
