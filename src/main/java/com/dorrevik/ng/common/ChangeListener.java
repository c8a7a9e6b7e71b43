/*
 * Callback contract with a bare change signal and one carrying an int message.
 */
package com.dorrevik.ng.common;

public interface ChangeListener {
	void setChanged();

	void change(int msg);
}
