/*
 * Integer codes 1 to 3 for form, matrix and table presentation.
 */
package mobile.touch.domain.entity.survey;

public class SectionPresentationMode
{
    public static final int Form = 1;

    public static final int Matrix = 2;

    public static final int Table = 3;
}
