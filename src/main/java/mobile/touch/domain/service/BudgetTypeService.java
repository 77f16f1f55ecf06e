/*
 * Builds a readable name for a budget type, picked by its budget use definition id from the
 * budgets loaded for a budget fact. buildBudgetTypeName loads those budgets, finds the first
 * matching type in sorted order and appends its name. If the same budget type id occurs more than
 * once, it also appends one line per filled dimension. prepareDimensionElementName resolves each
 * dimension element of a type to a name through entity lookups and repositories. It returns the
 * names as seven ordered slots whose positions must match _dimensionTitle.
 */
package mobile.touch.domain.service;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Attribute;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyrole.PartyRoleType;
import mobile.touch.domain.entity.product.ProductType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.TimePeriodTypeRepository;
import mobile.touch.repository.attribute.AttributeRepository;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.promotion.SalesPromotionTypeRepository;

public class BudgetTypeService
{
	/**
	 * Each title is translated once, when the class loads, through the Dictionary singleton; the
	 * second argument is the default text.
	 */
	private final static String CONTRACT_DIMENSION = Dictionary.getInstance().translate("9df8e552-75c4-460d-ae2b-3a9a1dddc3a4", "Wymiar kontraktu", ContextType.UserMessage);
	private final static String DOCUMENT_DIMENSION = Dictionary.getInstance().translate("28c50a73-ea3a-4b1d-83d7-31f22245c857", "Wymiar dokumentu", ContextType.UserMessage);
	private final static String PARTY_ROLE_DIMENSION = Dictionary.getInstance().translate("59f9dea9-27b6-4c21-8a58-272823a97ee5", "Wymiar podmiotu", ContextType.UserMessage);
	private final static String PRODUCT_DIMENSION = Dictionary.getInstance().translate("ac45b39a-b878-4063-9b1a-29eb8ae5edf2", "Wymiar produktu", ContextType.UserMessage);
	private final static String SALES_PROMOTION_DIMENSION = Dictionary.getInstance().translate("b9acee93-ea81-4ade-95cf-5a63628570d6", "Wymiar promocji sprzedażowej", ContextType.UserMessage);
	private final static String STRUCTURE_DIMENSION = Dictionary.getInstance().translate("608511ae-0668-4a69-a394-2a7fb9009335", "Wymiar struktury organizacyjnej", ContextType.UserMessage);
	private final static String TIME_DIMENSION = Dictionary.getInstance().translate("17d8ec68-5bf2-4f28-9eb5-47e073a98118", "Wymiar czasu", ContextType.UserMessage);
	
	/**
	 * Position i holds the title for slot i that prepareDimensionElementName fills: time,
	 * structure, party role, product, document, sales promotion, contract. Reordering one list
	 * without the other mislabels the output.
	 */
	private final List<String> _dimensionTitle = Arrays.asList(
			TIME_DIMENSION,
			STRUCTURE_DIMENSION,
			PARTY_ROLE_DIMENSION,
			PRODUCT_DIMENSION,
			DOCUMENT_DIMENSION,
			SALES_PROMOTION_DIMENSION,
			CONTRACT_DIMENSION);
	
	/**
	 * Returns null when no id is given. Otherwise it returns the built name, which is an empty
	 * string when no loaded budget matches.
	 */
	public String getBudgetTypeName(Integer budgetUseDefinitionId, IBudgetFactSupport fact) throws Exception
	{
		return budgetUseDefinitionId != null ? buildBudgetTypeName(budgetUseDefinitionId, fact) : null;
	}
	
