/*
 * Represents a product batch as an entity element whose batch id, number, comment, production and
 * use-by dates and product type id are stored and read through plain accessors. The static find
 * looks a batch up through EntityElementFinder by an identity keyed "BatchId", using the same
 * entity descriptor that the constructor passes to the base class.
 */
package mobile.touch.domain.entity.product;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Batch extends TouchEntityElement
{
    private static final Entity _entity = EntityType.Batch.getEntity();
    
    private Integer _batchId;
    private String _batchNumber;
    private String _comment;
    /**
     * Both dates use the library's own Date type, not java.util.Date.
     */
    private Date _dateProduced;
    private Integer _productTypeId;
    private Date _useBy;

    public Batch()
    {
        super(Batch._entity);
    }
    
    public static Batch find(int batchId) throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("BatchId", batchId);
        // A null from the finder passes through the cast unchanged, so callers must handle a
        // missing batch.
        return (Batch)EntityElementFinder.find(entityIdentity, Batch._entity);
    }

    public Integer getBatchId()
    {
        return _batchId;
    }

    public void setBatchId(Integer batchId)
    {
        _batchId = batchId;
    }

    public String getBatchNumber()
    {
        return _batchNumber;
    }

    public void setBatchNumber(String batchNumber)
    {
        _batchNumber = batchNumber;
    }

    public String getComment()
    {
        return _comment;
    }

    public void setComment(String comment)
    {
        _comment = comment;
    }

    public Date getDateProduced()
    {
        return _dateProduced;
    }

    public void setDateProduced(Date dateProduced)
    {
        _dateProduced = dateProduced;
    }

    public Integer getProductTypeId()
    {
        return _productTypeId;
    }

    public void setProductTypeId(Integer productTypeId)
    {
        _productTypeId = productTypeId;
    }

    public Date getUseBy()
    {
        return _useBy;
    }

    public void setUseBy(Date useBy)
    {
        _useBy = useBy;
    }
}
