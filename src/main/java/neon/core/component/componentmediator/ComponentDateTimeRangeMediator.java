/*
 * Adapts a DateTimeRange control, which holds a begin and an end date-time with their own limits,
 * to the component framework. initialize forwards value changes, applies layout and runs
 * auto-binding, which binds two entity properties to the control's Date and EndDate.
 * setObjectProperty maps string attributes onto range setters. getData overlays the control's
 * current begin and end onto the data the base class gathers for Period entity fields. Common
 * actions and attributes are first offered to the inherited handlers.
 */
package neon.core.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.DateFormatter;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.TimeDateFormat;
import zallatia.common.component.Action;
import zallatia.common.component.DataRequestList;
import zallatia.common.component.DataRequestType;
import zallatia.common.component.IComponent;
import zallatia.common.component.IDataRequest;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRequest;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.datetime.DateTimeRange;
import zallatia.controls.events.OnValueChanged;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ComponentAutoBinding;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;

public class ComponentDateTimeRangeMediator extends NeoNComponentObjectMediator {

    /**
     * Display settings supplied at construction; only the week-number flag is read, in initialize.
     */
    private final IControlProperties _controlProperties;

    public ComponentDateTimeRangeMediator(IControlProperties controlProperties) {
        _controlProperties = controlProperties;
    }

    /**
     * Only the algorithm default-value action is handled beyond the common ones; any other
     * unhandled action type throws with a translated message.
     */
    @Override
    public void doAction(Action action, EntityData autoBindingEntityData) throws Exception {
        if (!doCommonAction(action, autoBindingEntityData)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    /**
     * Starts from the base class result and overwrites only requested Period fields. For example,
     * a request for a Period field mapped to EndDate while the control holds an end value puts
     * that end value into the data. If the end is null, the base value is left as it was. Requests
     * of other types, or for other entities, pass through untouched.
     */
    @Override
    public EntityData getData(DataRequestList dataRequestList) throws Exception {
        EntityData entityData = super.getData(dataRequestList);
        // Without an attached control there is nothing to overlay, so the base data is returned as
        // it is.
        if (_control != null) {
            for (IDataRequest dr : dataRequestList) {
                if (dr.getDataRequestType().equals(DataRequestType.EntityData)) {
                    // The cast relies on requests of EntityData type being EntityDataRequest
                    // instances.
                    EntityDataRequest edr = (EntityDataRequest) dr;
                    EntityField ef = edr.getEntityField();
                    if (ef.getEntity().getId() == EntityType.Period.getValue()) {
                        // The StartDate and EndDate mappings are matched by exact, case-sensitive
                        // string comparison. Any other Period field mapping keeps its base value.
                        if (ef.getEntityFieldMapping().equals("StartDate") && (((DateTimeRange) _control).getDateTimeBegin() != null)) {
                            entityData.setValue(ef, ((DateTimeRange) _control).getDateTimeBegin());
                        } else if (ef.getEntityFieldMapping().equals("EndDate") && (((DateTimeRange) _control).getDateTimeEnd() != null)) {
                            entityData.setValue(ef, ((DateTimeRange) _control).getDateTimeEnd());
                        }
                    }
                }
            }
        }
        return entityData;
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object control) {
        // The cast throws ClassCastException for a control that is not a DateTimeRange.
        _control = (DateTimeRange) control;

    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        // Here base initialization runs before the control is fetched. The listener, the
        // week-number setting and the layout all come after it.
        initialize();

        final DateTimeRange dateTimeRange = getControl();
        // Any change of begin or end is reported to the component as a ValueChanged observable
        // action.
        dateTimeRange.setOnValueChanged(new OnValueChanged() {
            @Override
            public void valueChanged() throws Exception {
                passActionToComponent(ObservableActionType.ValueChanged);
            }
        });

        dateTimeRange.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());

        // Layout is applied first. Auto-binding runs only when the component names an entity to
        // bind, and it reaches doAutoBinding below.
        setLayoutProperties(controlContainer, layoutData);
        IComponent component = getComponent();
        IEntityElement entity = component.getEntityToAutoBind();
        if (entity != null) {
            ComponentAutoBinding.doAutoBinding(this, component, entity);
        }
    }

    @Override
    public void setObjectProperty(int attribute, String attributeValue) throws LibraryException {
        Attribute objectAttribute = Attribute.getType(attribute);
        if (!setControlProperty(objectAttribute, attributeValue)) {
            boolean isDone = true;
            DateTimeRange dateTimeRange = getControl();
            if (attributeValue != null) {
                switch (objectAttribute) {
                    // The generic Date attribute sets the range's begin. MinDate and MaxDate limit
                    // the begin, while the EndDate attributes set the end and its limits.
                    case Date:
                        // Every date attribute here goes through parseDate, whereas the picker
                        // mediator reads its Date attribute with parseDateTime.
                        Date date = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeBegin(date);
                        break;
                    case MinDate:
                        Date minDateValue = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeBeginMin(minDateValue);
                        break;
                    case MaxDate:
                        Date maxDateValue = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeBeginMax(maxDateValue);
                        break;
                    case EndDate:
                        Date endDateValue = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeEnd(endDateValue);
                        break;
                    case EndDateMin:
                        Date minEndDateValue = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeEndMin(minEndDateValue);
                        break;
                    case EndDateMax:
                        Date maxEndDateValue = DateFormatter.getInstance().parseDate(attributeValue);
                        dateTimeRange.setDateTimeEndMax(maxEndDateValue);
                        break;
                    case TimeDateFormat:
                        // The format is an integer code mapped by TimeDateFormat.getType.
                        // Non-numeric text makes Integer.parseInt throw NumberFormatException.
                        TimeDateFormat timeDateFormat = TimeDateFormat.getType(Integer.parseInt(attributeValue));
                        dateTimeRange.setFormat(timeDateFormat);
                        break;
                    case AutoAdjustment:
                        dateTimeRange.setDateTimeAutoAdjustment(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case LabelText:
                        dateTimeRange.setLabelText(attributeValue);
                        break;
                    case HideValidation:
                        dateTimeRange.setHideValidation(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case RangeVerification:
                        dateTimeRange.setRangeVerification(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case IsRequired:
                        dateTimeRange.setRequired(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case AllDay:
                        dateTimeRange.setAllDay(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case DateCanBeEmpty:
                        dateTimeRange.setDateCanBeEmpty(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    // AvailabilityBeginSate and AvailabilityEndSate switch whether the begin and
                    // the end input are enabled, each on its own.
                    case AvailabilityBeginSate:
                        dateTimeRange.setBeginDateEnabled(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case AvailabilityEndSate:
                        dateTimeRange.setEndDateEnabled(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    default:
                        isDone = false;
                        break;
                }
            }
            // Reached only for a non-null value whose attribute neither setControlProperty nor the
            // switch handled.
            if (!isDone) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * propertyName1 is bound to the control's Date (begin) property and propertyName2 to EndDate.
     * Either may be null and is then skipped, so a range can be bound at one end only.
     */
    @Override
    protected void doAutoBinding(IEntityElement entity, String propertyName1, String propertyName2) throws Exception {
        IBindingSupport bindingSupport = (IBindingSupport) _control;
        Binding binding;
        if (propertyName1 != null) {
            binding = new Binding(entity, _control, propertyName1, "Date");
            bindingSupport.addBinding(binding);
        }
        if (propertyName2 != null) {
            binding = new Binding(entity, _control, propertyName2, "EndDate");
            bindingSupport.addBinding(binding);
        }
    }

    private DateTimeRange getControl() {
        return (DateTimeRange) _control;
    }
}
