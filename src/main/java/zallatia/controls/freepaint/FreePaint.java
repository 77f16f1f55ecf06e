/*
 * Builds a signature pad as a vertical column: a padded drawing area holding the FreePaintView, an
 * info bar with a translated signing hint, and a bar with a clear button. Picture changes from the
 * view pass through _pictureChangedInternal, which enables or dims the clear button and forwards
 * the value to the listener set with setOnPictureChanged. Visibility and enabled state follow the
 * IControl rules: while a hard value is stored, plain setVisible or setEnabled calls are ignored,
 * and when _canBeEnabled is false setEnabled does nothing. Brush, background and image calls go
 * straight to the inner view or its container.
 */
package zallatia.controls.freepaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.buttons.Button;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnValueChangedWithValue;
import zallatia.controls.multirowlist.BottomBar;

import java.util.UUID;

public class FreePaint extends LinearLayout implements  IControl
{
	/**
	 * Inset of the drawing area on every side, 10 scaled by DisplayMeasure, computed once when the
	 * class loads.
	 */
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	/**
	 * Fixed view ids for the drawing area, the info bar and the clear-button bar.
	 */
	private static final int FreePaintContentId = 0;
	private static final int InfoBarId = 1;
	private static final int BottomBarId = 2;
	/**
	 * Both texts are translated once when the class loads and are shared by all instances.
	 */
	private static final String ClearAllText = Dictionary.getInstance().translate("4fbaff16-a8fa-4197-8457-69d922e394ce","Wyczyść wszystko", ContextType.UserMessage);
	private static final String SignatureInfoText =  Dictionary.getInstance().translate("c16856e4-c141-4b23-83ea-ee3b05f88bbe","Złóż podpis za pomocą palca lub piórka w obszarze powyżej.", ContextType.UserMessage);
	
	/**
	 * Random per instance; returned by getObjectId.
	 */
	private final UUID _objectId = UUID.randomUUID();
	
	private FreePaintContent _freePaintContent;
	private FreePaintView _freePaintView;
	private Button _clearButton;
	
	private IControl.OnVisibleChanged _visibleChanged;
	private IControl.OnEnabledChanged _enabledChanged;
	private OnValueChangedWithValue _pictureChanged;
	
	/**
	 * Hard overrides; while one is non-null, setVisible or setEnabled ignores plain calls.
	 */
	private Boolean _hardVisible;
	private Boolean _hardEnabled;
	
	private boolean _canBeEnabled = true;
	
	public FreePaint(Context p_context) 
	{
		super(p_context);
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Intermediate column that stacks the three parts from top to bottom in the order they are
		// added below.
		LinearLayout contentLayout = new LinearLayout(p_context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		_freePaintContent = new FreePaintContent(p_context);
		_freePaintContent.setId(FreePaintContentId);
		// Weight 1 lets the drawing area take the height left over after the two bars.
		_freePaintContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1));
		_freePaintContent.setPadding(Padding, Padding, Padding, Padding);
		
