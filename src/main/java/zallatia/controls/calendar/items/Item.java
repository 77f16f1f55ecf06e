/*
 * Abstract Android view that keeps an event's rectangle as four coordinates. A lazily created
 * RectF mirrors them once getEventRect has been called. storeBounds snapshots the current
 * rectangle so restoreBounds can roll a drag or resize back, and the stored Y getters fall back to
 * the live values until the first snapshot.
 */
package zallatia.controls.calendar.items;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

abstract class Item extends View
{
	private float _beginX;	
	private float _beginY;	
	private float _endX;	
	private float _endY;	
	private boolean _isRoot;
	
	/**
	 * Snapshot written by storeBounds and stays null until its first call, so restoreBounds does
	 * nothing and getStoredBeginY/getStoredEndY return the live coordinates before then.
	 */
	private RectF _originalBounds;
	/**
	 * Created only by getEventRect; the setters and setCoords update it only once it exists,
	 * otherwise just the float fields change.
	 */
	protected RectF _bounds;
	
	/*
	 * Public methods
	 */
	public Item(Context context)
	{
		super(context);
	}

	public float getBeginX()
	{
		return _beginX;
	}

	public void setBeginX(float beginX)
	{
		this._beginX = beginX;
		
		if(_bounds != null)
		{
			_bounds.left = _beginX;
		}		
	}

	public float getBeginY()
	{
		return _beginY;
	}

	public void setBeginY(float beginY)
	{
		this._beginY = beginY;
		
		if(_bounds != null)
		{
			_bounds.top = _beginY;
		}
	}

	public float getEndX()
	{
		return _endX;
	}

	public void setEndX(float endX)
	{
		this._endX = endX;
		
		if(_bounds != null)
		{
			_bounds.right = _endX;
		}
	}

	public float getEndY()
	{
		return _endY;
	}

	public void setEndY(float endY)
	{
		this._endY = endY;
		
		if(_bounds != null)
		{
			_bounds.bottom = _endY;
		}
	}	

	public float getEventHeight()
	{
		return _endY - _beginY;
	}

	/**
	 * Hands out the same RectF on every call, so callers holding it see later setter and setCoords
	 * changes without calling again.
	 */
	public RectF getEventRect()
	{
		if(_bounds == null)
		{
			_bounds = new RectF(_beginX, _beginY, _endX, _endY);
		}
		
		return _bounds;
	}		
	
	public float getEventWidth()
	{	
		return _endX - _beginX;
	}		
	

	public float getStoredBeginY()
	{
		return _originalBounds == null ? _beginY : _originalBounds.top;
	}

	public float getStoredEndY()
	{
		return _originalBounds == null ? _endY : _originalBounds.bottom;
	}			
	
	/**
	 * Both edges are inclusive: with X from 10 to 50, x = 50 matches. If begin exceeds end on
	 * either axis, no point matches.
	 */
	public boolean hasPoint(float x, float y)
	{
		boolean hasPoint = false;
		
		if(_beginX <= x && x <= _endX)
		{
			if(_beginY <= y && y <= _endY)
			{
				hasPoint = true;
			}
		}
		
		return hasPoint;
	}
	
	public boolean isRoot()
	{
		return _isRoot;
	}
	
	public void setRoot(boolean isRoot)
	{
		_isRoot = isRoot;
	}	
	
	public void restoreBounds()
	{
		if(_originalBounds != null)
		{
			setCoords(_originalBounds.left, _originalBounds.top, _originalBounds.right, _originalBounds.bottom);				
		}		
	}
	
	public void setCoords(float beginX,float beginY,float endX,float endY)
	{
		_beginX = beginX;
		_beginY = beginY;
		_endX = endX;
		_endY = endY;
		
		if(_bounds != null)
		{
			_bounds.set(_beginX, _beginY, _endX, _endY);
		}			
	}
	
	public void storeBounds()
	{		
		// Reuses the existing rectangle after the first call instead of allocating a new one per
		// snapshot.
		if(_originalBounds == null)
		{
			_originalBounds = new RectF(_beginX, _beginY, _endX, _endY);
		}
		else
		{			
			_originalBounds.set(_beginX, _beginY, _endX, _endY);			
		}
	}
}
