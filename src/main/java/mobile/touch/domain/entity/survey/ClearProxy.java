/*
 * Memberless marker annotation, retained at run time for reflective lookup.
 */
package mobile.touch.domain.entity.survey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ClearProxy
{
}
