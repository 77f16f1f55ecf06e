/*
 * Holds one component line of a product: the component's product id, its name, unit name and
 * quantity, as a plain mutable value with no persistence or validation.
 */
package mobile.touch.domain.entity.product;

import java.math.BigDecimal;

public class ProductComponent
{
    /**
     * Exact decimal quantity; the constructor and setter accept any value, including null.
     */
    private BigDecimal _quantity;
    private Integer _productId;
    private String _name;
    private String _unitName;

    public ProductComponent(Integer productId, String name, String unitName, BigDecimal quantity)
    {
        this._productId = productId;
        this._name = name;
        this._unitName = unitName;
        this._quantity = quantity;
    }

    public BigDecimal getQuantity()
    {
        return _quantity;
    }

    public void setQuantity(BigDecimal quantity)
    {
        this._quantity = quantity;
    }

    public Integer getProductId()
    {
        return _productId;
    }

    public void setProductId(Integer productId)
    {
        this._productId = productId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }

    public String getUnitName()
    {
        return this._unitName;
    }

    public void setUnitName(String unitName)
    {
        this._unitName = unitName;
    }
}
