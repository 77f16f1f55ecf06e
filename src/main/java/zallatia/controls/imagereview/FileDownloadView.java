/*
 * Shows a placeholder panel for a binary file that is not yet available locally, rebuilding its
 * children to match the file's download state and passing completion on to a listener.
 * setupUIForFile stores the file, asks the application object for that file's state (handing over
 * the progress listener), and setupUI picks one of four layouts or, for Finished, notifies the
 * OnFileDownloaded listener. Progress callbacks are filtered by isCurrentFile, so events for other
 * files are ignored. The button either starts the download and shows the waiting layout or,
 * without connectivity, opens system settings. Detaching from the window unregisters the progress
 * listener.
 */
package zallatia.controls.imagereview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Connectivity;
import zallatia.common.CustomColor;
import zallatia.common.SizeCalculator;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.controller.sweep.SweepController;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.binarydatadownload.BinaryFileDownloadHolder;
import zallatia.controls.binarydatadownload.DataDownloadState;
import zallatia.controls.binarydatadownload.OnDownloadFileProgress;
import zallatia.controls.binarydatadownload.OnFileDownloaded;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.progress.ProgressBar;

/**
 * A vertical panel whose five child views are built once and re-added in different combinations by
 * the setup*UI methods.
 */
public class FileDownloadView extends Panel implements IMenuSupport {

    private static final float MessageTextSize = 10.7F;
    private static final int MessageTextColor;
    private static final int TitleTextColor;
    private static final int MessageTopPadding;
    private static final float TitleTextSize = 14.7F;
    /**
     * Set by setupUIForFile and used to match incoming download events; it stays null until that
     * call.
     */
    private IBinaryFile _currentFile;
    private OnFileDownloaded _onFileDownloaded;
    private SweepController _sweepController;
    /**
     * Last state passed to setupUI; setDownloadProgress compares reported states against it to
     * decide whether the layout must be rebuilt.
     */
    private DataDownloadState _downloadDataState;
    /**
     * The view fields below are created once in initialize and never replaced, so every layout
     * change reuses the same instances.
     */
    private ImageView _emptyView;
    private Label _emptyViewMessageLabel;
    private Label _emptyViewTitleLabel;
    private Button _downloadButton;
    private ProgressBar _downloadProgress;

    public FileDownloadView(Context context) {
        super(context);
        initialize(context);
    }

