/*
 * A mutable holder that pairs one value with an int tag, which defaults to 0.
 */
package com.bririrex.app.sdk.bz.usermgr;

public class ValueHolder<T> {

	public T value;

	public int tag =0;
	
	public ValueHolder(T value) {
		this.value = value;
	}

	public ValueHolder(T value, int tag) {
		this.value = value;
		this.tag = tag;
	}
}
