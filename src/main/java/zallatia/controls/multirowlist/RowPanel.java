/*
 * Draws one row of a multi-row list as a LinearLayout that paints its own decorations in onDraw.
 * These decorations are an optional shadow above the top edge, table-style cell borders and
 * selection bars in table view, or a bottom divider otherwise. Callers set flags such as
 * setIsTableView, setRowSelected and setShowTopShadow, and the next draw pass reads them.
 * onMeasure grows the row by the divider height so the divider has its own strip. setBackground
 * and setRowStyleId both treat style id 1 as read-only: the row gets a tiled pattern background
 * and half-transparent children.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.bitmap.BitmapManager;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.R;
import zallatia.controls.drawable.DividerDrawable;

public class RowPanel extends LinearLayout {
	private static final int ShadowColor = CustomColor.ROW_PANEL_SHADOW_COLOR;
	private static final int ShadowLineColor = CustomColor.ROW_PANEL_SHADOW_LINE_COLOR;
	/**
	 * Scaled by DisplayMeasure from 5 units; serves both as the shadow blur radius and as the
	 * height of the shadow rectangle drawn above the row.
	 */
	private static final float ShadowRadius = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * Drawn along the bottom edge in list mode; its height is also added to the measured height in
	 * onMeasure.
	 */
	private final DividerDrawable _dividerDrawable = new DividerDrawable();
	private boolean _showDivider = true;
	/**
	 * Reused for every clip-bounds query so onDraw allocates nothing.
	 */
	private Rect _bounds;
	private boolean _inSelectedColumn;
	private boolean _isTableView;
	private Paint _linePaint;
	private ColorDrawable _normalBackgroundDrawable;
	private BitmapDrawable _readOnlyBackgroundDrawable;
	private boolean _rowSelected;
	/**
	 * Last id passed to setRowStyleId; 1 marks the row read-only and null means no style.
	 */
	private Integer _rowStyleId;
	private Paint _selectionPaint;
	private Drawable _selectedBackgroundDrawable;
	private Paint _shadowPaint;
	private boolean _showTopShadow;
	private Paint _tablePaint;
	private boolean _tableSectionRow;

	public RowPanel(Context context) {
		super(context);

		initialize();
	}

	public RowPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		initialize();
	}

	public boolean isInSelectedColumn() {
		return _inSelectedColumn;
	}

	public void setInSelectedColumn(boolean inSelectedColumn) {
		_inSelectedColumn = inSelectedColumn;
	}

	public boolean isRowSelected() {
		return _rowSelected;
	}

	public void setRowSelected(boolean rowSelected) {
		_rowSelected = rowSelected;
	}

	public boolean isTableSectionRow() {
		return _tableSectionRow;
	}

	public void setTableSectionRow(boolean tableSectionRow) {
		_tableSectionRow = tableSectionRow;
	}

	@SuppressWarnings("deprecation")
	public void setBackground(int backgroundColor, Drawable selectorDrawable, Integer rowStyleId) {
		boolean newSelectorDrawable;
		boolean isReadOnly;
		Drawable rowBackgroundDrawable;

		newSelectorDrawable = (
				(_selectedBackgroundDrawable == null) ||
						!_selectedBackgroundDrawable.equals(selectorDrawable) ||
						((rowStyleId != null) && !rowStyleId.equals(_rowStyleId)) ||
						((rowStyleId == null) && (_rowStyleId != null))
		);

		isReadOnly = ((rowStyleId != null) && rowStyleId.equals(1));

		// The pattern bitmap is wrapped once, tiled in both directions and kept for later calls.
		if (isReadOnly && (_readOnlyBackgroundDrawable == null)) {
			Bitmap bmp = BitmapManager.getInstance().getResourceBitmap(R.drawable.rao_pattern);

			_readOnlyBackgroundDrawable = new BitmapDrawable(bmp);
			_readOnlyBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}

		if (_normalBackgroundDrawable == null) {
			_normalBackgroundDrawable = new ColorDrawable(backgroundColor);
		} else {
			_normalBackgroundDrawable.setColor(backgroundColor);
		}

		if (newSelectorDrawable) {
			_selectedBackgroundDrawable = selectorDrawable;
			// Read-only rows use the tiled pattern as their default state; all others use the
			// color drawable.
			rowBackgroundDrawable = createRowBackgroundDrawable(isReadOnly ? _readOnlyBackgroundDrawable :
					_normalBackgroundDrawable);

			setBackground(rowBackgroundDrawable);
		}
	}

	public void setFirstLineColor(int color) {
		_dividerDrawable.setTopLineColor(color);
	}

	public void setIsTableView(boolean isTableView) {
		_isTableView = isTableView;
	}

	public void setRowStyleId(Integer rowStyleId) {
		boolean isReadOnly;
		boolean isRowStyleChanged;

		// A change includes null to non-null and the reverse; two equal ids, including both null,
		// leave child alpha untouched.
		isRowStyleChanged = (
				((_rowStyleId != null) && !_rowStyleId.equals(rowStyleId)) ||
						((_rowStyleId == null) && (rowStyleId != null))
		);

		_rowStyleId = rowStyleId;

		isReadOnly = ((_rowStyleId != null) && _rowStyleId.equals(1));

		if (isRowStyleChanged) {
			// Alpha is reapplied only on a change, so children added later keep their own alpha
			// until the style changes again.
			setupChildAlpha(this, isReadOnly ? 0.5f : 1.0f);
		}
	}

	public void setShowDivider(boolean showDivider) {
		_showDivider = showDivider;
	}

	public void setShowTopShadow(boolean showShadow) {
		_showTopShadow = showShadow;
	}

	public void showSecondLine(boolean showSecondLine) {
		_dividerDrawable.showSecondLine(showSecondLine);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width, height;

		super.onDraw(canvas);

		width = getMeasuredWidth();
		height = getMeasuredHeight();

		if (_showTopShadow) {
			canvas.drawLine(0, 0, width, 0, _linePaint);
			// The negative bottom makes the rectangle extend ShadowRadius above the row's top
			// edge; the paint's shadow layer blurs it and offsets it 3 px down.
			canvas.drawRect(0, 0, width, -ShadowRadius, _shadowPaint);
		}

		if (_isTableView) {
			// Separator lines follow the clip bounds, while the 3 px bars use the measured width
			// and height.
			canvas.getClipBounds(_bounds);
			//region TableView cell borders drawing
			if (_rowSelected) {
				if (!_tableSectionRow) {
					// A selected regular row gets 3 px bars at top and bottom plus the right
					// separator; a selected section row draws nothing here.
					canvas.drawRect(0, 0, width, 3, _selectionPaint);
					canvas.drawRect(0, height - 3, width, height, _selectionPaint);

					canvas.drawLine(_bounds.right - 1, _bounds.top, _bounds.right - 1, _bounds.bottom, _tablePaint);
				}
			} else {
				if (!_tableSectionRow) {
					canvas.drawLine(_bounds.left, _bounds.bottom - 1, _bounds.right, _bounds.bottom - 1, _tablePaint);
					canvas.drawLine(_bounds.right - 1, _bounds.top, _bounds.right - 1, _bounds.bottom, _tablePaint);
				} else if (_inSelectedColumn) {
					canvas.drawLine(_bounds.left, _bounds.bottom - 1, _bounds.right, _bounds.bottom - 1, _tablePaint);
					canvas.drawRect(0, 0, 3, height, _selectionPaint);
					canvas.drawRect(width - 3, 0, width, height, _selectionPaint);
				}
			}
			//endregion
		} else if (_showDivider) {
			int dividerHeight = _dividerDrawable.getHeight();

			// The divider fills the last dividerHeight pixels, e.g. a measured height of 50 with a
			// divider of 2 draws it from 48 to 50, the strip onMeasure added.
			_dividerDrawable.setBounds(0, height - dividerHeight, width, height);
			_dividerDrawable.draw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height, width;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// E.g. children measuring 48 high with a divider of 2 give a row of 50; table-view rows
		// get no extra height.
		if (!_isTableView && _showDivider) {
			height = _dividerDrawable.getHeight();

			height += getMeasuredHeight();
			width = getMeasuredWidth();

			setMeasuredDimension(width, height);
		}

		invalidate();
	}

	@SuppressWarnings("deprecation")
	private Drawable createRowBackgroundDrawable(Drawable drawable) {
		StateListDrawable resultDrawable;

		resultDrawable = new StateListDrawable();

		// StateListDrawable uses the first matching state set, so the pressed-and-not-focused
		// entry must come before the empty set, which matches every state.
		resultDrawable.addState(
				new int[]{
						android.R.attr.state_pressed,
						-android.R.attr.state_focused
				},
				_selectedBackgroundDrawable
		);
		resultDrawable.addState(new int[]{}, drawable);

		return resultDrawable;
	}

	private void initialize() {
		AbsListView.LayoutParams resultLayoutParams;

		_bounds = new Rect();

		// The third argument is the AbsListView view type.
		resultLayoutParams = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);

		setLayoutParams(resultLayoutParams);

		// ViewGroups skip onDraw by default; clearing this flag lets the decorations draw.
		setWillNotDraw(false);

		_linePaint = new Paint();
		_linePaint.setColor(ShadowLineColor);
		_shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_shadowPaint.setShadowLayer(ShadowRadius, 0, 3, ShadowColor);

		initializePaints();
	}

	private void initializePaints() {
		_tablePaint = new Paint();
		_tablePaint.setColor(CustomColor.TableViewCellSeparatorColor);

		_selectionPaint = new Paint();
		_selectionPaint.setColor(0xFF26609F);
	}

	/**
	 * Recurses into nested ViewGroups and sets alpha only on leaf views, so the factor is never
	 * compounded through parent alphas.
	 */
	private void setupChildAlpha(ViewGroup parent, float alpha) {
		int childCount;

		childCount = parent.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			if (child instanceof ViewGroup) {
				setupChildAlpha((ViewGroup) child, alpha);
			} else {
				child.setAlpha(alpha);
			}
		}
	}
}
