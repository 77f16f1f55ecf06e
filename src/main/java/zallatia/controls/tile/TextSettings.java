/*
 * Holds the settings for showing one piece of text: gravity, mapping, text, color, size, style and
 * visibility, each with a plain getter and setter.
 */
package zallatia.controls.tile;

import android.view.Gravity;

public class TextSettings {

	/**
	 * New settings are centered horizontally and visible; mapping and text start null, and color,
	 * size and style start at 0 until set.
	 */
	public TextSettings(){
		this._gravity = Gravity.CENTER_HORIZONTAL;
		this._visibility = true;
	}

	private int _gravity;
	private String _mapping;
	private String _text;
	private int    _textColor;
	private float  _textSize;
	private int    _textStyle;
	private boolean _visibility;

    //region Public methods

    public int getGravity(){
		return this._gravity;
	}

	public void setGravity(int gravity){
		this._gravity = gravity;
	}

	public String getMapping(){
		return this._mapping;
	}

	public void setMapping(String value){
		this._mapping = value;
	}

	public String getText(){return this._text;}
	public void setText(String value){this._text = value;}

	public int getTextColor(){
		return this._textColor;
	}

	public void setTextColor(int value){
		this._textColor = value;
	}

	public float getTextSize(){
		return this._textSize;
	}

	public void setTextSize(float value){
		this._textSize = value;
	}

	public int getTextStyle(){
		return this._textStyle;
	}

	public void setTextStyle(int value){
		this._textStyle = value;
	}

	public boolean isVisibile(){
		return this._visibility;
	}

	public void setVisibility(boolean value){
		this._visibility = value;
	}

    //endregion
}
