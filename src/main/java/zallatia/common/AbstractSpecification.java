/*
 * Base for composable specifications: and and or wrap this object together with the given one in a
 * combined specification, not wraps only its argument, and subclasses supply the test in
 * isSatisfiedBy.
 */
package zallatia.common;

public abstract class  AbstractSpecification implements ISpecification {
    @Override
    public ISpecification and(ISpecification spec) {
        return new AndSpecification(this, spec);
    }
    @Override
    public ISpecification not(ISpecification spec) {
        return new NotSpecification(spec);
    }
    @Override
    public ISpecification or(ISpecification spec) {
        return new OrSpecification(this, spec);
    }

    @Override
    public abstract boolean isSatisfiedBy(Object object) throws  Exception;
}
