/*
 * Builds and drives a reusable dialog that shows one binary file's thumbnail, size, type and
 * description, with preview-or-open, cancel and share buttons. The constructor assembles the whole
 * view tree and dialog once, keeping the image and label views in fields. setBinaryFileItem then
 * fills them for a given file and adjusts the action text and share state, and showDialog displays
 * the result. Preview hands the current file to the OnSelectedBinaryFile callback, while share
 * passes it to BinaryFileTools and closes the dialog. Exceptions from both go to ExceptionHandler.
 */
package zallatia.controls.binaryfile.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.SizeCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Portlet;
import zallatia.controls.PortletStyle;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.buttons.Button;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.OnClickListener;

public class DetailsView {


    private static final int DialogStyleWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
    /**
     * Height shared by the share, action and cancel buttons, scaled from 48 through
     * DisplayMeasure.
     */
    private static final int DialogStyleHeight = DisplayMeasure.getInstance().scalePixelLength(48);

    /**
     * These texts, like the scaled sizes, are static finals, so they are computed once when the
     * class is first initialised and are not refreshed afterwards.
     */
    private static final String HeaderText = Dictionary.getInstance().translate("d038e6d0-fc2d-4bfa-a3c8-deaa9c077e75", "Opis", ContextType.UserMessage);
    private static final String ReviewText = Dictionary.getInstance().translate("dde91c0d-23fe-4af0-9cc9-72be4c507548", "Podgląd", ContextType.UserMessage);
    private static final String OpenText = Dictionary.getInstance().translate("d30c1ee7-0553-41f6-aa02-d0a77f15a21f", "Otwórz", ContextType.UserMessage);
    private static final String CancelText = Dictionary.getInstance().translate("8bfb170c-5d84-42c8-835f-b77cb6df37ef", "Anuluj", ContextType.UserMessage);
    private static final String FileSizeText = Dictionary.getInstance().translate("eead579e-e14c-47f3-a9d4-633ca926914a", "Rozmiar pliku: ", ContextType.UserMessage);
    private static final String FileTypeText = Dictionary.getInstance().translate("301ee96e-4ebf-4e3f-ab03-38829a1a10a2", "Typ pliku: ", ContextType.UserMessage);
    private static final String ShareText = Dictionary.getInstance().translate("4fd3b5ff-b748-4851-a796-97b36bd7630d", "Udostępnij", ContextType.UserMessage);

    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int ImageSize = DisplayMeasure.getInstance().scalePixelLength(70);

    /**
     * Created in initialize; cancel, share, the window title and the action text all go through
     * it.
     */
    private Dialog _dialog;

    private ImageView _imageView;
    private Label _description;
    private Label _fileSize;
    private Label _fileType;
    private Button _shareButton;

    private final Context _context;
    private final OnSelectedBinaryFile _reviewClicked;
    /**
     * Null until setBinaryFileItem runs, so a preview click before then passes null to the
     * callback.
     */
    private IBinaryFile _binaryFile;

    /**
     * Only dismisses; the dialog object stays built and can be refilled and shown again.
     */
    private final OnClickListener _cancelClicked = new OnClickListener() {
        @Override
        public boolean onClick(View view) {
            _dialog.dismiss();
            return true;
        }
    };

    /**
     * Catches everything from sharing so a failure goes to ExceptionHandler rather than out of the
     * click handler.
     */
    private final View.OnClickListener _shareButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                handleShareAction();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Does not dismiss the dialog itself, and with a null callback the click does nothing.
     */
    private OnClickListener _onPreviewClicked = new OnClickListener() {
        @Override
        public boolean onClick(View view) {
            try {
                if (_reviewClicked != null) {
                    _reviewClicked.selectedFile(_binaryFile);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return true;
        }
    };

    /**
     * Must follow construction, since it writes into views created there, and a null item fails at
     * getName. Because the dialog is reused, the action text and share state are set afresh on
     * each call. Example: an HTML item with a path gets OpenText and share stays disabled; a
     * non-HTML item with a null path gets ReviewText and share disabled; a non-HTML item with a
     * path gets ReviewText and share enabled.
     */
    public void setBinaryFileItem(IBinaryFile binaryFileItem) throws Exception {
        _binaryFile = binaryFileItem;
        String fileName = binaryFileItem.getName();
        _dialog.setWindowTitle(fileName);

        Bitmap bitmap = binaryFileItem.getThumbnail();
        // Falls back to an icon chosen by file type when the file has no thumbnail of its own.
        if (bitmap == null) {
            bitmap = BinaryFileView.getThumbnailByFileType(binaryFileItem, false);
        }
        _imageView.setImageBitmap(bitmap);

        int bytesFileSize = binaryFileItem.getSize();
        // The raw byte count from getSize is turned into display text by SizeCalculator.
        String fileSize = SizeCalculator.byteToDisplayByte(bytesFileSize);
        _fileSize.setText(fileSize);

        String fileType = binaryFileItem.getFileType();
        _fileType.setText(fileType);

        String description = binaryFileItem.getDescription();
        _description.setText(description);

        boolean isHtml = binaryFileItem.getBinaryFileType().equals(BinaryFileType.HTML);
        _dialog.setActionButtonText(isHtml ? OpenText : ReviewText);
        _shareButton.setEnabled(binaryFileItem.getPath() != null && !isHtml);
    }

    /**
     * Builds the full dialog right away; no file is attached until setBinaryFileItem is called.
     */
    public DetailsView(Context context, OnSelectedBinaryFile reviewClicked) throws Exception {
        _context = context;
        _reviewClicked = reviewClicked;

        initialize(context);
    }

    public void showDialog() {
        _dialog.show();
    }

    /**
     * The view tree nests as content layout, then scroll view, then details layout. The details
     * hold an image beside a size/type column, followed by the description portlet. Along the way
     * the create methods also assign _imageView, _description, _fileSize and _fileType.
     */
    private LinearLayout createContentLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ScrollView frameLayout = createFrameLayout(context);
        linearLayout.addView(frameLayout);

        return linearLayout;
    }

    private Portlet createDescription(Context context) {
        _description = new Label(context);
        _description.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        ControlLayoutInfo layoutInfo = new ControlLayoutInfo(0, null);

        Portlet portlet = new Portlet(context);
        portlet.setHeaderText(HeaderText);
        portlet.setHeaderVisible(true);
        portlet.setHeaderTextStyle(Typeface.BOLD);
        portlet.setPadding(0, Padding, 0, Padding);
        portlet.setPortletStyle(PortletStyle.Light);
        portlet.addControl(_description, layoutInfo);

        return portlet;
    }

    private LinearLayout createDetailsLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topLayout = createInformationLayout(context);
        Portlet description = createDescription(context);

        linearLayout.addView(topLayout);
        linearLayout.addView(description);

        return linearLayout;
    }

