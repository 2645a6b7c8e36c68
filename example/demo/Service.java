package demo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the example. */
public interface Service extends Remote {
	/** Sets d's value, changes its first item, replaces its second and links a new Data in. */
	void update(Data d) throws RemoteException;

	/** Adds one to d's value. */
	void touch(Data d) throws RemoteException;

	/** Doubles the value of each element. */
	void touchAll(Data[] ds) throws RemoteException;

	/** The server's shared Data, with its items. */
	Data snapshot() throws RemoteException;

	/** The server's shared Data itself. */
	Data shared() throws RemoteException;

	/** The server's shared items themselves. */
	Data[] sharedAll() throws RemoteException;

	/** Adds one to d's value and returns a new Data that links to d. */
	Data split(Data d) throws RemoteException;
}