		_freePaintView = new FreePaintView(p_context);
		_freePaintView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1));
		// _pictureChangedInternal is already set here, because instance field initializers run
		// before the constructor body even though they are written below it.
		_freePaintView.setOnValueChangedWithValue(_pictureChangedInternal);
		
		// Info bar that shows the signing hint in bold black text of size 14.
		BottomBar infoBar = new BottomBar(p_context, DividerStyle.WarningBottomBar);
		infoBar.setId(InfoBarId);
		infoBar.setBackgroundColor(CustomColor.WarningBottomBarBackground);
		
		Label label = new Label(p_context);
		label.setGravity(Gravity.CENTER);
		label.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		label.setText(SignatureInfoText);
		label.setTextColor(Color.BLACK);
		label.setTypeface(Typeface.BOLD);
		label.setTextSize(14);
		
		//BottomBar with button
		BottomBar clearButtonBar = new BottomBar(p_context, DividerStyle.TurquoiseBlue);
		clearButtonBar.setId(BottomBarId);
		
		LinearLayout clearButtonLayout = new LinearLayout(p_context);
		clearButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		clearButtonLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		// Centres the clear button horizontally inside its bar.
		clearButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		_clearButton = new Button(p_context);
		_clearButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
		_clearButton.setButtonStyle(ButtonStyle.BlackMini);
		_clearButton.setText(ClearAllText);
		_clearButton.setTextColor(Color.WHITE);
		// The same initializer order makes _clearButtonListener non-null at this point.
		_clearButton.setOnClickListener(_clearButtonListener);
		_clearButton.setTextSize(14);
		_clearButton.setTypeface(Typeface.NORMAL);
		
		// Nesting: the view sits inside the padded container, the container and both bars sit in
		// contentLayout, and contentLayout sits in this control.
		_freePaintContent.addView(_freePaintView);
		
		contentLayout.addView(_freePaintContent);
		
		infoBar.addContentView(label);
		contentLayout.addView(infoBar);
		
		clearButtonLayout.addView(_clearButton);	

		clearButtonBar.addContentView(clearButtonLayout);
		
		contentLayout.addView(clearButtonBar);
		
		this.addView(contentLayout);
	}
	
	public void clearPicture()
	{
		// Disables the clear button directly, since the canvas is now empty.
		_freePaintView.clear();
		setClearButtonEnabled(false);
	}
	
	public Bitmap getBitmap()
	{
		return _freePaintView.getBitmap();
	}
	
	@Override
	public Unit getControlHeight() 
	{
		// Measured size is in pixels and is converted to dip; before the first measure pass it is
		// 0.
		int height = getMeasuredHeight();
	    int heightInDip = DisplayMeasure.getInstance().scaleDipLength(height);
	    Unit controlHeight = new Unit(heightInDip);
		return controlHeight;
	}

	@Override
	public String getControlIdentifier() 
	{
		// The identifier is kept as a view tag under R.id.controlIdentifier and is null until it
		// is set.
		return (String)getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier) 
	{
		setTag(R.id.controlIdentifier, identifier);
	}

	@Override
	public IControl getControlParent() 
	{
		// Only the direct parent is checked; any other parent type gives null.
		IControl owner = null;
	    ViewParent parent = this.getParent();
	    if(parent instanceof IControl)
	    {
	        owner = (IControl)parent;
	    }
	    return owner;
	}

	@Override
	public Unit getControlWidth() 
	{
		int width = getMeasuredWidth();
	    int widthInDip = DisplayMeasure.getInstance().scaleDipLength(width);
	    Unit controlWidth = new Unit(widthInDip);
		return controlWidth;
	}

	@Override
	public Unit getMinHeightAsUnit() 
	{
		// Null means no minimum size; setMinHeight and setMinWidth ignore their argument.
		return null;
	}

	@Override
	public Unit getMinWidthAsUnit() 
	{
		return null;
	}

	@Override
	public UUID getObjectId() 
	{
		return _objectId;
	}

	public byte[] getPNGImage()
	{
		return _freePaintView.getPNGImage();
	}
	
	@Override
	public Object getValue() throws LibraryException 
	{
		// The drawing is read through getBitmap or getPNGImage; getValue always returns null and
		// setValue ignores its argument.
		return null;
	}

	public boolean hasPicture()
	{
		return _freePaintView.hasPicture();
	}
	
	public boolean isEmpty()
	{
		return _freePaintView.isEmpty();
	}
	
	@Override
	public boolean isVisible() 
	{
		// INVISIBLE and GONE both count as not visible.
		return getVisibility() == VISIBLE;
	}

	@Override
	public void setValue(Object object) 
	{
		
	}

	@Override
	public void setVisible(boolean visible) 
	{
		// Ignored once a hard visibility has been stored through setHardVisible.
		if(_hardVisible == null) 
        {
            if(visible) 
            {
                setVisibility(VISIBLE);
            } else 
            {
                // GONE rather than INVISIBLE, so the hidden control takes no layout space.
                setVisibility(GONE);
            }
            
            if(_visibleChanged != null) 
            {
                // Listener errors go to ExceptionHandler, so the visibility change itself stands.
                try {
                    _visibleChanged.visibleChanged(visible);
                } catch(Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }		
	}
	
	public void setBrushColor(int p_iBrushColor)
	{
		_freePaintView.setBrushColor(p_iBrushColor);
	}
	
	public void setBrushSize(float p_fBrushSize)
	{
		_freePaintView.setBrushSize(p_fBrushSize);
	}

	@Override
	public void setCanBeEnabled(boolean p_bCanBeEnabled) 
	{
		this._canBeEnabled = p_bCanBeEnabled;
        // Turning the permission back on reapplies the stored hard enabled state; an ordinary
        // setEnabled value is not remembered.
        if((_canBeEnabled) && (_hardEnabled != null)) 
        {
            enable(_hardEnabled);
        }		
	}
	
	public void setCropToUserDraw(boolean p_bCropToUserDraw)
	{
		_freePaintView.setCropToUserDraw(p_bCropToUserDraw);
	}
	
	public void setDrawSignatureHelperLine(boolean p_bDrawSignatureHelperLine)
	{
		_freePaintContent.setDrawSignatureHelperLine(p_bDrawSignatureHelperLine);
	}
	
	@Override
	public void setEnabled(boolean p_bEnabled) 
	{
		// A stored hard value or a false _canBeEnabled makes this call do nothing.
		if((_hardEnabled == null) && (_canBeEnabled)) {
            enable(p_bEnabled);
        }		
	}
	
	@Override
	public void setHardEnabled(Boolean enabled) 
	{
		// Cleared first so that setEnabled passes its hard-value check, then stored so that later
		// plain calls are blocked; a false _canBeEnabled still blocks this call, and the value
		// waits for setCanBeEnabled(true).
		_hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;		
	}

	@Override
	public void setHardVisible(Boolean visible) 
	{
		// The change goes through setVisible, which acts only while _hardVisible is still null;
		// the new value is stored afterwards.
		setVisible(visible);
        _hardVisible = visible;		
	}
	
	public void setHelperBackground(Drawable p_drawable)
	{
		// The helper background goes on the padded container, so it shows in the padding around
		// the drawing view.
		_freePaintContent.setBackground(p_drawable);
	}
	
	public void setHelperBackground(int p_iColor)
	{
		_freePaintContent.setBackgroundColor(p_iColor);
	}

	@Override
	public void setMinHeight(Unit height) 
	{
		
	}

	@Override
	public void setMinWidth(Unit width) 
	{
		
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged p_evEnabledChanged) 
	{
		_enabledChanged = p_evEnabledChanged;
	}
	
	public void setOnPictureChanged(OnValueChangedWithValue p_evPictureChanged)
	{
		_pictureChanged = p_evPictureChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) 
	{
		
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged p_evVisibleChanged) 
	{
		_visibleChanged = p_evVisibleChanged;
	}
	
	public void setPictureBackground(Drawable p_drawable)
	{
		// The picture background goes on the drawing view itself.
		_freePaintView.setPictureBackground(p_drawable);
	}
	
	public void setPictureBackground(int p_iColor)
	{
		_freePaintView.setPictureBackground(p_iColor);
	}
	
	private void enable(boolean p_bEnabled)
	{
		// Calling super.setEnabled avoids re-entering this class's guarded setEnabled.
		super.setEnabled(p_bEnabled);
		if(_enabledChanged != null) 
        {
            try 
            {
                _enabledChanged.enabledChanged(p_bEnabled);
            } catch (Exception ex) 
            {
                ExceptionHandler.handleException(ex);
            }
        }		
	}
	
	private void setClearButtonEnabled(boolean p_bEnabled)
	{
		_clearButton.setEnabled(p_bEnabled);
		// Half transparency marks the disabled button visually.
		_clearButton.setAlpha(p_bEnabled ? 1F : 0.5F);
	}
	
	private View.OnClickListener _clearButtonListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View p_view) 
		{
			clearPicture();
		}
	};
	
	private OnValueChangedWithValue _pictureChangedInternal = new OnValueChangedWithValue() 
	{
		@Override
		public void onValueChanged(Object p_oValue) 
		{
			// The value is read as a Boolean telling whether a picture exists; null counts as no
			// picture, and the original object is forwarded unchanged.
			Boolean hasPicture = (Boolean)p_oValue;
			
			setClearButtonEnabled(hasPicture != null && hasPicture);
			
			if(_pictureChanged != null)
			{
				_pictureChanged.onValueChanged(p_oValue);
			}
		}
	};
}
