/*
 * Draws the current-time marker: a full-width horizontal line at the Y for nowHour:nowMinute, plus
 * a ring at circleNowPaddingBeginX.
 */
package zallatia.controls.calendar.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.paints.CalendarPaints;

public class NowLineDrawer {
	
	private static final float CircleRadius = DisplayMeasure.getInstance().scalePixelLength(2);
	private static final float CircleWidth = DisplayMeasure.getInstance().scalePixelLength(1);

	public static void drawNowLine(Canvas canvas, CalendarPaints calendarPaints, int nowHour,
			int nowMinute, int beginHour, float circleNowPaddingBeginX, float endX, float hourLineheight){
		Paint backgroundPaint = calendarPaints.getBackgroundPaint();
		Paint nowHourPaint =calendarPaints.getNowHourLinePaint();
		// The Y starts half an hour row down. For example, row height 40, beginHour 7 and 9:30
		// give 20 + 2 * 40 + 30 * 40 / 60 + 1 = 116.
		float nowY = hourLineheight / 2;
		nowY += (nowHour - beginHour) * hourLineheight;
		nowY += (nowMinute * hourLineheight) / 60 + 1;
		
		canvas.drawLine(0, nowY, endX, nowY, nowHourPaint);
		
		float circleRadius = CircleRadius;
		float smallCircleRadius = circleRadius - CircleWidth / 2;
		Paint circlePaint = calendarPaints.getCirclePaint();	
		canvas.drawCircle(circleNowPaddingBeginX, nowY, circleRadius, circlePaint);
		// Painting a smaller background-coloured circle over the filled one leaves a ring about
		// CircleWidth / 2 thick.
		canvas.drawCircle(circleNowPaddingBeginX, nowY, smallCircleRadius, backgroundPaint);
	}

}
