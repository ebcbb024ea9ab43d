/*
 * Mutable pair of an item ID and name, both starting as empty strings rather than null.
 */
package com.vallavio.cloudprovider;

public class NccParentItem {
	public String itemID = "";
	public String itemName = "";	
}
