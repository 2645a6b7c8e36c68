package demo;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The server's side of the example. */
public class ServiceImpl extends UnicastRemoteObject implements Service {
	private static final long serialVersionUID = 1L;

	public ServiceImpl() throws RemoteException {
		super();
	}

	public void update(Data d) {
		d.setValue(d.getValue() * 10);
		d.getItems()[0].setValue(d.getItems()[0].getValue() + 1);
		d.getItems()[1] = new Data(99);
		Data fresh = new Data(5);
		fresh.setNext(d);
		d.setNext(fresh);
	}
}
