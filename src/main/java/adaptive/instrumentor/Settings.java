/*
 * Shared constants: where generated code goes, the runtime helper and return classes it refers to,
 * and the suffixes appended to a simple class name, such as "Foo" giving "Foo_Proxy" and
 * "FooIface".
 */
package adaptive.instrumentor;

public abstract class Settings {
  public static final String GeneratedCodeDirectory = "/adaptive/adapt/"; 
  public static final String GeneratedCodePackagePrefix = "adaptive.adapt.";
  public static final String CopyReturnClass = "adaptive.runtime.copy.Hider";
  public static final String NRMIReturnClass = "adaptive.runtime.nrmi.NRMIReturn";
  /**
   * Same class as NRMIReturnClass, written in JVM type descriptor form.
   */
  public static final String NRMIReturnType = "Ladaptive/runtime/nrmi/NRMIReturn;";
  public static final String NRMIHelperClass = "adaptive.runtime.nrmi.Helper";
  public static final String RemoteReferenceHelperClass = "adaptive.runtime.reference.Helper";
  public static final String MethodNameSuffix = "__adaptive";
  public static final String RemoteIFaceSuffix = "Iface";
  public static final String ProxySuffix = "_Proxy"; 
  public static final String WrapperSuffix = "_Wrapper"; 
  public static final String StubBaseSuffix = "_Base"; 
}
