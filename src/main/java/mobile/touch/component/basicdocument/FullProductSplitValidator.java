/*
 * Checks on one split-table row that the settled quantity of a product equals the quantity still
 * to settle. The column positions are taken from the DocumentSplitTableExtension once, at
 * construction. validate reads both values from the row each time it runs.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.validation.Binding;
import zallatia.data.DataRow;

import java.math.BigDecimal;

import mobile.touch.component.extension.DocumentSplitTableExtension;

public class FullProductSplitValidator implements IValidator
{
    private final DataRow _dataRow;
    private final int ProductSettledColumnIndex;
    private final int ProductToSettleColumnIndex;

    public FullProductSplitValidator(DataRow dataRow, DocumentSplitTableExtension extension)
    {
        _dataRow = dataRow;
        // The indexes are fixed here; later changes to the extension's column layout are not
        // picked up.
        ProductSettledColumnIndex = extension.getProductSettledColumnIndex();
        ProductToSettleColumnIndex = extension.getProductToSettleColumnIndex();
    }

    @Override
    public boolean validate() throws Exception
    {
        BigDecimal productSettled = _dataRow.getValueAsReal(ProductSettledColumnIndex);
        BigDecimal productToSettleColumnIndex = _dataRow.getValueAsReal(ProductToSettleColumnIndex);

        boolean result = false;

        if(productSettled != null && productToSettleColumnIndex != null)
        {
            // compareTo ignores scale, so 2.0 and 2.00 count as equal; if either value is null the
            // row fails.
            if (productSettled.compareTo(productToSettleColumnIndex) == 0)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o instanceof FullProductSplitValidator)
        {
            FullProductSplitValidator validator = (FullProductSplitValidator) o;
            // Two validators are equal when their rows have the same item id.
            result = Binding.objectsEqual(_dataRow.getItemId(), validator._dataRow.getItemId());
        }

        return result;
    }

    @Override
    public DataRow getDataRow()
    {
        return _dataRow;
    }

    @Override
    public Object getValidateObject()
    {
        // Returns no domain object, so DocumentValidationManager's availability-check test treats
        // this validator as an ordinary line.
        return null;
    }
}
