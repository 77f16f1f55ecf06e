/*
 * Draws the marker for an all-day event: a filled rectangle BoubleHeight tall starting at beginY,
 * inset by BoublePadding on each side of the beginX–endX span.
 */
package zallatia.controls.calendar.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.paints.CalendarPaints;

public class EventDrawer {

	/**
	 * Sizes are scaled through DisplayMeasure once, when the class loads.
	 */
	private static final float BoubleHeight = DisplayMeasure.getInstance().scalePixelLength(6);
	private static final float BoublePadding = DisplayMeasure.getInstance().scalePixelLength(1);

	public static void drawBoubleAllDayEvent(Canvas canvas, CalendarPaints calendarPaints,
			String header, float beginX, float endX, float beginY) {
		// A new anti-aliased paint is built on each call, coloured from the supplied palette.
		Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	
		float endY = beginY + BoubleHeight;
		
		backgroundPaint.setColor(calendarPaints.getAllDayEventBoubleColor());
		
		RectF rect = new RectF(beginX + BoublePadding, beginY, endX - BoublePadding, endY);
		canvas.drawRect(rect, backgroundPaint);
	}
}
