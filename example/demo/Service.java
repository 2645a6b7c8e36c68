package demo;

import adaptive.annotations.By;
import adaptive.annotations.PassBy;
import adaptive.annotations.ReturnBy;
import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the example. */
public interface Service extends Remote {
	/** Sets d's value, changes its first item, replaces its second and links a new Data in. */
	@PassBy(params = {By.CopyRestore})
	void update(Data d) throws RemoteException;

	/** Adds one to d's value. */
	@PassBy(params = {By.RemoteReference})
	void touch(Data d) throws RemoteException;

	/** Doubles the value of each element. */
	@PassBy(params = {By.RemoteReference})
	void touchAll(Data[] ds) throws RemoteException;

	/** The server's shared Data, with its items. */
	@PassBy(params = {})
	@ReturnBy(By.Copy)
	Data snapshot() throws RemoteException;

	/** The server's shared Data itself. */
	@PassBy(params = {})
	@ReturnBy(By.RemoteReference)
	Data shared() throws RemoteException;

	/** The server's shared items themselves. */
	@PassBy(params = {})
	@ReturnBy(By.RemoteReference)
	Data[] sharedAll() throws RemoteException;

	/** Adds one to d's value and returns a new Data that links to d. */
	@PassBy(params = {By.CopyRestore})
	Data split(Data d) throws RemoteException;
}
