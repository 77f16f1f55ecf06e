/*
 * Shows binary files as a grid of square thumbnail tiles built by GridViewAdapter. setDataSource
 * installs a new adapter. onMeasure then resizes the tiles and sets the column count from the
 * measured size. setEmptyView is satisfied by the method inherited from AdapterView.
 */
package zallatia.controls.binaryfile.views.grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;

import zallatia.common.CustomColor;
import zallatia.common.files.IBinaryFile;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.binaryfile.views.IDisplayView;

import java.util.List;

public class GridView extends android.widget.GridView implements IDisplayView {
	private static final int NumColumns = 3;
	private static final int BackgroundColor = CustomColor.DefaultDialogBackground;

	private GridViewAdapter _adapter;
	private OnSelectedBinaryFile _onReviewClicked;

	public GridView(Context context, OnSelectedBinaryFile onReviewClicked) {
		super(context);
		initialize(onReviewClicked);
	}

	public GridView(Context context, AttributeSet attrs, OnSelectedBinaryFile onReviewClicked) {
		super(context, attrs);
		initialize(onReviewClicked);
	}

	public GridView(Context context, AttributeSet attrs, int defStyle, OnSelectedBinaryFile onReviewClicked) {
		super(context, attrs, defStyle);
		initialize(onReviewClicked);
	}

	/**
	 * Requires setDataSource first; before that, _adapter is null.
	 */
	public void refresh() {
		_adapter.refreshAdapter();
	}

	@Override
	public void setDataSource(List<IBinaryFile> files) {
		Context context = getContext();
		// The adapter keeps this list itself rather than a copy, so refresh shows later edits made
		// to it.
		_adapter = new GridViewAdapter(context, files, _onReviewClicked);
		this.setAdapter(_adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The tile side is a third of the shorter dimension, and the columns fill the full width.
		// For example, portrait 1080x1920 gives 360 and 3 columns, while landscape 1920x1080 gives
		// 360 and 5 columns.
		if (_adapter != null) {
			final int measuredWidth = this.getMeasuredWidth();
			final int measuredHeight = this.getMeasuredHeight();

			int imageSide = Math.min(measuredWidth, measuredHeight);
			int imageSize = imageSide / GridView.NumColumns;
			// A measure pass with a shorter side under 3 pixels gives 0, and returning avoids
			// dividing by zero below.
			if (imageSize == 0) {
				return;
			}
			_adapter.setImageSize(imageSize);

			final int numColumns = measuredWidth / imageSize;
			this.setNumColumns(numColumns);
		}
	}

	private void initialize(OnSelectedBinaryFile onReviewClicked) {
		_onReviewClicked = onReviewClicked;

		this.setBackgroundColor(BackgroundColor);
		this.setCacheColorHint(BackgroundColor);
		this.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.setGravity(Gravity.CENTER);
	}
}
