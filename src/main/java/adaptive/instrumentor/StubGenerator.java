package adaptive.instrumentor;

import adaptive.annotations.By;
import adaptive.codebuilder.ClassGenerator;
import adaptive.codebuilder.CodeBuilder;
import adaptive.codebuilder.IMethod;
import adaptive.misc.SignatureData;
import adaptive.misc.Utility;

import java.util.HashMap;

/**
 * Generates the source code that should be compiled into a class that will be
 * used as a "stub" for remote accesses. The generated code may contain calls
 * to classes in the adaptive.runtime.nrmi and adaptive.runtime.reference
 * packages, as well as any data types present in the copy-restorable objects.
 */
public class StubGenerator extends AbstractClassGenerator {
	/** Name of the class that acts as the stub. */
	private String stubClassName;
	/** The Remote interface that the stub will implement */
	private String remoteInterface;
	/** Simple container object for all the data that has been collected to
	 * help facilitate the copy-restore procedure. */
	private RestorableData _data;
	/** Maps a primitive return type name to the suffix of the matching
	 * adaptive.runtime.nrmi.Helper.postClientNRMI method. An empty
	 * string ("") represents void. Any other type uses "_Object". */
	private HashMap<String, String> NRMIReturnSuffix = new HashMap<String, String>();
	
	/**
	 * The primitive-name keys in the suffix map must match the text Utility.getFormattedType
	 * yields for a return type, or a primitive return falls through to the "_Object" branch.
	 */
	public StubGenerator(String _stubClassName, String _remoteInterface, RestorableData data) {
		stubClassName = _stubClassName;
		remoteInterface = _remoteInterface;
		this._data = data;
		
		NRMIReturnSuffix.put("byte", "_byte");
		NRMIReturnSuffix.put("char", "_char");
		NRMIReturnSuffix.put("double", "_double");
		NRMIReturnSuffix.put("long", "_long");
		NRMIReturnSuffix.put("int", "_int");
		NRMIReturnSuffix.put("float", "_float");
		NRMIReturnSuffix.put("boolean", "_boolean");
		NRMIReturnSuffix.put("short", "_short");
		NRMIReturnSuffix.put("void", "");
	}
	
	/**
	 * Generates the actual source code that this object represents. The class
	 * name is used as the root name for the generated class.
	 */
	private String generate() {
		String packageName = Utility.getJavaClass(_data.getRemoteClassName()).getPackageName();
		// With no dot in the name, lastIndexOf returns -1 and the whole name is kept as the root
		// name.
		String rootName = stubClassName.substring(stubClassName.lastIndexOf('.')+1);
		ClassGenerator cg = new ClassGenerator(rootName);
		cg.setFinal(true);
		cg.setPackage(packageName);
		cg.addImport("java.rmi.server.UnicastRemoteObject");
		// No import of the generated adaptive.adapt package: it exists only when a parameter or
		// result passes by remote reference, and every name below is fully qualified.
		// The generated class extends a "_Base" class named from the root name, and its
		// constructor hands the RemoteRef straight to that superclass.
		cg.setSuperClass(rootName + "_Base");
		cg.getInterfaces().add(remoteInterface);
		IMethod constructor = cg.addMethod(rootName, "", "java.rmi.server.RemoteRef ref");
		constructor.getBody().appendLine("super(ref);");
		// The method names, the signatures, the restorable indexes, the reference indexes and the
		// return-by lists in _data are all read at the same index, so they must be the same length
		// and in the same order.
		for(int curMethod = 0;curMethod<_data.getMethodNames().size();curMethod++) {
			String methodSignature = _data.getMethodSignatures().get(curMethod);
			String methodName = _data.getMethodNames().get(curMethod);
			SignatureData sig = new SignatureData(methodSignature);
			String returnType = Utility.getFormattedType(sig.getReturnType());
			
			String[] paramTypes = new String[sig.numArguments()];
			String[] params = new String[sig.numArguments()];
			int[] arrayDimensions = new int[sig.numArguments()];
			for(int i = 0;i<paramTypes.length;i++) {
				paramTypes[i] = Utility.getFormattedType(sig.getArgType(i));
				// The declared parameter keeps its array syntax. paramTypes is then stripped to
				// the element type, and the dimension count is kept apart so later code can add
				// the brackets back.
				params[i] = paramTypes[i] + " param" + i;
				arrayDimensions[i] = Utility.getArrayDimensions(paramTypes[i]);
				paramTypes[i] = Utility.stripArraySyntax(paramTypes[i]);
			}
			
			IMethod meth = cg.addMethod(methodName, returnType, params);
			meth.addThrows("java.rmi.RemoteException");
			CodeBuilder body = meth.getBody();
			body.appendLine("try {");
			body.incrementTabs();
			getDelegateCall(curMethod, body, methodName, returnType, paramTypes, arrayDimensions);
			body.decrementTabs();
			// RuntimeException and RemoteException are rethrown unchanged. Only other checked
			// exceptions from the delegate get wrapped in UnexpectedException, so the stub throws
			// nothing beyond RemoteException.
			body.appendLine("} catch (java.lang.RuntimeException e) {");
			body.incrementTabs();
			body.appendLine("throw e;");
			body.decrementTabs();
			body.appendLine("} catch (java.rmi.RemoteException e) {");
			body.incrementTabs();
			body.appendLine("throw e;");
			body.decrementTabs();
			body.appendLine("} catch (java.lang.Exception e) {");
			body.incrementTabs();
			body.appendLine("throw new java.rmi.UnexpectedException(\"undeclared checked exception\", e);");
			body.decrementTabs();
			body.appendLine("}");
		}
		return cg.generateClass();
	}
	
