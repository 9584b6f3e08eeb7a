// 代替 ksoap2 库 (org.ksoap2) 的最小实现：只含本应用用到的成员。
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// 仅支持 SOAP 1.2
public class SoapSerializationEnvelope extends SoapEnvelope {
	public SoapObject bodyOut;
	public boolean dotNet;
	private SoapPrimitive response;

	/**
	 * The version is ignored: this stub always writes SOAP 1.2, while ksoap2 picks the envelope
	 * namespaces by version.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public Object getResponse() {
		return response;
	}

	// 请求报文
	public byte[] write() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:soap12=\"").append(ENV2003).append("\"><soap12:Body>");
		sb.append('<').append(bodyOut.name).append(" xmlns=\"").append(escape(bodyOut.namespace)).append("\">");
		for (int i = 0; i < bodyOut.names.size(); i++) {
			String name = bodyOut.names.get(i);
			Object value = bodyOut.values.get(i);
			sb.append('<').append(name).append('>');
			if (value != null)
				sb.append(escape(value.toString()));
			sb.append("</").append(name).append('>');
		}
		sb.append("</").append(bodyOut.name).append('>');
		sb.append("</soap12:Body></soap12:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	// 解析应答：Body 中应答元素的第一个子元素为结果
	public void parse(InputStream in) throws IOException {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
		Element body = null;
		for (Element e = firstChild(root); e != null; e = next(e)) {
			if ("Body".equals(e.getLocalName()))
				body = e;
		}
		if (body == null)
			throw new IOException("No SOAP Body");
		Element answer = firstChild(body);
		// A SOAP 1.2 fault throws IOException here; ksoap2 keeps it in bodyIn and getResponse
		// throws it as a SoapFault.
		if (answer != null && "Fault".equals(answer.getLocalName()) && ENV2003.equals(answer.getNamespaceURI()))
			throw new IOException("SOAP Fault: " + answer.getTextContent().trim());
		Element result = answer == null ? null : firstChild(answer);
		response = result == null ? null : new SoapPrimitive(result.getTextContent());
	}

	private static Element firstChild(Node node) {
		Node n = node.getFirstChild();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static Element next(Node node) {
		Node n = node.getNextSibling();
		while (n != null && !(n instanceof Element))
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
