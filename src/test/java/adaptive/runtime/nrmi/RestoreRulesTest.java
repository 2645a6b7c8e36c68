/*
 * Checks copy-restore without RMI: call serializes the argument as RMI would, lets a Server change
 * the copy, and passes the result through Helper's server and client steps so the client's
 * original graph is updated in place. Each test then checks identity with assertSame and values on
 * the client's own objects.
 */
package adaptive.runtime.nrmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

/**
 * The restore rules, on the path of a call: the arguments and the NRMIReturn are serialized as
 * RMI does, the server changes its copies, and the client restores its own objects.
 */
public class RestoreRulesTest {
	static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		int value;
		Node a, b;
		Node[] items;
		/**
		 * Transient, so serialization drops it and the restore must leave the client's value as it
		 * was.
		 */
		transient String note;

		Node(int value) {
			this.value = value;
		}
	}

	interface Server {
		Object call(Node copy);
	}

	/**
	 * A serialization round trip gives a fresh, separate copy of the whole reachable graph, as
	 * passing through RMI would.
	 */
	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	private static Object call(Node arg, Server server) throws Exception {
		// Both linear representations are taken before the server changes anything, one over the
		// client's original and one over the server's copy, kept apart as on two machines.
		Object[][] clientMap = { Helper.getLinearRep(arg) };
		Node copy = (Node) roundTrip(arg);
		Object[][] serverMap = { Helper.getLinearRep(copy) };
		Object result = server.call(copy);
		// The NRMIReturn built from the result and the server's map is itself serialized before
		// the client applies it against its own map.
		NRMIReturn ret = (NRMIReturn) roundTrip(Helper.postServerNRMI(result, serverMap));
		return Helper.postClientNRMI_Object(ret, clientMap);
	}

	@Test
	public void aliasBetweenTwoFieldsHolds() throws Exception {
		Node root = new Node(1), shared = new Node(2);
		root.a = shared;
		root.b = shared;
		call(root, new Server() {
			public Object call(Node copy) {
				copy.a.value = 20;
				return null;
			}
		});
		// Both fields must still point at the one client object, not at two separate copies.
		assertSame(shared, root.a);
		assertSame(shared, root.b);
		assertEquals(20, shared.value);
	}

	@Test
	public void cycleHolds() throws Exception {
		Node root = new Node(1), child = new Node(2);
		root.a = child;
		child.a = root;
		call(root, new Server() {
			public Object call(Node copy) {
				copy.a.value = 3;
				copy.value = 4;
				return null;
			}
		});
		assertSame(child, root.a);
		assertSame(root, child.a);
		assertEquals(3, child.value);
		assertEquals(4, root.value);
	}

	@Test
	public void newObjectLinksToTheOriginal() throws Exception {
		Node root = new Node(1), old = new Node(2);
		root.a = old;
		Object result = call(root, new Server() {
			public Object call(Node copy) {
				Node fresh = new Node(5);
				fresh.a = copy.a;
				copy.b = fresh;
				return fresh;
			}
		});
		// The server's new node becomes a new client object whose field points back at the
		// client's original old, and the call's result is that same object.
		assertEquals(5, root.b.value);
		assertSame(old, root.b.a);
		assertSame(root.b, result);
	}

	@Test
	public void arrayElementChanged() throws Exception {
		Node root = new Node(1), first = new Node(2), second = new Node(3);
		Node[] items = { first, second };
		root.items = items;
		call(root, new Server() {
			public Object call(Node copy) {
				copy.items[0] = new Node(9);
				copy.items[1].value = 30;
				return null;
			}
		});
		// The array object itself is kept: slot 0 takes the new node, while slot 1 keeps its
		// object with the changed value.
		assertSame(items, root.items);
		assertEquals(9, items[0].value);
		assertNotSame(first, items[0]);
		assertSame(second, items[1]);
		assertEquals(30, second.value);
	}

	@Test
	public void transientFieldLeftAlone() throws Exception {
		Node root = new Node(1);
		root.note = "client";
		call(root, new Server() {
			public Object call(Node copy) {
				copy.note = "server";
				copy.value = 2;
				return null;
			}
		});
		assertEquals("client", root.note);
		assertEquals(2, root.value);
	}
}
