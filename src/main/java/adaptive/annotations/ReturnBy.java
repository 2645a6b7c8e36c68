/*
 * Gives a method's return value one By passing mode.
 */
package adaptive.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface ReturnBy {
	By value();
}
