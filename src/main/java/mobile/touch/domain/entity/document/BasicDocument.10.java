package mobile.touch.domain.entity.document;

import android.content.Context;
import android.util.Pair;

import zallatia.common.GpsJobComplete;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.data.Data;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartManager;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.SalesPromotionListInDocumentRepository;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.repository.Repository;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Basic document that keeps regular lines, gratis lines keyed by an integer pair, and gift
 * benefits, and drives promotion, budget, shopping cart and GPS behaviour through optional
 * listener callbacks.
 */
public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{

	private static final JoinPoint.EnclosingStaticPart ajc$tjp_21 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_22 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_23 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_24 = null;
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_25 = null;
	private final OnValueChanged _onValueChanged = new OnValueChanged()
	{
		@Override
		public void changed()
				throws Exception
		{
			calculateValues();
		}
	};
	private SalesPromotion _salesPromotion;
	private final List<SalesPromotionGiftBenefit> _giftBenefits = new ArrayList<>();
	private OnValueChanged _onGiftBenefitsChanged;
	private OnCalculatePromotion _onCalculatePromotion;
	private OnApplySalesPromotion _applySalesPromotion;
	private OnApplyShoppingCart _onApplyShoppingCart;
	private boolean _reportChangeIfSetOnGiftBenefitsChanged;
	private boolean _processingSuggestedPromotionRealization;
	private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;
	private boolean _allProductsUsedInPromotionalDocument;
	private boolean _isAnySuggestedPromotion;
	private boolean _isAnyCloseToBeRealizedPromotion;
	private OnApplySuggestedPromotion _onApplySuggestedPromotion;
	private BasicDocument _sourceDocument;
	private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<>();
	private final List<BasicDocumentLine> _lines = new ArrayList<>();
	private List<BasicDocumentLine> _allLines;
	private OnResignFromPromotion _resignFromPromotion;
	private Boolean _documentInClientContext;
	private boolean _shoppingCartApplied;
	private Integer _definitionAvailabilityRuleSetId;
	private boolean _supplierIsRequired;
	private boolean _synchronizeAttributes;
	private Integer _actionDefinitionAvailabilityId;
	private boolean _isDocumentClearedBeforeBackToFirstStep;
	private boolean _wrongSupplier;
	private boolean _needRecalculatePrice;
	/**
	 * Defaults to true, so products are refreshed for a set promotion until a caller turns it off.
	 */
	private boolean _refreshProductsForSetPromotion = true;
	private boolean _wasOnSecondStep;
	private OnAfterClear _afterClear;
	private OnValueChanged _onAddLine;

	/**
	 * Keys added through putUserDefinedGiftBenefitsQuantities overwrite earlier entries; nothing
	 * in this class clears the map.
	 */
	private Map<Integer, BigDecimal> _userModifiedGrantedBenefitsQuantities = new HashMap<>();

	public boolean isNeedRecalculatePrice()
	{
		return _needRecalculatePrice;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isPositionsAvailable()
	 */
	@Override
	public boolean isPositionsAvailable()
			throws Exception
	{
		int value = this.getBasicDocumentAddingPositionsAppParameterValue();

		// Positions are available for every parameter value except -3410, including -3408.
		return value != -3410;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isPositionsRequired()
	 */
	@Override
	public boolean isPositionsRequired()
			throws Exception
	{
		int value = this.getBasicDocumentAddingPositionsAppParameterValue();

		// Positions are required only for -3408.
		return value == -3408;
	}

	public boolean isProcessingSuggestedPromotionRealization()
	{
		return _processingSuggestedPromotionRealization;
	}

	public void setProcessingSuggestedPromotionRealization(boolean isProcessing)
	{
		_processingSuggestedPromotionRealization = isProcessing;
	}

	/**
	 * @see mobile.touch.domain.entity.document.Document#isProductLineUndeleted(java.lang.Integer)
	 */
	@Override
	public boolean isProductLineUndeleted(Integer productEntityElementId)
	{
		// The argument must not be null, since compareTo is called on it. Only the first line with
		// a matching product decides, even if a later line for that product is undeleted.
		boolean result = false;

		if (_allLines != null)
		{
			for (BasicDocumentLine line : _allLines)
			{
				Integer lineProductId = line.getProductId();
				if (productEntityElementId.compareTo(lineProductId) == 0)
				{
					result = line.isLineUndeleted();

					break;
				}
			}
		}

		// A non-deleted free gift for the product also counts, when no matching undeleted line was
		// found.
		if (!result)
		{
			for (SalesPromotionGiftBenefit giftBenefit : _giftBenefits)
			{
				if (giftBenefit.getState() != EntityState.Deleted &&
						giftBenefit.getDefinition().getGiftType() == SalesPromotionGiftType.FreeGift)
				{
					Integer productId = giftBenefit.getEntityElementId();
					if (productEntityElementId.compareTo(productId) == 0)
					{
						result = true;
						break;
					}
				}
			}
		}

		return result;
	}

	public boolean isShoppingCartApplied()
	{
		return _shoppingCartApplied;
	}

	public void setShoppingCartApplied(boolean value)
	{
		_shoppingCartApplied = value;
	}

	public boolean isSupplierIsRequiredBehavior()
	{
		return _supplierIsRequired;
	}

	public boolean isSynchronizeAttributes()
	{
		return _synchronizeAttributes;
	}

	public void setSynchronizeAttributes(boolean value)
	{
		_synchronizeAttributes = value;
	}

	public boolean isWasOnSecondStep()
	{
		return _wasOnSecondStep;
	}

	public void setWasOnSecondStep(boolean wasOnSecondStep)
	{
		_wasOnSecondStep = wasOnSecondStep;
	}

	public boolean isWrongSupplier()
	{
		return _wrongSupplier;
	}

	public DataRowCollection loadAvailableSalesPromotionRowCollection()
			throws Exception
	{
		DataRowCollection rows;

		SalesPromotionListInDocumentRepository repository = (SalesPromotionListInDocumentRepository)RepositoryFactory.getInstance()
				.getDataRepository(Repository.SalesPromotionListRepository.getValue());

		RequestContext requestContext = new RequestContext(0, null);

		EntityData entityData = new EntityData();
		Integer clientPartySummaryId = this.getClientPartySummaryId();

		// The client filter is added only when a client is set; otherwise promotions are loaded
		// without it.
		if (clientPartySummaryId != null)
		{
			entityData.setValue(EntityType.Document.getEntity(), "ClientPartySummaryId", clientPartySummaryId);
		}

		entityData.addEntityElement(this);

		// Only current promotion definitions are requested, and type availability is ignored.
		entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(), "IsCurrent", Integer.valueOf(1));
		entityData.setValue(EntityType.SalesPromotionDefinition.getEntity(), "IgnoreTypeAvailability", Integer.valueOf(1));

		Data data = (Data)repository.getData(new ClientRequestInfo(Repository.SalesPromotionListRepository.getValue(),
				requestContext), entityData);

		DataTable result = data.getData();

		rows = result.getRows();

		return rows;
	}

	private static final void loadBudgetsForProducts_aroundBody42(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			if (basicDocument._lines != null)
			{
				List<Integer> productIdsList = new ArrayList<>();

				// Product ids are collected once each, in line order, skipping deleted lines and
				// lines without a product, so each budget loads once.
				for (BasicDocumentLine line : basicDocument._lines)
				{
					final boolean lineUndeleted = line.isLineUndeleted();
					if (lineUndeleted)
					{
						Integer productId = line.getProductId();

						if (productId != null)
						{
							if (!productIdsList.contains(productId))
							{
								productIdsList.add(productId);
							}
						}
					}
				}

				for (Integer productId : productIdsList)
				{
					basicDocument.loadBudgetsForProduct(productId, null);
				}

				// Gift benefit budgets load after the product budgets.
				basicDocument.loadBudgetsForGiftBenefits();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	@Override
	public void loadBudgetsForProducts()
			throws Exception
	{
		// The aspect's before advice runs first, then the body; the after advice is in finally, so
		// it runs even when the body throws. The other wrapped methods below follow the same
		// pattern.
		JoinPoint point = Factory.makeJP(ajc$tjp_21, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_21);
			loadBudgetsForProducts_aroundBody43$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_21);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_21);
		}
	}

	private static final void loadOtherBudgetData_aroundBody44(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			// Order matters: base budget data first, then product budgets, and the budget menu is
			// set only once all of it is loaded.
			basicDocument.super$loadOtherBudgetData();
			basicDocument.loadBudgetsForProducts();
			basicDocument.setUIShowBudgetMenu();
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	@Override
	public void loadOtherBudgetData()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_22, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_22);
			loadOtherBudgetData_aroundBody45$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_22);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_22);
		}
	}

	private static final void onGiftBenefitsChanged_aroundBody46(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			if (basicDocument._onGiftBenefitsChanged != null)
			{
				basicDocument._onGiftBenefitsChanged.changed();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	public void onGiftBenefitsChanged()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_23, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_23);
			onGiftBenefitsChanged_aroundBody47$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_23);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_23);
		}
	}

	private static final void persist_aroundBody48(BasicDocument basicDocument, JoinPoint thisJoinPoint)
	{
		try
		{
			// The base persist runs first; if it throws, the source document is not touched and
			// the shopping cart is not cleared.
			basicDocument.super$persist();

			if ((basicDocument._sourceDocument != null)
					&& (basicDocument.getCommunicationId() != null)
					&& (basicDocument.getCommunicationTaskId() != null))
			{
				// The communication task id is copied to the source document only when the source
				// has none and both linked entity ids are set.
				if ((basicDocument.getLinkedEntityId() != null)
						&& (basicDocument.getLinkedEntityElementId() != null)
						&& basicDocument._sourceDocument.getCommunicationTaskId() == null)
				{
					basicDocument._sourceDocument.setCommunicationTaskId(basicDocument.getCommunicationTaskId());
				}
			}

			// The cart is cleared only after a successful persist of a document that had the cart
			// applied.
			if (basicDocument._shoppingCartApplied)
			{
				ShoppingCartManager.getInstance().getShoppingCart().clear();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	@Override
	public void persist()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_24, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_24);
			persist_aroundBody49$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_24);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_24);
		}
	}

	public void putUserDefinedGiftBenefitsQuantities(Map<Integer, BigDecimal> userModifiedQuantities)
	{
		_userModifiedGrantedBenefitsQuantities.putAll(userModifiedQuantities);
	}

	public void realizeSalesPromotion(boolean onlyForOrderedProducts)
			throws Exception
	{
		SalesPromotion salesPromotion = this.getSalesPromotion();

		// Callbacks fire only for an existing, non-deleted promotion. If realizing throws,
		// afterCalculating is not called.
		if (salesPromotion != null && salesPromotion.getState() != EntityState.Deleted)
		{
			if (_onCalculatePromotion != null)
			{
				_onCalculatePromotion.beforeCalculating();
			}

			this.realizeSalesPromotion(salesPromotion, onlyForOrderedProducts);

			if (_onCalculatePromotion != null)
			{
				_onCalculatePromotion.afterCalculating();
			}
		}
	}

	public boolean recalculateGiftBenefits(boolean isValidateBudgetOnHeader)
			throws Exception
	{
		boolean result = false;

		if (this.isDescriptiveConditionMultiplicityChanged() || isValidateBudgetOnHeader)
		{
			SalesPromotion salesPromotion = this.getSalesPromotion();
			if (salesPromotion != null)
			{
				// The modified message is suppressed during recalculation; if calculation throws,
				// it stays off.
				this.setShowModifiedMessage(false);

				// Benefits are recalculated for the current catalog before being realized for
				// ordered products only.
				salesPromotion.calculateBenefits(this.getProductCatalogId(), true);
				this.realizeSalesPromotion(true);
				result = true;

				this.setShowModifiedMessage(true);
			}
		}

		return result;
	}

	public void removeLines(Collection<Integer> indices)
	{
		// Counts are taken before any removal, so the bounds stay fixed for the whole loop.
		// Indices below the line count address _lines; the next gratisesCount indices address
		// gratises, offset by the line count. With 3 lines and 2 gratises, index 4 maps to offset
		// 1; index 5 and above is ignored.
		int linesCount = _lines.size();
		int gratisesCount = _gratises.size();

		for (Integer idx : indices)
		{
			if (idx < linesCount)
			{
				_lines.remove((int)idx);
			}
			else if (idx - linesCount < gratisesCount)
			{
				_gratises.values().remove(idx - linesCount);
			}
		}
	}

	private static final void resignFromPromotion_aroundBody50(BasicDocument basicDocument, JoinPoint point)
	{
		try
		{
			if (basicDocument._resignFromPromotion != null)
			{
				basicDocument._resignFromPromotion.beforeResignFromPromotion();
			}

			// If abandoning throws, afterResignFromPromotion is not called.
			basicDocument.abandonSalesPromotion();

			if (basicDocument._resignFromPromotion != null)
			{
				basicDocument._resignFromPromotion.afterResignFromPromotion();
			}
		}
		catch (Throwable e)
		{
			throw rethrow$(e);
		}
	}

	public void resignFromPromotion()
			throws Exception
	{
		JoinPoint point = Factory.makeJP(ajc$tjp_25, this, this);
		try
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_25);
			resignFromPromotion_aroundBody51$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
					ajc$tjp_25);
		}
		finally
		{
			TouchEntityElementAspect.aspectOf()
					.ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_25);
		}
	}

	public boolean runGeolocalizationAvailabilityCheckDocument(Context activityContext, GpsJobComplete gpsJobComplete)
			throws Exception
	{
		// Requires a related availability check document; a null one throws here.
		GpsSupport gpsSupport = _relatedAvailabilityCheckDocument.getGpsSupport();
		boolean result = false;

		if (gpsSupport != null && !_relatedAvailabilityCheckDocument.didGpsSupportStarted())
		{
			gpsSupport.setContext(activityContext);
			GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);

			// The completion callback is attached, and true returned, only when a blocking task
			// exists.
			if (gpsSupport.existsBlockingTask())
			{
				gpsProcessor.setGpsJobComplete(gpsJobComplete);
				result = true;
			}

			gpsProcessor.process();
			// The started flag is set only after process returns, so GPS support runs at most once
			// per related document unless process throws.
			_relatedAvailabilityCheckDocument.setDidGpsSupportStarted(true);

			if (activityContext instanceof TouchActivity)
			{
				TouchActivity touchActivity = (TouchActivity)activityContext;
				touchActivity.addGpsSupport(gpsProcessor);
			}
		}
		return result;
	}

	public void setAfterClear(OnAfterClear afterClear)
	{
		_afterClear = afterClear;
	}

	public void setAllProductsUsedInPromotion(boolean value)
	{
		_allProductsUsedInPromotionalDocument = value;
	}

	public void setAnySuggestedPromotion(boolean value)
	{
		_isAnySuggestedPromotion = value;
		// Both flags always receive the same value.
		_isAnyCloseToBeRealizedPromotion = value;
	}

	public void setApplySalesPromotion(OnApplySalesPromotion value)
	{
		_applySalesPromotion = value;
	}

	@Override
	public void setClientPartySummaryId(Integer value)
			throws Exception
	{
		super.setClientPartySummaryId(value);
		// The client context flag is decided only on the first call; later client changes keep it.
		if (_documentInClientContext == null)
		{
			_documentInClientContext = !isConnectionAvailable("ClientPartySummaryId");
		}

		if (this.getDocumentDefinitionId() != null)
		{
			this.getDefinitionAvailabilityRuleSetId();
		}
		else
		{
			// Without a document definition, the rule set id is cleared.
			_definitionAvailabilityRuleSetId = null;
		}
	}

	@Override
	public void setCurrentlyScannedBarCode(ScannedCode currentlyScannedBarCode)
	{
		super.setCurrentlyScannedBarCode(currentlyScannedBarCode);

		if (_relatedAvailabilityCheckDocument != null)
		{
			_relatedAvailabilityCheckDocument.setCurrentlyScannedBarCode(currentlyScannedBarCode);
		}
	}

	@Override
	public void setDocumentDefinitionId(Integer value)
			throws Exception
	{
		super.setDocumentDefinitionId(value);
		DocumentDefinition documentDefinition = this.getDocumentDefinition();

		this.loadAvailablePriceListCollection();
		// A selected line must exist; the value-change listener is attached whether or not a
		// definition is found.
		BasicDocumentLineEx line = this.getSelectedLine();

		line.setOnValueChanged(_onValueChanged);

		if (documentDefinition != null)
		{
			_actionDefinitionAvailabilityId = documentDefinition.getActionDefinitionAvailabilityId();
			_definitionAvailabilityRuleSetId = documentDefinition.getAvailabilityRuleSetId();

			Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
			line.setAllowProductMultiplication(allowProductMultiplication);

			DocumentDetailLevel detailLevel = documentDefinition.getDocumentDetailLevel();
			line.setDocumentDetailLevel(detailLevel);
		}
		else
		{
			// A missing definition clears both availability ids.
			_actionDefinitionAvailabilityId = null;
			_definitionAvailabilityRuleSetId = null;
		}

		// Computed last, after the definition has been applied.
		_supplierIsRequired = this.isSupplierInventoryStateAndNarrowingOrStateVerification() || this.hasSupplierScope();
	}

	@Override
	public void setHeaderDiscountPercent(BigDecimal value)
			throws Exception
	{
		super.setHeaderDiscountPercent(value);

		// Propagates the value read back from the base class, not the raw argument.
		this.updateHeaderDiscountPercent(this.getHeaderDiscountPercent());
	}

	@Override
	public void setInventoryEntityElementId(Integer value)
			throws Exception
	{
		super.setInventoryEntityElementId(value);
		this.invokeInventoryEntryChanged();
	}

	public void setIsDocumentClearedBeforeBackToFirstStep(boolean isDocumentClearedBeforeBackToFirstStep)
	{
		_isDocumentClearedBeforeBackToFirstStep = isDocumentClearedBeforeBackToFirstStep;
	}

	public void setOnAddLine(OnValueChanged value)
	{
		_onAddLine = value;
	}

	public void setOnApplyShoppingCart(OnApplyShoppingCart value)
	{
		_onApplyShoppingCart = value;
	}

	public void setOnApplySuggestedPromotion(OnApplySuggestedPromotion onApplySuggestedPromotion)
	{
		_onApplySuggestedPromotion = onApplySuggestedPromotion;
	}

	public void setOnCalculatePromotion(OnCalculatePromotion value)
	{
		_onCalculatePromotion = value;
	}

	public void setOnGiftBenefitsChanged(OnValueChanged value)
			throws Exception
	{
		_onGiftBenefitsChanged = value;

		// A change reported before any listener existed is delivered once to the first listener
		// set. The flag is cleared before calling, so a listener that throws or sets itself again
		// does not get it twice.
		if (_onGiftBenefitsChanged != null && _reportChangeIfSetOnGiftBenefitsChanged)
		{
			_reportChangeIfSetOnGiftBenefitsChanged = false;
			_onGiftBenefitsChanged.changed();
		}
	}

	@Override
	public void setProductCatalogId(Integer value)
			throws Exception
	{
		Integer oldCatalogId = this.getProductCatalogId();
		// Read before the base setter changes the id. With old catalog 5, setting 5 keeps the
		// cached promotion; setting 7 or null drops it.
		boolean catalogChanged = _salesPromotion != null && (value == null || !value.equals(oldCatalogId));

		if (catalogChanged)
		{
			_salesPromotion = null;
		}

		super.setProductCatalogId(value);
	}

	@Override
	public void setProductScopeCategoryManager(ProductScopeCategoryManager value)
	{
		super.setProductScopeCategoryManager(value);

		if (_relatedAvailabilityCheckDocument != null)
		{
			// Passes the manager stored by the base setter to the related document.
			_relatedAvailabilityCheckDocument.setProductScopeCategoryManager(_productScopeCategoryManager);
		}
	}

	public void setRefreshProductsForSetPromotion(boolean refreshProducts)
	{
		_refreshProductsForSetPromotion = refreshProducts;
	}
}
