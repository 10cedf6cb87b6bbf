/*
 * Empty base type for results that requests hand to their listeners.
 */
package com.miratia.peam.framework.command;

public class AbstractResponse {
	public AbstractResponse() {
		super();
	}
}
