/*
 * Specification met only when both wrapped specifications accept the object; && short-circuits, so
 * the second one is not asked once the first returns false.
 */
package zallatia.common;

public class AndSpecification extends AbstractSpecification {
    private ISpecification _spec1;
    private  ISpecification _spec2;

    public AndSpecification(ISpecification spec1, ISpecification spec2) {
        this._spec1 = spec1;
        this._spec2 = spec2;
    }

    @Override
    public boolean isSatisfiedBy(Object object) throws Exception {
        return _spec1.isSatisfiedBy(object) && _spec2.isSatisfiedBy(object);
    }
}
