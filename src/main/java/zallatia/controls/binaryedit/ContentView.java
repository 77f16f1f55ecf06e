package zallatia.controls.binaryedit;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.files.IBinaryFile;
import zallatia.common.files.IContentItem;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;

import java.util.ArrayList;
import java.util.List;

/**
 * Klasa przeznaczona do obsłużenia fotogradii i podłączenia jej do widoku
 * za pomocą klasy BinaryRowBuilder, która ja opisuje.
 */
public class ContentView extends LinearLayout implements IContentView{

    //region Fields
    /**
     * Metoda wykonywana podczas usunięcia zdjęcia.
     */
    private OnEntityDeleted _photoDeleted;

    /**
     * Tytuł przekazywany do podglądu zdjęć.
     */
    private String _photoTitleName;

    /**
     * Kolekcja fotografii.
     */
    private ArrayList<IBinaryFile> _imageCollection = new ArrayList<>();

    /**
     * Flaga wskazująca czy operacji związane z edycją danej kontrolki są wykonalne.
     */
    private boolean _isDone;

    /**
     * Kontrolka nadrzędna.
     */
    private View _rootView;
    //endregion

    //region Constructor
    public ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ContentView(Context context)
    {
        this(context, null);
    }
    //endregion

    //region Methods

    /**
     * Metoda przebudowująca widok, do którego dodawane są wszystkie nieusunięte fotografie.
     * @param context Context
     * @param collection Kolekcja zdjęć dołączona do ContentView.
     * @return Liczba elementów dodanych do widoku.
     */
    @Override
    public int rebuildContentPanel(Context context, List<? extends IContentItem> collection) {
        // Views and the shared list are cleared together. Every row builder holds this same list,
        // so earlier builders see the clear as well.
        removeAllViews();
        _imageCollection.clear();

        int itemIndex = 0;
        if (collection != null) {
            @SuppressWarnings("unchecked")
            List<? extends IBinaryFile> photoCollection = (List<? extends IBinaryFile>)collection;
            for (IBinaryFile item : photoCollection) {
                // Deleted items get no row, no divider and no entry in the viewer list, and they
                // are not counted.
                if (!item.isDeleted()) {
                    //jeśli jest więcej niż jeden element dodawaj separatory
                    if (itemIndex > 0) {
                        VerticalSpacer divider = new VerticalSpacer(context);
                        addView(divider);
                    }
                    _imageCollection.add(item);
                    // Each item is passed as both the described entity and the file to open.
                    BinaryRowBuilder builder = new BinaryRowBuilder(context, item, _photoDeleted, _isDone, _rootView, _imageCollection, _photoTitleName, item);
                    View photoView = builder.build();
                    addView(photoView);
                    itemIndex++;
                }
            }
        }
        // This is the number of rows built, and it is 0 for a null or empty collection.
        return itemIndex;
    }

    /**
     * Metoda ustawiająca zmienną odpowiedzialną za tryb tylko-do-odczytu.
     * @param readOnly Flaga odpowiedzialna za tryb "tylko-do-odczytu".
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        // This takes effect only on the next rebuildContentPanel, because builders copy the flag
        // when they are created.
        _isDone = readOnly;
    }

    /**
     * Metoda inicjalizująca liniową kontrolkę z pionową orientacją.
     */
    private void initialize() {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.white_bg);
    }

    /**
     * Metoda wykorzystywana przy inicjalizacji.
     *
     * @param onDeleted        Metoda wykonywana podczas usunięcia zdjęcia.
     * @param parent           Kontrolka nadrzędna.
     * @param photoTitleName    Tytuł przekazywany do podglądu zdjęć.
     */
    public void initParams(OnEntityDeleted onDeleted, @Nullable View parent, String photoTitleName) {
        // Call this before rebuildContentPanel. Rows already built keep the values they were
        // created with.
        _photoDeleted = onDeleted;
        _rootView = parent;
        _photoTitleName = photoTitleName;
    }

    //endregion
}
