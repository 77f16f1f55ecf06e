/*
 * Checks that one basic document line stays within its allowed discount percentage; validators are
 * compared by product id.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.validation.Binding;
import zallatia.data.DataRow;

import mobile.touch.domain.entity.document.BasicDocumentLine;

public class MaxDiscountExceededValidator implements IValidator
{
    private final BasicDocumentLine _documentLine;
    private final DataRow _dataRow;

    public MaxDiscountExceededValidator(BasicDocumentLine documentLine, DataRow dataRow)
    {
        _documentLine = documentLine;
        _dataRow = dataRow;
    }

    @Override
    public boolean validate() throws Exception
    {
        // A line for which isLineUndeleted(true) returns false passes without the discount check.
        return !_documentLine.isLineUndeleted(true) || _documentLine.isDiscountPercentValid();
    }

    @Override
    public DataRow getDataRow()
    {
        return _dataRow;
    }

    @Override
    public Object getValidateObject()
    {
        return _documentLine;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o instanceof MaxDiscountExceededValidator)
        {
            MaxDiscountExceededValidator item = (MaxDiscountExceededValidator)o;
            Integer id1 = item._documentLine.getProductId();
            Integer id2 = _documentLine.getProductId();
            // Product ids are compared through Binding.objectsEqual, so two validators for the
            // same product count as one entry in a validator list.
            result = Binding.objectsEqual(id1, id2);
        }

        return result;
    }
}
