package adaptive.misc;

/**
 * Replaces a class name by another in one argument of a method descriptor.
 */
public class ConstUtf8Replacer {

	private String _oldName;
	private String _newName;

	/** Both names in '/' form, e.g. pkg/Foo. */
	public ConstUtf8Replacer(String oldName, String newName) {
		_oldName = oldName;
		_newName = newName;
	}

	/**
	 * Returns the descriptor with argument number index (counted from 1) changed from the old
	 * class to the new one, its array dimensions kept and the other arguments untouched.
	 */
	public String replaceMethodSignatureAt(String descriptor, int index) {
		int pos = descriptor.indexOf('(') + 1;
		// The loop stops at ')'. An index past the last argument, or a type that differs, returns
		// the descriptor unchanged.
		for (int arg = 1; descriptor.charAt(pos) != ')'; arg++) {
			// end is taken before skipping '[', so it covers the whole array type.
			int end = SignatureData.endOfType(descriptor, pos);
			while (descriptor.charAt(pos) == '[')
				pos++;
			if (arg == index && descriptor.substring(pos, end).equals("L" + _oldName + ";")) {
				// Example: index 2 of (I[Lpkg/Foo;)V, renaming pkg/Foo to pkg/Bar, gives
				// (I[Lpkg/Bar;)V.
				return descriptor.substring(0, pos) + "L" + _newName + ";" + descriptor.substring(end);
			}
			pos = end;
		}
		return descriptor;
	}
}
