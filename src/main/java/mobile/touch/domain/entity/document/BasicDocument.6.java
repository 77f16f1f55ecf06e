package mobile.touch.domain.entity.document;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Pair;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Behavior;
import zallatia.common.validation.BehaviorType;
import zallatia.common.validation.PropertyBehavior;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.service.UnitCalculator;

import neon.core.entity.IDynamicEntitySupport;

public class BasicDocument extends Document implements Cloneable, IDynamicEntitySupport
{
	private static final String BENEFIT_RESTRICTION_SUMMARY_MESSAGE;
	private static final String BENEFIT_COUNT_CONDITION_MESSAGE_1;
	private static final String BENEFIT_COUNT_CONDITION_MESSAGE_2;
	
	private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_1;
	private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_2;
	private static final String DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_3;	
	
	private List<BasicDocumentLine> _allLines;
	private AvailabilityCheckDocument _relatedAvailabilityCheckDocument;
	private Integer _basicDocumentAddingPositionsAppParameterValue;
	private boolean _supplierIsRequired;
	private boolean _supplierIsRequiredForStep;
	private boolean _supplierReadOnly;
	private Integer _definitionAvailabilityRuleSetId;
	
	private boolean _salesPromotionContext;
	
	private boolean _wasOnSecondStep;
	
	private BigDecimal _descriptiveConditionMultiplicity;
	
	private final List<Object[]> _closeToBeRealizedPromotion = new ArrayList<Object[]>();
	
	private SalesPromotionDefinition _salesPromotionDefinition;
	
	private Integer _invalidBenefitRestrictionCount;
	private SalesPromotionBenefitRestrictionDefinition _invalidBenefitRestrictionDefinition;
	
	/**
	 * The key is (condition threshold definition id, product id), so there is at most one gratis
	 * line per product per threshold.
	 */
	private final Map<Pair<Integer, Integer>, BasicDocumentLine> _gratises = new HashMap<Pair<Integer, Integer>, BasicDocumentLine>();
	private final List<BasicDocumentLine> _lines = new ArrayList<BasicDocumentLine>();
	private BasicDocument _createdPromotionalDocument;
	private Integer _documentInterimId;
	
