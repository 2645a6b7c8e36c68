/*
 * Checks which public methods AbstractClassGenerator.unsupportedMethod rejects, using an empty
 * anonymous subclass of the generator and a sample class.
 */
package adaptive.instrumentor;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** Which methods a generated proxy subclass and remote interface leave out. */
public class UnsupportedMethodTest {
	public static class Sample {
		public static void create() {
		}

		public final int fixed() {
			return 0;
		}

		public String toString() {
			return "";
		}

		public boolean equals(Object o) {
			return false;
		}

		public int hashCode() {
			return 0;
		}

		public void setValue(int v) {
		}

		public boolean equals(Sample s) {
			return true;
		}
	}

	@Test
	public void leavesOutStaticFinalAndObjectMethods() {
		AbstractClassGenerator generator = new AbstractClassGenerator() {
		};
		Set<String> kept = new TreeSet<String>();
		// getMethods also returns those inherited from Object, such as getClass and wait; of them
		// all, only setValue(int) and the equals(Sample) overload are kept, while the static,
		// final and overridden Object methods are left out.
		for (Method m : Sample.class.getMethods())
			if (!generator.unsupportedMethod(m))
				kept.add(m.getName() + m.getParameterTypes().length);
		assertEquals("[equals1, setValue1]", kept.toString());
	}
}
