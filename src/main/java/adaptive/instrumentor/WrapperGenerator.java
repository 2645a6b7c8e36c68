package adaptive.instrumentor;

import adaptive.codebuilder.ClassGenerator;
import adaptive.codebuilder.CodeBuilder;
import adaptive.codebuilder.IMethod;
import adaptive.misc.Utility;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * A class responsible for writing the code that will represent a wrapper
 * around a system or external class. The wrapper delegates every supported
 * public method to a proxy instance. Final classes cannot be wrapped.
 */
@Deprecated
public class WrapperGenerator extends AbstractClassGenerator {
	private String _rootName;
	private String _systemClassName;
	private String _remoteInterfaceSuffix;
	private String _wrapperSuffix;
	
	/**
	 * Creates a WrapperGenerator to produce code that will be compiled into an
	 * object that will act as a local reference to the given class.
	 * @param classToWrap The qualified class name to wrap
	 * @param remoteInterfaceSuffix String to append to the original java class
	 * name to get the name of the interface that this wrapper should implement
	 * @param wrapperSuffix String to append to the original java class name
	 * to get the name of the generated wrapper
	 */
	public WrapperGenerator(String classToWrap, 
			String remoteInterfaceSuffix, String wrapperSuffix) {
		_systemClassName = classToWrap;
		_rootName = _systemClassName.substring(_systemClassName.lastIndexOf('.')+1,
				_systemClassName.length());
		_remoteInterfaceSuffix = remoteInterfaceSuffix;
		_wrapperSuffix = wrapperSuffix;
	}
	
	private String generate() {
		Class systemClass = null;
		try {
			systemClass = Class.forName(_systemClassName);
		} catch(ClassNotFoundException e) {
			throw new RuntimeException("Didn't find class: "+_systemClassName, e);
		}
		
		// A final class cannot be subclassed, so the wrapper could not extend it.
		if(Modifier.isFinal(systemClass.getModifiers())) {
			throw new RuntimeException("System class "+_systemClassName+
					" is final. Final classes cannot be passed by remote reference!");
		}
		
		//First thing we need to do is write out the class declaration...
		ClassGenerator wrapper = new ClassGenerator(_rootName + _wrapperSuffix);
		wrapper.setPackage("adaptive.adapt");
		wrapper.addImport(_systemClassName);
		wrapper.addImport("java.rmi.RemoteException");
		wrapper.getInterfaces().add(_rootName + _remoteInterfaceSuffix);
		// A concrete class is extended, but an interface is implemented. Either way the wrapper
		// can stand in where the system type is expected.
		if(!Utility.isInterface(_systemClassName)) {
			wrapper.setSuperClass(_systemClassName);
		} else {
			wrapper.getInterfaces().add(_systemClassName);
		}
		wrapper.addField(_rootName, "proxy");
		IMethod constructor = wrapper.addMethod(_rootName + _wrapperSuffix, "", _rootName+" _proxy");
		constructor.getBody().appendLine("this.proxy = _proxy;");
		
		//Now we'll generate the method declarations.
		for(Method m:systemClass.getMethods()) {
			// Methods that unsupportedMethod rejects get no wrapper method at all. Any others
			// inherited from a superclass still run the superclass code instead of the proxy.
			if(unsupportedMethod(m))
				continue;

			// This works from Class.toString() text, such as "class java.lang.String" or "int".
			// Utility.getFormattedType has to turn that into source syntax.
			String returnType = Utility.getFormattedType(m.getReturnType().toString());
			Type[] paramTypes = m.getParameterTypes();
			String[] params = new String[paramTypes.length];
			for(int i = 0;i<paramTypes.length;i++) {
				params[i] = Utility.getFormattedType(paramTypes[i].toString())
					+" param" + i;
			}
			IMethod method = wrapper.addMethod(m.getName(), returnType, params);
			CodeBuilder body = method.getBody();
			body.appendLine("try {");
			body.incrementTabs();
			if(!returnType.equals("void")) {
				body.append("return ");
			}
			body.append("proxy."+m.getName()+"(");
			for(int i = 0;i<paramTypes.length;i++) {
				body.append("param"+i);
				if(i<paramTypes.length-1)
					body.append(", ");
			}
			body.appendLine(");");
			body.decrementTabs();
			// Every exception from the proxy, checked or unchecked, comes out as a
			// RuntimeException, so the generated methods declare no throws.
			body.appendLine("} catch(Exception e) {");
			body.incrementTabs();
			body.appendLine("throw new RuntimeException(e);");
			body.decrementTabs();
			body.appendLine("}");
		}

		return wrapper.generateClass();
	}
	
	/**
	 * Returns the generated source code of the wrapper.
	 */
	@Override
	public String toString() {
		return generate();
	}
	
	public String getWrapperName() {
		return _rootName + _wrapperSuffix;
	}
}
