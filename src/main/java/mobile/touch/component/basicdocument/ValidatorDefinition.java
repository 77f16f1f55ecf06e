/*
 * Holds the settings of one validation rule: its type, filter, message and priority, and where and
 * how its result is used. A color-only form covers entries that carry no rule. Definitions sort by
 * compareTo and are equal when type, priority, filter name and message match. hashCode uses only
 * the first three, so a definition stays a usable hash key after setMessage. The constructors fix
 * type, filter and priority, while the flags and validation place can be changed later through the
 * setters.
 */
package mobile.touch.component.basicdocument;

import android.support.annotation.NonNull;

import zallatia.common.validation.Binding;
import zallatia.common.validation.ValidationType;

public class ValidatorDefinition implements Comparable<ValidatorDefinition>
{
    private ValidationType _type;
    private String _filterName;
    private String _message;
    private boolean _isFilterInclude;
    private Integer _priority;
    private Integer _color;
    /**
     * New definitions start non-global, with remove-when-correct and list filtering switched on;
     * only the setters change these.
     */
    private boolean _isGlobal = false;
    private boolean _removeWhenCorrect = true;
    private boolean _filterList = true;
    private ValidatorValidationPlace _validationPlace;
    private boolean _checkValidationPlace;

    public ValidatorDefinition(ValidationType type, boolean isFilterInclude, String filterName, String message, Integer priority)
    {
        _type = type;
        _isFilterInclude = isFilterInclude;
        _filterName = filterName;
        _message = message;
        _priority = priority;
        // Every definition starts at the lines step with place checking off, until
        // setValidationPlace and setCheckValidationPlace say otherwise.
        _validationPlace = ValidatorValidationPlace.LinesStep;
        _checkValidationPlace = false;
    }

    public ValidatorDefinition(Integer color)
    {
        // A color-only definition gets Unknown type, priority -1 and no filter name or message, so
        // compareTo sorts it after every definition of a known type.
        this(ValidationType.Unknown, false, null, null, -1);

        _color = color;
    }

    @Override
    public int compareTo(@NonNull ValidatorDefinition validatorDefinition)
    {
        // Within one type the operands are swapped so higher priorities come first: for priorities
        // 5 and 2 this computes Integer 2 compared to 5, which is -1, placing the priority-5
        // definition first.
        if(_type == validatorDefinition.getType())
        {
            return validatorDefinition.getPriority().compareTo(_priority);
        }
        else
        {
            // Across different types, Unknown always sorts last; other types are ordered by their
            // numeric value, ascending.
            if(validatorDefinition.getType() == ValidationType.Unknown)
            {
                return -1;
            }
            else if(_type == ValidationType.Unknown)
            {
                return 1;
            }
            else
            {
                return Integer.valueOf(_type.getValue()).compareTo(Integer.valueOf(validatorDefinition.getType().getValue()));
            }
        }
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = true;

        if(this == object)
        {
            result = true;
        }
        else if(object == null || getClass() != object.getClass())
        {
            result = false;
        }
        else
        {
            ValidatorDefinition elementDefinition = (ValidatorDefinition) object;

            // Types are enum constants, so == is enough; the other definition's priority is
            // dereferenced here, so it must not be null.
            result = (elementDefinition.getType()==_type && elementDefinition.getPriority().equals(_priority));

            if(result)
            {
                result = Binding.objectsEqual(elementDefinition.getFilterName(), _filterName)
                        && Binding.objectsEqual(elementDefinition.getMessage(), _message);
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Combines type, priority and filter name with the multiplier 31. Definitions that equals
        // treats as equal share all three, so their hash codes match.
        int result = _type != null ? _type.hashCode() : 0;
        result = 31 * result + (_priority != null ? _priority.hashCode() : 0);
        result = 31 * result + (_filterName != null ? _filterName.hashCode() : 0);
        // The message is left out: validators change it (setMessage) while the definition is a map key.
        return result;
    }

    public boolean getCheckValidationPlace()
    {
        return _checkValidationPlace;
    }

    public void setCheckValidationPlace(boolean checkValidationPlace)
    {
        _checkValidationPlace = checkValidationPlace;
    }

    public Integer getColor()
    {
        return _color;
    }

    public String getFilterName()
    {
        return _filterName;
    }

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String value)
    {
        _message=value;
    }
    public Integer getPriority()
    {
        return _priority;
    }

    public ValidationType getType()
    {
        return _type;
    }

    public ValidatorValidationPlace getValidationPlace()
    {
        return _validationPlace;
    }

    public void setValidationPlace(ValidatorValidationPlace value)
    {
        _validationPlace= value;
    }

    public boolean isFilterInclude()
    {
        return _isFilterInclude;
    }

    public boolean isFilterList()
    {
        return _filterList;
    }

    public void setFilterList(boolean filterList)
    {
        _filterList = filterList;
    }


    public boolean isGlobal()
    {
        return _isGlobal;
    }

    public void setGlobal(boolean isGlobal)
    {
        _isGlobal = isGlobal;
    }

    public boolean isRemoveWhenCorrect()
    {
        return _removeWhenCorrect;
    }

    public void setRemoveWhenCorrect(boolean removeWhenCorrect)
    {
        _removeWhenCorrect = removeWhenCorrect;
    }
}
