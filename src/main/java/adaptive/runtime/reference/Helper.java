package adaptive.runtime.reference;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.util.WeakHashMap;

import sun.rmi.server.UnicastServerRef;

/**
 * The Helper class provides methods for exporting nonremote objects for remote access.
 *
 */
public abstract class Helper {
  /**
   * Keys are held weakly, so an entry goes away once the caller drops its object; the wrapper,
   * whose handler holds the object, is held weakly too. Lookups use the object's equals and
   * hashCode, so two equal objects share one wrapper.
   */
  private static WeakHashMap<Object, WeakReference<Remote>> cache = new WeakHashMap<Object, WeakReference<Remote>>(); // <unremote object, remote object pair>

  /**
   * This method accepts a possible non-remote object and exports it. It returns
   * a Proxy instance of the remoteInterface that can be served remotely.
   * @param nonRemoteObj - The possible non-remote object
   * @param remoteInterface - The interface implemented by returned object
   * @return Proxy instance i.e. remoteized object to be sent across the RMI call
   */
  public static synchronized Remote export(Object nonRemoteObj, Class remoteInterface) throws RemoteException {
    try {
      if (nonRemoteObj == null) { // null
        return null;
      }

      // search cache first
      WeakReference<Remote> entry = cache.get(nonRemoteObj);
      Remote cached = (entry == null) ? null : entry.get();
      if (cached != null) {
        // A repeated export returns the same exported proxy instead of exporting the object a
        // second time.
        return cached;
      }

      // Wrap the object in a proxy implementing the remote interface.
      Remote remoteWrapper = (Remote)Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[]{remoteInterface},
        new RemoteObjectInvocationHandler(nonRemoteObj));

      // Export the instance and return it
      UnicastServerRef sref = new UnicastServerRef(false);
      // With a null skeleton class and a non-permanent flag the export only reaches this proxy.
      sref.exportObject(remoteWrapper, null, false);
      
      // The cache is filled only after a successful export, so a failed export is retried on the
      // next call.
      cache.put(nonRemoteObj, new WeakReference<Remote>(remoteWrapper));
      
      return remoteWrapper;
    }
    catch (IllegalArgumentException e) {
      // The caller must not go on without a remote object.
      throw new ExportException("Cannot export a " + nonRemoteObj.getClass().getName() + " as " + remoteInterface.getName(), e);
    }
  }

  /**
   * A method that accepts an array of possible non-remote objects and exports
   * them. It returns an array of remote wrappers that can now be served
   * using RMI.
   * @param nonRemoteObjArray - The possible non-remote objects
   * @param remoteInterface - The interface implemented by the returned objects
   * @return array of exported proxy instances, or null
   */
  public static Remote[] export(Object[] nonRemoteObjArray, Class remoteInterface) throws RemoteException {
    try {
      if (nonRemoteObjArray == null) {
        return null;
      }

      // The array's component type is the remote interface, so a caller can cast the result to
      // that interface's array type.
      Remote[] remoteWrapper = (Remote[])Array.newInstance(remoteInterface, nonRemoteObjArray.length);

      for (int i = 0; i < nonRemoteObjArray.length; i++) {
        // Elements bypass the cache, so every call exports fresh wrappers even for objects already
        // exported. A null element stays null.
        if (nonRemoteObjArray[i] == null) continue;
        remoteWrapper[i] = (Remote)Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class[]{remoteInterface},
          new RemoteObjectInvocationHandler(nonRemoteObjArray[i]));

        UnicastServerRef sref = new UnicastServerRef(false);
        sref.exportObject(remoteWrapper[i], null, false);
      }
      return remoteWrapper;
    }
    catch (IllegalArgumentException e) {
      // The caller must not go on without its remote objects.
      throw new ExportException("Cannot export the elements as " + remoteInterface.getName(), e);
    }
  }

   /**
   * A method that accepts an array of possible remote objects and create a proxy
   * Syntax: remote array -> reference array
   * @param references - The possible remote objects
   * @param proxyClass - The class of the proxies to create
   * @return array of proxy instances, or null for a null array
   */
  public static<R> Object[] createAndInitProxyArray(R[] references, Class proxyClass) {
    if (references == null) {
      return null;
    }

    Object[] array = (Object[])Array.newInstance(proxyClass, references.length);

    // Takes the first public constructor and passes it one argument, so the proxy class needs a
    // single one-argument public constructor.
    Constructor c = proxyClass.getConstructors()[0]; // assume we have only one

    for (int i=0; i<references.length; i++) {
      try {
        // A failure ends the call, so no slot is silently left null.
        array[i] = c.newInstance(references[i]);
      }
      catch (InstantiationException | IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      catch (InvocationTargetException e) {
        throw new IllegalStateException(e.getCause());
      }
    }

    return array;
  }
}
