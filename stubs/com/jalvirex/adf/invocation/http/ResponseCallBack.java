// Stand-in for the maker's app framework (not served by any registry): receives an HTTP reply or
// its failure.
package com.jalvirex.adf.invocation.http;

public interface ResponseCallBack {
	/** param[0] is the reply body, as bytes. */
	void handler(Object... param);

	boolean exception(int code, Object[] result);
}
