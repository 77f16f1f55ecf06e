package zallatia.common;

/**
 * Inverts another specification. Exceptions thrown by the wrapped spec propagate unchanged.
 */
public class NotSpecification extends AbstractSpecification {

	//region - Private fields -

	private ISpecification spec1;

	//endregion

	//region - Constructors -

	public NotSpecification(ISpecification spec) {

		// spec is not checked here. A null spec fails on the first call to isSatisfiedBy.
		spec1 = spec;
	}

	//endregion

	//region - Override methods -

	@Override
	public boolean isSatisfiedBy(Object candidate) throws Exception {

		return !(spec1.isSatisfiedBy(candidate));
	}

	//endregion
}
