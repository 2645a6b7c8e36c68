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
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
		Registry registry = LocateRegistry.createRegistry(port);
		ServiceImpl server = new ServiceImpl();
		registry.rebind("service", server);

		Service service = (Service) LocateRegistry.getRegistry("127.0.0.1", port).lookup("service");
		System.out.println("stub: " + service.getClass().getName());

		Data d = new Data(4);
		Data first = new Data(1);
		d.setItems(new Data[] { first, new Data(2) });
		d.setNext(first);
		service.update(d);
		System.out.println("update (copy-restore): " + d);
		System.out.println("  first item is still the client's object: " + (d.getItems()[0] == first) + ", now " + first);
		System.out.println("  new object links back to the client's object: " + (d.getNext().getNext() == d));
		System.out.println("  transient field kept: " + d.getNote());

		UnicastRemoteObject.unexportObject(server, true);
		UnicastRemoteObject.unexportObject(registry, true);
		System.exit(0);
	}
}
