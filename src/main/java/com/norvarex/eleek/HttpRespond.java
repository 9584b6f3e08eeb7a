/*
 * Implemented by callers of HttpConnect. connId echoes the value given to its constructor.
 */
package com.norvarex.eleek;

// HttpConnect 的回调；status 为 100 表示请求已结束
public interface HttpRespond {
	void respond(HttpConnect connect, Object connId, int status);
}
