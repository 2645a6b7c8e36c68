package adaptive.misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Runs an external command such as javac or rmic.
 */
public abstract class ExecutionManager {

	/**
	 * Runs cmd in dir with the given environment, copies its output and errors to out and err,
	 * and returns its exit status.
	 */
	public static int execute(String[] cmd, String[] env, File dir, PrintStream out, PrintStream err) {
		try {
			Process p = Runtime.getRuntime().exec(cmd, env, dir);
			// Both streams are drained on threads of their own, so the child cannot block on a
			// full pipe while waitFor waits.
			Thread errCopier = copy(p.getErrorStream(), err);
			Thread outCopier = copy(p.getInputStream(), out);
			int status = p.waitFor();
			// Joins after waitFor so all output is copied before returning.
			errCopier.join();
			outCopier.join();
			return status;
		} catch (IOException e) {
			err.println(e);
		} catch (InterruptedException e) {
			err.println(e);
		}
		// -1 reports that the command could not start or that the wait was interrupted.
		return -1;
	}

	private static Thread copy(final InputStream in, final PrintStream to) {
		Thread t = new Thread() {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					for (int n; (n = in.read(buf)) != -1;)
						to.write(buf, 0, n);
					to.flush();
				} catch (IOException e) {
					to.println(e);
				}
			}
		};
		t.start();
		return t;
	}
}
