/*
 * Boxed Integer codes 0 to 2; compare them with equals, not ==.
 */
package mobile.touch.domain.entity.consumerpromotion;

public class DocumentOperationType {
    public static final Integer None = 0;
    public static final Integer ExecuteAction = 1;
    public static final Integer CancelAction = 2;
}
