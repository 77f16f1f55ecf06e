/*
 * Shows wizard progress as a horizontal strip of equal-width bar tabs, one ImageView per step,
 * with the selected step drawn differently. addStep or setElementCount records steps in an
 * insertion-ordered map. initialize() gives each tab a two-state drawable built from the style and
 * the visible-step count, then attaches the views in map order. setCurrentStep then only toggles
 * each view's selected state. The IControl and binding members store identifiers, sizes, bindings
 * and a value without touching the tabs.
 */
package zallatia.controls.wizard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.IControl;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.R;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Suppresses the SparseArray suggestion; LinkedHashMap iterates in insertion order rather than key
 * order.
 */
@SuppressLint("UseSparseArrays")
public class WizardStepsIndicator extends LinearLayout implements IBindingSupport, IControl {

    //region Constants

    public static final int Blue = 1;
    public static final int Yellow = 2;

    //endregion


    //region Fields

    private final List<Binding> _bindings = new ArrayList<Binding>();
    private final UUID _guid = UUID.randomUUID();
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    private Integer _currentStep;
    /**
     * Tab height in pixels, read by addStep as each view is created; setElementCount raises it to
     * 5.
     */
    private int _imageHeight = 3;
    private Unit _minHeight;
    private Unit _minWidth;
    /**
     * Counts only steps added as visible; initialize compares it with 1 and with each id.
     */
    private int _steps;
    /**
     * Any value other than Blue gets the yellow divider styles.
     */
    private int _style = Blue;
    private Object _value;
    /**
     * Insertion order, not numeric id, sets the left-to-right tab order.
     */
    private Map<Integer, ImageView> _tabs = new LinkedHashMap<Integer, ImageView>();

    //endregion


    //region Constructors

    public WizardStepsIndicator(final Context context) {
        super(context);
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    //endregion

    //region Property

    public Integer getCurrentStep() { return _currentStep; }

    public void setCurrentStep(final Integer value) {
        // Null or an unknown id leaves every tab unselected. With ids 0..3, setCurrentStep(2)
        // selects tab 2 and deselects 0, 1 and 3.
        _currentStep = value;
        final Set<Integer> keys = _tabs.keySet();
        for (Integer key : keys) {
            final ImageView tab = _tabs.get(key);
            tab.setSelected(key.equals(value));
        }
    }

    public int getElementCount() { return _steps; }

    /**
     * Removes the old tab views, rebuilds ids 0..n-1, all visible, then initializes. A null count
     * throws on unboxing.
     */
    public void setElementCount(final Integer elementsCount) {
        // _currentStep is kept, but the new views start unselected until setCurrentStep runs
        // again.
        _steps = 0;
        _tabs.clear();
        removeAllViews();
        _imageHeight = 5;
        for (int i = 0; i < elementsCount; i++) {
            addStep(i, true);
        }
        initialize();
    }

    public Integer getSelected() { return getCurrentStep(); }

    public void setSelected(Integer value) { setCurrentStep(value); }

    //endregion


    //region Methods

    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }

    /**
     * Dodanie kroku. Ustawienie false spowoduje wyświetlanie go jako pustego pola na grafikę.
     *
     * @param id ID kroku
     * @param isVisible widoczność kroku
     */
    public void addStep(int id, boolean isVisible) {
        final ImageView v = new ImageView(getContext());
        // Identical params with weight 1 give every tab an equal share of the width.
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, _imageHeight, 1f);

        v.setLayoutParams(layoutParams);
        // An invisible step still takes its share of space and a map entry, but does not count
        // toward _steps.
        v.setVisibility(isVisible
                ? View.VISIBLE
                : View.INVISIBLE);

        // The view is only recorded here and attached later by initialize(). A duplicate id
        // replaces the earlier view while _steps still increments.
        _tabs.put(id, v);
        if (isVisible) {
            _steps++;
        }
    }

    public void clear() {
        // Unlike setElementCount, this keeps _imageHeight and leaves the strip empty.
        _steps = 0;
        _tabs.clear();
        removeAllViews();
    }

    @Override
    public void clearBindings() {
        _bindings.clear();
    }

    @Override
    public List<Binding> getBindings() {
        // Returns the live list, so callers' changes alter the stored bindings.
        return _bindings;
    }

    @Override
    public Unit getControlHeight() {
        // Before the first measure pass the measured size is 0.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String value) {
        setTag(R.id.controlIdentifier, value);
    }

    @Override
    public IControl getControlParent() {
        // Returns null unless the direct parent implements IControl.
        IControl result = null;
        final ViewParent parent = getParent();
        if (parent instanceof IControl) {
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    @Override
    public Object getValue() throws LibraryException {
        return _value;
    }

    @Override
    public void setValue(final Object value) {
        this._value = value;
    }

    /**
     * Inicjalizacja stylu kontrolki. Zmiana tła i progresu. Removes the previously added tab
     * views first, so it can be called again.
     */
    public void initialize() {
        removeAllViews();

        final Set<Integer> keys = _tabs.keySet();
        for (Integer key : keys) {
            final ImageView tab = _tabs.get(key);

            // With exactly one visible step both states get the same divider style, so selection
            // shows no difference.
            final Drawable activeDrawable = new DividerDrawable(
                    getContext()
                    , _steps == 1
                    ? _style == Blue ? DividerStyle.TurquoiseBlue : DividerStyle.YellowWizardInactiveStepIndicator
                    : _style == Blue ? DividerStyle.WhiteWizardProgress : DividerStyle.YellowWizardActiveStepIndicator
                    , Gravity.BOTTOM);
            final Drawable selectedDrawable = new DividerDrawable(
                    getContext()
                    , _style == Blue ? DividerStyle.TurquoiseBlue : DividerStyle.YellowWizardInactiveStepIndicator
                    , Gravity.BOTTOM);

            tab.setImageDrawable(BackgroundFactory.createStateDrawable(activeDrawable, selectedDrawable, android.R.attr.state_selected));
            // Outer edges get padding 1 and inner sides 3 and 2. With three steps, the (left,
            // right) pairs are 1/2, 3/2 and 3/1. The last-tab test assumes visible ids 0..n-1.
            tab.setPadding(
                    key == 0 ? 1: 3
                    , 0
                    , key == _steps - 1 ? 1 : 2
                    , 0);

            addView(tab);
        }
    }

    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(final boolean value) {
        // INVISIBLE keeps the strip's layout space.
        setVisibility(value ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onPropertyChange(final String name, final Object value) throws Exception {
        if (_propertyChangeHandler != null) {
            _propertyChangeHandler.firePropertyChange(name, value);
        }
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        // not used - NOP
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {

    }

    @Override
    public void setHardVisible(Boolean hardVisible) {

    }

    @Override
    public void setMinHeight(Unit value) {
        _minHeight = value;
    }

    @Override
    public void setMinWidth(Unit value) {
        _minWidth = value;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {

    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {

    }

    public void setStyle(int value) {
        // Stored only; call initialize() or setElementCount afterwards to redraw with the new
        // style.
        this._style = value;
    }

    //endregion

}
