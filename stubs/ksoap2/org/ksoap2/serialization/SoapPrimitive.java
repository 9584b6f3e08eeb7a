// 代替 ksoap2 库 (org.ksoap2) 的最小实现：只含本应用用到的成员。
package org.ksoap2.serialization;

public class SoapPrimitive {
	private final String value;

	/**
	 * ksoap2's constructor also takes a namespace and a name.
	 */
	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
