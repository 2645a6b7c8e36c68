/*
 * Generates Java source for a proxy class that forwards calls to a remote-interface instance. The
 * target class is loaded by name through reflection each time toString is called, and the output
 * is named after its simple name plus the proxy suffix. The proxy implements the target if it is
 * an interface and extends it otherwise. Each public method kept by unsupportedMethod becomes a
 * forwarder that calls the same method on the stored field and rethrows RemoteException wrapped in
 * RuntimeException.
 */
package adaptive.instrumentor;

import adaptive.codebuilder.AccessLevel;
import adaptive.codebuilder.ClassGenerator;
import adaptive.codebuilder.CodeBuilder;
import adaptive.codebuilder.IMethod;
import adaptive.misc.Utility;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class ProxyGenerator extends AbstractClassGenerator {

  private String _baseClassName;
  private String _rootName;

  public ProxyGenerator(String classToWrap) {
    _baseClassName = classToWrap;
    // Takes the text after the last dot: "a.b.Foo" gives "Foo", and a name with no dot gives the
    // whole name, since lastIndexOf returns -1.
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
    //Generate a proxy object for client or server stub
    ClassGenerator cg = new ClassGenerator(_rootName + Settings.ProxySuffix);
    // The package is the prefix plus the proxied class's package, e.g. "adaptive.adapt.a.b", or
    // "adaptive.adapt" for a class in the default package.
    cg.setPackage(Utility.getPackageName(Settings.GeneratedCodePackagePrefix + _baseClassName));
    cg.addImport("java.rmi.RemoteException");

    if (Utility.isInterface(_baseClassName))
      cg.getInterfaces().add(_baseClassName);
    else
      cg.setSuperClass(_baseClassName);

    cg.addField(_rootName + Settings.RemoteIFaceSuffix, "proxy", AccessLevel.Private);
    // Named after the generated class with an empty return type; it takes the remote interface and
    // stores it in the field used by every forwarder.
    IMethod constructor = cg.addMethod(_rootName + Settings.ProxySuffix, "",
                                       _rootName + Settings.RemoteIFaceSuffix + " _proxy");
    constructor.getBody().appendLine("this.proxy = _proxy;");

    // getMethods returns all public methods, inherited ones included, so filtering relies on
    // unsupportedMethod.
    for (Method m : proxiedClass.getMethods()) {
      if (unsupportedMethod(m))
        continue;
      String returnType = Utility.getFormattedType(m.getReturnType().toString());
      Type paramTypes[] = m.getParameterTypes();
      String params[] = new String[paramTypes.length];
      for (int i=0; i< paramTypes.length; i++) {
        // Parameters are named by position, param0, param1 and so on, so the forwarding call below
        // can pass them on by index.
        params[i] = Utility.getFormattedType(paramTypes[i].toString()) + " param" + i;
      }
      IMethod method = cg.addMethod(m.getName(), returnType, AccessLevel.Public, false, params);
      CodeBuilder body = method.getBody();

      body.appendLine("try {");
      body.incrementTabs();

      // For "int add(int, int)" the body becomes: try { return proxy.add(param0, param1); }
      // catch(RemoteException e) { throw new RuntimeException(e); }.
      if (!returnType.equals("void"))
      body.append("return ");
      body.append("proxy." + m.getName() + "(");

      for (int i=0; i < paramTypes.length; i++) {
        body.append("param" + i);
        if (i < paramTypes.length - 1) {
          body.append(", ");
        }
      }
      body.appendLine(");");
      body.decrementTabs();
      // The remote interface declares RemoteException on every method, so the forwarding call must
      // catch it while the proxy keeps signatures that do not declare it.
      body.appendLine("} catch(RemoteException e) {");
      body.incrementTabs();
      body.appendLine("throw new RuntimeException(e);");
      body.decrementTabs();
      body.appendLine("}");
    }
    return cg.generateClass();
  }

  public String toString() {
    return generate();
  }

}
