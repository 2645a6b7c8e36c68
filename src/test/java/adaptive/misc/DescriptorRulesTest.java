/*
 * Checks the helpers that turn JVM method descriptors into source-style type names, local-variable
 * slot numbers and signatures with one type rewritten.
 */
package adaptive.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.bcel.generic.Type;
import org.junit.Test;

/** The descriptor rules that the instrumentor's bytecode rests on. */
public class DescriptorRulesTest {

	@Test
	public void signatureDataGivesSourceTypes() {
		SignatureData sd = new SignatureData("(I[Ljava/lang/String;Lpkg/Foo;[[D)V");
		assertEquals(4, sd.numArguments());
		assertEquals("int", sd.getArgType(0));
		assertEquals("java.lang.String[]", sd.getArgType(1));
		assertEquals("pkg.Foo", sd.getArgType(2));
		assertEquals("double[][]", sd.getArgType(3));
		assertEquals("void", sd.getReturnType());
		assertTrue(sd.isPrimitiveArgument(0));
		assertFalse(sd.isPrimitiveArgument(3));
		assertTrue(sd.isArrayArgument(1));
		assertFalse(sd.isArrayArgument(2));
		assertEquals("pkg.Foo[]", new SignatureData("()[Lpkg/Foo;").getReturnType());
		assertTrue(SignatureData.isPrimitiveType("void"));
		assertFalse(SignatureData.isPrimitiveType("java.lang.Integer"));
		assertEquals("pkg.Foo", SignatureData.arrayBaseType("pkg.Foo[][]"));
		assertEquals("int[][]", Utility.getFormattedType(int[][].class.toString()));
	}

	@Test
	public void longAndDoubleTakeTwoSlots() {
		String descriptor = "(IJLjava/lang/Object;DI)V";
		// Slots start at 1 because slot 0 holds this: the int takes 1, the long 2 and 3, the
		// Object 4, the double 5 and 6, and the last int 7.
		assertArrayEquals(new int[] { 1, 2, 4, 5, 7 },
				ByteCodeUtility.methodSignatureArgumentSlots(Type.getArgumentTypes(descriptor)));
		// The size counts this plus the argument words, 1 + 1 + 2 + 1 + 2 + 1 = 8; with no
		// arguments it is just 1.
		assertEquals(8, ByteCodeUtility.getStackSize(descriptor));
		assertEquals(1, ByteCodeUtility.getStackSize("()V"));
	}

	@Test
	public void replacerChangesOnlyTheNamedArgument() {
		// The index counts descriptor entries from 1: in the first case 3 is the array argument,
		// whose element type changes; in the second only the first argument changes and the return
		// type stays; in the third, entry 2 is Bar, which does not match, so the text is
		// unchanged.
		ConstUtf8Replacer replacer = new ConstUtf8Replacer("pkg/Foo", "adaptive/adapt/pkg/FooIface");
		assertEquals("(ILpkg/Foo;[Ladaptive/adapt/pkg/FooIface;)V",
				replacer.replaceMethodSignatureAt("(ILpkg/Foo;[Lpkg/Foo;)V", 3));
		assertEquals("(Ladaptive/adapt/pkg/FooIface;Lpkg/Foo;)Lpkg/Foo;",
				replacer.replaceMethodSignatureAt("(Lpkg/Foo;Lpkg/Foo;)Lpkg/Foo;", 1));
		assertEquals("(ILpkg/Bar;)V", replacer.replaceMethodSignatureAt("(ILpkg/Bar;)V", 2));
	}
}
