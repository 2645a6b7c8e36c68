package adaptive.runtime.reference;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * The default InvocationHandler class that will be used to dynamically
 * export the nonremote object.
 *
 */
public class RemoteObjectInvocationHandler implements InvocationHandler {
    // The original object that has been wrapped by this object
    private Object _origObject;
    // The class to which the original object belongs. This is used to
    // restrict access to only those methods that belong to the remote
    // interface
    private Class _origClass;
    private static final long serialVersionUID = 1L;

    protected RemoteObjectInvocationHandler(Object origObj) throws RemoteException {
        _origObject = origObj;     // cache the original object being wrapped
        _origClass = _origObject.getClass();
    }

    /**
     * This method is invoked whenever a client performs a method invocation
     * on the remote object. The invoke method directly forwards the invocation
     * to the original object being wrapped. The cached original class
     * information is used to restrict access only to those methods that are
     * defined on the remote interface.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The lookup uses only public methods of the wrapped object's class, matched by name and
        // parameter types. A missing match throws NoSuchMethodException.
        Method m = _origClass.getMethod(method.getName(), method.getParameterTypes());
        // The class may be package-private or anonymous, though the method is public.
        m.setAccessible(true);
        // A static method ignores the target; an exception from the wrapped method is thrown as it
        // is, not wrapped in InvocationTargetException.
        try {
            return m.invoke(_origObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
