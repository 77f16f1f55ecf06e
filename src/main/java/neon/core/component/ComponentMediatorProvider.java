/*
 * Turns a component object type id and its property list into a new presentation mediator.
 * createObjectMediator first asks getPresentationType for the presentation type. That step can
 * turn a Button into an ImageAndTextButton after getButtonType scans the properties. A switch on
 * the type then builds the matching mediator, handing the shared control properties, or for
 * multi-row lists also the multimedia id provider, to the mediators whose constructors take them.
 * Any other type goes to the optional dedicated provider, and an exception is raised if no
 * mediator comes out of that path.
 */
package neon.core.component;

import zallatia.common.IControlProperties;
import zallatia.common.IMultimediaVisibilityContextElementIdProvider;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.ComponentObjectProperties;
import zallatia.common.component.ComponentObjectProperty;
import zallatia.common.component.ComponentPresentationType;
import zallatia.common.component.IComponentObjectMediatorProvider;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.util.Iterator;

import neon.core.component.componentmediator.ComponentActionTextBoxMediator;
import neon.core.component.componentmediator.ComponentAttributeListMediator;
import neon.core.component.componentmediator.ComponentBarcodeTextBoxMediator;
import neon.core.component.componentmediator.ComponentBottomButtonMediator;
import neon.core.component.componentmediator.ComponentButtonMediator;
import neon.core.component.componentmediator.ComponentCalendarViewMediator;
import neon.core.component.componentmediator.ComponentChartMediator;
import neon.core.component.componentmediator.ComponentCheckBoxMediator;
import neon.core.component.componentmediator.ComponentCheckableTextBoxMediator;
import neon.core.component.componentmediator.ComponentComboBoxMediator;
import neon.core.component.componentmediator.ComponentComboEditBoxMediator;
import neon.core.component.componentmediator.ComponentContainerBoxMediator;
import neon.core.component.componentmediator.ComponentContextMenuItemMediator;
import neon.core.component.componentmediator.ComponentContextMenuMediator;
import neon.core.component.componentmediator.ComponentControlMultiplicatorMediator;
import neon.core.component.componentmediator.ComponentDatePickerMediator;
import neon.core.component.componentmediator.ComponentDateTimePickerMediator;
import neon.core.component.componentmediator.ComponentDateTimeRangeMediator;
import neon.core.component.componentmediator.ComponentExpandablePanelMediator;
import neon.core.component.componentmediator.ComponentGalleryMediator;
import neon.core.component.componentmediator.ComponentGridViewMediator;
import neon.core.component.componentmediator.ComponentHorizontalSpacerMediator;
import neon.core.component.componentmediator.ComponentImageAndTextButtonMediator;
import neon.core.component.componentmediator.ComponentImageButtonMediator;
import neon.core.component.componentmediator.ComponentImageReviewMediator;
import neon.core.component.componentmediator.ComponentImageViewMediator;
import neon.core.component.componentmediator.ComponentKeyboardMediator;
import neon.core.component.componentmediator.ComponentLabelMediator;
import neon.core.component.componentmediator.ComponentListButtonRowMediator;
import neon.core.component.componentmediator.ComponentListViewMediator;
import neon.core.component.componentmediator.ComponentMapMediator;
import neon.core.component.componentmediator.ComponentMenuItemMediator;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;
import neon.core.component.componentmediator.ComponentMultiRowSimpleListMediator;
import neon.core.component.componentmediator.ComponentNumericTextBoxMediator;
import neon.core.component.componentmediator.ComponentPanelButtonMediator;
import neon.core.component.componentmediator.ComponentPanelMediator;
import neon.core.component.componentmediator.ComponentPhotoEditViewMediator;
import neon.core.component.componentmediator.ComponentPlannerViewMediator;
import neon.core.component.componentmediator.ComponentPortletMediator;
import neon.core.component.componentmediator.ComponentPrintViewMediator;
import neon.core.component.componentmediator.ComponentProgressBarMediator;
import neon.core.component.componentmediator.ComponentRadioButtonMediator;
import neon.core.component.componentmediator.ComponentScrollPanelMediator;
import neon.core.component.componentmediator.ComponentSectionMediator;
import neon.core.component.componentmediator.ComponentSegmentedControlMediator;
import neon.core.component.componentmediator.ComponentStepMediator;
import neon.core.component.componentmediator.ComponentTabMediator;
import neon.core.component.componentmediator.ComponentTabPageMediator;
import neon.core.component.componentmediator.ComponentTableViewMediator;
import neon.core.component.componentmediator.ComponentTextBoxMediator;
import neon.core.component.componentmediator.ComponentTileMediator;
import neon.core.component.componentmediator.ComponentTileScrollViewMediator;
import neon.core.component.componentmediator.ComponentTimeLengthPickerMediator;
import neon.core.component.componentmediator.ComponentTimePickerMediator;
import neon.core.component.componentmediator.ComponentTriStateButtonMediator;
import neon.core.component.componentmediator.ComponentValidationPanelMediator;
import neon.core.component.componentmediator.ComponentVerticalSpacerMediator;
import neon.core.component.componentmediator.ComponentWizardMediator;
import neon.core.component.componentmediator.ComponentWizardStepsIndicatorMediator;

