// 代替 ksoap2 库 (org.ksoap2) 的最小实现：只含本应用用到的成员。
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER12 = 120;
	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
}