	/**
	 * Method that creates a linear representation for a specific method.
	 * Each copy-restorable parameter is passed to
	 * adaptive.runtime.nrmi.Helper.getLinearRep as a single Object.
	 * @param methodIdx Index into _data defining which method to write the
	 * code for.
	 * @param body CodeBuilder to use for code generation.
	 */
	private void createLinearRep(int methodIdx, CodeBuilder body) {
		// restoreIndexes holds 1-based parameter positions. Position 2 becomes "param1".
		int[] restoreIndexes = _data.getRestorableIndexes().get(methodIdx);
		
		// linearRep has one row for each copy-restorable parameter, in the order of
		// restoreIndexes. It must be declared before the call because the copy-restore wrapper
		// passes it to postClientNRMI.
		body.appendLine("Object[][] linearRep = new Object[" +
				restoreIndexes.length + "][];");
		for(int i = 0;i < restoreIndexes.length;i++) {
			body.appendLine("linearRep["+i+"] = " +
					"adaptive.runtime.nrmi.Helper" +
					".getLinearRep(param" + (restoreIndexes[i] - 1) + ");");
		}
	}
	
	/**
	 * Method that writes out the code that will delegate to the real underlying
	 * implementation.
	 * @param methodIdx Index into _data specifying which method is in question.
	 * @param body CodeBuilder that is to be used for code generation.
	 * @param methodName Name of the method that will eventually be delegated-to.
	 * @param returnType "Clean" return type of the method being delegated to.
	 * That is, the type where for all intents and purposes, the copy-restore
	 * mechanism can be ignored.
	 * @param paramTypes "Clean" parameter types of the method being delegated
	 * to (i.e. with the copy-restore mechanism ignored). The indices of this
	 * array are aligned with those of params from the method that is being 
	 * generated.
	 * @param arrayDimensions Integers representing how many dimensions each 
	 * parameter has. The indices of this array are aligned with those of params
	 *  from the method that is being generated. Non-array types have their 
	 *  dimension set to 0. 
	 */
	private void getDelegateCall(int methodIdx, CodeBuilder body,
			String methodName, String returnType, String[] paramTypes,
			int[] arrayDimensions) {
		int[] restoreIndexes = _data.getRestorableIndexes().get(methodIdx);
		// A null or empty index array means the method has no copy-restore parameters.
		// createLinearRep is only reached when the array is non-empty, so its own null case never
		// arises.
		boolean hasCopyRestoreParameters = (restoreIndexes!=null)&&(restoreIndexes.length>0);
		if(hasCopyRestoreParameters) {
			createLinearRep(methodIdx, body);
		}
		// "return " has to come before any wrapper text, because both wrappers open expressions
		// that the delegate call completes.
		if(!returnType.equals("void"))
			body.append("return ");
		
		String remoteReferenceWrapperEnd = "";
		// The return-by wrapper opens outermost, so its closing text is appended last. A
		// copy-restore method has none: its result comes back inside the NRMIReturn, as it is.
		boolean hasReturnBy = _data.hasReturnBy().get(methodIdx);
		if(hasReturnBy && !hasCopyRestoreParameters) {
			remoteReferenceWrapperEnd = getReturnByWrapper(methodIdx, body,
					returnType);
		}
		
		//In the case that the method does not have any copy-restore parameters,
		//the delegate call is very straightforward.
		if(!hasCopyRestoreParameters) {
			body.append(methodName+"__adaptive"+"(");
			getDelegateParameters(methodIdx, body, paramTypes, arrayDimensions);
			body.append(")");
			body.append(remoteReferenceWrapperEnd);
			body.appendLine(";");
			return;
		}
		
		//Otherwise, the call is wrapped in the copy-restore helper...
		String copyRestoreWrapperEnd = getCopyRestoreWrapper(methodIdx, body, methodName,
				returnType);
		
		getDelegateParameters(methodIdx, body, paramTypes, arrayDimensions);
		body.append(copyRestoreWrapperEnd);
		body.append(remoteReferenceWrapperEnd);
		body.appendLine(";");
	}
	
