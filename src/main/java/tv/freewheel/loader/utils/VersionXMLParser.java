/*
 * Parses a version XML, from a URL or a string, into a VersionXMLInfo. Both public parse methods
 * pass their input to the private stream parser. That parser builds a DOM with DOCTYPE
 * declarations refused, takes the first product element, and copies the text of its recognised
 * child elements into fields. Unrecognised children are skipped, and a document without a version
 * child is rejected.
 */
package tv.freewheel.loader.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VersionXMLParser {
	public static final class IllegalVersionXMLException extends Exception {
		private static final long serialVersionUID = 267370249776948979L;

		public IllegalVersionXMLException (String msg) {
			super (msg);
		}
	}
	
	private Logger logger = Logger.getLogger(this);

	public VersionXMLInfo parse (URL url) throws IllegalVersionXMLException {
		InputStream is;
		URLConnection conn = null;
		
		try {
			// An IOException from opening, reading or closing is reported as
			// IllegalVersionXMLException carrying only the URL. An IllegalVersionXMLException
			// thrown by the inner parse passes through unchanged.
			conn = url.openConnection();
			is = conn.getInputStream();
			try {
				return parse(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new IllegalVersionXMLException ("failed to open url: " + url);
		}
	}
	
	public VersionXMLInfo parse (String s) throws IllegalVersionXMLException  {
		logger.verbose("parsing: \n\n" + s);
		// getBytes uses the platform default charset, so for non-ASCII text the bytes the XML
		// parser sees depend on that charset.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(s.getBytes());
		return parse (byteArrayInputStream);
	}
	
	private VersionXMLInfo parse (InputStream is) throws IllegalVersionXMLException {
		VersionXMLInfo vxi = new VersionXMLInfo ();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// refuse DOCTYPE declarations so external entities cannot be resolved
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser implementation
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;
		Document dom;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalVersionXMLException ("new DocumentBuilder failed");
		}
		try {
			dom = builder.parse(is);
		} catch (SAXException e) {
			throw new IllegalVersionXMLException ("parse xml failed");
		} catch (IOException e) {
			throw new IllegalVersionXMLException ("IO error occured when parsing VersionXML");
		}
		
		// getElementsByTagName searches the whole tree, so product need not be the root. If there
		// are several, only the first in document order is used.
		NodeList rootList = dom.getElementsByTagName("product");
		if (rootList.getLength() == 0)
			throw new IllegalVersionXMLException ("no root node product found in document");
		Element productElement = (Element) rootList.item(0);
		
		NodeList productList = productElement.getChildNodes();
		for(int i=0; i < productList.getLength(); i++) {
			Node node = productList.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE){
				String name = node.getNodeName();
				// An empty element counts as absent.
				Node textnode = node.getFirstChild();
				if (textnode == null)
					continue;
				
				// Only the first child is read: if it is not a text node, getNodeValue returns
				// null and the field is set to null. A repeated child element overwrites the
				// earlier value.
				if (name.equals ("version")) {
					vxi.apkVersion = textnode.getNodeValue();
				}
				else if (name.equals ("apiVersion") || name.equals ("api-version")) {
					vxi.apiVersion = textnode.getNodeValue();
				}
				else if (name.equals ("checksum")) {
					vxi.checksum = textnode.getNodeValue();
				}
				else if (name.equals ("fileSize")) {
					try {
						// Surrounding whitespace makes parseInt fail, so a value such as " 1024"
						// is reported as not a number.
						vxi.fileSize = Integer.parseInt (textnode.getNodeValue());
					} catch (NumberFormatException e) {
						throw new IllegalVersionXMLException ("fileSize is not a number: " + textnode.getNodeValue());
					}
				}
				else if (name.equals ("checksumAlgorithm")) {
					vxi.checksumAlgorithm = textnode.getNodeValue();
				}
			}
		}
		
		if (vxi.apkVersion == null)
			throw new IllegalVersionXMLException ("invalid version xml failed" + dom.toString());
		
		return vxi;
	}
}
