/*
 * Exports plain objects through Helper.export under a Remote interface they do not implement, then
 * calls them through their RMI stubs.
 */
package adaptive.runtime.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.lang.ref.WeakReference;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;

import org.junit.Test;

/** Objects exported by Helper, called through their RMI stubs over localhost as a server calls them. */
public class ExportRulesTest {
	public interface CounterIface extends Remote {
		int next() throws RemoteException;
	}

	public static class Counter {
		int count;

		public int next() {
			if (count == 2)
				throw new IllegalStateException("no more");
			return ++count;
		}
	}

	private static CounterIface stub(Object o) throws Exception {
		// toStub gives the exported object's RMI stub, so each call below goes through RMI rather
		// than straight to the object.
		return (CounterIface) RemoteObject.toStub(Helper.export(o, CounterIface.class));
	}

	@Test
	public void callsReachTheObjectAndItsExceptionsComeBackAsTheyAre() throws Exception {
		// An anonymous class is not public, though its methods are.
		CounterIface counter = stub(new Counter() {});
		assertEquals(1, counter.next());
		assertEquals(2, counter.next());
		try {
			// The third call throws inside Counter; the stub must rethrow the same exception type
			// and message.
			counter.next();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("no more", e.getMessage());
		}
	}

	@Test
	public void anExportedObjectCanBeCollected() throws Exception {
		Counter counter = new Counter();
		assertEquals(1, stub(counter).next());
		WeakReference<Counter> ref = new WeakReference<Counter>(counter);
		counter = null;
		// Polls up to 50 times, 100 ms apart, since a single gc call does not force collection;
		// passing means the export held no strong reference to the object.
		for (int i = 0; i < 50 && ref.get() != null; i++) {
			System.gc();
			Thread.sleep(100);
		}
		assertNull(ref.get());
	}
}
