/*
 * Orders product scope line elements by their scope type, comparing presentation mode value, then
 * priority, then type identifier, so sorting groups lines of one presentation mode together.
 */
package mobile.touch.domain.entity.productscope;

import java.util.Comparator;

public class ProductScopeLineElementComparator implements Comparator<ProductScopeLineElement>
{
  //#region Methods
  
  @Override
  public int compare(ProductScopeLineElement lhs, ProductScopeLineElement rhs)
  {
    ProductScopeType lType = lhs.getProductScopeType();
    ProductScopeType rType = rhs.getProductScopeType();
    
    Integer lPresentationModeId = lType.getProductScopePresentationMode().getValue();
    Integer rPresentationModeId = rType.getProductScopePresentationMode().getValue();
    
    Integer lPriority = lType.getPriority();
    Integer rPriority = rType.getPriority();
    
    Integer lTypeId = lType.getProductScopeTypeId();
    Integer rTypeId = rType.getProductScopeTypeId();
    
    int result = lPresentationModeId.compareTo(rPresentationModeId);
    
    if(result == 0)
    {
      // Priority decides only when presentation modes tie; with equal modes and priorities 1 and
      // 2, the result is negative and lhs sorts first.
      result = lPriority.compareTo(rPriority);

      if(result == 0)
      {
        result = lTypeId.compareTo(rTypeId);
      }
    }
    
    return result;
  }
  
  //#endregion
}
