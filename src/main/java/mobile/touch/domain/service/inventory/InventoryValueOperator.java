/*
 * Returns the inventory state value for the client party of the current context, wrapped in an
 * ExpressionOperand. setCurrentContext takes the client party role id from a Survey, a product
 * scope line, or the first matching element of a collection. During evaluation,
 * PartyRoleRepository maps that role to its party id. The lazily created InventoryRepository then
 * returns the value for the inventory type given in the first operand.
 */
package mobile.touch.domain.service.inventory;

import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.repository.document.inventory.InventoryRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;

public class InventoryValueOperator extends BaseExpressionOperator
{
	public InventoryValueOperator()
	{
		super(ExpressionOperatorType.InventoryValue);
	}
	
	@Override
	public ExpressionOperand evaluate()
		throws Exception
	{
		ExpressionOperand result = new ExpressionOperand();
		
		Object operationResult = this.getResult();

		result.setValue(operationResult);
	
		return result;
	}
	
	/**
	 * Creates the repository on the first call and returns the same instance after that.
	 */
	public InventoryRepository getInventoryRepository()
	{
		if (_inventoryRepository == null)
		{
			_inventoryRepository = new InventoryRepository();
		}

		return _inventoryRepository;
	}
	
	/**
	 * A Survey or product scope line sets the id directly. A collection is reset to null and then
	 * scanned until one element yields an id. Any other context type leaves the stored id as it
	 * was.
	 */
	@Override
	public void setCurrentContext(Object context, Integer entityId, Integer entityElementId)
	{
		if (context instanceof Survey)
		{
			Survey currentSurvey = (Survey) context;
			
			_clientPartyRoleId = currentSurvey.getClientPartyRoleId();
		}
		else if (context instanceof ProductScopeLineElement)
		{
			ProductScopeLineElement line = (ProductScopeLineElement) context;
			
			ProductScope scope = (ProductScope) line.getOwnerEntity();
			
			_clientPartyRoleId = scope.getClientPartyRoleId();
		}
		else if (context instanceof Collection)
		{
			Iterator<EntityElement> iterator = ((Collection) context).iterator();

			_clientPartyRoleId = null;
			while (iterator.hasNext() && _clientPartyRoleId == null)
			{
				EntityElement item = iterator.next();
				setCurrentContext(item, entityId, entityElementId);
			}	
		}
	}
	
	private Object getResult()
		throws Exception
	{
		IExpressionElement inventoryTypeOperand = this.getOperandValue(Operands.INVENTORY_TYPE);  
		
		BigDecimal inventoryType = (BigDecimal) inventoryTypeOperand.getElementValue().getValue();

		BigDecimal result = null;
		
		// Returns null without querying when there is no client party role or no inventory type.
		// It also returns null when the role resolves to no party id.
		if (_clientPartyRoleId != null && inventoryType != null)
		{
			PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);
			
			Integer partyId = partyRoleRepository.getPartyId(_clientPartyRoleId);
			
			if (partyId != null)
			{
				InventoryRepository inventoryRepository = this.getInventoryRepository();
				result = inventoryRepository.getValueInventoryState(inventoryType.intValue(),
						EntityType.Party.getValue(), partyId, true, null);
			}
		}
		
		return result;
	}
	
	private Integer _clientPartyRoleId;
	/**
	 * Cached by getInventoryRepository; null until the first evaluation that reaches the party
	 * lookup.
	 */
	private InventoryRepository _inventoryRepository;
	
	static class Operands
	{
		private static final int INVENTORY_TYPE = 0;
	}
	
}