/**
 * Package-private implementation of the mediator provider interface. Its three collaborators are
 * fixed at construction and are shared by every mediator it creates, so it keeps no per-call
 * state.
 */
class ComponentMediatorProvider implements IComponentObjectMediatorProvider
{
    /**
     * Fallback for presentation types the switch does not list; may be null, in which case such
     * types end in the exception thrown from the default branch.
     */
    private final IComponentObjectMediatorProvider _dedicatedComponentMediatorProvider;
    /**
     * Handed only to the MultiRowList mediator, together with the control properties.
     */
    private final IMultimediaVisibilityContextElementIdProvider _multimediaVisibilityContextElementIdProvider;
    /**
     * Passed to the mediators for ComboBox, ComboBoxMulti, MultiChoice, AutoCompleteTextView,
     * DatePicker, ListView, MultiRowList, Calendar, DateTimeRange, Map, DateTimePicker, TableView
     * and PlannerView; the other mediators are built without arguments.
     */
    private final IControlProperties _controlProperties;

    /**
     * Stores the references as given, with no null checks; only the dedicated provider is later
     * tested for null, so the other two are passed on to mediators unchecked.
     */
    ComponentMediatorProvider(IComponentObjectMediatorProvider dedicatedComponentMediatorProvider,
            IMultimediaVisibilityContextElementIdProvider multimediaVisibilityContextElementIdProvider, IControlProperties controlProperties)
    {
        _dedicatedComponentMediatorProvider = dedicatedComponentMediatorProvider;
        _multimediaVisibilityContextElementIdProvider = multimediaVisibilityContextElementIdProvider;
        _controlProperties = controlProperties;
    }

