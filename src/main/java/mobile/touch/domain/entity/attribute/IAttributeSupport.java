/*
 * Contract for objects that expose their attribute values, both as one map of all values and as
 * maps narrowed to a single value class such as binary, photo, HTML or choice values; every getter
 * may throw a checked Exception that callers must handle.
 */
package mobile.touch.domain.entity.attribute;

import java.util.Map;

public interface IAttributeSupport
{
    //region Public Methods
    Map<Integer, AttributeValue> getAllAttributes()
        throws Exception;
        
    Map<Integer, AttributeBinaryValue> getBinaryAttributes()
        throws Exception;
    
    Map<Integer, AttributeBinaryCollectionValue> getBinaryCollectionAttributes()
        throws Exception;
    
    Map<Integer, AttributeHTMLValue> getHTMLAttributes()
        throws Exception;
    
    Map<Integer, AttributeManyOfManyValue> getManyOfManyAttributes()
        throws Exception;
    
    Map<Integer, AttributeOneOfManyValue> getOneOfManyAttributes()
        throws Exception;
    
    Map<Integer, AttributePhotoValue> getPhotoAttributes()
            throws Exception;

    Map<Integer, AttributePhotoCollectionValue> getPhotoCollectionAttributes()
            throws Exception;
    
    Map<Integer, AttributeValue> getSimpleAttributes()
            throws Exception;
    //endregion
}
