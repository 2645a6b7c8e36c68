package adaptive.instrumentor;

import adaptive.annotations.By;
import adaptive.misc.ByteCodeUtility;
import adaptive.misc.ConstUtf8Replacer;
import adaptive.misc.ConstantPoolReplacer;
import adaptive.misc.ExecutionManager;
import adaptive.misc.SignatureData;
import adaptive.misc.Utility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DRETURN;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FRETURN;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IRETURN;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC_W;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LRETURN;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.Type;

/**
 * This class encapsulates the entire operation of Adaptive. It adds the new
 * methods to the corresponding classes and generates the necessary supporting
 * classes.
 * 
 */
public class AdaptiveInstrumentor {

	/**
	 * The class containing information about the class to be processed.
	 */
	private RestorableData _data;
	
	/**
	 * The destination directory where the class files and the generated supporting
	 * classes will be dumped.
	 */
	private String _destinationDir;

	/*
	 * The constructor
	 */
	public AdaptiveInstrumentor(RestorableData data, String destinationDir) {
		_data = data;
		_destinationDir = destinationDir;
		
	}

	/*
	 * This method drives all the bytecode modification/generation processes
	 * 
	 *  Steps:
	 *  
	 *  1. Add methods to the remote interface
	 *  2. Add methods to the remote class
	 *  3. Create and add remote class stub
	 *  4. Override stub methods in the above method
	 */
	public void instrument() {
		
		// Every step needs the interface; stopping here means nothing is written.
		String remoteInterface = Utility.getRemoteInterface(_data.getRemoteClassName());
		if(remoteInterface == null) {
			throw new RuntimeException(_data.getRemoteClassName() + " doesn't implement a remote interface");
		} 
		
		//Create the required remote interfaces for the parameters and return types
		createRemoteInterfaces();
		
		//Create the proxy classes, used at the server side to enable call-by-reference semantics
		createProxyClasses();
		
		//Add methods to the remote interface. __adaptive suffix is appended to the name of each method
		addMethodsToRemoteInterface(remoteInterface);
		
		//Add methods to the remote class. __adaptive suffix is appended to the name of each method
		addMethodsToRemoteClass(_data.getRemoteClassName());
		
		//Create the stub for the remote class using rmic
		createRemoteClassStub(_data.getRemoteClassName());
		
		//Override/implement all RRMI methods in the stub of the remote class
		overrideStubMethod(_data.getStubClassName(), remoteInterface);
		
		System.out.println("DONE!!!");
	}
	
