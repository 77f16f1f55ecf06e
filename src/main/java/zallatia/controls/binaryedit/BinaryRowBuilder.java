package zallatia.controls.binaryedit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.OnActivityResult;
import zallatia.common.SizeCalculator;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.ControlsConstant;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.IApplication;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Klasa odpowiedzialna za budowanie jednego widoku z fotografią oraz panelem ją opisującym.
 */
@SuppressLint("DefaultLocale")
public class BinaryRowBuilder {
    /**
     * The text is translated once, when the class is first loaded, so later dictionary changes do
     * not reach this message.
     */
    private static final String _activityNotFound = Dictionary.getInstance().translate("6d217b54-2ba8-4d7c-a162-dff6e2f4b0d1", "Brak aplikacji do wyświetlenia tego pliku.", ContextType.UserMessage);
    /**
     * Komponent wyświetlający zdjęcia.
     */
    private ImageView _image;

    /**
     * Parametr identyfikujący elementu do głównego widoku.
     */
    private final Context _context;

    /**
     * Encja zawierająca informacje na temat pliku.
     */
    private final IBinaryFile _entity;

    /**
     * Metoda wywoływana kiedy użytwkonik kliknie miniaturkę zdjęcia.
     */
    private View.OnClickListener _thumbnailClicked;

    /**
     * Metoda wywoływana kiedy użytkownik kliknie przycisk usunięcia zdjęcia.
     */
    private View.OnClickListener _deletePhotoClicked;

    /**
     * Obiekt zawierający metody systemowe aplikacji
     */
    private IApplication _application;

    /**
     * Kolekcja fotografii.
     */
    private final ArrayList<IBinaryFile> _imageCollection;

    /**
     * Nazwa fotografii
     */
    private String _photoTitleName;

    /**
     * Metoda wywoływana kiedy użytkownik usunie zdjęcie.
     */
    private OnEntityDeleted _entityDeleted;

    /**
     * Flaga wskazująca czy operacji związane z edycją danej kontrolki są wykonalne.
     */
    private boolean _isDone;

    @Nullable
    private View _rootView;

    /**
     * Fotografia opisywana przez widok.
     */
    private IBinaryFile _binaryFile;

    /**
     * Obiekt przeznaczony do realizacji zamnkniecia innej aktywności
     */
    private final OnActivityResult _onResult = new OnActivityResult() {
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception {
            // Only a successful return from the viewer refreshes the thumbnail; a cancelled viewer
            // leaves the row as it was.
            if (resultCode == Activity.RESULT_OK)
                refreshThumbnail();
        }
    };

