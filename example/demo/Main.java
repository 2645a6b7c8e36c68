/*
 * Runs server and client in one JVM. It creates a registry, binds a ServiceImpl, looks it up again
 * as a stub, then calls each Service method and prints what the client sees afterwards. The
 * printed lines show whether each call copied, copy-restored or shared the Data objects of client
 * and server.
 */
package demo;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Starts an RMI registry on localhost, runs the server, then a client that calls it through the
 * registry and prints its own objects. Usage: demo.Main [port]
 */
public class Main {
	public static void main(String[] args) throws Exception {
		// Exported stubs carry this host name, so the lookup below connects over the loopback
		// address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
		Registry registry = LocateRegistry.createRegistry(port);
		ServiceImpl server = new ServiceImpl();
		registry.rebind("service", server);

		// Looking the name up through the registry returns a stub rather than the local server
		// object, so each call goes through serialization.
		Service service = (Service) LocateRegistry.getRegistry("127.0.0.1", port).lookup("service");
		System.out.println("stub: " + service.getClass().getName());

		Data d = new Data(4);
		Data first = new Data(1);
		d.setItems(new Data[] { first, new Data(2) });
		d.setNext(first);
		// Starting from d at 4, the server makes d 40 and first 2, replaces items[1] with Data(99)
		// and links a new Data(5) back to d. The lines below check that first and d stay the
		// client's own objects.
		service.update(d);
		System.out.println("update (copy-restore): " + d);
		System.out.println("  first item is still the client's object: " + (d.getItems()[0] == first) + ", now " + first);
		System.out.println("  new object links back to the client's object: " + (d.getNext().getNext() == d));
		System.out.println("  transient field kept: " + d.getNote());

		Data d2 = new Data(7);
		service.touch(d2);
		System.out.println("touch (remote reference): " + d2);

		Data[] ds = { new Data(3), new Data(4) };
		service.touchAll(ds);
		System.out.println("touchAll (remote reference array): " + ds[0] + ", " + ds[1]);

		Data copy = service.snapshot();
		copy.setValue(-1);
		// The copy's -1 stays local; the server still reports value 1 with items 10 and 20.
		System.out.println("snapshot (copy), changed by the client only: " + copy + "; server still has " + service.snapshot());

		Data shared = service.shared();
		shared.setValue(77);
		System.out.println("shared (remote reference) is a " + shared.getClass().getName()
				+ "; after setValue(77) on it the server has " + service.snapshot());

		Data[] all = service.sharedAll();
		for (Data item : all)
			item.setValue(item.getValue() + 5);
		System.out.println("sharedAll (remote reference array) of " + all.length
				+ "; after setValue on each the server has " + service.snapshot());

		Data c = new Data(3);
		Data r = service.split(c);
		// With c at 3, the server makes it 4 and returns Data(400), whose next should be c itself.
		System.out.println("split (copy-restore with a result): " + r + ", argument now " + c
				+ ", result links to the client's argument: " + (r.getNext() == c));

		// Unexporting and exiting end the RMI threads that would otherwise keep the JVM running.
		UnicastRemoteObject.unexportObject(server, true);
		UnicastRemoteObject.unexportObject(registry, true);
		System.exit(0);
	}
}
