/*
 * Orders extension records by their separate-transaction flag first, then by ascending ordinal.
 * The constructor argument decides whether flagged records sort first or last.
 */
package neon.core.entityoperation;

import java.util.Comparator;

public class EntityOperationInfoComparator implements Comparator<EntityOperationInfo>
{
	private final Boolean _inSeparateTransactionFirst;
	
	public EntityOperationInfoComparator(boolean inSeparateTransactionFirst)
	{
		_inSeparateTransactionFirst = inSeparateTransactionFirst;
	}
	
	@Override
	public int compare(EntityOperationInfo lhs, EntityOperationInfo rhs)
	{
		Boolean separateTransactionLhs = lhs.isInSeparateTransaction();
		Integer ordinalLhs = lhs.getOrdinal();
		Boolean separateTransactionRhs = rhs.isInSeparateTransaction();
		Integer ordinalRhs = rhs.getOrdinal();
		int result = separateTransactionLhs.compareTo(separateTransactionRhs);
		
		if (result == 0)
			result = ordinalLhs.compareTo(ordinalRhs);
		else
		{
			// For example, with true passed in, a flagged lhs against an unflagged rhs gives -1,
			// so lhs sorts first. With false passed in, it gives 1.
			if (_inSeparateTransactionFirst.equals(separateTransactionLhs))
				result = -1;
			else
				result = 1;
		}

		return result;
	}
}
