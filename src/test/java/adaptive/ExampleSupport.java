package adaptive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the README's steps on a copy of the example: compile with javac --release 8, instrument,
 * run the client. Every step is a process of its own, started in the classes directory, with the
 * stand-in rmic on PATH and the tool on the class path.
 */
public class ExampleSupport {
	public static final String CLASS_PATH = System.getProperty("java.class.path") + File.pathSeparator + ".";
	public static final String EXPORTS = "--add-exports=java.rmi/sun.rmi.server=ALL-UNNAMED";

	public final File sources;
	public final File classes;
	public int exitCode;

	/** Copies example/demo and example/demo.restorables under dir and compiles the sources. */
	public ExampleSupport(File dir) throws Exception {
		sources = new File(dir, "src");
		classes = new File(dir, "classes");
		new File(sources, "demo").mkdirs();
		classes.mkdirs();
		for (File f : new File("example/demo").listFiles())
			Files.copy(f.toPath(), new File(sources, "demo/" + f.getName()).toPath());
		Files.copy(new File("example/demo.restorables").toPath(), new File(dir, "demo.restorables").toPath());
		compile();
	}

	public String compile() throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("javac", "--release", "8", "-cp", CLASS_PATH, "-d", "."));
		for (File f : new File(sources, "demo").listFiles())
			cmd.add(f.getAbsolutePath());
		return run(cmd.toArray(new String[0]));
	}

	public void replaceInSource(String file, String from, String to) throws IOException {
		File f = new File(sources, "demo/" + file);
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		if (!text.contains(from))
			throw new IllegalArgumentException(from + " not in " + file);
		Files.write(f.toPath(), text.replace(from, to).getBytes("UTF-8"));
	}

	/** Runs java with the tool and the classes on the class path. */
	public String java(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("java", EXPORTS, "-cp", CLASS_PATH));
		cmd.addAll(Arrays.asList(args));
		return run(cmd.toArray(new String[0]));
	}

	/** Runs the example's client and server on the given port. */
	public String client(int port) throws Exception {
		return java("demo.Main", String.valueOf(port));
	}

	/** Runs cmd in the classes directory; returns its output and errors and sets exitCode. */
	public String run(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(classes).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		exitCode = p.waitFor();
		return out.toString("UTF-8");
	}

	public byte[] classBytes(String name) throws IOException {
		return Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
	}
}
