package mobile.touch.domain.entity.productscope;

/**
 * Tryb realizacji KPI
 */
public class ProductScopeKPIMode
{
    /**
     * Tylko realizacja KPI
     */
    public static final int OnlyKPI = 1;
    /**
     * Tylko produkty standardowe
     */
    public static final int OnlyStandard = 2;
    /**
     * Oba zakresy produktow
     */
    public static final int KPIAndStandard = 3;
}
