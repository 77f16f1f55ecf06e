/*
 * Builds and post-processes the product rows shown inside a document. prepareQueryParameters
 * fetches the SQL template registered for the repository id and edits it purely as text. It
 * deletes marked blocks with regexes, fills the #columns#, #joins#, #where# and #orders#
 * placeholders from QueryHook fragments, and inlines the inventory subquery and the
 * distribution-history joins. It returns the text together with its bound parameters. getData runs
 * that query and rewrites the resulting DataTable in place: addressation and listing narrowing,
 * scope colours, unit precision, audited and default availability values, the two-state check,
 * edit restrictions and derived quantities. The inventory flags and _queryStr set in
 * prepareQueryParameters are read by its helpers later in the same call, and the column-index
 * fields must be filled before the row loops that read them.
 */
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
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;
import java.util.ArrayList;
import mobile.touch.service.CheckAddressationManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.Collections;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import neon.core.QueryHook;
import neon.core.repository.IRepositoryQueryProvider;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import zallatia.data.DataRowCollection;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.service.UnitCalculator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import neon.core.DynamicColumnsManager;
import zallatia.common.entity.IEntityElement;
import mobile.touch.domain.entity.DistributionHistoryFactDefinitionList;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeRepository;
import android.util.Pair;
import zallatia.common.repository.RequestContext;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import java.util.HashMap;
import java.util.Iterator;
import mobile.touch.domain.entity.appparameter.AppParameterValue;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.RepositoryFactory;
import zallatia.common.ApplicationContext;
import java.math.RoundingMode;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.survey.SurveySectionEntryRepository;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityDocumentTwoStateCheckScope;

/**
 * The repository keeps per-request results in instance fields: the query text, the inventory flags
 * and the cached column indexes. Calls on one instance therefore share that state, and a later
 * call overwrites what an earlier one stored.
 */