	/**
	 *  Tworzy nowa linie dokumentu na podstawie linii zrodlowej.
	 */
	@Override
	public void generateNewDocumentLine(DocumentLine sourceLine, Integer documentDerivationValueTypeId, 
			DocumentStereotype sourceDocumentStereotype, Integer documentDerivationContentTypeId, Integer derivedDocumentDefinitionId)
			throws Exception
	{	
		if (sourceLine.isLineValid(documentDerivationValueTypeId, documentDerivationContentTypeId, derivedDocumentDefinitionId))
		{
			BasicDocumentLine newLine = new BasicDocumentLine(getPriceListCollection(), this);
			
			newLine.setProductCatalogEntryId(sourceLine.getProductCatalogEntryId());
			newLine.setProductInstanceId(sourceLine.getProductInstanceId());
			newLine.setSerialNumber(sourceLine.getSerialNumber());
			newLine._productInfo = sourceLine._productInfo;
			newLine.setProductId(sourceLine.getProductId());
			newLine.setDocumentId(this.getDocumentId());
			newLine.reloadUnits(sourceLine.getUnits());
			
			newLine.copyAttributes(sourceLine);
			
			// The ternary runs before the cast, so a source of the other stereotype is cast as
			// null and no ClassCastException is thrown. At most one of these two locals is
			// non-null.
			final BasicDocumentLine sourceBasicDocumentLine = (BasicDocumentLine)(sourceDocumentStereotype.equals(DocumentStereotype.BasicDocument) ? sourceLine : null);			
	        final PriceReductionDocumentLine sourcePriceReductionDocumentLine = (PriceReductionDocumentLine)(sourceDocumentStereotype.equals(DocumentStereotype.PriceReduction) ? sourceLine : null);

	        // discountPercent starts at zero and no branch changes it, so every derived line gets
	        // a zero discount percent.
	        BigDecimal netValue = null,
	        		   grossValue = null,
	        		   netValueAfterDiscount = null,
	        		   grossValueAfterDiscount = null,
	        		   netDiscountValue = null,
	        		   grossDiscountValue = null,
	                   discountPercent = BigDecimal.ZERO,
	                   quantity = null;
	               
	        // Cases 2 to 4 read the source as a basic document line and case 5 as a price
	        // reduction line, so the caller must pass a source stereotype that matches the chosen
	        // value type. The cast that does not match is null. Case 1 and the default leave all
	        // values null.
	        switch (documentDerivationValueTypeId)
	        {
		        case 1: // bez ceny
		        	
		            // The unit has to be set before the quantity is converted below, because the
		            // conversion uses the new line's selected unit.
		            newLine.setUnitIdIfAvailable(sourceLine.getUnitId());
		            
		            switch (documentDerivationContentTypeId)
		            {
		            	// Content types 5 and 6 force a quantity of 1. All other content types
		            	// keep the source quantity, converted into the selected unit.
		            	case 5:
		            	case 6:
		            		
		            		//qty = 1
		            		quantity = BigDecimal.ONE;
		            		break;
		            	default:
		            		
		            		//pozostale przypadki - ilosc z linii zrodlowej
		            		quantity = UnitCalculator.quanityFromPseudoQuantity(sourceLine.getPseudoQuantity(), newLine.getSelectedUnit());
		            		break;
		            }
		            break;
		            
		        case 2: // cena bez rabatu
		            
		            netValue = sourceBasicDocumentLine.getNetValue();
		            grossValue = sourceBasicDocumentLine.getGrossValue();
		            // The chosen source amount becomes the new line's base price, and its
		            // after-discount value is the same, so the derived line carries no discount of
		            // its own. For example, with source net 100, net after discount 80 and net
		            // discount 20, case 2 gives 100, case 3 gives 80 and case 4 gives 20, each
		            // with a discount of zero.
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
		            
		            break;
		            
		        case 3: // cena z rabatem
		        	
		
		            netValue = sourceBasicDocumentLine.getNetValueAfterDiscount();
		            grossValue = sourceBasicDocumentLine.getGrossValueAfterDiscount();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
	
		            break;
		            
		        case 4: // wartosc rabatu
		
		            netValue = sourceBasicDocumentLine.getNetDiscountValue();
		            grossValue = sourceBasicDocumentLine.getGrossDiscountValue();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;		
		            
		            break;
		
		        case 5: // cena z dokumentu obnizki
		        	
		            netValue = sourcePriceReductionDocumentLine.getNetValue();
		            grossValue = sourcePriceReductionDocumentLine.getGrossValue();
		            netValueAfterDiscount = netValue;
		            grossValueAfterDiscount = grossValue;
		            netDiscountValue = BigDecimal.ZERO;
		            grossDiscountValue = BigDecimal.ZERO;
		            
		            quantity = BigDecimal.ONE;
		            
		            break;
		            
		        default:
		        	
		            quantity = BigDecimal.ONE;
		            
		            break;
		    }
	        
	        newLine.setQuantity(quantity);
	        
	        newLine.setNetValue(netValue);
	        newLine.setGrossValue(grossValue);
	        
		    // Tax is set only for value or price-and-quantity measures and only when both amounts
		    // exist. Case 1 and the default leave both null, so no tax is set for them. For
		    // example, gross 123 minus net 100 gives a tax of 23.
		    if (newLine.isValueMeasure() || newLine.isPriceAndQuantityMeasure())
	        {
	        	if (grossValue != null && netValue != null)
	        	{	        		
		            BigDecimal tax = grossValue.subtract(netValue);
		            
		            newLine.setTax(tax);
	        	}
	        }
	        
	        newLine.setNetValueAfterDiscount(netValueAfterDiscount);
	        newLine.setGrossValueAfterDiscount(grossValueAfterDiscount);
	        newLine.setNetDiscountValue(netDiscountValue);
	        newLine.setGrossDiscountValue(grossDiscountValue);
	        newLine.setDiscountPercent(discountPercent);
	        
	        // Derived lines always go to the regular lines and never to the gratis map.
	        _lines.add(newLine);
		}

        // This change event is raised even when the source line is invalid and no line was added.
        onPropertyChange("Quantity", getQuantity());
        
	}
	
