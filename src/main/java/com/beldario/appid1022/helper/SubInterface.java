/*
 * Contract for screens that set their action bar title and load a left menu.
 */
package com.beldario.appid1022.helper;

public interface SubInterface {
	public void setActionBarTitle();
	public void loadLeftMenu();
}
