/*
 * Single-method contract for any object that can supply a string key.
 */
package com.dorrevik.ng.common;

public interface KeyProvider {
	String getKey();
}
