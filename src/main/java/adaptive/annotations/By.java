package adaptive.annotations;

/**
 * How a value crosses a remote call.
 */
public enum By {
	//pass by value
	Copy,
	
	//pass by copy restore
	CopyRestore,
	
	//pass by remote reference
	RemoteReference
}
