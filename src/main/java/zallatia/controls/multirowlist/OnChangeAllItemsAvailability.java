package zallatia.controls.multirowlist;

/**
 * Interfejs umożliwiający ustawienie wartości dla całej kolumny MRL.
 */
public interface OnChangeAllItemsAvailability {

    /**
     * Metoda stwierdza czy może zostać wykonana akcja dla całej kolumny MRL.
     *
     * @return wartość true w przypadku gdy akcja nie jest dodatkowo blokowana, lub false w odwrotnym przypadku.
     */
    boolean isAllItemsAvailabilityEnabled();

    /**
     * Metoda zmienia wartość dla całej kolumny.
     *
     * @param withHigherValue Wartość determinująca sposób ustalenia wartości kolumny.
     */
    void changeAvailability(Boolean withHigherValue);
}
