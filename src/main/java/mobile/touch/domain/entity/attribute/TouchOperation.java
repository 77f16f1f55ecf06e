/*
 * Marker annotation lacking elements, retained at runtime for reflection.
 */
package mobile.touch.domain.entity.attribute;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TouchOperation
{
}
