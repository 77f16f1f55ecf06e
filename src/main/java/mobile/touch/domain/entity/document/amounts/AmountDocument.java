/*
 * Models a document that carries only header net, gross and tax amounts; line-related overrides
 * such as getDocumentLines and getLinesNetValue return null or zero. The net and gross setters
 * feed each other through calculateGrossValue and calculateNetValue, using the taxation rate of
 * the selected sales tax policy, and tax is their difference, with the _isNetPrice flag keeping
 * the pair from recursing. A per-definition app parameter read in
 * setCanUseTaxationRateInAmountDocument decides whether the tax fields are shown, required and
 * computed. Setting the document definition or the client cascades into value inventory setup and
 * budget loading, while getBehaviors and getValidateInfo expose per-field UI rules, including a
 * check against the value inventory balance.
 */
package mobile.touch.domain.entity.document.amounts;

import zallatia.common.BooleanTools;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyBehavior;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.basicdocument.ValueInventoryStateErrorDialog;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.inventory.InventoryStateVerificationMode;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.product.SalesTaxPolicy;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.document.DocumentRoleType;

public class AmountDocument extends Document
{
	/**
	 * Translated once at class load, each with a key and a fallback text in the user-message
	 * context; getValidateInfo picks among them per field.
	 */
	private static final String GrossValueMinValueError = Dictionary.getInstance().translate("45847750-e666-42f3-a1dc-e463bb6bd26f", "Wartość brutto nie może być mniejsza niż wartość netto - ", ContextType.UserMessage);
	private static final String GrossValueMinValueWithoutNetError = Dictionary.getInstance().translate("ea229f35-9368-4460-baaf-fe4759145ff9", "Wartość brutto musi być większa niż", ContextType.UserMessage);
	private static final String GrossValueRequirementError = Dictionary.getInstance().translate("6165f5c4-3140-46df-9514-b2c6fba4adf6", "Wartość brutto jest wymagana.", ContextType.UserMessage);
	private static final String NetValueMinValueError = Dictionary.getInstance().translate("a37a6d61-23ba-4446-a703-1ee8d6d75751", "Wartość netto musi być większa niż", ContextType.UserMessage);	
	private static final String NetValueRequirementError = Dictionary.getInstance().translate("a37e27ea-f029-4a69-a3ba-4b14ed016fe4", "Wartość netto jest wymagana.", ContextType.UserMessage);
	private static final String SalesTaxPolicyRequirementErrorMessage = Dictionary.getInstance().translate("26f3603b-4cde-4bf5-a71d-3c86cf88c9d8", "Stawka VAT jest wymagana.", ContextType.UserMessage);
	private static final String SelectedBudgetUseDefinitionError = Dictionary.getInstance().translate("815d649a-a7e3-4daa-8593-9352723e083b", "Musisz wybrać budżet.", ContextType.UserMessage);

	/**
	 * Shared entity descriptor, filled by the static block, passed to the base constructor and
	 * used by findById for lookups.
	 */
	private static final Entity _entity;
	
	/**
	 * Tri-state marker of which amount was just edited: true for net, false for gross, null when
	 * no conversion is in progress. The first setter to run claims it, so the nested counterpart
	 * setter finds it non-null, keeps it and skips converting back; calculateGrossValue and
	 * calculateNetValue reset it to null.
	 */
	private Boolean _isNetPrice;
	/**
	 * Stays false until app parameter 44 supplies a value. It gates visibility, requirement and
	 * automatic net/gross conversion of the tax fields, and while the document is new with it
	 * false, policy, tax and rate are forced to null.
	 */
	private boolean _useTaxationRateInAmountDocument;
	
	/**
	 * Set by setupAmounInvetoryState to whether loading the value inventory type data failed;
	 * reset to false on every setup.
	 */
	private boolean _valueInventoryAssignmentError;
	
	static
	{
		_entity = EntityType.AmountDocument.getEntity();
	}
	
	public AmountDocument()
	{
		// Adds Document to the parent entities on top of the AmountDocument entity handed to the
		// base class.
		super(_entity);
		_parentEntities.add(EntityType.Document.getEntity());
	}
	
	public static Document find(int id) throws Exception
	{
		return findById(id);
	}
	
	public static AmountDocument findById(int id) throws Exception
	{
		// The found element is cast to AmountDocument, so an id that resolves to another entity
		// class throws ClassCastException.
		EntityIdentity entityIdentity = new EntityIdentity("Id", id);
		return (AmountDocument)EntityElementFinder.find(entityIdentity, _entity);
	}

