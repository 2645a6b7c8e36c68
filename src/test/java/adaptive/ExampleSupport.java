package adaptive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the README's steps on a copy of the example: compile with javac --release 8, instrument,
 * run the client. Every step is a process of its own, started in the classes directory, with the
 * stand-in rmic on PATH and the tool on the class path.
 */
public class ExampleSupport {
	/**
	 * "." is appended because every process runs in the classes directory, where the compiled
	 * example lands.
	 */
	public static final String CLASS_PATH = System.getProperty("java.class.path") + File.pathSeparator + ".";
	/**
	 * Exports the JDK-internal package sun.rmi.server to class-path code, which otherwise cannot
	 * use it.
	 */
	public static final String EXPORTS = "--add-exports=java.rmi/sun.rmi.server=ALL-UNNAMED";

	public final File sources;
	public final File classes;
	/**
	 * Set by the most recent run.
	 */
	public int exitCode;

	/** Copies example/demo and example/demo.restorables under dir and compiles the sources. */
	public ExampleSupport(File dir) throws Exception {
		sources = new File(dir, "src");
		classes = new File(dir, "classes");
		new File(sources, "demo").mkdirs();
		classes.mkdirs();
		// Files.copy fails on an existing target, so dir must be empty.
		for (File f : new File("example/demo").listFiles())
			Files.copy(f.toPath(), new File(sources, "demo/" + f.getName()).toPath());
		Files.copy(new File("example/demo.restorables").toPath(), new File(dir, "demo.restorables").toPath());
		compile();
	}

	public String compile() throws Exception {
		// "-d ." writes into classes, the working directory of every run.
		List<String> cmd = new ArrayList<String>(Arrays.asList("javac", "--release", "8", "-cp", CLASS_PATH, "-d", "."));
		for (File f : new File(sources, "demo").listFiles())
			cmd.add(f.getAbsolutePath());
		return run(cmd.toArray(new String[0]));
	}

	public void replaceInSource(String file, String from, String to) throws IOException {
		File f = new File(sources, "demo/" + file);
		String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		// Throws rather than changing nothing, so an outdated pattern fails the test.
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

	/**
	 * Runs cmd in the classes directory; returns its output and errors and sets exitCode. A
	 * process still running after a minute (a client whose server failed keeps the registry
	 * alive) is ended, with exit code -1.
	 */
	public String run(String... cmd) throws Exception {
		// Output goes to a file instead of a pipe, so a chatty process cannot block on a full
		// buffer.
		File log = File.createTempFile("run", ".log", classes.getParentFile());
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(classes).redirectErrorStream(true).redirectOutput(log);
		// stubs/bin, relative to the test's working directory, comes first, so its rmic wins over
		// any on the system PATH.
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// Closes stdin so a process that reads input sees end of file.
		p.getOutputStream().close();
		if (p.waitFor(60, TimeUnit.SECONDS)) {
			exitCode = p.exitValue();
		} else {
			// Waits after the kill so the process is gone before its log is read.
			p.destroyForcibly().waitFor();
			exitCode = -1;
		}
		return new String(Files.readAllBytes(log.toPath()), "UTF-8");
	}

	public byte[] classBytes(String name) throws IOException {
		return Files.readAllBytes(new File(classes, name.replace('.', '/') + ".class").toPath());
	}
}
