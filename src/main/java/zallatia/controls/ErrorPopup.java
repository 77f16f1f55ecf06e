/*
 * A message popup with inline error drawables that closes itself once its anchor moves vertically
 * more than a small threshold from where it was first placed, and fixes its direction whenever the
 * popup switches between above and below the anchor.
 */
package zallatia.controls;

public class ErrorPopup extends MessagePopup {

	// region Consts

	private final static int StartY = -1000000;

	private final static int MinYDelta = DisplayMeasure.getInstance().scalePixelLength(10);

	// endregion

	// region Fields

	private int _lastY = StartY;

	// endregion

	// region Constructor's

	public ErrorPopup(Label textView) {
		super(textView);

		initializeDrawables();
	}

	public ErrorPopup(Label textView, int width, int height) {
		super(textView, width, height);

		initializeDrawables();
	}

	// endregion

	// region Members

	public void update(int x, int y, int w, int h, boolean force) {
		// StartY marks that no position is stored yet. Example at density 1.5, threshold 15: first
		// y 200 is stored, a later y of 220 dismisses and resets it.
		if (_lastY != StartY && Math.abs(y - _lastY) > MinYDelta) {
			_lastY = StartY;
			dismiss();
		} else {
			super.update(x, y, w, h, force);

			if (_lastY == StartY) {
				_lastY = y;
			}

			boolean above = isAboveAnchor();

			if (above != _above) {
				fixDirection(above);
			}
		}
	}

	/**
	 * Loads only drawables still null after the superclass constructor.
	 */
	private void initializeDrawables() {
		if (_messageDrawable == null) {
			_messageDrawable = _textView.getResources().getDrawable(R.drawable.popup_inline_error);
		}

		if (_messageAboveDrawable == null) {
			_messageAboveDrawable = _textView.getResources().getDrawable(
					R.drawable.popup_inline_error_above);
		}
	}

	// endregion
}
