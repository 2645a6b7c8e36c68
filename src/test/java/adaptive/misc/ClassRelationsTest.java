/*
 * Exercises Utility's class-relation queries on JDK classes and on the nested classes declared
 * here, passed by their binary names as Class.getName gives them.
 */
package adaptive.misc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;

import org.junit.Test;

/** The class relations that the instrumentor reads from class files. */
public class ClassRelationsTest {
	static class Base implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	static class Sub extends Base {
		private static final long serialVersionUID = 1L;
	}

	interface Marker extends Serializable {
	}

	static class Marked implements Marker {
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void aClassIsAssignableToItself() {
		assertTrue(Utility.isAssignableFrom("java.util.ArrayList", Utility.getJavaClass("java.util.ArrayList")));
		// Sibling List implementations are not assignable to each other, so only the identical
		// class passes.
		assertFalse(Utility.isAssignableFrom("java.util.ArrayList", Utility.getJavaClass("java.util.LinkedList")));
	}

	@Test
	public void serializableMayBeInherited() {
		// From a superclass, and from an interface that extends Serializable.
		assertTrue(Utility.isSerializable(Sub.class.getName()));
		// Marked gets Serializable only through Marker, which extends it.
		assertTrue(Utility.isSerializable(Marked.class.getName()));
		// The test class implements nothing, so it is the negative case.
		assertFalse(Utility.isSerializable(ClassRelationsTest.class.getName()));
	}
}