	private String getRemoteInterfaceForType(String className) {
		if(className.contains("[]")) {
			// Any array syntax is cut from the first '[' onward. "Foo[][]" maps to
			// "adaptive.adapt.FooIface", and the callers add the brackets back.
			className = className.substring(0, className.indexOf('['));
		}
		return "adaptive.adapt."+className+"Iface";
	}
	
	/**
	 * Writes the necessary code at the beginning of a delegate method to handle
	 * copy-restore mechanisms (i.e. the unwrapping).
	 * @param methodIdx Index into _data specifying which method is in question.
	 * @param body CodeBuilder that is to be used for code generation.
	 * @param methodName Name of the method that will eventually be delegated-to.
	 * @param returnType "Clean" return type of the method being delegated to.
	 * That is, the type where for all intents and purposes, the copy-restore
	 * mechanism can be ignored.
	 * @return Returns a String that should be appended to the delegate call
	 * after all of the parameters. This call should be made independent of
	 * any return-by wrapper that will be later appended. The String closes
	 * the delegate call and passes linearRep to the helper.
	 */
	private String getCopyRestoreWrapper(int methodIdx, CodeBuilder body, String methodName,
			String returnType) {
		String type = null;
		// Primitive and void returns use the typed helper with no cast. Every other type goes
		// through postClientNRMI_Object, and its result is cast to the declared type: the server
		// of a copy-restore method sends its result as it is, whatever its return-by.
		if(NRMIReturnSuffix.containsKey(returnType)) {
			type = NRMIReturnSuffix.get(returnType);
		} else {
			type = "_Object";
			body.append("("+returnType+")");
		}
		body.append("adaptive.runtime.nrmi.Helper.postClientNRMI"+type+"(");
		body.append(methodName+"__adaptive"+"(");
		// This closes both the inner delegate call and the helper call.
		return "), linearRep)";
	}
	