public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
	//region Fields

	private final static int AvailabilityCheckAvailableIconId = 1704;

	/**
	 * Matches the literal written to AuditedAvailability when the audited document has an entry
	 * for the product but no availability value in it.
	 */
	private final static int AvailabilityCheckUnknownIconId = 1724;

	/**
	 * Each comparison holds for any value: ifnull maps NULL to 1 on both sides, and a non-null
	 * value equals itself. The text therefore filters nothing but keeps the three inventory
	 * parameters referenced in the SQL. appendFakeWhere and
	 * fillInventoryNarrowingModeWhereFirstQuery build the same text inline.
	 */
	private final static String FakeWhere = " AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) " +
			" AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) " +
			" AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ";

	/**
	 * (?s) lets the match cross line breaks, and the lazy [\d\D]*? stops at the nearest end
	 * marker. With two marked blocks, each is removed separately and the SQL between them
	 * survives. prepareQueryParameters writes this same pattern as a literal.
	 */
	private static final String GroupProductRegEx = "(?s)\\-\\-beginGroupBy[\\d\\D]*?\\-\\-endGroupBy";

	/**
	 * Same lazy multi-line form. prepareQueryParameters uses the identical literal to strip the
	 * product-multiplicity blocks when multiplication is not in effect.
	 */
	private static final String ProductMultiplicityRegEx = "(?s)\\-\\-beginProductMultiplicity[\\d\\D]*?\\-\\-endProductMultiplicity";

	/**
	 * Identical to the literal that drops the sales-promotion blocks for new documents and for
	 * documents without a selected promotion.
	 */
	private static final String SalesPromotionRegEx = "(?s)\\-\\-beginSalesPromotion[\\d\\D]*?\\-\\-endSalesPromotion";

	/**
	 * The #DboInventoryQuantityVV# placeholder is replaced with the stock subquery only near the
	 * end of prepareQueryParameters. Every join that carries the placeholder must therefore be in
	 * the text before that step.
	 */
	private static final String JoinLineInventoryQuantity = "\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
			"AND iuvv.InventoryTypeId = @InventoryTypeId AND iuvv.InventoryEntityId = @InventoryEntityId AND iuvv.InventoryEntityElementId = @InventoryEntityElementId";

	/**
	 * Leaves out the InventoryEntityElementId condition. This is the form
	 * fillInventoryColumnListFirstQuery builds when stock is tracked per product instance.
	 */
	private static final String JoinLineInventoryQuantityOther = "\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
			"AND iuvv.InventoryTypeId = @InventoryTypeId AND iuvv.InventoryEntityId = @InventoryEntityId ";

	/**
	 * The pattern ends in 'ProductScopeId = ' with nothing after it, so whoever fills it must
	 * append the scope id. appendJoinClause builds the same shape from its own key names.
	 */
	private static final String JoinLineQueryPattern = "#joinKind# #tableName# #tableAlias# ON prd.ProductId = #tableAlias#.ProductId AND #tableAlias#.ProductScopeId = ";

	/**
	 * mt_quantity_from_pseudo_quantity converts a stored pseudo quantity into the displayed unit.
	 * ifnull prefers the ua2 multiplier and mode over ua, and the FLOAT cast keeps the column
	 * numeric. This variant reads LockedQuantity, which is used for every action type except
	 * DecrementState.
	 */
	private static final String LockedInventoryQuantityColumnQueryPattern = "\nCAST( mt_quantity_from_pseudo_quantity( ifnull(iuvv.LockedQuantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";

	/**
	 * Converts with the ua4 unit assignment rather than the ua/ua2 pair.
	 * fillInventoryColumnListFirstQuery adds the AvailabilityInventoryQuantity column only when
	 * isDocument is true.
	 */
	private static final String AvailabilityLockedInventoryQuantityColumnQuery = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.LockedQuantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity";

	/**
	 * DecrementState counterpart of the availability stock column; it reads iuvv.Quantity instead
	 * of LockedQuantity.
	 */
	private static final String AvailabilityInventoryQuantityColumnQuery = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity";

	private static final String AvailabilityInventoryQuantityNULLColumnQuery = "\nNULL AS AvailabilityInventoryQuantity";

	private static final String AvailabilityInventoryQuantityColumn = "AvailabilityInventoryQuantity";

	/**
	 * DecrementState variant of the converted stock column, reading iuvv.Quantity with the same
	 * ua2-over-ua unit preference.
	 */
	private static final String InventoryQuantityColumnQueryPattern = "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";

	/**
	 * Raw stock in pseudo units, without unit conversion. The -2930 and -2934 default modes read
	 * InventoryQuantityInPseudoUnit from the result rows.
	 */
	private static final String LockedInventoryQuantityInPseudoUnitColumnQueryPattern = "\nCAST( ifnull(iuvv.LockedQuantity,0) AS FLOAT) AS InventoryQuantityInPseudoUnit";

	private static final String InventoryQuantityInPseudoUnitColumnQueryPattern = "\nCAST( ifnull(iuvv.Quantity, 0) AS FLOAT) AS InventoryQuantityInPseudoUnit";

	/**
	 * The NULL variants keep every inventory column present when inventory is off, so both query
	 * branches expose the same column names.
	 */
	private static final String InventoryQuantityInPseudoUnitNULLColumnQuery = "\nNULL AS InventoryQuantityInPseudoUnit";

	private static final String InventoryQuantityNULLColumnQuery = "\nNULL AS InventoryQuantity";

	/**
	 * IsInStock is 1 only for a strictly positive quantity. A product without a stock row gets 0
	 * through ifnull and so reads 0. The map key used for these fragments is IsInIsInStock, while
	 * the SQL alias is IsInStock.
	 */
	private static final String IsInStockColumnQuery = "\nCASE WHEN ifnull(iuvv.Quantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock";

	private static final String IsInLocekdStockColumnQuery = "\nCASE WHEN ifnull(iuvv.LockedQuantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock";

	private static final String IsInStockNULLColumnQuery = "\nNULL AS IsInStock";

	/**
	 * Every row gets the same literal icon id when inventory is enabled; the NULL variant replaces
	 * it when inventory is off.
	 */
	private static final String InventoryQuantityIconIdColumnQuery = "\n1355 AS InventoryQuantityIconId";

	private static final String InventoryQuantityIconIdNULLColumnQuery = "\nNULL AS InventoryQuantityIconId";

	/**
	 * Field name under which the document definition is read from the entity data for the
	 * BasicDocument, Document and AvailabilityCheckDocument entities.
	 */
	private static final String DocumentDefinitionFieldMapping = "DocumentDefinition";

	/**
	 * Values of app parameter 29, the default mode for availability quantity. -2931 switches the
	 * default off. -2932 and -2933 read the last availability-check document, with -2933 limiting
	 * the lookup to the current user. -2934 copies the stock quantity. They are compared as
	 * literals in setupDefaultValuesForAvailabilityCheckDocument and
	 * setupAvaialbilityQuantityDefaultValueForRow.
	 */
	private static final int AvailabilityQuantityDefaultValueDisabled = -2931;

	private static final int AvailabilityQuantityDefaultValueLastAvailabilityCheckByCustomer = -2932;

	private static final int AvailabilityQuantityDefaultValueLastAvailabilityCheckByCustomerAndUser = -2933;

	private static final int AvailabilityQuantityDefaultValuePresenceInStockRelatedToTheDocument = -2934;

	/**
	 * Values of app parameter 28, the default mode for availability. -2927 fills available and
	 * -2926 unavailable, while -2925 switches defaults off. -2928 and -2929 take the value from
	 * the last availability-check document, with -2929 limited to the current user's documents.
	 * -2930 derives availability from positive stock.
	 */
	private static final int AvailabilityDefaultValuePresent = -2927;

	private static final int AvailabilityDefaultValueAbsent = -2926;

	private static final int AvailabilityDefaultValueDisabled = -2925;

	private static final int AvailabilityDefaultValueLastAvailabilityCheckByCustomerAndUser = -2929;

	private static final int AvailabilityDefaultValueLastAvailabilityCheckByCustomer = -2928;

	private static final int AvailabilityDefaultValuePresenceInStockRelatedToTheDocument = -2930;

	/**
	 * Values of app parameter 33, consulted only when the main availability mode produced no
	 * value: -2939 fills available and -2938 unavailable.
	 */
	private static final int ReserveAvailabilityDefaultValuePresent = -2939;

	private static final int ReserveAvailabilityDefaultValueAbsent = -2938;

	/**
	 * Values of app parameter 30, the default scope. -3360 accepts listing rows and, among the
	 * others, obligatory ones; -3359 accepts only obligatory rows. -2935 accepts all rows and is
	 * also used when the parameter is unset. -2936 accepts listing rows unless some scope is
	 * OnlyProductsFromTheScope, in which case every row passes.
	 */
	private static final int AvailabilityDefaultValueScopeAllProductsInListingOrObligatory = -3360;

	private static final int AvailabilityDefaultValueScopeAllProductsObligatory = -3359;

	private static final int AvailabilityDefaultValueScopeAllProducts = -2935;

	private static final int AvailabilityDefaultValueScopeProductsFromNarrowingScope = -2936;

	/**
	 * Column names of the precision placeholders added by createHookForQuantityPrecision.
	 * setupQuantityPrecision fills these columns, and calculateQuantity reads them when rounding a
	 * default quantity.
	 */
	protected static final String QuantityPrecisionDataSourceMapping = "QuantityPrecision";

	protected static final String AvailabilityQuantityPrecisionDataSourceMapping = "AvailabilityQuantityPrecision";

	protected static final String PricePrecisionDataSourceMapping = "PricePrecision";

	private static final String SerialNumberDataSourceMapping = "SerialNumber";

	/**
	 * Public so callers outside the class can find the colour column. applyProductScopeStyle
	 * writes it through _backgroundColorColumnIndex2.
	 */
	public static final String BackgroundColorColumnMapping = "BackgroundColor";
	private static final String FontColorColumnMapping = "FontColor";

	public static final String QuantityColumnMapping = "Quantity";

	/**
	 * Name of the availability-check line id column; setupColumnIndexes looks it up to build the
	 * detail key for DocumentAndProduct defaults.
	 */
	private static final String AvailabilityCheckDocumentLineIdDataSourceMapping = "AvailabilityCheckDocumentLineId";

	private static final String BasicDocumentLineIdColumnName = "bdl.BasicDocumentLineId";
	private static final String AvailabilityCheckDocumentLineIdColumnName = "acdl.AvailabilityCheckDocumentLineId";
	private static final String BasicDocumentLineAlias = "bdl";
	private static final String AvailabilityCheckDocumentLineAlias = "acdl";
	/**
	 * These are SQL comment markers in the template, matched literally by String.replace. After
	 * inserting text, prepareQueryParameters sometimes writes a marker back so that a later step
	 * can insert at the same spot again.
	 */
	private static final String BeforeLineJoinRegEx = "/*BeforeLineJoin*/";
	private static final String AfterLineJoinRegEx = "/*AfterLineJoin*/";
	private static final String AfterBasicLineJoinRegEx = "/*AfterBasicLineJoin*/";

	/**
	 * Names of the inventory columns. The default-value helpers read InventoryQuantityInPseudoUnit
	 * by name from result rows, and the narrowing where text filters on InventoryQuantity.
	 */
	private static final String InventoryQuantityColumn = "InventoryQuantity";
	private static final String InventoryQuantityInPseudoUnitColumn = "InventoryQuantityInPseudoUnit";

	private static final String InventoryQuantityIconIdColumn = "InventoryQuantityIconId";
	/**
	 * TwoStateAvailabilityCheck is the column setupTwoStateCheck writes with 1 or 0 for each row.
	 */
	private static final String TwoStateAvailabilityCheckMapping = "TwoStateAvailabilityCheck";

	/**
	 * Audited value columns added empty by createHookForAuditingAvailabilityCheckDocument and
	 * filled per row from the audited document.
	 */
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

	/**
	 * Matches the literal written to AuditedAvailability when the audited document records the
	 * product as unavailable.
	 */
	private final static int AvailabilityCheckUnavailableIconId = 1705;

	//endregion
	private int _mentionIconIdColumnIndex2;

    /**
     * Zapytanie bazodanowe.
     */
	private String _queryStr;

	/**
	 * Positions of columns in the current result table. Fields without the suffix 2 are set by
	 * setupColumnIndexes on each call, with -1 for a missing column. The suffixed ones are set by
	 * createIndexesForDataTable only once per instance, so later tables must keep the same column
	 * order.
	 */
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

	/**
	 * Dynamic column definitions of the current column layout. They are loaded at the start of
	 * every prepareQueryParameters call by prepareEntityDataForDistributionHistoryFact.
	 */
	List<DynamicColumnProperties> _columns;
	/**
	 * Receives the audited line id collected for the row's catalog entry when the audited document
	 * is read.
	 */
	private int _auditedAvailabilityCheckDocumentLineIdIndex;
	/**
	 * Guards createIndexesForDataTable; once set to true, nothing in this class sets it back.
	 */
	private boolean _isIndexesCreated;
    /** Typ akcji dokumentu magazynowego. */
	private InventoryDocumentActionType _inventoryDocumentActionType;
	/**
	 * Assigned only when inventory is enabled. The narrowing checks compare it only with
	 * NarrowToState and NarrowToStateWithAdding.
	 */
	private InventoryNarrowingMode _inventoryNarrowingMode;
	private static final String AvailabilityColumnMapping = "Availability";
	private int _batchIdColumnIndex;
	private static final String SupplierNameMapping ="SupplierName";
	private static final String BatchIdDataSourceMapping = "BatchId";
	private static final String ProductScopeLineTmpTableAlias = "pslt";
	private static final String ProductScopeLineTableAlias = "psl";
	/**
	 * Indexed directly by the ProductScopeLogMode value in appendJoinClause. Index 1 is the
	 * temporary line table and index 2 the permanent one. Index 0 yields an empty table name, and
	 * any value above 2 throws ArrayIndexOutOfBoundsException.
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
	/**
	 * True only when InventoryTypeId, InventoryEntityId and InventoryEntityElementId are all
	 * present in the document data. It switches the inventory columns between real expressions and
	 * NULLs.
	 */
	private boolean _isInventoryEnabled;
	/**
	 * Starts as Unknown and is read from the document only when inventory is enabled. The
	 * narrowing flag and setupNarrowingToState branch on it.
	 */
	private DocumentDetailLevel _inventoryDetailLevel = DocumentDetailLevel.Unknown;
	private int _wasInspectedFilterColumnIndex;
	/**
	 * getDocument and getDocumentDefinition probe these entities in the order BasicDocument,
	 * Document, AvailabilityCheckDocument and take the first that has a value.
	 */
	private static final Entity AvailabilityDocumentCheckEntity = EntityType.AvailabilityCheckDocument.getEntity();
	private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	/**
	 * Same text that fillInventoryNarrowingModeWhereFirstQuery appends: it keeps rows that were
	 * inspected or have positive stock.
	 */
	private static final String NarrowToInventoryStateWhereClausule= "AND (WasInspected > 0 OR InventoryQuantity > 0)";
	private static final String SupplierPartyRoleIdMapping = "SupplierPartyRoleId";
	/**
	 * Title and message of the LibraryException raised when an audited check is configured at a
	 * level finer than product, or against the current user's own stock.
	 */
	private static final String InvalidAuditedDocumentConfigurationMessage = Dictionary.getInstance().translate("5f9f1fa0-7668-4d8d-9432-951af62f2687", "Kontrolowane badanie może operować wyłącznie na poziomie szczegółowości produktu i nie może odnosić się do stanu przedstawiciela.", ContextType.Error);
	/**
	 * isDocument is true only when the repository identity id equals this value. In that case the
	 * query and the helpers work with basic-document lines (bdl) next to availability-check lines
	 * (acdl).
	 */
	private static final Integer RepositoryIdentytyId = 164;
	private static final String InvalidAuditedDocumentConfigurationTitle = Dictionary.getInstance().translate("82eb5e41-8bc0-49fd-a67d-1481a5379a96", "Błędna konfiguracja badania w trybie kontroli!", ContextType.Error);

	/**
	 * Creates the repository.
	 * 
	 * @param identity
	 *            Object Identity.
	 */
	public DocumentProductListRepository(RepositoryIdentity identity)
	{
		super(identity);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo,
			EntityData entityData) throws Exception
	{
		// Delegates with null sort and filter managers, so no sorting or filtering is applied.
		return this.getData(clientRequestInfo, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo,
			EntityData entityData, SortManager sortManager,
			FilterManager filterManager) throws Exception
	{
		// Builds the SQL text and its bound parameters. This call also refreshes _columns and the
		// inventory fields for this request before any post-processing reads them.
		DbExecuteSingleQuery query = this.prepareQueryParameters(
				getIdentity(),
				clientRequestInfo,
				entityData,
				sortManager,
				filterManager);

		if (query == null)
		{
			// Raised when no query object came back; the message is a localized dictionary entry.
			throw new LibraryException(
					Dictionary.getInstance()
							.translate("35010af1-ac92-4915-bb51-67f0b0fbefe7",
									"Nie powiodło się tworzenie zapytania.",
									ContextType.Error));
		}

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();

		// The same connector is handed to findDefaultUnitWhereUnavailable below, so both work on
		// one connection.
		DataTable dataTable = dbConnector.executeDataTable(query);

		Data data = new Data(dataTable);

		// Null when the entity data holds no element of any of the three document entities. In
		// that case only addressation narrowing and scope styling run.
		Document document = this.getDocument(entityData);

		// With no document, the client party role id is passed as null.
		CheckAddressationManager.narrowDataTableToProductInAddressation(document == null
				? null
				: document.getClientPartyRoleId(),
				data.getData(),
				this.getIdentity());
		
		// Scope colours and icons are skipped when the BasicDocument data marks the document as a
		// set promotion, that is IsSetPromotion equal to 1.
		if (!this.isSetPromotionParamValue(entityData))
		{
			this.applyProductScopeStyle(entityData, data);
		}
		
		if (document != null)
		{	
			this.findDefaultUnitWhereUnavailable(document, data.getData(), dbConnector);
			
			// Listing narrowing applies only when the document is not a set promotion.
			boolean isNotSetPromotion = true;
			
			// Only a BasicDocument can be a set promotion here; every other document kind keeps
			// listing narrowing.
			if(document instanceof BasicDocument)
			{
				if(document.getIsSetPromotion() == 0)
				{
					isNotSetPromotion = true;
				}
				else
				{
					isNotSetPromotion = false;
				}
			}
			
			List<DataRow> productsOutsideScope;
			
			if(isNotSetPromotion)
			{
				// Rows outside the listing are returned rather than deleted. This lets the
				// default-value step still reach them; they are removed only after the two-state
				// check.
				productsOutsideScope = this.narrowDataTableToProductInListing(document, data.getData());
			}
			else
			{
				// A set promotion keeps every row, so nothing is collected for removal.
				productsOutsideScope = new ArrayList<DataRow>();
			}
			
			this.narrowDataTableToProductWithBudget(document, data.getData());
			// Precision must be filled before the defaults, because calculateQuantity reads
			// QuantityPrecision or AvailabilityQuantityPrecision when it rounds a default
			// quantity.
			this.setupQuantityPrecision(document, data.getData());

			// For audited documents the audited columns are filled first. When
			// isControlEmployerVisibilityAnswerInAuditVisit is true, the audited step already
			// fills defaults for new documents from the audited document, so the general defaults
			// are skipped.
			if (document.getAuditedDocumentId() != null)
			{
				this.setupAuditedValuesForAvailabilityCheckDocument(entityData, document, data.getData());
				
				if(!document.isControlEmployerVisibilityAnswerInAuditVisit())
				{
					this.setupDefaultValuesForAvailabilityCheckDocument(entityData, document, data.getData(), productsOutsideScope);
				}
			}
			else
			{
				this.setupDefaultValuesForAvailabilityCheckDocument(entityData, document, data.getData(), productsOutsideScope);
			}
			
			// Only basic and availability-check documents get the two-state column; other document
			// kinds leave it as queried.
			if(document instanceof BasicDocument || document instanceof AvailabilityCheckDocument){
				this.setupTwoStateCheck(entityData, document, data.getData());
			}
			
			if (!productsOutsideScope.isEmpty())
			{
				// Out-of-scope rows leave the table only now, after every default for them has
				// been recorded on the document through addProductWithDefaultValue.
				data.getData().getRows().removeAll(productsOutsideScope);
			}
			
			// Edit restrictions are evaluated on the final row set, after out-of-scope rows are
			// gone.
			this.evaluateEditRestrictionAttribute(document, data.getData());
			
			// Derived documents get quantities copied from their own lines last. These values
			// overwrite any default quantity set above for the same rows.
			if(document.getIsNewDerivedDocument())
			{
				this.fillNewDerivedDocumentQuantity(document, data.getData());
			}
		}

		return data;
	}

    
    public DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity,
            ClientRequestInfo requestInfo, EntityData entityData, SortManager sort, FilterManager filter)
            throws Exception
    {
    	// Must run first. It adds the DistributionHistoryFactDefinitionList element that
    	// createQueryForDistirbutionHistoryFact reads with get(0) near the end of this method, and
    	// it loads _columns for the current layout.
    	prepareEntityDataForDistributionHistoryFact(entityData, requestInfo);
        if (repositoryIdentity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                    "To\u017csamo\u015b\u0107 repozytorium jest wymagana.", ContextType.Error));
        }
        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        IRepositoryQueryProvider repositoryQueryProvider = repositoryQueryInfo.getRepositoryQueryProvider();
        // The template is looked up by repository id, so the same class serves different templates
        // depending on its identity.
        RepositoryQuery repositoryQuery = repositoryQueryProvider.getQueryInfo(repositoryIdentity.getId());
        if (repositoryQuery == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                    "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }
        // From here on the method edits only the _queryStr copy; the finished text is written back
        // into the query object just before returning.
        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        this._queryStr = query.getQueryTemplate();
        boolean isNewDocument = false;
		Document document = this.getDocument(entityData);
		if (document != null)
		{
			isNewDocument = document.isNew();
		}
        // Inventory is on only when all three inventory ids are present. The detail level is then
        // read from the document, so a document must be present whenever those ids are.
        this._isInventoryEnabled = this.isSetInventoryParamValue(entityData);
        if (this._isInventoryEnabled)
        {
        	this._inventoryDetailLevel = document.getInventoryDetailLevel();
        	this._inventoryNarrowingMode = this.getInventoryNarrowMode(entityData);
        }
        this._inventoryDocumentActionType = this.getInventoryDocumentActionType(entityData);
        // Worked example: inventory on, NarrowToState and ProductAndBatch give true. The same
        // settings with the Product level give false, as does any other narrowing mode.
        this._isNarrowingToStateWithInventoryProductMultiplication = this._isInventoryEnabled && 
        		(this._inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || this._inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding) && 
        		(this._inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch ||
        		 this._inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        		 this._inventoryDetailLevel == DocumentDetailLevel.ProductInstance);        
        // False only for a new document without the narrowing flag. This is the same test as
        // readDetailRows in appendInventoryAndProductMultiplicityInfo.
        boolean isProductMultiplicationEnabled = (!isNewDocument || this._isNarrowingToStateWithInventoryProductMultiplication);
        boolean isSalesPromotionRealized = this.isSalesPromotionRealized(entityData);
        boolean isMultiplicationEnable = false;
        DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
        if (documentDefinition != null)
        {
        	isMultiplicationEnable = documentDefinition.allowProductMultiplication();
        }
        
		// The definition is dereferenced here without a check, so a document definition must be
		// present in the entity data.
		DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
		boolean isRepositoryForBasicDocument = isDocument();
        
        // The multiplicity blocks stay only if all three hold: detail rows are allowed, the
        // definition allows multiplication, and the level is not ProductInstance. ProductInstance
        // gets its own pi joins further down.
        if (!isProductMultiplicationEnabled || !isMultiplicationEnable || documentDetailLevel == DocumentDetailLevel.ProductInstance)
        {
            this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginProductMultiplicity[\\d\\D]*?\\-\\-endProductMultiplicity","");
        }
        // Sales-promotion blocks stay only for an existing document whose promotion is selected;
        // for a new document they are always removed.
        if (!isSalesPromotionRealized || isNewDocument)
        {
            this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginSalesPromotion[\\d\\D]*?\\-\\-endSalesPromotion","");
        }
        
        List<ProductScope> productScopeCollection = this.findProductScopeList(entityData);
        
        SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        
        Integer sourceSalesPromotionId = null;
        
        // The document is required from here on. Its promotion definition id, which may be null,
        // feeds the product-set subquery.
        SalesPromotionDefinition salesPromotionDefinition = document.getSalesPromotionDefinition();
        
        if (salesPromotionDefinition != null)
        {
        	sourceSalesPromotionId = salesPromotionDefinition.getSalesPromotionDefinitionId();
        }
        
		String productSetEntryQuery = 
				salesPromotionRepository.prepareProductSetQuery(sourceSalesPromotionId);
        
        // String.replace substitutes every occurrence literally, so the template may use
        // #ProductSetEntry# more than once.
        this._queryStr = this._queryStr.replace("#ProductSetEntry#", productSetEntryQuery);
        
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        
		// Collections.singletonList accepts a null element, so a missing promotion id yields a
		// one-element list holding null.
		List<Integer> sourceSalesPromotionIdList = Collections.singletonList(sourceSalesPromotionId);

        String productScopeEntryReplace = productScopeRepository.preapreProductScopeEntryQuery(document, sourceSalesPromotionIdList);
        
        this._queryStr = this._queryStr.replace("#ProductScopeEntry#", productScopeEntryReplace);

        // These three builders collect SELECT columns, JOIN text and ORDER BY items from every
        // hook. appendInventoryAndProductMultiplicityInfo copies the first two for the second
        // query before adding inventory parts.
        StringBuilder columnsBuider = new StringBuilder("");
        StringBuilder joinsBuider = new StringBuilder("");
        StringBuilder orderBuilder = new StringBuilder("");
        // Scope type ids that have a dynamic column in the current layout;
        // createHookForProductScope builds one extra CASE column for each listed type.
        List<Integer> productScopeTypeIdInColumnLayout = this.getProductScopeTypeIdInColumnLayout(requestInfo, repositoryQuery);
        // Scopes are evaluated only when a scope list exists and the document is not a set
        // promotion. Otherwise the hook still supplies the pso, ua6 and ua6_a joins, with
        // IsObligatory, IsListing and IsCompliantBase set to the constant 0.
        QueryHook productScopeQueryHook = this.createHookForProductScope(
                document,
                productScopeCollection,
                (productScopeCollection != null && !this.isSetPromotionParamValue(entityData)),
                productScopeTypeIdInColumnLayout
		);
        if (productScopeQueryHook != null)
        {
            columnsBuider.append(productScopeQueryHook.getColumnsWithAliases());
            joinsBuider.append(productScopeQueryHook.getJoinClause());
            orderBuilder.append(productScopeQueryHook.getOrderByClause());
        }
        else
        {
            // Each derived table yields a single row of NULLs, so the template's references to ua6
            // and ua6_a resolve without matching any unit.
            joinsBuider.append(" left outer join (\n");
                joinsBuider.append(" select \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerId, \n");
                joinsBuider.append(" null as UnitMarkerDefinitionId, \n");
                joinsBuider.append(" null as ProductScopeObjectId, \n");
                joinsBuider.append(" null as ProductId, \n");
                joinsBuider.append(" null as UnitId \n");
            joinsBuider.append(" ) ua6 \n");
            joinsBuider.append(" left outer join (\n");
                joinsBuider.append(" select \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerId, \n");
                joinsBuider.append(" null as UnitMarkerDefinitionId, \n");
                joinsBuider.append(" null as ProductScopeObjectId, \n");
                joinsBuider.append(" null as ProductId, \n");
                joinsBuider.append(" null as UnitId \n");
            joinsBuider.append(" ) ua6_a \n");
        }
        
        // Only the first scope in the category list is used. Its line entity element id selects
        // the attribute whose values fill ProductScopeCategoryId.
        if (document.hasAnyScopeWithCategory())
        {
            List<ProductScope> scopesWithCategory = document.getProductScopeWithCategoryList();
            QueryHook scopeCategoryHook = this.createHookForProductScopeWithCategory(scopesWithCategory);
            columnsBuider.append(scopeCategoryHook.getColumnsWithAliases());
            joinsBuider.append(scopeCategoryHook.getJoinClause());
        }
        
		// Precision columns start as NULL, except PricePrecision, which is fixed at 2;
		// setupQuantityPrecision fills them after execution.
		QueryHook unitPrecisionQueryHook = this.createHookForQuantityPrecision();
		if (unitPrecisionQueryHook != null)
		{
			columnsBuider.append(unitPrecisionQueryHook.getColumnsWithAliases());
			joinsBuider.append(unitPrecisionQueryHook.getJoinClause());
		}
        
        // Audited columns are added as empty placeholders only for audited documents.
        // setupAuditedAvailabilityCheckDoucmentColumns writes their values after execution.
        if (document.getAuditedDocumentId() != null)
        {
            QueryHook auditingDocumentQueryHook = this.createHookForAuditingAvailabilityCheckDocument();
            if (auditingDocumentQueryHook != null)
            {
                columnsBuider.append(auditingDocumentQueryHook.getColumnsWithAliases());
            }
        }

		// For a document linked to a consumer promotion, an inner join narrows the rows to
		// promoted products plus the products already on the document's lines.
		if (document.getLinkedEntityId() != null && 
			document.getLinkedEntityId().intValue() == EntityType.ConsumerPromotion.getValue())
		{
			String objectCategoryForConsumerPromotionTypeJoin = 
					createJoinForObjectCategoryForConsumerPromotionType(document);
			if (objectCategoryForConsumerPromotionTypeJoin != null)
			{
				joinsBuider.append(objectCategoryForConsumerPromotionTypeJoin);
			}
		}
				
		// Supplier columns are added as placeholders with no join.
		QueryHook supplierQueryHook = this.createHookForSupplier();
		if (supplierQueryHook != null)
		{
			columnsBuider.append(supplierQueryHook.getColumnsWithAliases());
		}

		// The budget hook may contribute columns and a join. narrowDataTableToProductWithBudget
		// later narrows the rows in getData.
		QueryHook budgetValueQueryHook = this.createHookForBudgetValue(document);
		if (budgetValueQueryHook != null)
		{
			columnsBuider.append(budgetValueQueryHook.getColumnsWithAliases());
			joinsBuider.append(budgetValueQueryHook.getJoinClause());
		}
		
		// The master hook is always built. The slave hook is built only for documents without a
		// realized promotion that may read detail rows; when it is null, the second query gets no
		// multiplication columns.
		QueryHook masterProductMultiplicationHook =
			this.createHookForProductMultiplication(
				isMultiplicationEnable,
				documentDetailLevel,
				isSalesPromotionRealized,
				true,
				isRepositoryForBasicDocument);
		
		QueryHook slaveProductMultiplicationHook = null;
		if (!isSalesPromotionRealized && isProductMultiplicationEnabled)
		{
			slaveProductMultiplicationHook =
				this.createHookForProductMultiplication(
					isMultiplicationEnable,
					documentDetailLevel,
					isSalesPromotionRealized,
					false,
					isRepositoryForBasicDocument);
		}
		
        // The document's own available-product definition may put a where fragment at its marker
        // in the template and add a join.
        QueryHook documentAvailableProductDefinitionQueryHook = document.createHookForDocumentAvailableProductDefinition();
        if (documentAvailableProductDefinitionQueryHook != null)
        {
            this._queryStr = this._queryStr.replace("/*#whereDocAvailableDefinition#*/", 
                    documentAvailableProductDefinitionQueryHook.getWhereClause()
			);
            
            joinsBuider.append(documentAvailableProductDefinitionQueryHook.getJoinClause());
        }

        // Dynamic layout columns and joins are applied equally to both queries inside
        // appendInventoryAndProductMultiplicityInfo.
        QueryHook dynamicQueryHook = createDynamicQueryHook(requestInfo, repositoryQuery, document);
        
        // Fills the #columns#, #joins# and #where# placeholders, the first set with one query
        // variant and the second set with the other, and returns the new text.
        this._queryStr = this.appendInventoryAndProductMultiplicityInfo(
                entityData,
                this._queryStr,
                columnsBuider,
                joinsBuider,
                isSalesPromotionRealized,
                isNewDocument,
                isMultiplicationEnable,
                masterProductMultiplicationHook,
                slaveProductMultiplicationHook,
                isRepositoryForBasicDocument, 
                dynamicQueryHook, 
                documentDetailLevel
		);
		
        // At the serial-number and instance levels, that CASE recognises a unit by Multiplier = 1
        // rather than by IsBaseUnit = 1.
        if (isMultiplicationEnable && 
        	(documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        	 documentDetailLevel == DocumentDetailLevel.ProductInstance))
        {
        	this._queryStr = this._queryStr.replace("then ua.IsBaseUnit = 1 else", "then ua.Multiplier = 1 else");
        }
        
    	// replaceFirst treats 'SELECT' as a case-sensitive pattern and changes only the first
    	// match, so only the leading SELECT becomes SELECT DISTINCT.
    	this._queryStr = this._queryStr.replaceFirst("SELECT", "SELECT DISTINCT");
    	
        // The instance level drops the grouping blocks so that each product instance forms its own
        // row, and it joins dbo_ProductInstance as pi.
        if (documentDetailLevel == DocumentDetailLevel.ProductInstance)
        {
        	this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginGroupBy[\\d\\D]*?\\-\\-endGroupBy", "");
        	
        	if (isRepositoryForBasicDocument)
        	{
	        	// The marker is written back after the pi join. The narrowing branch below can
	        	// then replace it again with the stock join, which must come after pi.
	        	this._queryStr = this._queryStr.replace(
						"/*SerialNumberInventoryForNarrowingToState*/", 
						"\nleft outer join dbo_ProductInstance pi on pi.ProductId = prd.ProductId\n" + 
						"/*SerialNumberInventoryForNarrowingToState*/");
	        	// A line's own serial number wins; rows without a line show the instance's serial
	        	// number.
	        	this._queryStr = this._queryStr.replace(
						"bdl.SerialNumber as SerialNumber", 
						"ifnull(bdl.SerialNumber,pi.SerialNumber) as SerialNumber");
	        	// Ties a basic-document line to its instance, so one line matches one pi row.
	        	this._queryStr = this._queryStr.replace(
						"/*AfterBasicLineJoin*/", 
						" and bdl.ProductInstanceId = pi.ProductInstanceId "); 
        	}
        	else
        	{
	        	this._queryStr = this._queryStr.replace(
						"/*BeforeLineJoin*/", 
						"\nleft outer join dbo_ProductInstance pi on pi.ProductId = prd.ProductId");
	        	this._queryStr = this._queryStr.replace(
						"acdl.SerialNumber as SerialNumber", 
						"ifnull(acdl.SerialNumber, pi.SerialNumber) as SerialNumber");
	        	// The AfterLineJoin marker is kept so that later steps can add more conditions to
	        	// the same line join.
	        	this._queryStr = this._queryStr.replace(
						"/*AfterLineJoin*/", 
						" and acdl.ProductInstanceId = pi.ProductInstanceId /*AfterLineJoin*/ ");
        	}
        	
        	// With inventory narrowing, stock rows are matched to the exact instance and inventory
        	// entry through pi.
        	if (this._isNarrowingToStateWithInventoryProductMultiplication)
        	{
        		StringBuilder joinBuilder = new StringBuilder("");
				joinBuilder.append(
					"\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
					"AND iuvv.InventoryTypeId = @InventoryTypeId " +
					"AND iuvv.InventoryEntityId = @InventoryEntityId " +
					"AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
				
	        	joinBuilder.append(" AND iuvv.ProductInstanceId = pi.ProductInstanceId AND iuvv.InventoryEntryId = pi.InventoryEntryId ");
	        	
	        	this._queryStr = this._queryStr.replace("/*SerialNumberInventoryForNarrowingToState*/", joinBuilder.toString());
	    	}
	    	
	    	// Orders by catalog sequence and then by serial number. The fragment ends with a
	    	// comma, as does the PsoSequence fragment from the scope hook.
	    	orderBuilder.append(" prdce.Sequence, pi.SerialNumber, ");
        }
			
		// Batch and serial-number levels with narrowing add stock rows as detail rows. The
		// grouping, the batch and serial columns, and the empty-row condition are rewritten to
		// fall back to iuvv values.
		if (this._isNarrowingToStateWithInventoryProductMultiplication && 
				documentDetailLevel != DocumentDetailLevel.ProductInstance)
		{
			StringBuilder joinBuilder = new StringBuilder("");
			joinBuilder.append(
				"\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
				"AND iuvv.InventoryTypeId = @InventoryTypeId " +
				"AND iuvv.InventoryEntityId = @InventoryEntityId " +
				"AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
			
			if (isRepositoryForBasicDocument)
			{
	        	// The lazy regex replaces everything from the first GROUP BY to the first
	        	// ProductCatalogEntryId. The new grouping keys on the catalog entry plus each
	        	// line's serial number, batch and inventory entry.
	        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "GROUP BY\n" + 
								"\tprdce.ProductCatalogEntryId,\n" +
								"\tbdl.SerialNumber,\n" + 
								"\tbdl.BatchId,\n" + 
								"\tbdl.InventoryEntryId");
	        	this._queryStr = this._queryStr.replaceFirst("bdl.BatchId as BatchId", 
											 				 "IFNULL(bdl.BatchId, iuvv.BatchId) as BatchId");
	        	this._queryStr = this._queryStr.replaceFirst("bdl.SerialNumber as SerialNumber", 
											 				 "IFNULL(bdl.SerialNumber, iuvv.SerialNumber) as SerialNumber");
	        	// A row without availability, check quantity or basic quantity now also needs
	        	// positive stock to be listed.
	        	this._queryStr = this._queryStr.replaceFirst("(acdl.Availability is null AND acdl.Quantity is null AND bdl.Quantity is null)", 
												  			  "(acdl.Availability is null AND acdl.Quantity is null AND bdl.Quantity is null AND iuvv.Quantity > 0)");
	        	
	        	// A line already tied to an inventory entry matches only that entry's stock row; a
	        	// line without an entry matches any.
	        	joinBuilder.append(" AND (bdl.InventoryEntryId is null or iuvv.InventoryEntryId = bdl.InventoryEntryId )");
	        	
				// Stock rows must come from a real entry that is not reserved for exit. This
				// excludes the log-only union part, whose InventoryEntryId is null.
				joinBuilder.append(" and ((iuvv.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)");
				joinBuilder.append(" ) ");
				
				this._queryStr = this._queryStr.replace("/*NarrowByInventory*/", joinBuilder.toString());
			}
			else
			{
	        	// The availability-check variant groups by catalog entry only.
	        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "GROUP BY\n\tprdce.ProductCatalogEntryId");
	        	this._queryStr = this._queryStr.replaceFirst("acdl.BatchId as BatchId", 
											 				 "IFNULL(acdl.BatchId, iuvv.BatchId) as BatchId");
	        	this._queryStr = this._queryStr.replaceFirst("acdl.SerialNumber as SerialNumber", 
											 				 "IFNULL(acdl.SerialNumber, iuvv.SerialNumber) as SerialNumber");
	        	this._queryStr = this._queryStr.replaceFirst("(acdl.Availability is null AND acdl.Quantity is null)", 
												  			"(acdl.Availability is null AND acdl.Quantity is null AND iuvv.Quantity > 0)");
	        	
	        	// Ties check lines to stock rows. The entry test holds when the stock row has no
	        	// entry id or has the line's entry id, and the line must have one. The
	        	// serial-number and batch tests also pass when the line has no value.
	        	this._queryStr = this._queryStr.replace("/*AfterLineJoin*/", 
        				" and (ifnull(iuvv.InventoryEntryId, acdl.InventoryEntryId) = acdl.InventoryEntryId ) " +
        				"and (acdl.SerialNumber is null or (ifnull(iuvv.SerialNumber, acdl.SerialNumber) = acdl.SerialNumber)) " +
        				"and (acdl.BatchId is null or (ifnull(iuvv.BatchId, acdl.BatchId) = acdl.BatchId )) ");
				
				this._queryStr = this._queryStr.replace("/*NarrowByInventory2*/", joinBuilder.toString());
			}
    	}
		else if (isSalesPromotionRealized)
        {
        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "");
		}

        // zapytanie sumujace ilosci ruchow
		String s = 
		documentDetailLevel == DocumentDetailLevel.ProductInstance && 
		this._inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ?
        ("select \n" +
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
        "iel.BatchId \n")
        .replace("and ifnull(ie.ExitIsReserved,0) = 0", "") :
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
        "iel.BatchId \n";
		
		// s holds the same three-part stock union as DboInventoryQuantityVV, with one change: for
		// ProductInstance documents that decrease stock, the not-reserved filter of the second
		// part is removed. Reserved entries are then listed, and the DecrementState condition
		// added in appendInventoryAndProductMultiplicityInfo decides on ExitIsReserved instead.
		// replace fills every placeholder, including those the helpers inserted.
		this._queryStr = this._queryStr.replace("#DboInventoryQuantityVV#", s);
		// The document id is read from the Document entity's data collection, not from the
		// document object.
		Integer documentId = (Integer)entityData.getEntityValueFromDataCollection("Id", DocumentEntity);
		if (documentId != null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("\tand iel.LockingDocumentId != ");
			builder.append(documentId);
			
			// Worked example: a document id of 57 turns every marker into a tab followed by 'and
			// iel.LockingDocumentId != 57', so log rows locked by this document are left out of
			// the sums. With no id, the markers remain plain SQL comments.
			this._queryStr = this._queryStr.replace("/*LockingDocumentId*/", builder.toString());
		}
            
    	// At batch level the slave multiplication hook brings its own dbo_Batch join aliased ba.
    	// The template's first ba join on bdl and its first ba join on acdl are therefore removed,
    	// so the alias appears once.
    	if (documentDetailLevel == DocumentDetailLevel.ProductAndBatch && 
			slaveProductMultiplicationHook != null)
		{
			this._queryStr = this._queryStr.replaceFirst("left outer join dbo_Batch ba on ba.BatchId = bdl.BatchId", "");
			this._queryStr = this._queryStr.replaceFirst("left outer join dbo_Batch ba on ba.BatchId = acdl.BatchId", "");
		}

		// Fact columns and joins are inlined at their placeholders, and _queryStr is reassigned
		// from the method's return value.
		this._queryStr = this.createQueryForDistirbutionHistoryFact(entityData);
		
		// Collection parameters of the registered query are applied to the text before the
		// single-value parameter list is built from the same entity data.
		this._queryStr = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, entityData, this._queryStr);
		
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(repositoryQuery, entityData);

		Entity documentEntity = EntityType.Document.getEntity();

		Integer creatorPartySummaryId = 
			(Integer)entityData.getEntityValueFromDataCollection("ClientPartySummaryId", documentEntity);
		if (creatorPartySummaryId != null)
		{
			// @partyRoleId, used by the distribution-history joins, is replaced by the literal
			// client party summary id, but only when that id is known.
			this._queryStr = this._queryStr.replace("@partyRoleId", String.valueOf(creatorPartySummaryId.intValue()));
		}
		
		// #orders# becomes the collected order fragments, or an empty string when no hook added
		// any.
		this._queryStr = this._queryStr.replace("#orders#", orderBuilder.toString());

		query.setQueryTemplate(this._queryStr);
		
		query.addParameterListWithValue(businessParameters);
        
		return query;
	}

    /**
     * Extends a line-existence test with ' OR <stock column> is not null', so stock-only rows
     * count as detail rows; the column depends on the inventory detail level. The narrowing flag
     * is true only for the batch, serial-number and instance levels, so the default branch does
     * not run while the flag is set.
     */
    protected void setupNarrowingToState(StringBuilder columnBuilder) {
        if (_isNarrowingToStateWithInventoryProductMultiplication) {
            columnBuilder.append(" OR ");

            switch (_inventoryDetailLevel) {
                case ProductAndBatch:
                    columnBuilder.append("iuvv.BatchId");
                    break;

                case ProductAndSerialNumber:
                    columnBuilder.append("iuvv.SerialNumber");
                    break;

                case ProductInstance:
                    columnBuilder.append("iuvv.ProductInstanceId");
                    break;

                default:
                    break;
            }

            columnBuilder.append(" is not null");
        }
    }

    // Tautological conditions keep the inventory parameters referenced in the query
    private String appendFakeWhere() {
        String result = "";

        // The tautology is returned only when inventory is off. When it is on, the iuvv joins
        // built in this class reference the same three parameters.
        if (!_isInventoryEnabled) {
            result = " AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) "
                    + " AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) "
                    + " AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ";
        }

        return result;
    }

    private String appendInventoryAndProductMultiplicityInfo(EntityData entityData, String queryStr, StringBuilder columnsBuilder,
                                                             StringBuilder joinsBuilder, boolean isSalesPromotionRealized, boolean isNewDocument, boolean isMultiplicationEnable,
                                                             QueryHook masterProductMultiplicationHook, QueryHook slaveProductMultiplicationHook, boolean isRepositoryForBasicDocument,
                                                             QueryHook dynamicQueryHook, DocumentDetailLevel documentDetailLevel) {
        // Two column maps. The first gets the real inventory expressions when inventory is on; the
        // second gets only NULLs. Which map goes to which query depends on the narrowing flag
        // below.
        LinkedHashMap<String, String> columnListFirstQuery = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> columnListSecondQuery = new LinkedHashMap<String, String>();

        StringBuilder columnsBuiderSecondQuery = new StringBuilder(columnsBuilder.toString());
        StringBuilder joinsBuilderSecondQuery = new StringBuilder(joinsBuilder.toString());

        // Detail rows are read for existing documents, and for new ones too under the narrowing
        // flag. For example, a new document without narrowing gives false.
        boolean readDetailRows = !(isNewDocument && !_isNarrowingToStateWithInventoryProductMultiplication);
        // inventoryForAll gives both queries the real stock join, columns and where text. It holds
        // only with multiplication allowed, detail rows read and no narrowing flag.
        boolean inventoryForAll = (isMultiplicationEnable && readDetailRows && !_isNarrowingToStateWithInventoryProductMultiplication);

        // Returns the iuvv join, or an empty string when inventory is off or the narrowing flag is
        // set. In the flagged case prepareQueryParameters inserts the join at its own markers.
        String joinClausule = fillInventoryColumnListFirstQuery(columnListFirstQuery, isRepositoryForBasicDocument, documentDetailLevel);
        String joinClausuleSecond = inventoryForAll ? joinClausule : fillInventoryColumnListSecondQuery(columnListSecondQuery);
        // The tautology is added exactly when there is no join, so the inventory parameters stay
        // referenced.
        String inventoryNarrowingWhereMasterQuery = fillInventoryNarrowingModeWhereFirstQuery(entityData, (joinClausule.isEmpty()), true);
        String inventoryNarrowingWhereSlaveQuery = inventoryForAll ? fillInventoryNarrowingModeWhereFirstQuery(entityData,
                (joinClausule.isEmpty()), true) : appendFakeWhere();

        // Example: multiplication allowed without narrowing selects the real inventory columns;
        // every other combination selects the NULL columns of the second map.
        LinkedHashMap<String, String> columnList = isMultiplicationEnable && !_isNarrowingToStateWithInventoryProductMultiplication ? columnListFirstQuery
                : columnListSecondQuery;

        // Under the narrowing flag the roles swap. The master query gets the NULL columns with the
        // slave where text, and the slave query gets the real inventory columns with the narrowing
        // where text.
        QueryHook inventoryQueryHookMasterQuery = _isNarrowingToStateWithInventoryProductMultiplication ? new QueryHook(joinClausule,
                inventoryNarrowingWhereSlaveQuery, columnList) : new QueryHook(joinClausule, inventoryNarrowingWhereMasterQuery,
                columnListFirstQuery);
        QueryHook inventoryQueryHookSlaveQuery = _isNarrowingToStateWithInventoryProductMultiplication ? new QueryHook(joinClausule,
                inventoryNarrowingWhereMasterQuery, columnListFirstQuery) : new QueryHook(joinClausuleSecond, inventoryNarrowingWhereSlaveQuery,
                columnList);

        StringBuilder whereBuilderMasterQuery = new StringBuilder(inventoryQueryHookMasterQuery.getWhereClause());
        StringBuilder whereBuilderSlaveQuery = new StringBuilder(inventoryQueryHookSlaveQuery.getWhereClause());

        String masterColumns = inventoryQueryHookMasterQuery.getColumns();

        // Turns the basic quantity into a SUM when the document acts on stock kept per product,
        // detail rows are read, and the document's own detail level is finer than product.
        if (_inventoryDocumentActionType != InventoryDocumentActionType.NoAction && _inventoryDetailLevel == DocumentDetailLevel.Product
                && readDetailRows && documentDetailLevel != DocumentDetailLevel.Product) {
            masterColumns = masterColumns.replace("ifnull(bdl.Quantity,0)", "SUM(ifnull(bdl.Quantity,0))");
        }

        columnsBuilder.append(masterColumns);
        joinsBuilder.append(inventoryQueryHookMasterQuery.getJoinClause());

        // The second query starts from a copy of the shared hook parts; from here on each query
        // collects its own inventory and multiplication fragments.
        columnsBuiderSecondQuery.append(inventoryQueryHookSlaveQuery.getColumns());
        joinsBuilderSecondQuery.append(inventoryQueryHookSlaveQuery.getJoinClause());

        // The multiplication where fragment is appended after the inventory where text of the same
        // query.
        if (masterProductMultiplicationHook != null) {
            columnsBuilder.append(masterProductMultiplicationHook.getColumnsWithAliases());
            joinsBuilder.append(masterProductMultiplicationHook.getJoinClause());
            whereBuilderMasterQuery.append(masterProductMultiplicationHook.getWhereClause());

            // For instance rows the extra condition keeps rows that have a document line. When
            // stock increases, or there is no action type, it also keeps instances with no
            // inventory entry yet. When stock decreases, it also keeps instances in stock that are
            // not reserved for exit.
            if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
                if (isRepositoryForBasicDocument) {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderMasterQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderMasterQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                } else {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderMasterQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderMasterQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                }
            }
        }

        // The slave query receives the same instance-level conditions as the master.
        if (slaveProductMultiplicationHook != null) {
            columnsBuiderSecondQuery.append(slaveProductMultiplicationHook.getColumnsWithAliases());
            joinsBuilderSecondQuery.append(slaveProductMultiplicationHook.getJoinClause());
            whereBuilderSlaveQuery.append(slaveProductMultiplicationHook.getWhereClause());

            if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
                if (isRepositoryForBasicDocument) {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderSlaveQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderSlaveQuery
                                .append(" and (bdl.BasicDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                } else {
                    if (_inventoryDocumentActionType == InventoryDocumentActionType.IncrementState
                            || _inventoryDocumentActionType == null) {
                        whereBuilderSlaveQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.ProductInstanceId and pi.InventoryEntryId is null)) ");
                    } else if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                        whereBuilderSlaveQuery
                                .append(" and (acdl.AvailabilityCheckDocumentLineId or (pi.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)) ");
                    }
                }
            }
        } else if (isSalesPromotionRealized && !isNewDocument) {
            columnsBuiderSecondQuery
                    .append(",\nNULL as LevelId,\nNULL as ParentId,\nprdce.ProductCatalogEntryId as RowId,\nNULL as BatchNumber,\nnull as HideActionButton");
        }

        // The master reads its unit factors from ua and the second query from ua2.
        columnsBuilder.append(", ua.Multiplier as Multiplier, ua.UnitMultiplicationModeId as UnitMultiplicationModeId ");
        columnsBuiderSecondQuery.append(", ua2.Multiplier as Multiplier, ua2.UnitMultiplicationModeId as UnitMultiplicationModeId ");

        // Dynamic columns and joins go into both queries identically.
        if (dynamicQueryHook != null) {
            String columns = dynamicQueryHook.getColumns();
            columnsBuilder.append(columns);
            columnsBuiderSecondQuery.append(columns);

            String joinClause = dynamicQueryHook.getJoinClause();
            joinsBuilder.append(joinClause);
            joinsBuilderSecondQuery.append(joinClause);
        }

        // The condition reduces to: multiplication allowed and detail rows read. In that case the
        // first placeholder set gets the second-query parts; otherwise it gets the master parts.
        String s = isMultiplicationEnable && (!isMultiplicationEnable || readDetailRows)
                ? appendQuery(queryStr, columnsBuiderSecondQuery, joinsBuilderSecondQuery, whereBuilderSlaveQuery.toString()) : appendQuery(
                queryStr, columnsBuilder, joinsBuilder, whereBuilderMasterQuery.toString());

        // With multiplication and detail rows, the second placeholder set gets the master parts
        // with unit-assignment aliases renamed. A realized promotion on an existing document gets
        // the second-query parts there instead; in every other case the second set is not filled
        // here.
        if (isMultiplicationEnable && readDetailRows) {
            s = appendQueryWithModifyUnitAssigmentAlias(s, columnsBuilder, joinsBuilder, whereBuilderMasterQuery.toString());
        } else if (isSalesPromotionRealized && !isNewDocument) {
            s = appendQuery(s, columnsBuiderSecondQuery, joinsBuilderSecondQuery, whereBuilderSlaveQuery.toString());
        }

        return s;
    }

    /**
     * Worked example: OnlyProductsFromTheScope, log mode value 2, scope 15 and alias psl0 give
     * 'JOIN dbo_ProductScopeLine psl0 ON prd.ProductId = psl0.ProductId AND psl0.ProductScopeId =
     * 15'. Any other narrowing mode gives LEFT OUTER JOIN, which keeps products outside the scope.
     */
    private void appendJoinClause(StringBuilder builder, ProductScopeNarrowingMode productScopeNarrowingMode, Integer productScopeLogModeId,
                                  int productScopeId, String tableAlias) {
        String joinClauseKind = productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope) ? "JOIN" : "LEFT OUTER JOIN";
        String tableName = ProductScopeLineTableByLogMode[productScopeLogModeId];

        String joinClause = "#joinKindKey# #tableNameKey# #tableAliasKey# ON prd.ProductId = #tableAliasKey#.ProductId AND #tableAliasKey#.ProductScopeId = ";

        joinClause = joinClause.replace("#joinKindKey#", joinClauseKind);
        joinClause = joinClause.replace("#tableNameKey#", tableName);
        joinClause = joinClause.replace("#tableAliasKey#", tableAlias);

        builder.append("\n ");
        builder.append(joinClause);
        builder.append(productScopeId);
    }

    private void appendProductScopeObjectJoin(List<String> productScopesAliases, StringBuilder joinClauseBuilder) {
        // With no aliases the condition is null and StringBuilder appends the text 'null'. The
        // join then compares with NULL, so pso stays empty for every row.
        String condition = createProductScopeObjectIdCondition(productScopesAliases);

        joinClauseBuilder.append("\n left outer join dbo_ProductScopeObject pso on pso.ProductScopeObjectId = ");
        joinClauseBuilder.append(condition);
        joinClauseBuilder.append(" \n");
    }

    /**
     * Each placeholder is filled at its first occurrence only, which lets the caller fill a second
     * set with another call. replaceFirst interprets '$' and backslashes in the replacement, so
     * the inserted fragments must not contain them.
     */
    private String appendQuery(String queryStr, StringBuilder columnsBuider, StringBuilder joinsBuider, String whereClause) {
        String query = queryStr.replaceFirst("#columns#", columnsBuider.toString());
        query = query.replaceFirst("#joins#", joinsBuider.toString());
        query = query.replaceFirst("#where#", whereClause);
        return query;
    }

    private String appendQueryWithModifyUnitAssigmentAlias(String queryStr, StringBuilder columnsBuider, StringBuilder joinsBuider,
                                                           String whereClause) {
        String columns = columnsBuider.toString();
        // Any 'ua' followed by one digit loses the digit: ua2.Multiplier becomes ua.Multiplier and
        // ua6_a becomes ua_a. The result is then applied to the next free placeholder set like
        // appendQuery does.
        columns = columns.replaceAll("ua[\\d]", "ua");

        String query = queryStr.replaceFirst("#columns#", columns);
        query = query.replaceFirst("#joins#", joinsBuider.toString());
        query = query.replaceFirst("#where#", whereClause);
        return query;
    }

    /**
     * Always a LEFT OUTER JOIN on dbo_ProductScopeLineTmp, whatever the scope's narrowing mode, so
     * temporary lines never remove products.
     */
    private void appendTmpTableJoinClause(StringBuilder builder, int productScopeId, String tableAlias) {
        final String TableTmpName = "dbo_ProductScopeLineTmp";
        String joinClause = "#joinKindKey# #tableNameKey# #tableAliasKey# ON prd.ProductId = #tableAliasKey#.ProductId AND #tableAliasKey#.ProductScopeId = ";

        joinClause = joinClause.replace("#joinKindKey#", "LEFT OUTER JOIN");
        joinClause = joinClause.replace("#tableNameKey#", TableTmpName);
        joinClause = joinClause.replace("#tableAliasKey#", tableAlias);

        builder.append("\n ");
        builder.append(joinClause);
        builder.append(productScopeId);
    }

    /**
     * Colours and icons are keyed by product id. A product with several presentation sets gets
     * them in list order, so a later set of the same mode overwrites the earlier value.
     */
    private void applyProductScopeStyle(EntityData entityData, Data data) throws Exception {
        List<ProductScope> productScopeCollection = findProductScopeList(entityData);

        ProductScopePresentationSetRepository productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);

        Map<Integer, List<ProductScopePresentationSet>> productScopePresentationSetMap = productScopePresentationSetRepository
                .findForProductList(productScopeCollection);

        // Returns before touching the table when no scope defines a presentation.
        if (productScopePresentationSetMap == null || productScopePresentationSetMap.isEmpty()) {
            return;
        }

        DataRowCollection rowCollection = data.getData().getRows();

        // Indexes come from the first table this instance processed and are reused afterwards.
        createIndexesForDataTable(rowCollection);

        for (DataRow dataRow : rowCollection) {
            Integer productId = dataRow.getValueAsInt(_productIdColumnIndex2);

            List<ProductScopePresentationSet> productScopePresentationSetCollection = productScopePresentationSetMap.get(productId);

            if (productScopePresentationSetCollection == null) {
                continue;
            }

            for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection) {
                ProductScopePresentationMode productScopePresentationMode = productScopePresentationSet.getProductScopePresentationMode();

                switch (productScopePresentationMode) {
                    case MentionTheTextColor:
                        dataRow.setValue(_fontColorColumnIndex2, productScopePresentationSet.getColor());
                        break;

                    case MentionTheBackgroundColor:
                        // Detail rows, those with a non-zero LevelId, use the slave-row background
                        // colour.
                        Integer color = determineRowBackgroundColor(dataRow, productScopePresentationSet);

                        dataRow.setValue(_backgroundColorColumnIndex2, color);
                        break;

                    case MentionTheIcon:
                        dataRow.setValue(_mentionIconIdColumnIndex2, productScopePresentationSet.getBinaryDataId());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns null and writes nothing when the row has no Multiplier. Otherwise the pseudo
     * quantity is converted with the row's multiplier and unit mode, then cut to a whole number
     * when the precision column holds 0. The result goes to AvailabilityQuantity for the
     * basic-document repository and to Quantity otherwise.
     */
    private BigDecimal calculateQuantity(DataRow dataRow, boolean isRepositoryForBasicDocument, BigDecimal availabilityPseudoQuantity)
            throws Exception {
        BigDecimal result = null;
        // The multiplier is parsed into BigDecimal from its text form, and the mode is looked up
        // from its id.
        String multiplierValue = dataRow.getValueAsString("Multiplier");
        if (multiplierValue != null) {
            BigDecimal multiplier = new BigDecimal(multiplierValue);
            Integer unitMultiplicationModeId = dataRow.getValueAsInt("UnitMultiplicationModeId");
            UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode.getType(unitMultiplicationModeId);
            BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(availabilityPseudoQuantity, multiplier, unitMultiplicationMode);

            // The basic-document repository rounds with AvailabilityQuantityPrecision, the
            // check-only repository with QuantityPrecision. A missing column means no rounding.
            String digitPrecisionMapping = isRepositoryForBasicDocument ? "AvailabilityQuantityPrecision" : "QuantityPrecision";
            Integer digitPrecision = (dataRow.containsColumn(digitPrecisionMapping)) ? dataRow.getValueAsInt(digitPrecisionMapping) : null;
            result = roundTargetAvailabilityIfNeeded(digitPrecision, realQuantity);
            dataRow.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", result);
        }
        return result;
    }

    /**
     * Example for the basic-document repository with batch-level narrowing:
     * '(bdl.BasicDocumentLineId is not null OR acdl.AvailabilityCheckDocumentLineId is not null OR
     * iuvv.BatchId is not null) '. Without the narrowing flag only the line tests appear.
     */
    private void createCheckIfIsLineCondition(boolean isRepositoryForBasicDocument, StringBuilder columnBuilder) {
        if (isRepositoryForBasicDocument) {
            columnBuilder.append("(");
            columnBuilder.append("bdl.BasicDocumentLineId");
            columnBuilder.append(" is not null OR ");
            columnBuilder.append("acdl.AvailabilityCheckDocumentLineId");
            columnBuilder.append(" is not null");

            setupNarrowingToState(columnBuilder);

            columnBuilder.append(") ");
        } else {
            columnBuilder.append("(");
            columnBuilder.append("acdl.AvailabilityCheckDocumentLineId");
            columnBuilder.append(" is not null ");

            setupNarrowingToState(columnBuilder);

            columnBuilder.append(") ");
        }
    }

    /**
     * LinkedHashMap keeps insertion order. FontColor, BackgroundColor and MentionIconId start as
     * NULL and are written after execution by applyProductScopeStyle.
     */
    private LinkedHashMap<String, String> createColumnList(String isObligatoryColumnValue, String isListingColumnValue,
                                                           String isCompliantBaseColumnValue, String isNotCompliantColumnValue, String productScopeIdsColumnValue) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();

        result.put("IsObligatory", isObligatoryColumnValue);
        result.put("IsListing", isListingColumnValue);
        result.put("IsCompliantBase", isCompliantBaseColumnValue);
        result.put("IsNotCompliant", isNotCompliantColumnValue);
        result.put("FontColor", "NULL");
        result.put("BackgroundColor", "NULL");
        result.put("MentionIconId", "NULL");
        result.put("ProductScopeIds", productScopeIdsColumnValue);

        return result;
    }

	
	
	/**
	 * Only columns, with no join and no where text; the values are filled for each row after
	 * execution.
	 */
	private QueryHook createHookForAuditingAvailabilityCheckDocument()
	{
		LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();				
		
		columnList.put("AuditedAvailability", null);		
		columnList.put("AuditedQuantity", null);
		columnList.put("AuditedAvailabilityCheckDocumentLineId", null);

		columnList.put("AuditedQuantityInPseudounits", null);		
		columnList.put("AuditedUnitId", null);
		
		QueryHook result = new QueryHook(null, null, columnList);
		return result;
	}
	
	/**
	 * Produces the LevelId, ParentId, RowId, BatchNumber and HideActionButton columns. The master
	 * form at non-instance levels marks every row as a top-level row. The detail form gives rows
	 * that have a line, or a stock row under narrowing, LevelId 1 and the catalog entry id as
	 * ParentId. It also builds a RowId such as '120_9' for catalog entry 120 and batch 9.
	 */
	private QueryHook createHookForProductMultiplication(boolean isMultiplicationEnable, DocumentDetailLevel documentDetailLevel,
			boolean isSalesPromotionRealized, boolean isMaster, boolean isRepositoryForBasicDocument)
	{
		StringBuilder joinClauseBuilder = new StringBuilder();
		boolean isProductInstanceLevel = (documentDetailLevel == DocumentDetailLevel.ProductInstance) ? true : false;
		String levelIdValue;
		String parentIdValue;
		String rowIdValue;
		String batchNumberValue;

		// Instance-level master queries also take the detail branch, so each instance row gets its
		// own composite RowId and a NULL LevelId.
		if(isMaster && !isProductInstanceLevel)
		{
			levelIdValue = isMultiplicationEnable ? "0" : "NULL";
			parentIdValue = "NULL";
			rowIdValue = isMultiplicationEnable ? "cast(prdce.ProductCatalogEntryId as Text)" : "prdce.ProductCatalogEntryId"; 
			
			batchNumberValue = "NULL";
		}
		else
		{			
			StringBuilder columnBuilder = new StringBuilder();

			// The result is CASE WHEN <line test> THEN 1 ELSE 0 END. Without multiplication, or at
			// instance level, LevelId is NULL.
			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append("THEN 1 ELSE 0 END");
			}
			else
			{
				columnBuilder.append("NULL");
			}

			levelIdValue = columnBuilder.toString();
			columnBuilder.setLength(0);

			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append(" THEN cast(prdce.ProductCatalogEntryId as Text) ELSE NULL END");
			}
			else
			{
				columnBuilder.append("NULL");
			}

			parentIdValue = columnBuilder.toString();
			columnBuilder.setLength(0);
			
			StringBuilder rowIdBuilder = new StringBuilder("prdce.ProductCatalogEntryId");
			
			if(isMultiplicationEnable)
			{
				// BatchNumber comes from ba only at batch level; other levels and disabled
				// multiplication give NULL.
				batchNumberValue = documentDetailLevel == DocumentDetailLevel.ProductAndBatch ? "ba.BatchNumber" : "NULL";				
				rowIdBuilder.append(" || '_' || ");
				
				switch (documentDetailLevel)
				{
				case DocumentAndProduct:
					if (isRepositoryForBasicDocument)
					{
						rowIdBuilder.append("bdl.BasicDocumentLineId");
					}
					else
					{
						rowIdBuilder.append("acdl.AvailabilityCheckDocumentLineId");
					}
					break;
				case ProductAndBatch:
					// At batch level the hook brings its own ba join, which matches the line's
					// batch and, under narrowing, the stock row's batch too.
					joinClauseBuilder.append(" left outer join dbo_Batch ba ON (");
					if (isRepositoryForBasicDocument)
					{						
						joinClauseBuilder.append("bdl.BatchId = ba.BatchId OR acdl.BatchId = ba.BatchId ");						
					}
					else
					{						
						joinClauseBuilder.append("acdl.BatchId = ba.BatchId ");												
					}
					if (_isNarrowingToStateWithInventoryProductMultiplication){
						joinClauseBuilder.append("OR iuvv.BatchId = ba.BatchId ");
						// RowId falls back to iuvv.BatchId when ba has no matching row.
						rowIdBuilder.append("IFNULL(ba.BatchId, iuvv.BatchId)");
					}
					else
					{
						rowIdBuilder.append("ba.BatchId");
					}					
					joinClauseBuilder.append(")");
					break;
				case ProductAndSerialNumber: 
				{ 
					if (_isNarrowingToStateWithInventoryProductMultiplication)
					{
						rowIdBuilder.append("IFNULL(");
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".SerialNumber");
						rowIdBuilder.append(", iuvv.SerialNumber)");
					}
					else
					{
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".SerialNumber");
					}
				}		
				break;			
				case ProductInstance:	
				{
					if (_isNarrowingToStateWithInventoryProductMultiplication)
					{
						rowIdBuilder.append("IFNULL(");
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".ProductInstanceId");
						rowIdBuilder.append(", iuvv.ProductInstanceId)");
					}
					else
					{
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".ProductInstanceId");
					}
				}
				break;
				default:
					break;
				}	
			}
			else
			{
				batchNumberValue = "NULL";
			}
			
			// Rows without a line fall back to the plain catalog entry id. A product's top-level
			// row and its detail rows therefore get distinct RowIds, for example '120' and
			// '120_9'.
			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("cast(CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append(" THEN ");
				columnBuilder.append(rowIdBuilder.toString());
				columnBuilder.append(" ELSE  prdce.ProductCatalogEntryId END as Text)");
			}
			else
			{
				columnBuilder.append("cast(");
				columnBuilder.append(rowIdBuilder.toString());
				columnBuilder.append(" as Text)");
			}
			
			rowIdValue = columnBuilder.toString(); 
		}		
		
		String whereClause = null;

		// Basic-document repositories with multiplication get an empty where fragment instead of
		// null.
		if (isMultiplicationEnable && isRepositoryForBasicDocument)
		{
			whereClause = "";
		}
		
		// Under narrowing the master query also admits rows that have lines or stock. For basic
		// documents this is an OR with the product-catalog restriction; for availability checks it
		// is an extra AND.
		if (isMultiplicationEnable && isMaster && _isNarrowingToStateWithInventoryProductMultiplication)
		{
			StringBuilder whereBuilder;
			if (isRepositoryForBasicDocument)
			{
				whereBuilder = new StringBuilder("OR (prdce.ProductCatalogId = @productCatalogId AND ");
				createCheckIfIsLineCondition(isRepositoryForBasicDocument, whereBuilder);
				whereBuilder.append(")");
			}
			else
			{
				whereBuilder = new StringBuilder(" AND (");
				createCheckIfIsLineCondition(isRepositoryForBasicDocument, whereBuilder);
				whereBuilder.append(")");
			}			
			
			whereClause = whereBuilder.toString();
		}
							
		LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
		
		columnList.put("LevelId", levelIdValue);
		columnList.put("ParentId", parentIdValue);
		columnList.put("RowId", rowIdValue);
		columnList.put("BatchNumber", batchNumberValue);
		// HideActionButton is always the SQL text null in this hook.
		columnList.put("HideActionButton", "null");
		
		QueryHook result = new QueryHook(joinClauseBuilder.toString(), whereClause, columnList);
		return result;
	}

    /**
     * Joins each scope's line table and builds CASE columns describing each product's scope
     * membership. IsObligatory and IsListing give 1 for a regular scope line, 2 for a planned
     * temporary line and 0 otherwise. IsCompliantBase marks compliant lines of all-position
     * scopes, and one extra column per layout scope type repeats the IsObligatory logic for that
     * type. The method also picks the scopes whose unit markers and sequence apply; whereClause
     * stays null.
     */
    private QueryHook createHookForProductScope(Document document, List<ProductScope> productScopeCollection,
    											boolean checkScopes, Collection<Integer> productScopeTypeIdInColumnLayout)
    {                   
    	StringBuilder joinClauseBuilder = new StringBuilder();                
                
        String whereClause = null;
        
        LinkedHashMap<String, String> columnList;
        
        StringBuilder isObligatoryColumnBuilder = new StringBuilder("");    		
        boolean isObligatoryColumnBuilderInitiated = false;    		
        StringBuilder isListingColumnBuilder = new StringBuilder("");
        boolean isListingColumnBuilderInitiated = false;
        
        StringBuilder isObligatoryTmpColumnBuilder = new StringBuilder("");    		
        boolean isObligatoryTmpColumnBuilderInitiated = false;
        StringBuilder isListingTmpColumnBuilder = new StringBuilder("");
        boolean isListingTmpColumnBuilderInitiated = false;
        
        StringBuilder isCompliantBaseColumnBuilder = new StringBuilder("");
        boolean isCompliantBaseColumnBuilderInitiated = false;
        
        
        // productScopeTypeIdInColumnLayout must not be null; its size only presizes the sparse
        // arrays.
        int productScopyDynamicColumnCount = productScopeTypeIdInColumnLayout.size();
        
        SparseArray<StringBuilder> scopeTypeColumnBuilderCollection = new SparseArray<StringBuilder>(productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeColumnBuilderInitiatedCollection = new SparseBooleanArray(productScopyDynamicColumnCount);
        
        SparseArray<StringBuilder> scopeTypeTmpColumnBuilderCollection = new SparseArray<StringBuilder>(productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeTmpColumnBuilderInitiatedCollection = new SparseBooleanArray(productScopyDynamicColumnCount);
        
        Set<Integer> validScopeType = new HashSet<Integer>();
        
        List<String> productScopeAliasesList = new ArrayList<String>();
        
        
        Integer unitDefaultProductScopeTypeId = null;
        String unitDefaultProductScopeLineTableAlias = null;
        
        Integer unitAvailabilityProductScopeTypeId = null;
        String unitAvailabilityProductScopeLineTableAlias = null;
        
        Integer sequenceProductScopeTypeId = null;
        String sequenceProductScopeLineTableAlias = null;
        
        if(checkScopes)
        {
	        for (int i = 0; i < productScopeCollection.size(); i++)
	        {
	            ProductScope scope = productScopeCollection.get(i);
	            
	            ProductScopeNarrowingMode productScopeNarrowingMode = scope.getProductScopeNarrowingMode();
	            ProductScopeAction productScopeAction = scope.getProductScopeAction();
	            ProductScopeLogMode productScopeLogMode = scope.getProductScopeLogMode();
	            ProductScopeType scopeType = scope.getProductScopeType();
	            
	            int productScopeId = scope.getProductScopeId();              
	            
	            // Aliases follow the position in the scope list (psl0, psl1 and so on), which
	            // decides which alias each scope's column tests read.
	            String tableAlias = this.createTableAlias(i);
	            String tmpTableAlias = null;
	            
	          //INNER/LEFT JOIN
	            this.appendJoinClause(joinClauseBuilder, productScopeNarrowingMode, productScopeLogMode.getValue(), productScopeId, tableAlias);                    
	            
	            productScopeAliasesList.add(tableAlias);
	            
	            //Scheduled scopes logging all positions also join the temporary table
	            if(
               		scopeType.getIsScheduled()
               		&& 
               		productScopeLogMode.equals(ProductScopeLogMode.AllPositions)
                   )
	            {
	                // The temporary join is added only for scopes that do not narrow to their own
	                // products.
	                if(
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                	tmpTableAlias = this.createTmpTableAlias(i);
		            	this.appendTmpTableJoinClause(joinClauseBuilder, productScopeId, tmpTableAlias);                    
		            	
		            	productScopeAliasesList.add(tmpTableAlias);
	                }
	            }                   
	            else if(productScopeLogMode.equals(ProductScopeLogMode.NoSave))
	            {
	            	// A NoSave scope reuses its main alias as its temporary alias, so its
	            	// planned-line test reads the same table.
	            	tmpTableAlias = tableAlias;
	            }
	            
	            
	            // Only scopes whose action is not NoAction count towards IsObligatory.
	            boolean isObligatory = true;
	            
	            //CASE IsObligatory
	            if(productScopeAction.equals(ProductScopeAction.NoAction))
	            {	            	
	            	isObligatory = false;
	            }	            	            
	            
	           
	            // Lines of scopes other than AllPositions are tested with IsPlanned = 0 in the
	            // main CASE. AllPositions scopes only test that a line exists.
	            boolean isTmpLine = true;	
	            //IsNotCompliantLineBaseOnly//IsNotCompliant//IsListing
	            if(productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
	            {   	
	            	isTmpLine = false;
	            }
	            
	            
	            
	            if(isObligatory)
	            {	            	
	            	isObligatoryColumnBuilderInitiated = this.updateColumnValue(isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated, tableAlias, isTmpLine, false);
	            	
	            	//IsObligatory - DLA TABEL TYMCZASOWYCH
	                //NIE dodajemy WARUNKU w przypadku nadrzednego Scope'a
	                
	                //-- IsObligatory - JESLI nie NadrzednyScope
	                if(
	                		tmpTableAlias != null
	                		&&
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                    // The temporary test uses IsPlanned = 1 and feeds the inner CASE that
	                    // yields 2.
	                    isObligatoryTmpColumnBuilderInitiated = this.updateColumnValue(isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated, tmpTableAlias, true, true);                        
	                }
	            }
	            
	            //ScopeNarrowing 
	            if(
	            		productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)
	              )
	            {
	            	// Only FilterProductsFromTheScope scopes contribute to IsListing.
	            	isListingColumnBuilderInitiated = this.updateColumnValue(isListingColumnBuilder, isListingColumnBuilderInitiated, tableAlias, isTmpLine, false);
	            	
	            	
	            	if(tmpTableAlias != null)
	            	{
	            		isListingTmpColumnBuilderInitiated = this.updateColumnValue(isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated, tmpTableAlias, true, true);
	            	}	            	            	
	            }       
	            
	            
	            //Obsluga grupowania Scope'ow
	            Integer productScopeTypeId = scope.getProductScopeTypeId();
	            
	            
	            // Scopes of types shown as layout columns get a per-type CASE.
	            // SparseBooleanArray.get returns false for a type not seen yet, so the first scope
	            // of a type starts a new CASE.
	            if(productScopeTypeIdInColumnLayout.contains(productScopeTypeId))
	            {                  
	            	//dodanie do kolekcji obslugiwanych Type'ow
	            	validScopeType.add(productScopeTypeId);
	            	
	            	
	            	StringBuilder stringBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);
	            	
	            	if(stringBuilder == null)
	            	{
	            		stringBuilder =  new StringBuilder("");
	            		scopeTypeColumnBuilderCollection.append(productScopeTypeId, stringBuilder);
	            	}	            	
	            	
	            	scopeTypeColumnBuilderInitiatedCollection.append(productScopeTypeId, this.updateColumnValue(stringBuilder, scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId), tableAlias, isTmpLine, false));
	               
	                //IsObligatory - DLA TABEL TYMCZASOWYCH
	                //NIE dodajemy WARUNKU w przypadku nadrzednego Scope'a
	                
	                //-- IsObligatory - JESLI nie NadrzednyScope
	                if(
	                		tmpTableAlias != null
	                		&&
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                	StringBuilder tmpStringBuilder = scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId);
		            	
		            	if(tmpStringBuilder == null)
		            	{
		            		tmpStringBuilder =  new StringBuilder("");
		            		scopeTypeTmpColumnBuilderCollection.append(productScopeTypeId, tmpStringBuilder);
		            	}	            	
		            	
		            	scopeTypeTmpColumnBuilderInitiatedCollection.append(productScopeTypeId, this.updateColumnValue(tmpStringBuilder, scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId), tmpTableAlias, true, true));           	                	                                   
	                }               
	            }
	            	          
	            
	            if(
	               		productScopeLogMode.equals(ProductScopeLogMode.AllPositions)
	               )
	            {
	                // IsCompliantBase ORs the IsCompliant test over the lines of all AllPositions
	                // scopes.
	                isCompliantBaseColumnBuilderInitiated = this.updateIsCompliantBaseColumnValue(isCompliantBaseColumnBuilder, isCompliantBaseColumnBuilderInitiated, tableAlias);                                      
	            }
	            
	            
	            
	            //Znalezienie odpowiedniej jednostki na ProductScope'Typ obiektu
	            //Obiekt ma najnizszy ProductScopeType
	            if(scope.getDefaultUnitMarkerId() != null)
	            {
	            	// The scope with the lowest type id supplies the default unit. On equal ids
	            	// the first scope in the list is kept, because compareTo must be above zero to
	            	// replace it. Its temporary alias is preferred when it has one.
	            	if(unitDefaultProductScopeTypeId == null || unitDefaultProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		unitDefaultProductScopeTypeId = productScopeTypeId;
		            	unitDefaultProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	            
	            if(scope.getAvailabilityUnitMarkerId() != null)
	            {
	            	if(unitAvailabilityProductScopeTypeId == null || unitAvailabilityProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		unitAvailabilityProductScopeTypeId = productScopeTypeId;
	            		unitAvailabilityProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	            
	            
	            // The same lowest-type rule picks the scope whose object sequence orders the list.
	            if(scope.isRedefinesSequence())
	            {
	            	if(sequenceProductScopeTypeId == null || sequenceProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		sequenceProductScopeTypeId = productScopeTypeId;
	            		sequenceProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	        }
        }
        
        //Poszczegolne aliasy z wyliczonymi wartosciami
        this.appendProductScopeObjectJoin(productScopeAliasesList, joinClauseBuilder);
        
        
        {
        	// ua6 holds the unit assignments linked to the chosen scope object through the unit
        	// markers configured for this document definition.
        	if(unitDefaultProductScopeTypeId != null)
        	{
        		joinClauseBuilder.append(" left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ")
	            				 .append(unitDefaultProductScopeTypeId).append(" and pstdd.DocumentDefinitionId = @documentDefinitionId " + "\n")
	            				 
	            				 .append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum on pstddum.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId " + "\n")
	            				 	.append("left outer join (" + "\n")
	            				 		.append("   select " + "\n")
	            				 		.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, " + "\n")
	            				 		.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, " + "\n")
	            				 		.append("     ua2.ProductId as ProductId, " + "\n")
	            				        .append("     ua2.UnitId as UnitId " + "\n")	            				        	            				 
	            				 		.append("   from " + "\n")
	            				 		.append("     dbo_ProductScopeObjectUnitMarker psoum " + "\n")	            
	            				 		.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId " + "\n")
	            				 		.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId " + "\n")
	            				 		.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 " + "\n")
	            				 		.append(") ua6 on " +
	            								 "ua6.ProductScopeObjectId = ").append(unitDefaultProductScopeLineTableAlias).append(".ProductScopeObjectId and " +
	            								 "ua6.UnitMarkerDefinitionId = pstddum.UnitMarkerDefinitionId " + "\n");
        	}	       
        	else
    		{
        		// Without a default-unit scope, ua6 is a single row of NULLs.
        		joinClauseBuilder.append(" left outer join (" + "\n");
		        	
        		joinClauseBuilder.append(" select " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, " + "\n");
			        joinClauseBuilder.append(" null as UnitMarkerDefinitionId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectId, " + "\n");
			        joinClauseBuilder.append(" null as ProductId, " + "\n");
			        joinClauseBuilder.append(" null as UnitId " + "\n");
			        
        		joinClauseBuilder.append(" ) ua6 " + "\n");	
    		}
        	
        	// ua6_a is the availability-unit counterpart, built from the scope chosen for
        	// availability units.
        	if(unitAvailabilityProductScopeTypeId != null)
        	{
        		joinClauseBuilder.append("left outer join dbo_ProductScopeTypeDocumentDefinition pstdd_a on pstdd_a.ProductScopeTypeId = ")
	            				 .append(unitAvailabilityProductScopeTypeId).append(" and pstdd_a.DocumentDefinitionId = @documentDefinitionId " + "\n")
	            				 
	            				 .append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum_a on pstddum_a.ProductScopeTypeDocumentDefinitionId = pstdd_a.ProductScopeTypeDocumentDefinitionId " + "\n")
	            				 	.append("left outer join (" + "\n")
	            				 		.append("   select " + "\n")
	            				 		.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, " + "\n")
	            				 		.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, " + "\n")
	            				 		.append("     ua2.ProductId as ProductId, " + "\n")
	            				        .append("     ua2.UnitId as UnitId " + "\n")	            				        	            				 
	            				 		.append("   from " + "\n")
	            				 		.append("     dbo_ProductScopeObjectUnitMarker psoum " + "\n")	            
	            				 		.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId " + "\n")
	            				 		.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId " + "\n")
	            				 		.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 " + "\n")
	            				 		.append(") ua6_a on " +
	            								 "ua6_a.ProductScopeObjectId = ").append(unitAvailabilityProductScopeLineTableAlias).append(".ProductScopeObjectId and " +
	            								 "ua6_a.UnitMarkerDefinitionId = pstddum_a.UnitMarkerDefinitionId " + "\n");
        	}	       
        	else
    		{
        		joinClauseBuilder.append(" left outer join (" + "\n");
		        	
        		joinClauseBuilder.append(" select " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, " + "\n");
			        joinClauseBuilder.append(" null as UnitMarkerDefinitionId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectId, " + "\n");
			        joinClauseBuilder.append(" null as ProductId, " + "\n");
			        joinClauseBuilder.append(" null as UnitId " + "\n");
			        
        		joinClauseBuilder.append(" ) ua6_a " + "\n");	
    		}
        }
        
        
        // Null when no scope was joined; createColumnList stores that null as the ProductScopeIds
        // value.
        String productScopeIdsColumns = this.createProductScopeIdsColumn(productScopeAliasesList);
        
        // Closes every CASE, or writes the constant 0 for a builder that never started one.
        this.finishColumnQueries(
	    			isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated,
	    			isListingColumnBuilder, isListingColumnBuilderInitiated,
	    			isCompliantBaseColumnBuilder, isCompliantBaseColumnBuilderInitiated,
	    			isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated,
	    			isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated	    			
    			);
        
        
        // IsNotCompliant is always the constant NULL text.
        columnList = this.createColumnList(isObligatoryColumnBuilder.toString(), isListingColumnBuilder.toString(), isCompliantBaseColumnBuilder.toString(), "NULL", productScopeIdsColumns);
        
        
        StringBuilder columnBuilder;
        
        // Each per-type column is stored under its dynamic column mapping, so it shows up under
        // the layout's column name.
        for(Integer productScopeTypeId : validScopeType)
        {
        	columnBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);
        	
        	this.finishColumnQuery(
        			columnBuilder, 
        			scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId), 
        			scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId), 
        			scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId)
        			);
        	
        	String dynamicColumnMapping = DynamicColumnsManager.getDynamicColumnMapping(BaseDocumentProductListRepository.ProductScopeTypeEntityId, productScopeTypeId);
        	columnList.put(dynamicColumnMapping, columnBuilder.toString());
        }
        
       
        
        String orderByClause = null;
        
    	// When a scope redefines the sequence, rows are ordered by the sequence of their scope
    	// object, and rows without one get NULL.
    	if(sequenceProductScopeTypeId != null)
    	{
    		joinClauseBuilder.append("left outer join dbo_ProductScopeObject psoSeq on psoSeq.ProductScopeObjectId = ")
    										.append(sequenceProductScopeLineTableAlias).append(".ProductScopeObjectId").append("\n");
    							   						   			  
    		columnList.put("PsoSequence", "case when psoSeq.ProductScopeObjectId is not null then psoSeq.Sequence else null end");
    		
    		orderByClause = "PsoSequence,";
    	}
    	
        
        return new QueryHook(joinClauseBuilder.toString(), whereClause, orderByClause, columnList);
    }
    
    
    /**
     * Example: a first scope whose line entity element id is 12 adds a left join on
     * dbo_AttributeValue with AttributeId = 12 for each product. It exposes the product's
     * AttributeEntryId as ProductScopeCategoryId and a constant 0 as IsNotCompliantCategory. The
     * result is null for an empty list or a null id.
     */
    private QueryHook createHookForProductScopeWithCategory(List<ProductScope> productScopeCollection)
    {
    	QueryHook result = null;
    	
    	if(productScopeCollection != null && !productScopeCollection.isEmpty())
    	{
    		LinkedHashMap<String, String> columnList;
    		
    		ProductScope scope = productScopeCollection.get(0);
    		 
    		Integer lineEntityElementId = scope.getLineEntityElementId();
    		
    		if(lineEntityElementId != null)
    		{
    			columnList = new LinkedHashMap<String, String>();
            		
            	columnList.put(
    							"IsNotCompliantCategory",
    							" 0 "
            			   );
        	    
        	    
            	columnList.put(
    							"ProductScopeCategoryId",
    							" atrvpsc.AttributeEntryId "
            			   );
        	    
        	   
    			String s = String.valueOf(lineEntityElementId);
        	        	        	   
        		result = new QueryHook(
        						 "\n left outer join dbo_AttributeValue atrvpsc on atrvpsc.AttributeId = " + s + " " +
        						 "and atrvpsc.EntityId = 82 and atrvpsc.EntityElementId = prdce.ProductId ",
        						 "", 
        						 columnList);
    		}            		        		
    	}
    	
    	return result;
    }
    
    /**
     * The join is empty and the where text null; only the three precision columns are added.
     */
    private QueryHook createHookForQuantityPrecision()
    {
    	QueryHook result;
    	
    	String whereClause = null;
    	
    	LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
    	
    	columnList.put("QuantityPrecision", null);
    	columnList.put("AvailabilityQuantityPrecision", null);
    	
    	columnList.put("PricePrecision", "2");
    	
    	
    	result = new QueryHook(
    				"",
    				whereClause,
    				columnList
    				);
    	
    	return result;
    }
    
    /**
     * Two NULL placeholder columns with an empty join.
     */
    private QueryHook createHookForSupplier()
    {
    	QueryHook result;
    	
    	String whereClause = null;
    	
    	LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();

    	columnList.put("SupplierPartyRoleId", null);
    	columnList.put("SupplierName", null);
    	
    	result = new QueryHook(
    				"",
    				whereClause,
    				columnList
    				);
    	
    	return result;
    }

    /**
     * The index lookup happens only once per instance; later tables reuse these positions.
     */
    private void createIndexesForDataTable(DataRowCollection rows) {
        if (this._isIndexesCreated == false) {
            this._productIdColumnIndex2 = rows.getColumnIndex("ProductId");
            this._backgroundColorColumnIndex2 = rows.getColumnIndex("BackgroundColor");
            this._fontColorColumnIndex2 = rows.getColumnIndex("FontColor");
            this._mentionIconIdColumnIndex2 = rows.getColumnIndex("MentionIconId");
            this._levelIdColumnIndex2 = rows.getColumnIndex("LevelId");
            this._quantityPrecisionColumnIndex2 = rows.getColumnIndex("QuantityPrecision");
            this._pricePrecisionColumnIndex2 = rows.getColumnIndex("PricePrecision");
            this._productCatalogEntryIdColumnIndex2 = rows.getColumnIndex("ProductCatalogEntryId");
            this._unitIdColumnIndex2 = rows.getColumnIndex("UnitId");
            this._availabilityUnitIdColumnIndex2 = rows.getColumnIndex("AvailabilityUnitId");
            this._availabilityQuantityPrecisionColumnIndex2 = rows.getColumnIndex("AvailabilityQuantityPrecision");

            this._isIndexesCreated = true;
        }
    }

    private String createJoinForDistirbutionHistoryFact(int counter, int distributionHistoryFactDefinitionId) {

        String factJoinQuery = "left outer join dbo_DistributionHistoryFact _dhf_" + counter
                + " on _dhf_" + counter + ".DistributionHistoryFactDefinitionId = "
                + distributionHistoryFactDefinitionId
                + " and _dhf_" + counter +".ProductId = prd.ProductId "
                + " and _dhf_" + counter +".PartyRoleId =  @partyRoleId "
                + "\nleft outer join dbo_UnitAssignment uahf"+ counter +" on uahf" + counter +".UnitId = u.UnitId and uahf"+ counter +".ProductId = prd.ProductId ";

        return factJoinQuery;
    }

    /**
     * Tworzy join do encji ConsumerPromotionObject dla encji ConsumerPromotionType
     */
    private String createJoinForObjectCategoryForConsumerPromotionType(Document document) throws Exception {
        // Returns null unless the document is linked to an existing consumer promotion that has at
        // least one object category for this document definition; on null the caller adds nothing.
        // Only the first category is used.
        String joinClausule = null;
        StringBuilder joinClausuleBuilder = new StringBuilder();

        Integer linkedEntityId = document.getLinkedEntityId();
        Integer linkedEntityElementId = document.getLinkedEntityElementId();
        Integer consumerPromotionEntityId = EntityType.ConsumerPromotion.getValue();

        if (linkedEntityId != null && linkedEntityElementId != null && linkedEntityId.intValue() == consumerPromotionEntityId.intValue()){

            ConsumerPromotion consumerPromotion = ConsumerPromotion.find(linkedEntityElementId);

            if (consumerPromotion != null){
                Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();
                Integer documentDefinitionId = document.getDocumentDefinitionId();

                ConsumerPromotionTypeRepository consumerPromotionTypeRepository = new ConsumerPromotionTypeRepository();
                List<Integer> objectCategoryList = consumerPromotionTypeRepository.getObjectCategoryForDocumentDefinition(consumerPromotionTypeId, documentDefinitionId, consumerPromotion);

                int documentId = document.getId();
                Integer documentLinkDetailEntityElementId = document.getLinkedDetailEntityElementId();
                Integer documentLinkDetailEntityId = document.getLinkedDetailEntityId();

                // The inner join keeps products that are objects of the promotion in that
                // category, optionally narrowed to the document's linked detail entity. These are
                // unioned with products already on the document's basic, availability-check and
                // price-reduction lines.
                if (!objectCategoryList.isEmpty()) {
                    //join do produktów dodanych jako obiekty promocji dla danego kontrahenta, gdy w dokumencie jest ustawione powiązanie z konrahentem
                    joinClausuleBuilder.append( "\n join (select cpo.ObjectEntityElementId");

                    joinClausuleBuilder.append( "\n \t   from  dbo_ConsumerPromotionObject cpo ");

                    if (documentLinkDetailEntityElementId != null && documentLinkDetailEntityId != null){
                        joinClausuleBuilder.append( "\n \t\t\tjoin dbo_ConsumerPromotionObjectLink cpol on cpol.ConsumerPromotionObjectId = cpo.ConsumerPromotionObjectId");
                        joinClausuleBuilder.append( "\n \t\t\t\tand cpol.EntityId =");
                        joinClausuleBuilder.append( documentLinkDetailEntityId);
                        joinClausuleBuilder.append( "\n \t\t\t\tand cpol.EntityElementId = ");
                        joinClausuleBuilder.append( documentLinkDetailEntityElementId);
                    }

                    joinClausuleBuilder.append( "\n\t   \t\tjoin dbo_ConsumerPromotionDocumentLinkDefinition cpdld on cpdld.EntityId = ");
                    joinClausuleBuilder.append( EntityType.ConsumerPromotionType.getValue());
                    joinClausuleBuilder.append( "\n \t\t\t\tand cpdld.EntityElementId = ");
                    joinClausuleBuilder.append( consumerPromotionTypeId);
                    joinClausuleBuilder.append( "\n\t\t\t\tand cpdld.DocumentDefinitionId = ");
                    joinClausuleBuilder.append( documentDefinitionId);

                    joinClausuleBuilder.append( "\n\t\t\t\tand cpdld.ConsumerPromotionObjectCategoryId = ");
                    joinClausuleBuilder.append( objectCategoryList.get(0).intValue());

                    joinClausuleBuilder.append( "\n \t\t\t\tand cpo.ConsumerPromotionObjectCategoryId = cpdld.ConsumerPromotionObjectCategoryId");

                    joinClausuleBuilder.append( "\n\t\twhere cpo.ObjectEntityId = ");
                    joinClausuleBuilder.append( EntityType.Product.getValue());

                    joinClausuleBuilder.append( "\n \t\t\tand cpo.EntityId = ");
                    joinClausuleBuilder.append( consumerPromotionEntityId);
                    joinClausuleBuilder.append( "\n \t\t\tand cpo.EntityElementId = ");
                    joinClausuleBuilder.append( linkedEntityElementId);

                    //merge produktów znajdujących się w linijkach dokumentu
                    //dbo_BasicDocumentLine
                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_BasicDocumentLine bdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere bdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);
                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_AvailabilityCheckDocumentLine acdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = acdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere acdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);

                    joinClausuleBuilder.append( "\n \t\tunion ");
                    joinClausuleBuilder.append( "\n\t\tselect pce.ProductId");
                    joinClausuleBuilder.append( "\n\t\tfrom dbo_PriceReductionDocumentLine prdl ");
                    joinClausuleBuilder.append( "\n\t\t\tjoin dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = prdl.ProductCatalogEntryId");
                    joinClausuleBuilder.append( "\n\t\twhere prdl.DocumentId = ");
                    joinClausuleBuilder.append( documentId);
                    joinClausuleBuilder.append( "\n \t) cpPCat on cpPcat.ObjectEntityElementId = prd.ProductId\n");
                    joinClausule = joinClausuleBuilder.toString();
                }
            }
        }
        return joinClausule;
    }

    /**
     * Tworzy kolumnę z identyfikatorami ProductScopeId sklejonymi przecinkami.
     * @param productScopesAliases Lista aliasów tabel z produktami
     */
    private String createProductScopeIdsColumn(List<String> productScopesAliases){
        // Example with aliases psl0, pslt0 and psl1, where only psl0 = 5 and psl1 = 9 have lines:
        // the parts '5', '' and ',9' join to '5,9'. The first term defaults to '0', while later
        // terms vanish because ',' || NULL is NULL and ifnull turns it into ''. Returns null for
        // an empty list.
        String columnScope = null;

        if(productScopesAliases != null && !productScopesAliases.isEmpty()) {
            StringBuilder column = new StringBuilder();
            String alias = productScopesAliases.get(0);
            column.append("ifnull(");
            column.append(alias);
            column.append(".ProductScopeId, '0')");

            int scopeIdCounter = productScopesAliases.size();

            for (int i = 1; i < scopeIdCounter; i++) {
                alias = productScopesAliases.get(i);
                column.append("|| ifnull(',' || ");
                column.append(alias);
                column.append(".ProductScopeId, '')");
            }
            columnScope = column.toString();
        }
        return columnScope;
    }

    /**
     * Tworzy wyrażenie zwracające pierwszy niepusty ProductScopeObjectId z podanych tabel (zagnieżdżone ifnull).
     * @param productScopesAliases Lista aliasów tabel z produktami
     */
    private String createProductScopeObjectIdCondition(List<String> productScopesAliases){
        // Example with aliases a, b and c:
        // 'ifnull(a.ProductScopeObjectId,ifnull(b.ProductScopeObjectId,c.ProductScopeObjectId ) )
        // '. A single alias gives the bare column. The loops open one ifnull for every alias but
        // the last, then close the same number.
        String conditionClausule = null;

        if(productScopesAliases != null && !productScopesAliases.isEmpty()) {
            StringBuilder condition = new StringBuilder();
            int scopeObjectIdCounter = productScopesAliases.size();
            String alias = productScopesAliases.get(0);
            if (scopeObjectIdCounter >= 2) {
                condition.append("ifnull(");
            }
            condition.append(alias);
            condition.append(".ProductScopeObjectId");

            for (int i = 1; i < scopeObjectIdCounter; i++) {
                alias = productScopesAliases.get(i);
                condition.append(",");
                if(i + 1 < scopeObjectIdCounter){
                    condition.append("ifnull(");
                }
                condition.append(alias);
                condition.append(".ProductScopeObjectId");
            }
            for (int i = 1; i < scopeObjectIdCounter; i++) {
                condition.append(" ) ");
            }
            conditionClausule = condition.toString();
        }
        return conditionClausule;
    }

    /**
     * Reads the definition list added by prepareEntityDataForDistributionHistoryFact. The id list
     * and the unit-marker list are parallel and read at the same index, and aliases are numbered
     * from 1. With no fact columns in the layout both placeholders become empty strings. The
     * method writes _queryStr and also returns it.
     */
    private String createQueryForDistirbutionHistoryFact(EntityData productsWithDistributionHistoryFact){
        Entity distributionHistoryFactDefinitionListEntity = EntityType.DistributionHistoryFactDefinitionList.getEntity();
        List<IEntityElement> distributionHistoryFactDefinitionListList = productsWithDistributionHistoryFact.getEntityElementList(distributionHistoryFactDefinitionListEntity);
        DistributionHistoryFactDefinitionList distributionHistoryFactDefinitions = (DistributionHistoryFactDefinitionList) distributionHistoryFactDefinitionListList.get(0);
        List<Integer> distributionHistoryFactDefinitionIds = distributionHistoryFactDefinitions.getDistributionHistoryFactDefinitionIdList();
        List<Integer> unitMarkers = distributionHistoryFactDefinitions.getUnitMarkerList();
        Integer distributionHistoryFactDefinitionEntityId = EntityType.DistributionHistoryFactDefinition.getValue();

        StringBuilder factsJoinsArray = new StringBuilder();
        StringBuilder factsColumnsArray = new StringBuilder();

        for(int counter = 1; counter < distributionHistoryFactDefinitionIds.size() + 1; counter++){

            int distributionHistoryFactDefinitionTypeId = distributionHistoryFactDefinitionIds.get(counter -1);
            int unitMarker = unitMarkers.get(counter -1 );

            String factsJoin = createJoinForDistirbutionHistoryFact(counter, distributionHistoryFactDefinitionTypeId);
            factsJoinsArray.append(factsJoin);
            String factsColumn = findDistributionHistoryFactColumns(counter, distributionHistoryFactDefinitionEntityId, distributionHistoryFactDefinitionTypeId, unitMarker);
            factsColumnsArray.append(factsColumn);
        }
        String factsColumns = factsColumnsArray.toString();
        String factJoins = factsJoinsArray.toString();
        _queryStr = _queryStr.replaceAll("#factsColumns#", factsColumns);
        _queryStr = _queryStr.replaceAll("#factsJoins#", factJoins);
        return _queryStr;
    }

    private String createTableAlias(int index) {
        return "psl" + index;
    }

    private String createTmpTableAlias(int index) {
        return "pslt" + index;
    }

    /**
     * Top-level rows, with a LevelId that is null or 0, use the presentation colour. Detail rows,
     * such as those with LevelId 1 from the multiplication hook, use its slave-row colour.
     */
    private Integer determineRowBackgroundColor(DataRow row, ProductScopePresentationSet productScopePresentationSet){

        Integer backgroundColor = productScopePresentationSet.getColor();
        Integer levelId = row.getValueAsInt(_levelIdColumnIndex2);
        if (levelId != null && !levelId.equals(0)) {
            backgroundColor = productScopePresentationSet.getBackColorForSlaveRow();
        }
        return backgroundColor;
    }

    /**
     * Wypełnia kolumny związane z inventory, a dla poziomu ProductInstance także kolumny instancji produktu.
     * Wypełnienie listy kolumn.
     * @param columnList Lista kolumn.
     * @param isRepositoryForBasicDocument Flaga czy repozytorium zraca dane dla dokumentu z listą pozycji (BasicDocument).
     * @param documentDetailLevel Poziom szczegółowości dokumentu.
     * @return Join do stanów magazynowych (iuvv) albo pusty tekst.
     */
    private String fillInventoryColumnListFirstQuery(Map<String, String> columnList, boolean isRepositoryForBasicDocument, DocumentDetailLevel documentDetailLevel) {
        // Fills the map with real inventory expressions when inventory is on, or with NULL columns
        // otherwise, and returns the iuvv join text. Under the narrowing flag the join is empty,
        // because prepareQueryParameters inserts it at the template markers.
        String joinClausule = "";

        if (this._isInventoryEnabled == true) {
            String quantityFromDocumentActionType = formatQuantityQueryFromDocumentActionType();

            String quantityFromDocumentActionTypeInPseudoUnit = formatQuantityInPseudoUnitQueryFromDocumentActionType();

            columnList.put("InventoryQuantity", quantityFromDocumentActionType);
            columnList.put("InventoryQuantityInPseudoUnit", quantityFromDocumentActionTypeInPseudoUnit);

            columnList.put("InventoryQuantityIconId", "\n1355 AS InventoryQuantityIconId");

            // DecrementState reads Quantity; every other action type, including null, reads
            // LockedQuantity.
            if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                columnList.put("IsInIsInStock", "\nCASE WHEN ifnull(iuvv.Quantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock");
            }
            else {
                columnList.put("IsInIsInStock", "\nCASE WHEN ifnull(iuvv.LockedQuantity,0) > 0 THEN 1 ELSE 0 END AS IsInStock");
            }

            if(isDocument()) {
                if (_inventoryDocumentActionType == InventoryDocumentActionType.DecrementState) {
                    columnList.put("AvailabilityInventoryQuantity", "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity");
                }
                else {
                    columnList.put("AvailabilityInventoryQuantity", "\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.LockedQuantity,0), ua4.Multiplier, ua4.UnitMultiplicationModeId) AS FLOAT) AS AvailabilityInventoryQuantity");
                }
            }

            String inventoryEntryIdColumn;
            // Under narrowing, InventoryEntryId is shown only for rows that have a line or a stock
            // row; basic documents prefer the line's own entry.
            if (this._isNarrowingToStateWithInventoryProductMultiplication == true) {
                StringBuilder sbInventoryEntryIdColumn = new StringBuilder("CASE WHEN ");
                createCheckIfIsLineCondition(isRepositoryForBasicDocument, sbInventoryEntryIdColumn);
                if (isRepositoryForBasicDocument) {
                    sbInventoryEntryIdColumn.append(" THEN ifnull(bdl.InventoryEntryId, iuvv.InventoryEntryId)");
                }
                else {
                    sbInventoryEntryIdColumn.append(" THEN iuvv.InventoryEntryId");
                }
                sbInventoryEntryIdColumn.append(" ELSE null END as InventoryEntryId ");

                inventoryEntryIdColumn = sbInventoryEntryIdColumn.toString();
            }
            else {
                inventoryEntryIdColumn = "iuvv.InventoryEntryId as InventoryEntryId";
            }
            columnList.put("InventoryEntryId", inventoryEntryIdColumn);

            // The join ties the stock row to the line's batch, serial number or instance. A row
            // without a line has NULL there, so the equality fails and the row finds no stock row.
            if (this._isNarrowingToStateWithInventoryProductMultiplication == false) {
                StringBuilder sbJoin = new StringBuilder();
                // Instance-level stock leaves out the InventoryEntityElementId condition.
                if (_inventoryDetailLevel == DocumentDetailLevel.ProductInstance) {
                    sbJoin.append("\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId");
                    sbJoin.append(" AND iuvv.InventoryTypeId = @InventoryTypeId");
                    sbJoin.append(" AND iuvv.InventoryEntityId = @InventoryEntityId ");
                }
                else {
                    sbJoin.append("\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId");
                    sbJoin.append(" AND iuvv.InventoryTypeId = @InventoryTypeId");
                    sbJoin.append(" AND iuvv.InventoryEntityId = @InventoryEntityId");
                    sbJoin.append(" AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
                }

                switch (_inventoryDetailLevel) {
                    case ProductAndBatch: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.BatchId = bdl.BatchId )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.BatchId = acdl.BatchId )");
                        }
                        break;
                    }
                    case ProductAndSerialNumber: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.SerialNumber = bdl.SerialNumber )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.SerialNumber = acdl.SerialNumber )");
                        }
                        break;
                    }
                    case ProductInstance: {
                        if (isRepositoryForBasicDocument) {
                            sbJoin.append(" AND (iuvv.ProductInstanceId = bdl.ProductInstanceId )");
                        }
                        else {
                            sbJoin.append(" AND (iuvv.ProductInstanceId = acdl.ProductInstanceId )");
                        }
                        break;
                    }
                    default:
                        break;
                }

                joinClausule = sbJoin.toString();
            }
        }
        else {
            columnList.put("InventoryQuantity", "\nNULL AS InventoryQuantity");
            columnList.put("InventoryQuantityInPseudoUnit", "\nNULL AS InventoryQuantityInPseudoUnit");
            columnList.put("InventoryQuantityIconId", "\nNULL AS InventoryQuantityIconId");
            columnList.put("IsInIsInStock", "\nNULL AS IsInStock");
            if(isDocument()) {
                columnList.put("AvailabilityInventoryQuantity", "\nNULL AS AvailabilityInventoryQuantity");
            }
            columnList.put("InventoryEntryId", "null AS InventoryEntryId");
        }

        // Instance-level documents also get the instance id, description and external number. The
        // id prefers pi over the line's own value.
        if (documentDetailLevel == DocumentDetailLevel.ProductInstance) {
            if (isRepositoryForBasicDocument) {
                columnList.put("ProductInstanceId", "ifnull(pi.ProductInstanceId, bdl.ProductInstanceId) AS ProductInstanceId");
            }
            else {
                columnList.put("ProductInstanceId", "ifnull(pi.ProductInstanceId, acdl.ProductInstanceId) AS ProductInstanceId");
            }
            columnList.put("ProductInstanceDescription", "pi.Description AS ProductInstanceDescription");
            columnList.put("InstanceExternalNumber", "pi.ExternalNumber AS InstanceExternalNumber");
        }

        return joinClausule;
    }

    /**
     * Wypełnia kolumny związane z inventory wartościami NULL.
     * Wypełnienie listy kolumn.
     * @param columnList Lista kolumn.
     * @return Pusty join.
     */
    private String fillInventoryColumnListSecondQuery(Map<String, String> columnList) {
        // Keeps the second query's inventory columns present but NULL, with no join. Unlike the
        // first list, it adds no ProductInstance columns.
        String joinClausule = "";

        columnList.put("InventoryQuantity", "\nNULL AS InventoryQuantity");
        columnList.put("InventoryQuantityInPseudoUnit", "\nNULL AS InventoryQuantityInPseudoUnit");
        columnList.put("InventoryQuantityIconId", "\nNULL AS InventoryQuantityIconId");

        if(isDocument()) {
            columnList.put("AvailabilityInventoryQuantity", "\nNULL AS AvailabilityInventoryQuantity");
        }

        columnList.put("IsInIsInStock", "\nNULL AS IsInStock");
        columnList.put("InventoryEntryId", "null AS InventoryEntryId");

        return joinClausule;
    }

	
	/**
	 * Narrowing keeps only rows with WasInspected or InventoryQuantity above zero, and it is
	 * skipped for set promotions. Example: NarrowToState with no join gives the narrowing text
	 * followed by the three tautologies.
	 */
	private String fillInventoryNarrowingModeWhereFirstQuery(EntityData entityData, boolean appendFakeWhere, boolean withNarrowing)
	{
		StringBuilder result = new StringBuilder();
		
		if (!this.isSetPromotionParamValue(entityData) && withNarrowing && 
			(_inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
			 _inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding))
		{
			result.append("AND (WasInspected > 0 OR InventoryQuantity > 0)");							
		}
		
		// Always-true conditions that keep the inventory parameters referenced by the query
		if (appendFakeWhere)
		{
			result.append(" AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) " +
							" AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) " +
							" AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ");
		}
		
		return result.toString();
	}
	
    /**
     * Copies each line's pseudo quantity into the row with the same catalog entry, converted to
     * the row's unit, and marks that row inspected in both flag columns. When two lines share a
     * catalog entry, the later line's map entry replaces the earlier one. Rows whose catalog entry
     * has no line stay unchanged.
     */
    private void fillNewDerivedDocumentQuantity(Document document, DataTable dataTable)
            throws Exception
    {
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument)document;
            List<BasicDocumentLine> lines = basicDocument.getLines();
            Map<Integer, Pair<BigDecimal, Map<Integer, ProductUnit>>> derivedQuantities =
                    new HashMap<Integer, Pair<BigDecimal, Map<Integer, ProductUnit>>>();
            for(BasicDocumentLine line : lines)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();
                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                Map<Integer, ProductUnit> units = line.getUnits();
                derivedQuantities.put(productCatalogEntryId, Pair.create(pseudoQuantity, units));
            }

            DataColumnCollection columns = dataTable.getColumns();
            DataColumn dataColumn;
            dataColumn = columns.get("UnitId");
            int unitIdIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("ProductCatalogEntryId");
            int productCatalogEntryIdColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("Quantity");
            int quantityColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("WasInspected");
            int wasInscpectedColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("WasInspectedFilter");
            int wasInscpectedFilterColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());

            DataRowCollection rows = dataTable.getRows();
            for(DataRow row : rows)
            {
                Integer productCatalogEntryId = row.getValueAsInt(productCatalogEntryIdColumnIdx);
                Pair<BigDecimal, Map<Integer, ProductUnit>> lineData = derivedQuantities.get(productCatalogEntryId);
                if (lineData != null) {
                    Integer unitId = row.getValueAsInt(unitIdIdx);
                    BigDecimal pseudoQuantity = lineData.first;
                    ProductUnit productUnit = lineData.second.get(unitId);
                    // The unit is taken from the line's own unit map, looked up by the row's
                    // UnitId.
                    BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
                    row.setValue(quantityColumnIdx, realQuantity);
                    row.setValue(wasInscpectedColumnIdx, 1);
                    row.setValue(wasInscpectedFilterColumnIdx, 1);
                }
            }
        }
    }
    
    /**
     * Example for counter 1: a leading comma, then 'case when <flag> = 1 then _dhf_1.Value else
     * mt_quantity_from_pseudo_quantity(_dhf_1.Value, uahf1.Multiplier,
     * uahf1.UnitMultiplicationModeId) end as <mapping>', then '_dhf_1.Value as
     * <mapping>InPseudoUnit'. A flag value of 1 keeps the stored value; any other value converts
     * it into the unit joined as uahf1.
     */
    private String findDistributionHistoryFactColumns(int left, int definitionEntityId, int definitionEntityElementId, int isUnitStored)
    {
    	String mapping = DynamicColumnsManager.getDynamicColumnMapping(definitionEntityId, definitionEntityElementId);
    	StringBuilder builder = new StringBuilder();
    	builder
	    	.append(", \n")
	    	.append("case ").append("when ").append(isUnitStored).append(" = 1 then ").append("_dhf_").append(left).append(".Value ")
	    	.append("else ").append("mt_quantity_from_pseudo_quantity(_dhf_").append(left).append(".Value, ")
			 	.append("uahf").append(left).append(".Multiplier, uahf").append(left).append(".UnitMultiplicationModeId) end ")
	    	.append("as ").append(mapping).append(", \n").append("_dhf_").append(left)
	    	.append(".Value as ").append(mapping).append("InPseudoUnit");
    	
    	String distributionHistoryFactDefinitionJoinColumns = builder.toString();
    	return distributionHistoryFactDefinitionJoinColumns;
    }



	/**
	 * The list is stored as a plain object, so the cast is unchecked; the result is null when the
	 * document data holds no list.
	 */
	private List<ProductScope> findProductScopeList(EntityData entityData) 
	{
		List<ProductScope> result = null;
		
		Object value = entityData.getEntityValueFromDataCollection("ProductScopeList", DocumentEntity);
		if (value != null) 
		{			
			result = (List<ProductScope>)value;
		}
		
		return result;
	}    
    
	private void finishColumnQueries(StringBuilder isObligatoryColumnBuilder, boolean isObligatoryColumnBuilderInitiated,
									  StringBuilder isListingColumnBuilder, boolean isListingColumnBuilderInitiated,
									  StringBuilder isCompliantBaseColumnBuilder, boolean isCompliantBaseColumnBuilderInitiated,
									  StringBuilder isObligatoryTmpColumnBuilder, boolean isObligatoryTmpColumnBuilderInitiated,
									  StringBuilder isListingTmpColumnBuilder, boolean isListingTmpColumnBuilderInitiated)
	{
		//Now we are at the end of WHEN keywords so finish the cases
		finishColumnQuery(isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated, 
				isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated);
		
		finishColumnQuery(isListingColumnBuilder, isListingColumnBuilderInitiated,
				isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated);
		
		//Add rest of compliantBase query and close the case
		if (isCompliantBaseColumnBuilderInitiated)
		{
			// IsCompliantBase has no planned-line level: it is 1 or 0, or the constant 0 when no
			// AllPositions scope exists.
			isCompliantBaseColumnBuilder.append(" THEN 1 ELSE 0 END");
		}
		else
		{
			isCompliantBaseColumnBuilder.append(0);
		}
	}

	/**
	 * Example: the main text 'CASE WHEN (a)' and the temporary text 'CASE WHEN (b)' become 'CASE
	 * WHEN (a) THEN 1 ELSE CASE WHEN (b) THEN 2 ELSE 0 END END'. A product on a regular scope line
	 * reads 1, one only on a planned line reads 2, and any other reads 0. Without a temporary CASE
	 * the text ends after ELSE 0 END.
	 */
	private void finishColumnQuery(StringBuilder columnBuilder, boolean columnBuilderInitiated,
									StringBuilder tmpColumnBuilder, boolean tmpColumnBuilderInitiated)
	{
		if (columnBuilderInitiated)
		{
			columnBuilder.append(" THEN 1 ELSE ");
			
			if (tmpColumnBuilderInitiated)
			{
				columnBuilder.append(tmpColumnBuilder).append(" THEN 2 ELSE ");
			}
			
			columnBuilder.append(" 0 END ");
			
			if (tmpColumnBuilderInitiated)
			{
				columnBuilder.append(" END ");
			}
		}
		else //We did not enter in WHEN keyword so just set the default value
		{
			columnBuilder.append(0);
		}	
	}

	private String formatQuantityInPseudoUnitQueryFromDocumentActionType()
    {
    	return _inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ?
    						"\nCAST( ifnull(iuvv.Quantity, 0) AS FLOAT) AS InventoryQuantityInPseudoUnit" :
    						"\nCAST( ifnull(iuvv.LockedQuantity,0) AS FLOAT) AS InventoryQuantityInPseudoUnit";
    }
    
    private String formatQuantityQueryFromDocumentActionType()
    {
    	return _inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ? 
									"\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity" : 
									"\nCAST( mt_quantity_from_pseudo_quantity( ifnull(iuvv.LockedQuantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";		
    }
    

    /**
     * Returns null when none of the three entities has an element.
     */
    private Document getDocument(EntityData entityData)
    {
        Document result = (Document)entityData.getFirstElement(BasicDocumentEntity);
        if (result == null)
        {
            result = (Document)entityData.getFirstElement(DocumentEntity);
            if (result == null)
            {
                result = (Document)entityData.getFirstElement(AvailabilityDocumentCheckEntity);
            }
        }

        return result;
    }
    
    private DocumentDefinition getDocumentDefinition(EntityData entityData) throws LibraryException {
        DocumentDefinition documentDefinition = (DocumentDefinition) entityData.getValue(BasicDocumentEntity, "DocumentDefinition");
        if (documentDefinition == null) {
            documentDefinition = (DocumentDefinition) entityData.getValue(DocumentEntity, "DocumentDefinition");

            if (documentDefinition == null) {
                documentDefinition = (DocumentDefinition) entityData.getValue(AvailabilityDocumentCheckEntity, "DocumentDefinition");
            }
        }

        return documentDefinition;
    }
    
    /**
     * Null when no definition is found. The instance-level conditions in
     * appendInventoryAndProductMultiplicityInfo treat null like IncrementState.
     */
    private InventoryDocumentActionType getInventoryDocumentActionType(EntityData entityData) throws LibraryException
    {
    	DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
    	InventoryDocumentActionType actionType = null;
    	if(documentDefinition != null)
    		actionType = documentDefinition.getInventoryDocumentActionType();
        return actionType;
    }
    
    private InventoryNarrowingMode getInventoryNarrowMode(EntityData entityData) throws LibraryException
    {
	InventoryNarrowingMode inventoryNarrowMode = null;
    	DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
    
    	if (documentDefinition != null)
    		inventoryNarrowMode = documentDefinition.getInventoryNarrowingMode();
        
        return 	inventoryNarrowMode;
    }
    
    /**
     * Parses the stored text with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException. A missing parameter, or one without a value, yields null.
     */
    private Integer getParamValueAsInt(AppParameterValue paramValue)
    {
    	Integer availabilityQuantityDefaultValueParamValue;
	if ((paramValue != null) && (paramValue.hasValue()))
	{
		availabilityQuantityDefaultValueParamValue = Integer.valueOf(paramValue.getValue());
	}
	else
	{
		availabilityQuantityDefaultValueParamValue = null;
	}
	return availabilityQuantityDefaultValueParamValue;
    }


    
    /**
     * The result depends only on the identity id, so it is fixed for the lifetime of the instance.
     */
    private boolean isDocument()
    {
        boolean result = false;

        int repositoryIdentityId = this.getIdentity().getId();
        if (repositoryIdentityId == DocumentProductListRepository.RepositoryIdentytyId)
        {
            result = true;
        }

        return result;
    }
    
    /**
     * True only for a BasicDocument whose IsSalesPromotionSelected equals 1; every other document
     * kind, and a null document, gives false.
     */
    private boolean isSalesPromotionRealized(EntityData entityData) throws Exception
    {
        boolean result = false;

        Document document = this.getDocument(entityData);

        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument)document;

            if (basicDocument.getIsSalesPromotionSelected() == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }
    
    private boolean isSetInventoryParamValue(EntityData entityData)
    {
		boolean result = false;
		
    	Object inventoryTypeIdValue = entityData.getEntityValueFromDataCollection("InventoryTypeId", DocumentEntity);
    	Object inventoryEntityIdValue = entityData.getEntityValueFromDataCollection("InventoryEntityId", DocumentEntity);
    	Object inventoryEntityElementIdValue = entityData.getEntityValueFromDataCollection("InventoryEntityElementId", DocumentEntity);

    	if (inventoryTypeIdValue != null && inventoryEntityIdValue != null
   				&& inventoryEntityElementIdValue != null) 
    	{
    		result = true;
    	}
    	
    	return result;    	
    }
    
    /**
     * value.equals(1) compares with a boxed Integer, so only an Integer 1 counts; a Long 1 or the
     * text '1' gives false.
     */
    private boolean isSetPromotionParamValue(EntityData entityData)
    {
        boolean result = false;
 
        Object value = entityData.getEntityValueFromDataCollection("IsSetPromotion", BasicDocumentEntity);
        
        if (value != null)
        {
        	result = value.equals(1);       
        }
 
        return result;
    }

    
    /**
     * True when at least one scope narrows to its own products. The loop stops at the first such
     * scope, so the else branch only runs before one is found.
     */
    private boolean onlyProductsFromTheScope(Document document)
    {
        boolean onlyProductsFromTheScope = false;
 
        List<ProductScope> productScopeList = document.getProductScopeList();
 
        if(productScopeList != null)
        {        	
 
           Iterator<ProductScope> iterator = productScopeList.iterator();
           while(!onlyProductsFromTheScope && iterator.hasNext())
           {
                 ProductScope productScope = iterator.next();
                 ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();
 
                 if (productScopeNarrowingMode == ProductScopeNarrowingMode.OnlyProductsFromTheScope)
                 {
                	 onlyProductsFromTheScope = true;
                 }
                 else
                 {
                     onlyProductsFromTheScope = false;
                 }
           }
        }

        return onlyProductsFromTheScope;
	}

    
    /**
     * Collects, in layout order, the source element ids of dynamic columns backed by
     * distribution-history fact definitions. It stores them in a new list element in the entity
     * data; a layout without such columns, or no layout at all, adds an empty list.
     */
    private void prepareEntityDataForDistributionHistoryFact(
            EntityData entityData,
            ClientRequestInfo clientRequestInfo) throws Exception
    {
		RequestContext requestContext = clientRequestInfo.getRequestContext();
		Integer componentColumnLayoutDefinitionId = requestContext.getComponentColumnLayoutDefinitionId();
		
    	DynamicColumnsManager dynamicColumnsManagerInstance = DynamicColumnsManager.getInstance();
		_columns = dynamicColumnsManagerInstance.getComponentDynamicColumnList(componentColumnLayoutDefinitionId);
		int distributionHistoryFactDefinitionEntityId = EntityType.DistributionHistoryFactDefinition.getValue();

		int distributionHistoryFactDefinitionListEntityId = EntityType.DistributionHistoryFactDefinitionList.getValue();
		Entity distributionHistoryFactDefinitionListEntity = new Entity(distributionHistoryFactDefinitionListEntityId);
		
		DistributionHistoryFactDefinitionList distributionHistoryFactDefinitions =
				new DistributionHistoryFactDefinitionList(distributionHistoryFactDefinitionListEntity);
		
		if (_columns != null)
		{
			for (DynamicColumnProperties columnInfo : _columns)
			{
				int definitionEntityId = columnInfo.getSourceId();
				
				if (definitionEntityId == distributionHistoryFactDefinitionEntityId)
				{
					int definitionId = columnInfo.getSourceElementId();
					distributionHistoryFactDefinitions.addDefinitionData(definitionId);
				}		
			}			
		}
		
		entityData.addEntityElement(distributionHistoryFactDefinitionListEntity, distributionHistoryFactDefinitions);
    }

	/**
	 * The audited document id is passed both as the presence source and as the state source.
	 * auditedLinesIds is passed in empty and later read by catalog entry id in
	 * setupAuditedAvailabilityCheckDoucmentColumns.
	 */
	private Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> readDefaultsFromAuditedAvailableCheckDocument(
			Document document, 
			DocumentDefinition documentDefinition,
			Map<Integer, Integer> auditedLinesIds) 
			throws Exception 
	{
		DocumentRepository documentRepository = 
				(DocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());

		Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> availabilityCheckParameters;
		
		Integer auditedDocumentId = document.getAuditedDocumentId();
		availabilityCheckParameters =
				documentRepository.loadAvailabilityCheckResult(
						auditedDocumentId,
						auditedDocumentId,
						documentDefinition.allowProductMultiplication(),
						documentDefinition.getDocumentDetailLevel(),
						auditedLinesIds);
		
		return availabilityCheckParameters;
	}

    /**
     * Looks up the client's most recent availability-check document separately for presence and
     * for state, each only when requested. If either lookup finds a document, both results are
     * loaded in one call; otherwise the passed map is returned unchanged. Keys are (catalog entry
     * id, detail key), and values are (availability, (pseudo quantity, unit id)).
     */
    private Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> readDefaultsFromLastAvailableCheckDocument(
            Document document, 
            DocumentDefinition documentDefinition, 
            Integer availabilityCheckDocumentDefinitionId, 
            Integer availabilityDefaultValueParamValue,
            Integer availabilityQuantityDefaultValueParamValue,
            boolean readPresenceDefaultsFromLastAvailableCheckDocument,
            boolean readStateDefaultsFromLastAvailableCheckDocument,
            Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument) throws Exception
    {
        Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> result = defaultsFromLastDocument;

        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

        // Parameter 32: time period type used when looking up the last document
        IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(
                Integer.valueOf(32),
                availabilityCheckDocumentDefinitionId, document.getClientPartyRoleId());

        Integer timePeriodTypeId = null;

        if (appParameterValue != null && appParameterValue.hasValue())
        {
            timePeriodTypeId = Integer.valueOf(appParameterValue.getValue());
        }

        DocumentRepository documentRepository = (DocumentRepository) RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.Document.getValue());

        Integer customerPartyRoleId = document.getClientPartySummaryId();
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        Integer productCatalogId = document.getProductCatalogId();
        Integer concernsEntityId =  document.getConcernsEntityId();
        Integer concernsEntityElementId =  document.getConcernsEntityElementId();

        // -2929: restrict the lookup to documents of the current user
        Integer lastOtherDocumentId = (readPresenceDefaultsFromLastAvailableCheckDocument == true) ?
                documentRepository.getLastDocumentId(customerPartyRoleId, 
                        (availabilityDefaultValueParamValue != null && availabilityDefaultValueParamValue.equals(Integer.valueOf(-2929)) ? userId : null),
                        timePeriodTypeId, availabilityCheckDocumentDefinitionId, productCatalogId, concernsEntityId, concernsEntityElementId) : null;

        // -2933 limits the state lookup to the current user, just as -2929 does for presence.
        Integer lastOtherDocumentIdForState = (readStateDefaultsFromLastAvailableCheckDocument == true) ?
                documentRepository.getLastDocumentId(customerPartyRoleId, 
                        (availabilityQuantityDefaultValueParamValue != null && availabilityQuantityDefaultValueParamValue.equals(Integer.valueOf(-2933)) ? userId : null),
                        timePeriodTypeId, availabilityCheckDocumentDefinitionId, productCatalogId, concernsEntityId, concernsEntityElementId) : null;

        if (lastOtherDocumentId != null || lastOtherDocumentIdForState != null)
        {
            result = documentRepository.loadAvailabilityCheckResult(lastOtherDocumentId, lastOtherDocumentIdForState,
                    documentDefinition.allowProductMultiplication(), documentDefinition.getDocumentDetailLevel(), null);
        }
        else {
            result = defaultsFromLastDocument;
        }

        return result;
    }

    /**
     * Only precision 0 changes the value. RoundingMode.DOWN cuts towards zero, so 7.8 becomes 7
     * and -2.5 becomes -2; any other precision, or a null, leaves the value as it is.
     */
    private BigDecimal roundTargetAvailabilityIfNeeded(Integer displayScaleType, BigDecimal v)
    {
        BigDecimal result = v;

        if (displayScaleType != null && v != null)
        {
            // Precision 0 means whole numbers
            if (displayScaleType.equals(0))
            {
                result = v.setScale(0, RoundingMode.DOWN);
            }
        }

        return result;
    }

    //region Audit Mode

    private void setupAuditedAvailabilityCheckDoucmentColumns(DataRow dataRow,
                                                              Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromAuditedDocument, 
                                                              Map<Integer, Integer> auditedLinesIds) throws Exception
    {
        // The key uses 0 as its second part, so audited values match product-level entries only,
        // which is the single level the audit setup allows. Availability true, false and null map
        // to the three icon literals. The quantity is converted with the row's unit only when a
        // Multiplier is present.
        Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
        Pair<Integer, Integer> primaryKey = Pair.create(productCatalogEntryId, 0);

        Pair<Boolean, Pair<BigDecimal, Integer>> dataFromAuditedDocument = defaultsFromAuditedDocument.get(primaryKey);

        if (dataFromAuditedDocument != null)
        {
            Pair<BigDecimal, Integer> unitQuantityAndId = dataFromAuditedDocument.second;
            
            Boolean availabilityFromAuditedDoc = dataFromAuditedDocument.first;

            if (availabilityFromAuditedDoc != null)
            {

                if (availabilityFromAuditedDoc == true)
                {
                    dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1704));
                }
                else {
                    dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1705));
                }
            }
            else {
                dataRow.setValue(_auditedAvailabilityColumnIndex, Integer.valueOf(1724));
            }

            dataRow.setValue(_auditedQuantityInPseudounitsColumnIndex, unitQuantityAndId != null ? unitQuantityAndId.first : null);

            BigDecimal quantityFromAuditedDoc = unitQuantityAndId != null ? unitQuantityAndId.first : null;

            if (quantityFromAuditedDoc != null)
            {
                String multiplierValue = dataRow.getValueAsString("Multiplier");

                if (multiplierValue != null)
                {
                    BigDecimal multiplier = new BigDecimal(multiplierValue);

                    Integer unitMultiplicationModeId = dataRow.getValueAsInt("UnitMultiplicationModeId");
                    UnitMultiplicationMode unitMultiplicationMode = UnitMultiplicationMode.getType(unitMultiplicationModeId);

                    BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(quantityFromAuditedDoc, multiplier,
                            unitMultiplicationMode);

                    dataRow.setValue(_auditedQuantityColumnIndex, realQuantity);
                }
            }

            dataRow.setValue(_auditedUnitIdColumnIndex, unitQuantityAndId != null ? unitQuantityAndId.second : null);
        }

        // The audited line id is written for every row, even one without audited values; a missing
        // entry writes null.
        dataRow.setValue(_auditedAvailabilityCheckDocumentLineIdIndex, auditedLinesIds.get(productCatalogEntryId));
    }

    /**
     * Does anything only for the availability-check repository, when parameter 52 equals 1 and the
     * document has an audited document. It throws before touching any row if the detail level is
     * not Product or the stock belongs to the current user's party.
     */
    private void setupAuditedValuesForAvailabilityCheckDocument(EntityData entityData, Document document, DataTable dataTable)
            throws Exception
    {
        boolean isRepositoryForBasicDocument = this.isDocument();

        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        Integer availabilityCheckDocumentDefinitionId = document.getDocumentDefinitionId();

        // Parameter 52: availability check under control (audit mode)
        IAppParameterValue isUnderControlParam = AppParameterValueManager.getInstance().getAppParameterValue(
                Integer.valueOf(52), availabilityCheckDocumentDefinitionId, document);

        boolean isUnderControl = isUnderControlParam.hasValue() && isUnderControlParam.getValueAsInt() == 1 ? true : false;

        boolean readDefaultsFromAuditedAvailableCheckDocument = (isUnderControl && !isRepositoryForBasicDocument && document
                .getAuditedDocumentId() != null);

        Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromAuditedDocument = null;

        if (readDefaultsFromAuditedAvailableCheckDocument)
        {
            DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

            Integer inventoryEntityId = document.getInventoryEntityId();
            Integer inventoryEntityElementId = document.getInventoryEntityElementId();

            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

            PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
            Integer userPartyId = partyRoleRepository.getPartyId(userId);

            // Stock belongs to the user when the inventory entity is a Party and its element id
            // equals the user's party id.
            boolean operatesAtUserState = (inventoryEntityId != null
                    && inventoryEntityId.intValue() == EntityType.Party.getValue() && inventoryEntityElementId != null && inventoryEntityElementId
                    .equals(userPartyId));

            if (documentDetailLevel != DocumentDetailLevel.Product || operatesAtUserState)
            {
                throw new LibraryException(InvalidAuditedDocumentConfigurationTitle, InvalidAuditedDocumentConfigurationMessage);
            }

            Map<Integer, Integer> auditedLinesIds = new HashMap<Integer, Integer>();

            defaultsFromAuditedDocument = this.readDefaultsFromAuditedAvailableCheckDocument(document, documentDefinition, auditedLinesIds);

            boolean onlyProductsFromTheScope = this.onlyProductsFromTheScope(document);
            
            // Indexes are refreshed here because the row helpers below read the unsuffixed index
            // fields.
            this.setupColumnIndexes(dataTable);

            boolean controlEmployerVisibilityAnswerInAuditVisit = document.isControlEmployerVisibilityAnswerInAuditVisit();

            boolean isNewDocument = document.isNew();

            // Audited values are suggested by default. Parameter 288 turns that off only when the
            // document has a communication and the parameter holds a value other than 1.
            boolean suggestAuditedValue = true;

            Integer communicationId = document.getCommunicationId();

            if (communicationId != null)
            {
                CommunicationRepository repo = new CommunicationRepository(null);
                Integer communicationDefinitionId = repo.getCommunicationDefinitionId(communicationId);
                Integer partyRoleId = document.getClientPartyRoleId();

                // Parameter 288: whether audited values are suggested within the communication
                IAppParameterValue param = AppParameterValueManager.getInstance().getAppParameterValue(
                        Integer.valueOf(288),
                        communicationDefinitionId, partyRoleId);

                if (param != null && param.hasValue())
                {
                    if (param.getValueAsInt() == 1)
                    {
                        suggestAuditedValue = true;
                    }
                    else {
                        suggestAuditedValue = false;
                    }
                }
            }

            Iterator<DataRow> iterator = dataTable.getRows().fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                
                // Only a new document with the employer-visibility control flag takes defaults
                // from the audited document. The audited map stands in for the last document, with
                // the modes -2929 and -2933 and the all-products scope -2935.
                if ((isNewDocument == true) && (controlEmployerVisibilityAnswerInAuditVisit == true))
                {
                    Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);

                    if (suggestAuditedValue)
                    {
                        Boolean autoFilledAvailability = this.setupAvaialbilityDefaultValueForRow(documentDefinition,
                                availabilityCheckDocumentDefinitionId, null, -2929, defaultsFromAuditedDocument,
                                -2935, dataRow, null, onlyProductsFromTheScope);
                        
                        BigDecimal autoFilledAvailabilityQuantity = this.setupAvaialbilityQuantityDefaultValueForRow(documentDefinition, 
                                availabilityCheckDocumentDefinitionId, null, -2933,
                                defaultsFromAuditedDocument, -2935, dataRow, isRepositoryForBasicDocument, 
                                onlyProductsFromTheScope);
                        
                        this.setupInspectedRowIndicator(isRepositoryForBasicDocument, dataRow, autoFilledAvailability != null, 
                                autoFilledAvailabilityQuantity != null);

                        if (autoFilledAvailability != null || autoFilledAvailabilityQuantity != null)
                        {
                            document.addProductWithDefaultValue(productCatalogEntryId, autoFilledAvailability, autoFilledAvailabilityQuantity);
                        }
                    }
                }

                // Audited columns are written for every row, whether the document is new or not.
                this.setupAuditedAvailabilityCheckDoucmentColumns(dataRow, defaultsFromAuditedDocument, auditedLinesIds);
            }
        }
    }

    //endregion

    private Boolean setupAvaialbilityDefaultValueForRow(DocumentDefinition documentDefinition,
                                                     Integer availabilityCheckDocumentDefinitionId, 
                                                     AppParameterValueManager appParameterValueManager,
                                                     Integer availabilityDefaultValueParamValue, 
                                                     Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument,
                                                     Integer availabilityDefaultValueScopeParamValue,
                                                     DataRow dataRow,
                                                     Integer reserveAvailabilityDefaultValueParamValue,
                                                     boolean onlyProductsFromTheScope) throws Exception
    {
        // Checks whether the row falls in the default scope, then takes availability from the mode
        // in parameter 28. If the mode gave nothing, it falls back to the reserve parameter 33. A
        // found value is written to Availability as 1 or 0 and returned; null means nothing was
        // set. The switch unboxes the mode, so it must not be null, and both callers pass a
        // non-null value.
        Boolean defaultValueSetupped = null;
        Boolean autoFilledAvailability = null;
        boolean isValidRow = true;

        // Read through _isListingColumnIndex, which setupColumnIndexes sets before every call.
        Integer isListing = dataRow.getValueAsInt(_isListingColumnIndex);
        Boolean isObligatory = dataRow.getValueAsBoolean("IsObligatory");

        // Scope of products the default value applies to
        switch (availabilityDefaultValueScopeParamValue != null ? availabilityDefaultValueScopeParamValue : AvailabilityDefaultValueScopeAllProducts)
        {
            // Example: a row with IsListing 1 passes; a row with IsListing 0 passes only when
            // IsObligatory is true.
            case -3360:
                if (isListing != null && isListing == 1)
                {
                    isValidRow = isListing != null && isListing == 1;
                }
                else {
                    isValidRow = (isObligatory != null && isObligatory == true);
                }
                
                break;

            case -3359:
                isValidRow = (isObligatory != null && isObligatory == true);

                break;

            // When any scope is OnlyProductsFromTheScope, the listing test is skipped and the row
            // stays valid.
            case -2936:

                if (onlyProductsFromTheScope == false)
                {
                    isValidRow = isListing != null && isListing == 1;
                }

                break;
        }
        if (isValidRow == true)
        {
            switch (availabilityDefaultValueParamValue)
            {
                case -2926:

                    autoFilledAvailability = Boolean.FALSE;

                    break;

                case -2927:

                    autoFilledAvailability = Boolean.TRUE;

                    break;

                case -2929:
                case -2928:

                    // Take the availability from the last document
                    if (defaultsFromLastDocument != null)
                    {
                        Integer productCatalogEntryId = dataRow.getValueAsInt(_productCatalogEntryIdColumnIndex);

                        Object secondPrimaryKeyFiled = null;

                        // Without multiplication, or at a level not listed, the detail key stays 0
                        // and matches product-level entries.
                        if (documentDefinition.allowProductMultiplication() != null
                                && documentDefinition.allowProductMultiplication() == true)
                        {
                            // The detail level must not be null.
                            switch (documentDefinition
                                    .getDocumentDetailLevel())
                            {
                                case DocumentAndProduct:

                                    secondPrimaryKeyFiled = dataRow
                                            .getValueAsObject(_availabilityCheckDocumentLineIdColumnIndex);

                                    break;

                                case ProductAndBatch:

                                    secondPrimaryKeyFiled = dataRow.getValueAsObject(_batchIdColumnIndex);

                                    break;

                                case ProductAndSerialNumber:

                                    secondPrimaryKeyFiled = dataRow.getValueAsObject(_serialNumberColumnIndex);

                                    break;

                                default:

                                    break;
                            }
                        }

                        if (secondPrimaryKeyFiled == null)
                        {
                            secondPrimaryKeyFiled = 0;
                        }

                        Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyFiled);

                        Pair<Boolean, Pair<BigDecimal, Integer>> existingValue = defaultsFromLastDocument.get(key);

                        if (existingValue != null)
                        {
                            autoFilledAvailability = existingValue.first;
                        }
                    }

                    break;

                case -2930:

                    // Available when the inventory quantity is greater than zero
                    BigDecimal productInventoryNum = dataRow.getValueAsReal("InventoryQuantityInPseudoUnit");

                    // A null stock gives false, so this mode always yields a value and the reserve
                    // parameter is never consulted.
                    boolean productOnInventory = productInventoryNum != null
                            && productInventoryNum.compareTo(BigDecimal.ZERO) > 0;

                    autoFilledAvailability = productOnInventory;

                    break;

                default:

                    break;
            }

            // Example: -2928 with no entry for the product leaves null, and a reserve value of
            // -2938 then fills unavailable.
            if (autoFilledAvailability == null && reserveAvailabilityDefaultValueParamValue != null)
            {
                switch (reserveAvailabilityDefaultValueParamValue)
                {
                    case -2938:

                        autoFilledAvailability = Boolean.FALSE;

                        break;

                    case -2939:

                        autoFilledAvailability = Boolean.TRUE;

                        break;

                }
            }

            if (autoFilledAvailability != null)
            {
                defaultValueSetupped = autoFilledAvailability;
                dataRow.setValue(_availabilityColumnIndex, autoFilledAvailability == true ? 1 : 0);
            }
        }

        return defaultValueSetupped;

    }

	/**
	 * Each index is -1 when the column is missing from the table.
	 */
	private void setupColumnIndexes(DataTable table)
	{
		DataColumnCollection columns = table.getColumns();
		DataColumn col = columns.get("WasInspected");
		this._wasInspectedColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("WasInspectedFilter");
		this._wasInspectedFilterColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("Quantity");
		this._quantityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("ProductCatalogEntryId");
		this._productCatalogEntryIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("ProductId");
		this._productIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("Availability");
		this._availabilityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("BatchId");
		this._batchIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("IsListing");
		this._isListingColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("SerialNumber");
		this._serialNumberColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AvailabilityCheckDocumentLineId");
		this._availabilityCheckDocumentLineIdColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedAvailability");
		this._auditedAvailabilityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedQuantity");
		this._auditedQuantityColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedAvailabilityCheckDocumentLineId");
		this._auditedAvailabilityCheckDocumentLineIdIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedQuantityInPseudounits");
		this._auditedQuantityInPseudounitsColumnIndex = col == null ? -1 : col.getIndex();
		col = columns.get("AuditedUnitId");
		this._auditedUnitIdColumnIndex = col == null ? -1 : col.getIndex();
	}

	/**
	 * Applies the same scope test as the presence default. It then takes a pseudo quantity from
	 * stock (-2934) or from the last document's state (-2932, -2933), and calculateQuantity
	 * converts, rounds and writes it. Returns the written quantity or null. The switch unboxes the
	 * mode, so it must not be null, and both callers pass a non-null value.
	 */
	private BigDecimal setupAvaialbilityQuantityDefaultValueForRow
	(
			DocumentDefinition currentDocumentDefinition,
			Integer availabilityCheckDocumentDefinitionId, 
			AppParameterValueManager manager,
			Integer availabilityQuantityDefaultValueParamValue, 
			Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument,
			Integer availabilityDefaultValueScopeParamValue, 
			DataRow row, 
			boolean isRepositoryForBasicDocument,
			boolean onlyProductsFromTheScope
	) throws Exception
	{
		BigDecimal availabilityQuantity = null;
		// Starts as true, so any scope value not listed below accepts every row. A missing
		// scope value is treated like the all-products scope.
		boolean isValidRow = true;
		Integer isListing = row.getValueAsInt(this._isListingColumnIndex);
		Boolean isObligatory = row.getValueAsBoolean("IsObligatory");

		switch(availabilityDefaultValueScopeParamValue != null ? availabilityDefaultValueScopeParamValue : AvailabilityDefaultValueScopeAllProducts)
		{
			case -3360:
				// Listing rows are valid; other rows need IsObligatory to be true.
				if(isListing != null && isListing == 1)
				{
					if(isListing != null && isListing == 1)
					{
						isValidRow = true;
					}
					else
					{
						isValidRow = false;
					}
				}
				else if (isObligatory == null || !isObligatory)
				{
					isValidRow = false;
				}
				else
				{
					isValidRow = true;
				}
				break;
			case -3359:
				if (isObligatory == null || !isObligatory)
				{
					isValidRow = false;
				}
				else
				{
					isValidRow = true;
				}
				break;
			case -2936:
				if(!onlyProductsFromTheScope)
				{
					if(isListing != null && isListing == 1)
					{
						isValidRow = true;
					}
					else
					{
						isValidRow = false;
					}
				}
				break;
		}

		if (isValidRow)
		{
			BigDecimal availabilityPseudoQuantity = null;
			switch (availabilityQuantityDefaultValueParamValue)
			{
				case -2934:
					availabilityPseudoQuantity = row.getValueAsReal("InventoryQuantityInPseudoUnit");
					break;
				case -2933:
				case -2932:
					if (defaultsFromLastDocument != null)
					{
						Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");
						Object secondPrimaryKeyFiled = null;
						if (currentDocumentDefinition.allowProductMultiplication() != null
								&& currentDocumentDefinition.allowProductMultiplication())
						{
							// the second key column depends on the position of the detail level in its enum
							switch (currentDocumentDefinition.getDocumentDetailLevel().ordinal())
							{
								// Ordinals follow the declaration order of DocumentDetailLevel, so
								// reordering that enum changes which column supplies the key.
								case 1:
									secondPrimaryKeyFiled = row.getValueAsObject(this._availabilityCheckDocumentLineIdColumnIndex);
									break;
								case 2:
									secondPrimaryKeyFiled = row.getValueAsObject(this._batchIdColumnIndex);
									break;
								case 3:
									secondPrimaryKeyFiled = row.getValueAsObject(this._serialNumberColumnIndex);
									break;
							}
						}

						if (secondPrimaryKeyFiled == null)
						{
							secondPrimaryKeyFiled = 0;
						}

						Pair<Integer, Object> key = Pair.create(productCatalogEntryId, secondPrimaryKeyFiled);
						Pair<Boolean, Pair<BigDecimal, Integer>> value = defaultsFromLastDocument.get(key);
						if (value != null)
						{
							// The state default is the pseudo quantity stored with the last
							// document's entry; an entry without a state leaves null.
							Pair<BigDecimal, Integer> tmpValue = value.second;
							if (tmpValue != null)
							{
								availabilityPseudoQuantity = tmpValue.first;
							}
						}
					}
					break;
				default:
					break;
			}

			if (availabilityPseudoQuantity != null)
			{
				// calculateQuantity also writes the converted value into the row.
				availabilityQuantity = this.calculateQuantity(row, isRepositoryForBasicDocument, availabilityPseudoQuantity);
			}
		}

		return availabilityQuantity;
	}

	/**
	 * Fills default availability and availability quantity for new documents, or survey answers
	 * when survey attributes are configured. Each filled product is recorded on the document
	 * through addProductWithDefaultValue. An existing document without survey attributes gets no
	 * defaults, because every setting flag below requires isNew.
	 */
	private void setupDefaultValuesForAvailabilityCheckDocument
	(
			EntityData referenceData, 
			Document defaultedDocument, 
			DataTable table,
			List<DataRow> productsOutsideScope
	) throws Exception
	{
		boolean isRepositoryForBasicDocument = this.isDocument();
		boolean isNew;

		if (isRepositoryForBasicDocument)
		{
			Document realtedDocument = defaultedDocument.getReleatedDocument();

			// The basic-document repository counts as new when the related availability document
			// is missing or not yet saved.
			isNew = (realtedDocument == null) || realtedDocument.isNew();
		}
		else
		{
			isNew = defaultedDocument.isNew();
		}

		DocumentDefinition currentDocumentDefinition = this.getDocumentDefinition(referenceData);
		// The basic-document repository takes the availability-check definition linked from its
		// own definition; the check repository uses the document's own definition.
		Integer availabilityCheckDocumentDefinitionId = isRepositoryForBasicDocument
				? currentDocumentDefinition.getAvailabilityDocumentDefinitionId()
				: defaultedDocument.getDocumentDefinitionId();

		if (availabilityCheckDocumentDefinitionId != null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();
			Integer clientPartyRoleId = defaultedDocument.getClientPartyRoleId();
			// Parameters 122 and 123 name survey attributes for presence and for state. When
			// either is set, survey answers replace every other default source.
			IAppParameterValue appParameterValue = manager.getAppParameterValue(Integer.valueOf(122),
					availabilityCheckDocumentDefinitionId, clientPartyRoleId);
			IAppParameterValue quantityAppParameterValue = manager.getAppParameterValue(Integer.valueOf(123),
					availabilityCheckDocumentDefinitionId, clientPartyRoleId);
			Integer attributeIdForPresence = appParameterValue.hasValue() ? appParameterValue.getValueAsInt() : null;
			boolean readPresenceDefaultsFromSurvey = attributeIdForPresence != null;
			Integer attributeIdForState = quantityAppParameterValue.hasValue() ? quantityAppParameterValue.getValueAsInt() : null;
			boolean readStateDefaultsFromSurvey = attributeIdForState != null;
			boolean readDefaultsFromSurvey = readPresenceDefaultsFromSurvey || readStateDefaultsFromSurvey;

			defaultedDocument.setHasDefaultValuesFromSurvey(readDefaultsFromSurvey);

			Iterator<DataRow> iterator = null;

			if (!isNew && !readDefaultsFromSurvey)
			{
				if (!productsOutsideScope.isEmpty())
				{
					iterator = productsOutsideScope.iterator();
				}
			}
			else
			{
				DataRowCollection rows = table.getRows();
				iterator = rows.fullIterator();
			}

			if (iterator != null)
			{
				// Parameter 36 lists correlation rules between presence and quantity; the values
				// -2948, -2947 and -2946 are checked in the row loop.
				IAppParameterValue availabilityCorelationValue =
						AppParameterValueManager.getInstance().
								getAppParameterValue(Integer.valueOf(36),
										availabilityCheckDocumentDefinitionId, clientPartyRoleId);
				List<Integer> availabilityCorelation = availabilityCorelationValue.hasValue() ?
						availabilityCorelationValue.getIntValues() : null;
				IAppParameterValue appParameterAvailabilityDefaultValue = manager.getAppParameterValue(
						Integer.valueOf(28),
						availabilityCheckDocumentDefinitionId, clientPartyRoleId
				);
				Integer availabilityDefaultValueParamValue = this.getParamValueAsInt((AppParameterValue)
						appParameterAvailabilityDefaultValue);
				IAppParameterValue appParameterAvailabilityQuantityDefualtValue = manager.getAppParameterValue
						(Integer.valueOf(29),
						availabilityCheckDocumentDefinitionId, referenceData);
				Integer availabilityQuantityDefaultValueParamValue = this.getParamValueAsInt
						((AppParameterValue) appParameterAvailabilityQuantityDefualtValue);
				// Example: a new document with parameter 28 set to -2928 and no survey attributes
				// reads presence from the last document.
				boolean readPresenceDefaultsFromLastAvailableCheckDocument = isNew && !readDefaultsFromSurvey &&
						availabilityDefaultValueParamValue != null &&
								(availabilityDefaultValueParamValue.equals(-2928) ||
										availabilityDefaultValueParamValue.equals(-2929));
				boolean readStateDefaultsFromLastAvailableCheckDocument = isNew && !readDefaultsFromSurvey &&
						availabilityQuantityDefaultValueParamValue != null &&
								(availabilityQuantityDefaultValueParamValue.equals(-2932) ||
										availabilityQuantityDefaultValueParamValue.equals(-2933));
				boolean readDefaultsFromLastAvailableCheckDocument = readPresenceDefaultsFromLastAvailableCheckDocument
						|| readStateDefaultsFromLastAvailableCheckDocument;
				// -2925 and -2931 switch off the presence default and the quantity default
				// respectively.
				boolean setAvailabilityDefualtValue = isNew && !readDefaultsFromSurvey &&
						availabilityDefaultValueParamValue != null &&
								!availabilityDefaultValueParamValue.equals(-2925);
				boolean setAvailabilityQuantityDefualtValue = isNew && !readDefaultsFromSurvey &&
						availabilityQuantityDefaultValueParamValue != null &&
								!availabilityQuantityDefaultValueParamValue.equals(-2931);
				boolean setDefaults = setAvailabilityDefualtValue || setAvailabilityQuantityDefualtValue ||
						readStateDefaultsFromSurvey || readPresenceDefaultsFromSurvey;
				Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> defaultsFromLastDocument = null;

				if (readDefaultsFromLastAvailableCheckDocument)
				{
					defaultsFromLastDocument = this.readDefaultsFromLastAvailableCheckDocument(defaultedDocument,
							currentDocumentDefinition, availabilityCheckDocumentDefinitionId,
							availabilityDefaultValueParamValue, availabilityQuantityDefaultValueParamValue,
							readPresenceDefaultsFromLastAvailableCheckDocument,
							readStateDefaultsFromLastAvailableCheckDocument, defaultsFromLastDocument);
				}

				IAppParameterValue appParameterQuantityAvailabilityDefaultValueScope = manager.getAppParameterValue(Integer.valueOf(30), availabilityCheckDocumentDefinitionId, referenceData);
				Integer availabilityDefaultValueScopeParamValue = this.getParamValueAsInt((AppParameterValue) appParameterQuantityAvailabilityDefaultValueScope);
				if (setDefaults)
				{
					IAppParameterValue appParameterReserveAvailabilityDefaultValue = manager.getAppParameterValue(Integer.valueOf(33), availabilityCheckDocumentDefinitionId, defaultedDocument);
					Integer reserveAvailabilityDefaultValueParamValue = this.getParamValueAsInt((AppParameterValue) appParameterReserveAvailabilityDefaultValue);
					boolean onlyProductsFromTheScope = this.onlyProductsFromTheScope(defaultedDocument);
					SparseArray<BigDecimal> presenceFromSurveys = null;
					SparseArray<BigDecimal> stateFromSurveys = null;
					if (readDefaultsFromSurvey)
					{
						SurveySectionEntryRepository surveySectionEntryRepository = new SurveySectionEntryRepository(null);
						if (attributeIdForPresence != null)
						{
							presenceFromSurveys = surveySectionEntryRepository.getAnswersFromSurveys(attributeIdForPresence, defaultedDocument, true);
						}

						if (attributeIdForState != null)
						{
							stateFromSurveys = surveySectionEntryRepository.getAnswersFromSurveys(attributeIdForState, defaultedDocument, false);
						}
					}

					// Indexes must be set before the loop, which reads them for every row.
					this.setupColumnIndexes(table);

					while (iterator.hasNext())
					{
						DataRow row = iterator.next();
						Integer productCatalogEntryId = row.getValueAsInt(this._productCatalogEntryIdColumnIndex);
						Integer productId = row.getValueAsInt(this._productIdColumnIndex);
						BigDecimal productQuantity = null;
						Boolean productAvailability = null;

						// A survey answer above zero means available. With rule -2948 an available
						// product also gets quantity 1; with rule -2947 an unavailable one gets 0.
						// Example: answer 0 with -2947 listed gives Availability 0 and quantity 0.
						if (presenceFromSurveys != null)
						{
							BigDecimal valueFromSurvey = presenceFromSurveys.get(productId);
							if (valueFromSurvey != null)
							{
								productAvailability = valueFromSurvey.compareTo(BigDecimal.ZERO) > 0;
								row.setValue(this._availabilityColumnIndex, productAvailability ? 1 : 0);

								if (availabilityCorelation != null)
								{
									if (productAvailability)
									{
										if (availabilityCorelation.contains(-2948))
										{
											row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", BigDecimal.ONE);
											productQuantity = BigDecimal.ONE;
										}
									}
									else
									{
										if (availabilityCorelation.contains(-2947))
										{
											row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", BigDecimal.ZERO);
											productQuantity = BigDecimal.ZERO;
										}
									}
								}
							}
						}
						else if (setAvailabilityDefualtValue)
						{
							productAvailability = this.setupAvaialbilityDefaultValueForRow(currentDocumentDefinition,
									availabilityCheckDocumentDefinitionId, manager, availabilityDefaultValueParamValue,
									defaultsFromLastDocument, availabilityDefaultValueScopeParamValue,
									row, reserveAvailabilityDefaultValueParamValue, onlyProductsFromTheScope);
						}

						// A survey quantity overrides any quantity set by the presence rules.
						// Above the small constant threshold, rule -2946 makes the product
						// available; at or below it, rule -2947 makes it unavailable.
						if (stateFromSurveys != null)
						{
							BigDecimal valueFromSurvey = stateFromSurveys.get(productId);

							if (valueFromSurvey != null)
							{
								productQuantity = valueFromSurvey;
								row.setValue(isRepositoryForBasicDocument ? "AvailabilityQuantity" : "Quantity", productQuantity);

								if (availabilityCorelation != null)
								{
									BigDecimal conditionAvailability = BigDecimal.valueOf(9.99999993922529e-09);
									if (productQuantity.compareTo(conditionAvailability) > 0)
									{
										if (availabilityCorelation.contains(-2946))
										{
											row.setValue(this._availabilityColumnIndex, 1);
											productAvailability = true;
										}
									}
									else
									{
										if (availabilityCorelation.contains(-2947))
										{
											row.setValue(this._availabilityColumnIndex, 0);
											productAvailability = false;
										}
									}
								}
							}
						}
						else if (setAvailabilityQuantityDefualtValue)
						{
							productQuantity = this.setupAvaialbilityQuantityDefaultValueForRow(currentDocumentDefinition,
									availabilityCheckDocumentDefinitionId, manager, availabilityQuantityDefaultValueParamValue,
									defaultsFromLastDocument, availabilityDefaultValueScopeParamValue,
									row, isRepositoryForBasicDocument, onlyProductsFromTheScope);
						}

						// WasInspected is rewritten for every visited row, including rows that
						// received no default.
						this.setupInspectedRowIndicator(isRepositoryForBasicDocument, row, productAvailability != null, productQuantity != null);
						if (productAvailability == null && productQuantity == null) {
							continue;
						}

						defaultedDocument.addProductWithDefaultValue(productCatalogEntryId, productAvailability, productQuantity);
					}
				}
			}
		}
	}

    //#endregion

    //#region Private methods

    /**
     * Ustawiamy wskazanie pozycji jako wprowadzonej lub jako wprowadzonej i pominiętej (dla dokumentu podstawowego).
     * Na tym etapie uznajemy pozycję za sprawdzoną, tzn. wprowadzoną, jeżeli wypełniłem ilość lub jeżeli wypełniłem stan lub pominąłem.
     */
    private void setupInspectedRowIndicator(boolean isRepositoryForBasicDocument, DataRow dataRow, boolean isAvailabilitySetted, boolean isAvailabilityQuantitySetted)
            throws Exception
    {
        /*
            DOKUMENT PODSTAWOWY:
            TB - WYPEŁNIONY LUB POMINIĘTY, ILOSC - PUSTA
                WASINSPECTED = 2, WASINSPECTEDFILTER = 0
            TB - WYPEŁNIONY LUB POMINIĘTY, ILOSC - WYPEŁNIONA
                WASINSPECTED = 3, WASINSPECTEDFILTER = 1
            TB - PUSTY, ILOSC - WYPEŁNIONA
                WASINSPECTED = 1, WASINSPECTEDFILTER = 1
            TB - PUSTY, ILOSC - PUSTA
                WASINSPECTED = 0, WASINSPECTEDFILTER = 0

        DOKUMENT TB:
            TB - WYPEŁNIONY LUB POMINIĘTY
                WASINSPECTED = 1
            TB - PUSTY
                WASINSPECTED = 0
        */

        Integer wasInspectedValue = null;
        // Quantity is the row's own Quantity column, read as an object, so only NULL counts as
        // empty and a zero quantity counts as filled.
        Integer wasInspectedFilterValue = null;

        if (isRepositoryForBasicDocument)
        {
            Object quantityValueObject = dataRow.getValueAsObject(this._quantityColumnIndex);
            boolean isQuantitySetted = (quantityValueObject != null);

            if ((isAvailabilityQuantitySetted || isAvailabilitySetted) && isQuantitySetted)
            {
                wasInspectedValue = 3;
                wasInspectedFilterValue = 1;
            }
            else if ((isAvailabilityQuantitySetted || isAvailabilitySetted) && !isQuantitySetted)
            {
                wasInspectedValue = 2;
                wasInspectedFilterValue = 0;
            }
            else if (!isAvailabilityQuantitySetted && !isAvailabilitySetted  && isQuantitySetted)
            {
                wasInspectedValue = 1;
                wasInspectedFilterValue = 1;
            }
            else
            {
                wasInspectedValue = 0;
                wasInspectedFilterValue = 0;
            }

            dataRow.setValue(this._wasInspectedFilterColumnIndex, wasInspectedFilterValue);
        }
        else
        {
            /* W dokumencie TB jeżeli wypełniono lub pominięto TB to oznaczamy pozycję jako wprowadzoną */
            wasInspectedValue = (isAvailabilityQuantitySetted || isAvailabilitySetted ? 1 : 0);
        }

        // The check-only repository writes only WasInspected and leaves WasInspectedFilter as
        // queried.
        dataRow.setValue(this._wasInspectedColumnIndex, wasInspectedValue);
    }

    /**
     * Metoda w celu przypisania precyzji ilości (0, 2, 3).
     *
     * @param document Dokument.
     * @param dataTable Dane dla listy produktów w dokumencie.
     */
    private void setupQuantityPrecision(Document document, DataTable dataTable)
            throws Exception
    {
        // A value-measure definition sets QuantityPrecision to 2 and stops. A price-and-quantity
        // definition sets PricePrecision to 2 and continues with the divisibility rules.
        DocumentDefinition documentDefinition = document.getDocumentDefinition();
        DataRowCollection dataRowCollection = dataTable.getRows();
        createIndexesForDataTable(dataRowCollection);

        if (documentDefinition.isValueMeasure())
        {
            /* W przypadku definicji typu wartościowego, precyzja ilości jest zawsze równa 2. */
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();

                dataRow.setValue(this._quantityPrecisionColumnIndex2, 2);
            }

            return;
        }
        else if (documentDefinition.isPriceAndQuantityMeasure())
        {
            /* W przypadku definicji typu wartościowo-ilościowego, precyzja ceny jest zawsze równa 2. */
            Iterator<DataRow> iterator = dataRowCollection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();

                dataRow.setValue(this._pricePrecisionColumnIndex2, 2);
            }
        }

        Integer productCatalogId = document.getProductCatalogId();

        Integer divisibilityMarkerDefinitionId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();
        Integer availabilityDivisibilityMarkerDefinitionId = null;

        // Only a BasicDocument can supply the divisibility marker of a related availability
        // document.
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) document;
            AvailabilityCheckDocument relatedAvailabilityDocument = basicDocument.getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityDocument != null)
            {
                DocumentDefinition availabilityDocumentDefinition = relatedAvailabilityDocument.getDocumentDefinition();
                availabilityDivisibilityMarkerDefinitionId = availabilityDocumentDefinition.getDivisibilityUnitMarkerDefinitionId();
            }
        }

        // Example: the divisible units of catalog entry 120 are [4, 7]. A row with unit 7 gets
        // precision 3, a row with unit 5 gets 0, and a row with a null unit keeps its queried
        // value.
        if ((divisibilityMarkerDefinitionId != null) || (availabilityDivisibilityMarkerDefinitionId != null))
        {
            ProductUnitRepository productUnitRepository = new ProductUnitRepository();

            Map<Integer, List<Integer>> divisibleUnits = (divisibilityMarkerDefinitionId == null ? null : productUnitRepository.getDivisibleUnitsByMarkerDefinition(divisibilityMarkerDefinitionId, productCatalogId));
            Map<Integer, List<Integer>> availabilityDivisibleUnits =
                    (availabilityDivisibilityMarkerDefinitionId == null
                        ? null
                        : productUnitRepository.getDivisibleUnitsByMarkerDefinition(availabilityDivisibilityMarkerDefinitionId, productCatalogId));

            boolean isDivisibleUnitsAvailable = ((divisibleUnits != null) && (!divisibleUnits.isEmpty()));
            boolean isAvailabilityDivisableUnitsAvailable = ((availabilityDivisibleUnits != null) && (!availabilityDivisibleUnits.isEmpty()));

            if (isDivisibleUnitsAvailable || isAvailabilityDivisableUnitsAvailable)
            {
                Iterator<DataRow> iterator = dataRowCollection.fullIterator();

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();
                    Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex2);

                    if (isDivisibleUnitsAvailable)
                    {
                        Integer unitId = dataRow.getValueAsInt(this._unitIdColumnIndex2);

                        if (unitId != null)
                        {
                            List<Integer> productDivisibleUnits = divisibleUnits.get(productCatalogEntryId);
                            Integer quantityPrecision = ((productDivisibleUnits != null) && productDivisibleUnits.contains(unitId)) ? 3 : 0;

                            dataRow.setValue(this._quantityPrecisionColumnIndex2, quantityPrecision);
                        }
                    }

                    // Availability precision is set only when the table has an AvailabilityUnitId
                    // column.
                    if (isAvailabilityDivisableUnitsAvailable && dataRow.containsColumn("AvailabilityUnitId"))
                    {
                        Integer availabilityUnitId = dataRow.getValueAsInt(this._availabilityUnitIdColumnIndex2);

                        if (availabilityUnitId != null)
                        {
                            List<Integer> productDivisibleUnits = availabilityDivisibleUnits.get(productCatalogEntryId);
                            Integer quantityPrecision = ((productDivisibleUnits != null) && productDivisibleUnits.contains(availabilityUnitId)) ? 3 : 0;

                            dataRow.setValue(this._availabilityQuantityPrecisionColumnIndex2, quantityPrecision);
                        }
                    }
                }
            }
        }
    }

    /**
     * Metoda ustawia wartość dla szybkiego sprwdzenia dostępności.
     *
     * @param entityData Obiekt encji.
     * @param document Dokument.
     * @param dataTable Dane listy pozycji.
     */
    private void setupTwoStateCheck(EntityData entityData, Document document, DataTable dataTable)
            throws Exception
    {
        // The basic-document repository takes the availability definition from its own definition,
        // the check repository the document's. Without one, the column is left as queried.
        boolean hasContext = this.isDocument();
        DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);

        Integer availabilityCheckDocumentDefinitionId = null;

        if (hasContext)
        {
            availabilityCheckDocumentDefinitionId = documentDefinition.getAvailabilityDocumentDefinitionId();
        }
        else
        {
            availabilityCheckDocumentDefinitionId = document.getDocumentDefinitionId();
        }

        if (availabilityCheckDocumentDefinitionId != null)
        {
            boolean isTwoStateCheck = document.isAvailabilityDocumentTwoStateCheck();

            if (isTwoStateCheck)
            {
                DataColumnCollection dataColumnCollection = dataTable.getColumns();
                DataColumn dataColumn = dataColumnCollection.get("IsListing");
                int isListingColumnIndex = ((dataColumn == null) ? -1 : dataColumn.getIndex());
                dataColumn = dataColumnCollection.get("TwoStateAvailabilityCheck");
                int twoStateAvailabilityCheckColumnIndex = ((dataColumn == null) ? -1 : dataColumn.getIndex());

                // The AllProducts scope writes 1 on every row; otherwise only rows whose IsListing
                // is true get 1 and the rest get 0.
                boolean isAllowedForAll = ((document.getAvailabilityDocumentTwoStateCheckScope()) == AvailabilityDocumentTwoStateCheckScope.AllProducts);

                DataRowCollection dataRowCollection = dataTable.getRows();
                Iterator<DataRow> iterator = dataRowCollection.fullIterator();

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();
                    int value = 1;

                    if (!isAllowedForAll)
                    {
                        Boolean isListing = dataRow.getValueAsBoolean(isListingColumnIndex);

                        if ((isListing != null) && isListing)
                        {
                            value = 1;
                        }
                        else
                        {
                            value = 0;
                        }
                    }

                    dataRow.setValue(twoStateAvailabilityCheckColumnIndex, value);
                }
            }
        }
    }

    /**
     * Metoda w celu aktualizacji wartości wyrażenia sql.
     */
    private boolean updateColumnValue(StringBuilder columnUpdateValueSql, boolean caseBegin, String entryAcyncAlias, boolean isTmpTableCreated, boolean addedInBackOffice)
    {
        // Example: the first call gives 'CASE WHEN  ( psl0.ProductScopeId IS NOT NULL AND
        // psl0.IsPlanned = 0 ) '. A second call with isTmpTableCreated false appends ' OR  (
        // psl1.ProductScopeId IS NOT NULL ) '. The method returns true so the caller keeps ORing,
        // and finishColumnQuery adds the THEN part.
        if (!caseBegin)
        {
            caseBegin = true;

            columnUpdateValueSql.append("CASE WHEN ");
        }
        else
        {
            columnUpdateValueSql.append(" OR ");
        }

        columnUpdateValueSql.append(" ( ");
        columnUpdateValueSql.append(entryAcyncAlias);
        columnUpdateValueSql.append(".ProductScopeId IS NOT NULL");
        if (isTmpTableCreated)
        {
            columnUpdateValueSql.append(" AND ");
            columnUpdateValueSql.append(entryAcyncAlias);
            columnUpdateValueSql.append(".IsPlanned = ");
            columnUpdateValueSql.append(addedInBackOffice ? "1" : "0");
        }
        columnUpdateValueSql.append(" ) ");

        return caseBegin;
    }

    /**
     * Metoda w celu aktualizacji wartości wyrażenia sql.
     */
    private boolean updateIsCompliantBaseColumnValue(StringBuilder columnUpdateValueSql, boolean caseBegin, String entryAcyncAlias)
    {
        // Follows the same opening rule as updateColumnValue but tests IFNULL(alias.IsCompliant,
        // 0) = 1, so a product without a line counts as not compliant.
        if (!caseBegin)
        {
            caseBegin = true;

            columnUpdateValueSql.append("CASE WHEN ");
        }
        else
        {
            columnUpdateValueSql.append(" OR ");
        }

        columnUpdateValueSql.append("IFNULL(");
        columnUpdateValueSql.append(entryAcyncAlias);
        columnUpdateValueSql.append(".IsCompliant, 0) = 1");

        return caseBegin;
    }

    //#endregion

}
