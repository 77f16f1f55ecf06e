/*
 * Adds tap handling to the inherited pie view: a press that ends inside the view selects the slice
 * under the finger. The selected slice's row and color are stored in inherited state, and the
 * matching listener is notified. A single-value chart always selects slice 0 and reports through
 * the incremental listener. A multi-value chart hit-tests the tap and reports through the series
 * listener taken from ChartParameter.
 */
package zallatia.controls.chart.piechart;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.ChartParameter;
import zallatia.data.DataRow;

public class PieChart extends PieView
{
	private boolean								_prePressed;

	private View.OnClickListener				_onChartSeriesClickListener;

	private OnIncrementalClickedListener		_onIncrementalClickedListener;

	public PieChart(Context context, ChartParameter chartParameters)
	{
		this(context, chartParameters, false);
	}

	public PieChart(Context context, ChartParameter chartParameters,
			boolean removePaddings)
	{
		super(context);

		if (chartParameters != null)
		{
			_onChartSeriesClickListener = chartParameters._onChartSeriesClickListener;
			// With null parameters, the series listener stays null, so slice taps select the slice
			// but notify no one.
			_chartValuePresentation = chartParameters._chartValuePresentation;
		}
		_context = context;

		// The vertical padding is split between top and bottom with integer division, so a scaled
		// length of 25 gives 12 pixels on each side.
		int verticalPadding = 0;

		if (removePaddings)
		{
			verticalPadding = DisplayMeasure.getInstance().scalePixelLength(25);
		}
		else
		{
			verticalPadding = DisplayMeasure.getInstance().scalePixelLength(20);
		}

		int horizontalPadding = DisplayMeasure.getInstance().scalePixelLength(
				20);

		setPadding((horizontalPadding / 2), (verticalPadding / 2),
				(horizontalPadding / 2), (verticalPadding / 2));
	}

	/**
	 * Always returns true, so the view receives the whole gesture after ACTION_DOWN. Only an UP
	 * that follows a DOWN, with no cancel or exit along the way, counts as a click.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				_prePressed = true;
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (_prePressed)
				{
					try
					{
						boolean handled = false;

						// When the view can take focus by touch and does not have it yet, the
						// first tap is spent gaining focus, and the click only runs if
						// requestFocus fails.
						if (isFocusable() && isFocusableInTouchMode())
						{
							if (!isFocused())
							{
								handled = requestFocus();
							}
						}

						if (!handled)
						{
							// Uses the coordinates of the UP event, so the slice under the finger
							// when it lifts is selected, not the one first pressed.
							clicked(x, y);
						}
					} catch (Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}
					if (_prePressed)
					{
						_prePressed = false;
					}
				}

				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				_prePressed = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Leaving the view (plus touch slop) cancels the pending click
				if (x < 0 - _touchSlop || x >= getWidth() + _touchSlop
						|| y < 0 - _touchSlop || y >= getHeight()
						+ _touchSlop)
				{
					if (_prePressed)
					{
						_prePressed = false;
					}
				}

				break;
			}
		}
		return true;
	}

	public void setOnIncrementalClickedListener(
			OnIncrementalClickedListener onIncrementalClickedListener)
	{
		_onIncrementalClickedListener = onIncrementalClickedListener;
	}

	/**
	 * Replaces the previous selection with a single row. On a miss in the multi-value case,
	 * _selectedValueIndex becomes null, but _selectedItems and _currentColor keep their earlier
	 * values.
	 */
	private void clicked(float x, float y)
	{
		if (_isOnlyOneValue)
		{
			_selectedValueIndex = 0;

			_selectedItems.clear();

			DataRow dr = _series.getDataRow(_selectedValueIndex.intValue());

			_selectedItems.add(dr);

			_currentColor = _series.getColor(_selectedValueIndex.intValue());

			if (_onIncrementalClickedListener != null)
			{
				_onIncrementalClickedListener.onClick(this);
			}
		} else
		{
			_selectedValueIndex = getSeriesValueIndexForScreenCoordinate(
					(int) x, (int) y);

			if (_selectedValueIndex != null)
			{
				// Invalidates before updating the selection state; any redraw happens later on the
				// UI thread, after this method has finished.
				invalidate();

				_selectedItems.clear();

				DataRow dr = _series
						.getDataRow(_selectedValueIndex.intValue());

				_selectedItems.add(dr);

				_currentColor = _series.getColor(_selectedValueIndex
						.intValue());

				if (_onChartSeriesClickListener != null)
				{
					_onChartSeriesClickListener.onClick(this);
				}
			}
		}
	}

	/**
	 * Called after a tap on a chart that holds only one value; it receives this chart so the
	 * caller can read its selection and color.
	 */
	public interface OnIncrementalClickedListener
	{
		public void onClick(PieChart pieChart);
	}
}
