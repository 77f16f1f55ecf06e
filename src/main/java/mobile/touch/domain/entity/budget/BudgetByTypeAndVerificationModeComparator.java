/*
 * Orders budgets by their type's verification mode priority, with lower priority first. Ties are
 * broken by ascending budget type id. Sorting a list with it groups budgets of equal priority and
 * orders them by type inside each group.
 */
package mobile.touch.domain.entity.budget;

import java.util.Comparator;

/**
 * Klasa realizuje porównywanie dwóch obiektów budżetów:
 * najpierw wg priorytetu trybu weryfikacji typu budżetu,
 * a przy równym priorytecie wg identyfikatora typu budżetu.
 */
public class BudgetByTypeAndVerificationModeComparator implements Comparator<Budget>
{
	/**
	 * Requires a non-null budget type, verification mode and budget type id on both budgets. The
	 * priority comes from the BudgetType object, but the tie-break reads Budget.getBudgetTypeId.
	 * Example: priorities 1 and 2 give -1, while equal priorities with type ids 7 and 4 give a
	 * positive value.
	 */
	@Override
	public int compare(Budget firstBudget, Budget secondBudget)
	{
		BudgetType firstBudgetType = firstBudget.getBudgetType();
		BudgetVerificationMode firstBudgetVerificationMode = firstBudgetType.getBudgetVerificationMode();
		
		BudgetType secondBudgetType = secondBudget.getBudgetType();
		BudgetVerificationMode secondBudgetVerificationMode = secondBudgetType.getBudgetVerificationMode();
		
		int firstBudgetPriority = firstBudgetVerificationMode.getPriority();
		int secondBudgetPriority = secondBudgetVerificationMode.getPriority();
		
		int result;
		
		if (firstBudgetPriority < secondBudgetPriority)
			result = -1;
		else if (firstBudgetPriority == secondBudgetPriority)
		{
			Integer firstBudgetTypeId = firstBudget.getBudgetTypeId();
			Integer secondBudgetTypeId = secondBudget.getBudgetTypeId();
			
			// Integer.compareTo only guarantees the sign, so callers should test for less than,
			// equal to or greater than zero, not for exactly -1 or 1.
			result = firstBudgetTypeId.compareTo(secondBudgetTypeId);
		}
		else
			result = 1;
		
		return result;
	}
}
