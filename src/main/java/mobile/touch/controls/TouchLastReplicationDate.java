/*
 * Displays the end time of the last data replication as a translated caption above a bold date
 * label, inside a right-padded vertical layout with a pressed-state background. The date is read
 * from the newest replication record's LastSynchDateEnd column, parsed from SQL format and
 * formatted for display; this happens once at construction and again every time the window becomes
 * visible. The class also implements the framework's control contract: enabling and visibility
 * honour hard overrides and a can-be-enabled gate, change listeners are notified, and a layout
 * weight is merged into whatever layout parameters are set.
 */
package mobile.touch.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControl;
import zallatia.common.SqlDateFormatter;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.ViewStateFactory;
import zallatia.data.DataRow;

import java.util.UUID;

import neon.core.R;
import neon.core.repository.SynchInfoRepository;

public class TouchLastReplicationDate extends LinearLayout implements IControl
{
    /**
     * Caption text, looked up by key through the dictionary with a fallback phrase; computed once
     * per class load.
     */
    private static final String LastRepliacationDate;
    private static final int RightPadding;
    static
    {
        LastRepliacationDate = Dictionary.getInstance().translate("5e30082d-13ad-4772-af52-c57a24bb0158",
                "Ostatnia replikacja", ContextType.UserMessage);
        // Right padding of 31 scaled by DisplayMeasure, shared by every instance.
        RightPadding = DisplayMeasure.getInstance().scalePixelLength(31);
    }
    
