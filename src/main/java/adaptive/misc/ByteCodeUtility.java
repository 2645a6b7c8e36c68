package adaptive.misc;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

/**
 * Bytecode helpers for the methods that the instrumentor adds.
 */
public abstract class ByteCodeUtility {

	/** The local-variable slot of each argument of an instance method; long and double take two. */
	public static int[] methodSignatureArgumentSlots(Type[] argTypes) {
		int[] slots = new int[argTypes.length];
		// Slot 0 holds this.
		int slot = 1;
		for (int i = 0; i < argTypes.length; i++) {
			slots[i] = slot;
			// Example: (long, Object) gives slots 1 and 3.
			slot += argTypes[i].getSize();
		}
		return slots;
	}

	/** The first local slot after this and the arguments of an instance method. */
	public static int getStackSize(String descriptor) {
		// Example: (IJLjava/lang/Object;) gives 1 + 1 + 2 + 1 = 5.
		int size = 1;
		for (Type t : Type.getArgumentTypes(descriptor))
			size += t.getSize();
		return size;
	}

	/**
	 * Instructions that build an Object[][] with one row per 1-based index, row i being
	 * adaptive.runtime.nrmi.Helper.getLinearRep(argument), and store it in the slot given by
	 * getStackSize(descriptor), leaving the stack empty.
	 */
	public static InstructionList createLinearReps(InstructionFactory factory, String descriptor,
			int[] restorableIndexes) {
		InstructionList il = new InstructionList();
		int[] slots = methodSignatureArgumentSlots(Type.getArgumentTypes(descriptor));
		Type row = new ArrayType(Type.OBJECT, 1);
		// One row per entry of restorableIndexes, in that order. Client and server must pass the
		// same indexes so the rows line up.
		il.append(new PUSH(factory.getConstantPool(), restorableIndexes.length));
		il.append(factory.createNewArray(row, (short) 1));
		for (int i = 0; i < restorableIndexes.length; i++) {
			// DUP keeps the array reference on the stack, because AASTORE consumes one copy.
			il.append(new DUP());
			il.append(new PUSH(factory.getConstantPool(), i));
			// Indexes are 1-based, hence the - 1. ALOAD suits only reference arguments.
			il.append(new ALOAD(slots[restorableIndexes[i] - 1]));
			il.append(factory.createInvoke("adaptive.runtime.nrmi.Helper", "getLinearRep", row,
					new Type[] { Type.OBJECT }, Constants.INVOKESTATIC));
			il.append(new AASTORE());
		}
		// Stores into the first local slot after the arguments.
		il.append(new ASTORE(getStackSize(descriptor)));
		return il;
	}
}
