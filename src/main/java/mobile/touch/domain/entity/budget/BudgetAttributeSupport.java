package mobile.touch.domain.entity.budget;

import android.util.SparseArray;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;

/**
 * Klasa zawierająca wspólne metody dla obsługi listy zablokowanych atrybutów w momencie zmiany
 * typu budżetu na dokumencie.
 */
public abstract class BudgetAttributeSupport extends AttributeSupportBaseEntityElement
{
	/**
	 * Atrybuty powiązane z wymiarami budżetu, wg identyfikatora atrybutu.
	 */
	protected SparseArray<BudgetDimensionType> _attributesForDimensions;
	
	/**
	 * Lista atrybutów skojarzonych pośrednio przez zdefiniowane budżety
	 */
	protected List<Integer> _attributesFromBudgets;
	
	/**
	 * Słuchacz zmiany wartości atrybutu pochodzącego z budżetu; przeładowuje dane budżetu.
	 */
	private final OnAttributeValueChanged _attributeValueChanged = new OnAttributeValueChanged()
	{
		// Goes to reloadBudgetData, which throws unless a subclass overrides it, so registering
		// this listener needs that override.
		public void valueChanged(AttributeValue attributeValue) throws Exception
		{
			reloadBudgetData(attributeValue.getAttributeId());
		}
	};
	
	/**
	 * Ustawia atrybuty pochodzące z budżetów jako tylko do odczytu.
	 * Wykonanie metody jest objęte aspektem TouchEntityElementAspect.
	 */
	public void lockAttributesFromBudgets() throws Exception
	{
		// Does nothing until collectAttributesFromBudgets has filled the list; ids with no
		// attribute value on this element are skipped.
		if (this._attributesFromBudgets != null && !this._attributesFromBudgets.isEmpty())
		{
			Map<Integer, AttributeValue> attributeValues = this.getAllAttributes();
			
			for (Integer attributeId : this._attributesFromBudgets)
			{
				AttributeValue attributeValue = attributeValues.get(attributeId);
				if (attributeValue != null)
					attributeValue.setIsReadOnly(true);
			}
		}
	}
	
	/**
	 * Metoda budująca listę atrybutów do zablokowania ze wszystkich typów budżetów.
	 */
	protected void collectAttributesFromBudgets()
	{
		if (this._budgetTypes != null)
		{
			// Built fresh and swapped in whole. Ids shared by several budget types appear more
			// than once; when _budgetTypes is null the previous list stays.
			List<Integer> attributesFromBudgets = new ArrayList<Integer>();

			for (BudgetType budgetType : this._budgetTypes)
			{
				List<Integer> attributesToLock = budgetType.getAttributesToLock();
				
				if (attributesToLock != null)
					attributesFromBudgets.addAll(attributesToLock);
			}
			
			this._attributesFromBudgets = attributesFromBudgets;
		}
	}
	
	/**
	 * Zwraca wartość atrybutu dla wymiaru budżetu i przy pierwszym użyciu atrybutu
	 * rejestruje go wraz ze słuchaczem zmian jego wartości.
	 */
	protected Object getValueFromAttributeValueForBudgetDimension(Map<Integer, ? extends AttributeValue> attributeValues,
			Integer attributeId, BudgetDimensionType budgetDimensionType)
	{
		Object value = null;
		AttributeValue attributeValue = attributeValues.get(attributeId);
		
		// A missing attribute yields null and is not registered.
		if (attributeValue != null)
		{
			value = attributeValue.getValue();
			
			// Registers each attribute only once, so the listener is not added twice; the
			// dimension type stored first stays even when a later call passes another one.
			if (this._attributesForDimensions.indexOfKey(attributeId) < 0)
			{
				this._attributesForDimensions.put(attributeId, budgetDimensionType);
				attributeValue.addOnAttributeValueChanged(this._onAttributeValueForDimensionChanged);
			}
		}
		
		return value;
	}
	/**
	 * Słuchacz zmiany wartości atrybutu przypisanego do wymiaru budżetu.
	 */
	private final OnAttributeValueChanged _onAttributeValueForDimensionChanged = new OnAttributeValueChanged()
	{
		public void valueChanged(AttributeValue attributeValue) throws Exception
		{
			reloadBudgetTypeWithAttributeForDimension(attributeValue.getAttributeId());
		}
	};
	
	/**
	 * Metoda realizująca logikę sprawdzania, czy nastąpiła zmiana atrybutu z blokowanych przez
	 * budżet.
	 */
	protected boolean hasAttributesFromBudgetChanged(Map<Integer, AttributeValue> attributeValues)
	{
		boolean changed = false;
		
		if (this._attributesFromBudgets != null)
		{
			int length = this._attributesFromBudgets.size();

			// Stops at the first attribute whose state is not Unchanged; ids without a value are
			// skipped, and an empty or null list gives false.
			for (int index = 0; !changed && index < length; index++)
			{
				AttributeValue attributeValue = attributeValues.get(this._attributesFromBudgets.get(index));

				if (attributeValue != null)
				{
					if (attributeValue.getState() != EntityState.Unchanged)
						changed = true;
					else
						changed = false;
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Podpina słuchacza zmian wartości do atrybutów pochodzących z budżetów.
	 */
	protected void initializeBudgetAttributeValueListener() throws Exception
	{
		if (this._attributesFromBudgets != null)
		{
			Map<Integer, AttributeValue> allAttributes = this.getAllAttributes();
			
			for (Integer attributeId : this._attributesFromBudgets)
			{
				AttributeValue attributeValue = allAttributes.get(attributeId);
				
				if (attributeValue != null)
					attributeValue.addOnAttributeValueChanged(this._attributeValueChanged);
			}
		}
	}
	
	/**
	 * Metoda odświeżająca dane budżetu po zmianie atrybutu; domyślnie nieobsługiwana.
	 */
	protected void reloadBudgetData(Integer attributeId) throws Exception
	{
		throw new Exception("NOT IMPLEMENT");
	}
	
	/**
	 * Metoda odświeżająca dane dla atrybutu, który jest skojarzony z budżetem.
	 */
	protected abstract void reloadBudgetTypeWithAttributeForDimension(Integer attributeId) throws Exception;
	
	/**
	 * Lista typów budżetów.
	 */
	protected List<BudgetType> _budgetTypes;
	
	public BudgetAttributeSupport(Entity entity, EntityElement parent)
	{
		super(entity, parent);
		
		// Created in the constructor, so the dimension map exists before any subclass code calls
		// getValueFromAttributeValueForBudgetDimension.
		this._attributesForDimensions = new SparseArray<BudgetDimensionType>();
	}
}