    /**
     * Ekstendujemy informacje o wyswietlaniu kontrolki adresow.
     * Jesli kontrolka oznaczona jako niewidoczna to nie zwracamy adresow dokumentu.
     */
	@Override
	public List<AddressCollection> getAddressCollections() throws Exception
	{
	    List<AddressCollection> addressCollection = new ArrayList<AddressCollection>();
	    
	    // Addresses are returned only when the control flag equals exactly 1. The result is always
	    // a new list, so callers may append to it without altering the base list.
	    if (super.getUIShowAddressCollectionControl().equals(1))
		{
	    	addressCollection.addAll(super.getAddressCollections());
		}
	    
	    return addressCollection;
	}

    @Override
    public List<AddressCollection> getAddressCollections(boolean isIncludeRelatedObject) throws Exception
    {
    	List<AddressCollection> addressCollections;
        if (!isIncludeRelatedObject)
        {
            addressCollections = this.getAddressCollections();
        }
        else
        {
            addressCollections = this.getAddressCollections();
            if (_relatedAvailabilityCheckDocument != null && _relatedAvailabilityCheckDocument.getUIShowAddressCollectionControl().equals(1))
            {
            	List<AddressCollection> availabilityAddressCollections = _relatedAvailabilityCheckDocument.getAddressCollections();
                // This relies on the list above being a fresh copy. The related document's
                // addresses are added only when that document's own control flag is 1.
                addressCollections.addAll(availabilityAddressCollections);
            }
        }
        
        return addressCollections;
    }
	
	/**
	 * One shared list is cleared and refilled on every call, so a list returned earlier changes
	 * when this is called again. Regular lines come first, then gratises in HashMap order.
	 */
	public List<BasicDocumentLine> getAllLines()
	{
		if(_allLines == null)
		{
			_allLines = new ArrayList<BasicDocumentLine>();
		}
		_allLines.clear();
		_allLines.addAll(_lines);
		_allLines.addAll(_gratises.values());
		return _allLines;
	}

	public AvailabilityCheckDocumentLineEx getAvailabilityCheckSelectedLine()
	{
		AvailabilityCheckDocumentLineEx result = null;
		if (_relatedAvailabilityCheckDocument != null)
		{
			result = _relatedAvailabilityCheckDocument.getSelectedLine();
		}
		return result;
	}

	/**
	 * The value is read once per instance and cached. When the parameter is missing or empty,
	 * -3408 is cached instead, so the manager is not queried again.
	 */
	public int getBasicDocumentAddingPositionsAppParameterValue() throws Exception
	{
		if (_basicDocumentAddingPositionsAppParameterValue == null)
		{
			AppParameterValueManager manager = AppParameterValueManager.getInstance();

			IAppParameterValue appParameterValue = manager.getAppParameterValue(264, _documentDefinitionId, null);

			if (appParameterValue != null && appParameterValue.hasValue())
			{
				_basicDocumentAddingPositionsAppParameterValue = appParameterValue.getValueAsInt();
			}
			else
			{
				_basicDocumentAddingPositionsAppParameterValue = -3408;
			}
		}

		return _basicDocumentAddingPositionsAppParameterValue;
	}
	
	public int getBasicQuantity() throws Exception
	{
		return getLinesCount(true, false);
	}

