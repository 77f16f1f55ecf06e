/*
 * Turns an operator and its evaluated operands into a SQL text fragment instead of computing a
 * value. evaluate picks a builder by the type's operand count. Each builder takes an operand's SQL
 * variable when it has one and its plain value otherwise. The optional formula-to-SQL map from the
 * constructor is used only by Like, to replace the pattern operand's text before escaping. Types a
 * builder has no case for give an empty fragment, except three-operand types, which throw.
 */
package neon.core.expressions;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.Map;

public class ExpressionSqlOperator extends BaseExpressionOperator
{
   private Map<String, String> _formulaToSqlMap;

   public ExpressionSqlOperator(ExpressionOperatorType operator, Object context)
   {
      super(operator);
      // Any Map is accepted and the cast is unchecked, so keys and values are only assumed to be
      // strings; a context that is not a Map leaves the field null.
      if (context instanceof Map)
         _formulaToSqlMap = (Map<String, String>) context;
   }

   @Override
   public ExpressionOperand evaluate() throws Exception
   {
      // The fragment is returned as the operand's value, the same field the builders below fall
      // back to when an operand has no SQL variable.
      ExpressionOperand result = new ExpressionOperand();
      result.setValue(evaluateSqlOperator());
      return result;
   }

   public Map<String, String> getContext()
   {
      return _formulaToSqlMap;
   }

   /**
    * Only IsNull writes text, giving " (col is null) " for an operand col; other one-operand types
    * such as Not or Sum return an empty string.
    */
   protected Object evaluateOneOperandExpression(ExpressionOperatorType operatorType) throws Exception
   {
      ExpressionOperand operand1 = getOperandValue(0);
      Object o = operand1.getSqlVariable() != null ? operand1.getSqlVariable() : operand1.getValue();
      StringBuilder result = new StringBuilder();
      switch (operatorType)
      {
         case IsNull:
            result.append(" (");
            result.append(o);
            result.append(" is null) ");
            break;
      }
      return result.toString();
   }

   /**
    * If is the only case, rendered as a SQL CASE expression: for condition c and branches a and b
    * the fragment is " case when c then  a else b end ". Other three-operand types such as Date or
    * SurveyValue reach the default and throw.
    */
   protected Object evaluateThreeOperandExpression(ExpressionOperatorType operatorType) throws Exception
   {
      ExpressionOperand operand1 = getOperandValue(0);
      ExpressionOperand operand2 = getOperandValue(1);
      ExpressionOperand operand3 = getOperandValue(2);
      StringBuilder result = new StringBuilder();
      Object o = operand1.getSqlVariable() != null ? operand1.getSqlVariable() : operand1.getValue();
      Object o1 = operand2.getSqlVariable() != null ? operand2.getSqlVariable() : operand2.getValue();
      Object o2 = operand3.getSqlVariable() != null ? operand3.getSqlVariable() : operand3.getValue();

      switch (operatorType)
      {
         case If:
            result.append(" case when ");
            result.append(o);
            result.append(" then  ");
            result.append(o1);
            result.append(" else ");
            result.append(o2);
            result.append(" end ");
            break;
         default:
            String message = Dictionary.getInstance().translate("331f8b13-dfed-4670-8680-89ddef952d91", "Nieprawidłowy operator warunkowy.", ContextType.UserMessage);
            throw new LibraryException(message);
      }
      return result.toString();
   }

   /**
    * Two-operand types without a case, such as In, Xor, Modulo or Round, return an empty string.
    */
   protected Object evaluateTwoOperandExpression(ExpressionOperatorType operatorType) throws Exception
   {
      ExpressionOperand operand1 = getOperandValue(0);
      ExpressionOperand operand2 = getOperandValue(1);
      Object sqlVariable, sqlVariable1;
      if (operand1.getSqlVariable() != null)
         sqlVariable = operand1.getSqlVariable();
      else
         sqlVariable = operand1.getValue();
      if (operand2.getSqlVariable() != null)
         sqlVariable1 = operand2.getSqlVariable();
      else
         sqlVariable1 = operand2.getValue();
      StringBuilder result = new StringBuilder();
      switch (operatorType)
      {
         case Add:
         case And:
         case Divide:
         case Multiply:
         case Or:
         case Subtract:
         case GreaterThan:
         case GreaterThanOrEqualTo:
         case LessThan:
         case LessThanOrEqualTo:
         case EqualTo:
         case NotEqualTo:
            // COLLATE NOCASE follows the second operand so that SQLite text comparisons ignore
            // case. For example, a EqualTo b gives " (a = b COLLATE NOCASE)".
            result.append(" (");
            result.append(sqlVariable);
            result.append(" ");
            result.append(operatorType.getValue());
            result.append(" ");
            result.append(sqlVariable1);
            result.append(" COLLATE NOCASE)");
            break;
         case Like:
            result.append(" (");
            result.append(sqlVariable);
            result.append(" ");
            result.append(operatorType.getValue());
            result.append(" '%' || ");
            // A null pattern operand becomes the text "null" through string concatenation, and the
            // map lookup uses that text.
            String value = "" + sqlVariable1;
            // The map is keyed by the operand's text; a hit replaces that text with the mapped SQL
            // before quoting is checked, so a mapped value goes through the same escaping as a
            // literal.
            String replacedValue = _formulaToSqlMap.get(value);
            if (replacedValue != null)
               value = replacedValue;
            boolean addApostrophe = false;
            // Only a quoted literal is escaped: its outer quotes are stripped before escaping and
            // restored afterwards, so only the inner characters are escaped. For example, 'a%b'
            // becomes 'a\%b'.
            if (value.startsWith("'") && value.endsWith("'"))
            {
               value = value.substring(0, value.length() - 1).replaceFirst("'", "");
               addApostrophe = true;
            }
            // Prefixing % and _ with a backslash makes them match literally under the escape
            // clause appended below. Apostrophes are left as they are: the quoted values come
            // already doubled (O'Brien is 'O''Brien').
            if (addApostrophe)
               value = "'" + value.replace("%", "\\%").replace("_", "\\_") + "'";
            // Unquoted values, such as column names, are appended unchanged. For x LIKE 'a_b' the
            // fragment is " (x LIKE '%' || 'a\_b' || '%' escape '\' ) ", which matches the text
            // anywhere in x.
            result.append(value);
            result.append(" || '%' escape '\\' ");
            result.append(") ");
            break;
         case IfNull:
            // Gives " (ifnull(a, b)) " for operands a and b, with no collation added.
            result.append(" (ifnull(");
            result.append(sqlVariable);
            result.append(", ");
            result.append(sqlVariable1);
            result.append(")) ");
            break;
      }
      return result.toString();
   }

   private Object evaluateSqlOperator() throws Exception
   {
      Object result = null;
      ExpressionOperatorType operatorType = getOperatorType();
      // Counts other than 1, 2 and 3, such as 0 for Today, -1 for Case or 4 for Concat, leave the
      // result null.
      switch (operatorType.getOperandCount())
      {
         case 1:
            result = evaluateOneOperandExpression(operatorType);
            break;
         case 2:
            result = evaluateTwoOperandExpression(operatorType);
            break;
         case 3:
            result = evaluateThreeOperandExpression(operatorType);
            break;
      }
      return result;
   }
}