    private SynchInfoRepository _synchInfoRepository;
    private final float DateLabelSize = 10.65f;
    private final int DateTextColor = Color.rgb(73, 163, 232);
    private final float LabelSize = 9.75f;
    private final int LabelTextColor = Color.rgb(255, 255, 255);
    private final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);
    
    private final UUID _guid;
    
    /**
     * When false, the view stays disabled regardless of _enabled; setCanBeEnabled(true) restores
     * the stored _enabled value.
     */
    private boolean _canBeEnabled = true;
    
    private Label _dateLabel = null;
    
    /**
     * Last value requested through setEnabled while no hard override was active; kept even while
     * _canBeEnabled blocks it.
     */
    private boolean _enabled = true;
    
    private IControl.OnEnabledChanged _enabledChanged = null;
    
    /**
     * Non-null once setHardEnabled has run; setEnabled then ignores all further calls.
     */
    private Boolean _hardEnabled = null;
    
    /**
     * Non-null once setHardVisible has run; setVisible then ignores all further calls.
     */
    private Boolean _hardVisible = null;
    
    private Unit _minHeight = null;
    
    private Unit _minWidth = null;
    
    /**
     * Stays at its previous value when no replication record is found, so refresh redisplays the
     * last known date.
     */
    private Date _replicationDate = null;

    /**
     * Holds whatever setValue stored; the displayed date does not read it.
     */
    private Object _value = null;
    
    private IControl.OnVisibleChanged _visibleChanged = null;
    
    /**
     * Null until setWeight is called; while null, setupLayoutParams leaves layout parameters
     * untouched.
     */
    private Float _weight = null;
    
    public TouchLastReplicationDate(Context context) throws Exception
    {
        super(context);
        _guid = UUID.randomUUID();
        initialize(context);
    }
    
    @Override
    public Unit getControlHeight()
    {
        // Uses the measured height, which is zero before the first measure pass, scaled through
        // DisplayMeasure into a Unit.
        return (new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight())));
    }
    
    @Override
    public String getControlIdentifier()
    {
        // The identifier is kept as a view tag under Application.ControlIdentifierTag, so it is
        // null until setControlIdentifier runs.
        return ((String) this.getTag(Application.ControlIdentifierTag));
    }
    
    @Override
    public void setControlIdentifier(String controlIdentifier)
    {
        this.setTag(Application.ControlIdentifierTag, controlIdentifier);
    }
    
    @Override
    public IControl getControlParent()
    {
        // Stays null when the view is detached or its parent is a plain view group rather than an
        // IControl.
        IControl result = null;
        ViewParent parent = this.getParent();
        
        if (parent instanceof IControl)
        {
            result = (IControl) parent;
        }
        
        return result;
    }
    
    @Override
    public Unit getControlWidth()
    {
        return (new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth())));
    }
    
    @Override
    public Unit getMinHeightAsUnit()
    {
        return (_minHeight);
    }
    
    @Override
    public Unit getMinWidthAsUnit()
    {
        return (_minWidth);
    }
    
    @Override
    public UUID getObjectId()
    {
        return (_guid);
    }
    
    @Override
    public Object getValue()
    {
        return (_value);
    }
    
    @Override
    public void setValue(Object value)
    {
        _value = value;
    }

    @Override
    public boolean isVisible()
    {
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        Boolean hardVisible = _hardVisible;
        
        try
        {
            // With a hard visibility set, the call is dropped and the listener is not notified.
            if (hardVisible == null)
            {
                if (isVisible == true)
                {
                    this.setVisibility(View.VISIBLE);
                }
                else
                {
                    // GONE rather than INVISIBLE, so a hidden control gives up its space in the
                    // layout.
                    this.setVisibility(View.GONE);
                }
                
                if (_visibleChanged != null)
                {
                    // Listener receives the requested value; any exception it throws is passed to
                    // ExceptionHandler instead of propagating.
                    _visibleChanged.visibleChanged(isVisible);
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }
    
    public void refresh() throws Exception
    {
        this.loadReplicationInfo();
        
        // Requires initializeLabels to have created _dateLabel first.
        _dateLabel.setText(DateFormatter.getInstance().formatDateTime(_replicationDate));
    }
    
    @Override
    public void setCanBeEnabled(boolean canBeEnabled)
    {
        _canBeEnabled = canBeEnabled;
        
        // Example: setEnabled(true), then setCanBeEnabled(false) disables the view; a later
        // setCanBeEnabled(true) re-enables it from the stored _enabled.
        if (_canBeEnabled == true)
        {
            enable(_enabled);
        }
        else
        {
            enable(false);
        }
    }
    
    @Override
    public void setEnabled(boolean enabled)
    {
        if (_hardEnabled == null)
        {
            // Stored even when _canBeEnabled is false, so the value takes effect once the gate
            // opens again.
            _enabled = enabled;
            
            if (_canBeEnabled == true)
            {
                enable(enabled);
            }
        }
    }
    
    @Override
    public void setHardEnabled(Boolean hardEnabled)
    {
        // The flag is cleared and the state applied before the flag is stored, since setEnabled
        // ignores calls once the flag is set; a null argument fails on unboxing.
        _hardEnabled = null;
        this.setEnabled(hardEnabled.booleanValue());
        _hardEnabled = hardEnabled;
    }
    
    @Override
    public void setHardVisible(Boolean hardVisible)
    {
        // The flag is cleared and the visibility applied before the flag is stored, because
        // setVisible ignores calls once the flag is set. A null value fails on unboxing.
        _hardVisible = null;
        this.setVisible(hardVisible);
        _hardVisible = hardVisible;
    }
    
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams)
    {
        super.setLayoutParams(layoutParams);
        
        // Reapplies the weight after every parameter change; initialize calls this before any
        // weight exists, so the first call changes nothing.
        this.setupLayoutParams();
    }

    @Override
    public void setMinHeight(Unit height)
    {
        _minHeight = height;
        // The Unit is kept for getMinHeightAsUnit and its length scaled through DisplayMeasure for
        // the view minimum; a null Unit fails on getLength.
        int minHeight = DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength());
        this.setMinimumHeight(minHeight);
    }

    @Override
    public void setMinWidth(Unit width)
    {
        _minWidth = width;
        int minWidth = DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength());
        this.setMinimumWidth(minWidth);
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
    {
        _enabledChanged = enabledChanged;
    }

    /**
     * Server rule checks are accepted and ignored by this control.
     */
    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
    {
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged)
    {
        _visibleChanged = visibleChanged;
    }
    
    public void setWeight(float weight)
    {
        _weight = weight;
        
        setupLayoutParams();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        
        // Re-reads the replication date each time the window becomes visible; failures are only
        // logged because this callback cannot throw checked exceptions.
        if (visibility == VISIBLE)
        {
            try
            {
                refresh();
            }
            catch (Exception ex)
            {
                ExceptionHandler.logException(ex);
            }
        }
    }
    
    private void enable(boolean enabled)
    {
        // Calls the LinearLayout implementation directly to bypass the overridden setEnabled and
        // its hard-override and gate checks.
        super.setEnabled(enabled);
        
        try
        {
            if (_enabledChanged != null)
            {
                _enabledChanged.enabledChanged(enabled);
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }
    }

    private void initialize(Context context) throws Exception
    {
        // Goes through the overridden setLayoutParams; _weight is still null here, so no weight is
        // merged.
        this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER_VERTICAL);
        this.setPadding(0, 0, TouchLastReplicationDate.RightPadding, 0);
        this.setOrientation(LinearLayout.VERTICAL);
        
        // Labels must exist before refresh, which writes the formatted date into _dateLabel.
        initializeLabels(context);
        this.refresh();
        initializeBackground();
    }
    
    private void initializeBackground()
    {
         Drawable drawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.dashboard_portlet_r);
         Drawable drawablePressed = BitmapManager.getInstance().getResourceDrawable(R.drawable.dashboard_portlet_r_pressed);
         // Combines the normal and pressed drawables into one state-dependent background.
         Drawable backgroundDrawable = ViewStateFactory.createStates(drawable, drawablePressed);
         this.setBackground(backgroundDrawable);
    }
    
    private void initializeLabels(Context context)
    {
        Label lastReplicationDescLabel = new Label(context);

        lastReplicationDescLabel.setText(LastRepliacationDate);
        lastReplicationDescLabel.setTextSize(10.7f);
        lastReplicationDescLabel.setTextColor(LabelTextColor);
        lastReplicationDescLabel.setGravity(Gravity.END);
        lastReplicationDescLabel.setPadding(0, 0, Padding, 0);

        _dateLabel = new Label(context);
        _dateLabel.setTextSize(10.0f);
        _dateLabel.setTextColor(DateTextColor);
        _dateLabel.setTypeface(Typeface.BOLD);
        _dateLabel.setGravity(Gravity.END);
        _dateLabel.setPadding(0, 0, Padding, 0);
        
        // Added in this order, so the caption sits above the date in the vertical layout.
        this.addView(lastReplicationDescLabel);
        this.addView(_dateLabel);
    }
    
    private void loadReplicationInfo() throws Exception
    {
        // Created lazily on first load with a null argument and reused by every later refresh.
        if (_synchInfoRepository == null)
        {
            _synchInfoRepository = new SynchInfoRepository(null);
        }
        
        DataRow replicationInfo = _synchInfoRepository.getLastReplicationInfo();
        
        if (replicationInfo != null)
        {
            // Only the end time of the last replication is shown; a missing record leaves
            // _replicationDate unchanged.
            String endReplicationDateStr = replicationInfo.getValueAsString("LastSynchDateEnd");
            _replicationDate = SqlDateFormatter.parse(endReplicationDateStr);
        }
    }
    
    private void setupLayoutParams()
    {
        ViewGroup.LayoutParams orygianlLayoutparams = getLayoutParams();
        
        // Needs both a weight and existing parameters; either missing leaves the current
        // parameters as they are.
        if ((_weight != null) && (orygianlLayoutparams != null))
        {
            // Keeps the current width and height and adds the weight. Example: WRAP_CONTENT by
            // WRAP_CONTENT with weight 1 becomes LinearLayout parameters WRAP_CONTENT,
            // WRAP_CONTENT, 1.
            LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    orygianlLayoutparams.width, orygianlLayoutparams.height, _weight);

            // Margins are copied only when the old parameters carry them; otherwise the new
            // parameters start without margins.
            if (orygianlLayoutparams instanceof MarginLayoutParams)
            {
                MarginLayoutParams marginLayoutParams = (MarginLayoutParams) orygianlLayoutparams;
                layoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin,
                        marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            }
            
            // Calls the superclass directly so the overridden setLayoutParams does not re-enter
            // this method.
            super.setLayoutParams(layoutParams);            
        }
    }
}
