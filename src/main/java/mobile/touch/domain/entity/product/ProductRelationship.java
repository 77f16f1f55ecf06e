/*
 * Plain mutable value describing one product relationship: its id and type id, its name, separate
 * names for the client side and the supplier side, and a product count. It holds data only, with
 * no persistence, validation or lookups.
 */
package mobile.touch.domain.entity.product;

public class ProductRelationship
{
    private Integer _productRelationshipId;
    private Integer _productRelationshipTypeId;
    private String _productRelationshipName;
    private String _clientSideName;
    private String _supplierSideName;
    /**
     * Carried as given; nothing here computes or checks it, and it may be null.
     */
    private Integer _productCount;

    /**
     * Sets every field at once; the setters below allow changing each one later.
     */
    public ProductRelationship(Integer productRelationshipId, Integer productRelationshipTypeId,
            String productRelationshipName, String clientSideName, String supplierSideName, Integer productCount)
    {
        this._productRelationshipId = productRelationshipId;
        this._productRelationshipTypeId = productRelationshipTypeId;
        this._productRelationshipName = productRelationshipName;
        this._clientSideName = clientSideName;
        this._supplierSideName = supplierSideName;
        this._productCount = productCount;
    }

    public Integer getProductRelationshipId()
    {
        return this._productRelationshipId;
    }

    public void setProductRelationshipId(Integer productRelationshipId)
    {
        this._productRelationshipId = productRelationshipId;
    }

    public Integer getProductRelationshipTypeId()
    {
        return this._productRelationshipTypeId;
    }

    public void setProductRelationshipTypeId(Integer productRelationshipTypeId)
    {
        this._productRelationshipTypeId = productRelationshipTypeId;
    }

    public String getProductRelationshipName()
    {
        return this._productRelationshipName;
    }

    public void setProductRelationshipName(String productRelationshipName)
    {
        this._productRelationshipName = productRelationshipName;
    }

    public String getClientSideName()
    {
        return this._clientSideName;
    }

    public void setClientSideName(String clientSideName)
    {
        this._clientSideName = clientSideName;
    }

    public String getSupplierSideName()
    {
        return this._supplierSideName;
    }

    public void setSupplierSideName(String supplierSideName)
    {
        this._supplierSideName = supplierSideName;
    }

    public Integer getProductCount()
    {
        return this._productCount;
    }

    public void setProductCount(Integer productCount)
    {
        this._productCount = productCount;
    }
}
