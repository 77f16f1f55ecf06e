/*
 * Draws text into a horizontal span. drawText shortens overlong text with "..." and can centre it.
 * The two wrap methods split on spaces, build rows greedily by measuring with the Paint, draw each
 * row one text size below the last through drawText, and return the Y after the last row.
 */
package zallatia.controls.calendar.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class TextDrawer {

	private static final String EllipsizeChars = "...";

	public static void drawText(Canvas canvas, String text, float beginX, float endX, float textY, Paint textPaint, boolean centerInArea){
		drawText(canvas, text, beginX, endX, textY, textPaint, centerInArea, null);
	}
	
	/**
	 * Null or empty text draws nothing. areaWidth, when given, replaces endX - beginX only for the
	 * too-long test; centring still uses the span width.
	 */
	public static void drawText(Canvas canvas, String text, float beginX, float endX, float textY,
			Paint textPaint, boolean centerInArea, Float areaWidth) {
		if (text == null || text.isEmpty())
			return;

		String drawText = null;
		float width = endX - beginX;
		
		float widthToCompare;
		if(areaWidth != null)
			widthToCompare = areaWidth;
		else
			widthToCompare = width;
		
		float widthMiddle = width / 2;
		float textWidth = textPaint.measureText(text);		
		float ellipsizeWidth = textPaint.measureText(TextDrawer.EllipsizeChars);
		
		if(textWidth > widthToCompare){
			float maxWidth = widthToCompare - ellipsizeWidth;
			
			// breakText counts how many characters fit in the width left after "...". One more is
			// dropped, so a fit of 10 draws 9 characters plus "...". A count of 0 draws nothing.
			int count = textPaint.breakText(text, true, maxWidth, null);	
			if(count > 0){
				count--;
				String trimedText = text.substring(0, count);
				drawText = trimedText + TextDrawer.EllipsizeChars;
			}
		}
		else{
			drawText = text;
		}
		
		if(drawText != null){
			float textLeft = beginX;
			if (centerInArea) {
				float textMiddle = textPaint.measureText(drawText) / 2;
				// Centres the final string, including any "...", in the span, shifted one pixel
				// left.
				textLeft = beginX + widthMiddle - textMiddle - 1;
			}
	
			canvas.drawText(drawText, textLeft, textY, textPaint);
		}
	}

	/**
	 * Rows keep a trailing space after every word and are drawn left-aligned. At most floor(height
	 * / textSize) + 1 rows are drawn; for example, height 50 and size 20 allow 3. A non-positive
	 * height draws nothing and returns beginY.
	 */
	public static float drawTextWrapped(Canvas canvas, String text, float beginX, float endX,
			float beginY, float endY, Paint textPaint, boolean centerInArea) {

		float nextY = beginY;
		if (text == null) {
			return nextY;
		}

		String[] words = text.split(" ");
		float textHeight = textPaint.getTextSize();
		float height = endY - beginY;
		float width = endX - beginX;
		
		if(height > 0){
			int maxRows = (int)(height / textHeight) + 1;
			
			int currentIndex = 0;
			List<String> displayRows = new ArrayList<String>();
	
			while (currentIndex < words.length) {
				String lastText = null;
				StringBuilder buffer = new StringBuilder();
				float length;
	
				boolean endOfLine = false;
				int wordsCountInLine = 0;
				while (!endOfLine) {
					if (currentIndex < words.length) {
						buffer.append(words[currentIndex]);
						buffer.append(' ');
						wordsCountInLine++;
	
						length = textPaint.measureText(buffer.toString());
						// A word that overflows a row of other words starts the next row. A word
						// too wide even alone becomes its own row, and drawText then truncates it.
						if (length > width) {
							if (wordsCountInLine == 1){
								lastText = buffer.toString();
								currentIndex++;
							}
	
							if (currentIndex == 0) {
								lastText = buffer.toString();
								currentIndex = words.length;
							}
	
							endOfLine = true;
						}
						else{
							currentIndex++;
							lastText = buffer.toString();
						}
					} 
					else {
						endOfLine = true;
					}
				}
				
				if (lastText != null) 
					displayRows.add(lastText);
			}
	
			// All rows are built first; rows past the limit are discarded.
			int size = Math.min(maxRows, displayRows.size());
			for (int i = 0; i < size; i++) {
				String item = displayRows.get(i);
				drawText(canvas, item, beginX, endX, nextY, textPaint, false);
	
				nextY += textHeight;
			}
		}

		return nextY;
	}
	
	/**
	 * Like the wrap above, but words are joined by single spaces, rows are centred, and at most
	 * numberOfLines rows are drawn. displayText gathers every word that fitted in a row so far, to
	 * tell whether text remains after the last drawn row.
	 */
	public static float drawTextWrapped(Canvas canvas, String text, float beginX, float endX,
			float beginY, float endY, Paint textPaint, boolean centerInArea, int numberOfLines) {

		float nextY = beginY;
		if (text == null) {
			return nextY;
		}

		String[] words = text.split(" ");
		float textHeight = textPaint.getTextSize();
		float height = endY - beginY;
		float width = endX - beginX;
		
		if(height > 0){
			int currentIndex = 0;
			StringBuilder displayText = new StringBuilder();
			List<String> displayRows = new ArrayList<String>();
	
			while (currentIndex < words.length) {
				String lastText = null;
				StringBuilder testText = new StringBuilder();
				
				float length;
	
				boolean endOfLine = false;
				int wordsCountInLine = 0;
				while (!endOfLine) {
					if (currentIndex < words.length) {
						if(!testText.toString().isEmpty())
							testText.append(' ');
						
						testText.append(words[currentIndex]);
						wordsCountInLine++;
	
						length = textPaint.measureText(testText.toString());
						if (length > width) {
							if (wordsCountInLine == 1){
								lastText = testText.toString();
								currentIndex++;
							}
	
							if (currentIndex == 0) {
								lastText = testText.toString();
								currentIndex = words.length;
							}
	
							endOfLine = true;
						}
						else{
							currentIndex++;
							lastText = testText.toString();
							if(!displayText.toString().isEmpty())
								displayText.append(' ');
							
							displayText.append(words[currentIndex - 1]);
						}
					} 
					else {
						endOfLine = true;
					}
				}
				
				if (lastText != null){ 
					// When the row being added is the last one drawn and fewer characters have
					// been placed than the text holds, "..." is appended. For example, with two
					// lines and one word per row, "alpha beta gamma" draws "alpha" then "beta...".
					if(displayRows.size() == numberOfLines - 1 && displayText.length() < text.length())
						lastText = lastText + EllipsizeChars;
					
					displayRows.add(lastText);
				}
			}
	
			// Rows beyond numberOfLines are built but not drawn.
			int size = Math.min(numberOfLines, displayRows.size());
			for (int i = 0; i < size; i++) {
				String item = displayRows.get(i);
				drawText(canvas, item, beginX, endX, nextY, textPaint, true);
	
				nextY += textHeight;
			}
		}

		return nextY;
	}
}
