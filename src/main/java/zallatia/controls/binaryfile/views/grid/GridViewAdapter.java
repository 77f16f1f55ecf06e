/*
 * Supplies grid tiles, one ImageView per file, holding its thumbnail or a type-based fallback.
 * Files with no path get a shared sticker overlay. The tile size starts at a scaled default and is
 * replaced by GridView.onMeasure. Each tile carries its file as a tag, and one shared click
 * listener reads that tag to report the file to _onReviewClicked.
 */
package zallatia.controls.binaryfile.views.grid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import zallatia.common.bitmap.BitmapMerge;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	/**
	 * Inner padding for File and Photo tiles; other types get none.
	 */
	private final static int BinaryFilePadding = DisplayMeasure.getInstance().scalePixelLength(25);
	private final static int PhotoFilePadding = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * Decoded once and then shared by every adapter instance.
	 */
	private static Bitmap NoFile;

	private Context _context;
	private List<IBinaryFile> _dataSource = new ArrayList<IBinaryFile>();
	private int _imageSize;
	private OnSelectedBinaryFile _onReviewClicked;

	public GridViewAdapter(Context context, List<IBinaryFile> files, OnSelectedBinaryFile onReviewClicked) {
		// Default tile size used until GridView.onMeasure calls setImageSize.
		_imageSize = DisplayMeasure.getInstance().scalePixelLength(70);
		_context = context;
		// Stores the caller's list reference, so it must not be null; getCount calls size on it.
		_dataSource = files;
		_onReviewClicked = onReviewClicked;

		if (NoFile == null) {
			Resources resources = context.getResources();
			NoFile = BitmapFactory.decodeResource(resources, R.drawable.sticker);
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
	public int getItemViewType(int position) {
		// Tells the AdapterView not to offer these views back for conversion. Tiles are therefore
		// normally built fresh and pick up the current _imageSize.
		return Adapter.IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;

		if (convertView == null) {
			imageView = new ImageView(_context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The size is fixed when the tile is created, so a later setImageSize does not resize
			// an existing tile.
			imageView.setLayoutParams(new AbsListView.LayoutParams(_imageSize, _imageSize));
			imageView.setClickable(true);
			imageView.setOnClickListener(_onClickListener);
		} else {
			imageView = (ImageView) convertView;
		}

		setImageData(position, imageView);

		return imageView;
	}

	public void refreshAdapter() {
		this.notifyDataSetChanged();
	}

	/**
	 * Only stores the value; it triggers no redraw.
	 */
	public void setImageSize(int imageSize) {
		_imageSize = imageSize;
	}

	private void setImageData(int position, ImageView imageView) {
		IBinaryFile file = _dataSource.get(position);

		Bitmap bitmap = file.getThumbnail();
		if (bitmap == null) {
			bitmap = BinaryFileView.getThumbnailByFileType(file, true);
		}

		// A file with no path gets the sticker merged onto the bottom-right of its image.
		if (file.getPath() == null) {
			bitmap = BitmapMerge.merge(bitmap, NoFile, BitmapMerge.Align.BottomRight);
		}

		imageView.setImageBitmap(bitmap);
		// Read back by _onClickListener to know which file was tapped.
		imageView.setTag(file);

		BinaryFileType binaryFileType = file.getBinaryFileType();

		// File tiles are padded the most, so their icon is drawn smaller inside the tile.
		if (binaryFileType == BinaryFileType.File) {
			imageView.setPadding(BinaryFilePadding, BinaryFilePadding, BinaryFilePadding, BinaryFilePadding);
		} else if (binaryFileType == BinaryFileType.Photo) {
			imageView.setPadding(PhotoFilePadding, PhotoFilePadding, PhotoFilePadding, PhotoFilePadding);
		} else {
			imageView.setPadding(0, 0, 0, 0);
		}
	}

	private View.OnClickListener _onClickListener = new OnSingleClickListener() {
		@Override
		public void onSingleClick(View v) {
			try {
				// Exceptions from the cast or the listener are passed to ExceptionHandler.
				IBinaryFile file = (IBinaryFile) v.getTag();

				if (_onReviewClicked != null) {
					_onReviewClicked.selectedFile(file);
				}
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	};
}
