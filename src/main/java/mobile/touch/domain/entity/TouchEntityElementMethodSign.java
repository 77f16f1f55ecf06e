/*
 * Runtime-retained annotation requiring a signature string and a message string.
 */
package mobile.touch.domain.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TouchEntityElementMethodSign
{
	String signature();

	String message();
}