	/*
	 * Enhance the remote inferface to include methods for RRMI
	 */
	private void addMethodsToRemoteInterface(String remoteInterface) {
		JavaClass jc = Utility.getJavaClass(remoteInterface);
		ClassGen cg = new ClassGen(jc);
		ConstantPoolGen cpg = cg.getConstantPool();
		
		//For every method, create the corresponding RRMI methods
		for(int currentMethod=0; currentMethod<_data.getMethodNames().size(); 
												currentMethod++){
			
			//__adaptive suffix added to each method to indicate that this
			//method is adaptive
			String methodName = _data.getMethodNames().get(currentMethod) + "__adaptive";
			String methodSignature = _data.getMethodSignatures().get(currentMethod);
			
			//Change the signatures for the reference parameters of the current
			//method
			methodSignature = changeSignatureForReferenceParams(currentMethod, methodSignature);
			
			InstructionList il = new InstructionList();
			Type returnType = Type.getReturnType(methodSignature);
			
			//Change the return type of NRMI methods and of methods with a return policy
			if(_data.getRestorableIndexes().get(currentMethod).length > 0) {
				// Only the return part after ')' is replaced, e.g. "(ILFoo;)V" becomes
				// "(ILFoo;)Ladaptive/runtime/nrmi/NRMIReturn;".
				methodSignature = methodSignature.substring(0,
						methodSignature.indexOf(')')) + ")" + "Ladaptive/runtime/nrmi/NRMIReturn;"; 
			} else if(_data.hasReturnBy().get(currentMethod)) {
				By returnBy = _data.getReturnBy().get(currentMethod);
				if(returnBy == By.RemoteReference) { 
					//An array result becomes an array of the remote interface
					String arrayPrefix = getArrayPrefix(returnType.toString());
					methodSignature = methodSignature.substring(0,
							methodSignature.indexOf(')')) + ")" + arrayPrefix + "L" + 
							getRemoteInterfaceForType(returnType.toString(),true) + ";";
				} else {
					methodSignature = methodSignature.substring(0,
							methodSignature.indexOf(')')) + ")" + "L" + 
							"adaptive.runtime.copy.Hider".replace('.', '/') + ";";
				}
			}
			
			// A new abstract method carrying the suffix is added beside the original; the original
			// methods stay in place.
			MethodGen mg = new MethodGen(Constants.ACC_PUBLIC | Constants.ACC_ABSTRACT, 
					Type.getReturnType(methodSignature), Type.getArgumentTypes(methodSignature), 
					null, methodName, remoteInterface, il, cpg);
			// Every remote interface method must declare RemoteException, or rmic rejects the
			// interface.
			mg.addException("java.rmi.RemoteException");
			
			cg.addMethod(mg.getMethod());
		}
		
		jc = cg.getJavaClass();
		
		String fileName = _destinationDir + "/" 
		+ remoteInterface.replace('.', '/');
		try {
			jc.dump(new File(fileName + ".class"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Checks whether the method only accepts remote interfaces
	 */
	private boolean remoteInterfacesOnly(int currentMethod) {
		if(_data.getRestorableIndexes().get(currentMethod).length != 0) {
			return false;
		}
		
		int[] refIndexes = _data.getReferenceIndexes().get(currentMethod);
		SignatureData sd = new SignatureData(_data.getMethodSignatures()
				.get(currentMethod));
		for(int i=0; i<refIndexes.length; i++) {
			if(!Utility.isInterface(sd.getArgType(refIndexes[i]-1)))
				return false;
		}
		return true;
	}

	/*
	 * For every reference parameter, changes the signature to replace reference parameters
	 * with the corresponding remote interface.
	 */
	private String changeSignatureForReferenceParams(int currentMethod,
			String methodSignature) throws ClassFormatError {
		
		int[] referenceIndexes = _data.getReferenceIndexes().get(currentMethod);
		SignatureData sd = new SignatureData(methodSignature);
			
		String argType;
		
		for(int refParam=0; refParam<referenceIndexes.length; refParam++){
			// Indexes are 1-based, so index 1 is argument 0; array markers are dropped, and the
			// replacer handles the element type at that position.
			argType = sd.getArgType(referenceIndexes[refParam]-1).replace('.', '/');
			if(argType.contains("[]")) {
				argType = argType.substring(0, argType.indexOf('['));
			}
			ConstUtf8Replacer replacer = new ConstUtf8Replacer(argType, getRemoteInterfaceForType(argType, true));
			methodSignature = replacer.replaceMethodSignatureAt(methodSignature, 
					referenceIndexes[refParam]);
		}
		return methodSignature;
	}

	/*
	 * One '[' per array dimension of the given source type name, e.g. "[[" for "pkg.Foo[][]"
	 */
	private String getArrayPrefix(String sourceType) {
		String arrayPrefix = "";
		for(int arCount=0; arCount<Utility.getArrayDimensions(sourceType); arCount++) {
			arrayPrefix = arrayPrefix + "[";
		}
		return arrayPrefix;
	}

	/*
	 * Takes as input the dot('.') separated class name
	 */
	private String getRemoteInterfaceForType(String className, boolean slashes) {
		if(className.contains("[]")) {
			className = className.substring(0, className.indexOf('['));
		}
		// Example: "com.x.Foo[]" becomes "adaptive.adapt.com.x.FooIface", or with slashes
		// "adaptive/adapt/com/x/FooIface".
		String ret = "adaptive.adapt." + className + "Iface";
		if(slashes) ret = ret.replace('.', '/');
		return ret;
	}
	
	/*
	 * Enhance the remote class to include methods for NRMI
	 */
	private void addMethodsToRemoteClass(String remoteClassName) {
		JavaClass jc = Utility.getJavaClass(remoteClassName);

		ClassGen cg = new ClassGen(jc);
		ConstantPoolGen cpg = cg.getConstantPool();
		InstructionFactory factory = new InstructionFactory(cg, cpg);
		
		//For each method, generate and add the corresponding NRMI/RRMI methods
		for(int currentMethod=0; currentMethod<_data.getMethodNames().size(); 
										currentMethod++){

			//__adaptive suffix added to each method to indicate that this
			//method is adaptive
			String methodName = _data.getMethodNames().get(currentMethod) + "__adaptive";
			String origmethodName = _data.getMethodNames().get(currentMethod);
			String methodSignature = _data.getMethodSignatures().get(currentMethod);
			String origMethodSignature = methodSignature;
			
			//Change the signatures for the reference parameters of the current
			//method
			methodSignature = changeSignatureForReferenceParams(currentMethod, methodSignature);
			
			int[] restorableIndexes = _data.getRestorableIndexes().get(currentMethod);
			int[] referenceIndexes = _data.getReferenceIndexes().get(currentMethod);
			Type returnType = Type.getReturnType(methodSignature);
			Type[] argTypes = Type.getArgumentTypes(methodSignature);
			
			InstructionList il = new InstructionList();
			
			//NRMI methods first create the linear map; methods returning a copy
			//first create the Hider object that will wrap the result
			if(restorableIndexes.length != 0) {
				il.append(ByteCodeUtility.createLinearReps(factory, 
						_data.getMethodSignatures().get(currentMethod),
						_data.getRestorableIndexes().get(currentMethod)));
			} else if(_data.hasReturnBy().get(currentMethod) &&
					_data.getReturnBy().get(currentMethod) != By.RemoteReference) { //creating object of Hider
				il.append(new NEW(cpg.addClass("adaptive.runtime.copy.Hider")));
				il.append(new DUP());
			}
			
			//Get the slot numbers where the parameters are stored
			int[] slots = null;
			try {
				slots = ByteCodeUtility.methodSignatureArgumentSlots(argTypes);
			} catch(ClassFormatError e) {
				e.printStackTrace();
				System.exit(0);
			}
			
			// Pushed before any proxy building; the proxy code below leaves the stack as it found
			// it (each NEW/DUP/init or helper call ends in an ASTORE), so this reference stays
			// under the arguments.
			il.append(new ALOAD(0)); //for invoking the call on remote class
			SignatureData sd = new SignatureData(origMethodSignature);
			
			//To store parameters to the remote call
			//If the call has any by-reference parameters, then corresponding proxy objects
			//are created. These are first stored in local variables and then passed 
			//as arguments to the original method
			int count = 0;
			// Locals past the widened arguments hold the proxy objects made below; one more slot
			// is reserved when restorable indexes exist, because createLinearReps stores its map
			// there, at the slot read back as ALOAD(sizeOfArgs) before postServerNRMI.
			int nextAvailableSlot = ByteCodeUtility.getStackSize(methodSignature) +
									(restorableIndexes.length!=0?1:0);
			ArrayList<Instruction> parameterLocations = new ArrayList<Instruction>();
			for(int i=0; i<slots.length; i++){
				
				switch(argTypes[i].getType()){
				case Constants.T_BOOLEAN:
				case Constants.T_CHAR:
				case Constants.T_BYTE:
				case Constants.T_SHORT:
				case Constants.T_INT:
					parameterLocations.add(new ILOAD(slots[i]));
					break;
				case Constants.T_FLOAT:
					parameterLocations.add(new FLOAD(slots[i]));
					break;
				case Constants.T_DOUBLE:
					parameterLocations.add(new DLOAD(slots[i]));
					break;
				case Constants.T_LONG:
					parameterLocations.add(new LLOAD(slots[i]));
					break;
				case Constants.T_ARRAY:
				{
					// Reference indexes are 1-based and walked in order with count, so this works
					// only if the list is sorted ascending; an unsorted list leaves later
					// by-reference parameters passed as plain ALOADs.
					boolean isByRef = (count < referenceIndexes.length && 
											referenceIndexes[count] == i+1);
					String proxyName = getByteCodeProxyForType(sd.getArgType(i));
					if(isByRef) {
						int proxyNameIdx = cpg.addClass(proxyName);
						//Strip off the array syntax and the L...; around the name, so that
						//the type is only Proxy_Remote and not Proxy_Remote[]
						String nonArrayProxy = proxyName.substring(proxyName.lastIndexOf('[')+2,
								proxyName.length()-1);
						
						il.append(new ALOAD(slots[i]));
						il.append(new LDC_W(cpg.addClass(nonArrayProxy)));
						// The array passed by reference becomes an array of proxies of the same
						// shape; the element class is loaded as a constant so the helper knows
						// which proxy to build.
						il.append(new INVOKESTATIC(cpg.addMethodref("adaptive.runtime.reference.Helper", "createAndInitProxyArray", 
								"([Ljava/lang/Object;Ljava/lang/Class;)[Ljava/lang/Object;")));
						il.append(new CHECKCAST(proxyNameIdx));
						int storeLocation = nextAvailableSlot++;
						il.append(new ASTORE(storeLocation));
						parameterLocations.add(new ALOAD(storeLocation));
						
						count++;
					} else {
						parameterLocations.add(new ALOAD(slots[i]));
					}
					break;
					
				}
				case Constants.T_REFERENCE:
				{
					boolean isByRef = (count < referenceIndexes.length && 
							referenceIndexes[count] == i+1);
					String proxySourceName = getSourceCodeProxyForType(sd.getArgType(i));
					if(isByRef) {
						// The proxy is built around the caller's argument, whose declared type in
						// this method is already the remote interface, so the constructor takes
						// that interface, e.g. (Ladaptive/adapt/FooIface;)V.
						il.append(new NEW(cpg.addClass(proxySourceName)));
						il.append(new DUP());
						il.append(new ALOAD(slots[i]));
						String constrSignature = "(L" + 
						(getRemoteInterfaceForType(sd.getArgType(i))).replace('.', '/') +
						";)V";
						il.append(new INVOKESPECIAL(cpg.addMethodref(proxySourceName, "<init>", constrSignature )));
						int storeLocation = nextAvailableSlot++;
						il.append(new ASTORE(storeLocation));
						parameterLocations.add(new ALOAD(storeLocation));
						
						count++;
					} else {
						parameterLocations.add(new ALOAD(slots[i]));
					}
					break;
				}
				default:
					break;
				}
			}
			
			// Loads are collected first and appended only after all proxies are built and stored,
			// so the stack holds just "this" and the arguments in declared order when
			// INVOKEVIRTUAL runs.
			for (Instruction inst : parameterLocations) {
				il.append(inst);
			}
						
			//Call into the original method
			int idx = cpg.addMethodref(remoteClassName, origmethodName, origMethodSignature);
			il.append(new INVOKEVIRTUAL(idx));
			
			// Only for NRMI methods: the original result, if any, and the linear map are passed to
			// postServerNRMI, which returns the NRMIReturn that this method returns.
			if(restorableIndexes.length != 0){
				int sizeOfArgs = ByteCodeUtility.getStackSize(methodSignature);
				il.append(new ALOAD(sizeOfArgs));
				String methodSignatureFormatted = "";
				// The first parameter matches the original return type that is left on the stack;
				// all reference and array results are passed as Object, and void passes only the
				// map.
				switch(returnType.getType()){
				case Constants.T_BOOLEAN:
					methodSignatureFormatted = "(Z[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_CHAR:
					methodSignatureFormatted = "(C[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_FLOAT:
					methodSignatureFormatted = "(F[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_DOUBLE:
					methodSignatureFormatted = "(D[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_BYTE:
					methodSignatureFormatted = "(B[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_SHORT:
					methodSignatureFormatted = "(S[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_INT:
					methodSignatureFormatted = "(I[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_LONG:
					methodSignatureFormatted = "(J[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_VOID:
					methodSignatureFormatted = "([[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				case Constants.T_ARRAY:
				case Constants.T_REFERENCE:
					methodSignatureFormatted = "(Ljava/lang/Object;[[Ljava/lang/Object;)Ladaptive/runtime/nrmi/NRMIReturn;";
					break;
				default:
					break;
				}
				idx = cpg.addMethodref("adaptive.runtime.nrmi.Helper", 
						"postServerNRMI", methodSignatureFormatted);
				il.append(new INVOKESTATIC(idx));
				il.append(new ARETURN());
				
			} else if(_data.hasReturnBy().get(currentMethod)) { //creating object of Hider and returning
				//Values returned by remote reference are exported,
				//all other return values are wrapped in a Hider object
				By returnBy = _data.getReturnBy().get(currentMethod);
				int helperIdx =0;
				// Arrays keep their dimensions through export: a two-dimensional return uses
				// "([[Ljava/lang/Object;Ljava/lang/Class;)[[Ljava/rmi/Remote;".
				if(returnBy == By.RemoteReference) {
					SignatureData sig = new SignatureData(methodSignature);
					String strReturnType = sig.getReturnType();
					String arrayPrefix = getArrayPrefix(strReturnType);
					helperIdx = cpg.addMethodref("adaptive.runtime.reference.Helper", "export",
									"(" + arrayPrefix + "Ljava/lang/Object;Ljava/lang/Class;)" + arrayPrefix + "Ljava/rmi/Remote;");
					/*
					 * The code looks as follows:
					 * obj = Helper.export(obj, <remote interface class>)
					 * Checkcast <remote interface>
					 */
					
					int remoteIfaceIdx = cpg.addClass(getRemoteInterfaceForType(strReturnType));					
					il.append(new LDC_W(remoteIfaceIdx)); //pushes the remote interface
					il.append(new INVOKESTATIC(helperIdx)); 
					il.append(new CHECKCAST(arrayPrefix.length() == 0 ? remoteIfaceIdx : cpg.addClass(
							arrayPrefix + "L" + getRemoteInterfaceForType(strReturnType) + ";")));
					il.append(new ARETURN());
					
					// The declared return type must match the one added to the remote interface,
					// so it is rewritten the same way there and here.
					methodSignature = methodSignature.substring(0,
							methodSignature.indexOf(')')) + ")" + arrayPrefix + "L" + 
							getRemoteInterfaceForType(returnType.toString(), true) + ";";
				} else {
					// Completes the NEW/DUP pushed before the call, so the original return value
					// becomes the one constructor argument and the Hider stays on the stack for
					// ARETURN.
					il.append(new INVOKESPECIAL(cpg.addMethodref(
							"adaptive.runtime.copy.Hider", "<init>", "(Ljava/io/Serializable;)V")));
					methodSignature = methodSignature.substring(0,
							methodSignature.indexOf(')')) + ")" + "L" + 
							"adaptive.runtime.copy.Hider".replace('.', '/') + ";";
					il.append(new ARETURN());
				}
			} else {
				switch(returnType.getType()){
				case Constants.T_BOOLEAN:
				case Constants.T_CHAR:
				case Constants.T_BYTE:
				case Constants.T_SHORT:
				case Constants.T_INT:
					il.append(new IRETURN());
					break;
				case Constants.T_FLOAT:
					il.append(new FRETURN());
					break;
				case Constants.T_DOUBLE:
					il.append(new DRETURN());
					break;
				case Constants.T_LONG:
					il.append(new LRETURN());
					break;
				case Constants.T_VOID:
					il.append(new RETURN());
					break;
				case Constants.T_ARRAY:
				case Constants.T_REFERENCE:
					il.append(new ARETURN());
					break;
				default:
					break;
				}	
			}
			
			// NRMI methods always return NRMIReturn, whatever methodSignature says, in line with
			// the interface.
			MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, 
					restorableIndexes.length!=0?
					new ObjectType("adaptive.runtime.nrmi.NRMIReturn"):Type.getReturnType(methodSignature),
					Type.getArgumentTypes(methodSignature), 
					null, methodName, remoteClassName, il, cpg);
			
			mg.setMaxStack();
			mg.setMaxLocals();
			mg.stripAttributes(true);
			
			InstructionHandle[] handles = 
				mg.getInstructionList().getInstructionHandles();
			
			// Handlers are reset to cover the whole new body, with the last instruction also as
			// handler; the first handler with no catch type removes all handlers, including any
			// already changed.
			CodeExceptionGen[] exceptionGen = mg.getExceptionHandlers();
			//Correct the start, end and handler tag for the exceptions
			for(int i=0; i<exceptionGen.length; i++){
				if(exceptionGen[i].getCatchType() == null){ //this is a finally construct
					//All exception handlers of the method are removed, so
					//methods with finally blocks are not supported by NRMI
					mg.removeExceptionHandlers();
					break;
				}
				exceptionGen[i].setStartPC(handles[0]);
				exceptionGen[i].setEndPC(handles[handles.length-1]);
				exceptionGen[i].setHandlerPC(handles[handles.length-1]);
			}
			
			cg.addMethod(mg.getMethod());
		}
		
		jc = cg.getJavaClass();
		
		String fileName = _destinationDir + "/" 
		+ remoteClassName.replace('.', '/');
		try {
			jc.dump(new File(fileName + ".class"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the corresponding byte code name for the proxy class of the given source name
	 * @param className The name of the class for which the proxy class corresponding name is required.
	 * @return The proxy class byte code name corresp. to the supplied source code name.
	 */
	private String getByteCodeProxyForType(String className) {
		String prefix = "";
		if(className.contains("[]")) {
			for(int i=0; i<Utility.getArrayDimensions(className); i++)
				prefix = prefix + "[";
			className = className.substring(0, className.indexOf('['));
		}
		// Example: "com.x.Foo[][]" gives "[[Ladaptive.adapt.com.x.Foo_Proxy;"; dots are kept, as
		// they are passed to cpg.addClass.
		return prefix + "L" + "adaptive.adapt." + className
		+ "_Proxy" + ";";
	}
	
	/*
	 * Returns the corresponding source name for the 
	 * proxy class of the given source name
	 */
	private String getSourceCodeProxyForType(String className) {
		if(className.contains("[]")) {
			className = className.substring(0, className.indexOf('['));
		}
		// Array markers are dropped, so Foo and Foo[] share one proxy, adaptive.adapt.Foo_Proxy.
		return "adaptive.adapt." + className
		+ "_Proxy";
	}

	/*
	 * Returns the corresponding source name for the 
	 * remote interface of the given source name
	 */
	private String getRemoteInterfaceForType(String className) {
		return getRemoteInterfaceForType(className, false);
	}

	private void createRemoteClassStub(String remoteClassName) {
		String stubClassName = _data.getStubClassName();
		String[] env = new String[1];
		env[0] = "CLASSPATH=" + _destinationDir + System.getProperty("path.separator")
			+ "drmi.jar" + System.getProperty("path.separator") + _destinationDir + System.getProperty("path.separator")
			+ Utility.getCompilationClassPath();
		
		String[] cmd = new String[]{"rmic", "-v1.2", "-keep", "-J-mx1G",
				stubClassName.substring(0, (_data.getStubClassName().length()-"_Stub".length()))};
		int i= ExecutionManager.execute(cmd, env, new File("."), System.out, System.err);
		// A failed run only prints a warning; renameStub still runs afterwards.
		if (i != 0) {
			System.out.println("Warning: Compilation failed for " + cmd[cmd.length - 1]
				+ " with " + env[0]);
		}
		
		//Rename the existing stub class to *_Stub_Base
		renameStub(stubClassName);
	}

	/**
	 * Modifies the compiled stub class to make it <stub>_Base and strips off its final modifier.
	 */
	private void renameStub(String stubClassName) {
		// Read from the file rmic has just written, not from a copy cached earlier
		JavaClass jc = Utility.getJavaClassFresh(stubClassName);
		
		//Change the name of the class in the constant pool, so that the
		//code of the stub refers to the _Base class, not to the new stub
		String name = stubClassName.replace('.', '/');
		try {
			ConstantPoolReplacer cpr = new ConstantPoolReplacer(jc, name, name+"_Base");
			jc = cpr.replace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		ClassGen cg = new ClassGen(jc);
		cg.setClassName(stubClassName + "_Base");
		
		int access_flags = jc.getAccessFlags();
		// The final flag is cleared so the stub written later in source can extend this _Base
		// class.
		access_flags &= ~Constants.ACC_FINAL;
		cg.setAccessFlags(access_flags);
		
		jc = cg.getJavaClass();
		
		String fileName = _destinationDir + "/" 
		+ stubClassName.replace('.', '/');
		try {
			jc.dump(new File(fileName + "_Base.class"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Overrides existing methods in the stub or implements them if they do not exist
	 * Also creates new methods for RRMI methods
	 * 
	 * The new stub is generated as source code and then compiled with javac.
	 */
	private void overrideStubMethod(String stubClassName,
			String remoteInterface) {
		
		StubGenerator gen = new StubGenerator(stubClassName, remoteInterface, 
				_data);
		
		String fileName = _destinationDir + "/" 
		+ stubClassName.replace('.', '/') + ".java";
		try {
			System.out.println("Writing Stub " + fileName);
			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
			out.write(gen.toString());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Compile the stub
		String[] env = new String[1];
		env[0] = "CLASSPATH=" + _destinationDir + System.getProperty("path.separator")
			+ "drmi.jar" + System.getProperty("path.separator") + _destinationDir + System.getProperty("path.separator")
			+ Utility.getCompilationClassPath();
		String[] cmd = new String[]{"javac", fileName};
		int result = ExecutionManager.execute (cmd, env, new File("."), System.out, System.err);
		if (result != 0) {
			System.out.println("Warning: Compilation failed for " + cmd[cmd.length - 1]
				+ " with " + env[0]);
		}
	}

	/*
	 * Creates remote interfaces for every class that appears as a parameter
	 * or return type for any method. For any object which has to be used
	 * in a remote call, we need a remote interface for that class
	 */
	private void createRemoteInterfaces() {
		for(int curMethod=0; curMethod< _data.getMethodNames().size();
											curMethod++) {
		
			String methodSignature = _data.getMethodSignatures().get(
					curMethod);
			Type[] argTypes = Type.getArgumentTypes(methodSignature);
			
			int[] indexes = _data.getReferenceIndexes().get(
					curMethod);
			for(int i=0; i<indexes.length; i++) {
				addRemoteInterfaceToParam(Utility.stripArraySyntax(argTypes[indexes[i]-1].toString()));
			}
			
			if(_data.hasReturnBy().get(curMethod) &&
					_data.getReturnBy().get(curMethod) == By.RemoteReference) {
				addRemoteInterfaceToParam(Utility.stripArraySyntax(Type.getReturnType(methodSignature).toString()));
			}
		}
	}

	/*
	 * Adds remote interfaces
	 * To an array of a class, to return type or to argument
	 */
	private void addRemoteInterfaceToParam(
			String paramClassName) {
		
		String remoteInterface = Utility.getRemoteInterface(paramClassName);
		
		//If the parameter already implements a remote interface,
		//then ignore this
		if(remoteInterface != null) {
			System.out.println(paramClassName + " already implements remote interface. Skipping...");
			return;
		}
		createRemoteInterface(paramClassName);
	}

	private void createRemoteInterface(String paramClassName) {
		RemoteInterfaceGenerator rig = new RemoteInterfaceGenerator(paramClassName);
		
		String fileName = null;
		try {
			fileName = _destinationDir + "/adaptive/adapt/" + paramClassName.replace('.', '/') 
			+ "Iface" + ".java";
			System.out.println("Writing Remote Interface " + fileName);
			BufferedWriter out = Utility.getWriter(fileName);
			out.write(rig.toString());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// Compile the interface
		String[] env = new String[1];
		env[0] = "CLASSPATH=" + _destinationDir + System.getProperty("path.separator")
			+ "drmi.jar" + System.getProperty("path.separator") + _destinationDir + System.getProperty("path.separator")
			+ Utility.getCompilationClassPath();
		String[] cmd = new String[]{"javac", fileName};
		int result = ExecutionManager.execute (cmd, env, new File("."), System.out, System.err);
		if (result != 0) {
			System.out.println("Warning: Compilation failed for " + cmd[cmd.length - 1]
				+ " with " + env[0]);
		}
		
		
	}
	
	/*
	 * Creates proxy classes for every class 
	 * that is used which is used as a reference
	 * parameter or as a return type
	 */
	private void createProxyClasses() {
		
		for(int curMethod=0; curMethod< _data.getMethodNames().size();
		curMethod++) {
			
			String methodSignature = _data.getMethodSignatures().get(
					curMethod);
			Type[] argTypes = Type.getArgumentTypes(methodSignature);
			
			int[] indexes = _data.getReferenceIndexes().get(
					curMethod);
			// The loop goes one step past the parameters: the extra step makes a proxy for the
			// return type when it is returned by remote reference, and otherwise stops.
			for(int i=0; i<=indexes.length; i++) {
				String paramClassName = null;
				if(i==indexes.length) {
					if(_data.hasReturnBy().get(curMethod)
							&& (_data.getReturnBy().get(curMethod) == By.RemoteReference)) {
						paramClassName = Utility.stripArraySyntax(Type.getReturnType(methodSignature).toString());
					} else
						break;
				} else {
					paramClassName = Utility.stripArraySyntax(argTypes[indexes[i]-1].toString());
				}
			
				ProxyGenerator proxy = new ProxyGenerator(paramClassName);
				try {
					String fileName = _destinationDir + "/adaptive/adapt/" + paramClassName.replace('.', '/') 
					+ "_Proxy" + ".java";
					System.out.println("Writing Proxy " + fileName);
					BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
					out.write(proxy.toString());
					out.flush();
					out.close();
					// Compile the proxy
					String[] env = new String[1];
					env[0] = "CLASSPATH=" + _destinationDir + System.getProperty("path.separator")
						+ "drmi.jar" + System.getProperty("path.separator") + _destinationDir + System.getProperty("path.separator")
						+ Utility.getCompilationClassPath();
					String[] cmd = new String[]{"javac", fileName};
					int result = ExecutionManager.execute (cmd, env, new File("."), System.out, System.err);
					if (result != 0) {
						System.out.println("Warning: Compilation failed for " + cmd[cmd.length - 1]
							+ " with " + env[0]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
				
			}
		}
		
	}	

	
}
