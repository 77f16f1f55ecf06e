package mobile.touch.repository.document;

/**
 * Klasa pomocnicza do określenia zakresu danych dokumentu, które będą kopiowane przy generowaniu dokumnetu z innego dokumentu
 */
public class DocumentDerivationContentType 
{

    /**
     * These are distinct codes 1 to 8, not bit flags: HEADER | PRODUCTS equals
     * SALES_PROMOTION_FREEBIES.
     */
    public static final int HEADER = 0x01;
    public static final int PRODUCTS = 0x1 << 1;
    public static final int SALES_PROMOTION_FREEBIES = 3;
    public static final int SALES_PROMOTION_FREE_GIFTS = 4;
    public static final int NOT_AVAILABLE_PRODUCTS = 5;
    public static final int AVAILABLE_PRODUCTS = 6;
    public static final int CONTRACT = 7;
    public static final int CONTRACT_OBJECTS = 8;

}