    /**
     * Resolves the presentation type from the id and properties, then builds a mediator for it.
     * Every listed case assigns a newly constructed mediator, and the default branch throws rather
     * than leave the result null, so a normal return is never null. Exceptions can come from the
     * dedicated provider, from the unknown-type check, or from number parsing while a Button's
     * properties are scanned.
     */
    @Override
    public ComponentObjectMediator createObjectMediator(int objectTypeId, ComponentObjectProperties parameters) throws Exception
    {
        // Starts as null so the default branch can tell whether the dedicated provider produced
        // anything.
        ComponentObjectMediator mediator = null;

        // The branch is chosen by this resolved type, not by objectTypeId directly; for example, a
        // Button id whose properties carry a non-empty text and an image lands in the
        // ImageAndTextButton case instead of Button.
        ComponentPresentationType type = getPresentationType(objectTypeId, parameters);
        switch (type)
        {
            case Button:
            {
                mediator = new ComponentButtonMediator();
                break;
            }
            case ImageAndTextButton:
            {
                mediator = new ComponentImageAndTextButtonMediator();
                break;
            }
            case CheckBox:
            {
                mediator = new ComponentCheckBoxMediator();
                break;
            }
            // ComboBox and ComboBoxMulti share one mediator class; MultiChoice further down builds
            // the same class too.
            case ComboBox:
            case ComboBoxMulti:
            {
                mediator = new ComponentComboBoxMediator(_controlProperties);
                break;
            }
            // Auto-complete text views are served by the combo edit box mediator, which also takes
            // the control properties.
            case AutoCompleteTextView:
            {
                mediator = new ComponentComboEditBoxMediator(_controlProperties);
                break;
            }
            case DatePicker:
            {
                mediator = new ComponentDatePickerMediator(_controlProperties);
                break;
            }
            case Label:
            {
                mediator = new ComponentLabelMediator();
                break;
            }
            case ListView:
            {
                mediator = new ComponentListViewMediator(_controlProperties);
                break;
            }
            case NumericTextBox:
            {
                mediator = new ComponentNumericTextBoxMediator();
                break;
            }
            case Panel:
            {
                mediator = new ComponentPanelMediator();
                break;
            }
            case ProgressBar:
            {
                mediator = new ComponentProgressBarMediator();
                break;
            }
            case RadioButton:
            {
                mediator = new ComponentRadioButtonMediator();
                break;
            }
            case Tab:
            {
                mediator = new ComponentTabMediator();
                break;
            }
            case TabPage:
            {
                mediator = new ComponentTabPageMediator();
                break;
            }
            case TextBox:
            {
                mediator = new ComponentTextBoxMediator();
                break;
            }
            case TimePicker:
            {
                mediator = new ComponentTimePickerMediator();
                break;
            }
            case ImageView:
            {
                mediator = new ComponentImageViewMediator();
                break;
            }
            case Gallery:
            {
                mediator = new ComponentGalleryMediator();
                break;
            }
            // ScrollView types are handled by the scroll panel mediator.
            case ScrollView:
            {
                mediator = new ComponentScrollPanelMediator();
                break;
            }
            // The only case that also receives the multimedia visibility context id provider.
            case MultiRowList:
            {
                mediator = new ComponentMultiRowListMediator(_multimediaVisibilityContextElementIdProvider, _controlProperties);
                break;
            }
            case MultiRowSimpleList:
            {
                mediator = new ComponentMultiRowSimpleListMediator();
                break;
            }
            case Portlet:
            {
                mediator = new ComponentPortletMediator();
                break;
            }
            case Tile:
            {
                mediator = new ComponentTileMediator();
                break;
            }
            case GridView:
            {
                mediator = new ComponentGridViewMediator();
                break;
            }
            case TileScrollView:
            {
                mediator = new ComponentTileScrollViewMediator();
                break;
            }
            case MenuItem:
            {
                mediator = new ComponentMenuItemMediator();
                break;
            }
            case ContainerBox:
            {
                mediator = new ComponentContainerBoxMediator();
                break;
            }
            case Wizard:
            {
                mediator = new ComponentWizardMediator();
                break;
            }
            case Step:
            {
                mediator = new ComponentStepMediator();
                break;
            }
            case Calendar:
            {
                mediator = new ComponentCalendarViewMediator(_controlProperties);
                break;
            }
            case DateTimeRange:
            {
                mediator = new ComponentDateTimeRangeMediator(_controlProperties);
                break;
            }
            case Keyboard:
            {
                mediator = new ComponentKeyboardMediator();
                break;
            }
            case ControlMultiplicator:
            {
                mediator = new ComponentControlMultiplicatorMediator();
                break;
            }
            case Section:
            {
                mediator = new ComponentSectionMediator();
                break;
            }
            case ListButtonRow:
            {
                mediator = new ComponentListButtonRowMediator();
                break;
            }
            case TriStateButton:
            {
                mediator = new ComponentTriStateButtonMediator();
                break;
            }
            case SegmentedControl:
            {
                mediator = new ComponentSegmentedControlMediator();
                break;
            }
            case VerticalSpacer:
            {
                mediator = new ComponentVerticalSpacerMediator();
                break;
            }
            case BottomButtons:
            {
                mediator = new ComponentBottomButtonMediator();
                break;
            }
            // Same mediator class as ComboBox and ComboBoxMulti, built with the control
            // properties.
            case MultiChoice:
            {
                mediator = new ComponentComboBoxMediator(_controlProperties);
                break;
            }
            case Map:
            {
                mediator = new ComponentMapMediator(_controlProperties);
                break;
            }
            case ImageReview:
            {
                mediator = new ComponentImageReviewMediator();
                break;
            }
            case PanelButton:
            {
                mediator = new ComponentPanelButtonMediator();
                break;
            }
            case HorizontalSpacer:
            {
                mediator = new ComponentHorizontalSpacerMediator();
                break;
            }
            case TimeLengthPicker:
            {
                mediator = new ComponentTimeLengthPickerMediator();
                break;
            }
            case DateTimePicker:
            {
                mediator = new ComponentDateTimePickerMediator(_controlProperties);
                break;
            }
            case ValidationPanel:
            {
                mediator = new ComponentValidationPanelMediator();
                break;
            }
            case ContextMenu:
            {
                mediator = new ComponentContextMenuMediator();
                break;
            }
            case ContextMenuItem:
            {
                mediator = new ComponentContextMenuItemMediator();
                break;
            }
            case PhotoEditView:
            {
                mediator = new ComponentPhotoEditViewMediator();
                break;
            }
            case ExpandablePanel:
            {
                mediator = new ComponentExpandablePanelMediator();
                break;
            }
            case AttributeList:
            {
                mediator = new ComponentAttributeListMediator();
                break;
            }
            case ImageButton:
            {
                mediator = new ComponentImageButtonMediator();
                break;
            }
            case BarcodeTextBox:
            {
                mediator = new ComponentBarcodeTextBoxMediator();
                break;
            }
            case CheckableTextBox:
            {
                mediator = new ComponentCheckableTextBoxMediator();
                break;
            }
            case TableView:
            {
                mediator = new ComponentTableViewMediator(_controlProperties);
                break;
            }
            case ActionTextBox:
            {
                mediator = new ComponentActionTextBoxMediator();
                break;
            }
            case PrintView:
            {
                mediator = new ComponentPrintViewMediator();
                break;
            }
            case PlannerView:
            {
                mediator = new ComponentPlannerViewMediator(_controlProperties);
                break;
            }
            case WizardStepsIndicator:
            {
                mediator = new ComponentWizardStepsIndicatorMediator();
                break;
            }
            case Chart:
            {
                mediator = new ComponentChartMediator();
                break;
            }
            // Reached for every presentation type without its own case above.
            default:
            {
                // The null check makes the dedicated provider optional; without one, every
                // unlisted type goes straight to the exception below.
                if (_dedicatedComponentMediatorProvider != null)
                {
                    // The dedicated provider gets the original objectTypeId and properties, not
                    // the resolved presentation type, so it does its own interpretation of the id.
                    mediator = _dedicatedComponentMediatorProvider.createObjectMediator(objectTypeId, parameters);
                }

                // Covers both a missing dedicated provider and one that returned null for this id.
                if (mediator == null)
                {
                    // The message comes from the Dictionary singleton by key, with the given
                    // fallback text, in the error context.
                    throw new Exception(Dictionary.getInstance().translate("c6fd8d6f-6891-4011-ba9c-1df63f8bb712",
                            "Nieznany typ prezentacji.", ContextType.Error));
                }

                break;
            }
        }

        // Holds a mediator from one of the cases or from the dedicated provider; the default
        // branch has already thrown if neither produced one.
        return mediator;
    }

