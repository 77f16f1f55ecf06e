/*
 * Maps numeric publication ids to publication types; LanguageChange carries id 1.
 */
package neon.core.synchronize;

public enum PublicationType
{
	LanguageChange(1);

	private Integer _value;

	PublicationType(int value)
	{
		_value = value;
	}

	public static PublicationType getType(int publicationId)
	{
		// The scan stops at the first match, so getType(1) gives LanguageChange and any other id
		// gives null.
		PublicationType resultType = null;
		PublicationType[] publicationTypes = PublicationType.values();

		int typesLength = publicationTypes.length;
		for(int i = 0; i < typesLength && resultType == null; i++)
		{
			PublicationType typeId = publicationTypes[i];
			// The Integer from getValue is unboxed here, so numbers are compared, not references.
			if(typeId.getValue() == publicationId)
				resultType = typeId;
		}

		return resultType;
	}

	public Integer getValue()
	{
		return _value;
	}
}