	public void UIAmountInventoryTypeName(String value)
	{
	}

	@Override
	public void addNewLine(DocumentLine documentLine) throws Exception
	{
	}

	// Executed through TouchEntityElementAspect, which can replace the body with a configured entity operation.
	@Override
	public void afterCreation() throws Exception
	{
		super.afterCreation();
		// Tax settings are derived only after base creation; initialize may set a default sales
		// tax policy, which also loads its rate and recalculates amounts.
		initialize();
	}
	
	@Override
	public void afterLoadFromDatabase() throws Exception
	{
		// The tax flag is refreshed before the base load logic runs, so setTax, setTaxationRate
		// and setSalesTaxPolicyId already see this definition's setting if called from there; a
		// loaded document never runs initialize, so no default policy is reapplied.
		this.setCanUseTaxationRateInAmountDocument(this.getDocumentDefinitionId(), this.getClientPartyRoleId());
		super.afterLoadFromDatabase();
	}
	
	@Override
	public void calculateValues() throws Exception
	{
		// There are no lines to total, so calculation means only converting between net and gross.
		this.recalculateValue();
	}
	
	@Override
	public void generateNewDocumentLine(DocumentLine sourceLine, Integer documentDerivationValueTypeId, DocumentStereotype sourceDocumentStereotype, Integer documentDerivationContentTypeId, Integer derivedDocumentDefinitionId) throws Exception
	{
	}

	@Override
	public PropertyBehavior getBehaviors(String fieldName) throws Exception
	{
		// Builds a behavior list for the fields named below; any other field falls back to the
		// base class.
		PropertyBehavior behaviors = null;
		
		// CreateDate is always read-only.
		if (fieldName.equals("CreateDate"))
		{
			List<Behavior> behaviorsList = new ArrayList<Behavior>(1);
			Behavior behavior = this.getReadOnlyBehavior();
			behaviorsList.add(behavior);
			behaviors = new PropertyBehavior("CreateDate", behaviorsList);
		} 
		else if (fieldName.equals("NetValue") || fieldName.equals("GrossValue"))
		{
			List<Behavior> behaviorsList = new ArrayList<Behavior>(1);
			
			// Both amounts are always required; read-only is added as a second behavior only when
			// the document is forced editable yet its header cannot be modified.
			Behavior behavior = this.getRequiredSetBehavior();
			behaviorsList.add(behavior);
			
			if(this.isForcedEditable() && this.canModifyLinesAndHeader() == false)
			{
				behavior = this.getReadOnlyBehavior();
				behaviorsList.add(behavior);
			}
			
			behaviors = new PropertyBehavior(fieldName, behaviorsList);
		}
		else if (fieldName.equals("SalesTaxPolicyId"))
		{
			List<Behavior> behaviorsList = new ArrayList<Behavior>(2);
			
			// Required and the conditional read-only apply only with tax rates on; the Visible
			// behavior is always appended with the flag as its value, so with taxes off the list
			// holds just a hidden marker.
			if (_useTaxationRateInAmountDocument)
			{
				Behavior behavior = this.getRequiredSetBehavior();
				behaviorsList.add(behavior);
				
				if(this.isForcedEditable() && this.canModifyLinesAndHeader() == false)
				{
					behavior = this.getReadOnlyBehavior();
					behaviorsList.add(behavior);
				}
			}
			
			Behavior behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Visible);
			behavior.setValue(_useTaxationRateInAmountDocument);
			
			behaviorsList.add(behavior);
			
			behaviors = new PropertyBehavior(fieldName, behaviorsList);
		}
		else if (fieldName.equals("Tax"))
		{
			List<Behavior> behaviorsList = new ArrayList<Behavior>(2);
			
			// Tax is never user-editable because calculateTaxValue computes it; it is visible only
			// with tax rates on.
			Behavior behavior = this.getReadOnlyBehavior();
			behaviorsList.add(behavior);
			
			Behavior visibleBehavior = new Behavior();
			visibleBehavior.setBehaviorType(BehaviorType.Visible);
			visibleBehavior.setValue(_useTaxationRateInAmountDocument);
			
			behaviorsList.add(visibleBehavior);
			
			behaviors = new PropertyBehavior(fieldName, behaviorsList);
		}
		else if (fieldName.equals("SelectedBudgetUseDefinitionId"))
		{
			List<Behavior> behaviorsList = new ArrayList<Behavior>(3);
			
			//zawsze ukryte gdy dokument istnieje
			boolean visible = this.userMustSelectBudget() && this.isNew();

			// An existing document gets Visible false plus ReadOnly; a new one that needs a budget
			// gets Visible true plus Required; a new one that does not gets only Visible false.
			Behavior behavior = new Behavior();
			behavior.setBehaviorType(BehaviorType.Visible);
			behavior.setValue(visible);
			
			behaviorsList.add(behavior);
			
			if (!this.isNew())
			{
				behavior = this.getReadOnlyBehavior();
				behaviorsList.add(behavior);
			}
			if (visible)
			{
				behavior = this.getRequiredSetBehavior();
				behaviorsList.add(behavior);	
			}
			
			behaviors = new PropertyBehavior(fieldName, behaviorsList);
		}
		
