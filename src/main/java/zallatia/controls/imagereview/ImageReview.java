/*
 * Shows one binary file in a vertical panel, with a collapsible info bar of extra text and
 * creation date above either a zoomable image view or a download view. After initialize, no more
 * than one of those two views is visible. showFile is the entry point: it refreshes the info bar,
 * then does one of three things. Files without a local path go to the download view, photos are
 * decoded into a bitmap downsampled to the screen size, and other types hide both views. A share
 * menu item, exposed through getMenuItems, is switched on only when a photo decodes to a non-null
 * bitmap, and it shares the file last passed to showFile.
 */
package zallatia.controls.imagereview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControl;
import zallatia.common.SqlDateFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.TouchImageView;
import zallatia.controls.binarydatadownload.OnFileDownloaded;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.BottomBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageReview extends Panel implements IMenuSupport{
    private Unit _minHeight;
    private Unit _minWidth;
    private OnEnabledChanged _enabledChanged;
    private OnVisibleChanged _visibleChanged;
    private TouchImageView _imageView;
    private BottomBar _infoBar;
    private Label _clientNameLabel;
    private Label _photoDateLabel;
    private IBinaryFile _currentFile;

    /**
     * Generated once per instance and returned by getObjectId, so each control keeps one
     * identifier for its lifetime.
     */
    private final UUID _guid = UUID.randomUUID();
    /**
     * Held only for getValue and setValue; nothing in this control reads it to change what is
     * displayed.
     */
    private Object _value;
    private FileDownloadView _fileDownloadView;

    private final List<MenuItem> _menuItems= new ArrayList<MenuItem>();

    private MenuItem _shareMenuItem;

    /**
     * Resolved once when the class loads, from a translation key with a default text, and shared
     * by every instance's share item.
     */
    private static final String MenuItemShareText =
            Dictionary.getInstance()
                    .translate("95d3924a-2ca9-424a-a26e-3c7b334f6fcf",
                            "Udostępnij",
                            ContextType.UserMessage);


    public ImageReview(Context context) {
        super(context);
        initialize(context);
    }

    public ImageReview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    //region IViewElement

    @Override
    public Unit getControlHeight() {
        // Built from the measured size, so it reads zero until the view has gone through a measure
        // pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public IControl getControlParent() {
        // Returns null when the parent view is not itself an IControl, including when the view has
        // no parent.
        IControl result = null;
        ViewParent parent = this.getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }
    //endregion

    //region IMenuSupport

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    //endregion

    //region IControl

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding uses GONE rather than INVISIBLE so the panel gives up its layout space; an
        // exception from the listener goes to ExceptionHandler instead of propagating.
        try {
            if (visible) {
                setVisibility(VISIBLE);
            }
            else {
                setVisibility(GONE);
            }
            if (_visibleChanged != null) {
                _visibleChanged.visibleChanged(visible);
            }
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base state changes before the listener is told, so a listener that queries isEnabled
        // sees the new value.
        super.setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        // The Unit is kept for getMinHeightAsUnit, while its length, passed through
        // DisplayMeasure.scaleDipLength, becomes the view's minimum height; minHeight must not be
        // null.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        _enabledChanged = enabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        //not use in this control
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setOnFileDownloaded(OnFileDownloaded onFileDownloaded) {
        // Delegates to the download view; this control keeps no reference to the listener itself.
        _fileDownloadView.setOnFileDownloaded(onFileDownloaded);
    }

    public void setOnHorizontalMovement(OnHorizontalMovement horizontalMovement) {
        // Registered on both children so a horizontal swipe is reported whichever of the two views
        // is currently visible.
        _imageView.setOnHorizontalMovement(horizontalMovement);
        _fileDownloadView.setOnHorizontalMovement(horizontalMovement);
    }

    //endregion

    public void setScaleType(ImageView.ScaleType scaleType) {
        _imageView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public void setShowShareActionInActionBar(boolean isShowInAcionBar) {
        _shareMenuItem.setShowInAcionBar(isShowInAcionBar);
    }

    /**
     * Returns true when the file was handled, either as an image or through the download view, and
     * false for a local file that is not a photo. The info bar is refreshed first in every branch,
     * and the file is remembered for the share action. Example: a Photo with a local path is
     * decoded into the image view, while the same file with a null path shows the download view
     * with sharing disabled.
     */
    public boolean showFile(@NonNull IBinaryFile binaryFile) {
        _currentFile = binaryFile;
        String path = binaryFile.getPath();
        refreshExtraInfoBar(binaryFile);
        boolean handled;

        // A null path means there is no local copy, so the file type is not checked and the
        // download view takes over.
        if ( path == null ) {
            handled = true;
            _imageView.setVisible(false);
            _fileDownloadView.setVisible(true);
            _fileDownloadView.setupUIForFile(binaryFile);
            _shareMenuItem.setEnabled(false);
        }
        else if ( binaryFile.getBinaryFileType().equals(BinaryFileType.Photo) ) {
            handled = true;
            showImage(binaryFile);
            _imageView.setVisible(true);
            _fileDownloadView.setVisible(false);
        }
        else {
            // Both views are hidden, and the share item's enabled state is left as it was.
            handled = false;
            _imageView.setVisible(false);
            _fileDownloadView.setVisible(false);
        }

        return handled;
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
     * power-of-two inSampleSize so the longer side lands near the longer side of the default
     * display. Returns whatever BitmapFactory returns, which is null when the file cannot be
     * decoded.
     */
    private Bitmap decodeBitmapFile(Uri uri){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(),options);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        final int IMAGE_MAX_SIZE = Math.max(display.getHeight(),display.getWidth());

        int scale = 1;
        // If the bounds pass fails, outWidth and outHeight are -1, so scale stays 1.
        if (options.outHeight > IMAGE_MAX_SIZE || options.outWidth > IMAGE_MAX_SIZE) {
            // The exponent is log base 0.5 of maxSize/longerSide, rounded. Example: a 4000x3000
            // photo with 1920 as the larger display side gives 0.48 and a log of about 1.06, which
            // rounds to 1, so scale is 2 and the decode is 2000x1500. An 8000-pixel side gives
            // 0.24, about 2.06, so scale is 4.
            scale = (int) Math.pow(2, (int) Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
        }

        // A fresh Options object keeps inJustDecodeBounds from carrying into the real decode.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = scale;

        Bitmap result = BitmapFactory.decodeFile(uri.getPath(), decodeOptions);
        return result;
    }

    /**
     * Shares _currentFile on a single click; failures while sharing are only logged.
     */
    private OnSingleClickListener _shareActionMenuItemClicked = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                BinaryFileTools.shareFile(ImageReview.this.getContext(), _currentFile);
            } catch(Exception e ) {
                ExceptionHandler.logException(e);
            }
        }
    };

    /**
     * Child order matters: the info bar is added first so it sits above the image and download
     * views. Those two both take the remaining space with weight 1 and are switched by visibility.
     * The menu is built last, with sharing disabled until a photo is shown.
     */
    private void initialize(Context context){
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        //setup ImageView
        _imageView = new TouchImageView(context);
        _imageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
                ));
        _imageView.setScaleType(ImageView.ScaleType.MATRIX);

        initializeClientContextBar(context);

        addView(_infoBar);

        addView(_imageView);

        _fileDownloadView = new FileDownloadView(context);
        _fileDownloadView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f
        ));
        addView(_fileDownloadView);
        _fileDownloadView.setVisible(false);
        setPadding(0, 0, 0, 0);
        setGravity(Gravity.CENTER);
        initializeMenu(context);
    }

    /**
     * Creates both labels before addLayoutListener runs, because that listener attaches to the
     * name label and reads the bar created here.
     */
    private void initializeClientContextBar(Context context) {
        _infoBar = new BottomBar(context, DividerStyle.WarningBottomBar);
        _infoBar.setBackgroundColor(CustomColor.WarningBottomBarBackground);
        _infoBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout content = new LinearLayout(context);
        content.setPadding(10,0,10,0);
        content.setOrientation(VERTICAL);
        _clientNameLabel = new Label(context);
        _photoDateLabel = new Label(context);
        addLayoutListener();
        _clientNameLabel.setTypeface(Typeface.BOLD);
        _clientNameLabel.setTextColor(Color.BLACK);
        _photoDateLabel.setTextColor(Color.BLACK);
        content.addView(_clientNameLabel);
        content.addView(_photoDateLabel);
        _infoBar.addContentView(content);
    }

    private void initializeMenu(Context context) {
        Drawable icon = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_menu_share);

        _shareMenuItem = new MenuItem(context);
        _shareMenuItem.setImage(icon);
        _shareMenuItem.setName(MenuItemShareText);
        _shareMenuItem.setEnabled(false);
        _shareMenuItem.setOnClickListener(_shareActionMenuItemClicked);
        _menuItems.add(_shareMenuItem);
    }

    /**
     * Turns a timestamp string produced by SqlDateFormatter into the DateFormatter's date-only
     * form; logs and returns null when parsing raises LibraryException.
     */
    private String parseDate(String creationDate) {
        String result = null;
        try {
            DateFormatter formatter = DateFormatter.getInstance();
            Date date = formatter.parseDateTime(creationDate);
            result = formatter.formatDate(date);
        }
        catch (LibraryException ex) {
            ExceptionHandler.logException(ex);
        }
        return result;
    }

    /**
     * The whole bar is hidden when the extra info is null or empty, even if a creation date
     * exists. The date label is written only when the file has a creation date; otherwise it keeps
     * its previous text.
     */
    private void refreshExtraInfoBar(IBinaryFile image) {
        String binaryFileExtraInfo = image.getBinaryFileExtraInfo();
        if (binaryFileExtraInfo != null && !binaryFileExtraInfo.isEmpty()) {
            _infoBar.setVisibility(VISIBLE);
            _clientNameLabel.setText(binaryFileExtraInfo);
        }
        else {
            _infoBar.setVisibility(GONE);
        }

        Date creationDate = image.getCreationDate();
        String creationDateText = null;
        if (creationDate != null) {
            creationDateText = SqlDateFormatter.format(creationDate);
        }

        if (creationDateText != null) {
            String date = parseDate(creationDateText);
            _photoDateLabel.setText(date);
        }
    }

    public void addLayoutListener(){
        // The listener removes itself on its first layout, so the bar's content height is set
        // once, from the name label's line count at that moment.
        _clientNameLabel.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                _clientNameLabel.removeOnLayoutChangeListener(this);
                _infoBar.updateContentHeight(_clientNameLabel.getLineCount());
            }});
    }

    /**
     * The path must be non-null; showFile calls this only after checking it. The share item is
     * enabled exactly when decoding produced a bitmap.
     */
    private boolean showImage(@NonNull IBinaryFile imageFile) {
        String path = imageFile.getPath();
        File file = new File(path);
        Uri fileUri = Uri.fromFile(file);
        Bitmap bmp = decodeBitmapFile(fileUri);
        _imageView.setImageBitmap(bmp);
        _shareMenuItem.setEnabled(bmp != null);
        return bmp != null;
    }
}