    // A button with both a non-empty text and an image is presented as an image-and-text button.
    private ComponentPresentationType getButtonType(ComponentPresentationType original, ComponentObjectProperties parameters)
    {
        // Both start as null to mean not yet seen; the loop stops as soon as both have been set,
        // so the rest of the list is not scanned.
        String textValue = null;
        Integer imageId = null;
        // Walks the object's property list in its own order; parameters must not be null here.
        Iterator<ComponentObjectProperty> iterator = parameters.getListIterator();

        // Until both values are found, a later entry for the same attribute overwrites an earlier
        // one. For example, with properties TextValue "A", TextValue "", Image "5", text ends as
        // "", the image is then found, the loop stops and the result stays Button.
        while (iterator.hasNext() && (textValue == null || imageId == null))
        {
            ComponentObjectProperty item = iterator.next();
            // Attributes are compared as ints against the values of the Attribute constants, so
            // only the TextValue and Image entries matter and all others are skipped.
            int attribute = item.getAttribute();
            String attributeValue = item.getValue();

            if (attribute == Attribute.TextValue.getValue())
            {
                textValue = attributeValue;
            }
            else if (attribute == Attribute.Image.getValue())
            {
                // Integer.parseInt throws NumberFormatException for a non-numeric or null value,
                // and that exception propagates out of createObjectMediator. The parsed number is
                // used only to note that an image is present.
                imageId = Integer.parseInt(attributeValue);
            }
        }

        // Unless both conditions hold, the caller's type is returned unchanged.
        ComponentPresentationType result = original;
        // Text "OK" with image "12" gives ImageAndTextButton; text "" with image "12", or text
        // "OK" with no image entry, keeps Button.
        if (textValue != null && !textValue.isEmpty() && imageId != null)
        {
            result = ComponentPresentationType.ImageAndTextButton;
        }

        return result;
    }

    /**
     * Maps the numeric id to a presentation type through ComponentPresentationType.getType, then
     * refines only buttons using their properties. Every other type is returned as mapped, without
     * its property list being read.
     */
    private ComponentPresentationType getPresentationType(int objectTypeId, ComponentObjectProperties parameters)
    {
        ComponentPresentationType result = ComponentPresentationType.getType(objectTypeId);

        // Button is the only case here, so other types skip the property scan entirely; a type
        // that needs refinement from its properties would need a case added in this switch.
        switch (result)
        {
            case Button:
            {
                // Passes the already mapped type in, so getButtonType can hand it back unchanged
                // when the button lacks either text or an image.
                result = getButtonType(result, parameters);
                break;
            }
        }

        // Returns the type that drives the mediator switch in createObjectMediator.
        return result;
    }
}
