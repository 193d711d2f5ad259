/*
 * Supplies one shared XRPCParserProvider whose SAX parsers come from XMLUtilities.getSAXParser and
 * go back through XMLUtilities.releaseSAXParser, so callers get the provider from getInstance and
 * should release each parser they obtain through it.
 */
package com.dordavan.esti.xrpc;

import com.dordavan.esti.xml.XMLUtilities;
import com.dordavan.esti.xrpc.protocol.XRPCParserProvider;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

public class ESTIParserProvider
{
    private static final XRPCParserProvider PROVIDER = new XRPCParserProvider()
    {
        public SAXParser getParser()
        throws ParserConfigurationException, SAXException
        {
            return XMLUtilities.getSAXParser();
        }

        public void releaseParser(SAXParser parser)
        {
            XMLUtilities.releaseSAXParser(parser);
        }
    };

    public static XRPCParserProvider getInstance()
    {
        return PROVIDER;
    }


}
