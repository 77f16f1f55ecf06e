/*
 * Connects the attribute filter list bag control to the component framework. It routes actions,
 * applies attribute settings given as strings and reads the current selections back as entity
 * data. setObject stores the control in the inherited _control field and getControl casts it back,
 * so the control must be set before actions, properties or data are requested. getComponentData
 * walks the control's per-attribute filter controls and turns each supported control's selection
 * into a list of integer identifiers. It stores the resulting map under the SelectedValue field of
 * the filter attribute list properties entity.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.CSVUtil;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.AttributeFilterListBag;
import mobile.touch.controls.TouchManyOfMany;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;

/**
 * Komponent Worek Atrybutow.
 */
public class ComponentAttributeFilterListBagMediator extends NeoNComponentObjectMediator
{
    /**
     * Separator do rozdzielania elementow w identyfikatorach atrybutow.
     */
    private static final String IdentifierElementSeparator = ";";

    //###################################################################################################################
    //  METODY OBSŁUGUJACE AKCJE
    //###################################################################################################################
    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        // The base class gets the first chance at shared actions; this switch runs only when
        // doCommonAction returns false.
        if (this.doCommonAction(action, data) == false)
        {
            AttributeFilterListBag control = this.getControl();

            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Initialize:
                    control.initialize();

                    break;
                // Wywolanie akcji przeliczania kontrolki.
                case ActionTypeSetAlgorithmDefaultValue:
                    this.calculateDefaultValue();
                    break;
                default:
                    // Any action type other than Initialize and ActionTypeSetAlgorithmDefaultValue
                    // ends here with a translated error.
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    //###################################################################################################################

    @Override
    public EntityData getComponentData() throws LibraryException
    {
        AttributeFilterListBag control = this.getControl();

        // - pobranie z kontrolki aktualnie wybranych wartości
        Map<Integer, IControl> filterControls = control.getControls();

        // Keys are the attribute identifiers from the control's map. An attribute is absent from
        // the result when its control is null or its control yields a null list.
        Map<Integer, List<Integer>> value = collectComponentData(filterControls);

        EntityData result = new EntityData();

        Entity propertiesEntity = EntityType.FilterAttributeListProperties.getEntity();
        EntityField selectedValueField = new EntityField(propertiesEntity, "SelectedValue");

        // The whole map is stored as one field value, so readers get attribute identifier mapped
        // to selected entry identifiers.
        result.setValue(selectedValueField, value);

        return result;
    }

    //###################################################################################################################
    // METODY REALIZUJĄCE KOMUNIKACJĘ Z KOMPONENTEM (KONTROLKA)
    //###################################################################################################################
    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        // The cast throws ClassCastException for any object that is not an AttributeFilterListBag,
        // so nothing is stored in that case.
        _control = (AttributeFilterListBag)value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // Component initialization runs before the layout from the container and layout data is
        // applied.
        this.initialize();
        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        // Generic control properties are tried first; only attributes the base class leaves
        // unhandled reach the switch below.
        if (this.setControlProperty(attribute, value) == false)
        {
            boolean handled = true;
            AttributeFilterListBag control = this.getControl();

            // A null value skips the switch and leaves handled true, so a null for any attribute
            // is accepted silently with no change and no exception.
            if (value != null)
            {
                switch (attribute)
                {
                    case AttributesIdentifiersList:
                        // The value is parsed with the semicolon separator into integer
                        // identifiers that are handed to the control as a list.
                        List<Integer> idsList = CSVUtil.stringToArrayList(value, IdentifierElementSeparator);
                        control.setAttributesIdentifiersList(idsList);
                        break;
                    case AttributeAssignmentEntityId:
                        // Integer.valueOf throws NumberFormatException on non-numeric text, and
                        // that exception propagates out of this method.
                        Integer assignmentEntityId = Integer.valueOf(value);
                        control.setAttributeAssignmentEntityId(assignmentEntityId);
                        break;
                    case AttributeAssignmentEntityElementId:
                        Integer assignmentEntityElementId = Integer.valueOf(value);
                        control.setAttributeAssignmentEntityElementId(assignmentEntityElementId);
                        break;
                    default:
                        handled = false;
                        break;
                }
            }

            // This is reached only for a non-null value whose attribute matches none of the three
            // cases above.
            if (handled == false)
                throw new LibraryException(Dictionary.getInstance().translate("d7e8ee9e-fbe8-4e6a-8bf4-449d421f123f", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }


    //###################################################################################################################
    // METODY POMOCNICZE
    //###################################################################################################################
    private Map<Integer, List<Integer>> collectComponentData(Map<Integer, IControl> filterControls)
    {
        // A new map is built on each call, so each result is independent of earlier calls.
        Map<Integer, List<Integer>> result = new HashMap<>();

        // - iteracja po wszystkich kontrolkach a na podstawie klasy kontrolki sa one traktowane w odpowiedni sposób
        Iterator<Map.Entry<Integer, IControl>> iterator = filterControls.entrySet().iterator();

        while (iterator.hasNext() == true)
        {
            Map.Entry<Integer, IControl> entry = iterator.next();

            Integer attributeId = entry.getKey();
            IControl control = entry.getValue();

            if (control != null)
            {
                List<Integer> attributeEntryIds = getAttributeEntryidsFromControl(control);

                if (attributeEntryIds != null)
                {
                    result.put(attributeId, attributeEntryIds);
                }
            }
        }

        return result;
    }

    private List<Integer> getAttributeEntryidsFromControl(IControl control)
    {
        List<Integer> result = null;

        // Only TouchManyOfMany and ComboBox are recognised. Any other control type returns null,
        // which drops its attribute from the collected data.
        if (control instanceof TouchManyOfMany == true)
        {
            // - kontrolka typu TouchManyOfMany (ManyOfMany)
            TouchManyOfMany manyOfMany = (TouchManyOfMany) control;
            List<Integer> values = manyOfMany.getValueList();

            if (values != null)
            {
                // The values are copied into a new list, so the result is not the list object the
                // control returned. A non-null empty list is kept as an empty entry.
                result = new ArrayList<>();
                result.addAll(values);
            }
        }
        else if (control instanceof ComboBox == true)
        {
            ComboBox combo = (ComboBox) control;
            ComboBoxManager manager = combo.getManager();

            // The combo's manager decides whether the selection is read as a list or as a single
            // object.
            if (manager.isMultiChoice() == true)
            {
                // - ValueList on input
                List<Object> values = combo.getSelectedObjectList();

                // A null or empty selection returns null. A selection holding only non-Integer
                // objects returns an empty list, because those objects are skipped.
                if (values != null && values.isEmpty() == false)
                {
                    result = new ArrayList<>(values.size());

                    for (Object value : values)
                    {
                        if (value instanceof Integer == true)
                            result.add((Integer)value);
                    }
                }
            }
            else
            {
                // - Jedna wartosc
                Integer value = (Integer) combo.getSelectedObject();

                if (value != null)
                {
                    result = new ArrayList<>(1);
                    result.add(value);
                }
            }
        }

        return result;
    }

    /**
     * Pobieranie kontrolki {@link AttributeFilterListBag}.
     */
    private AttributeFilterListBag getControl()
    {
        // This returns whatever setObject stored, or null if it has not been called.
        return (AttributeFilterListBag)_control;
    }
}
