/*
 * Provides a table cell that shows a collection of photos or files as a single thumbnail button
 * with an optional count label. The constructor reads the column type and attributes to choose
 * single-photo mode, file mode and whether files may be added. initialize then picks the
 * empty-state drawable and places the PhotoChoiceButton ahead of the label inherited from
 * TableCell. setPhotoCollection stores the collection and calls refreshImageView, which counts
 * non-deleted items, shows the first one's thumbnail and writes "(n)" when there are several.
 * Clicks on the cell go through an internal listener to whatever was passed to setOnClickListener,
 * because the button itself is made non-clickable.
 */
package zallatia.controls.table.cell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.IColumnInfo;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.R;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.photochoice.PhotoChoiceButton;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class ImageCollectionCell extends TableCell {

    /**
     * Padding, in pixels, applied to all four sides of the count label.
     */
    private static final int LabelPadding = 5;

    /**
     * Caller's click listener, held here rather than attached, because the cell's own forwarding
     * listener occupies the view.
     */
    private View.OnClickListener _onClick;
    private final File _directory;
    private final PhotoChoiceButton _image;
    private IBinaryFileCollection _photoCollection;
    private Drawable _addPhotoDrawable;
    private boolean _isBinaryColumn;
    /**
     * Only reported by isOnlyNewPhotoCanBeTaken; the restriction itself is applied to the button
     * in initialize.
     */
    private boolean _onlyNewPhotoCanBeTaken;
    private boolean _canAddFile;
    private final View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleClick(v);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private OnSelectedPhoto _onSelectedPhotoExternal;
    private boolean _singlePhoto = true;

    public ImageCollectionCell(Context context, IColumnInfo columnInfo, File directory, boolean onlyNewPhotoCanBeTaken, boolean isTableEditMode, boolean showHistoryPhotoButton) {
        super(context, columnInfo, isTableEditMode);
        _directory = directory;
        ColumnType columnType = this.getColumnInfo().getColumnType();
        // Only ColumnType.Image columns are single-photo; every other column type lets the button
        // hold several items.
        _singlePhoto = columnType == ColumnType.Image;
        _image = new PhotoChoiceButton(context, null, 0, _directory, true,_singlePhoto, false, showHistoryPhotoButton);
        //ustawiamy stan domyslny
        this._image.setBackground(null);

        ColumnAttributes columnAttributes =  columnInfo.getColumnAttributes();
        if (columnAttributes != null)
        {
            ColumnAttribute iconAttr = columnAttributes.getAttribute(ColumnAttributeType.IconIdentifier.getValue());
            // Any icon attribute enables adding files, whatever its value. The value only decides
            // file mode: "1" (String.valueOf(IconType.FILE)) sets _isBinaryColumn, while "0"
            // leaves it false.
            if (iconAttr != null)
            {
                _isBinaryColumn = iconAttr.getValue().equals(String.valueOf(IconType.FILE));
                _canAddFile = true;
                _image.canAddFile(true);
            }
        }

        _onlyNewPhotoCanBeTaken = onlyNewPhotoCanBeTaken;

        // Must run after the attribute check, because initialize chooses its drawable and button
        // mode from _isBinaryColumn.
        initialize(onlyNewPhotoCanBeTaken);
    }

    public File getDirectory() {
        return _directory;
    }

    public IBinaryFileCollection getPhotoCollection() {
        return this._photoCollection;
    }

    public void setPhotoCollection(IBinaryFileCollection photoCollection) {
        this._photoCollection = photoCollection;
        refreshImageView();
    }

    public boolean isBinaryColumn() {
        return _isBinaryColumn;
    }

    public boolean isCanAddFile() {
        return _canAddFile;
    }

    public boolean isOnlyNewPhotoCanBeTaken() {
        return _onlyNewPhotoCanBeTaken;
    }

    public boolean isSinglePhoto() {
        return _singlePhoto;
    }

    /**
     * The count excludes deleted items, so size > 0 guarantees the loop below finds a non-deleted
     * item and photoFile ends non-null.
     */
    public void refreshImageView() {
        int size = getCollectionSize();
        StringBuilder sizeInfo = new StringBuilder();
        if (size > 0) {
            IBinaryFile photoFile = null;
            Iterator<? extends IBinaryFile> iterator = _photoCollection.getCollection().iterator();
            while (photoFile == null && iterator.hasNext()) {
                IBinaryFile item = iterator.next();
                if(!item.isDeleted())
                    photoFile = item;
            }

            Bitmap thumbnail = null;
            if (photoFile != null) {
                thumbnail = photoFile.getThumbnail();
            }

            boolean scaleNoValueBitmap = false;
            // With no stored thumbnail, an icon for the file's type is used instead, and the flag
            // makes the marker below half size: for example, a 64x64 marker becomes 32x32.
            if (thumbnail == null) {
                scaleNoValueBitmap = true;
                thumbnail = BinaryFileView.getThumbnailByFileType(photoFile, false);
            }

            // An item without a path gets the marker icon merged into the bottom-right corner of
            // its image.
            if (photoFile.getPath() == null) {
                Bitmap noValueBitmap = BitmapManager.getInstance().getResourceBitmap(R.drawable.small_icon);
                if (scaleNoValueBitmap) {
                    // skalowanie kafelka
                    Bitmap scaledNoValueBitmap = Bitmap.createScaledBitmap(noValueBitmap, noValueBitmap.getWidth() / 2, noValueBitmap.getHeight() / 2, true);
                    noValueBitmap.recycle();
                    noValueBitmap = scaledNoValueBitmap;
                }

                Bitmap mergedBitmap = BitmapMerge.merge(thumbnail, noValueBitmap, BitmapMerge.Align.BottomRight);
                noValueBitmap.recycle();
                thumbnail = mergedBitmap;
            }

            // Falls back to the default icon when neither a thumbnail nor a file-type icon was
            // produced.
            if (thumbnail == null) {
                Drawable defualtFile = BitmapManager.getInstance().getResourceDrawable(R.drawable.default_icon);
                this._image.setImageDrawable(defualtFile);
            }
            else
            {
                this._image.setImageBitmap(thumbnail);
            }

            // The count appears only for several items: three items give "(3)"; one item leaves
            // the text empty and the label hidden.
            if (size > 1) {
                sizeInfo.append("(");
                sizeInfo.append(size);
                sizeInfo.append(")");
            }

        }
        else {
            // A null or empty collection, or one with only deleted items, shows the add
            // placeholder.
            this._image.setImageDrawable(this._addPhotoDrawable);
        }

        _label.setText(sizeInfo);
        _label.setViewGone(size > 1 ? false : true);

        this._image.setPhotoCollectionSize(size);
    }

    /**
     * Asks the external selected-photo callback to refresh by passing null and -1; does nothing
     * when no callback is set.
     */
    public void refreshThumbnail() throws Exception {
        if (this._onSelectedPhotoExternal != null)
            this._onSelectedPhotoExternal.selectedPhoto(null, -1);
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClick) {
        this._onClick = onClick;
    }

    @Override
    public void setVisible(boolean visbile) {
        this._image.setVisible(visbile);
        super.setVisible(visbile);
    }

    /**
     * Counts only items not flagged deleted; a null collection counts as 0.
     */
    private int getCollectionSize() {
        int result = 0;
        if (this._photoCollection != null) {
            List<? extends IBinaryFile> collection = this._photoCollection.getCollection();
            for (IBinaryFile file : collection) {
                if (!file.isDeleted())
                    result++;
            }

        }

        return result;
    }

    private void handleClick(View v) {
        if(this._onClick != null) {
            this._onClick.onClick(v);
        }
    }

    /**
     * File columns get the greyed placeholder and never the take-photo-only restriction; other
     * columns get the add-photo icon and follow the flag.
     */
    private void initialize(boolean onlyNewPhotoCanBeTaken) {
        //wyszarzone ikony
        if (_isBinaryColumn) {
            _addPhotoDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.default_ico_greyed_out);
            this._image.setOnlyTakePhotoActionAvailable(false);
        }
        else {
            this._addPhotoDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.dodaj_zdjecie_ikona);
            this._image.setOnlyTakePhotoActionAvailable(onlyNewPhotoCanBeTaken);
        }

        this._image.setImageDrawable(this._addPhotoDrawable);
        this._label.setViewGone(true);

        // Weight 1 lets the image take the width left over after the wrap-content label.
        this._image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        this._label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        this._label.setPadding(LabelPadding, LabelPadding, LabelPadding, LabelPadding);

        // Index 0 puts the image ahead of the label that TableCell's constructor already added.
        addView(this._image, 0);

        this._image.setScaleType(ImageView.ScaleType.CENTER);
        // With the button non-clickable, taps fall through to the cell's own listener installed
        // below.
        this._image.setClickable(false);

        // Calls super because this class's override only stores the listener.
        super.setOnClickListener(this._onClickListener);
    }

    /**
     * These values are compared as strings with the column's icon attribute in the constructor.
     */
    public static class IconType {
        public static final int CAMERA = 0;
        public static final int FILE = 1;
    }
}
