/*
 * Stores settlement document lines in dbo_SettlementDocumentLine and reads them back together with
 * read-only details about the document or document line each one settles. Writes go through
 * modify, which picks an insert, update or delete from the entity state, builds the values with
 * the shared createParams list, and then calls the inherited modifyAllAttributes. Loading a
 * document's lines has two steps: loadPositionsDetails runs one of two detail queries and caches
 * one value row per line id in _lineValues, then each row of the collection query is turned into
 * an entity by fillEntity, which copies the cached details in. The select column lists,
 * createIndexTable and the index positions read in fillEntity all share one column order. A
 * separate aggregate query sums settled and cancelled amounts that are not yet included, counting
 * only lines whose document appears in the locked-document view.
 */
package mobile.touch.repository.document.settlement;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.repository.document.DocumentLineRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for settlement document lines; it is built only through Builder, because the
 * constructor is private.
 */
public class SettlementDocumentLineRepository
//--- Extends	
	extends DocumentLineRepository
//---
{
//--- Query constants
	
	private static final String TableName = "dbo_SettlementDocumentLine";
	
	/**
	 * Sets the length of each cached details array in loadPositionsDetails; slots 0 to 18 are
	 * filled and read, in the same order in both methods.
	 */
	private static final int DetailsColumnCount = 20;

	private static final String InsertQuery =
		"insert into dbo_SettlementDocumentLine ( " +
		" DocumentId, " +
		" IsIncluded, " +
		" SalesTaxPolicy, " +
		" SettledEntityElementId, " +
		" SettledEntityId, " +
		" SettledGrossValue, " +
		" SettledNetValue, " +
		" SettledQuantity, " +
		" SettlementDocumentLineId, " +
		" Tax, " +
		" TaxationRate, " +
		" UnitId, " +
		" Comment, " +
		" CancelledQuantity, " +
		" CancelledGrossValue, " +
		" CancelledNetValue, " +
		" SelectedBudgetUseDefinitionId, " +
		" SelectedBudgetId, " +
		" SettledNetPrice, " +
		" SettledGrossPrice " +
		" ) values ( " +
		" @DocumentId, " +
		" @IsIncluded, " +
		" @SalesTaxPolicy, " +
		" @SettledEntityElementId, " +
		" @SettledEntityId, " +
		" @SettledGrossValue, " +
		" @SettledNetValue, " +
		" @SettledQuantity, " +
		" @SettlementDocumentLineId, " +
		" @Tax, " +
		" @TaxationRate, " +
		" @UnitId," +
		"@Comment," +
		"@CancelledQuantity, @CancelledGrossValue, @CancelledNetValue," +
		"@SelectedBudgetUseDefinitionId, @SelectedBudgetId, @SettledNetPrice, @SettledGrossPrice )";

	/**
	 * Updates every column except the key, matched by SettlementDocumentLineId; it uses the same
	 * createParams list as the insert, so the extra parameters go unused.
	 */
	private static final String UpdateQuery =
		"update dbo_SettlementDocumentLine set " +
		"DocumentId = @DocumentId, " +
		"IsIncluded = @IsIncluded, " +
		"SalesTaxPolicy = @SalesTaxPolicy, " +
		"SettledEntityElementId = @SettledEntityElementId, " +
		"SettledEntityId = @SettledEntityId, " +
		"SettledGrossValue = @SettledGrossValue, " +
		"SettledNetValue = @SettledNetValue, " +
		"SettledQuantity = @SettledQuantity, " +
		"Tax = @Tax, " +
		"TaxationRate = @TaxationRate, " +
		"UnitId = @UnitId, " + 
		"Comment = @Comment," +
		" CancelledQuantity = @CancelledQuantity, CancelledGrossValue = @CancelledGrossValue, CancelledNetValue = @CancelledNetValue," +
		"SelectedBudgetUseDefinitionId = @SelectedBudgetUseDefinitionId, SelectedBudgetId = @SelectedBudgetId, SettledNetPrice = @SettledNetPrice, SettledGrossPrice = @SettledGrossPrice " +
		"where " +
		"SettlementDocumentLineId = @SettlementDocumentLineId";

	/**
	 * Has no where clause of its own; find passes it through the inherited bindParameters together
	 * with the entity identity to build the final query text.
	 */
	private static final String SelectQuery =
		"select " +
		"DocumentId, " +
		"IsIncluded, " +
		"SalesTaxPolicy, " +
		"SettledEntityElementId, " +
		"SettledEntityId, " +
		"SettledGrossValue, " +
		"SettledNetValue, " +
		"SettledQuantity, " +
		"SettlementDocumentLineId, " +
		"Tax, " +
		"TaxationRate, " +
		"UnitId," +
		"Comment," +
		"CancelledQuantity, " +
		"CancelledGrossValue, " +
		"CancelledNetValue, " +
		"SelectedBudgetUseDefinitionId," + 
		"SelectedBudgetId," + 
		"SettledNetPrice," + 
		"SettledGrossPrice " + 
		"from dbo_SettlementDocumentLine sdl";

	/**
	 * Returns every line of one settlement document; the columns match SelectQuery so that
	 * createIndexTable and fillEntity work on both readers.
	 */
	private static final String SelectCollectionQuery =
		"select " +
		"DocumentId, " +
		"IsIncluded, " +
		"SalesTaxPolicy, " +
		"SettledEntityElementId, " +
		"SettledEntityId, " +
		"SettledGrossValue, " +
		"SettledNetValue, " +
		"SettledQuantity, " +
		"SettlementDocumentLineId, " +
		"Tax, " +
		"TaxationRate, " +
		"UnitId," +
		"Comment, " +
		"CancelledQuantity," + 
		" CancelledGrossValue, " +
		" CancelledNetValue, " +
		"SelectedBudgetUseDefinitionId," + 
		"SelectedBudgetId," + 
		"SettledNetPrice," + 
		"SettledGrossPrice " + 
		"from dbo_SettlementDocumentLine where " +
		"DocumentId = @DocumentId";
	
	private static final String DeleteQuery =
		"delete from dbo_SettlementDocumentLine where SettlementDocumentLineId = @SettlementDocumentLineId";
	
	private static final String DeleteCollectionQuery =
		"delete from dbo_SettlementDocumentLine where DocumentId in (@DocumentIdCollection)";

	private static final String SelectDocumentDetailsQuery =
		"select distinct " + 
		"	null as ProductCatalogEntryId," +
		"	sdl.SettlementDocumentLineId as SettlementDocumentLineId," + 
		"	doc.DocumentId as SettledDocumentId," +
		"	doc.DocumentNumber as DocumentNumber, " + 
		"	docd.Name as DocumentTypeName, " +
		"	docd.DocumentDefinitionId as SettledDocumentDefinitionId, " +
		"	docd.DocumentStereotypeId as SettledDocumentStereotypeId, " +
		"	doc.Remarks as DocumentRemarks, " + 
		"	doc.CreateDate as DocumentCreateDate, " +
		"	cpr.Name as ClientName, " + 
		"	epr.Name as EmployeeName, " + 
		"	case when (@PriceTypeId = 1) " +
		"	then doc.NetValue " + 
		"	else doc.GrossValue  " +
		"	end as PositionValue, " +
		"	case when (@PriceTypeId = 1) " +
		"	then ifnull(doc.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0) " +
		"	else ifnull(doc.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0) " +
		"	end  as PositionSettledValue, " +
		"	case when (@PriceTypeId = 1) " +
		"	then doc.NetValue - (ifnull(doc.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0)) " +
		"	else doc.GrossValue - (ifnull(doc.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0)) " +
		"	end as RemainingValue, " +
		"	case when (@PriceTypeId = 1) " +
		"	then doc.GrossValue - (ifnull(doc.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0)) " +
		"	else doc.NetValue - (ifnull(doc.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0)) " +
		"	end as RemainingRevertedValue, " +
		"	null as PositionPseudoQuantity, " +
		"	null as PositionSettledPseudoQuantity, " +
		"	null as PositionRemainingPseudoQuantity, " +
		"	null as InventoryQuantityInPseudoUnit, " +
		"	null as InventoryQuantity " +
		"from dbo_SettlementDocumentLine sdl " +
		"	inner join dbo_Document doc on doc.DocumentId = sdl.SettledEntityElementId and sdl.SettledEntityId = 114 " +
		"	left outer join ( " +
		"		select " +
		"			sum(SettledNetValue) as NetValueSum, " +
		"			sum(SettledGrossValue) as GrossValueSum, " +
		"			SettledEntityElementId " +
		"		from dbo_SettlementDocumentLine " + 
		"		where  " + 
		"			SettledEntityId = 114 " + 
		"			and DocumentId <> @Id " +
		"			and IsIncluded = 0 " +
		"		group by  " +
		"			SettledEntityElementId " +
		"	) as posv on posv.SettledEntityElementId = doc.DocumentId " + 
		"	inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
		"	left outer join dbo_PartySummary cprts on cprts.PartySummaryId = doc.ClientPartySummaryId " + 
		"	left outer join dbo_PartyRole cpr on cpr.PartyRoleId = cprts.PartyRoleId " + 
		"	inner join dbo_PartySummary eprts on eprts.PartySummaryId = doc.CreatorPartySummaryId " + 
		"	inner join dbo_PartyRole epr on epr.PartyRoleId = eprts.PartyRoleId " +
		"where sdl.DocumentId = @Id " + 
		"	and ifnull(@DocumentLineMeasureId,0) = ifnull(@DocumentLineMeasureId,0)";

	private static final String SelectProductDetailsQuery =
		"select distinct " + 
		"	prdce.ProductCatalogEntryId as ProductCatalogEntryId," +
		"	sdl.SettlementDocumentLineId as SettlementDocumentLineId," + 
		"	doc.DocumentId as SettledDocumentId," +
		"	doc.DocumentNumber as DocumentNumber, " + 
		"	docd.Name as DocumentTypeName, " +
		"	docd.DocumentDefinitionId as SettledDocumentDefinitionId, " +
		"	docd.DocumentStereotypeId as SettledDocumentStereotypeId, " +
		"	doc.Remarks as DocumentRemarks, " + 
		"	doc.CreateDate as DocumentCreateDate, " +
		"	cpr.Name as ClientName, " + 
		"	epr.Name as EmployeeName, " + 
		"	case when (@DocumentLineMeasureId = 1)" + 
		"	then " + 
		"		mt_quantity_from_pseudo_quantity( bdl.Quantity, ifnull(ua.Multiplier,1), ifnull(ua.UnitMultiplicationModeId,1) )" + 
		"	else " +
		"		case when (@PriceTypeId = 1) " +
		"		then " +
		"			bdl.NetValue " + 
		"		else " +
		"			bdl.GrossValue " + 
		"		end " + 
		"	end as PositionValue, " +
		"	case when (@DocumentLineMeasureId  = 1)" + 
		"	then " + 
		"		mt_quantity_from_pseudo_quantity( (ifnull(bdl.SettledQuantity,0.0) + ifnull(posv.QuantitySum,0.0)), ifnull(ua.Multiplier,1), ifnull(ua.UnitMultiplicationModeId,1) ) " + 
		"	else " +
		"		case when (@PriceTypeId = 1) " +
		"		then " +
		"			ifnull(bdl.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0) " +
		"		else " +
		"			ifnull(bdl.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0) " +
		"		end " + 
		"	end  as PositionSettledValue, " +
		"	case when (@DocumentLineMeasureId = 1) " +
		"	then " +
		"		mt_quantity_from_pseudo_quantity( (bdl.Quantity - (ifnull(bdl.SettledQuantity,0.0) + ifnull(posv.QuantitySum,0.0))), ifnull(ua.Multiplier,1), ifnull(ua.UnitMultiplicationModeId,1) ) " + 
		"	else " + 
		"		case when (@PriceTypeId = 1) " +
		"		then " +
		"			bdl.NetValue - (ifnull(bdl.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0)) " +
		"		else" +
		"			bdl.GrossValue - (ifnull(bdl.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0)) " +
		"		end " +
		"	end as RemainingValue, " +
		"	case when (@DocumentLineMeasureId = 1) " +
		"	then " +
		"		null " +
		"	else " + 
		"		case when (@PriceTypeId = 1) " +
		"		then " +
		"			bdl.GrossValue - (ifnull(bdl.SettledGrossValue,0.0) + ifnull(posv.GrossValueSum,0.0)) " +
		"		else " +
		"			bdl.NetValue - (ifnull(bdl.SettledNetValue,0.0) + ifnull(posv.NetValueSum,0.0)) " +
		"		end " + 
		"	end as RemainingRevertedValue, " +
		"	bdl.Quantity as PositionPseudoQuantity, " +
		"	ifnull(bdl.SettledQuantity,0.0) + ifnull(posv.QuantitySum,0.0) as PositionSettledPseudoQuantity, " +
		"	bdl.Quantity - (ifnull(bdl.SettledQuantity,0.0) + ifnull(posv.QuantitySum,0.0)) as PositionRemainingPseudoQuantity, " + 
		"	case when (iuvv.Quantity is null) " + 
		"	then null " + 
		"	else CAST((ifnull(iuvv.Quantity,0)) AS FLOAT) " + 
		"	end AS InventoryQuantityInPseudoUnit, " +
		"	case when (iuvv.Quantity is null) " + 
		"	then null " + 
		"	else CAST( mt_quantity_from_pseudo_quantity( iuvv.Quantity, ifnull(ua.Multiplier,1), ifnull(ua.UnitMultiplicationModeId,1) ) AS FLOAT) " + 
		"	end as InventoryQuantity " +
		"from dbo_SettlementDocumentLine sdl " +
		"	inner join dbo_Document sdoc on sdoc.DocumentId = sdl.DocumentId " +
		"	inner join dbo_BasicDocumentLine bdl on bdl.BasicDocumentLineId = sdl.SettledEntityElementId and sdl.SettledEntityId = 118 " +
		"	inner join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogEntryId = bdl.ProductCatalogEntryId " +
		"	left outer join dbo_UnitAssignment ua on ua.ProductId =  prdce.ProductId and ( (sdl.UnitId is not null and ua.UnitId = sdl.UnitId) or (sdl.UnitId is null and ua.IsDefaultUnit = 1)) " + 
		"	left outer join dbo_Unit u on u.UnitId = ua.UnitId  " + 
		"	left outer join dbo_InventoryQuantityVV iuvv on iuvv.ProductId = prdce.ProductId " +
		"		and iuvv.InventoryTypeId = sdoc.InventoryTypeId and iuvv.InventoryEntityId = sdoc.InventoryEntityId AND iuvv.InventoryEntityElementId = sdoc.InventoryEntityElementId " +
		"	inner join dbo_Document doc on doc.DocumentId = bdl.DocumentId and sdl.SettledEntityId = 118 " +
		"	inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId " +
		"	left outer join ( " +
		"		select " +
		"			sum(SettledNetValue) as NetValueSum, " +
		"			sum(SettledGrossValue) as GrossValueSum, " +
		"			sum(SettledQuantity) as QuantitySum, " +
		"			SettledEntityElementId " +
		"		from dbo_SettlementDocumentLine " + 
		"		where " + 
		"			SettledEntityId = 118 " + 
		"			and DocumentId <> @Id " +
		"			and IsIncluded = 0 " +
		"		group by " +
		"			SettledEntityElementId " +
		"	) as posv on posv.SettledEntityElementId = bdl.BasicDocumentLineId " + 
		"	left outer join dbo_PartySummary cprts on cprts.PartySummaryId = doc.ClientPartySummaryId " + 
		"	left outer join dbo_PartyRole cpr on cpr.PartyRoleId = cprts.PartyRoleId " + 
		"	inner join dbo_PartySummary eprts on eprts.PartySummaryId = doc.CreatorPartySummaryId " + 
		"	inner join dbo_PartyRole epr on epr.PartyRoleId = eprts.PartyRoleId " +
		"where sdl.DocumentId = @Id ";

	// Sumuje rozliczenia, które nie są jeszcze uwzględnione (tylko z zablokowanych dokumentów)
	private static final String SelectSettledNotIncludedValuesForDocument =
		"select " + 
		"	sum(sdl.SettledGrossValue) as SettledGrossValue, " + 
		"	sum(sdl.SettledNetValue) as SettledNetValue, " + 
		"	sum(sdl.CancelledGrossValue) as CancelledGrossValue, " + 
		"	sum(sdl.CancelledNetValue) as CancelledNetValue from " +
		"	dbo_SettlementDocumentLine sdl" +
		" inner join dbo_LockedDocumentVV ldoc ON ldoc.DocumentId = sdl.DocumentId  where " +
		"	sdl.IsIncluded = 0 " +
		"	and " +
		"	sdl.SettledEntityId = @SettledEntityId " +
		"	and" +
		"	sdl.SettledEntityElementId = @SettledEntityElementId " +
		"group by " +
		"	sdl.SettledEntityId, " +
		"	sdl.SettledEntityElementId";
	
//--- End

//--- Class Fields

	private Map<Integer, Object[]> _lineValues = new HashMap<Integer, Object[]>();
	
//--- End
	
//--- Singleton Builder
	
	public static class Builder
	{
		/**
		 * Only way to get an instance, since the constructor is private.
		 */
		public static SettlementDocumentLineRepository build(
			RepositoryIdentity identity)
			throws Exception
		{
			return new SettlementDocumentLineRepository(identity);
		}
	}
	
//--- Constructors
	
	private SettlementDocumentLineRepository(
		RepositoryIdentity identity)
		throws Exception
	{
		// The base class supplies _connector and the parameter helpers used throughout this
		// repository.
		super(identity);
	}
	
//--- Public Methods
	
	/**
	 * Kasuje kolekcję pozycji dokumentu.
	 * @param collection Kolekcja pozycji do usunięcia.
	 * @throws Exception
	 */
	public void deleteCollection(
		List<SettlementDocumentLine> collection)
		throws Exception
	{
		// Each item is forced to Deleted before it goes through modify, so every listed line is
		// removed whatever its current state. Its attributes are then processed with the Deleted
		// state.
		for (SettlementDocumentLine item : collection)
		{
			item.setState(EntityState.Deleted);

			this.modify(item);
		}
	}

	/**
	 * Kasuje pojedyncze pozycje dla podanych dokumentów
	 * @param documentIds Identyfikatory dokumentów SQLIn
	 * @throws LibraryException 
	 */
	public void deleteLineCollection(
		String documentIds)
		throws LibraryException
	{
		// Example: documentIds "3,7,9" gives the text "where DocumentId in (3,7,9)". The caller
		// must pass a ready list, because the text is inserted as it stands.
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		String queryTemplate = SettlementDocumentLineRepository.DeleteCollectionQuery.replace("@DocumentIdCollection", documentIds);
		query.setQueryTemplate(queryTemplate);

		_connector.executeNonQuery(query);
	}

	/**
	 * Reads only the first row. It returns null when nothing matches. The line is built with a
	 * null document. Its detail fields are filled only if _lineValues already holds an entry for
	 * its id from an earlier loadPositionsDetails call.
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		String queryString = this.bindParameters(SettlementDocumentLineRepository.SelectQuery, entityIdentity, parameterList);

		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		SettlementDocumentLine settlementDocumentLine = null;

		if (reader.nextResult())
		{
			int[] indexTable = this.createIndexTable(reader);

			settlementDocumentLine = new SettlementDocumentLine(null);

			this.fillEntity(reader, indexTable, settlementDocumentLine);

			settlementDocumentLine.setState(EntityState.Unchanged);
		}

		reader.close();

		return settlementDocumentLine;
	}
	
	
	/**
	 * Zwraca sumy rozliczonych i anulowanych wartości netto i brutto z innych dokumentów
	 * @param documentId id dokumentu, którego rozliczenia mają być zsumowane
	 * @return tablica {netto, brutto, anulowane brutto, anulowane netto}
	 * @throws Exception
	 */
	public Object[] getSettledValuesFromOtherDocuments(Integer documentId) throws Exception
	{
		// Slots stay null when the query returns no row. Order: 0 settled net, 1 settled gross, 2
		// cancelled gross, 3 cancelled net.
		Object[] result = new Object[4];
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		// Filters SelectSettledNotIncludedValuesForDocument to settlements of entity type Document
		// whose SettledEntityElementId equals documentId. The query groups by that pair, so at
		// most one row comes back.
		DbParameterSingleValue sgvParam = new DbParameterSingleValue("@SettledEntityId",DbType.Integer, 
				EntityType.Document.getValue());
		parameterList.add(sgvParam);
		
		DbParameterSingleValue sdeeiParam = new DbParameterSingleValue("@SettledEntityElementId", DbType.Integer, 
				documentId);
		parameterList.add(sdeeiParam);
		
		query.setQueryTemplate(SelectSettledNotIncludedValuesForDocument);
		
		query.setParameterList(parameterList);
		
		// Runs on a connector taken from the global DataBaseManager rather than the repository's
		// _connector, so it takes no part in transactions begun on _connector.
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);
       
        // Ordinals are looked up before the first row is read; they depend only on the result
        // columns, so this also works when no row comes back.
        int settledGrossValueOrdinal = reader.getOrdinal("SettledGrossValue");
        int settledNetValueOrdinal = reader.getOrdinal("SettledNetValue");
        
        int cancelledGrossValueOrdinal = reader.getOrdinal("CancelledGrossValue");
        int cancelledNetValueOrdinal = reader.getOrdinal("CancelledNetValue");
        
        if (reader.nextResult())
        {
        	// Settled sums are read with getReal, while the cancelled sums use getNReal, the
        	// nullable read used for nullable columns in fillEntity.
        	BigDecimal settledGrossValue = reader.getReal(settledGrossValueOrdinal);
        	BigDecimal settledNetValue = reader.getReal(settledNetValueOrdinal);
        	
        	BigDecimal cancelledGrossValue = reader.getNReal(cancelledGrossValueOrdinal);
        	BigDecimal cancelledNetValue = reader.getNReal(cancelledNetValueOrdinal);
        	
        	result[0] = settledNetValue;
        	result[1] = settledGrossValue;
        	result[2] = cancelledGrossValue;
        	result[3] = cancelledNetValue;
        }
        
        reader.close();
        
        return result;
	}
	
	/**
	 * Loads all lines of the given settlement document, each with its settled-position details.
	 */
	public List<SettlementDocumentLine> loadDocumentLineCollection(
		SettlementDocument document)
		throws Exception
	{
		List<SettlementDocumentLine> result = new ArrayList<SettlementDocumentLine>();

		int documentId = document.getDocumentId();
		
		int documentDefinitionId = document.getDocumentDefinitionId();
		
		// Must run before the read loop, because fillEntity copies each line's details from the
		// _lineValues cache that this call fills.
		loadPositionsDetails(document);
		
		IDataReader reader = this.prepareCollectionDataReader(documentId);

		int[] idx = this.createIndexTable(reader);

		while (reader.nextResult())
		{
			// Each line is linked to its parent document here, unlike in find, and gets the
			// definition id read from the document once above.
			SettlementDocumentLine entity = new SettlementDocumentLine(
				document);

			this.fillEntity(reader, idx, entity);

			entity.setDocumentDefinitionId(documentDefinitionId);

			// Marks the freshly read line as matching the database, so a later modify leaves it
			// alone unless it is changed.
			entity.setState(EntityState.Unchanged);

			result.add(entity);
		}

		reader.close();

		return result;
	}

	/**
	 * The state is captured before the switch because insertEntity and updateEntity reset it to
	 * Unchanged. modifyAllAttributes therefore still receives the original New or Changed state.
	 * For Deleted the returned item is null, because deleteEntity returns null. Any state other
	 * than the four handled ones raises a LibraryException with a translated message.
	 */
	@Override
	public EntityElement modify(
		EntityElement item)
		throws Exception
	{
		SettlementDocumentLine settlementDocumentLine = (SettlementDocumentLine)item;

		EntityState entityState = item.getState();

		switch (entityState)
		{
			case Unchanged:
			{
				break;
			}
			case New:
			{
				item = this.insertEntity(settlementDocumentLine);

				break;
			}
			case Changed:
			{
				item = this.updateEntity(settlementDocumentLine);

				break;
			}
			case Deleted:
			{
				item = this.deleteEntity(settlementDocumentLine);

				break;
			}
			default:
			{
				throw new LibraryException(
					Dictionary.getInstance().translate(
						"8D90AAFD-9CA8-44DE-A8C5-6840DA2FB963",
						"Nieobsługiwany stan encji.",
						ContextType.Error));
			}
		}

		this.modifyAllAttributes(settlementDocumentLine, entityState);

		return item;
	}

	/**
	 * Sends each line through modify, so each is inserted, updated, deleted or skipped according
	 * to its own state. Every line is handled in its own transaction rather than in one for the
	 * whole list.
	 */
	public void modifyCollection(
		List<SettlementDocumentLine> collection)
		throws Exception
	{
		for (SettlementDocumentLine item : collection)
		{
			this.modify(item);
		}
	}

	//--- Private Methods
	
	private int[] createIndexTable(
		IDataReader reader)
	{
		// Position i here is the column that fillEntity reads as indexTable[i]. Adding or
		// reordering a column means changing both, and also both select queries.
		int[] result =
		{
			reader.getOrdinal("DocumentId"),
			reader.getOrdinal("IsIncluded"),
			reader.getOrdinal("SalesTaxPolicy"),
			reader.getOrdinal("SettledEntityElementId"),
			reader.getOrdinal("SettledEntityId"),
			reader.getOrdinal("SettledGrossValue"),
			reader.getOrdinal("SettledNetValue"),
			reader.getOrdinal("SettledQuantity"),
			reader.getOrdinal("SettlementDocumentLineId"),
			reader.getOrdinal("Tax"),
			reader.getOrdinal("TaxationRate"),
			reader.getOrdinal("UnitId"),
			reader.getOrdinal("Comment"),
			reader.getOrdinal("CancelledQuantity"),
			reader.getOrdinal("CancelledGrossValue"),
			reader.getOrdinal("CancelledNetValue"),
			reader.getOrdinal("SelectedBudgetUseDefinitionId"),
			reader.getOrdinal("SelectedBudgetId"),
			reader.getOrdinal("SettledNetPrice"),
			reader.getOrdinal("SettledGrossPrice")
		};

		return result;
	}

	private List<DbParameter> createParams(
		SettlementDocumentLine item,
		Integer id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue documentIdParam =
			this.createParameter("@DocumentId", DbType.Integer,
				item.getDocumentId());

		parameterList.add(documentIdParam);

		DbParameterSingleValue isIncludedParam =
			this.createParameter("@IsIncluded", DbType.Boolean,
				item.getIsIncluded());

		parameterList.add(isIncludedParam);

		DbParameterSingleValue salesTaxPolicyParam =
			this.createParameter("@SalesTaxPolicy", DbType.Integer,
				item.getSalesTaxPolicy());

		parameterList.add(salesTaxPolicyParam);

		DbParameterSingleValue settledEntityElementIdParam =
			this.createParameter("@SettledEntityElementId", DbType.Integer,
				item.getSettledEntityElementId());

		parameterList.add(settledEntityElementIdParam);

		DbParameterSingleValue settledEntityIdParam =
			this.createParameter("@SettledEntityId", DbType.Integer,
				item.getSettledEntityId());

		parameterList.add(settledEntityIdParam);
		
		// Example: settled gross null with cancelled gross 12.50 writes settled 0 and cancelled
		// 12.50. When both are null, both are written as null.
		BigDecimal settledGrossValue = item.getSettledGrossValue();
		
		// Dla anulowanych pozycji ustaw wartość rozliczoną na zero
		if (settledGrossValue==null && item.getCancelledGrossValue()!=null)
			settledGrossValue = BigDecimal.ZERO;

		DbParameterSingleValue settledGrossValueParam =
			this.createParameter("@SettledGrossValue", DbType.Real2,
				settledGrossValue);

		parameterList.add(settledGrossValueParam);
		
		BigDecimal settledNetValue = item.getSettledNetValue();
		
		// Dla anulowanych pozycji ustaw wartość rozliczoną na zero
		if (settledNetValue==null && item.getCancelledNetValue()!=null)
			settledNetValue = BigDecimal.ZERO;

		DbParameterSingleValue settledNetValueParam =
			this.createParameter("@SettledNetValue", DbType.Real2,
				settledNetValue);

		parameterList.add(settledNetValueParam);

		// Value-measure lines store no settled quantity. Other lines store the pseudo quantity,
		// which fillEntity reads back through setPseudoQuantity.
		BigDecimal pseudoQuantity = item.isValueMeasure()
			? null
			: item.getPseudoQuantity();

		DbParameterSingleValue settledQuantityParam =
			this.createParameter("@SettledQuantity", DbType.Real, pseudoQuantity);

		parameterList.add(settledQuantityParam);

		DbParameterSingleValue identifierParam =
			this.createParameter("@SettlementDocumentLineId", DbType.Integer,
				id);

		parameterList.add(identifierParam);

		DbParameterSingleValue taxParam =
			this.createParameter("@Tax", DbType.Real2, item.getTax());

		parameterList.add(taxParam);

		DbParameterSingleValue taxationRateParam =
			this.createParameter("@TaxationRate", DbType.Real2,
				item.getTaxationRate());

		parameterList.add(taxationRateParam);

		DbParameterSingleValue unitIdParam =
			this.createParameter("@UnitId", DbType.Integer, item.getUnitId());

		parameterList.add(unitIdParam);
		
		DbParameterSingleValue commentParam =
			this.createParameter("@Comment", DbType.Text, item.getComment());
		
		parameterList.add(commentParam);
		
		DbParameterSingleValue cancelledGrossValueParam = this.createParameter(
			"@CancelledGrossValue", DbType.Real2, item.getCancelledGrossValue());
		
		parameterList.add(cancelledGrossValueParam);
		
		DbParameterSingleValue cancelledNetValueParam = this.createParameter(
			"@CancelledNetValue", DbType.Real2, item.getCancelledNetValue());
		
		parameterList.add(cancelledNetValueParam);
		
		// Follows the same rule as the settled quantity: null for value-measure lines, the pseudo
		// cancelled quantity otherwise.
		BigDecimal cancelledQuantity = item.isValueMeasure()
			? null
			: item.getPseudoCancelledQuantity();
		
		DbParameterSingleValue cancelledQuantityParam =
			this.createParameter("@CancelledQuantity", DbType.Real, cancelledQuantity);
		
		parameterList.add(cancelledQuantityParam);
		
		DbParameterSingleValue selectedBudgetUseDefinitionId = this.createParameter(
			"@SelectedBudgetUseDefinitionId", DbType.Integer, item.getSelectedBudgetUseDefinitionId());
		
		parameterList.add(selectedBudgetUseDefinitionId);
		
		DbParameterSingleValue selectedBudgetId = this.createParameter(
			"@SelectedBudgetId", DbType.Integer, item.getSelectedBudgetId());
		
		parameterList.add(selectedBudgetId);
		
		DbParameterSingleValue settledNetPriceParam = this.createParameter(
			"@SettledNetPrice", DbType.Real2, item.getSettledNetPrice());
		
		parameterList.add(settledNetPriceParam);
		
		DbParameterSingleValue settledGrossPriceParam = this.createParameter(
			"@SettledGrossPrice", DbType.Real2, item.getSettledGrossPrice());
		
		parameterList.add(settledGrossPriceParam);
		

		return parameterList;
	}

	/**
	 * Deletes by line id only and returns null, which modify passes back to its caller. It does
	 * not change the item's state and opens no transaction.
	 */
	private SettlementDocumentLine deleteEntity(
		SettlementDocumentLine item)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier =
			this.createParameter("@SettlementDocumentLineId", DbType.Integer,
				item.getSettlementDocumentLineId());

		parameterList.add(identifier);

		query.setQueryTemplate(SettlementDocumentLineRepository.DeleteQuery);
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);

		return null;
	}
	
	/**
	 * Copies one reader row into the line. Columns that can hold null are checked with isDBNull or
	 * read with the nullable getN reads. DocumentId, IsIncluded, SettledEntityElementId,
	 * SettledEntityId and SettlementDocumentLineId are read directly. The line id is set before
	 * fillPositionDetails, because that call looks up the cache by it.
	 */
	private void fillEntity(
		IDataReader reader,
		int[] indexTable,
		SettlementDocumentLine line)
		throws Exception
	{
		Integer documentId = reader.getInt32(indexTable[0]);

		Boolean isIncluded = reader.getBoolean(indexTable[1]);

		Integer salesTaxPolicy =
			(reader.isDBNull(indexTable[2])) ? null
				: reader.getInt32(indexTable[2]);

		Integer settledEntityElementId = reader.getInt32(indexTable[3]);

		Integer settledEntityId = reader.getInt32(indexTable[4]);
		
		BigDecimal settledGrossValue =
				(reader.isDBNull(indexTable[5])) ? null
					: reader.getReal(indexTable[5]);

		BigDecimal settledNetValue =
			(reader.isDBNull(indexTable[6])) ? null
				: reader.getReal(indexTable[6]);

		BigDecimal pseudoQuantity =
			(reader.isDBNull(indexTable[7])) ? null
				: reader.getReal(indexTable[7]);

		Integer settlementDocumentLineId = reader.getInt32(indexTable[8]);

		BigDecimal tax =
			(reader.isDBNull(indexTable[9])) ? null
				: reader.getReal(indexTable[9]);

		BigDecimal taxationRate =
			(reader.isDBNull(indexTable[10])) ? null
				: reader.getReal(indexTable[10]);

		Integer unitId =
			(reader.isDBNull(indexTable[11])) ? null
				: reader.getInt32(indexTable[11]);
		
		String comment = reader.isDBNull(indexTable[12])
			? null
			: reader.getString(indexTable[12]);
		
		BigDecimal pseudoCancelledQuantity =
			(reader.isDBNull(indexTable[13])) ? null
				: reader.getReal(indexTable[13]);
		
		BigDecimal cancelledGrossValue =
				(reader.isDBNull(indexTable[14])) ? null
					: reader.getReal(indexTable[14]);
		
		BigDecimal cancelledNetValue =
				(reader.isDBNull(indexTable[15])) ? null
					: reader.getReal(indexTable[15]);
		
		
		Integer selectedBudgetUseDefinitionId = reader.getNInt32(indexTable[16]);
		
		Integer selectedBudgetId = reader.getNInt32(indexTable[17]);
		
		BigDecimal settledNetPrice = reader.getNReal(indexTable[18]);
		
		BigDecimal settledGrossPrice = reader.getNReal(indexTable[19]);
		

		line.setDocumentId(documentId);
		line.setTax(tax);
		line.setTaxationRate(taxationRate);
		line.setIsIncluded(isIncluded);
		line.setSalesTaxPolicy(salesTaxPolicy);
		line.setSettledEntityElementId(settledEntityElementId);
		line.setSettledEntityId(settledEntityId);
		line.setSettlementDocumentLineId(settlementDocumentLineId);
		line.setComment(comment);

		// Copies the cached details before the unit, quantities and amounts are set, and after the
		// line id is known.
		this.fillPositionDetails(line);

		line.setUnitId(unitId);

		// The same SettledQuantity and CancelledQuantity columns go to the pseudo quantity setters
		// for quantity lines and to the plain quantity setters for value-measure lines.
		if (!(line.isValueMeasure()))
		{
			line.setPseudoQuantity(pseudoQuantity);
			
			line.setPseudoCancelledQuantity(pseudoCancelledQuantity);
		}
		else
		{
			line.setSettledQuantity(pseudoQuantity);
			
			line.setCancelledQuantity(pseudoCancelledQuantity);
		}
		
		line.setSettledGrossValue(settledGrossValue);
		
		line.setSettledNetValue(settledNetValue);
		
		line.setCancelledNetValue(cancelledNetValue);
		
		line.setCancelledGrossValue(cancelledGrossValue);
		
		line.setSelectedBudgetUseDefinitionId(selectedBudgetUseDefinitionId);
		
		line.setSelectedBudgetId(selectedBudgetId);
		
		line.setSettledNetPrice(settledNetPrice);
		
		line.setSettledGrossPrice(settledGrossPrice);
	}

	/**
	 * Copies the cached detail row for this line id, if there is one, into the line's read-only
	 * settled-position fields. With no entry, for example when loadPositionsDetails did not return
	 * this line, the fields are left as they are. The cast types follow the order in which
	 * loadPositionsDetails fills the array.
	 */
	private void fillPositionDetails(
		SettlementDocumentLine line)
		throws Exception
	{
		Integer lineId = line.getSettlementDocumentLineId();

		Object[] values = _lineValues.get(lineId);

		if (values != null)
		{
			Integer settledDocumentId = (Integer)values[0];
			String documentNumber = (String)values[1];
			String documentTypeName = (String)values[2];
			Integer settledDocumentDefinitionId = (Integer)values[3];
			Integer settledDocumentStereotypeId = (Integer)values[4];
			String documentRemarks = (String)values[5];
			Date documentCreateDate = (Date)values[6];
			String clientName = (String)values[7];
			String employeeName = (String)values[8];
			BigDecimal positionValue = (BigDecimal)values[9];
			BigDecimal positionSettledValue = (BigDecimal)values[10];
			BigDecimal remainingValue = (BigDecimal)values[11];
			BigDecimal remainingRevertedValue = (BigDecimal)values[12];

			BigDecimal positionPseudoQuantity = (BigDecimal)values[13];
			BigDecimal positionSettledPseudoQuantity = (BigDecimal)values[14];
			BigDecimal positionRemainingPseudoQuantity =
				(BigDecimal)values[15];

			Integer productCatalogEntryId = (Integer)values[16];
			BigDecimal inventoryQuantityInPseudoUnit = (BigDecimal)values[17];
			BigDecimal inventoryQuantity = (BigDecimal)values[18];

			line.setSettledDocumentId(settledDocumentId);
			line.setDocumentNumber(documentNumber);
			line.setSettledDocumentTypeName(documentTypeName);
			line.setSettledDocumentDefinitionId(settledDocumentDefinitionId);
			line.setSettledDocumentStereotypeId(settledDocumentStereotypeId);
			line.setDocumentRemarks(documentRemarks);
			line.setDocumentCreateDate(documentCreateDate);
			line.setClientName(clientName);
			line.setEmployeeName(employeeName);
			line.setPositionValue(positionValue);
			line.setPositionSettledValue(positionSettledValue);
			line.setRemainingValue(remainingValue);
			line.setRemainingRevertedValue(remainingRevertedValue);

			line.setPositionPseudoQuantity(positionPseudoQuantity);
			line.setPositionSettledPseudoQuantity(positionSettledPseudoQuantity);
			line.setPositionRemainingPseudoQuantity(positionRemainingPseudoQuantity);

			line.setProductCatalogEntryId(productCatalogEntryId);
			line.setInventoryQuantityInPseudoUnit(inventoryQuantityInPseudoUnit);
			line.setInventoryQuantity(inventoryQuantity);
		}

	}

	/**
	 * Inserts only when item.hasValue() is true. Otherwise the item is returned untouched and
	 * still in state New. The insert, the assigning of the id and the reset to Unchanged all
	 * happen inside one transaction, which is rolled back on any exception before the exception is
	 * rethrown.
	 */
	private SettlementDocumentLine insertEntity(
		SettlementDocumentLine item)
		throws Exception
	{
		if (item.hasValue())
		{
			try
			{
				_connector.beginTransaction();

				Integer id = item.getSettlementDocumentLineId();

				// Example: an id of null, 0 or -5 is replaced by the next unique id drawn from the
				// table pool for this table name. An id of 57 is kept and inserted as given.
				if (id == null
					|| id.compareTo(Integer.valueOf(0)) <= 0)
				{
					
					TablePool pool =
						(new TablePoolRepository(null)).getNextUniqueId(
							SettlementDocumentLineRepository.TableName);
					
					

					id = pool.getTableUniqueId();

					

				}

				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				
				query.setQueryTemplate(SettlementDocumentLineRepository.InsertQuery);

				

				List<DbParameter> parameterList =
					this.createParams(item, id);

				query.setParameterList(parameterList);

				_connector.executeNonQuery(query);

				// The id is written back only after the insert succeeds, so a failed insert leaves
				// a caller-supplied id unchanged and never stores a pool id on the item.
				item.setSettlementDocumentLineId(id);

				item.setState(EntityState.Unchanged);

				_connector.commitTransaction();
			}
			catch (Exception ex)
			{
				_connector.rollbackTransaction();

				throw ex;
			}
		}

		return item;
	}

	/**
	 * Runs the detail query that fits the document and stores one value array per returned row in
	 * _lineValues, keyed by SettlementDocumentLineId. A later row with the same key replaces the
	 * earlier one. The map is only added to here, so entries from earlier loads stay until their
	 * key is loaded again.
	 */
	private void loadPositionsDetails(SettlementDocument document) throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		Integer documentId = document.getDocumentId();
		
		DocumentDefinition definition = document.getDocumentDefinition();

		DbParameter parameter;
		
		String queryText;
		
		parameter =
			this.createParameter("@Id", DbType.Integer, documentId);

		parameterList.add(parameter);
		
		// Both queries read @PriceTypeId and @DocumentLineMeasureId from the document definition,
		// so getDocumentDefinition must not return null here.
		parameter =
				this.createParameter("@PriceTypeId", DbType.Integer, definition.getPriceTypeId());

		parameterList.add(parameter);
		
		parameter =
				this.createParameter("@DocumentLineMeasureId", DbType.Integer, definition.getDocumentLineMeasureId());

		parameterList.add(parameter);
		
		// Product detail level uses the product query, which handles lines with SettledEntityId
		// 118. Any other level uses the document query, which handles lines with SettledEntityId
		// 114. Lines of the other kind get no cache entry.
		if (document.isDocumentAndProductDetailLevel())
		{
			queryText = SelectProductDetailsQuery;
		}
		else
		{
			queryText = SelectDocumentDetailsQuery;
		}
		

		query.setQueryTemplate(queryText);

		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		// Both detail queries return the same column names, so these ordinal lookups work
		// whichever query ran.
		int settlementDocumentLineIdOrdinal = reader.getOrdinal("SettlementDocumentLineId");
		int settledDocumentIdOrdinal = reader.getOrdinal("SettledDocumentId");
		int documentNumberOrdinal = reader.getOrdinal("DocumentNumber");
		int documentTypeNameOrdinal = reader.getOrdinal("DocumentTypeName");
		int settledDocumentDefinitionIdOrdinal = reader.getOrdinal("SettledDocumentDefinitionId");
		int settledDocumentStereotypeIdOridnal = reader.getOrdinal("SettledDocumentStereotypeId");
		int documentRemarksOrdinal = reader.getOrdinal("DocumentRemarks");
		int documentCreateDateOrdinal = reader.getOrdinal("DocumentCreateDate");
		int clientNameOrdinal = reader.getOrdinal("ClientName");
		int employeeNameOrdinal = reader.getOrdinal("EmployeeName");
		int positionValueOrdinal = reader.getOrdinal("PositionValue");
		int positionSettledValueOrdinal = reader.getOrdinal("PositionSettledValue");
		int remainingValueOrdinal = reader.getOrdinal("RemainingValue");
		int remainingRevertedValueOrdinal = reader.getOrdinal("RemainingRevertedValue");

		int positionPseudoQuantityOrdinal = reader.getOrdinal("PositionPseudoQuantity");
		int positionSettledPseudoQuantityOrdinal = reader.getOrdinal("PositionSettledPseudoQuantity");
		int positionRemainingPseudoQuantityOrdinal = reader.getOrdinal("PositionRemainingPseudoQuantity");

		int productCatalogEntryIdOrdinal = reader.getOrdinal("ProductCatalogEntryId");
		int inventoryQuantityInPseudoUnitOrdinal = reader.getOrdinal("InventoryQuantityInPseudoUnit");
		int inventoryQuantityOrdinal = reader.getOrdinal("InventoryQuantity");

		
		while (reader.nextResult())
		{
			Object[] values = new Object[SettlementDocumentLineRepository.DetailsColumnCount];

			// The line id is read without a null check; it is the cache key and comes straight
			// from the settlement line row.
			Integer settlementDocumentLineId = reader.getInt32(settlementDocumentLineIdOrdinal);
			Integer settledDocumentId = (!reader.isDBNull(settledDocumentIdOrdinal)) ? reader
				.getInt32(settledDocumentIdOrdinal) : null;

			String documentNumber =
				(!reader.isDBNull(documentNumberOrdinal)) ? reader
					.getString(documentNumberOrdinal) : null;

			String documentTypeName =
				(!reader.isDBNull(documentTypeNameOrdinal)) ? reader
				.getString(documentTypeNameOrdinal) : null;

			Integer settledDocumentDefinitionId =
				(!reader.isDBNull(settledDocumentDefinitionIdOrdinal)) ? reader
				.getInt32(settledDocumentDefinitionIdOrdinal) : null;

			Integer settledDocumentStereotypeId =
				(!reader.isDBNull(settledDocumentStereotypeIdOridnal)) ? reader
				.getInt32(settledDocumentStereotypeIdOridnal) : null;
			
			String documentRemarks =
					(!reader.isDBNull(documentRemarksOrdinal)) ? reader
				.getString(documentRemarksOrdinal) : null;
			
			Date documentCreateDate =
				(!reader.isDBNull(documentCreateDateOrdinal)) ? reader
				.getDateTime(documentCreateDateOrdinal) : null;
				
			String clientName =
					(!reader.isDBNull(clientNameOrdinal)) ? reader
				.getString(clientNameOrdinal) : null;
			
			String employeeName =
					(!reader.isDBNull(employeeNameOrdinal)) ? reader
				.getString(employeeNameOrdinal) : null;
			
			BigDecimal positionValueOrdina =
					(!reader.isDBNull(positionValueOrdinal)) ? reader
				.getReal(positionValueOrdinal) : null;
			
			BigDecimal positionSettledValue =
					(!reader.isDBNull(positionSettledValueOrdinal)) ? reader
				.getReal(positionSettledValueOrdinal) : null;
			
			BigDecimal remainingValue =
					(!reader.isDBNull(remainingValueOrdinal)) ? reader
				.getReal(remainingValueOrdinal) : null;
			
			BigDecimal remainingRevertedValue =
					(!reader.isDBNull(remainingRevertedValueOrdinal)) ? reader
				.getReal(remainingRevertedValueOrdinal) : null;
			
			BigDecimal positionPseudoQuantity =
					(!reader.isDBNull(positionPseudoQuantityOrdinal)) ? reader
				.getReal(positionPseudoQuantityOrdinal) : null;
			
			BigDecimal positionSettledPseudoQuantity =
					(!reader.isDBNull(positionSettledPseudoQuantityOrdinal)) ? reader
				.getReal(positionSettledPseudoQuantityOrdinal) : null;
			
			BigDecimal positionRemainingPseudoQuantity =
					(!reader.isDBNull(positionRemainingPseudoQuantityOrdinal)) ? reader
				.getReal(positionRemainingPseudoQuantityOrdinal) : null;
			
			Integer productCatalogEntryid =
					(!reader.isDBNull(productCatalogEntryIdOrdinal)) ? reader
				.getInt32(productCatalogEntryIdOrdinal) : null;
			
			BigDecimal inventoryQuantityInPseudoUnit =
					(!reader.isDBNull(inventoryQuantityInPseudoUnitOrdinal)) ? reader
				.getReal(inventoryQuantityInPseudoUnitOrdinal) : null;
			
			BigDecimal inventoryQuantity =
					(!reader.isDBNull(inventoryQuantityOrdinal)) ? reader
				.getReal(inventoryQuantityOrdinal) : null;
			
			// Slot order must match the casts in fillPositionDetails; slot 19 is never assigned.
			values[0] = settledDocumentId;
			values[1] = documentNumber;
			values[2] = documentTypeName;
			values[3] = settledDocumentDefinitionId;
			values[4] = settledDocumentStereotypeId;
			values[5] = documentRemarks;
			values[6] = documentCreateDate;
			values[7] = clientName;
			values[8] = employeeName;
			values[9] = positionValueOrdina;
			values[10] = positionSettledValue;
			values[11] = remainingValue;
			values[12] = remainingRevertedValue;
			values[13] = positionPseudoQuantity;
			values[14] = positionSettledPseudoQuantity;
			values[15] = positionRemainingPseudoQuantity;
			values[16] = productCatalogEntryid;
			values[17] = inventoryQuantityInPseudoUnit;
			values[18] = inventoryQuantity;

			_lineValues.put(settlementDocumentLineId, values);

		}

		reader.close();
	}

	/**
	 * Returns an open reader on all lines of the document; the caller must close it, as
	 * loadDocumentLineCollection does after its loop.
	 */
	private IDataReader prepareCollectionDataReader(
		int documentId)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameter parameter =
			this.createParameter("@DocumentId", DbType.Integer,
				Integer.valueOf(documentId));

		parameterList.add(parameter);

		query.setQueryTemplate(SettlementDocumentLineRepository.SelectCollectionQuery);

		query.setParameterList(parameterList);

		IDataReader reader = _connector.executeReader(query);

		return reader;
	}

	/**
	 * Updates the row with the item's current id inside a transaction. If no row has that id,
	 * nothing is written but the item is still marked Unchanged, because the row count is not
	 * checked. Any exception rolls the transaction back and is rethrown, leaving the state as it
	 * was.
	 */
	private SettlementDocumentLine updateEntity(
		SettlementDocumentLine item)
		throws Exception
	{
		try
		{

			_connector.beginTransaction();

			Integer id = item.getSettlementDocumentLineId();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate(SettlementDocumentLineRepository.UpdateQuery);

			List<DbParameter> parameterList =
				this.createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			// Writes back the same id that was read above, so the item's key is unchanged by an
			// update.
			item.setSettlementDocumentLineId(id);

			item.setState(EntityState.Unchanged);

			_connector.commitTransaction();

		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();

			throw ex;
		}

		return item;
	}

//--- End

}
