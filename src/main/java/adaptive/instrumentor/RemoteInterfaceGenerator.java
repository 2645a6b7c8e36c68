/*
 * Generates the source of an interface extending java.rmi.Remote, named after the target's simple
 * name plus the interface suffix and placed in the same package as the proxy. It applies the same
 * method filtering and parameter formatting as ProxyGenerator, so each forwarder in the proxy
 * matches a declared method here. Generation runs afresh on each toString call.
 */
package adaptive.instrumentor;

import adaptive.codebuilder.AccessLevel;
import adaptive.codebuilder.ClassGenerator;
import adaptive.codebuilder.IMethod;
import adaptive.misc.Utility;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class RemoteInterfaceGenerator extends AbstractClassGenerator {

  private String _baseClassName;
  private String _rootName;

  public RemoteInterfaceGenerator(String classToExtractFrom) {
    _baseClassName = classToExtractFrom;
    _rootName = _baseClassName.substring(_baseClassName.lastIndexOf('.') + 1,
                                         _baseClassName.length());
  }

  private String generate() {
    Class proxiedClass = null;
    try {
      proxiedClass = Class.forName(_baseClassName);
    } catch(ClassNotFoundException e) {
      throw new RuntimeException("Didn't find class: " + _baseClassName, e);
    }
    //Generate the remote interface needed to make RMI work
    ClassGenerator cg = new ClassGenerator(_rootName + Settings.RemoteIFaceSuffix);
    cg.setInterface(true);
    cg.setPackage(Utility.getPackageName(Settings.GeneratedCodePackagePrefix + _baseClassName));
    cg.getInterfaces().add("java.rmi.Remote");
    
    for (Method m : proxiedClass.getMethods()) {
      if (unsupportedMethod(m))
        continue;
      String returnType = Utility.getFormattedType(m.getReturnType().toString());
      Type paramTypes[] = m.getParameterTypes();
      String params[] = new String[paramTypes.length];
      for (int i=0; i< paramTypes.length; i++) {
        params[i] = Utility.getFormattedType(paramTypes[i].toString()) + " param" + i;
      }
      IMethod method = cg.addMethod(m.getName(), returnType, AccessLevel.Public, false, params);
      // Every method declares RemoteException, which is what the proxy's try/catch wraps.
      method.addThrows("java.rmi.RemoteException");
    }

    return cg.generateClass();

  }

  public String toString() {
    return generate();
  }

}
