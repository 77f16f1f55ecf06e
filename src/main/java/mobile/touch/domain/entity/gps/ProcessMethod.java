/*
 * Runtime-retained element-free marker annotation that reflection can find.
 */
package mobile.touch.domain.entity.gps;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ProcessMethod
{
}
