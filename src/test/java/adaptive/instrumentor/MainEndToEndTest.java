/*
 * Runs the instrumentor's Main once over the example classes, then runs the example client, and
 * every test only searches the two captured outputs for expected lines. The setup runs once before
 * any test and writes into a class-wide temporary folder, so all tests share that state rather
 * than making their own run.
 */
package adaptive.instrumentor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adaptive.ExampleSupport;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The README's run: compile the example, instrument it with Main, run its client. */
public class MainEndToEndTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String instrumentOutput;
	private static String output;

	@BeforeClass
	public static void instrumentAndRun() throws Exception {
		ExampleSupport example = new ExampleSupport(tmp.getRoot());
		// The relative path is passed as given, so where it resolves depends on the working
		// directory ExampleSupport runs Main in.
		instrumentOutput = example.java("adaptive.instrumentor.Main", "../demo.restorables");
		// The dialog test passes 21199 here, so the two runs never use the same number.
		output = example.client(21099);
		// A nonzero exit fails the whole class at setup, with the client's output as the message,
		// before any test method runs.
		assertEquals(output, 0, example.exitCode);
	}

	@Test
	public void generatesAndCompilesTheStub() {
		assertTrue(instrumentOutput, instrumentOutput.contains("DONE!!!"));
		assertTrue(instrumentOutput, !instrumentOutput.contains("Compilation failed"));
		assertTrue(output, output.contains("stub: demo.ServiceImpl_Stub\n"));
	}

	@Test
	public void copyRestoreParameterIsRestored() {
		assertTrue(output, output.contains("update (copy-restore): Data(40, next=Data(5), items=[Data(2), Data(99)])"));
		assertTrue(output, output.contains("first item is still the client's object: true, now Data(2)"));
		assertTrue(output, output.contains("new object links back to the client's object: true"));
		assertTrue(output, output.contains("transient field kept: client note"));
	}

	@Test
	public void serverCallsReachTheClientsObjects() {
		assertTrue(output, output.contains("touch (remote reference): Data(8)"));
		assertTrue(output, output.contains("touchAll (remote reference array): Data(6), Data(8)"));
	}

	@Test
	public void resultByCopy() {
		// The text after Data(1, is left open, so only the server's value is pinned, not its
		// remaining fields.
		assertTrue(output, output.contains("snapshot (copy), changed by the client only: Data(-1, items=[Data(10), Data(20)]); server still has Data(1,"));
	}

	@Test
	public void resultByRemoteReference() {
		// The generated proxy class name under adaptive.adapt shows the result arrived as a remote
		// reference, not as a copy.
		assertTrue(output, output.contains("shared (remote reference) is a adaptive.adapt.demo.Data_Proxy; after setValue(77) on it the server has Data(77,"));
		assertTrue(output, output.contains("sharedAll (remote reference array) of 2; after setValue on each the server has Data(77, items=[Data(15), Data(25)])"));
	}

	@Test
	public void copyRestoreMethodReturnsItsResult() {
		assertTrue(output, output.contains("split (copy-restore with a result): Data(400, next=Data(4)), argument now Data(4), result links to the client's argument: true"));
	}
}
