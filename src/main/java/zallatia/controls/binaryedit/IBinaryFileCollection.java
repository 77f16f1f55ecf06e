package zallatia.controls.binaryedit;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.files.IBinaryFile;

import java.util.List;

/**
 * Interfejs deklarujący metody wykorzystywane przez kontrolki rejestratora plików
 */
public interface IBinaryFileCollection {

    /**
     * @param photoFile typ zdjęcia
     * @param name nazwa zdjęcia
     * @param priority w jakiej kolejności ma być wyświetlane na liście
     * @return nowo utworzone zdjęcie
     */
    IBinaryFile createNewBinaryFile(PhotoFile photoFile, String name, String description, Integer priority) throws Exception;

    /**
     * Metoda usuwająca wybrane zdjęcie
     * @param file zdjęcie, które ma zostać usunięte
     */
    void deleteBinaryFile(IBinaryFile file)throws Exception;

    /**
     * Metoda uaktualniająca flagę DELETED dla usuniętych zdjęć
     */
    void updateDeletedMarker() throws Exception;

    /**
     * Metoda zwracająca wartość parametru 'isRequired'
     * @return flaga 'isRequired'
     */
    boolean isRequired()throws Exception;

    /**
     * Metoda zwracająca wartość parametru 'isReadOnly'
     * @return flaga 'isReadOnly'
     */
    boolean isReadOnly()throws Exception;

    /**
     * Metoda sprawdzająca czy rejestrator pozwala na załączanie wielu zdjęć
     * @return flaga 'isMulti'
     */
    boolean isMulti();

    /**
     * Stores the photo history context used by this collection.
     */
    void setPhotoHistoryContext(IPhotoHistoryContext photoHistoryContext);

    /**
     * Returns the context given to setPhotoHistoryContext.
     */
    IPhotoHistoryContext getPhotoHistoryContext();


    /**
     * Returns the files of this collection. Elements are typed as IBinaryFile so callers such as
     * ContentView can read them without a cast.
     */
    List<? extends IBinaryFile> getCollection();
}
