package adaptive.runtime.nrmi;

import java.io.Serializable;

/**
 * What a copy-restore method sends back: its result and the linear map of its copy-restore
 * arguments, which travels with the state that the server left in them.
 */
public class NRMIReturn implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object _result;
	/**
	 * Serialized in one stream with the result, so references shared between the result and the
	 * map stay shared on the client.
	 */
	private Object[][] _map;

	public NRMIReturn(Object result, Object[][] map) {
		_result = result;
		_map = map;
	}

	public Object getResult() {
		return _result;
	}

	public Object[][] getMap() {
		return _map;
	}
}
