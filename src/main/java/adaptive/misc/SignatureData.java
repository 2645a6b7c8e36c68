package adaptive.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a JVM method descriptor such as (I[Ljava/lang/String;Lpkg/Foo;)V. Types come back in
 * Java source form, dotted, with "[]" per dimension: int, java.lang.String[], pkg.Foo.
 */
public class SignatureData {

	private List<String> _argTypes = new ArrayList<String>();
	private String _returnType;

	public SignatureData(String signature) {
		int pos = signature.indexOf('(') + 1;
		int end = signature.indexOf(')');
		while (pos < end) {
			// Example: (I[Ljava/lang/String;Lpkg/Foo;)V gives argument ends at 2, 21 and 30, and
			// ')' sits at 30.
			int next = endOfType(signature, pos);
			_argTypes.add(toSourceType(signature.substring(pos, next)));
			pos = next;
		}
		// The return type runs from ')' to the end of the string.
		_returnType = toSourceType(signature.substring(end + 1));
	}

	/** The position just after the type descriptor that starts at pos. */
	static int endOfType(String signature, int pos) {
		while (signature.charAt(pos) == '[')
			pos++;
		// A class type runs to its ';', since its name may contain letters that are also primitive
		// codes.
		if (signature.charAt(pos) == 'L')
			return signature.indexOf(';', pos) + 1;
		// A primitive code is one character.
		return pos + 1;
	}

	static String toSourceType(String descriptor) {
		int dims = 0;
		// Counts the dimensions; the base code follows them.
		while (descriptor.charAt(dims) == '[')
			dims++;
		String base;
		switch (descriptor.charAt(dims)) {
		case 'B': base = "byte"; break;
		case 'C': base = "char"; break;
		case 'D': base = "double"; break;
		case 'F': base = "float"; break;
		case 'I': base = "int"; break;
		case 'J': base = "long"; break;
		case 'S': base = "short"; break;
		case 'Z': base = "boolean"; break;
		case 'V': base = "void"; break;
		// Strips the L and ;. Example: [[Ljava/lang/String; gives java.lang.String[][].
		case 'L': base = descriptor.substring(dims + 1, descriptor.length() - 1).replace('/', '.'); break;
		// Any other code, including an empty base, is rejected.
		default: throw new IllegalArgumentException("Bad type descriptor " + descriptor);
		}
		StringBuilder sb = new StringBuilder(base);
		for (int i = 0; i < dims; i++)
			sb.append("[]");
		return sb.toString();
	}

	public int numArguments() {
		return _argTypes.size();
	}

	/** The type of argument i, counted from 0. */
	public String getArgType(int i) {
		return _argTypes.get(i);
	}

	public String getReturnType() {
		return _returnType;
	}

	public boolean isPrimitiveArgument(int i) {
		return isPrimitiveType(getArgType(i));
	}

	public boolean isArrayArgument(int i) {
		return getArgType(i).endsWith("[]");
	}

	/** True for the eight primitive type names and for "void". */
	public static boolean isPrimitiveType(String type) {
		// Includes void, so a void return type counts as primitive.
		return type.equals("byte") || type.equals("char") || type.equals("double")
				|| type.equals("float") || type.equals("int") || type.equals("long")
				|| type.equals("short") || type.equals("boolean") || type.equals("void");
	}

	/** The element type of an array type, e.g. pkg.Foo for pkg.Foo[][]. */
	public static String arrayBaseType(String type) {
		// Cuts at the first '['; a non-array type comes back unchanged.
		int idx = type.indexOf('[');
		return idx == -1 ? type : type.substring(0, idx);
	}
}
