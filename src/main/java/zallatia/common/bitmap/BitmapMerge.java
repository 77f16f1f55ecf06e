/*
 * Draws one bitmap onto a copy of another at one of seven anchor positions. merge checks that both
 * bitmaps are present and not recycled, makes a mutable copy of the background, and asks
 * getContentBitmapPosition for the content's top-left offset under the chosen Align. It then draws
 * the content there with a Canvas. Dimensions serves as an (x, y) pair: its width holds the left
 * offset and its height the top. If the background check fails, the background comes back as
 * given, possibly null; if only the content check fails, the uncopied background is returned.
 */
package zallatia.common.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import zallatia.common.Dimensions;

public class BitmapMerge 
{
	public enum Align
	{
		TopLeft,
		TopRight,
		BottomLeft,
		BottomRight,
		Center,
		CenterLeft,
		CenterRight
	};

	/**
	 * When the content is larger than the background these offsets go negative, and the overflow
	 * falls outside the canvas.
	 */
	private static Dimensions calculateBottomLeftPosition(int backgroundHeight, int contentHeight)
	{
		int left = 0;
		int top = backgroundHeight - contentHeight;

		return new Dimensions(left, top);
	}

	private static Dimensions calculateBottomRightPosition(int backgroundWidth, int backgroundHeight, int contentWidth, int contentHeight)
	{
		int left = backgroundWidth - contentWidth;
		int top = backgroundHeight - contentHeight;

		return new Dimensions(left, top);
	}

	private static Dimensions calculateCenterLeftPosition(int backgroundHeight, int contentHeight)
	{
		int left = 0;
		int top = 0;

		// The equality check only skips a subtraction that would give 0 anyway.
		if (backgroundHeight != contentHeight)
			top = (backgroundHeight - contentHeight) / 2;

		return new Dimensions(left, top);
	}

	/**
	 * Integer division rounds toward zero. A 100 wide background with 33 wide content gives left
	 * 67 / 2 = 33, and 133 wide content gives -33 / 2 = -16.
	 */
	private static Dimensions calculateCenterPosition(int backgroundWidth, int backgroundHeight, int contentWidth, int contentHeight)
	{
		int left = (backgroundWidth - contentWidth) / 2;
		int top = (backgroundHeight - contentHeight) / 2;

		return new Dimensions(left, top);
	}

	private static Dimensions calculateCenterRightPosition(int backgroundWidth, int backgroundHeight, int contentWidth, int contentHeight)
	{
		int left = backgroundWidth - contentWidth;
		int top = 0;

		if (backgroundHeight != contentHeight)
			top = (backgroundHeight - contentHeight) / 2;

		return new Dimensions(left, top);
	}

	private static Dimensions calculateTopLeftPosition()
	{
		return new Dimensions(0, 0);
	}

	private static Dimensions calculateTopRightPosition(int backgroundWidth, int contentWidth)
	{
		int left = backgroundWidth - contentWidth;
		int top = 0;

		return new Dimensions(left, top);
	}

	/**
	 * The background is measured as is because it is the canvas being drawn on. Each of the seven
	 * Align values has its own case, mapped to one helper.
	 */
	private static Dimensions getContentBitmapPosition(Bitmap background, Bitmap content, Align align)
	{
		Dimensions dimensions = null;

		int backgroundWidth = background.getWidth();
		int backgroundHeight = background.getHeight();

		// Canvas.drawBitmap scales content of another density to the background's, so the
		// position is worked out from that drawn size.
		int contentWidth = content.getScaledWidth(background.getDensity());
		int contentHeight = content.getScaledHeight(background.getDensity());

		switch (align)
		{
			case BottomLeft:
				dimensions = calculateBottomLeftPosition(backgroundHeight, contentHeight);
				break;
			case BottomRight:
				dimensions = calculateBottomRightPosition(backgroundWidth, backgroundHeight, contentWidth, contentHeight);
				break;
			case Center:
				dimensions = calculateCenterPosition(backgroundWidth, backgroundHeight, contentWidth, contentHeight);
				break;
			case TopLeft:
				dimensions = calculateTopLeftPosition();
				break;
			case TopRight:
				dimensions = calculateTopRightPosition(backgroundWidth, contentWidth);
				break;
			case CenterLeft:
				dimensions = calculateCenterLeftPosition(backgroundHeight, contentHeight);
				break;
			case CenterRight:
				dimensions = calculateCenterRightPosition(backgroundWidth, backgroundHeight, contentWidth, contentHeight);
				break;
			default:
				break;
		}

		return dimensions;
	}

	public static Bitmap merge(Bitmap background, Bitmap content, Align align)
	{
		if ((background != null) && (background.isRecycled() == false))
		{
			if((content != null) && (content.isRecycled() == false))
			{
				// With mutable set to true the copy is a new bitmap Canvas can draw on, so the
				// caller's background is left as it was; the copy is what merge returns.
				background = background.copy(background.getConfig(), true);				
				Dimensions dimensions = getContentBitmapPosition(background, content, align);
				Canvas canvas = new Canvas(background);
				// The left and top come from the width and height fields; a null paint draws with
				// default settings.
				canvas.drawBitmap(content, dimensions.getWidth(), dimensions.getHeight(), null);				
			}
		}

		return background;
	}
}
