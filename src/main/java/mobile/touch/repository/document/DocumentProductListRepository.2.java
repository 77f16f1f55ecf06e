package mobile.touch.repository.document;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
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
import java.util.List;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.service.CheckAddressationManager;

public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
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
		// Same query with no sorting and no filtering.
		return this.getData(clientRequestInfo, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo,
			EntityData entityData, SortManager sortManager,
			FilterManager filterManager) throws Exception
	{
		DbExecuteSingleQuery query = this.prepareQueryParameters(
				getIdentity(),
				clientRequestInfo,
				entityData,
				sortManager,
				filterManager);

		// Failing to build the query is an error, not an empty result.
		if (query == null)
		{
			throw new LibraryException(
					Dictionary.getInstance()
							.translate("35010af1-ac92-4915-bb51-67f0b0fbefe7",
									"Nie powiodło się tworzenie zapytania.",
									ContextType.Error));
		}

		DbManager manager = DataBaseManager.getInstance().getDbManager();
		IDbConnector dbConnector = manager.getDbConnector();

		DataTable dataTable = dbConnector.executeDataTable(query);

		Data data = new Data(dataTable);

		Document document = this.getDocument(entityData);

		// Runs even when there is no document, with a null client party role id.
		CheckAddressationManager.narrowDataTableToProductInAddressation(document == null
				? null
				: document.getClientPartyRoleId(),
				data.getData(),
				this.getIdentity());
		
		if (!this.isSetPromotionParamValue(entityData))
		{
			this.applyProductScopeStyle(entityData, data);
		}
		
		if (document != null)
		{	
			this.findDefaultUnitWhereUnavailable(document, data.getData(), dbConnector);
			
			// Listing narrowing applies only when the document is not a set promotion.
			boolean isNotSetPromotion = true;
			
			// Any document that is not a BasicDocument counts as not a set promotion and is always
			// narrowed to the listing.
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
				productsOutsideScope = this.narrowDataTableToProductInListing(document, data.getData());
			}
			else
			{
				// For a set promotion no rows fall outside the scope, so none are removed.
				productsOutsideScope = new ArrayList<DataRow>();
			}
			
			this.narrowDataTableToProductWithBudget(document, data.getData());
			this.setupQuantityPrecision(document, data.getData());

			// For an audited document, audited values are applied first; default values follow
			// only when the employer visibility answer is not controlled in the audit visit.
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
			
			if(document instanceof BasicDocument || document instanceof AvailabilityCheckDocument){
				this.setupTwoStateCheck(entityData, document, data.getData());
			}
			
			// Rows outside the listing stay in the table until default values and the two-state
			// check have run, and are removed only afterwards.
			if (!productsOutsideScope.isEmpty())
			{
				data.getData().getRows().removeAll(productsOutsideScope);
			}
			
			this.evaluateEditRestrictionAttribute(document, data.getData());
			
			// Runs last, so only the rows left after narrowing get quantities.
			if(document.getIsNewDerivedDocument())
			{
				this.fillNewDerivedDocumentQuantity(document, data.getData());
			}
		}

		return data;
	}

}