    public FileDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // The sweep controller exists only after setOnHorizontalMovement was called; until
            // then every touch goes straight to the base class.
            if (_sweepController != null) {
                if (_sweepController.handleSimpleTouchEvent(event))
                    return true;
            }
        } catch (Exception ex) {
            // A failure in the controller is reported and the event still falls through to the
            // base class handling.
            ExceptionHandler.handleException(ex);
        }

        return super.onTouchEvent(event);
    }

    public void setOnFileDownloaded(OnFileDownloaded onFileDownloaded) {
        _onFileDownloaded = onFileDownloaded;
    }

    public void setOnHorizontalMovement(
            OnHorizontalMovement onHorizontalMovement) {
        // Created lazily on first use, so later calls only replace the movement listener on the
        // same controller.
        if (_sweepController == null)
            _sweepController = new SweepController();
        _sweepController.setOnHorizontalMovement(onHorizontalMovement);
    }

    /**
     * The same instance is handed to the application for the state query and for downloadFile, and
     * is the one unregistered on detach.
     */
    private OnDownloadFileProgress _downloadFileProgress = new OnDownloadFileProgress() {
        @Override
        public boolean onFinish(final BinaryFileDownloadHolder fileDownloadHolder) throws Exception {
            // Returns true only when the finished file matches the current one, whether or not the
            // download succeeded.
            boolean result = false;

            IBinaryFile file = fileDownloadHolder.getFile();

            if (isCurrentFile(file)) {
                result = true;
                if (fileDownloadHolder.isCorrect()) {
                    if (_onFileDownloaded != null)
                        _onFileDownloaded.fileDownloaded(file);
                } else {
                    // A failed download of the current file switches straight to the error layout
                    // with its retry button.
                    setupErrorUI();
                }
            }
            return result;
        }

        @Override
        public void onStart(final BinaryFileDownloadHolder fileDownloadHolder) throws Exception {
            IBinaryFile file = fileDownloadHolder.getFile();

            if (isCurrentFile(file)) {
                // A start event for the current file moves the panel from the waiting layout to
                // the progress layout.
                setupUI(DataDownloadState.Downloading);
            }
        }

        @Override
        public void progress(final BinaryFileDownloadHolder fileDownloadHolder) {
            IBinaryFile file = fileDownloadHolder.getFile();

            if (isCurrentFile(file)) {
                // Either value may be null; getPercentProgress then yields 0.
                Integer currentPosition = fileDownloadHolder.getCurrentPosition();
                Integer fileSize = fileDownloadHolder.getFileSize();

                DataDownloadState downloadState = fileDownloadHolder.getDownloadState();

                setDownloadProgress(downloadState, currentPosition, fileSize);
            }
        }
    };

    private View.OnClickListener _downloadButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(final View view) {
            Context context = getContext().getApplicationContext();
            // Connectivity is checked with the application context rather than the view's own
            // context.
            boolean isConnection = Connectivity.isConnected(context);

            if (isConnection) {
                startCurrentFileDownload();
            } else {
                // Without a connection no download is requested; the system Settings screen is
                // opened instead.
                getContext().startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        }
    };

    /**
     * Entry point for showing a file; it must run before the button is pressed, since
     * startCurrentFileDownload sends _currentFile.
     */
    public void setupUIForFile(@NonNull IBinaryFile currentFile) {
        _currentFile = currentFile;

        _downloadDataState = getDownloadState(_currentFile);

        setupUI(_downloadDataState);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes this view's progress listener from the application when the view leaves the
        // window.
        Application.getInstance().getApplication().unregisterDownloadListener(_downloadFileProgress);
    }

    @NonNull
    private DataDownloadState getDownloadState(@NonNull IBinaryFile currentFile) {
        DataDownloadState downloadResult;
        downloadResult = Application.getInstance().getApplication().getDownloadState(currentFile, _downloadFileProgress);
        return downloadResult;
    }

    private void initialize(Context context) {
        // Children stack top to bottom: image, title, message, then either the button or the
        // progress bar.
        setOrientation(LinearLayout.VERTICAL);

        _emptyView = createImage(context);
        _emptyViewTitleLabel = createTitleLabel(context);
        _emptyViewMessageLabel = createMessageLabel(context);
        _downloadButton = createDownloadButton(context, _downloadButtonClick);
        _downloadProgress = createDownloadProgress(context);
    }

    private boolean isCurrentFile(IBinaryFile binaryFile) {
        // The null check keeps a null event file from ever counting as current, even while
        // _currentFile is still null.
        return binaryFile != null && Binding.objectsEqual(binaryFile, _currentFile);
    }

    private void setDownloadProgress(DataDownloadState downloadState, Integer currentPosition, Integer fileSize) {
        if (_downloadProgress != null) {
            // The layout is rebuilt only on a state change, e.g. the first Downloading event after
            // Waiting; later events with the same state just update the bar and text.
            if (!Binding.objectsEqual(_downloadDataState, downloadState))
                setupUI(downloadState);

            Integer value = getPercentProgress(currentPosition, fileSize);
            _downloadProgress.setProgress(value);

            CharSequence message = buildProgressMessage(currentPosition, fileSize);
            // The message label is reused as a byte counter while the progress layout is shown.
            _emptyViewMessageLabel.setText(message);
        }
    }

    private void setupDownloadingUI() {
        // The same child instances are added again below; Android throws if a view that already
        // has a parent is added, so they are detached first.
        this.removeAllViews();

        this.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, 0);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        _emptyView.setImageResource(R.drawable.pobieranie);
        _emptyViewTitleLabel.setText(DownloadingTitle);
        // The message stays empty until the first progress event fills it in.
        _emptyViewMessageLabel.setText("");

        this.addView(_emptyView);
        this.addView(_emptyViewTitleLabel);
        this.addView(_emptyViewMessageLabel);
        this.addView(_downloadProgress);
    }

    private void setupErrorUI() {
        this.removeAllViews();

        this.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, 0);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // The error layout reuses the download image and button; the button keeps its click
        // listener, so pressing it starts a new download.
        _emptyView.setImageResource(R.drawable.pobierz);
        _emptyViewTitleLabel.setText(DownloadErrorTitle);
        _emptyViewMessageLabel.setText(DownloadErrorMessage);
        _downloadButton.setText(TryAgainText);

        this.addView(_emptyView);
        this.addView(_emptyViewTitleLabel);
        this.addView(_emptyViewMessageLabel);
        this.addView(_downloadButton);
    }

    private void setupNotDownloadedUI() {
        this.removeAllViews();

        // Only a Photo file gets the photo texts; any other type, or no file, gets the generic
        // file texts.
        boolean isReviewForImage = _currentFile != null && _currentFile.getBinaryFileType().equals(BinaryFileType.Photo);

        this.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, 0);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        _emptyView.setImageResource(R.drawable.pobierz);
        if (isReviewForImage) {
            _emptyViewTitleLabel.setText(TitleMessageTextForPhoto);
            _emptyViewMessageLabel.setText(MessageTextForPhoto);
        } else {
            _emptyViewTitleLabel.setText(TitleMessageTextForFile);
            _emptyViewMessageLabel.setText(MessageTextForFile);
        }
        // Reset here because the error layout may have left the retry text on the button.
        _downloadButton.setText(DownloadText);

        this.addView(_emptyView);
        this.addView(_emptyViewTitleLabel);
        this.addView(_emptyViewMessageLabel);
        this.addView(_downloadButton);
    }

    private void setupUI(@NonNull DataDownloadState downloadState) {
        // Stored before switching so the progress callback compares against the newest state.
        _downloadDataState = downloadState;

        switch (_downloadDataState) {
            case Waiting:
                setupWaitingUI();
                break;
            case Downloading:
                setupDownloadingUI();
                break;
            case Error:
                setupErrorUI();
                break;
            case NotDownloaded:
                setupNotDownloadedUI();
                break;
            // Finished adds no views; the listener is called at once, which can happen
            // synchronously inside setupUIForFile.
            case Finished:
                if (_onFileDownloaded != null)
                    _onFileDownloaded.fileDownloaded(_currentFile);
                break;
        }
    }

    private void setupWaitingUI() {
        this.removeAllViews();

        this.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, 0);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        _emptyView.setImageResource(R.drawable.oczekiwanie);
        _emptyViewTitleLabel.setText(WaitingTitle);
        _emptyViewMessageLabel.setText(WaitingText);
        // Cleared so a bar left over from an earlier download does not show a stale value.
        _downloadProgress.setProgress(0);

        this.addView(_emptyView);
        this.addView(_emptyViewTitleLabel);
        this.addView(_emptyViewMessageLabel);
        this.addView(_downloadProgress);
    }

    private void startCurrentFileDownload() {
        // The request goes out first, then the waiting layout is shown; onStart later swaps it for
        // the progress layout if this file is still current.
        Application.getInstance().getApplication().downloadFile(_currentFile, _downloadFileProgress);
        setupWaitingUI();
    }

    /**
     * Paddings are scaled through DisplayMeasure when the class is initialized.
     */
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(80);
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(20);
    /**
     * Each user-visible text is looked up through Dictionary by an identifier plus a default text,
     * once at class initialization.
     */
    private static final String TitleMessageTextForPhoto = Dictionary.getInstance().translate("c49a1c1e-8911-41a0-9815-6910ed0294ae", "Brak zdjęcia w pełnej rozdzielczości", ContextType.UserMessage);
    private static final String TitleMessageTextForFile = Dictionary.getInstance().translate("d40851cf-670f-4330-a49c-7ba2f6347eb7", "Brak pliku", ContextType.UserMessage);
    private static final String MessageTextForFile = Dictionary.getInstance().translate("8aa01405-6ff5-4e02-a149-10b1a12b9546", "Plik nie został pobrany z serwera", ContextType.UserMessage);
    private static final String MessageTextForPhoto = Dictionary.getInstance().translate("cd910c68-3e78-40b1-bac2-a6c7d20f28be", "Zdjęcie nie zostało pobrane z serwera", ContextType.UserMessage);
    private static final int MessageBottomPadding = DisplayMeasure.getInstance().scalePixelLength(30);
    private static final int TitleTopPadding = DisplayMeasure.getInstance().scalePixelLength(17);
    private static final String DownloadText = Dictionary.getInstance().translate("1c0ba8df-8a97-4ee8-abe7-2d2e55065aae", "Pobierz", ContextType.UserMessage);
    private static final String WaitingTitle = Dictionary.getInstance().translate("884b9374-95aa-4eee-9a30-839fcb07f7da", "Oczekiwanie", ContextType.UserMessage);
    private static final String DownloadingTitle = Dictionary.getInstance().translate("e266b43f-9e75-4e1d-8894-b7531003c2de", "Pobieranie pliku z serwera", ContextType.UserMessage);
    private static final String DownloadErrorTitle = Dictionary.getInstance().translate("75695e6e-0c84-4e47-ab2a-31aa36415402", "Pobieranie nie powiodło się", ContextType.UserMessage);
    private static final String WaitingText = Dictionary.getInstance().translate("5c73bbe6-9a47-4f27-a3c9-53ddc67dfc6b", "Pobieranie automatycznie rozpocznie się po pobraniu poprzedniego pliku", ContextType.UserMessage);
    private static final String TryAgainText = Dictionary.getInstance().translate("31b1f24f-b564-4d5c-9898-49fd608f3d62", "Spróbuj ponownie", ContextType.UserMessage);
    private static final String DownloadErrorMessage = Dictionary.getInstance().translate("6d626796-f602-4c7b-a0cc-54dfa94bd116", "Plik nie został pobrany z serwera", ContextType.UserMessage);

    static {
        // These final fields are assigned here rather than inline; they are ready before any
        // constructor runs the label factories.
        MessageTextColor = CustomColor.FILE_DOWNLOAD_VIEW_MESSAGE_TEXT_COLOR;
        TitleTextColor = CustomColor.HEADER_TEXT_COLOR;
        MessageTopPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    }

    /**
     * Float division avoids integer truncation to 0: 512 of 2048 gives 512 / 2048.0 * 100 = 25.0,
     * returned as 25, while 1023 of 2048 gives 49.95, truncated to 49.
     */
    private static Integer getPercentProgress(Integer currentPosition, Integer fileSize) {
        Integer value = 0;

        // A missing value or a size of 0 leaves the result at 0 rather than dividing by zero.
        if(fileSize != null && currentPosition != null &&fileSize > 0) {
            Float percentFloatProgress = currentPosition / (float) fileSize * 100;
            value = percentFloatProgress.intValue();
        }
        return value;
    }

    private static final String FromText = Dictionary.getInstance().translate("581988c7-a3dd-4116-9fff-81fe6c1d2919", "z", ContextType.UserMessage);
    private static final String DownloadedMessage = Dictionary.getInstance().translate("71441769-ad9d-4383-8673-0d33799c959c", "Pobrano", ContextType.UserMessage);

    /**
     * Builds the label text as "<downloaded>: <current> <from> <total>", with both sizes formatted
     * by SizeCalculator.
     */
    private static CharSequence buildProgressMessage(Integer currentPosition, Integer fileSize) {
        String downloaded = DownloadedMessage;
        String currentPos =  SizeCalculator.byteToDisplayByte(currentPosition);

        String totalSize =  SizeCalculator.byteToDisplayByte(fileSize);
        return downloaded + ": " + currentPos + " " + FromText + " " + totalSize;
    }


    /**
     * Starts with the download image; each layout sets its own image anyway.
     */
    private static ImageView createImage(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.pobierz);
        return imageView;
    }

    /**
     * Full-width blue button wired to the click listener passed in, which is the
     * connectivity-checking handler from initialize.
     */
    private static Button createDownloadButton(Context context, View.OnClickListener downloadButtonClick) {
        Button downloadButton = new Button(context);
        downloadButton.setButtonStyle(ButtonStyle.Blue);
        downloadButton.setTextValue(DownloadText);
        downloadButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        downloadButton.setOnClickListener(downloadButtonClick);
        return downloadButton;
    }

    /**
     * Full-width bar that shows a percentage value, drawn with a long background and fill
     * drawable.
     */
    private static ProgressBar createDownloadProgress(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setShowPercentValue(true);
        BitmapManager bitmapManager = BitmapManager.getInstance();
        progressBar.setBackgroundDrawable(bitmapManager.getResourceDrawable(R.drawable.rep_prog_bg_long));
        progressBar.setProgressDrawable(bitmapManager.getResourceDrawable(R.drawable.rep_prog_full_long));
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return progressBar;
    }

    /**
     * The photo title set here is only a starting value; every layout except Finished replaces it.
     */
    private static Label createTitleLabel(Context context) {
        Label label = new Label(context);
        label.setText(TitleMessageTextForPhoto);
        label.setPadding(0, TitleTopPadding, 0, 0);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(TitleTextColor);
        label.setTextSize(TitleTextSize);
        label.setTypeface(Typeface.BOLD);
        return label;
    }

    /**
     * Top and bottom padding separate the message from the title above and the button or bar
     * below.
     */
    private static Label createMessageLabel(Context context) {
        Label label = new Label(context);
        label.setText(MessageTextForPhoto);
        label.setPadding(0, MessageTopPadding, 0, MessageBottomPadding);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(MessageTextColor);
        label.setTextSize(MessageTextSize);
        return label;
    }
}
