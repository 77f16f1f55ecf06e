package zallatia.controls.multirowlist;

import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.IAdapterParameters;

/**
 * Interfejs tworzący adapter w Multi Row List
 */
public interface OnCreateCustomAdapter {

    /**
     * Tworzy adapter MRL na podstawie przekazanych parametrów.
     * Daje to użytkownikowi możliwość ustawienia własnego adaptera w kontrolce.
     *
     * @return Zwraca zainicjalizowany adapter.
     */
    DataTableAdapter create(IAdapterParameters adapterParameters) throws Exception;
}
