// 代替 ksoap2 库 (org.ksoap2) 的最小实现：只含本应用用到的成员。
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	final String namespace;
	final String name;
	final ArrayList<String> names = new ArrayList<String>();
	final ArrayList<Object> values = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Returns void in this stub; ksoap2's addProperty returns the SoapObject so calls can be
	 * chained.
	 */
	public void addProperty(String name, Object value) {
		names.add(name);
		values.add(value);
	}
}
