/*
 * Builds expression operator objects from an operator type or its text symbol through one shared,
 * lazily created instance. In SQL mode every type becomes an ExpressionSqlOperator carrying the
 * given context; otherwise the switch picks a concrete operator class. Types without a case go to
 * an optional factory set through setExpressionOperatorFactory, which stays on the shared instance
 * until clear or another set replaces it. getNewOperator reuses this path to make a fresh operator
 * of the same type and mode as an existing one.
 */
package neon.core.expressions;

import neon.core.expressions.operators.AddOperator;
import neon.core.expressions.operators.AndOperator;
import neon.core.expressions.operators.AverageOperator;
import neon.core.expressions.operators.CaseOperator;
import neon.core.expressions.operators.ConcatOperator;
import neon.core.expressions.operators.CountAOperator;
import neon.core.expressions.operators.CountIfOperator;
import neon.core.expressions.operators.DateOperator;
import neon.core.expressions.operators.DayOperator;
import neon.core.expressions.operators.DivideOperator;
import neon.core.expressions.operators.EqualToOperator;
import neon.core.expressions.operators.ExistsOperator;
import neon.core.expressions.operators.GreaterThanOperator;
import neon.core.expressions.operators.GreaterThanOrEqualToOperator;
import neon.core.expressions.operators.IfNullOperator;
import neon.core.expressions.operators.IfOperator;
import neon.core.expressions.operators.InOperator;
import neon.core.expressions.operators.IsBlankOperator;
import neon.core.expressions.operators.IsNullOperator;
import neon.core.expressions.operators.LabelOperator;
import neon.core.expressions.operators.LessThanOperator;
import neon.core.expressions.operators.LessThanOrEqualToOperator;
import neon.core.expressions.operators.LikeOperator;
import neon.core.expressions.operators.LowerOperator;
import neon.core.expressions.operators.MaxOperator;
import neon.core.expressions.operators.MinOperator;
import neon.core.expressions.operators.ModuloOperator;
import neon.core.expressions.operators.MonthOperator;
import neon.core.expressions.operators.MultiplyOperator;
import neon.core.expressions.operators.NewLineOperator;
import neon.core.expressions.operators.NotEqualToOperator;
import neon.core.expressions.operators.NotOperator;
import neon.core.expressions.operators.NullOperator;
import neon.core.expressions.operators.OrOperator;
import neon.core.expressions.operators.ProperOperator;
import neon.core.expressions.operators.RangeBetweenOperator;
import neon.core.expressions.operators.RoundDownOperator;
import neon.core.expressions.operators.RoundOperator;
import neon.core.expressions.operators.RoundUpOperator;
import neon.core.expressions.operators.RowsLabelsOperator;
import neon.core.expressions.operators.RowsOperator;
import neon.core.expressions.operators.SubstractOperator;
import neon.core.expressions.operators.SumIfOperator;
import neon.core.expressions.operators.SumOperator;
import neon.core.expressions.operators.TextOperator;
import neon.core.expressions.operators.ToStringOperator;
import neon.core.expressions.operators.TodayOperator;
import neon.core.expressions.operators.TrimOperator;
import neon.core.expressions.operators.UpperOperator;
import neon.core.expressions.operators.ValueOperator;
import neon.core.expressions.operators.XorOperator;
import neon.core.expressions.operators.YearOperator;

public class ExpressionOperatorProvider
{
   /**
    * Volatile, so that a thread reading it outside the lock in getInstance sees a fully
    * constructed instance once it is non-null.
    */
   private static volatile ExpressionOperatorProvider _instance;
   /**
    * Fallback for the types the switch does not cover; while it is null, such types give null
    * outside SQL mode.
    */
   private IExpressionOperatorFactory _expressionOperatorFactory;

   public static ExpressionOperatorProvider getInstance()
   {
      // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
      // and the second test inside the lock stops two threads that both saw null from creating two
      // instances.
      if (_instance == null)
      {
         synchronized (ExpressionOperatorProvider.class)
         {
            if (_instance == null)
               _instance = new ExpressionOperatorProvider();
         }
      }
      return _instance;
   }

   /**
    * Drops only the fallback factory; the shared instance and its built-in cases stay in use, so
    * after this call types such as DocValue or SurveyValue give null outside SQL mode.
    */
   public void clear()
   {
      _expressionOperatorFactory = null;
   }

   /**
    * Only the operator type, the SQL mode and, for SQL operators, the context map are carried
    * over; the new operator is built through getOperator and nothing else from the old operator is
    * passed on.
    */
   public IExpressionOperator getNewOperator(IExpressionOperator operator)
   {
      IExpressionOperator operator1;
      // The instanceof test is what keeps SQL mode: any other operator is rebuilt with
      // forSqlStatement false and a null context.
      if (operator instanceof ExpressionSqlOperator)
      {
         ExpressionSqlOperator oldOperator = (ExpressionSqlOperator) operator;
         operator1 = getOperator(oldOperator.getOperatorType(), true, oldOperator.getContext());
      }
      else
         operator1 = getOperator(operator.getOperatorType(), false, null);
      return operator1;
   }

