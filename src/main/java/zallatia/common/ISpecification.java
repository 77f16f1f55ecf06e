/*
 * Contract for composable predicates: a candidate test that may throw, plus and, or and not
 * combinators that each return an ISpecification.
 */
package zallatia.common;

public interface ISpecification {
	boolean isSatisfiedBy(Object candidate) throws Exception;
	ISpecification and(ISpecification other);
	ISpecification or(ISpecification other);
	ISpecification not(ISpecification other);
}
