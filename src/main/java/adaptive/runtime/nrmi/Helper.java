package adaptive.runtime.nrmi;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copy-restore at run time. Before the call, client and server each take a linear map of the
 * copy-restore arguments: every object reachable from them, in an order that depends only on the
 * shape of the object graph. After the call the server sends its map back with the result, and
 * the client copies the state of each returned object into its original at the same position.
 */
public abstract class Helper {

	/**
	 * Every object reachable from obj (itself, its non-static non-transient fields, array
	 * elements), each once, depth first. Objects of JDK classes are listed but not entered.
	 */
	public static Object[] getLinearRep(Object obj) {
		// Objects in the order found; positions must match between client and server.
		List<Object> list = new ArrayList<Object>();
		// Keyed by identity, so equal but distinct objects are each listed and cycles end.
		Map<Object, Object> seen = new IdentityHashMap<Object, Object>();
		// An explicit stack instead of recursion, so long chains of next links cannot overflow the
		// call stack.
		ArrayList<Object> stack = new ArrayList<Object>();
		stack.add(obj);
		while (!stack.isEmpty()) {
			Object o = stack.remove(stack.size() - 1);
			// Nulls are not listed. Positions still agree, because both sides have the same null
			// references.
			if (o == null || seen.containsKey(o))
				continue;
			seen.put(o, o);
			list.add(o);
			List<Object> children = new ArrayList<Object>();
			// Only reference arrays are entered; primitive arrays are listed with no children.
			if (o instanceof Object[]) {
				children.addAll(Arrays.asList((Object[]) o));
			} else if (!isSystemObject(o)) {
				// Primitive fields hold no objects; copyState copies their values later.
				for (Field f : fields(o.getClass()))
					if (!f.getType().isPrimitive())
						children.add(get(f, o));
			}
			// Pushed in reverse so the first child is popped first. Example: Data(4) with items
			// [first, Data(2)] and next = first gives [d, items array, first, Data(2)].
			for (int i = children.size() - 1; i >= 0; i--)
				stack.add(children.get(i));
		}
		return list.toArray();
	}

	public static NRMIReturn postServerNRMI(Object[][] map) {
		// For void methods.
		return new NRMIReturn(null, map);
	}

