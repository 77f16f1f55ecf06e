/*
 * Models one menu entry: its name, amount text, image, check and radio flags, and enabled and
 * visible state. It also builds a transparent `Button` on demand for the action bar. Changing
 * enabled or visible state updates that button if it exists, calls the registered listener, and
 * invalidates the options menu when the context is an `Activity`. The hard setters apply a value
 * and then store a lock that makes the plain setters ignore later calls. A click listener is
 * wrapped in an `OnSingleClickListener` that first asks an optional server-rule check. That same
 * wrapper serves both the action-bar button and the platform menu-item listener.
 */
package zallatia.controls.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IMultiplicationSupport;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.Button;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MenuItem implements IControl, IBindingSupport, IMultiplicationSupport {

    /***** STATIC *****/
    public static final int MENU_ITEM_STYLE_ID = 0;




    /***** VARIABLES *****/
    private Object _value;
    /**
     * Bindings added through `addBinding`; `clearBindings` releases each one and then empties the
     * list.
     */
    private final List<Binding> _bindings = new ArrayList<Binding>();
    private boolean _isEnabled;
    private final UUID _guid;
    private String _amountText;
    private final Context _context;
    private boolean _isCheckable;
    private boolean _isChecked;
    /**
     * Image id that `setImageId` turns into a bitmap through `_binaryDataProvider`, when a
     * provider is set.
     */
    private Integer _imageId;
    private int _id;
    /**
     * Ten scaled pixels, used as button padding and, negated, as compound-drawable padding when
     * there is no amount text.
     */
    private final int _padding;

    private IBinaryService _binaryDataProvider;
    private Drawable _drawable;
    private Integer _radioGroupId;
    private boolean _isShowInAcionBar;
    private boolean _isRadioButton;
    private boolean _isVisible;

    private View.OnClickListener _clickListener;

    private Button _buttonViewOnActionBar;
    private Integer _index;

    private IControl.OnEnabledChanged _enabledChanged;
    private IControl.OnVisibleChanged _visibleChanged;
    private OnValueChanged _onGetName;

    /**
     * Null means the plain setter still works; once set by the hard setter, `setEnabled` ignores
     * calls.
     */
    private Boolean _hardEnabled;
    private Boolean _hardVisible;

    private String _name;
    private IControl _parent;
    private OnServerRuleCheck _serverRuleCheck;
    private OnSingleClickListener _singleClick;

    private final PropertyChangeHandler _propertyChangeHandler;





    /***** CONSTRUCTOR *****/
    public MenuItem(Context context){

        // A fresh random UUID per instance, returned by `getObjectId`.
        _guid = UUID.randomUUID();
        _context = context;
        _padding = DisplayMeasure.getInstance().scalePixelLength(10);
        _propertyChangeHandler = new PropertyChangeHandler(this);
        // Items start enabled and visible, so a new action-bar button is clickable and shown.
        _isEnabled = true;
        _isVisible = true;

    }


    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }


    @Override
    public void clearBindings(){
        // Each binding is released before the list is emptied, so none is left attached.
        for (Binding binding : _bindings){
            binding.clearBinding();
        }
        _bindings.clear();
    }


    /**
     * Reuses one `Button` and reapplies every property and listener on each call, so calling again
     * after changes refreshes it; any exception is passed to the handler and null is returned.
     */
    public Button getActionBarMenuItemView(){
        try {

            if (_buttonViewOnActionBar == null){
                _buttonViewOnActionBar = new Button(_context);
            }

            _buttonViewOnActionBar.setBackgroundColor(Color.TRANSPARENT);

            // With amount text the button wraps its content; without it the width is fixed to
            // `CustomViewHeight`, the negative drawable padding pulls the icon in, and right
            // padding is dropped.
            if (_amountText != null){
                _buttonViewOnActionBar.setText(_amountText);
                _buttonViewOnActionBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                _buttonViewOnActionBar.setCompoundDrawablePadding(0);
                _buttonViewOnActionBar.setPadding(_padding, _padding, _padding, _padding);
            }
            else{
                _buttonViewOnActionBar.setText(null);
                _buttonViewOnActionBar.setLayoutParams(new ViewGroup.LayoutParams(ActionBarCustomView.CustomViewHeight, ViewGroup.LayoutParams.WRAP_CONTENT));
                _buttonViewOnActionBar.setCompoundDrawablePadding(-(_padding));
                _buttonViewOnActionBar.setPadding(_padding, _padding, 0, _padding);
            }

            ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.ActionBar,MENU_ITEM_STYLE_ID);

            _buttonViewOnActionBar.setGravity(Gravity.CENTER);
            _buttonViewOnActionBar.setTextColor(((int) controlStyle.getProperty(PropertyType.TextColor)));
            // The drawable goes on the left side only; a null drawable leaves the button without
            // an icon.
            _buttonViewOnActionBar.setCompoundDrawablesWithIntrinsicBounds(_drawable, null, null, null);

            // When no click listener was set this is null, and the button gets no click handler.
            _buttonViewOnActionBar.setOnClickListener(getOnClickListener());
            _buttonViewOnActionBar.setEnabled(_isEnabled);
            // `INVISIBLE` keeps the button's space in the action bar, unlike `GONE`.
            _buttonViewOnActionBar.setVisibility(_isVisible ? View.VISIBLE : View.INVISIBLE);

            _buttonViewOnActionBar.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {


                    // Pressed colour for every action except ACTION_UP and ACTION_CANCEL. Returning
                    // false leaves the event to the button, so click and long click still fire.
                    if (motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_CANCEL){

                        _buttonViewOnActionBar.setBackgroundColor((int)ThemeManager.getInstance().getControlStyle(ControlType.MenuItem, MenuItem.MENU_ITEM_STYLE_ID).getProperty(PropertyType.BackgroundColor, ControlState.Pressed));
                    }
                    else{
                        _buttonViewOnActionBar.setBackgroundColor(Color.TRANSPARENT);
                    }

                    return false;
                }
            });

            _buttonViewOnActionBar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // A hint is shown only when a name is set; `getName` appends the amount, so
                    // for example "Cart" with amount "3" shows "Cart (3)".
                    if (_name != null) {
                        try {

                            int[] screenPos = new int[2];
                            Rect displayFrame = new Rect();

                            _buttonViewOnActionBar.getLocationOnScreen(screenPos);
                            _buttonViewOnActionBar.getWindowVisibleDisplayFrame(displayFrame);
                            int width = _buttonViewOnActionBar.getWidth();
                            int height = _buttonViewOnActionBar.getHeight();
                            int midy = screenPos[1] + height / 2;
                            int screenWidth = _context.getResources().getDisplayMetrics().widthPixels;
                            Toast cheatSheet = Toast.makeText(_context, getName(), Toast.LENGTH_SHORT);
                            // Above the visible frame's height the toast aligns top-end, with an x
                            // offset of screen width minus button x minus half the width. For
                            // example, 1080 − 900 − 60 = 120 centres it under a button spanning x
                            // 900–1020.
                            if (midy < displayFrame.height()) {
                                // Show along the top; follow action buttons
                                cheatSheet.setGravity(Gravity.TOP | Gravity.END,
                                        screenWidth - screenPos[0] - width / 2, height);
                            } else {
                                // Show along the bottom center
                                cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
                            }
                            cheatSheet.show();

                        } catch (Exception ex) {
                            ExceptionHandler.handleException(ex);
                        }
                    }

                    // Returning false leaves the long press unconsumed, so the button's own
                    // handling continues.
                    return false;
                }
            });

            return _buttonViewOnActionBar;
        }
        catch (Exception ex){
            ExceptionHandler.handleException(ex);
        }
        return null;
    }


    public String getAmountText(){
        return _amountText;
    }


    /**
     * The button text is changed on the UI thread, which needs an `Activity` context once the
     * button exists; layout params switch between the two modes only on the next
     * `getActionBarMenuItemView` call.
     */
    public void setAmountText(String amountText) throws Exception{
        _amountText = amountText;

        // if already added to actionbar owner then change text
        if (_buttonViewOnActionBar != null){

            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    _buttonViewOnActionBar.setText(_amountText);

                }
            });
        }
    }


    @Override
    public List<Binding> getBindings(){
        return _bindings;
    }


    @Override
    public Context getContext(){
        return _context;
    }


    @Override
    public Unit getControlHeight() {
        return null;
    }


    @Override
    public String getControlIdentifier() {
        return String.valueOf(_id);
    }


    @Override
    public void setControlIdentifier(String value) {
        // The identifier must parse as an integer; non-numeric text throws
        // `NumberFormatException`.
        _id = Integer.valueOf(value);
    }


    @Override
    public IControl getControlParent() {
        return _parent;
    }


    @Override
    public Unit getControlWidth() {
        return null;
    }


    public boolean getEnabled(){
        return _isEnabled;
    }


    public Drawable getImage(){
        return _drawable;
    }


    public void setImage(Bitmap bitmap){
        // Passing the resources gives the drawable the display density.
        _drawable = new BitmapDrawable(_context.getResources(), bitmap);
    }


    public Integer getImageId(){
        return _imageId;
    }


    /**
     * The bitmap is loaded only when a provider is already set, so `setBinaryDataProvider` must be
     * called first for the image to appear.
     */
    public void setImageId(Integer imageId) throws Exception{
        _imageId = imageId;

        if (_binaryDataProvider != null){
            Bitmap bitmap = _binaryDataProvider.getBitmap(_imageId);
            setImage(bitmap);
        }
    }


    @Override
    public Integer getIndex() {
        return _index;
    }


    @Override
    public void setIndex(Integer index) {
        _index = index;
    }


    public int getMenuId(){
        return _id;
    }


    @Override
    public Unit getMinHeightAsUnit() {
        return null;
    }


    @Override
    public Unit getMinWidthAsUnit() {
        return null;
    }


    /**
     * Runs the `_onGetName` hook first so it can update name or amount. For name "Inbox" and
     * amount "5" the result is "Inbox (5)"; a null or empty name is returned as is, without the
     * amount.
     */
    public String getName() throws Exception{
        this.beforeGetName();

        String result;
        StringBuilder sb = new StringBuilder();

        if (_name != null && !_name.isEmpty()){
            sb.append(_name);

            if (_amountText != null && ! _amountText.isEmpty()){
                sb.append(" (");
                sb.append(_amountText);
                sb.append(")");
            }

            result = sb.toString();
        }
        else{
            result = _name;
        }

        return result;
    }


    public void setName(String name){
        _name = name;
    }


    @Override
    public UUID getObjectId() {
        return _guid;
    }


    public OnSingleClickListener getOnClickListener(){
        return _singleClick;
    }

    /**
     * Wraps the listener in a single-click guard; passing null removes both the listener and the
     * wrapper.
     */
    public void setOnClickListener(View.OnClickListener onClickListener){
        _clickListener = onClickListener;

        if (_clickListener != null){

            _singleClick = new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    boolean executeAction = true;

                    if(_serverRuleCheck != null) {
                        // A rule check that returns false blocks the click entirely.
                        executeAction = _serverRuleCheck.canHandleAction(-1, RuleActionType.Enabled, null);
                    }

                    if(executeAction)
                        _clickListener.onClick(v);
                }
            };
        }
        else{
            _singleClick = null;
        }
    }


    /**
     * Returns null when no click listener is set; otherwise it bridges platform menu clicks to the
     * same single-click wrapper.
     */
    public android.view.MenuItem.OnMenuItemClickListener getOnMenuItemClickListener(){

        android.view.MenuItem.OnMenuItemClickListener result = null;

        if (_singleClick != null){
            result = new android.view.MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                    // There is no view for a platform menu click, so the wrapped listener receives
                    // null and must cope with it; the click is always reported as handled.
                    _singleClick.onClick(null);

                    return true;
                }
            };
        }

        return result;
    }


    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }


    public Integer getRadioGroupId(){
        return _radioGroupId;
    }


    public void setRadioGroupId(Integer radioGroupId){
        _radioGroupId = radioGroupId;
    }


    @Override
    public Object getValue() {
        return _value;
    }


    @Override
    public void setValue(Object value){
        _value = value;
    }


    public boolean getVisibility() {
        return this.isVisible();
    }


    /**
     * Delegates to `setVisible`, so it is also ignored under a hard lock; the value must be
     * non-null to unbox.
     */
    public void setVisibility(Boolean value) {
        this.setVisible(value);
    }


    public boolean isCheckable(){
        return _isCheckable;
    }


    public void setCheckable(boolean isCheckable){
        _isCheckable = isCheckable;
    }


    public boolean isChecked(){
        return _isChecked;
    }


    public void setChecked(boolean isChecked){
        _isChecked = isChecked;
    }


    @Override
    public boolean isEnabled(){
        return _isEnabled;
    }


    @Override
    public void setEnabled(boolean isEnabled) {
        // Ignored while a hard-enabled value is stored.
        if (_hardEnabled == null) {
            try {
                _isEnabled = isEnabled;

                if (_buttonViewOnActionBar != null)
                    _buttonViewOnActionBar.setEnabled(_isEnabled);

                if (_enabledChanged != null) {

                    _enabledChanged.enabledChanged(_isEnabled);
                }

                // Invalidating makes the platform options menu rebuild with the new state.
                notifyActivityOnMenuChanged();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }


    public boolean isRadioButton(){
        return _isRadioButton;
    }


    public boolean isShowInAcionBar(){
        return _isShowInAcionBar;
    }


    public void setShowInAcionBar(boolean isShowInAcionBar){
        _isShowInAcionBar = isShowInAcionBar;
    }


    @Override
    public boolean isVisible() {
        return _isVisible;
    }


    @Override
    public void setVisible(boolean isVisible) {
        if (_hardVisible == null) {
            try {
                _isVisible = isVisible;

                if (_buttonViewOnActionBar != null)
                    _buttonViewOnActionBar.setVisibility(_isVisible ? View.VISIBLE : View.INVISIBLE);

                if (_visibleChanged != null) {

                    _visibleChanged.visibleChanged(isVisible);
                }

                notifyActivityOnMenuChanged();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }


    @Override
    public void onPropertyChange(String propertyName, Object propertyValue) throws Exception{
        _propertyChangeHandler.firePropertyChange(propertyName, propertyValue);
    }


    /**
     * No-op: background colour has no effect on a menu item.
     */
    @Override
    public void setBackgroundColor(int color) {

    }


    public void setBinaryDataProvider(IBinaryService binaryDataProvider){
        _binaryDataProvider = binaryDataProvider;
    }


    @Override
    public void setCanBeEnabled(boolean value) {

    }


    /**
     * Boxed overload; a null argument cannot unbox.
     */
    public void setEnabled(Boolean isEnabled){
        this.setEnabled(isEnabled.booleanValue());
    }


    /**
     * Clears the lock so the value is applied, then stores the value as the new lock.
     */
    @Override
    public void setHardEnabled(Boolean isEnabled) {
        _hardEnabled = null;
        setEnabled(isEnabled);
        _hardEnabled = isEnabled;
    }


    @Override
    public void setHardVisible(Boolean isVisible) {
        // The lock is not cleared first, so once a hard value is stored, later calls update only
        // the lock and not the visibility.
        setVisible(isVisible);
        _hardVisible = isVisible;
    }


    public void setImage(Drawable drawable){
        _drawable = drawable;
    }


    public void setIsRadioButton(boolean isRadioButton){
        _isRadioButton = isRadioButton;
    }


    @Override
    public void setMinHeight(Unit height) {

    }


    @Override
    public void setMinWidth(Unit width) {

    }


    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged listener) {
        _enabledChanged = listener;
    }


    public void setOnGetName(OnValueChanged valueChanged){
        _onGetName = valueChanged;
    }


    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
        _serverRuleCheck = onServerRuleCheck;
    }


    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged listener) {
        _visibleChanged = listener;
    }


    public void setParent(IControl parent){
        _parent = parent;
    }


    @Override
    public String toString() {
        // Lists id, name, index, amount text, image state and flags on one line.
        StringBuilder sb = new StringBuilder("MenuItem");
        sb.append(" id=");
        sb.append(_id);
        sb.append(" name=");
        sb.append(_name);
        sb.append(" index=");
        sb.append(_index);
        sb.append(" amountText=");
        sb.append(_amountText);
        sb.append(" hasDrawable=");
        sb.append(_drawable != null);
        sb.append(" imageId=");
        sb.append(_imageId);
        sb.append(" isRadioButton=");
        sb.append(_isRadioButton);
        sb.append(" isShowInAcionBar=");
        sb.append(_isShowInAcionBar);
        sb.append(" isEnabled=");
        sb.append(_isEnabled);
        sb.append(" isVisible=");
        sb.append(_isVisible);
        sb.append(" isCheckable=");
        sb.append(_isCheckable);

        return sb.toString();
    }


    /**** PRIVATE METHODS ****/
    private void beforeGetName() throws Exception{
        // Gives the hook a chance to update name or amount before `getName` builds its result.
        if (_onGetName != null){
            _onGetName.valueChanged();
        }
    }


    private void notifyActivityOnMenuChanged(){
        // Only an `Activity` context has an options menu to invalidate; other contexts skip the
        // refresh.
        if (_context instanceof Activity){
            Activity activity = (Activity)_context;
            activity.invalidateOptionsMenu();
        }
    }

}