   /**
    * Built-in types get a new instance on every call; the result is null only when a type reaches
    * the default branch and either no factory is set or the factory itself returns null.
    */
   public IExpressionOperator getOperator(ExpressionOperatorType operatorType, boolean forSqlStatement, Object context)
   {
      IExpressionOperator result = null;
      // In SQL mode the type is not checked here: any type is wrapped with the context, including
      // ones the SQL operator writes no text for, such as Modulo, whose evaluation then yields an
      // empty string.
      if (forSqlStatement)
         result = new ExpressionSqlOperator(operatorType, context);
      else
         switch (operatorType)
         {
            case EqualTo:
               result = new EqualToOperator();
               break;
            case NotEqualTo:
               result = new NotEqualToOperator();
               break;
            case GreaterThan:
               result = new GreaterThanOperator();
               break;
            case LessThan:
               result = new LessThanOperator();
               break;
            case GreaterThanOrEqualTo:
               result = new GreaterThanOrEqualToOperator();
               break;
            case LessThanOrEqualTo:
               result = new LessThanOrEqualToOperator();
               break;
            case Modulo:
               result = new ModuloOperator();
               break;
            case And:
               result = new AndOperator();
               break;
            case Or:
               result = new OrOperator();
               break;
            case Xor:
               result = new XorOperator();
               break;
            case Add:
               result = new AddOperator();
               break;
            case Divide:
               result = new DivideOperator();
               break;
            case Multiply:
               result = new MultiplyOperator();
               break;
            case Subtract:
               result = new SubstractOperator();
               break;
            case Text:
               result = new TextOperator();
               break;
            case Like:
               result = new LikeOperator();
               break;
            case IfNull:
               result = new IfNullOperator();
               break;
            case Case:
               result = new CaseOperator();
               break;
            case RoundUp:
               result = new RoundUpOperator();
               break;
            case RoundDown:
               result = new RoundDownOperator();
               break;
            case Round:
               result = new RoundOperator();
               break;
            case RangeBetween:
               result = new RangeBetweenOperator();
               break;
            case Null:
               result = new NullOperator();
               break;
            case IsNull:
               result = new IsNullOperator();
               break;
            case IsBlank:
               result = new IsBlankOperator();
               break;
            case In:
               result = new InOperator();
               break;
            case Sum:
               result = new SumOperator();
               break;
            case Min:
               result = new MinOperator();
               break;
            case Max:
               result = new MaxOperator();
               break;
            case Average:
               result = new AverageOperator();
               break;
            case Rows:
               result = new RowsOperator();
               break;
            case CountA:
               result = new CountAOperator();
               break;
            case CountIf:
               result = new CountIfOperator();
               break;
            case Month:
               result = new MonthOperator();
               break;
            case Day:
               result = new DayOperator();
               break;
            case Year:
               result = new YearOperator();
               break;
            case Exists:
               result = new ExistsOperator();
               break;
            case SumIf:
               result = new SumIfOperator();
               break;
            case If:
               result = new IfOperator();
               break;
            case Today:
               result = new TodayOperator();
               break;
            case Not:
               result = new NotOperator();
               break;
            case Concat:
               result = new ConcatOperator();
               break;
            case NewLine:
               result = new NewLineOperator();
               break;
            case RowsLabels:
               result = new RowsLabelsOperator();
               break;
            case Lower:
               result = new LowerOperator();
               break;
            case Upper:
               result = new UpperOperator();
               break;
            case Trim:
               result = new TrimOperator();
               break;
            case Proper:
               result = new ProperOperator();
               break;
            case Label:
               result = new LabelOperator();
               break;
            case Value:
               result = new ValueOperator();
               break;
            case ToString:
               result = new ToStringOperator();
               break;
            case Date:
               result = new DateOperator();
               break;
            // Reached by the types with no case above, such as ComboAttributeValue,
            // DocAvailability, DocValue, SurveyValue, SalesAggregateValue and InventoryValue.
            default:
               // The factory is read at call time, so setting it after startup affects only later
               // calls.
               if (_expressionOperatorFactory != null)
                  result = _expressionOperatorFactory.getOperator(operatorType);
               break;
         }
      return result;
   }

   /**
    * Looks the symbol up by an exact, case-sensitive match against the enum's text values: "SUM"
    * gives Sum and ">=" gives GreaterThanOrEqualTo, while "sum" or an unknown word gives null
    * without reaching the factory.
    */
   public IExpressionOperator getOperator(String value, boolean forSqlStatement, Object context)
   {
      IExpressionOperator result = null;
      ExpressionOperatorType operatorType = ExpressionOperatorType.getType(value);
      if (operatorType != null)
         result = getOperator(operatorType, forSqlStatement, context);
      return result;
   }

   /**
    * The factory is held on the shared instance, so setting it affects every later caller until
    * clear or another set replaces it.
    */
   public void setExpressionOperatorFactory(IExpressionOperatorFactory expressionOperatorFactory)
   {
      _expressionOperatorFactory = expressionOperatorFactory;
   }
}
