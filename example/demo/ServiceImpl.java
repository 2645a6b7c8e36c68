package demo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The server's side of the example. */
public class ServiceImpl extends UnicastRemoteObject implements Service {
	private static final long serialVersionUID = 1L;

	private Data shared = new Data(1);

	public ServiceImpl() throws RemoteException {
		super();
		shared.setItems(new Data[] { new Data(10), new Data(20) });
	}

	public void update(Data d) {
		d.setValue(d.getValue() * 10);
		d.getItems()[0].setValue(d.getItems()[0].getValue() + 1);
		d.getItems()[1] = new Data(99);
		Data fresh = new Data(5);
		fresh.setNext(d);
		d.setNext(fresh);
	}

	public void touch(Data d) {
		d.setValue(d.getValue() + 1);
	}

	public void touchAll(Data[] ds) {
		for (Data d : ds)
			d.setValue(d.getValue() * 2);
	}

	public Data snapshot() {
		return shared;
	}

	public Data shared() {
		return shared;
	}

	public Data[] sharedAll() {
		return shared.getItems();
	}

	public Data split(Data d) {
		d.setValue(d.getValue() + 1);
		Data result = new Data(d.getValue() * 100);
		result.setNext(d);
		return result;
	}
}
