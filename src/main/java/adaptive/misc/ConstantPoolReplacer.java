package adaptive.misc;

import java.io.IOException;

import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;

/**
 * Renames a class in the constant pool of another class: the class name itself and every
 * descriptor that names it.
 */
public class ConstantPoolReplacer {

	private JavaClass _javaClass;
	private String _oldName;
	private String _newName;

	/** Both names in '/' form, e.g. pkg/Foo_Stub. */
	public ConstantPoolReplacer(JavaClass javaClass, String oldName, String newName) {
		_javaClass = javaClass;
		_oldName = oldName;
		_newName = newName;
	}

	/** Returns a copy of the class with the old name replaced. */
	public JavaClass replace() throws IOException {
		// Works on a copy, so the given class is left as it was.
		JavaClass copy = _javaClass.copy();
		ConstantPool cp = copy.getConstantPool();
		// Null pool entries (slot 0 and the slot after each long or double) fail the instanceof
		// test and are skipped.
		for (int i = 0; i < cp.getLength(); i++) {
			Constant c = cp.getConstant(i);
			if (c instanceof ConstantUtf8) {
				ConstantUtf8 utf8 = (ConstantUtf8) c;
				String value = utf8.getBytes();
				// An exact match is a class name. Anything else is rewritten only in its L...;
				// form, so renaming pkg/Foo leaves Lpkg/Foo_Stub; alone.
				if (value.equals(_oldName))
					value = _newName;
				else
					value = value.replace("L" + _oldName + ";", "L" + _newName + ";");
				utf8.setBytes(value);
			}
		}
		copy.setClassName(copy.getClassName().replace(_oldName.replace('/', '.'), _newName.replace('/', '.')));
		return copy;
	}
}
