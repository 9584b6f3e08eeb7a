/*
 * allowAllSSL has an empty body, so calling it has no effect.
 */
package com.norvarex.eleek;

// 服务器证书与主机名按系统的信任库照常校验：服务器的自签名证书须先装入设备的信任库
public class SSLConnection {

	public static void allowAllSSL() {
	}
}
