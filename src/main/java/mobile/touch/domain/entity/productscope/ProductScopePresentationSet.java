/*
 * Holds the display settings of a product scope presentation: a name, a colour, a binary data id
 * and a presentation mode kept both as an id and as the enum resolved from that id. It also
 * derives a slightly darker background colour for slave rows from the main colour, and caches it
 * until the colour changes.
 */
package mobile.touch.domain.entity.productscope;

import android.graphics.Color;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ProductScopePresentationSet
    extends TouchEntityElement
{
  /**
   * Position of the value (brightness) component in the hue, saturation, value array filled by
   * Color.colorToHSV.
   */
  private static final int HsvArrayValueIndex = 2;
  /**
   * Fraction of the current brightness removed for slave rows.
   */
  private static final float HsvDecreaseValueStep = 0.05f;

  private static final Entity _entity = EntityType.ProductScopePresentationSet.getEntity();

  private Integer _backColorForSlaveRow;
  private Integer _binaryDataId;
  private Integer _color;
  private String _name;
  private ProductScopePresentationMode _productScopePresentationMode;
  private Integer _productScopePresentationModeId;
  private Integer _productScopePresentationSetId;

  public ProductScopePresentationSet()
  {
    super(_entity);
  }

  public static ProductScopePresentationSet find(int id)
      throws Exception
  {
    EntityIdentity entityIdentity = new EntityIdentity("ProductScopePresentationSetId", id);

    return (ProductScopePresentationSet) EntityElementFinder.find(entityIdentity, _entity);
  }

  /**
   * Hue and saturation are kept and only brightness is cut by five percent. For example, a value
   * of 0.80 becomes 0.80 - 0.04 = 0.76. A null base colour gives null.
   */
  public static Integer getSlaveBackColor(Integer baseColor)
  {
    Integer result = null;

    if (baseColor != null)
    {
      float[] hsvModel = new float[3];

      Color.colorToHSV(baseColor, hsvModel);

      float colorValue = hsvModel[HsvArrayValueIndex];

      colorValue -= (HsvDecreaseValueStep * colorValue);

      hsvModel[HsvArrayValueIndex] = colorValue;

      // The one-argument HSVToColor returns a fully opaque colour, so any alpha in the base colour
      // is not carried over.
      result = Color.HSVToColor(hsvModel);
    }

    return result;
  }

  public Integer getBackColorForSlaveRow()
  {
    // The result is computed on first read and cached. While the colour is null the result stays
    // null and is computed again on each call.
    if (_backColorForSlaveRow == null)
    {
      _backColorForSlaveRow = getSlaveBackColor(_color);
    }

    return _backColorForSlaveRow;
  }

  public Integer getBinaryDataId()
  {
    return _binaryDataId;
  }

  public void setBinaryDataId(Integer binaryDataId)
  {
    this._binaryDataId = binaryDataId;
  }

  public Integer getColor()
  {
    return _color;
  }

  public void setColor(Integer color)
  {
    this._color = color;
    // Clearing the cache makes the next getBackColorForSlaveRow compute the slave colour from the
    // new colour.
    this._backColorForSlaveRow = null;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    this._name = name;
  }

  public ProductScopePresentationMode getProductScopePresentationMode()
  {
    return _productScopePresentationMode;
  }

  public Integer getProductScopePresentationModeId()
  {
    return _productScopePresentationModeId;
  }

  public void setProductScopePresentationModeId(Integer productScopePresentationModeId)
  {
    _productScopePresentationModeId = productScopePresentationModeId;

    // The enum is resolved by its numeric value: 3 gives MentionTheBackgroundColor, and an id that
    // matches no constant gives null.
    _productScopePresentationMode = productScopePresentationModeId != null
        ? ProductScopePresentationMode.getType(productScopePresentationModeId)
        : null;
  }

  public Integer getProductScopePresentationSetId()
  {
    return _productScopePresentationSetId;
  }

  public void setProductScopePresentationSetId(Integer productScopePresentationSetId)
  {
    _productScopePresentationSetId = productScopePresentationSetId;
  }
}