	/**
	 * Extra behaviors are built only when the base class supplies none for the property.
	 */
	@Override
	public PropertyBehavior getBehaviors(String propertyName) throws Exception
	{
		PropertyBehavior result = super.getBehaviors(propertyName);

		if (result == null)
		{
			if (propertyName.equals("SupplierPartySummaryId"))
			{
				List<Behavior> behaviorsList = new ArrayList<Behavior>(1);
				Behavior requiredBehavior;
				
				// The supplier is required if either the document-level flag or the step-level
				// flag is set.
				if (_supplierIsRequired || _supplierIsRequiredForStep)
				{
					requiredBehavior = getRequiredSetBehavior();
				}
				else
				{
					requiredBehavior = getNotRequiredSetBehavior();
				}

				behaviorsList.add(requiredBehavior);
				Behavior readOnlyBehavoir;
				// The supplier is editable only on a new document that is not flagged read-only
				// and whose supplier role was not moved from the contract role.
				if(_supplierReadOnly||isDocumentRoleMovedFromContractRole(DocumentRoleType.Supplier.getValue()))
				{
					readOnlyBehavoir=getReadOnlyBehavior(true);
					behaviorsList.add(readOnlyBehavoir);
				}
				else if(!isNew())
				{
					readOnlyBehavoir=getReadOnlyBehavior(true);
					behaviorsList.add(readOnlyBehavoir);
				}
				else 
				{
					readOnlyBehavoir=getReadOnlyBehavior(false);
					behaviorsList.add(readOnlyBehavoir);
				}
				result = new PropertyBehavior("SupplierPartySummaryId", behaviorsList);

			}
			else if (propertyName.equals("SalesPromotionDefinitionId"))
			{
				List<Behavior> finalList = new ArrayList<Behavior>(1);

				Behavior readOnlyBehavior = new Behavior();
				readOnlyBehavior.setBehaviorType(BehaviorType.ReadOnly);

				EntityState state = getState();

				// The promotion can be chosen only on a new document that has not reached the
				// second step and is not in a sales promotion context.
				readOnlyBehavior.setValue((state.equals(EntityState.New) && !_wasOnSecondStep && !_salesPromotionContext) ? false : true);
				finalList.add(readOnlyBehavior);
				result = new PropertyBehavior(propertyName, finalList);
			}
		}

		return result;
	}
	
	/**
	 * Returns null when no restriction was violated. Otherwise the text is the main message, a
	 * blank line, then the summary in bold. For example, a limit of 5, a count of 7 and unit name
	 * u give "MSG1 5 (u). MSG2 7 (u)." as the main message.
	 */
	public CharSequence getBenefitsAmountWarningSummaryStatement() throws Exception
	{
		CharSequence result = null;
		
		if(this._invalidBenefitRestrictionDefinition != null)
		{
			SalesPromotionBenefitRestrictionType restrictionType = this._invalidBenefitRestrictionDefinition.getSalesPromotionBenefitRestrictionType();
			
			String mainMessage = null;
					
			switch (restrictionType)
			{
				case BenefitCount:
				{
					String messagePart = BENEFIT_COUNT_CONDITION_MESSAGE_1;
					String quantityText = String.valueOf(this._invalidBenefitRestrictionDefinition.getQuantity());
					String unitName = this._invalidBenefitRestrictionDefinition.getUnitName();
					
					mainMessage = messagePart + " " + quantityText + " (" + unitName + "). " + BENEFIT_COUNT_CONDITION_MESSAGE_2 + " " 
									  + this._invalidBenefitRestrictionCount + " (" + unitName + ").";
					
					break;
				}
				case DifferentBenefitCount:
				{
					mainMessage = DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_1
									+ " " + this._invalidBenefitRestrictionDefinition.getQuantity() + " " + DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_2
									+ " " + this._invalidBenefitRestrictionCount + " " + DIFFERENT_BENEFIT_COUNT_CONDITION_MESSAGE_3;
					
					break;
				}
			}
			
			SpannableStringBuilder finalMessageBuilder = new SpannableStringBuilder(mainMessage);
			
			finalMessageBuilder.append('\n');
			finalMessageBuilder.append('\n');
			
			SpannableString spannableString = new SpannableString(BENEFIT_RESTRICTION_SUMMARY_MESSAGE);
			spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), 0);
			
			finalMessageBuilder.append(spannableString);
			
