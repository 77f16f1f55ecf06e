/*
 * Four distinct int codes, 1 to 4, one for each relationship multiplicity kind.
 */
package mobile.touch.domain.entity.partyrole;

public class RelationshipMultiplicity
{
    public static final int Many = 1;

    public static final int OneOrMore = 2;

    public static final int One = 3;

    public static final int MaxOne = 4;
}
