/*
 * Server object of the demo. Its methods change the Data they receive, while snapshot, shared and
 * sharedAll all hand out the one Data held in shared, so a change made through one shows in the
 * others.
 */
package demo;

import adaptive.annotations.By;
import adaptive.annotations.PassBy;
import adaptive.annotations.ReturnBy;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The server's side of the example. */
public class ServiceImpl extends UnicastRemoteObject implements Service {
	private static final long serialVersionUID = 1L;

	private Data shared = new Data(1);

	public ServiceImpl() throws RemoteException {
		super();
		// The shared Data starts as 1 with items 10 and 20.
		shared.setItems(new Data[] { new Data(10), new Data(20) });
	}

	@PassBy(params = {By.CopyRestore})
	public void update(Data d) {
		d.setValue(d.getValue() * 10);
		d.getItems()[0].setValue(d.getItems()[0].getValue() + 1);
		d.getItems()[1] = new Data(99);
		Data fresh = new Data(5);
		// fresh and d point at each other, making a cycle in which the client's restore has to map
		// d back to its original.
		fresh.setNext(d);
		d.setNext(fresh);
	}

	@PassBy(params = {By.RemoteReference})
	public void touch(Data d) {
		d.setValue(d.getValue() + 1);
	}

	@PassBy(params = {By.RemoteReference})
	public void touchAll(Data[] ds) {
		for (Data d : ds)
			d.setValue(d.getValue() * 2);
	}

	@PassBy(params = {})
	@ReturnBy(By.Copy)
	public Data snapshot() {
		return shared;
	}

	@PassBy(params = {})
	@ReturnBy(By.RemoteReference)
	public Data shared() {
		return shared;
	}

	@PassBy(params = {})
	@ReturnBy(By.RemoteReference)
	public Data[] sharedAll() {
		return shared.getItems();
	}

	@PassBy(params = {By.CopyRestore})
	public Data split(Data d) {
		d.setValue(d.getValue() + 1);
		// The result is built from the incremented value: an argument of 3 becomes 4 and the
		// result 400.
		Data result = new Data(d.getValue() * 100);
		result.setNext(d);
		return result;
	}
}
