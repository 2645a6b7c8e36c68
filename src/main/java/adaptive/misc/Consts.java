package adaptive.misc;

/**
 * Constants shared by the class lookups in Utility.
 */
public abstract class Consts {
	/** Length of the "__IMPL" suffix of interface implementation class names. */
	public static final int IFaceImplSuffixLen = "__IMPL".length();
}
