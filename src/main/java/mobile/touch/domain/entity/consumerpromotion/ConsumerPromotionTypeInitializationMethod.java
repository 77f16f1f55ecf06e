/*
 * Four distinct int codes, 1 to 4, for a promotion type's initialization method.
 */
package mobile.touch.domain.entity.consumerpromotion;

public class ConsumerPromotionTypeInitializationMethod
{
	public static final int CentralOnly = 1;
	public static final int LocalOnly = 2;
	public static final int CentralAndLocal = 3;
	public static final int CentralContractsDetailed = 4;
}
