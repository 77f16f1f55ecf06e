/*
 * Immutable width and height pair; neither value is checked for range or sign.
 */
package zallatia.common;

public class Dimensions
{
	private final int _width;
	private final int _height;

	public Dimensions(int width, int height)
	{
		_width = width;
		_height = height;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}
}
