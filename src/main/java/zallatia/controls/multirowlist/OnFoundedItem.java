package zallatia.controls.multirowlist;

/**
 * Interfejs określa jaka metoda zostanie wykonana, w przypadku odnalezienia pozycji podczas wyszukiwania.
 */
public interface OnFoundedItem {

    /**
     * Metoda określa jaka operacja zostanie wykonana, w przypadku spełnienia warunku wyniku wyszukania kolejnej pozycji tabeli.
     *
     * @param itemPosition Numer kolejnej pozycji, w której nastąpi spełnienie warunku wyszukania.
     */
    void founded(int itemPosition);
}
