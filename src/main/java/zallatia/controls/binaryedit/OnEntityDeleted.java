package zallatia.controls.binaryedit;

import zallatia.common.files.IContentItem;

/**
 * Interfejs dla metod usunięcia zdjęcia(ć).
 */
public interface OnEntityDeleted {
    /**
     * Metoda usuwająca pojedyncze zdjęcie.
     * @param item Element do usunięcia.
     */
    void deleted(IContentItem item) throws Exception;

    /**
     * Metoda usuwająca wszystkie zdjęcia.
     */
    void deleteAll() throws Exception;
}
