package zallatia.common;

public class OrSpecification extends AbstractSpecification {

	//region - Private fields -

	private ISpecification spec1;
	private ISpecification spec2;

	//endregion

	//region - Constructors -

	public OrSpecification(ISpecification spec1, ISpecification spec2) {

		this.spec1 = spec1;
		this.spec2 = spec2;
	}

	//endregion

	//region - Override methods -

	@Override
	public boolean isSatisfiedBy(Object candidate) throws Exception {

		// spec2 is evaluated only when spec1 is false. Its exceptions and side effects are skipped
		// once spec1 holds.
		return spec1.isSatisfiedBy(candidate) || spec2.isSatisfiedBy(candidate);
	}

	//endregion
}
