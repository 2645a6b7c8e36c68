package demo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The remote interface of the example. */
public interface Service extends Remote {
	/** Sets d's value, changes its first item, replaces its second and links a new Data in. */
	void update(Data d) throws RemoteException;
}
