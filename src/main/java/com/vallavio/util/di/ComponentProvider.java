/*
 * Single-method contract for objects that supply a component of type T.
 */
package com.vallavio.util.di;

public interface ComponentProvider<T> {
	public T getComponent();
}
