package adaptive.runtime.copy;

import java.io.Serializable;

/**
 * Carries a result that a remote method returns by copy; the stub unwraps it with getObject.
 */
public class Hider<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Held as Serializable so the whole Hider serializes. The cast in getObject is unchecked and
	 * fails only where the caller uses the value.
	 */
	private Serializable _object;

	public Hider(Serializable object) {
		_object = object;
	}

	@SuppressWarnings("unchecked")
	public T getObject() {
		return (T) _object;
	}
}
