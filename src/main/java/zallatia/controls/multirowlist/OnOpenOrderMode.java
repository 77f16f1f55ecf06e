package zallatia.controls.multirowlist;

/**
 * Interfejs definiuje metody, które zostaną użyte podczas wystąpienia zdarzeń uruchomienia,
 * potwierdzenia lub anulowania trybu zamówienia.
 */
public interface OnOpenOrderMode {

    /**
     * Metoda wykonywana podczas wystąpienia zdarzenia uruchomienia trybu zamówienia.
     */
    void orderModeOpened();

    /**
     * Metoda wykonywana podczas wystąpienia zdarzenia zatwierdzenia (zamknięcia) trybu zamówienia.
     */
    void orderModeClosed();

    /**
     * Metoda wykonywana podczas wystąpienia zdarzenia anulowania trybu zamówienia.
     */
    void orderModeCanceled();
}
