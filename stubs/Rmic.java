/*
 * Stand-in for the JDK's rmic (gone since Java 15), written for this project's instrumentor.
 * Usage: rmic [-v1.2] [-keep] [-J<flag>] <class>...
 * For each remote class it writes <pkg>/<Class>_Stub.java under the current directory and
 * compiles it with --release 8 (so BCEL 5.2 can read it): a final class that extends
 * java.rmi.server.RemoteStub, implements the class's remote interfaces, has a
 * (java.rmi.server.RemoteRef) constructor and forwards every remote method through
 * ref.invoke(this, method, args, hash) with the hash that RMI's server side computes.
 * The classes are loaded from CLASSPATH. Without -keep the source is deleted.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.tools.ToolProvider;

public class Rmic {

	public static void main(String[] args) throws Exception {
		boolean keep = false;
		int status = 0;
		for (String arg : args) {
			// Every other option, -v1.2 and -J flags included, is skipped here; JDK rmic hands
			// each -J flag to the Java runtime it runs on, which this class never does.
			if (arg.equals("-keep")) {
				keep = true;
			} else if (!arg.startsWith("-")) {
				status |= generate(arg, keep);
			}
		}
		System.exit(status);
	}

	static int generate(String className, boolean keep) throws Exception {
		Class<?> c = Class.forName(className);
		Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Class<?> i : k.getInterfaces())
				if (Remote.class.isAssignableFrom(i) && i != Remote.class)
					ifaces.add(i);
		if (ifaces.isEmpty()) {
			System.err.println("rmic: " + className + " implements no remote interface");
			return 1;
		}
		Map<String, Method> methods = new LinkedHashMap<String, Method>();
		for (Class<?> i : ifaces)
			for (Method m : i.getMethods())
				if (!Modifier.isStatic(m.getModifiers()))
					methods.putIfAbsent(m.getName() + descriptor(m), m);

		String pkg = c.getPackage() == null ? "" : c.getPackage().getName();
		String simple = c.getName().substring(pkg.isEmpty() ? 0 : pkg.length() + 1) + "_Stub";
		StringBuilder s = new StringBuilder();
		if (!pkg.isEmpty())
			s.append("package ").append(pkg).append(";\n\n");
		s.append("public final class ").append(simple).append(" extends java.rmi.server.RemoteStub implements ");
		for (Class<?> i : ifaces)
			s.append(i.getCanonicalName()).append(", ");
		s.append("java.rmi.Remote {\n");
		s.append("\tprivate static final long serialVersionUID = 2L;\n");
		int n = 0;
		for (Method m : methods.values())
			s.append("\tprivate static java.lang.reflect.Method $method_").append(m.getName()).append('_').append(n++).append(";\n");
		s.append("\tstatic {\n\t\ttry {\n");
		n = 0;
		for (Method m : methods.values()) {
			s.append("\t\t\t$method_").append(m.getName()).append('_').append(n++).append(" = ")
					.append(m.getDeclaringClass().getCanonicalName()).append(".class.getMethod(\"")
					.append(m.getName()).append("\", new java.lang.Class[] {");
			Class<?>[] p = m.getParameterTypes();
			for (int i = 0; i < p.length; i++)
				s.append(i > 0 ? ", " : "").append(p[i].getCanonicalName()).append(".class");
			s.append("});\n");
		}
		s.append("\t\t} catch (java.lang.NoSuchMethodException e) {\n");
		s.append("\t\t\tthrow new java.lang.NoSuchMethodError(\"stub class initialization failed\");\n\t\t}\n\t}\n\n");
		s.append("\tpublic ").append(simple).append("(java.rmi.server.RemoteRef ref) {\n\t\tsuper(ref);\n\t}\n");
		n = 0;
		for (Method m : methods.values())
			appendMethod(s, m, "$method_" + m.getName() + '_' + n++);
		s.append("}\n");

		File dir = new File(pkg.replace('.', File.separatorChar));
		dir.mkdirs();
		File source = new File(dir, simple + ".java");
		try (FileWriter w = new FileWriter(source)) {
			w.write(s.toString());
		}
		String cp = System.getProperty("java.class.path");
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"--release", "8", "-nowarn", "-cp", cp, "-d", ".", source.getPath());
		if (!keep)
			source.delete();
		return result == 0 ? 0 : 1;
	}

	static void appendMethod(StringBuilder s, Method m, String field) throws Exception {
		Class<?> ret = m.getReturnType();
		Class<?>[] p = m.getParameterTypes();
		s.append("\n\tpublic ").append(ret.getCanonicalName()).append(' ').append(m.getName()).append('(');
		for (int i = 0; i < p.length; i++)
			s.append(i > 0 ? ", " : "").append(p[i].getCanonicalName()).append(" $param_").append(i);
		s.append(")");
		Class<?>[] ex = m.getExceptionTypes();
		for (int i = 0; i < ex.length; i++)
			s.append(i == 0 ? " throws " : ", ").append(ex[i].getCanonicalName());
		s.append(" {\n\t\ttry {\n\t\t\t");
		if (ret != void.class)
			s.append("java.lang.Object $result = ");
		s.append("ref.invoke(this, ").append(field).append(", ");
		if (p.length == 0) {
			s.append("null");
		} else {
			s.append("new java.lang.Object[] {");
			for (int i = 0; i < p.length; i++)
				s.append(i > 0 ? ", " : "").append("$param_").append(i);
			s.append('}');
		}
		s.append(", ").append(methodHash(m)).append("L);\n");
		if (ret != void.class)
			s.append("\t\t\treturn (").append(boxed(ret).getCanonicalName()).append(") $result;\n");
		s.append("\t\t} catch (java.lang.RuntimeException e) {\n\t\t\tthrow e;\n");
		boolean catchesAll = false;
		for (Class<?> e : orderedForCatch(ex)) {
			s.append("\t\t} catch (").append(e.getCanonicalName()).append(" e) {\n\t\t\tthrow e;\n");
			catchesAll |= e.isAssignableFrom(Exception.class);
		}
		if (!catchesAll)
			s.append("\t\t} catch (java.lang.Exception e) {\n\t\t\tthrow new java.rmi.UnexpectedException(\"undeclared checked exception\", e);\n");
		s.append("\t\t}\n\t}\n");
	}

	/** Checked exceptions, each subclass before its superclasses, so every catch is reachable. */
	static List<Class<?>> orderedForCatch(Class<?>[] ex) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		for (Class<?> e : ex) {
			if (RuntimeException.class.isAssignableFrom(e) || Error.class.isAssignableFrom(e))
				continue;
			int at = result.size();
			for (int i = 0; i < result.size(); i++)
				if (result.get(i).isAssignableFrom(e)) {
					at = i;
					break;
				}
			if (!result.contains(e))
				result.add(at, e);
		}
		return result;
	}

	static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive())
			return c;
		return java.lang.invoke.MethodType.methodType(c).wrap().returnType();
	}

	static String descriptor(Method m) {
		return java.lang.invoke.MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString();
	}

	/** RMI's method hash: the first 8 bytes, little-endian, of the SHA-1 of writeUTF(name + descriptor). */
	static long methodHash(Method m) throws IOException, java.security.NoSuchAlgorithmException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(m.getName() + descriptor(m));
		out.flush();
		byte[] digest = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
		long hash = 0;
		for (int i = 0; i < 8; i++)
			hash += (long) (digest[i] & 0xFF) << (i * 8);
		return hash;
	}
}
