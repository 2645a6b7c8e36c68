package adaptive.instrumentor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Base of the source generators: decides which methods of a class the generated subclasses and
 * remote interfaces leave out.
 */
public abstract class AbstractClassGenerator {

	/**
	 * True for methods that a generated subclass or remote interface cannot declare: static and
	 * final methods, and those with the signature of a public method of java.lang.Object.
	 */
	protected boolean unsupportedMethod(Method m) {
		int mod = m.getModifiers();
		if (Modifier.isStatic(mod) || Modifier.isFinal(mod))
			return true;
		try {
			// getMethod finds only public methods, e.g. toString() or equals(Object). Methods that
			// Object declares protected do not match here.
			Object.class.getMethod(m.getName(), m.getParameterTypes());
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}
}