	/**
	 * Always appends exactly seven values to entityValues, in the order of _dimensionTitle; when
	 * isCollection is false all seven are empty strings. If two elements share a dimension type,
	 * the later one overwrites the earlier one's slot.
	 */
	public void prepareDimensionElementName(BudgetType line, boolean isCollection, List<Object> entityValues) throws Exception
	{
		// An empty string marks a dimension with no element, and buildBudgetTypeName skips empty
		// slots.
		String time = "";
		String structure = "";
		String appUser = "";
		String product = "";
		String document = "";
		String salesPromotion = "";
		String contract = "";
	
		if(isCollection == true)
		{
			for(BudgetDimensionElementDefinition dimension : line.getElementsList())
			{
				String entityName = null;
				final BudgetDimensionElementType budgetDimensionElementType = dimension.getBudgetDimensionElementType();
				final Integer entityId = budgetDimensionElementType.getEntityId();
				final Integer entityElementId = dimension.getEntityElementId();
				final Integer featureEntityId = dimension.getFeatureEntityId();
				final Integer featureEntityElementId = dimension.getFeatureEntityElementId();
				
				// Entity-backed elements need both the entity id and the element id; otherwise
				// only the feature branch below can name them.
				if (entityId != null && entityElementId != null)
				{
					switch (EntityType.getType(entityId))
					{
						case PartyRoleType:
						{
							// A name taken from an attribute feature wins. The party role type
							// name is used only when no attribute name was found.
							if (featureEntityId != null && EntityType.getType(featureEntityId) == EntityType.Attribute)
							{
								entityName = getNameFromAttribute(featureEntityElementId);
							}
							
							if (entityName == null )
							{
								final PartyRoleType partyRoleType = PartyRoleType.find(entityElementId);
								
								// Total elements are prefixed with the element type name, giving
								// for example "<element type name>: <party role type name>".
								if (budgetDimensionElementType.isTotal() == true )
								{
									entityName = dimension.getBudgetDimensionElementTypeName() + ": " + partyRoleType.getName();
								}
								else 
								{
									entityName = partyRoleType.getName();
								}
							}
							break;
						}
						// Here the element id identifies a party role itself rather than a party
						// role type.
						case AppUserDef:
						{						
							final PartyRole partyRole = PartyRole.find(entityElementId);
							entityName = partyRole.getName();
							
							break;
						}
						case ProductType:
						{
							if (featureEntityId != null && EntityType.getType(featureEntityId) == EntityType.Attribute)
							{
								entityName = getNameFromAttribute(featureEntityElementId);
							}
							
							if (entityName == null )
							{
								final ProductType productType = ProductType.find(entityElementId);
								
								if(budgetDimensionElementType.isTotal() == true )
								{
									entityName = dimension.getBudgetDimensionElementTypeName() + ": " + productType.getName();
								}
								else
								{
									entityName = productType.getName();
								}
							}
							
							break;
						}
						case TimePeriodType:
						{
							// Time period names come from the repository registered for the
							// TimePeriodType entity.
							final TimePeriodTypeRepository timePeriodTypeRepository = (TimePeriodTypeRepository) RepositoryFactory
									.getInstance().getEntityRepository(EntityType.TimePeriodType.getValue());
							
							entityName = timePeriodTypeRepository.getPeriodTypeName(entityElementId);
							break;
						}
						case SalesPromotionType:
						{
							final SalesPromotionTypeRepository salesPromotionTypeRepository = (SalesPromotionTypeRepository) RepositoryFactory
									.getInstance().getEntityRepository(EntityType.SalesPromotionType.getValue());
							
							entityName = salesPromotionTypeRepository.getSalesPromotionName(entityElementId);
							break;
						}
					}
				}
				else if (featureEntityId != null && featureEntityElementId != null)
				{
					switch (EntityType.getType(featureEntityId))
					{
						case Attribute:
						{
							entityName = getNameFromAttribute(featureEntityElementId);
							break;
						}
					}
				}	
					
				// Organisation structure elements replace whatever name was resolved above with
				// the structure level name held by the budget repository.
				if(dimension.getBudgetDimensionElementType() == BudgetDimensionElementType.OrgranizationStructure && entityElementId != null)
				{
					final BudgetRepository budgetRepository = (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(
							EntityType.Budget.getValue());
					entityName = budgetRepository.getOrgStructureLevelName(entityElementId);
				}
				
				// Last fallback is the element type's own name, so an element that nothing else
				// could name still fills its slot when that name is not null.
				if(entityName == null)
				{
					entityName = dimension.getBudgetDimensionElementTypeName();
				}
				
				if(entityName != null)
				{
					// Dimension types not listed here discard the resolved name.
					final BudgetDimensionType type = dimension.getBudgetDimensionType();
					switch(type)
					{
						case Time:
							time = entityName;
							break;
						case Structure:
							structure = entityName;
							break;
						case PartyRole:
							appUser = entityName;
							break;
						case Product:
							product = entityName;
							break;
						case Document:
							document = entityName;
							break;
						case SalesPromotion:
							salesPromotion = entityName;
							break;
						case Contract:
							contract = entityName;	
						default:
							break;
					}
				}
			}
		}
		
		entityValues.add(time);
		entityValues.add(structure);
		entityValues.add(appUser);
		entityValues.add(product);
		entityValues.add(document);
		entityValues.add(salesPromotion);
		entityValues.add(contract);
	}

	/**
	 * The repository call passes the fact with two null arguments and two true flags, and returns
	 * the budgets whose types are compared here. The result starts empty and stays empty when no
	 * budget type carries the requested use definition id.
	 */
	private String buildBudgetTypeName(Integer budgetUseDefinitionId, IBudgetFactSupport fact) throws Exception
	{
		StringBuilder result = new StringBuilder();
		
		final BudgetRepository budgetRepository = getBudgetRepository();	
		final List<Budget> budgetList = budgetRepository.loadBudgets(fact, null, null, true, true);

		final List<BudgetType> budgetTypesList = new ArrayList<BudgetType>();
		
		if (budgetList != null)
		{
			for (Budget budget : budgetList)
			{
				final BudgetType bt = budget.getBudgetType();
				budgetTypesList.add(bt);
			}
	
			if (budgetTypesList.isEmpty() == false)
			{
				// Uses BudgetType's natural ordering, which decides which matching type is found
				// first.
				Collections.sort(budgetTypesList);
				
	            for (BudgetType budgetType : budgetTypesList)
	            {
	                boolean isMoreThanOneInCurrentCostCenter = false;
	
	                // Counts every entry with the same budget type id, including the current one,
	                // so a unique type gives 1.
	                int count = 0;
	
	                for (BudgetType budgetTyp : budgetTypesList)
	                {
	                 	if (budgetType.getBudgetTypeId().equals(budgetTyp.getBudgetTypeId()))
	                    {
	                        count++;
	                    }
	                }
	
	                // Example: with type ids [5, 5, 7], each entry with id 5 gets count 2 and
	                // receives dimension lines, while 7 gets count 1 and shows only its name.
	                isMoreThanOneInCurrentCostCenter = count > 1 ? true : false;
	                
	                // compareTo means the two ids are equal by value, not by reference.
	                if (budgetType.getBudgetUseDefinitionId().compareTo(budgetUseDefinitionId) == 0)
	                {
	                    result.append(budgetType.getName());
		              
		                if (isMoreThanOneInCurrentCostCenter == true)
		                {
		                    final List<Object> entityValues = new ArrayList<Object>();
		                    prepareDimensionElementName(budgetType, true, entityValues);
	
		                    // Each filled slot adds a line break, its title and its value. For
		                    // example, with only the structure slot set to "Level A", the result
		                    // is "<name>\n<structure title>: Level A".
		                    for (int i = 0; i < _dimensionTitle.size(); i++)
		                    {
		                    	final Object dimension = entityValues.get(i);
		                   	    
		                    	if (dimension != null && dimension.toString().isEmpty() == false)
		                   	 	{
			                    	result.append("\n");	                   	    
			                    	result.append(_dimensionTitle.get(i));
			                    	result.append(": ");
			                    	result.append(dimension.toString());
		                    	}
		                    }
		                }

		                // Stops at the first match, so the name appears once even if several types
		                // share the use definition id.
		                break;
	                }
	            }
			}
		}
		
		return result.toString();
	}  

	private BudgetRepository getBudgetRepository() throws Exception
	{
		// The repository is fetched from the factory on each call and is not cached here.
		return (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
	}  	
	
	/**
	 * Finds the attribute by its "AttributeId" identity. It returns null when the attribute is
	 * absent, which lets callers fall back to other names.
	 */
	private String getNameFromAttribute(Integer featureEntityElementId) throws Exception
	{
		final AttributeRepository attributeRepository = (AttributeRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Attribute.getValue());
		final EntityIdentity attrIdentifier = new EntityIdentity("AttributeId", featureEntityElementId);
		final Attribute atr = (Attribute) attributeRepository.find(attrIdentifier);
		return atr != null ? atr.getName() : null;
	}
}