    /**
     * Metoda budująca widok z fotografią oraz panelem ją opisującym.
     * @param context Parametr identyfikujący elementu do głównego widoku.
     * @param entity Encja zawierająca informacje na temat pliku.
     * @param edit Metoda wywoływana kiedy użytkownik usunie zdjęcie.
     * @param isDone Flaga wskazująca czy operacji związane z edycją danej kontrolki są wykonalne.
     * @param rootView Kontrolka nadrzędna.
     * @param imageCollection Kolekcja fotografii.
     * @param photoTitleName Nazwa fotografii.
     * @param binaryFile Fotografia opisywana przez widok.
     */
    public BinaryRowBuilder(Context context, IBinaryFile entity, OnEntityDeleted edit, boolean isDone, @Nullable View rootView, ArrayList<IBinaryFile> imageCollection, String photoTitleName, IBinaryFile binaryFile) {
        _context = context;
        _entity = entity;
        _photoTitleName = photoTitleName;
        _entityDeleted = edit;
        _isDone = isDone;
        _rootView = rootView;
        // The application context must implement IApplication, or this cast throws
        // ClassCastException.
        _application = (IApplication) context.getApplicationContext();
        _imageCollection = imageCollection;
        _binaryFile = binaryFile;

        // Exceptions from the click handlers go to ExceptionHandler rather than out of the view
        // callback.
        _thumbnailClicked = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                try {
                    handleThumbnailClicked();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };

        _deletePhotoClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleDeletePhoto();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        };

    }


    /**
     * Metoda budująca widok z fotografią oraz panelem ją opisującym.
     * @return Widok zbudowany.
     */
    public View build() {
        // Each call creates new views and replaces _image, so refreshThumbnail always updates the
        // image from the latest build.
        Panel mainPanel = new Panel(_context);
        initializeMainPanel(mainPanel);

        initializeThumbnailImage();

        Panel descriptionPanel = new Panel(_context);
        initializeDescriptionPanel(_context, descriptionPanel);

        mainPanel.addView(_image);
        mainPanel.addView(descriptionPanel);

        // The delete button is added only while the row is editable, that is, when _isDone is
        // false.
        if (!_isDone) {
            Panel deletePanel = initializeDeletePanel(_context);
            mainPanel.addView(deletePanel);
        }

        return mainPanel;
    }

    /**
     * Metoda wykonywana podczas usuwania zdjęcia.
     */
    protected void handleDeletePhoto() throws Exception {
        // Focus moves to the root view before the delete callback runs.
        if (_rootView != null)
            _rootView.requestFocus();
        if (_entityDeleted != null)
            _entityDeleted.deleted(_entity);
    }


    /**
     * Metoda wykonywana podczas kliknięcia miniaturki zdjęcia.
     */
    protected void handleThumbnailClicked() throws Exception {
        if (_rootView != null)
            _rootView.requestFocus();
        // The thumbnail is refreshed right after the viewer is launched, and again through
        // _onResult when the viewer returns RESULT_OK.
        reviewBinaryFile(_binaryFile);
        refreshThumbnail();
    }

    /**
     * Metoda wywołująca odpowiednie aktywności do wyświetlania plików (zdjęć, plików graficznych itp.)
     *
     * @param file Plik.
     */
    protected void reviewBinaryFile(IBinaryFile file) throws Exception {
        BinaryFileType binaryFileType = file.getBinaryFileType();

        // The switch has no default, so any other type does nothing. A null type throws
        // NullPointerException here.
        switch (binaryFileType) {
            case File:
                showFile(file);
                break;
            case Photo:
                showImage(_context, _imageCollection, file, _photoTitleName);
                break;
            case Media:
                showMedia(file);
                break;
        }
    }


    /**
     * Metoda zwracająca rozmiar zdjęcia jako ciąg znaków.
     *
     * @return Rozmiar zdjęcia.
     */
    private String getFileSize() {
        // getSize() must not be null. The value is narrowed to int before it is formatted.
        String size = SizeCalculator.byteToDisplayFloatByte(_entity.getSize().intValue());
        return size;
    }

    /**
     * Metoda inicjalizująca panel, w którym znajduje się przycisk usunięcia zdjęcia.
     *
     * @param context Parametr identyfikujący elementu do głównego widoku.
     * @return Zainicjalizowany panel.
     */
    private Panel initializeDeletePanel(Context context) {
        Panel result = new Panel(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        result.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);
        result.setGravity(Gravity.CENTER_VERTICAL);

        HorizontalSpacer spacer = new HorizontalSpacer(_context, ViewSettings.HorizontalSpacerColor);
        result.addView(spacer);

        View space = new View(_context);
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewSettings.HorizontalPadding, LinearLayout.LayoutParams.MATCH_PARENT));
        result.addView(space);

        // The date-time clear button is reused here as the delete icon.
        ImageButton action = ControlsConstant.createDateTimeClearButton(_context);
        action.setClickable(true);
        action.setOnClickListener(_deletePhotoClicked);

        result.addView(action);

        return result;
    }


    /**
     * Metoda wypełniająca panel etykietami z nazwą i rozmiarem pliku.
     *
     * @param context Parametr identyfikujący elementu do głównego widoku.
     * @param panel   Panel do którego zostaną dodane komponenty.
     */
    private void initializeDescriptionPanel(Context context, Panel panel) {
        // The weight of 1.0 lets the description take the space left between the thumbnail and the
        // delete panel.
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(ViewSettings.ContentHorizontalPadding, 0, 0, 0);

        Label fileNameLabel = initializeFileNameLabel(context);
        panel.addView(fileNameLabel);

        Label fileSizeLabel = initializeFileSizeLabel(context);
        panel.addView(fileSizeLabel);
    }


    /**
     * Metoda tworząca etykietę o nazwie pliku.
     *
     * @param context Parametr identyfikujący elementu do głównego widoku.
     * @return Zainicjalizowana etykieta.
     */
    private Label initializeFileNameLabel(Context context) {
        Label result = new Label(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        StringBuilder text = new StringBuilder(_entity.getName());
        // A name without a dot gets getFileType() appended to it. For example, "scan" is shown
        // with the type after it, while "scan.pdf" is shown as it is. getName() must not be null.
        if (!_entity.getName().contains(".")) {
            text.append(_entity.getFileType());
        }
        result.setText(text);
        result.setTextColor(ViewSettings.DescriptionColor);
        result.setTextSize(ViewSettings.DescriptionSize);
        // The file name is cut to DescriptionLines lines, which is 2.
        result.setMaxLines(ViewSettings.DescriptionLines);

        return result;
    }

    /**
     * Metoda tworząca etykietę o rozmiarze pliku.
     *
     * @param context Parametr identyfikujący elementu do głównego widoku.
     * @return Zainicjalizowana etykieta.
     */
    private Label initializeFileSizeLabel(Context context) {
        Label result = new Label(context);
        result.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String fileSize = getFileSize();
        result.setText(fileSize);
        result.setTextColor(ViewSettings.FileSizeColor);
        result.setTextSize(ViewSettings.FileSizeSize);
        result.setTypeface(Typeface.BOLD);

        return result;
    }

    /**
     * Metoda tworząca widok do wyświetlenia informacji o plikach.
     *
     * @param panel Panel do którego zostaną dodane komponenty.
     */
    private void initializeMainPanel(Panel panel) {
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(ViewSettings.ContentHorizontalPadding, 0, 0, 0);
        // The same listener is set on the row and on the thumbnail, so clicking anywhere on the
        // row opens the file.
        panel.setOnClickListener(_thumbnailClicked);
    }


    /**
     * Metoda tworząca miniaturę obrazu.
     */
    private void initializeThumbnailImage() {

        _image = new ImageView(_context);
        _image.setLayoutParams(new LinearLayout.LayoutParams(ViewSettings.ThumbnailSize, ViewSettings.ThumbnailSize));
        _image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0);

        Bitmap thumbnail = _entity.getThumbnail();
        boolean scaleNoValueBitmap = false;

        // With no thumbnail, the type icon is shown unscaled and centered, and the overlay added
        // below is halved to match it.
        if (thumbnail == null) {
            scaleNoValueBitmap = true;
            thumbnail = BinaryFileView.getThumbnailByFileType(_entity, true);
            _image.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        } else {
            _image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        }

        // Plik bez ścieżki oznaczany jest dodatkową ikoną w prawym dolnym rogu miniatury
        if (_entity.getPath() == null) {
            Bitmap noValueBitmap = BitmapManager.getInstance().getResourceBitmapForMerge(R.drawable.small_icon);
            if (scaleNoValueBitmap) {
                // The overlay is halved in both directions, for example from 48x48 to 24x24. The
                // source bitmap is recycled once the scaled copy exists.
                Bitmap scaledNoValueBitmap = Bitmap.createScaledBitmap(noValueBitmap, noValueBitmap.getWidth() / 2, noValueBitmap.getHeight() / 2, true);
                noValueBitmap.recycle();
                noValueBitmap = scaledNoValueBitmap;
            }
            // merge draws the overlay in the bottom-right corner. The overlay is recycled
            // afterwards, so every call must get its own bitmap from getResourceBitmapForMerge.
            thumbnail = BitmapMerge.merge(thumbnail, noValueBitmap, BitmapMerge.Align.BottomRight);
            noValueBitmap.recycle();
        }

        _image.setImageBitmap(thumbnail);

        _image.setClickable(true);
        _image.setOnClickListener(_thumbnailClicked);
    }

    /**
     * Metoda dokonująca odświeżenia miniaturki fotografii.
     */
    private void refreshThumbnail() {
        // Only files with a path are refreshed. A pathless file keeps the thumbnail built in
        // initializeThumbnailImage, with its overlay.
        if (_entity.getPath() != null) {
            Bitmap thumbnail = _entity.getThumbnail();

            if (thumbnail == null) {
                thumbnail = BinaryFileView.getThumbnailByFileType(_entity, true);
                _image.setScaleType(android.widget.ImageView.ScaleType.CENTER);
            } else {
                _image.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            }
            _image.setImageBitmap(thumbnail);
        }
    }

    /**
     * Metoda ładująca plik i wyświetlająca go.
     *
     * @param file Plik do wyświetlenia.
     */
    private boolean showFile(IBinaryFile file) throws UnsupportedEncodingException {
        // Returns true once a view intent has been attempted, even if no app could open it.
        // Returns false when the file has no path or extractFile returned null.
        boolean result = false;
        if (file.getPath() != null) {
            Uri path = BinaryFileTools.extractFile(_context, file);
            if (path != null) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String pathString = URLEncoder.encode(path.getPath(), StandardCharsets.UTF_8.toString()).replace("+", "%20");
                // The extension is lowercased so it matches MimeTypeMap keys, for example "PDF"
                // becomes "pdf". The class-level DefaultLocale suppression covers this call. An
                // unknown extension gives a null mime type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(pathString).toLowerCase();
                String mime = mimeTypeMap.getMimeTypeFromExtension(extension);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, mime);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    _context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app can open the file, the user sees a toast and nothing is thrown.
                    Toast.makeText(_context, _activityNotFound, Toast.LENGTH_LONG).show();
                }
                result = true;
            }
        } else {
            // A file without a path opens in the image viewer, whatever its type.
            showImage(_context, _imageCollection, file, _photoTitleName);
        }
        return result;
    }

    /**
     * Metoda inicjująca aktywność do wyświetlania zdjęcia.
     *
     * @param context Parametr identyfikujący element do głównego widoku.
     * @param imageCollection Kolekcja plików.
     * @param currentImage Obecnie wybrany obraz.
     * @param titleText Tytuł obrazu.
     */
    private void showImage(Context context, ArrayList<IBinaryFile> imageCollection, IBinaryFile currentImage, String titleText) {
        ArrayList<IBinaryFile> images = new ArrayList<>();

        for (IBinaryFile file : imageCollection) {
            // The viewer list holds photos and every pathless file. It is filtered at click time
            // from the list that ContentView fills, so it covers all rows added by then.
            if (file.getBinaryFileType().equals(BinaryFileType.Photo) || file.getPath() == null) {
                images.add(file);
            }
        }

        _application.showImage(context, images, currentImage, titleText, _onResult);
    }

    /**
     * Metoda wywołująca aktywność do wyświetlenia multimediów (dźwięków, wideo).
     *
     * @param file Plik do wyświetlenia.
     */
    private void showMedia(IBinaryFile file) {
        // Media without a path opens in the image viewer instead of the multimedia player.
        if (file.getPath() != null) {
            String name = file.getName();
            String path = file.getPath();
            _application.showMultimedia(_context, path, name);
        } else {
            showImage(_context, _imageCollection, file, _photoTitleName);
        }
    }
}
