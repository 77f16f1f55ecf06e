package zallatia.controls.multirowlist;

/**
 * Interfejs definiujący metodę do zerowania ilości towaru dla aktualnie będących w polu widzenia pozycji towarów.
 */
public interface OnClearQuantityAllVisibleLines {

    /**
     * Metoda pozwala na wyzerowanie ilości towaru dla aktualnie będących w polu widzenia pozycji towarów.
     */
    void clearQuantity();
}
