/*
 * Holds a callback type reporting an integer result code and an optional result object.
 */
package com.norrira.library.ad;

public interface ResultCallbacks {
	public interface ResultCallback {
		void onResult(int resultCode, Object result);
	}
}
