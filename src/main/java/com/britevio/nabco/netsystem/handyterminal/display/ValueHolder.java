/*
 * Holds one value of type T through a getter and setter. The value starts null.
 */
package com.britevio.nabco.netsystem.handyterminal.display;

/**
 * 汎用コンテナクラスです。
 *
 * @param <T> 保持する値の型
 */
public class ValueHolder<T> {
	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	private T value;
}
