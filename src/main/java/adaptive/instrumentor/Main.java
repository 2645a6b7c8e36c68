/*
 * Reads the file named by the single argument in chunks of up to 100000 characters, and each chunk
 * is parsed as its own RestorableData and instrumented into the current directory.
 */
package adaptive.instrumentor;

import java.io.FileReader;

/**
 * Time to instrument the application!
 */

public class Main {

  public static void main(String args[]) {
    if (args.length != 1) {
      System.err.println("Usage: java Main .restorables");
      return;
    }
    try {
      FileReader reader = new FileReader(args[0]);
      char buff[] = new char[100000];
      int count;
      // Every chunk returned by read starts a separate parse and instrumentation run.
      while (-1 != (count = reader.read(buff, 0, buff.length))) {
        RestorableData data = new RestorableData(new String(buff, 0, count));
        AdaptiveInstrumentor instrumentor = new AdaptiveInstrumentor(data, ".");
        instrumentor.instrument();
      }
      reader.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