			result = finalMessageBuilder;
		}
		
		return result;
	}
	
	/**
	 * Returns 1 when a related availability check document exists or has been linked or created
	 * here, and 0 otherwise. Once a related document exists, no further checks run.
	 */
	public int getCanRealizeAvailabiltityCheckDocument() throws Exception
	{
		int result = 0;
		
        if (this.isPositionsAvailable())
        {
            // Jesli jest juz utworzony dokument do sprawdzenia to nie pytamy o dokument.
            if (_relatedAvailabilityCheckDocument != null)
            	result = 1;
            else
            {
               	DocumentDefinition documentDefinition = getDocumentDefinition();
               	
               	if(documentDefinition != null)
               	{
	               	Integer documentStereotypeId = documentDefinition.getDocumentStereotypeId();
	               	
	        		// Only basic-stereotype definitions that have an availability document
	        		// definition and belong to a communication can create an availability check.
	        		if (documentStereotypeId != null && documentStereotypeId.equals(DocumentStereotype.BasicDocument.getValue()) && documentDefinition.getAvailabilityDocumentDefinitionId() != null && 
	    				this.getCommunicationId() != null)
	        		{
	        			Integer communicationStepDefId = null;
	        			Communication communication = Communication.find(this.getCommunicationId());
	        			if (communication != null)
	        			{
	        				Integer communicationDefinitionId = communication.getCommunicationDefinitionId(); 
	        				// The action-definition validity check runs only when the
	        				// communication, its definition id and the current step are all known.
	        				// Otherwise the checks below continue without it.
	        				if (communicationDefinitionId != null && this._currentStep != null)
	        				{
	    						communicationStepDefId = this._currentStep.getCommunicationStepDefinitionId();
		        				if (!ActionDefinitionCommunicationManager.getInstance().isValid(EntityType.DocumentDefinition.getValue(), 
		        						documentDefinition.getAvailabilityDocumentDefinitionId(), 
		        						communicationDefinitionId, communicationStepDefId))
		        				{
		        					return result;
		        				}
	        				}
	        			}
	        			
	        			if(this.getIsSetPromotion() == 0)
	        			{
		        			boolean canAddBasedOnActionMultiplicity = this.canCreateAvailabilityDocumentBasedOnActionMultiplicity();
			        		boolean canAddInCurrentCommunication = this.canRealizeAvailabiltityCheckDocumentInCurrentCommunication();
			        		
			        		// If either restriction applies, an availability check document
			        		// already made in this communication for the same catalog is linked
			        		// instead. When only the current-communication restriction applies and
			        		// nothing is found, creation still goes ahead below.
			        		if(!canAddBasedOnActionMultiplicity || !canAddInCurrentCommunication)
			        		{
			            		DocumentRepository documentRepository = this.getDocumentRepository();
			            		Integer availabiltityCheckDocumentId =
			            				documentRepository.getAvailabiltityCheckDocumentIdInCurrentCommunication(documentDefinition.getAvailabilityDocumentDefinitionId(), this.getCommunicationId(), this.getProductCatalogId());
			            		
			            		if (availabiltityCheckDocumentId != null)
			            		{
			            			if(_relatedAvailabilityCheckDocument == null)
			            			{
			            				this.setRelatedAvailabilityDocumentId(availabiltityCheckDocumentId);
			            				return 1;
			            			}
			            		}
			            		// A multiplicity restriction with no existing document to link
			            		// ends with 0.
			            		if(!canAddBasedOnActionMultiplicity)
			            		{
			            			return result;
			            		}
			        		}
	        				
			               	// Jesli adresacja na to pozwala, tworzymy powiazany dokument sprawdzenia dostepnosci.
	        				if (checkAvailabilityDocumentAddresation())
	        				{
	     		               this.createRelatedAvailabilityCheckDocument();
	     		              
	     		               result = 1;
	     		             }
	     		         }
	               	}
               	}
            }         
        }
        
        return result;
	}
	
	public List<Object[]> getCloseToBeRealizedPromotion()
	{
		return this._closeToBeRealizedPromotion;
	}
	
	public BasicDocument getCreatedPromotionalDocument()
	{
		return _createdPromotionalDocument;
	}

	/**
	 * The budget selection is passed on only when a budget use definition is chosen, and the
	 * argument must then be non-null. The budget type dialog is turned off on the promotional
	 * document so it does not ask again.
	 */
	public void setCreatedPromotionalDocument(BasicDocument createdPromotionalDocument) throws Exception
	{
		_createdPromotionalDocument = createdPromotionalDocument;
		
		if(_selectedBudgetUseDefinitionId != null)
		{
			_createdPromotionalDocument.setSelectedBudgetUseDefinitionId(this._selectedBudgetUseDefinitionId);
			_createdPromotionalDocument.setSelectedBudgetId(_selectedBudgetId);
			_createdPromotionalDocument._canShowBudgetTypeDialog = false;
		}
	}

	/**
	 * The repository is queried on every call. The field is overwritten each time and never read
	 * back as a cache.
	 */
	public Integer getDefinitionAvailabilityRuleSetId() throws Exception
	{
		DocumentDefinitionRepository documentDefinitionRepository = getDocumentDefinitionRepository();
        _definitionAvailabilityRuleSetId = documentDefinitionRepository.getAvailabilityRuleSetId(getDocumentDefinitionId());
        
        return _definitionAvailabilityRuleSetId;
	}

	public BigDecimal getDescriptiveConditionMultiplicity()
	{
		return this._descriptiveConditionMultiplicity;
	}

	public void setDescriptiveConditionMultiplicity(BigDecimal descriptiveConditionMultiplicity)
	{
		this._descriptiveConditionMultiplicity = descriptiveConditionMultiplicity;
	}
	
	/**
	 * Returns null when no promotion definition is set. Otherwise parameter 133 is looked up by
	 * the promotion type id.
	 */
	public Integer getDescriptiveConditionMultiplicityAttributeIdAppParameterValue() throws Exception
	{
		Integer valueAsInt = null;
		
		if(this._salesPromotionDefinition != null)
		{
			int typeId = this._salesPromotionDefinition.getTypeId();
			IAppParameterValue descriptiveConditionMultiplicityAttributeId = 
					AppParameterValueManager.getInstance().getAppParameterValue(133, typeId);
			valueAsInt = descriptiveConditionMultiplicityAttributeId.getValueAsInt();
		}
		
		return valueAsInt;
	}
	
	/**
	 * This mirrors the method above but uses parameter 134.
	 */
	public Integer getDescriptiveConditionMultiplicityAttributeIdWithValueAppParameterValue() throws Exception
	{
		Integer valueAsInt = null;
		
		if(this._salesPromotionDefinition != null)
		{
			int typeId = this._salesPromotionDefinition.getTypeId();
			IAppParameterValue descriptiveConditionMultiplicityAttributeIdWithValue = 
					AppParameterValueManager.getInstance().getAppParameterValue(134, typeId);
			valueAsInt = descriptiveConditionMultiplicityAttributeIdWithValue.getValueAsInt();
		}

		return valueAsInt;
	}
	
	public Integer getDocumentInterimId()
	{
		return _documentInterimId;
	}

	public void setDocumentInterimId(Integer documentInterimId)
	{
		this._documentInterimId = documentInterimId;
	}
	
	public BasicDocumentLine getDocumentLine(int productCatalogEntryId, int productId, Integer productInstanceId, Integer salesPromotionConditionThresholdDefinitionId)
	{
		BasicDocumentLine result = null;
		
		// When a threshold id is given, only gratises are searched, by (threshold id, product id).
		// Otherwise productId is ignored and regular lines are matched by catalog entry.
		if(salesPromotionConditionThresholdDefinitionId != null)
		{
			Pair<Integer, Integer> key = new Pair<Integer, Integer>(salesPromotionConditionThresholdDefinitionId, productId);
			result = _gratises.get(key);
		}
		else
		{
			Iterator<BasicDocumentLine> iterator = _lines.iterator();
	
			while (iterator.hasNext() && result == null)
			{
				BasicDocumentLine item = iterator.next();
		
				Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();
		
				if (itemProductCatalogEntryId.equals(productCatalogEntryId))
				{
					//dodatkowy warunek jesli podano instancje produktu
					Integer itemProductInstanceId = item.getProductInstanceId();
					// When an instance id is given it must also match. Without one, the first line
					// with the same catalog entry is returned.
					if (productInstanceId != null)
					{
						if (productInstanceId.equals(itemProductInstanceId))
						{
							result = item;
						}
					}
					else
					{
						result = item;
					}
				}
			}
		}
		
		return result;
	}
	
    /**
     * Only regular lines are searched, and the first line that isLineMatched accepts is returned.
     * productId is not used in the match.
     */
    public BasicDocumentLine getDocumentLine(Integer productCatalogEntryId, Integer productId, Integer batchId,
            String serialNumber, Integer productInstanceId, Integer basicDocumentLineId, Integer inventoryEntryId)
    {
        BasicDocumentLine result = null;

        Iterator<BasicDocumentLine> iterator = _lines.iterator();
        while (iterator.hasNext() && result == null)
        {
            BasicDocumentLine item = iterator.next();
            boolean isMatched = isLineMatched(productCatalogEntryId, batchId, serialNumber, productInstanceId,
                    basicDocumentLineId, inventoryEntryId, item);
            if (isMatched)
            {
                result = item;
            }
        }

        return result;
    }
}
