/*
 * Maps integer codes to operand value types and back, using a lookup that the static block fills
 * once from every constant.
 */
package neon.core.expressions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExpressionOperandValueType
{
   Unknown(0),
   Text(1),
   Integer(2),
   Decimal(3),
   Boolean(4),
   OneOfMany(5),
   ManyOfMany(6),
   DateTime(7),
   Binary(8),
   BinaryCollection(9),
   Photo(10),
   PhotoCollection(11),
   ShortDate(12),
   Time(13),
   Drawing(14),
   DrawingCollection(15);

   private static final Map<Integer, ExpressionOperandValueType> _lookup = new HashMap<Integer, ExpressionOperandValueType>();

   private int _value;

   static
   {
      for (ExpressionOperandValueType attr : EnumSet.allOf(ExpressionOperandValueType.class))
         _lookup.put(attr.getValue(), attr);
   }

   ExpressionOperandValueType(int value)
   {
      _value = value;
   }

   /**
    * Codes with no constant fall back to Unknown instead of null, so getType(42) gives Unknown
    * while getType(7) gives DateTime.
    */
   public static ExpressionOperandValueType getType(int value)
   {
      ExpressionOperandValueType result = _lookup.get(value);
      if (result == null)
         result = Unknown;
      return result;
   }

   public int getValue()
   {
      return _value;
   }
}
