/*
 * Builds list rows for binary files. Each row holds a 60-unit thumbnail, a name label that takes
 * the remaining width and an action button on the right. Rows are made once by createRow and
 * rebound by fillViewsWithData through a ViewHolder stored as the tag on both the row and its
 * action button. As a result, the two click listeners always see the file currently bound to that
 * row. A row tap reports to _onReviewClicked and an action-button tap to _onSelectedBinaryFile.
 * The file list is copied at construction, so refreshAdapter only redraws that copy.
 */
package zallatia.controls.binaryfile.views.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {
    /**
     * Padding applied to non-photo thumbnails inside the fixed ImageSize box.
     */
    private final static int BinaryFilePadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private final static int ImageSize = DisplayMeasure.getInstance().scalePixelLength(60);
    private final static int NameTextColor = CustomColor.LIST_TEXT_COLOR;
    private final static int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
    private final static int SmallPadding = DisplayMeasure.getInstance().scalePixelLength(3);

    /**
     * Sticker overlay for files with no path, decoded once and shared by all instances.
     */
    private static Bitmap NoFile;

    private Context _context;
    private List<IBinaryFile> _dataSource = new ArrayList<IBinaryFile>();
    private OnSelectedBinaryFile _onSelectedBinaryFile;
    private OnSelectedBinaryFile _onReviewClicked;

    public ListViewAdapter(Context context, List<IBinaryFile> files, OnSelectedBinaryFile onSelectedBinaryFile, OnSelectedBinaryFile onReviewClicked) {
        _context = context;
        // Copies the entries, so a null files list throws here and the caller's later edits are
        // not seen.
        _dataSource.addAll(files);
        _onSelectedBinaryFile = onSelectedBinaryFile;
        _onReviewClicked = onReviewClicked;

        if (NoFile == null) {
            Resources resources = context.getResources();
            NoFile = BitmapFactory.decodeResource(resources, R.drawable.sticker, null);
        }
    }

    @Override
    public int getCount() {
        return _dataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return _dataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout linearLayout;
        if (convertView == null) {
            linearLayout = createRow();
        } else {
            linearLayout = (LinearLayout) convertView;
        }

        // Every row from createRow carries a ViewHolder tag, so this cast holds for recycled rows
        // too.
        Object tag = linearLayout.getTag();
        ViewHolder viewHolder = (ViewHolder) tag;
        fillViewsWithData(position, viewHolder);

        return linearLayout;
    }

    /**
     * Redraws the copied list; files added to the caller's list after construction need a new
     * adapter.
     */
    public void refreshAdapter() {
        this.notifyDataSetChanged();
    }

    /**
     * Being clickable, the button consumes its own taps, so they reach _itemActionButtonClick and
     * not the row listener.
     */
    private LinearLayout createActionButton(ViewHolder viewHolder) {
        LinearLayout resultLinearLayout = new LinearLayout(_context);
        resultLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        resultLinearLayout.setGravity(Gravity.CENTER);
        resultLinearLayout.setPadding(Padding, 0, Padding, 0);
        resultLinearLayout.setClickable(true);
        resultLinearLayout.setOnClickListener(_itemActionButtonClick);
        // Shares the row's ViewHolder, so the button reports whatever file the row currently
        // shows.
        resultLinearLayout.setTag(viewHolder);

        HorizontalSpacer spacer = new HorizontalSpacer(_context);

        ImageView imageView = new ImageView(_context);
        imageView.setPadding(Padding, 0, 0, 0);
        Drawable drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.listbutton);
        imageView.setImageDrawable(drawable);

        resultLinearLayout.addView(spacer);
        resultLinearLayout.addView(imageView);

        return resultLinearLayout;
    }

    /**
     * Creates the view tree once per row; fillViewsWithData later fills in the data.
     */
    private LinearLayout createRow() {
        ViewHolder viewHolder = new ViewHolder();

        LinearLayout linearLayout = new LinearLayout(_context);
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setClickable(true);
        linearLayout.setOnClickListener(_onItemClicked);
        linearLayout.setTag(viewHolder);

        ImageView imageView = new ImageView(_context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ImageSize, ImageSize));

        Label nameLabel = new Label(_context);
        // Weight 1 lets the label take all the width left after the thumbnail and the action
        // button.
        nameLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        nameLabel.setPadding(Padding, SmallPadding, SmallPadding, Padding);
        nameLabel.setGravity(Gravity.CENTER_VERTICAL);
        nameLabel.setTextColor(NameTextColor);

        LinearLayout actionButtonLayout = createActionButton(viewHolder);

        linearLayout.addView(imageView);
        linearLayout.addView(nameLabel);
        linearLayout.addView(actionButtonLayout);

        // Stores the child views so rebinding avoids searching the row.
        viewHolder.thumbnail = imageView;
        viewHolder.name = nameLabel;
        linearLayout.setTag(viewHolder);

        return linearLayout;
    }

    /**
     * The thumbnail falls back to a type-based image when the file has none.
     */
    private void fillViewsWithData(int position, ViewHolder viewHolder) {
        ImageView imageView = viewHolder.thumbnail;
        Label nameLabel = viewHolder.name;

        IBinaryFile file = (IBinaryFile) this.getItem(position);

        String name = file.getName();
        Bitmap bitmap = file.getThumbnail();
        if (bitmap == null) {
            bitmap = BinaryFileView.getThumbnailByFileType(file, true);
        }

        // A file with no path gets the sticker merged onto the bottom-right corner.
        if (file.getPath() == null) {
            bitmap = BitmapMerge.merge(bitmap, NoFile, BitmapMerge.Align.BottomRight);
        }

        imageView.setImageBitmap(bitmap);
        nameLabel.setText(name);

        BinaryFileType binaryFileType = file.getBinaryFileType();
        // Only photos fill the whole box; every other type is inset by BinaryFilePadding on all
        // sides.
        if (binaryFileType != BinaryFileType.Photo) {
            imageView.setPadding(BinaryFilePadding, BinaryFilePadding, BinaryFilePadding, BinaryFilePadding);
        } else {
            imageView.setPadding(0, 0, 0, 0);
        }

        // Updated on every bind so both click listeners report the file shown now, not the one the
        // row was first built for.
        viewHolder.file = file;
    }

    /**
     * Per-row cache of the bound file and the child views, shared by the row and its action button
     * tags.
     */
    static class ViewHolder {
        IBinaryFile file;
        ImageView thumbnail;
        Label name;
    }

    /**
     * Exceptions from the cast or the listener are passed to ExceptionHandler.
     */
    private View.OnClickListener _onItemClicked = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                ViewHolder holder = (ViewHolder) v.getTag();
                IBinaryFile file = holder.file;

                if (_onReviewClicked != null) {
                    _onReviewClicked.selectedFile(file);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Reads the same ViewHolder as the row but notifies _onSelectedBinaryFile.
     */
    private View.OnClickListener _itemActionButtonClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                ViewHolder holder = (ViewHolder) v.getTag();
                IBinaryFile file = holder.file;

                if (_onSelectedBinaryFile != null) {
                    _onSelectedBinaryFile.selectedFile(file);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
}
