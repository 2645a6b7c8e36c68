/*
 * A serializable value node that the demo passes to remote calls in different ways: an int, one
 * link to another Data and an array of them, plus a transient note. The note is set only when a
 * Data is constructed, so a copy made by deserialization holds null there.
 */
package demo;

import java.io.Serializable;

/** A plain data class: a primitive field, a reference to another Data and an array of them. */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;

	private int value;
	private Data next;
	private Data[] items;
	private transient String note = "client note";

	public Data() {
	}

	public Data(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public Data getNext() {
		return next;
	}

	public void setNext(Data next) {
		this.next = next;
	}

	public Data[] getItems() {
		return items;
	}

	public void setItems(Data[] items) {
		this.items = items;
	}

	public String getNote() {
		return note;
	}

	/**
	 * Linked and listed objects print only their value, one level deep, so a cycle such as d to
	 * next to d after update cannot recurse.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("Data(" + value);
		if (next != null)
			sb.append(", next=Data(" + next.value + ")");
		if (items != null) {
			sb.append(", items=[");
			for (int i = 0; i < items.length; i++)
				sb.append(i > 0 ? ", " : "").append(items[i] == null ? "null" : "Data(" + items[i].value + ")");
			sb.append("]");
		}
		return sb.append(")").toString();
	}
}
