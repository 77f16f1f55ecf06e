/*
 * Mediates between a component and a Label control. It applies many value and formatting
 * attributes, binds an entity property to the label's TextValue, and forwards value changes and
 * clicks as observable actions. When an EmptyInfoText attribute is set, an EmptyView placeholder
 * is created. After that, each value change and each AssignValueTo on TextValue checks the label's
 * text and swaps the label and the placeholder in the parent view. _isEmptyViewSelected records
 * which of the two is attached, so a swap happens only when the text changes between empty and
 * non-empty.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControlContainer;
import zallatia.common.SqlDateFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.Label;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChanged;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.component.action.ActionAssignValue;

public class ComponentLabelMediator extends NeoNComponentObjectMediator
{
    /**
     * ActionTypeSetAlgorithmDefaultValue is the only extra action; others throw. The empty-view
     * check runs after the action has been handled, so it reads the label's updated text.
     */
    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        if (!doCommonAction(action, data))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }

        if (_emptyView != null && action.getActionTypeId() == ActionType.AssignValueTo.getValue())
        {
            // The cast relies on AssignValueTo actions being ActionAssignValue instances.
            ActionAssignValue assignAction = (ActionAssignValue) action;

            if (assignAction.getElementId() == Attribute.TextValue.getValue())
            {
                replaceWithEmptyView();
            }
        }
    }

    /**
     * Binds the entity's property to the label's "TextValue"; when property is null nothing is
     * bound.
     */
    @Override
    public void doAutoBinding(IEntityElement entity, String property, String secondProperty) throws Exception
    {
        IBindingSupport bindingSupport = (IBindingSupport) (this._control);

        if (property != null)
        {
            Binding binding = new Binding(entity, bindingSupport, property, "TextValue");

            bindingSupport.addBinding(binding);
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        this._control = (Label) value;
    }

    /**
     * Order: listeners, then layout, then auto-binding. A value change first raises ValueChanged
     * and then re-checks the empty view. The click listener is attached only if the label is
     * clickable at this point. Auto-binding runs only when the component names an entity to bind.
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        Label label = this.getControl();

        this.initialize();

        label.setOnValueChanged(new OnValueChanged()
        {
            @Override
            public void valueChanged() throws Exception
            {
                passActionToComponent(ObservableActionType.ValueChanged);
                if (_emptyView != null)
                {
                    replaceWithEmptyView();
                }
            }
        });

        if (label.isClickable())
        {
            label.setOnClickListener(new OnSingleClickListener()
            {
                @Override
                public void onSingleClick(View arg0)
                {

                    try
                    {
                        passActionToComponent(ObservableActionType.Click);
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }

                }

            });
        }

        setLayoutProperties(controlContainer, layoutData);

        IComponent component = this.getComponent();

        IEntityElement entityToAutoBind = component.getEntityToAutoBind();

        if (entityToAutoBind != null)
        {
            ComponentAutoBinding.doAutoBinding(this, component, entityToAutoBind);
        }
    }

    /**
     * Attributes are tried in three layers: base control properties, then text properties, then
     * the label-specific switch. A null value that no layer took is accepted without change. A
     * non-null value that no layer took throws a LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        boolean isAttributeSet = this.setControlProperty(attribute, value);

        // TextSize is handled below with display scaling
        if (!isAttributeSet && attribute != Attribute.TextSize)
        {
            isAttributeSet = this.setTextControlProperty(attribute, value);
        }

        if (!isAttributeSet)
        {
            isAttributeSet = true;

            Label label = this.getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case TextSize:
                        // The database font size is rescaled for the display before it is applied,
                        // which is why TextSize skips the text-property layer.
                        float textSize = Float.parseFloat(value);

                        textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);

                        label.setTextSize(textSize);
                        break;
                    case Lines:
                        label.setLines(Integer.parseInt(value));
                        break;
                    case DoubleValue:
                        // new BigDecimal accepts only plain decimal text such as "3.50", without
                        // grouping separators.
                        label.setDoubleValue(new BigDecimal(value));
                        break;
                    case IntegerValue:
                        label.setIntegerValue(Integer.parseInt(value));
                        break;
                    case BigDecimalValue:
                        // Parsed with US conventions, so "1,234.5" becomes 1234.5.
                        // NumberFormat.parse stops at the first character it cannot read, so
                        // "12abc" gives 12.
                        Number number = NumberFormat.getInstance(Locale.US).parse(value);

                        label.setBigDecimalValue(new BigDecimal(number.toString()));
                        break;
                    case DigitPrecision:
                        label.setDigitPrecision(Integer.parseInt(value));
                        break;
                    case Date:

                        // A ParseException cause leads to a second attempt with the SQL date
                        // format; any other failure is rethrown.
                        try
                        {
                            Date date = DateFormatter.getInstance().parseDate(value);

                            label.setDateValue(date);
                        }
                        catch (LibraryException ex)
                        {
                            Throwable cause = ex.getCause();

                            if (cause instanceof ParseException)
                            {
                                Date sqlDate = SqlDateFormatter.parse(value);

                                label.setDateValue(sqlDate);
                            }
                            else
                            {
                                throw ex;
                            }
                        }
                        break;
                    case ViewGone:
                        boolean isGone = BooleanTools.getBooleanValue(value);

                        label.setViewGone(isGone);
                        break;
                    case TextShadow:
                        boolean showShadow = BooleanTools.getBooleanValue(value);

                        label.showShadow(showShadow);
                        break;
                    case Weight:
                        Float weight = Float.parseFloat(value);

                        label.setWeight(weight);
                        break;
                    case AutoHideLabel:
                        boolean enableAutoHide = BooleanTools.getBooleanValue(value);

                        label.setEnableAutoHide(enableAutoHide);
                        break;

                    case EmptyInfoText:
                        // This only creates the placeholder; the swap waits for the next value
                        // change or TextValue assignment.
                        setupEmptyInfo(value);
                        break;

                    case IsClickable:
                        boolean clickable = BooleanTools.getBooleanValue(value);

                        label.setLabelClickable(clickable);

                        break;
                    case IconIdentifier:
                        Integer iconId = Integer.parseInt(value);

                        Bitmap imageBitmap = getBitmap(iconId);

                        // The icon is placed on the left side at the bitmap's intrinsic size.
                        BitmapDrawable bm = new BitmapDrawable(label.getContext().getResources(), imageBitmap);
                        label.setCompoundDrawablesWithIntrinsicBounds(bm, null, null, null);
                        break;
                    case DistanceBetweenIconAndText:
                        int distance = Integer.parseInt(value);
                        // Android treats this padding as pixels.
                        label.setCompoundDrawablePadding(distance);
                        break;

                    case SetMinimumFractionDigits:
                        boolean setMinimumFractionDigits = BooleanTools.getBooleanValue(value);

                        label.setCanSetMinimumFractionDigits(setMinimumFractionDigits);
                        break;
                    case LabelFormat:         
                        label.setValueFormat(value);
                        break;
                    case PrintMode:
                        boolean printMode = BooleanTools.getBooleanValue(value);
                        label.setIsPrintMode(printMode);
                        break;
                    case Prefix:
                        label.setPrefix(value);
                        break;
                    default:
                        isAttributeSet = false;
                }
            }

            if (!isAttributeSet)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private Label getControl()
    {
        return (Label) this._control;
    }

    /**
     * Puts dest at source's index in source's parent so the layout order is kept; nothing happens
     * if source has no ViewGroup parent. Android's addView throws if dest is already attached
     * elsewhere.
     */
    private void replaceViews(View dest, View source)
    {
        ViewParent parent = source.getParent();
        if (parent instanceof ViewGroup)
        {
            ViewGroup view = (ViewGroup) parent;
            int index = view.indexOfChild(source);
            view.removeViewAt(index);
            view.addView(dest, index);
        }
    }

    /**
     * Text counts as empty when it is null or "". The flag check ensures each view is swapped in
     * only once per transition, so a view is never added twice.
     */
    private void replaceWithEmptyView()
    {
        Label label = this.getControl();
        String textValue = label.getTextValue();

        boolean isEmptyText = textValue == null || textValue.isEmpty();

        if (isEmptyText)
        {
            if (!_isEmptyViewSelected)
            {
                _isEmptyViewSelected = true;
                replaceViews(_emptyView, label);
            }
        }
        else
        {
            if (_isEmptyViewSelected)
            {
                _isEmptyViewSelected = false;
                replaceViews(label, _emptyView);
            }
        }

    }

    /**
     * True while _emptyView, rather than the label, is attached to the parent.
     */
    private boolean _isEmptyViewSelected;
    private TextView _emptyView;

    /**
     * Each call replaces _emptyView with a new placeholder built from the label's context.
     */
    private void setupEmptyInfo(String emptyLabelInfoText)
    {
        Label label = this.getControl();
        _emptyView = new EmptyView(label.getContext());
        _emptyView.setText(emptyLabelInfoText);
    }
}
