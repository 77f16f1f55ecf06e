/*
 * Holds the Android API level of Lollipop MR1 as a named constant.
 */
package zallatia.common;

public class AndroidOsVersions
{
    public final static int LOLLIPOP_MR1 = 22;
}
