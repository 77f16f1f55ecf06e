package mobile.touch.repository.document;

/**
 * Document derivation value type, sposób wyliczania wartości pochodnych na dokumencie.
 */
public class DocumentDerivationValueType
{
	//<editor-fold desc="Values">

    /** Ilość. */
    public static final int QUANTITY = 1;

    /** Wartość przed rabatem pozycji. */
    public static final int VALUE_BEFORE_DISCOUNT = 2;

    /** Wartość po rabacie pozycji. */
    public static final int VALUE_AFTER_DISCOUNT = 3;

    /** Wartość rabatu pozycji. */
    public static final int DISCOUNT_VALUE = 4;

    /** Wartość zniżki pozycji. */
    public static final int REDUCTION_VALUE = 5;

    /** Wartość promocji rabatowej pozycji. */
    public static final int DISCOUNT_PROMOTION_VALUE = 6;

    /** Wartość planowanego kosztu umowy. */
    public static final int CONTRACT_PLANED_COST = 7;

    /** Wartość kosztu umowy. */
    public static final int CONTRACT_COST = 8;

    /** Ilość obiektów umowy. */
    public static final int CONTRACT_OBJECT_QUANTITY = 9;

    /** Wartość kosztu obiektów umowy. */
    public static final int CONTRACT_OBJECT_COST = 10;
	
	//</editor-fold>
}