	/**
	 * Writes the necessary code at the beginning of a delegate method to handle
	 * a by-reference return object (i.e. the wrapping).
	 * @param methodIdx Index into _data specifying which method is in question.
	 * @param body CodeBuilder that is to be used for code generation.
	 * @param returnType "Clean" return type of the method being delegated to.
	 * That is, the type where for all intents and purposes, the copy-restore
	 * mechanism can be ignored.
	 * @return Returns a String that should be appended to the delegate call
	 * after all of the parameters. This call should be made independent of
	 * any copy-restore wrapper that will be later appended. The String might
	 * only contain the necessary syntax to "close" this step of the call
	 * (i.e. ); or it may possibly contain the necessary syntax to properly
     * create and initialize a remote reference.
	 */
	private String getReturnByWrapper(int methodIdx, CodeBuilder body, String returnType) {
		By returnBy = _data.getReturnBy().get(methodIdx);
		// returnType still carries its array syntax here, so the dimension count comes from it
		// directly.
		int dimensions = Utility.getArrayDimensions(returnType);
		if(returnBy==By.RemoteReference) {
			//Need to create a new remote object...
			if(dimensions == 0) {
				body.append("new "+getSourceCodeProxyForType(returnType)+"(");
				return ")";
			} else {
				body.append("("+getSourceCodeProxyForType(returnType));
				for(int i = 0;i<dimensions;i++)
					body.append("[]");
				body.append(")");
				body.append("adaptive.runtime.reference.Helper.createAndInitProxyArray(");
				return ", "+getSourceCodeProxyForType(returnType)+".class)";
			}
		} else {
			//Need to extract the value from the Hider...
			body.append("("+returnType+")");
			// Without RemoteReference the delegate is taken to return a Hider. The value is
			// unwrapped and cast back to the declared type.
			return ".getObject()";
		}
	}
	
	/**
	 * Writes the necessary code to the method body that will provide the 
	 * parameters in the delegate call. This may include the
	 * adaptive.runtime.reference.Helper.export(...) call for a by-reference
	 * parameter.
	 * @param methodIdx Index into _data specifying which method is in question.
	 * @param body CodeBuilder that is to be used for code generation.
	 * @param paramTypes "Clean" parameter types (i.e. with the copy-restore
	 * mechanism ignored). The indices of this array are aligned with those
	 * of params from the method that is being generated.
	 * @param arrayDimensions Array containing integers representing how many
	 * dimensions each parameter has. The indices of this array are aligned
	 * with those from params in the custom method. Non-array types have
	 * their dimension set to 0. 
	 */
	private void getDelegateParameters(int methodIdx, CodeBuilder body,
			String[] paramTypes, int[] arrayDimensions) {
		// referenceIndexes is read without a null check, so every method needs a non-null array
		// here, even if it is empty.
		int[] referenceIndexes = _data.getReferenceIndexes().get(methodIdx);
		int[] restoreIndexes = _data.getRestorableIndexes().get(methodIdx);
		
		//referenceIndexes holds 1-based parameter positions
		int index = 0;
		for(int i = 0;i<paramTypes.length;i++) {
			int copyRestoreIndex = 0;
			// The single cursor requires referenceIndexes to be sorted in ascending order with no
			// duplicates. A position that is out of order is never matched, and that parameter is
			// passed unwrapped.
			if(index<referenceIndexes.length && referenceIndexes[index]==i+1) {
				index++;
				//Need to create a new remote reference...
				body.append("("+getRemoteInterfaceForType(paramTypes[i]));
				if(arrayDimensions[i]>0)
					for(int j = 0;j<arrayDimensions[i];j++)
						body.append("[]");
				body.append(")");
				body.append("adaptive.runtime.reference.Helper.export(param"+i+", "+
						getRemoteInterfaceForType(paramTypes[i])+
						".class" + ")");
			} else {
				body.append("param" + i);
			}
			if(i<paramTypes.length-1)
				body.append(", ");
		}
	}
	
	private String getSourceCodeProxyForType(String className) {
		if(className.contains("[]")) {
			className = className.substring(0, className.indexOf('['));
		}
		// This mirrors getRemoteInterfaceForType but gives the "_Proxy" class name.
		return "adaptive.adapt."+className+"_Proxy";
	}
	
	@Override
	public String toString() {
		return generate();
	}
}
