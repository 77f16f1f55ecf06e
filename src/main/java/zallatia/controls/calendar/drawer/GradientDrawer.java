/*
 * Builds a vertical linear gradient from startColor at beginY to endColor at endY; colours are
 * clamped beyond that band.
 */
package zallatia.controls.calendar.drawer;

import android.graphics.LinearGradient;
import android.graphics.Shader;

public class GradientDrawer {

	public static LinearGradient createLinearGradient(float beginY, float endY, int startColor, int endColor){
		LinearGradient result =  new LinearGradient(0, beginY, 0, endY, startColor, endColor, Shader.TileMode.CLAMP);
		return result;
	}
}
