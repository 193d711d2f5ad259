/*
 * Contract for lending out a SAX parser and taking it back once the caller has finished with it.
 */
package com.dordavan.esti.xrpc.protocol;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public interface XRPCParserProvider
{
	public SAXParser getParser() throws ParserConfigurationException, SAXException;

	public void releaseParser(SAXParser parser);
}
