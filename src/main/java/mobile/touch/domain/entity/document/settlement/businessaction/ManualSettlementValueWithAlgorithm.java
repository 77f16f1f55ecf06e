package mobile.touch.domain.entity.document.settlement.businessaction;

import java.math.BigDecimal;

/**
 * Implemented by settlement actions that spread an externally supplied value over payments in the
 * order picked by one of the algorithm ids below.
 */
public interface ManualSettlementValueWithAlgorithm
{
	/** Id algorytmu rozliczającego w pierwszej kolejności najstarsze płatności. */
	public final static int ALGORITHM_ID_FROM_THE_OLDEST = 1;
	
	/** Id algorytmu rozliczającego w pierwszej kolejności największe płatności. */
	public final static int ALGORITHM_ID_FROM_THE_BIGGEST = 2;
	
	/** Id algorytmu rozliczającego w pierwszej kolejności najmniejsze płatności. */
	public final static int ALGORITHM_ID_FROM_THE_SMALLEST = 3;
	
	/** Rozlicz na podstawie algorytmu i wartości przesłanej zewnetrznie. */
	public void settle(int algorithmId, BigDecimal settlementValue) throws Exception;
}