    private ScrollView createFrameLayout(Context context) {
        ScrollView frameLayout = new ScrollView(context);
        // Weight 1 gives the scroll area any spare height in its parent, so a long description
        // scrolls inside it.
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        frameLayout.setPadding(Padding, Padding, Padding, Padding);
        frameLayout.setBackgroundColor(CustomColor.DefaultDialogBackground);

        LinearLayout layout = createDetailsLayout(context);
        frameLayout.addView(layout);

        return frameLayout;
    }

    private LinearLayout createInformationDetailLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.setPadding(Padding, 0, Padding, 0);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout sizeLayout = createSizeInfoLayout(context);
        LinearLayout typeLayout = createTypeInfoLayout(context);

        linearLayout.addView(sizeLayout);
        linearLayout.addView(typeLayout);

        return linearLayout;
    }

    private LinearLayout createInformationLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        _imageView = new ImageView(context);
        // The thumbnail is a fixed ImageSize square, and the rest of the row goes to the size and
        // type column.
        _imageView.setLayoutParams(new LinearLayout.LayoutParams(ImageSize, ImageSize));

        LinearLayout topLeftLayout = createInformationDetailLayout(context);

        linearLayout.addView(_imageView);
        linearLayout.addView(topLeftLayout);

        return linearLayout;
    }

    /**
     * Pairs a bold caption with the _fileSize value label, which stays empty until
     * setBinaryFileItem fills it.
     */
    private LinearLayout createSizeInfoLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Label fileSizeLabel = new Label(context);
        fileSizeLabel.setTypeface(Typeface.BOLD);
        fileSizeLabel.setText(FileSizeText);
        fileSizeLabel.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        _fileSize = new Label(context);
        _fileSize.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        linearLayout.addView(fileSizeLabel);
        linearLayout.addView(_fileSize);

        return linearLayout;
    }

    /**
     * Same shape as the size row, pairing a bold caption with the _fileType value label.
     */
    private LinearLayout createTypeInfoLayout(Context context) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Label fileTypeLabel = new Label(context);
        fileTypeLabel.setTypeface(Typeface.BOLD);
        fileTypeLabel.setText(FileTypeText);
        fileTypeLabel.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        _fileType = new Label(context);
        _fileType.setTextColor(CustomColor.LABEL_TEXT_COLOR);

        linearLayout.addView(fileTypeLabel);
        linearLayout.addView(_fileType);

        return linearLayout;
    }

    /**
     * Dismisses after handing the file off. If shareFile throws, the dismiss is skipped and the
     * dialog stays open while the listener reports the error.
     */
    private void handleShareAction() {
        BinaryFileTools.shareFile(_context, _binaryFile);
        _dialog.dismiss();
    }

    /**
     * Order matters here: the dialog must exist before initializeShareButton, which reaches into
     * its bottom buttons. The action text starts as ReviewText and is switched per file later.
     */
    private void initialize(Context context) throws Exception {
        Dialog.Builder builder = new Dialog.Builder(context);
        LinearLayout linearLayout = createContentLayout(context);
        builder.setContentView(linearLayout);
        builder.setActionButtonText(ReviewText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_onPreviewClicked);
        builder.setCancelButtonText(CancelText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelClicked);

        _dialog = builder.create();
        initializeShareButton(context);
    }

    /**
     * Share starts disabled until a file with a path is set. All three buttons use WRAP_CONTENT
     * widths with weights 0.2, 0.4 and 0.4, so spare row width splits 1:2:2 among share, action
     * and cancel. The share button is added as extra content with location
     * AdditionalContentLocation.Right.
     */
    private void initializeShareButton(Context context) {
        TextBottomButtons bottomButtons = _dialog.getBottomButtons();

        _shareButton = new Button(context);
        _shareButton.setText(ShareText);
        _shareButton.setButtonStyle(ButtonStyle.Blue);
        _shareButton.setTextColor(CustomColor.BUTTON_TEXT_COLOR);
        _shareButton.setTextSize(14);
        _shareButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DialogStyleHeight, 0.2f));
        _shareButton.setOnClickListener(_shareButtonClicked);
        _shareButton.setEnabled(false);

        Button actionButton = bottomButtons.getActionButton();
        actionButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DialogStyleHeight, 0.4f));

        Button cancelButton = bottomButtons.getCancelButton();
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DialogStyleHeight, 0.4f));

        bottomButtons.setAdditionalContent(_shareButton);
        bottomButtons.setAdditionalContentLocation(AdditionalContentLocation.Right);
    }
}