		// Also reached when the field matched none of the branches above.
		if (behaviors == null)
			behaviors = super.getBehaviors(fieldName);
		
		return behaviors;
	}
	
	@Override
	protected void copyLines(Document relatedDocument) throws Exception
	{
	}

	@Override
	public List<? extends DocumentLine> getDocumentLines()
	{
		return null;
	}

	@Override
	public BigDecimal getDocumentValueDifference()
	{
		// Reports the amount that counts against the value inventory: net when the inventory type
		// is priced net, gross otherwise, and zero when no value inventory is set or the chosen
		// amount is empty.
		BigDecimal value = null;
		
		if (this.isWorkingOnValueInventory() == true)
		{
			InventoryType inventoryType = this.getValueInventoryType();
			boolean isNetPrice = inventoryType.getIsNetPrice().booleanValue();

			if (isNetPrice == true)
				value = this.getNetValue();
			else
				value = this.getGrossValue();
		}
		
		if (value == null)
			value = BigDecimal.ZERO;
		
		return value;
	}

	@Override
	public BasicDocumentLine getEmptyLine() throws Exception
	{
		return null;
	}
	
	@Override
	protected String entityOperationExtenstion(String mappingName) throws Exception
	{
		// Passes the runtime class's simple name, so operation mappings are looked up under the
		// concrete class, for example AmountDocument.
		return super.entityOperationExtenstion(this.getClass().getSimpleName(), mappingName);
	}
	
	@Override
	protected BigDecimal getAllLinesPseudoquantity()
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesGrossDiscountValue(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean showPromotionalPositions, BudgetDimensionElementType filteredBudgetDimensionElementType, Integer filteredEntityElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesGrossValue(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean showPromotionalPositions, BudgetDimensionElementType filteredBudgetDimensionElementType, Integer filteredEntityElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesNetDiscountValue(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean showPromotionalPositions, BudgetDimensionElementType filteredBudgetDimensionElementType, Integer filteredEntityElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesNetValue(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId, boolean showPromotionalPositions, BudgetDimensionElementType filteredBudgetDimensionElementType, Integer filteredEntityElementId)
	{
		return BigDecimal.ZERO;
	}

	@Override
	protected BigDecimal getLinesPseudoquantity(BudgetType budgetType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId)
	{
		return BigDecimal.ZERO;
	}
	
	@Override
	protected String getProductName(Integer productId)
	{
		return null;
	}

	@Override
	public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition budgetDimensionElementDefinition, boolean showPromotionalPositions, BudgetDimensionElementType filteredBudgetDimensionElementType, Integer filteredEntityElementId) throws Exception
	{
		return null;
	}
	
	@Override
	public DocumentLine getSelectedDocumentLine() throws Exception
	{
		return null;
	}	
	
	public int getIsSalesPromotionSelected()
	{
		return 0;
	}

	public String getUIAmountInventoryBalance()throws Exception
	{
		// A missing balance is shown as zero; the value is formatted with the "C" pattern of
		// ValueFormatter.
		BigDecimal balance = this.getValueInventoryState();
		
		if (balance == null)
			balance = BigDecimal.ZERO;
		
		return ValueFormatter.getStringValue(balance, "C");
	}
	
	public void setUIAmountInventoryBalance(String value)
	{
	}
	
	public int getUIAmountInventoryBalanceColor()
	{
		// The default color is kept unless a value inventory is set, the definition's verification
		// mode is Information or Lock, and isInventoryValueCorrect fails; only then is the second
		// constant returned.
		int color = -15315574;
		
		if (isWorkingOnValueInventory())
		{
			DocumentDefinition documentDefinition = this.getDocumentDefinition();
			InventoryStateVerificationMode inventoryStateVerificationMode = documentDefinition.getValueInventoryStateVerificationMode();
			
			if (inventoryStateVerificationMode != null &&
					(inventoryStateVerificationMode.equals(InventoryStateVerificationMode.Information) == true ||
					inventoryStateVerificationMode.equals(InventoryStateVerificationMode.Lock) == true))
			{
				if (isInventoryValueCorrect())
					color = -15315574;
				else
					color = -65536;
			}
		}
		
		return color;
	}
	
	public void setUIAmountInventoryBalanceColor(int value)
	{
	}

	public String getUIAmountInventoryTypeName()
	{
		// Appends a colon to the inventory type name, so a type named X yields "X:"; null when no
		// value inventory type is set.
		String name = null;
		
		InventoryType inventoryType = this.getValueInventoryType();
		
		if (inventoryType != null)
		{
			StringBuilder sb = new StringBuilder(inventoryType.getName());
			sb.append(":");
			
			name = sb.toString();
		}
		
		return name;
	}
	
	public void setUIAmountInventoryTypeName(String value)
	{
	}

	@Override
	public Integer getUIDocumentType()
	{
		return 1;
	}

	@Override
	public Integer getUIIsPriceTypeIdDetermined()
	{
		return 1;
	}
	
	@Override
	public boolean getUIShowDocumentPositions() throws Exception
	{
		return false;
	}
	
	@Override
	public boolean getUIShowRelatedDocumentPositions() throws Exception
	{
		return false;
	}
	
	@Override
	public int getUISwitchButtonVisibility()
	{
		return 0;
	}

	@Override
	public String getUISwitchControlContent()
	{
		// Joins the definition id and Document.DocumentText with a comma; id 7 gives "7," followed
		// by that text.
		return this.getDocumentDefinitionId() + "," + Document.DocumentText;
	}

	@Override
	public PropertyValidation getValidateInfo(String fieldName) throws Exception
	{
		PropertyValidation validateInfo = null;
		
		// Fields without an available connection get no validation and null is returned.
		if (isConnectionAvailable(fieldName))
		{
			BigDecimal gross = this.getGrossValue();
			BigDecimal net = this.getNetValue();
			
			if (fieldName.equals("NetValue"))
			{
				// Net is required with zero as its bound; a passing result may then be replaced by
				// the inventory balance check, which applies here only to net-priced inventories.
				validateInfo = EntityValidationHelper.validateBigDecimal(this, fieldName, net, AmountDocument.NetValueRequirementError, true, BigDecimal.ZERO, AmountDocument.NetValueMinValueError, true, null, null, null);
				validateInfo = this.validateAmountInventoryValue(fieldName, validateInfo, true);
			}
			else if (fieldName.equals("GrossValue"))
			{
				boolean isNetFieldAvailable = isConnectionAvailable("NetValue");
				
				// The gross bound is the net value when the net field is connected and filled,
				// else zero: net 100 makes 100 the bound gross is checked against. The message and
				// the following flag also switch on whether the net field is connected.
				BigDecimal grossMinValue = BigDecimal.ZERO; 
				
				if (isNetFieldAvailable && net != null)
					grossMinValue = net;
				
				validateInfo = EntityValidationHelper.validateBigDecimal(this, fieldName, gross, AmountDocument.GrossValueRequirementError, true, grossMinValue, isNetFieldAvailable ? AmountDocument.GrossValueMinValueError : AmountDocument.GrossValueMinValueWithoutNetError, !isNetFieldAvailable, null, null, null);
				validateInfo = this.validateAmountInventoryValue(fieldName, validateInfo, false);
			}
			else if (fieldName.equals("SalesTaxPolicyId") && _useTaxationRateInAmountDocument)
			{
				// Reached only with tax rates on; otherwise SalesTaxPolicyId falls through to the
				// base class validation in the final else.
				Integer salesTaxPolicyId = this.getSalesTaxPolicyId();
				validateInfo = EntityValidationHelper.validateInteger(this, fieldName, salesTaxPolicyId, AmountDocument.SalesTaxPolicyRequirementErrorMessage, true, null, null, null, null, null);	
			}
			else if (fieldName.equals("SelectedBudgetUseDefinitionId"))
			{
				// Required only under the same condition that makes the field visible in
				// getBehaviors.
				validateInfo = EntityValidationHelper.validateId(this, fieldName, this._selectedBudgetUseDefinitionId, AmountDocument.SelectedBudgetUseDefinitionError, this.userMustSelectBudget() && this.isNew());
			}
			else
				validateInfo = super.getValidateInfo(fieldName);	
		}
		
		return validateInfo;
	}
	
	@Override
	public void initializeNewDocument() throws Exception 
	{
		super.initializeNewDocument();
		
		// Amounts start empty; setNetValue(null) and setGrossValue(null) have no value to convert,
		// so they only notify the balance color and reset _isNetPrice.
		this.setNetValue(null);
		this.setGrossValue(null);
		this.setTax(null);
	}
	
	@Override
	public boolean isAnyValidLine(Integer documentDerivationContentTypeId, Integer documentDerivationValueTypeId, DocumentDefinition derivedDocumentDefinition) throws Exception
	{
		boolean isAnyValidLine = false;
		
		// The switch unboxes documentDerivationContentTypeId, so null throws NullPointerException;
		// only content type 1 is examined and every other value yields false.
		switch (documentDerivationContentTypeId)
		{
		case 1:
			BigDecimal netValue = null;
			BigDecimal grossValue = null;
			
			// Value type 2 takes the plain amounts and 3 the after-discount ones; any other leaves
			// both null, giving false.
			switch (documentDerivationValueTypeId)
			{
			case 2:
				netValue = this.getNetValue();
				grossValue = this.getGrossValue();
			
				break;
			case 3:
				netValue = this.getNetValueAfterDiscount();
				grossValue = this.getGrossValueAfterDiscount();
			
				break;
			}
			
			// One positive amount is enough: net 0 with gross 5 counts as valid, net 0 with gross
			// 0 does not.
			if ((netValue != null && netValue.compareTo(BigDecimal.ZERO) > 0) || 
					(grossValue != null && grossValue.compareTo(BigDecimal.ZERO) > 0))
				isAnyValidLine = true;
			break;
		}
		
		return isAnyValidLine;
	}

	@Override
	public boolean isProductLineUndeleted(Integer productId)
	{
		return true;
	}
	
	public boolean isValueInventoryAssignmentError()
	{
		return _valueInventoryAssignmentError;
	}
	
	@Override
	public boolean isWorkingOnValueInventory()
	{
		// Working on a value inventory means only that a value inventory type is set.
		boolean isSet = false;
		
		InventoryType valueInventoryType = this.getValueInventoryType();
		
		if (valueInventoryType != null)
			isSet = true;
		
		return isSet;
	}

	@Override
	public void loadBudgetTypeData() throws Exception
	{
		super.loadBudgetTypeData();
		
		// The attribute listener is re-attached only when attributes already exist; if they load
		// later, loadAttributes attaches it itself.
		if (this.getDidLoadedAttributes() == true)
			this.initializeBudgetAttributeValueListener();
	}
	
	@Override
	public void loadBudgetsForProducts() throws Exception
	{
	}

	@Override
	public void loadValueInventoryState() throws Exception
	{
		super.loadValueInventoryState();
		
		// After the base reload, the formatted balance and its color are pushed to property-change
		// listeners so bound fields refresh.
		String balance = this.getUIAmountInventoryBalance();
		
		this.onPropertyChange("UIAmountInventoryBalance", balance);
		this.notifyAmountInventoryBalanceColorChange();
	}
	
	@Override
	public void persist() throws Exception
	{
		super.persist();
	}
	
	public void setCanUseTaxationRateInAmountDocument(Integer documentDefinitionId, Object context) throws Exception
	{
		AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
		// Parameter 44 is resolved for this definition and the given context; an absent or empty
		// parameter leaves the flag as it was, false on a fresh object, and a present one is
		// converted by BooleanTools.getBooleanValue.
		IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(44), documentDefinitionId, context);
		
		if (appParameterValue != null && appParameterValue.hasValue())
		{
			String value = appParameterValue.getValue();
			
			if (value != null)
				_useTaxationRateInAmountDocument = BooleanTools.getBooleanValue(value);
		}
	}

	@Override
	public void setClientPartySummaryId(Integer clientPartySummaryId) throws Exception
	{
		// Budget selection is cleared only when the client id changes; setting the same id keeps
		// it, but inventory setup and budget loading still run again.
		if (Binding.objectsEqual(this.getClientPartySummaryId(), clientPartySummaryId) == false)
			this.clearSelectedBudgetData();
		
		super.setClientPartySummaryId(clientPartySummaryId);
		this.setupAmounInvetoryState(clientPartySummaryId);
	}

	@Override
	public void setDocumentDefinitionId(Integer documentDefinitionId) throws Exception
	{
		super.setDocumentDefinitionId(documentDefinitionId);
		
		DocumentDefinition documentDefinition = this.getDocumentDefinition();
		
		if (documentDefinition != null)
		{
			// The definition's value inventory type is copied; setValueInventoryTypeId skips the
			// base setter when that type is already set.
			Integer valueInventoryTypeId = documentDefinition.getValueInventoryTypeId();
			
			this.setValueInventoryTypeId(valueInventoryTypeId);
			
			Integer clientPartySummaryId = this.getClientPartySummaryId();
			
			Integer fromDocumentRoleTypeId = documentDefinition.getValueInventoryFromDocumentRoleTypeId();
			
			// With no client and a from-role other than User, budgets load here only when no
			// ClientPartySummaryId connection is available. Otherwise inventory state and budgets
			// are set up now; for example, client null with from-role User goes to
			// setupAmounInvetoryState(null), which also loads the inventory state.
			if (clientPartySummaryId == null && (fromDocumentRoleTypeId == null || fromDocumentRoleTypeId.equals(DocumentRoleType.User.getValue()) == false))
			{
				if (this.isConnectionAvailable("ClientPartySummaryId") == false)
					this.loadBudgets();
			}
			else
				this.setupAmounInvetoryState(clientPartySummaryId);
		}
	}

	@Override
	public void setGrossValue(BigDecimal grossValue) throws Exception
	{
		// Marks gross as the edited side unless a conversion already claimed the flag, then
		// derives net; when called from calculateGrossValue the flag is already true, so
		// calculateNetValue skips and only clears it.
		super.setGrossValue(grossValue);
		
		this.notifyAmountInventoryBalanceColorChange();
		
		if (_isNetPrice == null)
			_isNetPrice = false;
		
		this.calculateNetValue(grossValue);
	}

	@Override
	public void setNetValue(BigDecimal netValue) throws Exception
	{
		// Mirror of setGrossValue: net becomes the edited side and gross is derived from it.
		super.setNetValue(netValue);
		
		this.notifyAmountInventoryBalanceColorChange();
		
		if (_isNetPrice == null)
			_isNetPrice = true;
		
		this.calculateGrossValue(netValue);
	}
	
	public void setSalesTaxPolicyId(Object salesTaxPolicyIdValue) throws Exception
	{
		// Untyped overload: null is ignored and the current policy stays, while any non-Integer
		// value throws ClassCastException.
		if(salesTaxPolicyIdValue != null)
		{
			Integer salesTaxPolicyId = (Integer)salesTaxPolicyIdValue;
			this.setSalesTaxPolicyId(salesTaxPolicyId);
		}
	}

	@Override
	public void setSalesTaxPolicyId(Integer salesTaxPolicyId) throws Exception
	{
		// While new with tax rates off, any policy becomes null; updateTaxationRate then keeps the
		// current rate, and recalculateValue converts nothing because conversion also needs the
		// flag.
		if (_useTaxationRateInAmountDocument == false && this.getState().equals(EntityState.New))
			salesTaxPolicyId = null;
		
		super.setSalesTaxPolicyId(salesTaxPolicyId);
		updateTaxationRate(salesTaxPolicyId);
		
		// Amounts are recomputed with the new rate, from net when its field is connected, else
		// from gross.
		this.recalculateValue();
	}
	
	@Override
	public void setTax(BigDecimal tax) throws Exception
	{
		// Assigns the field directly, so the base setter is bypassed while the document is new
		// with tax rates off.
		if (_useTaxationRateInAmountDocument == false && this.getState().equals(EntityState.New))
			_tax = null;
		else
			super.setTax(tax);
	}

	@Override
	public void setTaxationRate(BigDecimal taxationRate) throws Exception
	{
		// Same rule as setTax, applied to the taxation rate.
		if (_useTaxationRateInAmountDocument == false && this.getState().equals(EntityState.New))
			_taxationRate = null;
		else
			super.setTaxationRate(taxationRate);
	}

	@Override
	public void setValueInventoryTypeId(Integer valueInventoryTypeId) throws Exception
	{
		InventoryType inventoryType = this.getValueInventoryType();
		Integer currentTypeId = null;
		
		if (inventoryType != null)
			currentTypeId = inventoryType.getInventoryTypeId();
			
		// The base setter runs only when no type is set yet or the id differs, so reassigning the
		// same id skips it entirely.
		if (inventoryType == null || currentTypeId.equals(valueInventoryTypeId) == false)
			super.setValueInventoryTypeId(valueInventoryTypeId);
	}

	@Override
	protected void loadAttributes() throws Exception
	{
		super.loadAttributes();
		
		// The listener is attached once attributes exist; loadBudgetTypeData relies on this for
		// the case where attributes load second.
		this.initializeBudgetAttributeValueListener();
	}

	@Override
	protected void reloadBudgetData(Integer attributeId) throws Exception
	{
		if (this.usesBudgets() == false)
			return;
		
		// With no budgets loaded yet, a full budget load replaces the incremental path.
		if (_budgets == null || _budgets.isEmpty())
		{
			this.loadBudgetData();
			return;
		}
		
		BudgetRepository budgetRepository = this.getBudgetRepository();
		
		List<Budget> budgets = new ArrayList<Budget>();
		BudgetType budgetType = null;
		boolean budgetLocked = false;
		
		// Rebuilds the list, reloading each budget whose type locks the changed attribute; a
		// reload that returns null drops that budget.
		for (Budget budget : _budgets)
		{
			budgetType = budget.getBudgetType();
			List<Integer> budgetDefinitionItemAttributes = budgetType.getAttributesToLock();
			
			if (budgetDefinitionItemAttributes != null && budgetDefinitionItemAttributes.contains(attributeId) == true) 
			{
				budgetLocked = true;
				budget = budgetRepository.loadBudgetForType(this, budgetType, null, null, true, false);
			}
			
			if (budget != null)
				budgets.add(budget);
		}
		
		// If any budget was reloaded, the rebuilt list replaces _budgets; otherwise _budgets stays
		// as is and a budget for the first type locking the attribute is appended.
		if (budgetLocked == true)
		{
			_budgets = budgets;
			return;
		}
			
		budgetType = this.getTypeByAttributeId(attributeId);
		
		// No loaded type locks the attribute, so there is nothing to add.
		if (budgetType == null)
			return; 
		
		Budget budget = budgetRepository.loadBudgetForType(this, budgetType, null, null, true, false);
		
		if (budget != null)
			_budgets.add(budget);
	}
	
	private void calculateGrossValue(BigDecimal value) throws Exception
	{
		// Converts only when net is the edited side, tax rates are on, a rate is set and the value
		// is non-null. If DocumentMath.calculateGross turned net 100 into 123, setGrossValue(123)
		// stores it, its calculateNetValue sees the flag true and skips, and calculateTaxValue
		// sets tax to 23.
		if (_isNetPrice != null && _isNetPrice.equals(true) && 
				_useTaxationRateInAmountDocument && getTaxationRate() != null && value != null)
		{
			BigDecimal grossValue = DocumentMath.calculateGross(value, getTaxationRate());
				
			this.setGrossValue(grossValue);
			this.calculateTaxValue();
		}
		
		// Cleared on every exit, so the next edit can claim the flag again.
		_isNetPrice = null;
	}
	
	private void calculateNetValue(BigDecimal value) throws Exception
	{
		// Mirror of calculateGrossValue for an edited gross: net is derived with
		// DocumentMath.calculateNetto, then the tax follows.
		if (_isNetPrice != null && _isNetPrice.equals(false) && 
				_useTaxationRateInAmountDocument && getTaxationRate() != null && value != null)
		{
			BigDecimal netValue = DocumentMath.calculateNetto(value, getTaxationRate());
				
			this.setNetValue(netValue);
			this.calculateTaxValue();
		}
		
		_isNetPrice = null;
	}
	
	private void calculateTaxValue() throws Exception
	{
		// Reads the stored amounts through the base getters; tax is gross minus net, or zero when
		// either is missing, so gross 123 and net 100 give 23.
		BigDecimal gross = super.getGrossValue();
		BigDecimal net = super.getNetValue();
		BigDecimal tax = BigDecimal.ZERO;
		
		if (gross != null && net != null)
			tax = gross.subtract(net);
		
		this.setTax(tax);
	}
	
	private Behavior getReadOnlyBehavior()
	{
		// A new read-only behavior is built on each call, so each list owns its instance.
		Behavior behavior = new Behavior();
		behavior.setBehaviorType(BehaviorType.ReadOnly);
		behavior.setValue(true);
		
		return behavior;
	}
	
	private BudgetType getTypeByAttributeId(Integer attributeId)
	{
		BudgetType budgetType = null;
		
		if (_budgetTypes != null)
		{
			boolean typeLocked = false;
			
			// Returns the first budget type whose lock list contains the attribute; null when none
			// matches or no types are loaded.
			for (BudgetType type : _budgetTypes)
			{
				List<Integer> attributeIds = type.getAttributesToLock();
			
				if (attributeIds != null && attributeIds.contains(attributeId) == true) 
				{
					typeLocked = true;
					budgetType = type;
				}
				
				if (typeLocked)
					break;
			}
		}
		
		return budgetType;
	}

	private void initialize() throws Exception
	{
		// Parameter 45 is read only with tax rates on; its value must parse as an integer, or
		// Integer.valueOf throws NumberFormatException, and it becomes the default policy through
		// setSalesTaxPolicyId, which also loads the rate and recalculates.
		this.setCanUseTaxationRateInAmountDocument(this.getDocumentDefinitionId(), this.getClientPartyRoleId());
		
		if (_useTaxationRateInAmountDocument == true)
		{
			AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
			IAppParameterValue appParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(45), this.getDocumentDefinitionId(), this);
			
			if (appParameterValue != null && appParameterValue.hasValue())
			{
				String value = appParameterValue.getValue();
				
				if (value != null)
					this.setSalesTaxPolicyId(Integer.valueOf(value));
			}
		}
	}

	private void loadBudgets() throws Exception
	{
		// Does nothing for definitions without budgets; type data loads before budget data and,
		// through the override, may re-attach the attribute listener.
		if (this.usesBudgets() == false)
			return;
		
		this.loadBudgetTypeData();
		this.loadBudgetData();
	}

	private void notifyAmountInventoryBalanceColorChange() throws Exception
	{
		// Pushes the recomputed color so the balance color follows every amount and inventory
		// change.
		this.onPropertyChange("UIAmountInventoryBalanceColor", this.getUIAmountInventoryBalanceColor());
	}

	private void recalculateValue() throws Exception
	{
		// Net wins when its field is connected, and gross is used only when net is not; if the
		// chosen amount is empty nothing converts, even when the other one has a value.
		boolean isNetAvailable = isConnectionAvailable("NetValue");
		boolean isGrossAvailable = isConnectionAvailable("GrossValue");
		
		if (isNetAvailable)
		{
			BigDecimal netValue = this.getNetValue();
			
			if (netValue != null)
			{
				_isNetPrice = true;
				this.calculateGrossValue(netValue);
			}
		}
		else if (isGrossAvailable)
		{
			BigDecimal grossValue = this.getGrossValue();
		
			if (grossValue != null)
			{
				_isNetPrice = false;
				this.calculateNetValue(grossValue);
			}
		}
	}

	private void setupAmounInvetoryState(Integer clientPartySummaryId) throws Exception
	{
		// The error flag is reset before each setup and, with an inventory type, records whether
		// loadValueInventoryTypeData returned false.
		_valueInventoryAssignmentError = false;
		
		InventoryType inventoryType = this.getValueInventoryType();
		
		if (inventoryType != null)
			_valueInventoryAssignmentError = (this.loadValueInventoryTypeData(inventoryType) == false);
			
		// The inventory state is loaded here only when there is no client; budgets then load in
		// every case, subject to usesBudgets.
		if (clientPartySummaryId == null)
			this.loadValueInventoryState();
		
		this.loadBudgets();
	}

	private void updateTaxationRate(Integer salesTaxPolicyId) throws Exception
	{
		// A null id, or one with no matching policy, keeps the current taxation rate.
		if (salesTaxPolicyId != null)
		{
			SalesTaxPolicy salesTaxPolicy = SalesTaxPolicy.find(salesTaxPolicyId);
		
			if (salesTaxPolicy != null)
				this.setTaxationRate(salesTaxPolicy.getTaxationRate());
		}
	}
	
	private PropertyValidation validateAmountInventoryValue(String fieldName, PropertyValidation validateInfo, boolean valueIsNet) throws Exception
	{
		PropertyValidation validation = validateInfo;
		
		// Only a passing result can be replaced. The balance error applies when the inventory's
		// net-price flag matches the field being checked, value control and locking verification
		// are on, and the balance check fails; the replacement holds one Error whose message comes
		// from ValueInventoryStateErrorDialog.
		if (validation.isCorrect())
		{
			InventoryType inventoryType = this.getValueInventoryType();
			
			if (inventoryType != null && inventoryType.getIsNetPrice().booleanValue() == valueIsNet && 
					this.shouldControlValueInInventory() && this.isLockingStateVerification() && this.isInventoryValueCorrect() == false)
			{
				validation = new PropertyValidation();
				validation.setPropertyName(fieldName);

				List<ValidationInfo> infoList = validation.getValidationInfoCollection();

				ValidationInfo validationInfo = new ValidationInfo();
				validationInfo.setValidationType(ValidationType.Error);
				String requirementErrorMessage = ValueInventoryStateErrorDialog.createValueInventoryStateErrorMessage(this);
				validationInfo.setMessage(requirementErrorMessage);

				infoList.add(validationInfo);
			}
		}
		
		return validation;
	}
}
