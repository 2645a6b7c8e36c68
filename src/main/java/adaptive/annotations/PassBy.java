package adaptive.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Methods only; the processor requires one entry per parameter.
 */
@Target(ElementType.METHOD)
public @interface PassBy {
	/*
	 * Each index in the params array corresponds to
	 * the parameter at the same index.
	 * 
	 * For example:	@PassBy(params = {By.Copy, By.RemoteReference, By.CopyRestore})
	 * 
	 * Would indicate that the first parameter is pass by value, the second is pass by remote reference,
	 * and the third is pass by copy restore.
	 */
	By[] params();
}
