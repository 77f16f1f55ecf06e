/*
 * Integer codes for distance categories: Unknown is -1, and the others run from 0 through 3.
 */
package mobile.touch.domain.planner;

public class DistanceType
{

    public static final int Unknown = -1;

    public static final int AllReadyInRoute = 0;

    public static final int Close = 1;

    public static final int Medium = 2;

    public static final int Far = 3;

}
