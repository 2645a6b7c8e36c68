/*
 * Checks that Method equality ignores return type and access level: the two int a runs collapse
 * into one set entry, while the long a run stays separate.
 */
package adaptive.codebuilder;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MethodTest {
	@Test
	public void equalMethodsAreOneInAHashSet() {
		Set<Method> methods = new HashSet<Method>();
		methods.add(new Method("run", "void", AccessLevel.Public, false, "int a"));
		methods.add(new Method("run", "int", AccessLevel.Private, false, "int a"));
		methods.add(new Method("run", "void", AccessLevel.Public, false, "long a"));
		assertEquals(2, methods.size());
	}
}
