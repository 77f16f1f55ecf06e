/*
 * Validates one document line in two stages: first every attribute value on the line, then
 * quantity and price fields through field formulas. It holds the line and, optionally, the data
 * row it was built from. It identifies itself by a product id, taken from the row's RowId or, when
 * there is no row, from the line. Two validators are equal when their product ids match, whatever
 * their lines or rows. Validation stops at the first failing check and returns false. Which price
 * fields are checked depends on whether the line is a PriceReductionDocumentLine or a
 * BasicDocumentLine.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.data.DataRow;

import java.util.Map;

import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;

/**
 * Walidator atrybutów oraz podstawowych pól (ilości i cen) linii dokumentu. 
 */
public class AttributeValueValidator
    implements IValidator
{
    /** Mapowanie dla pola RowId. */
    public static final String RowIdMapping = "RowId";
    /** Moapowanie dla pola PseudoQuantity. */
    public static final String PseudoQuantityMapping = "PseudoQuantity";
    /** Mapowanie dla pola Quantity. */
    public static final String QuantityMapping = "Quantity";
    /** Mapowanie dla pola NetPrice. */
    public static final String NetPriceMapping = "NetPrice";
    /** Mapowanie dla pola GrossPrice. */
    public static final String GrossPriceMapping = "GrossPrice";
    /** Mapowanie dla pola NetPriceAfterDiscount. */
    public static final String NetPriceAfterDiscountMapping = "NetPriceAfterDiscount";
    /** Mapowanie dla pola GrossPriceAfterDiscount. */
    public static final String GrossPriceAfterDiscountMapping = "GrossPriceAfterDiscount";
    /** Mapowanie dla pola StartNetPrice. */
    public static final String StartNetPriceMapping = "StartNetPrice";
    /** Mapowanie dla pola EndNetPrice. */
    public static final String EndNetPriceMapping = "EndNetPrice";
    /** Mapowanie dla pola StartGrossPrice. */
    public static final String StartGrossPriceMapping = "StartGrossPrice";
    /** Mapowanie dla pola EndGrossPrice. */
    public static final String EndGrossPriceMapping = "EndGrossPrice";
    /** Mapowanie dla pola StartPrice. */
    public static final String StartPriceMapping = "StartPrice";
    /** Mapowanie dla pola EndPrice. */
    public static final String EndPriceMapping = "EndPrice";

    /** Linia dokumentu. */
    private DocumentLine _line;
    /** Identyfikator produktu. */
    private String _productId;
    /** Wiersz. */
    private DataRow _dataRow;

    /**
     * Konstruktor.
     * @param line Linia dokumentu.
     * @param dataRow Wiersz.
     */
    public AttributeValueValidator(DocumentLine line, DataRow dataRow)
    {
        // The line is required for validation; the row may be null.
        _line = line;
        _dataRow = dataRow;

        try
        {
            // The row's RowId takes precedence over the line's product id. For example, a row with
            // RowId "15" gives "15" whatever the line holds.
            if (_dataRow != null)
            {
                _productId = _dataRow.getValueAsString(RowIdMapping);
            }
            else
            {
                // Without a row, the id comes from the line, so line must not be null in that
                // case.
                _productId = String.valueOf(line.getProductId());
            }
        }
        catch (NumberFormatException exception)
        {
            // A NumberFormatException is passed to ExceptionHandler and not rethrown, so the
            // constructor completes with _productId left unset.
            ExceptionHandler.handleException(exception);
        }
    }

    /**
     * Equality uses only the product id, compared through Binding.objectsEqual. Two validators for
     * different lines of the same product are therefore equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof AttributeValueValidator)
        {
            AttributeValueValidator av = (AttributeValueValidator) obj;
            if (Binding.objectsEqual(av.getProductId(), _productId))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Identyfikator produktu.
     * @return Identyfikator produktu.
     */
    public String getProductId()
    {
        return _productId;
    }

    @Override
    public Object getValidateObject()
    {
        return _line;
    }

    @Override
    public DataRow getDataRow()
    {
        return _dataRow;
    }

    /**
     * Attributes are checked first. Entity fields are validated only when every attribute passes,
     * so the first failure decides the result.
     */
    @Override
    public boolean validate()
        throws Exception
    {
        boolean result = true;

        // Atrybuty.
        Map<Integer, AttributeValue> attributeValues = _line.getAllAttributes();

        // Each attribute's Value property is validated. A null validation counts as passing, the
        // loop breaks at the first incorrect one, and an empty attribute map leaves result true.
        for (Map.Entry<Integer, AttributeValue> attributeValue : attributeValues.entrySet())
        {
            PropertyValidation validation = attributeValue.getValue().validate("Value");
            if (validation != null && !validation.isCorrect())
            {
                result = false;
                break;
            }
        }

        // Pola encji.
        if (result == true)
        {
            result = validateEntityElement();
        }

        return result;
    }

    /**
     * Walidacja pól encji.
     * Nadpisując tą metodę można dodać swoją specyfikę walidacji.
     * @return true - wartość poprawna, false- wartość niepoprawna.
     */
    protected boolean validateEntityElement()
        throws Exception
    {
        // Each check runs only while result is still true, so no further field is validated once
        // one fails. A null PropertyValidation is treated as correct.
        boolean result = true;

        // PseudoQuantity and then Quantity are checked for every line type, before any price
        // field.
        PropertyValidation propertyValidation =
            EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, PseudoQuantityMapping);

        if (propertyValidation != null && !propertyValidation.isCorrect())
        {
            result = false;
        }

        if (result == true)
        {
            propertyValidation =
                EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, QuantityMapping);

            if (propertyValidation != null && !propertyValidation.isCorrect())
            {
                result = false;
            }
        }

        if (result == true)
        {
            // Price reduction lines are tested before the basic line branch. A line that is an
            // instance of both types therefore gets the start and end price checks, not the net
            // and gross ones.
            if (_line instanceof PriceReductionDocumentLine)
            {
                // Check order is start net, end net, start gross, end gross, then start and end
                // price.
                propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, StartNetPriceMapping);

                if (propertyValidation != null && !propertyValidation.isCorrect())
                {
                    result = false;
                }

                if (result == true)
                {
                    propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, EndNetPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation =
                        EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, StartGrossPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, EndGrossPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, StartPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, EndPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }
            }
            else if (_line instanceof BasicDocumentLine)
            {
                // These lines check net, gross, net after discount and gross after discount, in
                // that order. A line of neither type passes once the quantity checks pass.
                propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, NetPriceMapping);
                if (propertyValidation != null && !propertyValidation.isCorrect())
                {
                    result = false;
                }

                if (result == true)
                {
                    propertyValidation =
                        EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, GrossPriceMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation =
                        EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, NetPriceAfterDiscountMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }

                if (result == true)
                {
                    propertyValidation = EntityValidationHelper.validateEntityPropertyWithFieldFormulas(_line, GrossPriceAfterDiscountMapping);

                    if (propertyValidation != null && !propertyValidation.isCorrect())
                    {
                        result = false;
                    }
                }
            }
        }

        return result;
    }
}
