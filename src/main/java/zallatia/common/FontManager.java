/*
 * Shared holder for the app's normal, bold and italic typefaces, set by initialize and read
 * through the instance from getInstance. The typefaces are static fields, so they belong to the
 * class rather than to the instance, and they are null until initialize runs.
 */
package zallatia.common;

import android.graphics.Typeface;

import zallatia.common.dictionary.Dictionary;

public class FontManager
{
	private static volatile FontManager _instance;

	private static Typeface _font;
	private static Typeface _fontBold;
	private static Typeface _fontItalic;

	public Typeface getBoldFont()
	{
		return _fontBold;
	}

	public Typeface getFont()
	{
		return _font;
	}

	/**
	 * Maps the three basic styles to their fonts; any other style, such as Typeface.BOLD_ITALIC,
	 * returns null.
	 */
	public Typeface getFont(int style)
	{
		Typeface typeface = null;

		switch (style)
		{
		case Typeface.NORMAL:
		{
			typeface = getFont();
			break;
		}
		case Typeface.BOLD:
		{
			typeface = getBoldFont();
			break;
		}
		case Typeface.ITALIC:
		{
			typeface = getItalicFont();
			break;
		}
		}

		return typeface;
	}

	public Typeface getItalicFont()
	{
		return _fontItalic;
	}

	public static FontManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (Dictionary.class)
			{
				if (_instance == null)
				{
					_instance = new FontManager();
				}
			}
		}

		return _instance;
	}

	public void initialize(Typeface font, Typeface fontBold, Typeface fontItalic)
	{
		_font = font;
		_fontBold = fontBold;
		_fontItalic = fontItalic;
	}

	private FontManager()
	{

	}
}