	public static NRMIReturn postServerNRMI(Object result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	/**
	 * The primitive overloads let generated code pass any return type; each value is boxed into
	 * the Object result.
	 */
	public static NRMIReturn postServerNRMI(boolean result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(char result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(float result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(double result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(byte result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(short result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(int result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	public static NRMIReturn postServerNRMI(long result, Object[][] map) {
		return new NRMIReturn(result, map);
	}

	/**
	 * Restores the client's objects from the server's map and returns the result, in which
	 * references to returned objects that have a client original are replaced by the original.
	 */
	public static Object postClientNRMI(NRMIReturn ret, Object[][] clientMap) {
		Map<Object, Object> originals = new IdentityHashMap<Object, Object>();
		Object[][] serverMap = ret.getMap();
		// One row per copy-restore argument, in the same order on both sides. The inner loop stops
		// at the shorter row, so extra server objects are treated as new.
		for (int row = 0; row < clientMap.length; row++)
			for (int i = 0; i < clientMap[row].length && i < serverMap[row].length; i++)
				if (!isSystemObject(clientMap[row][i]))
					originals.put(serverMap[row][i], clientMap[row][i]);
		Map<Object, Object> done = new IdentityHashMap<Object, Object>();
		// All originals are filled before the result is translated, so the result sees their new
		// state.
		for (Map.Entry<Object, Object> e : originals.entrySet())
			copyState(e.getKey(), e.getValue(), originals, done);
		// Example: split's result.next is the server's copy of d, replaced here by the client's c.
		return translate(ret.getResult(), originals, done);
	}

	public static Object postClientNRMI_Object(NRMIReturn ret, Object[][] clientMap) {
		return postClientNRMI(ret, clientMap);
	}

	public static byte postClientNRMI_byte(NRMIReturn ret, Object[][] clientMap) {
		// The value was boxed by the matching postServerNRMI overload; unboxing throws if the
		// server sent another type or null.
		return (Byte) postClientNRMI(ret, clientMap);
	}

	public static char postClientNRMI_char(NRMIReturn ret, Object[][] clientMap) {
		return (Character) postClientNRMI(ret, clientMap);
	}

	public static double postClientNRMI_double(NRMIReturn ret, Object[][] clientMap) {
		return (Double) postClientNRMI(ret, clientMap);
	}

	public static long postClientNRMI_long(NRMIReturn ret, Object[][] clientMap) {
		return (Long) postClientNRMI(ret, clientMap);
	}

	public static int postClientNRMI_int(NRMIReturn ret, Object[][] clientMap) {
		return (Integer) postClientNRMI(ret, clientMap);
	}

	public static float postClientNRMI_float(NRMIReturn ret, Object[][] clientMap) {
		return (Float) postClientNRMI(ret, clientMap);
	}

	public static boolean postClientNRMI_boolean(NRMIReturn ret, Object[][] clientMap) {
		return (Boolean) postClientNRMI(ret, clientMap);
	}

	public static short postClientNRMI_short(NRMIReturn ret, Object[][] clientMap) {
		return (Short) postClientNRMI(ret, clientMap);
	}

	/** Copies the non-static non-transient state of from into to, translating references. */
	private static void copyState(Object from, Object to, Map<Object, Object> originals,
			Map<Object, Object> done) {
		// Reference arrays are filled element by element, each element translated.
		if (from instanceof Object[]) {
			Object[] src = (Object[]) from;
			for (int i = 0; i < src.length; i++)
				Array.set(to, i, translate(src[i], originals, done));
		} else if (from.getClass().isArray()) {
			System.arraycopy(from, 0, to, 0, Array.getLength(from));
		} else {
			// Field.set unboxes primitive values. References go through translate first, so they
			// point at client originals.
			for (Field f : fields(from.getClass()))
				set(f, to, translate(get(f, from), originals, done));
		}
	}

	/**
	 * The client's original of obj if it has one; otherwise obj itself, whose references are
	 * translated in turn, since it is new on the server.
	 */
	private static Object translate(Object obj, Map<Object, Object> originals,
			Map<Object, Object> done) {
		if (obj == null)
			return null;
		if (originals.containsKey(obj))
			return originals.get(obj);
		// Marked before the recursion, so cycles among new objects, e.g. fresh.next = d, end.
		if (!done.containsKey(obj)) {
			done.put(obj, obj);
			// JDK objects are returned as they are, not entered.
			if (obj instanceof Object[] || !isSystemObject(obj))
				copyState(obj, obj, originals, done);
		}
		return obj;
	}

	private static boolean isSystemObject(Object o) {
		String name = o.getClass().getName();
		// ArrayList and other collections count as JDK objects, so their elements are never mapped
		// or restored.
		return !o.getClass().isArray() && (name.startsWith("java.") || name.startsWith("javax."));
	}

	/** Non-static non-transient fields of c and its superclasses below the JDK's, in a fixed order. */
	private static List<Field> fields(Class<?> c) {
		List<Field> result = new ArrayList<Field>();
		// The walk stops at the first java.* superclass, so JDK fields are never read or set.
		for (; c != null && !c.getName().startsWith("java."); c = c.getSuperclass()) {
			Field[] declared = c.getDeclaredFields();
			// getDeclaredFields has no set order. Sorting by name gives both JVMs the same order,
			// which the position matching relies on.
			Arrays.sort(declared, new Comparator<Field>() {
				public int compare(Field a, Field b) {
					return a.getName().compareTo(b.getName());
				}
			});
			for (Field f : declared) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
					f.setAccessible(true);
					result.add(f);
				}
			}
		}
		return result;
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field f, Object o, Object value) {
		try {
			f.set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
