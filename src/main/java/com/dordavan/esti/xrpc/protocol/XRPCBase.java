/*
 * Shared constants and static helpers for an XML-based RPC wire format. They cover tag and
 * attribute names, ready-made char-array fragments that writers chain into request and response
 * documents, and escaping routines for attribute and element text. Parsed values arrive as String,
 * List, Map or DataHandler, and convertValue turns them into the typed Java values an APIDataType
 * describes, recursing into APIObject components; convertParameters applies it to every parameter
 * of a call. A bounded, lock-guarded stack of SAX parsers is shared by getSAXParser and
 * releaseSAXParser, and a lazily built table backs the hex dump helpers.
 */
package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.APIDataType;
import com.dordavan.esti.types.APIObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Every member is static; the mutable state is the parser pool fields, the lazily built hex table
 * and the ELEMENTS array.
 */
public class XRPCBase
{
  public static final float VERSION = 4.1f;

  public static final float MIME_VERSION = 4.1f;

  public static final String BASE_NS = "http://www.dordavan.com/xrpc";

  public static final int BASE_NS_LEN = BASE_NS.length();

  /**
   * Written as the xmlns value at the start of every request and response by XML_REQUEST_START and
   * XML_RESPONSE_START.
   */
  public static final String NAMESPACE = BASE_NS + "41";

  public static final String ENCODING = "UTF-8";

  public static final String HTTP_USER_AGENT = "User-Agent";

  public static final String HTTP_ACCEPT = "Accept";

  public static final String HTTP_CONTENT_TYPE = "Content-Type";

  public static final String HTTP_CONTENT_ID = "Content-Id";

  public static final String HTTP_CONTENT_ENCODING = "Content-Transfer-Encoding";

  /**
   * Declares the same ENCODING as XML_PROLOG, so the HTTP header and the XML declaration name the
   * same charset.
   */
  public static final String CONTENT_TYPE =
      "text/xml; charset=" + ENCODING;

  public static final String MIME_CONTENT_TYPE =
      "multipart/related";

  public static final String ACCEPT_TYPES =
      MIME_CONTENT_TYPE + ", text/*";

  public static final int IO_BUFFER_SIZE = 8192;

  /**
   * Uppercase hex digits indexed by nibble value; initHexLog reads them to build the two-character
   * codes for non-printable bytes.
   */
  public static final char[] HEX_CHARS =
  {
    '0', '1', '2', '3', '4', '5', '6', '7',
    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };
   /**
    * Platform line separator, with LF as the fallback; in this class only the hex dump helpers
    * write it, one at the start of each row.
    */
   public static final char[] NL =
       System.getProperty("line.separator", "\n").toCharArray();

  /**
   * Booleans travel as the single digits 1 and 0. parseBoolean accepts exactly these, and TRUE and
   * FALSE are their one-character strings.
   */
  public static final char TRUE_CHAR = '1';

  public static final char FALSE_CHAR = '0';

  public static final String TRUE = new String(new char[] { TRUE_CHAR });

  public static final String FALSE = new String(new char[] { FALSE_CHAR });

  public static final String NULL_TAG = "null";

  public static final String SCALAR_TAG = "val";

  public static final String LIST_TAG = "list";

  public static final String MAP_TAG = "map";

  public static final String CALL_TAG = "fn";

  public static final String REQUEST_TAG = "request";

  public static final String RESPONSE_TAG = "response";

  public static final String ERROR_TAG = "error";

  public static final String INCLUDE_TAG = "include";

  public static final String NAME_ATTR = "name";

  public static final String ABORT_ATTR = "abort";

  public static final String RCODE_ATTR = "rc";

  public static final String TIMEOUT_ATTR = "time";

  public static final String SOURCE_ATTR = "src";

  public static final String ECODE_ATTR = "code";

  public static final String NS_ATTR = "xmlns";

  public static final String HREF_ATTR = "href";

  public static final String CID_PREFIX = "cid:";

  public static final String CALL_SUCCESS = "OK";

  public static final int CID_PREFIX_SIZE = CID_PREFIX.length();

  /**
   * Type codes start at 1 so that 0 can mean "no known kind", which getValueType returns for
   * anything other than null, String, List or Map.
   */
  public static final int NULL_TYPE = 1;

  public static final int SCALAR_TYPE = 2;

  public static final int LIST_TYPE = 3;

  public static final int MAP_TYPE = 4;

  public static final int CALL_TYPE = 5;

  public static final int CALL_DONE_TYPE = 6;

  public static final int CALL_FAIL_TYPE = 7;

  public static final int PARAM_TYPE = 8;

  public static final int REQUEST_TYPE = 9;

  public static final int RESPONSE_TYPE = 10;

  public static final int RESP_FAIL_TYPE = 11;

  public static final int ERROR_TYPE = 12;

  public static final int INCLUDE_TYPE = 13;

  public static final int DOCUMENT_TYPE = 14;

  /**
   * Indexed by the *_TYPE constants, with 0 for unknown, so a new type code needs a new slot here.
   */
  private static String[] ELEMENTS = new String[DOCUMENT_TYPE + 1];
  /**
   * The entries for the done, failed and parameter codes are descriptive labels for messages, not
   * tag names; getTagName(CALL_FAIL_TYPE), for example, returns "fn (failed)".
   */
  static
  {
    ELEMENTS[0]  = "unknown";
    ELEMENTS[NULL_TYPE] = NULL_TAG;
    ELEMENTS[SCALAR_TYPE] = SCALAR_TAG;
    ELEMENTS[LIST_TYPE] = LIST_TAG;
    ELEMENTS[MAP_TYPE] = MAP_TAG;
    ELEMENTS[CALL_TYPE] = CALL_TAG;
    ELEMENTS[CALL_DONE_TYPE] = CALL_TAG + " (loaded)";
    ELEMENTS[CALL_FAIL_TYPE] = CALL_TAG + " (failed)";
    ELEMENTS[PARAM_TYPE] = CALL_TAG + " parameter list";
    ELEMENTS[REQUEST_TYPE] = REQUEST_TAG;
    ELEMENTS[RESPONSE_TYPE] = RESPONSE_TAG;
    ELEMENTS[RESP_FAIL_TYPE] = RESPONSE_TAG + " (failed)";
    ELEMENTS[ERROR_TYPE] = ERROR_TAG;
    ELEMENTS[INCLUDE_TYPE] = INCLUDE_TAG;
    ELEMENTS[DOCUMENT_TYPE] = "document";
  };

  public static final String XML_PROLOG =
      "<?xml version=\"1.0\" encoding=\"" + ENCODING + "\" ?>\n";

  public static final char[] XML_ATTR_END = "\"".toCharArray();

  public static final char[] XML_TAG_END = ">\n".toCharArray();

  /**
   * Fragments that begin with a quote close an attribute value that an earlier fragment left open.
   * XML_CALL_START, then the escaped name, then XML_QTAG_END produce an opening fn element with
   * its name attribute, followed by a newline.
   */
  public static final char[] XML_QTAG_END = "\">\n".toCharArray();

  /**
   * Same as XML_QTAG_END without the newline, so element text can follow on the same line.
   */
  public static final char[] XML_QTAG_END_NN = "\">".toCharArray();

  public static final char[] XML_QETAG_END = "\"/>\n".toCharArray();

  /**
   * Both this fragment and XML_SOURCE_ATTR start with a quote: they close the previous attribute
   * value and open a new one, leaving it open for the value that follows.
   */
  public static final char[] XML_TIMEOUT_ATTR = "\" time=\"".toCharArray();

  public static final char[] XML_SOURCE_ATTR = "\" src=\"".toCharArray();

  public static final char[] XML_NAME_ATTR = " name=\"".toCharArray();

  public static final char[] XML_QRCODE_ATTR = "\" rc=\"".toCharArray();

  /**
   * Leaves the rc value open after OK, so a closing fragment such as XML_QTAG_END must still be
   * written.
   */
  public static final char[] XML_QRCODE_SUCCESS_ATTR =
      "\" rc=\"".concat(CALL_SUCCESS).toCharArray();

  /**
   * Ends inside the xmlns value, so the next write must close the quote and the tag, for example
   * with XML_QTAG_END.
   */
  public static final char[] XML_REQUEST_START =
      XML_PROLOG.concat("<" + REQUEST_TAG + " xmlns=\"" + NAMESPACE).toCharArray();

  public static final char[] XML_REQUEST_END =
      ("</" + REQUEST_TAG + ">\n").toCharArray();

  public static final char[] XML_RESPONSE_START =
      XML_PROLOG.concat("<" + RESPONSE_TAG + " xmlns=\"" + NAMESPACE).toCharArray();

  public static final char[] XML_RESPONSE_END =
      ("</" + RESPONSE_TAG + ">\n").toCharArray();

  public static final char[] XML_CALL_START =
      ("<" + CALL_TAG + " name=\"").toCharArray();

  public static final char[] XML_CALL_END =
      ("</" + CALL_TAG + ">\n").toCharArray();

  public static final char[] XML_NULL_NAME_START =
      ("<" + NULL_TAG + " name=\"").toCharArray();

  public static final char[] XML_NULL_EMPTY =
      ("<" + NULL_TAG + "/>\n").toCharArray();

  public static final char[] XML_SCALAR_NAME_START =
      ("<" + SCALAR_TAG + " name=\"").toCharArray();

  /**
   * The bare opening val tag with no newline, so the value text sits directly inside the element.
   */
  public static final char[] XML_SCALAR_START =
      ("<" + SCALAR_TAG).concat(">").toCharArray();

  public static final char[] XML_SCALAR_END =
      ("</" + SCALAR_TAG + ">\n").toCharArray();

  public static final char[] XML_LIST_NAME_START =
      ("<" + LIST_TAG + " name=\"").toCharArray();

  public static final char[] XML_LIST_START =
      ("<" + LIST_TAG + ">\n").toCharArray();

  public static final char[] XML_LIST_END =
      ("</" + LIST_TAG + ">\n").toCharArray();

  public static final char[] XML_MAP_NAME_START =
      ("<" + MAP_TAG + " name=\"").toCharArray();

  public static final char[] XML_MAP_START =
      ("<" + MAP_TAG + ">\n").toCharArray();

  public static final char[] XML_MAP_END =
      ("</" + MAP_TAG + ">\n").toCharArray();

  public static final char[] XML_INCLUDE_NAME_START =
      ("<" + INCLUDE_TAG + " name=\"").toCharArray();

  /**
   * Ends right after the cid: prefix. The content id is written next, then a quote-closing
   * fragment. CID_PREFIX_SIZE is the length to skip when reading such an href back.
   */
  public static final char[] XML_INCLUDE_START =
      ("<" + INCLUDE_TAG + " " + HREF_ATTR + "=\"" + CID_PREFIX).toCharArray();

  public static final char[] XML_HREF_ATTR =
      ("\" " + HREF_ATTR + "=\"" + CID_PREFIX).toCharArray();

  /**
   * Parameter lists use the same list tags as ordinary list values.
   */
  public static final char[] XML_PARAMS_START = XML_LIST_START;

  public static final char[] XML_PARAMS_END = XML_LIST_END;

  /**
   * Closes the previous attribute and leaves abort="1 open for a following closing fragment.
   */
  public static final char[] XML_QABORT_TRUE_ATTR = ("\"" +
      " " + ABORT_ATTR + "=\"" + TRUE).toCharArray();

  public static final char[] XML_ERROR_START =
      ("<" + ERROR_TAG + " " + ECODE_ATTR + "=\"").toCharArray();

  public static final char[] XML_ERROR_END =
      ("</" + ERROR_TAG + ">\n").toCharArray();

  public static final char[] ENTITY_AMP = "&amp;".toCharArray();

  public static final char[] ENTITY_QUOT = "&quot;".toCharArray();

  public static final char[] ENTITY_APOS = "&apos;".toCharArray();

  public static final char[] ENTITY_LT = "&lt;".toCharArray();

  public static final char[] ENTITY_GT = "&gt;".toCharArray();

  /**
   * CR, LF and tab are written as numeric character references because a parser normalises raw
   * ones inside attribute values to spaces.
   */
  public static final char[] ENTITY_CR = "&#xD;".toCharArray();

  public static final char[] ENTITY_NL = "&#xA;".toCharArray();

  public static final char[] ENTITY_TAB = "&#x9;".toCharArray();

  public static final String CDATA_S = "<![CDATA[";

  public static final char[] CDATA_SCA = CDATA_S.toCharArray();

  public static final String CDATA_E = "]]>";

  public static final char[] CDATA_ECA = CDATA_E.toCharArray();

  /**
   * The fixed overhead of one CDATA wrapper: 9 characters for the opener plus 3 for the closer, 12
   * in total, reserved up front by xmlEncodeElemValue.
   */
  public static final int CDATA_LEN = CDATA_SCA.length + CDATA_ECA.length;

  public static final char[] CR_REPLACE = (CDATA_E + "&#xD;" + CDATA_S).toCharArray();

  /**
   * Splits a literal ]]> across two sections. The first section ends with ]] and the second starts
   * with >, so the reader's text still contains ]]> and no section ends early.
   */
  public static final char[] CE_REPLACE = ("]]" + CDATA_E + CDATA_S + ">").toCharArray();

  /**
   * The words getArrayError inserts to say whether a list element had the wrong kind or text that
   * would not parse.
   */
  private static final String EL_TYPE = "type";

  private static final String EL_VALUE = "value";

  private static final int DEFAULT_INT = 0;

  private static final long DEFAULT_LONG = 0L;

  private static final boolean DEFAULT_BOOL = false;

  private static final float DEFAULT_FLOAT = 0.0f;

  private static final double DEFAULT_DOUBLE = 0.0;

  /**
   * Boxed zeros and false that convertValue returns when a primitive target receives no value. One
   * shared instance per type is enough because the wrappers are immutable.
   */
  private static final Integer DEFAULT_INT_OBJ = new Integer(DEFAULT_INT);

  private static final Long DEFAULT_LONG_OBJ = new Long(DEFAULT_LONG);

  private static final Boolean DEFAULT_BOOL_OBJ = DEFAULT_BOOL;

  private static final Float DEFAULT_FLOAT_OBJ = new Float(DEFAULT_FLOAT);

  private static final Double DEFAULT_DOUBLE_OBJ = new Double(DEFAULT_DOUBLE);

  /**
   * 256 rows of two display characters, one per unsigned byte value; null until the first hex dump
   * builds it.
   */
  private static char[][] HEX_MAP = null;

  /**
   * Adapts the parser pool to XRPCParserProvider, so code that holds a provider draws parsers from
   * the same stack and returns them to it.
   */
  public static final XRPCParserProvider PARSER_PROVIDER = new XRPCParserProvider()
  {
    public SAXParser getParser()
      throws ParserConfigurationException, SAXException
    {
      return XRPCBase.getSAXParser();
    }

    public void releaseParser(SAXParser parser)
    {
      XRPCBase.releaseSAXParser(parser);
    }
  };

  /**
   * Capacity of the parser pool. Parsers released while the pool is full are dropped and counted
   * in s_saxRejected.
   */
  public static final int MAX_CACHE_SIZE = 30;

  /**
   * Guards s_saxParsers, s_saxCount, the counters and the one-time creation of s_saxFactory.
   */
  private static Object s_saxLock = new Object();

  /**
   * Used as a stack: slots [0, s_saxCount) hold idle parsers, and every slot above them is null.
   */
  private static SAXParser[] s_saxParsers = new SAXParser[MAX_CACHE_SIZE];

  private static int s_saxCount = 0;

  /**
   * Counters reported by getSAXCacheStatus and reset to zero by clearSAXParsers.
   */
  private static int s_saxRejected = 0;

  private static int s_saxCreated = 0;

  /**
   * Text of the most recent exception thrown by SAXParser.reset; empty when none has occurred
   * since the last clear.
   */
  private static String s_saxResetErr = "";

  private static SAXParserFactory s_saxFactory = null;

  /**
   * Out-of-range codes, negatives and anything above DOCUMENT_TYPE alike, fall back to slot 0
   * ("unknown"), so the lookup never throws.
   */
  public static final String getTagName(int type)
  {
    int i = type >= 0 && type < ELEMENTS.length ? type : 0;
    return ELEMENTS[i];
  }

  public static final String getTagName(Object value)
  {
    return getTagName(getValueType(value));
  }

  /**
   * Classifies a value by its runtime class only. A DataHandler or any other object gives 0, which
   * getTagName reports as unknown in convertValue's error messages.
   */
  public static final int getValueType(Object value)
  {
    if (value == null)
      return NULL_TYPE;
    else if (value instanceof String)
      return SCALAR_TYPE;
    else if (value instanceof List)
      return LIST_TYPE;
    else if (value instanceof Map)
      return MAP_TYPE;
    else
      return 0;
  }

  /**
   * Accepts only "1" and "0"; "true", "" or "10" throw IllegalArgumentException, which
   * convertValue turns into protocol errors. A null str throws NullPointerException at length().
   */
  public static final boolean parseBoolean(String str)
  {
    if (str.length() == 1)
    {
      switch (str.charAt(0))
      {
      case FALSE_CHAR:
        return false;
      case TRUE_CHAR:
        return true;
      }
    }

    throw new IllegalArgumentException("Invalid boolean value: \"" + str + "\"");
  }

  /**
   * Works in two passes. The first finds the first character that needs escaping, and if there is
   * none the original string is returned without copying. Otherwise the second pass starts at that
   * position with lastPos still 0, so the clean prefix is copied at the first escape. Example: a<b
   * becomes a&lt;b. Single quotes are left unchanged.
   */
  public static final String xmlEncodeAttrValue(String data)
  {
    char[] cData = data.toCharArray();
    int dataSize = cData.length;
    int pos = 0;
    boolean encode = false;

    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
      case '<':
      case '&':
      case '"':
      case '\t':
      case '\r':
      case '\n':
        encode = true;
        break;
      }

      if (encode)
        break;
    }

    if (!encode)
      return data;

    // lastPos marks the start of the pending unescaped run. Each escape flushes that run, appends
    // the entity and moves lastPos past the escaped character.
    int lastPos = 0;
    StringBuilder sb = new StringBuilder();


    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_GT);
        lastPos = pos + 1;
        break;
      case '<':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_LT);
        lastPos = pos + 1;
        break;
      case '&':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_AMP);
        lastPos = pos + 1;
        break;
      case '"':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_QUOT);
        lastPos = pos + 1;
        break;
      case '\r':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_CR);
        lastPos = pos + 1;
        break;
      case '\n':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_NL);
        lastPos = pos + 1;
        break;
      case '\t':
        if (lastPos < pos)
          sb.append(cData, lastPos, pos - lastPos);
        sb.append(ENTITY_TAB);
        lastPos = pos + 1;
        break;
      }
    }

    // Flushes the text after the last escape; if the string ends with a special character, lastPos
    // equals dataSize and nothing is added.
    if (lastPos < dataSize)
      sb.append(cData, lastPos, dataSize - lastPos);

    return sb.toString();
  }

  /**
   * Same escaping as xmlEncodeAttrValue, written straight to the writer. buffer.chars is a scratch
   * array owned by the caller. It is replaced by a fresh copy when absent or shorter than data;
   * otherwise data fills its first dataSize slots and later slots are ignored. One buffer must not
   * be used by concurrent calls.
   */
  public static final void writeAttrValue(String data, Writer writer, XRPCCharBuffer buffer)
    throws IOException
  {
    char[] cData = buffer.chars;
    int dataSize = data.length();
    int pos = 0;
    boolean encode = false;

    if (cData == null || cData.length < dataSize)
    {
      cData = data.toCharArray();
      buffer.chars = cData;
    }
    else
      data.getChars(0, dataSize, cData, 0);

    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
      case '<':
      case '&':
      case '"':
      case '\t':
      case '\r':
      case '\n':
        encode = true;
        break;
      }

      if (encode)
        break;
    }

    // Nothing to escape: the whole value goes out in a single write.
    if (!encode)
    {
      writer.write(cData, 0, dataSize);
      return;
    }

    int lastPos = 0;


    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_GT);
        lastPos = pos + 1;
        break;
      case '<':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_LT);
        lastPos = pos + 1;
        break;
      case '&':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_AMP);
        lastPos = pos + 1;
        break;
      case '"':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_QUOT);
        lastPos = pos + 1;
        break;
      case '\r':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_CR);
        lastPos = pos + 1;
        break;
      case '\n':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_NL);
        lastPos = pos + 1;
        break;
      case '\t':
        if (lastPos < pos)
          writer.write(cData, lastPos, pos - lastPos);
        writer.write(ENTITY_TAB);
        lastPos = pos + 1;
        break;
      }
    }

    if (lastPos < dataSize)
      writer.write(cData, lastPos, dataSize - lastPos);
  }

  /**
   * Element text needs escaping only for <, >, & and CR. When any of them occurs, the whole value
   * is wrapped in one CDATA section rather than escaped with entities. Tabs, LF and quotes pass
   * through unchanged, and a value with none of the four is returned as is.
   */
  public static final String xmlEncodeElemValue(String data)
  {
    char[] cData = data.toCharArray();
    int dataSize = cData.length;
    int pos = 0;
    boolean encode = false;

    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
      case '<':
      case '&':
      case '\r':
        encode = true;
        break;
      }

      if (encode)
        break;
    }

    if (!encode)
      return data;

    // nextCr and nextCe point at the next CR and the next start of ]]>, and each equals dataSize
    // when no further match exists. One position cannot hold both CR and ], so the two are equal
    // only at dataSize. The loop therefore handles whichever match comes first and ends once both
    // searches are exhausted.
    int nextCr;
    int nextCe;

    int lastPos = 0;
    StringBuilder sb = new StringBuilder(dataSize + CDATA_LEN);

    sb.append(CDATA_SCA);

    for(nextCr=0; nextCr<dataSize; nextCr++)
    {
      if (cData[nextCr] == '\r')
        break;
    }

    for(nextCe=0; nextCe<dataSize; nextCe++)
    {
      // The (nextCe+2) < dataSize test keeps both lookahead reads in bounds; a ]] at the very end
      // is not a terminator and is copied unchanged.
      if (cData[nextCe] == ']' && (nextCe+2) < dataSize &&
            cData[nextCe+1] == ']' && cData[nextCe+2] == '>')
        break;
    }

    // Example: for x<]]>y the CR search ends at 6 and the ]]> search stops at 2. x< is copied,
    // CE_REPLACE is appended and lastPos becomes 5. The loop then ends, and y and the closer
    // follow, giving <![CDATA[x<]]]]><![CDATA[>y]]>.
    while(nextCr != nextCe)
    {
      if (nextCr < nextCe)
      {
        sb.append(cData, lastPos, nextCr - lastPos);
        // A raw CR inside CDATA would be normalised to LF by the reading parser. So the section is
        // closed, the CR is sent as the &#xD; character reference, and a new section is opened.
        sb.append(CR_REPLACE);

        lastPos = ++nextCr;

        for(; nextCr<dataSize; nextCr++)
        {
          if (cData[nextCr] == '\r')
            break;
        }
      }
      else
      {
        sb.append(cData, lastPos, nextCe - lastPos);
        sb.append(CE_REPLACE);

        // Skips all three characters of ]]>, because CE_REPLACE has already emitted them in split
        // form.
        lastPos = (nextCe += 3);

        for(; nextCe<dataSize; nextCe++)
        {
          if (cData[nextCe] == ']' && (nextCe+2) < dataSize &&
                cData[nextCe+1] == ']' && cData[nextCe+2] == '>')
            break;
        }
      }
    }

    if (lastPos < dataSize)
      sb.append(cData, lastPos, dataSize - lastPos);

    sb.append(CDATA_ECA);
    return sb.toString();
  }

  /**
   * Streaming form of xmlEncodeElemValue. It reuses buffer.chars under the same rules as
   * writeAttrValue and uses the same two-cursor CDATA scheme.
   */
  public static final void writeElemValue(String data, Writer writer, XRPCCharBuffer buffer)
    throws IOException
  {
    char[] cData = buffer.chars;
    int dataSize = data.length();
    int pos = 0;
    boolean encode = false;

    if (cData == null || cData.length < dataSize)
    {
      cData = data.toCharArray();
      buffer.chars = cData;
    }
    else
      data.getChars(0, dataSize, cData, 0);

    for (; pos < dataSize; pos++)
    {
      switch(cData[pos])
      {
      case '>':
      case '<':
      case '&':
      case '\r':
        encode = true;
        break;
      }

      if (encode)
        break;
    }

    if (!encode)
    {
      writer.write(cData, 0, dataSize);
      return;
    }

    writer.write(CDATA_SCA);

    int nextCr = 0;
    for(; nextCr<dataSize; nextCr++)
    {
      if (cData[nextCr] == '\r')
        break;
    }

    int nextCe = 0;
    for(; nextCe<dataSize; nextCe++)
    {
      if (cData[nextCe] == ']' && (nextCe+2) < dataSize &&
            cData[nextCe+1] == ']' && cData[nextCe+2] == '>')
        break;
    }

    int lastPos = 0;

    // Same loop as in xmlEncodeElemValue: each pass emits the run up to the nearer of the next CR
    // and the next ]]>, followed by its replacement.
    while(nextCr != nextCe)
    {
      if (nextCr < nextCe)
      {
        writer.write(cData, lastPos, nextCr - lastPos);
        writer.write(CR_REPLACE);

        lastPos = ++nextCr;

        for(; nextCr<dataSize; nextCr++)
        {
          if (cData[nextCr] == '\r')
            break;
        }
      }
      else
      {
        writer.write(cData, lastPos, nextCe - lastPos);
        writer.write(CE_REPLACE);

        lastPos = (nextCe += 3);

        for(; nextCe<dataSize; nextCe++)
        {
          if (cData[nextCe] == ']' && (nextCe+2) < dataSize &&
                cData[nextCe+1] == ']' && cData[nextCe+2] == '>')
            break;
        }
      }
    }

    if (lastPos < dataSize)
      writer.write(cData, lastPos, dataSize - lastPos);

    writer.write(CDATA_ECA);
  }

  /**
   * Example: getTypeError("list", "count", "val") gives: Invalid data type "list" for "count"
   * (expected: val).
   */
  private static final String getTypeError(String found, String param, String expected)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Invalid data type \"");
    sb.append(found);
    sb.append("\" for \"");
    sb.append(param);
    sb.append("\" (expected: ");
    sb.append(expected);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Example: getArrayError("type", "ids", "val") gives: Invalid element type for list "ids"
   * (expected: val).
   */
  private static final String getArrayError(String found, String param, String expected)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Invalid element ");
    sb.append(found);
    sb.append(" for ");
    sb.append(LIST_TAG);
    sb.append(" \"");
    sb.append(param);
    sb.append("\" (expected: ");
    sb.append(expected);
    sb.append(")");
    return sb.toString();
  }

  /**
   * Maps a parsed value to the Java form its type code asks for: boxed numbers and Booleans,
   * primitive or wrapper arrays, String, List or Map arrays, APIObject instances or DataHandlers.
   * Null input gives null, except for the primitive codes, which give a boxed zero or false.
   * Primitive codes also return wrapper objects. check matters only for APIObject targets. Every
   * mismatch of kind or text becomes an XRPCProtocolException naming type.getName().
   */
  public static final Object convertValue(Object value, APIDataType type, boolean check)
    throws XRPCProtocolException
  {

    // The cases rely on fall-through. Each primitive case returns its zero default for null and
    // otherwise drops into the matching wrapper case, so each primitive case must stay directly
    // above its wrapper case.
    switch(type.getTypeCode())
    {
    default:
      throw new XRPCProtocolException("Unexpected target type \"" +
          type.getTypeCode() + "\" for \"" + type.getName() + "\"");

    // Example: BOOL_TYPE with null gives Boolean false; with "1" it falls into the next case and
    // gives Boolean true.
    case APIDataType.BOOL_TYPE:
      if (value == null)
        return DEFAULT_BOOL_OBJ;

    case APIDataType.BOOL_OBJ_TYPE:
        if (value == null)
          return null;

        try
        {
          return parseBoolean((String)value);
        }
        catch(ClassCastException ce)
        {
          throw new XRPCProtocolException(getTypeError(getTagName(value),
              type.getName(), SCALAR_TAG));
        }
        catch(IllegalArgumentException ne)
        {
          throw new XRPCProtocolException("Invalid value for \"" +
              type.getName() + "\" (expected: boolean)");
        }

      case APIDataType.BOOL_ARRAY_TYPE:
        if (value == null)
          return null;

        // list and size are declared here and reused by the later cases through the shared switch
        // scope, so this case has to stay ahead of them.
        List list;
        try
        {
          list = (List)value;
        }
        catch(ClassCastException ce)
        {
          throw new XRPCProtocolException(getTypeError(getTagName(value),
              type.getName(), LIST_TAG));
        }

        int size = list.size();
        boolean[] ba = new boolean[size];

        try
        {
          // Filled from the last index down. A null element becomes false here but stays null in
          // the wrapper-array case below. Element errors name the problem but not the index.
          for (int i=size; i-->0; )
          {
            String str = (String)list.get(i);
            ba[i] = (str != null ? parseBoolean(str) : false);
          }

          return ba;
        }
        catch(ClassCastException ce)
        {
          throw new XRPCProtocolException(getArrayError(EL_TYPE,
              type.getName(), SCALAR_TAG));
        }
        catch(IllegalArgumentException ne)
        {
          throw new XRPCProtocolException(getArrayError(EL_VALUE,
              type.getName(), "boolean"));
        }

    case APIDataType.BOOL_OBJ_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Boolean[] boa = new Boolean[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);

          if (str != null)
            boa[i] = parseBoolean(str);
        }

        return boa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(IllegalArgumentException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "boolean"));
      }

    case APIDataType.DOUBLE_TYPE:
      if (value == null)
        return DEFAULT_DOUBLE_OBJ;

    case APIDataType.DOUBLE_OBJ_TYPE:
      if (value == null)
        return null;

      try
      {
        // Double.valueOf also accepts forms such as NaN, Infinity, 1e3 and text with surrounding
        // whitespace, so these pass as valid doubles.
        return Double.valueOf((String)value);
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException("Invalid value for \"" +
            type.getName() + "\" (expected: double)");
      }

    case APIDataType.DOUBLE_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      double[] da = new double[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);
          da[i] = (str != null ? Double.parseDouble(str) : 0.0d);
        }

        return da;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "double"));
      }

    case APIDataType.DOUBLE_OBJ_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Double[] doa = new Double[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);

          if (str != null)
            doa[i] = Double.valueOf(str);
        }

        return doa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "double"));
      }


    case APIDataType.FLOAT_TYPE:
      if (value == null)
        return DEFAULT_FLOAT_OBJ;

    case APIDataType.FLOAT_OBJ_TYPE:
      if (value == null)
        return null;

      try
      {
        return Float.valueOf((String)value);
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException("Invalid value for \"" +
            type.getName() + "\" (expected: float)");
      }

    case APIDataType.FLOAT_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      float[] fa = new float[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);
          fa[i] = (str != null ? Float.parseFloat(str) : 0.0f);
        }

        return fa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "float"));
      }

    case APIDataType.FLOAT_OBJ_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Float[] foa = new Float[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);

          if (str != null)
            foa[i] = Float.valueOf(str);
        }

        return foa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "float"));
      }


    case APIDataType.LONG_TYPE:
      if (value == null)
        return DEFAULT_LONG_OBJ;

    case APIDataType.LONG_OBJ_TYPE:
      if (value == null)
        return null;

      try
      {
        // Long.valueOf rejects decimals and out-of-range text; 1.0 and 9223372036854775808 both
        // produce the invalid-value error.
        return Long.valueOf((String)value);
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException("Invalid value for \"" +
            type.getName() + "\" (expected: long)");
      }

    case APIDataType.LONG_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      long[] la = new long[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);
          la[i] = (str != null ? Long.parseLong(str) : 0L);
        }

        return la;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "long"));
      }

    case APIDataType.LONG_OBJ_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Long[] loa = new Long[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);

          if (str != null)
            loa[i] = Long.valueOf(str);
        }

        return loa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "long"));
      }


    case APIDataType.INT_TYPE:
      if (value == null)
        return DEFAULT_INT_OBJ;

    case APIDataType.INT_OBJ_TYPE:
      if (value == null)
        return null;

      try
      {
        // Example: "42" gives Integer 42, while "3000000000" exceeds the int range and gives the
        // invalid-value error.
        return Integer.valueOf((String)value);
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException("Invalid value for \"" +
            type.getName() + "\" (expected: integer)");
      }

    case APIDataType.INT_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      int[] ia = new int[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);
          ia[i] = (str != null ? Integer.parseInt(str) : 0);
        }

        return ia;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "integer"));
      }

    case APIDataType.INT_OBJ_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Integer[] ioa = new Integer[size];

      try
      {
        for (int i=size; i-->0; )
        {
          String str = (String)list.get(i);

          if (str != null)
            ioa[i] = Integer.valueOf(str);
        }

        return ioa;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }
      catch(NumberFormatException ne)
      {
        throw new XRPCProtocolException(getArrayError(EL_VALUE,
            type.getName(), "integer"));
      }


    // The String, List and Map targets return the same object after checking only its outer kind;
    // the elements of a List or Map are not examined.
    case APIDataType.STRING_TYPE:
      if (value == null)
        return null;

      if (!(value instanceof String))
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), SCALAR_TAG));
      }

      return value;

    case APIDataType.STRING_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      try
      {
        // toArray throws ArrayStoreException when an element is not a String, which is reported as
        // a wrong element type; null elements are kept.
        return list.toArray(new String[list.size()]);
      }
      catch(ArrayStoreException ae)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), SCALAR_TAG));
      }

    case APIDataType.LIST_TYPE:
      if (value == null)
        return null;

      if (!(value instanceof List))
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      return value;

    case APIDataType.LIST_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      try
      {
        return list.toArray(new List[list.size()]);
      }
      catch(ArrayStoreException ae)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), LIST_TAG));
      }

    case APIDataType.MAP_TYPE:
      if (value == null)
        return null;

      if (!(value instanceof Map))
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), MAP_TAG));
      }

      return value;

    case APIDataType.MAP_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      try
      {
        return list.toArray(new Map[list.size()]);
      }
      catch(ArrayStoreException ae)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), MAP_TAG));
      }

    case APIDataType.API_OBJ_TYPE:
      if (value == null)
        return null;

      // map is declared here and reused by the object-array case below.
      Map map;
      try
      {
        map = (Map)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), MAP_TAG));
      }

      // Creates the target object through its no-argument constructor and asks it for its
      // component types. Each component is then looked up by name in the map and converted
      // recursively, and the converted values are handed back through setCompValues in component
      // order. A component missing from the map converts as null, which gives zero or false for
      // primitive components.
      try
      {
        APIObject api_obj = (APIObject)type.getTypeClass().newInstance();
        APIDataType[] types = api_obj.getCompTypes();

        size = types.length;
        Object[] comps = new Object[size];
        int count = 0;

        for (int i=size; i-->0; )
        {
          String elname = types[i].getName();
          Object obj = map.get(elname);

          // containsKey also counts keys that are present with a null value, so count is the
          // number of component names found in the map.
          if (obj != null || map.containsKey(elname))
            count++;

          comps[i] = convertValue(obj, types[i], check);
        }

        // Example: components id and name with the map {id:"1", extra:"x"} give a count of 1
        // against a size of 2, so the scan finds extra and throws. With check false the extra key
        // is ignored and name converts as null.
        if (check && map.size() != count)
        {
          for(Iterator keys=map.keySet().iterator(); keys.hasNext(); )
          {
            String field = (String)keys.next();
            boolean found = false;

            for(int i=size; i-->0; )
            {
              if (field.equals(types[i].getName()))
              {
                found = true;
                break;
              }
            }

            if (!found)
            {
              throw new XRPCProtocolException(new StringBuilder()
                .append("Invalid element \"").append(field)
                .append("\" for ").append(MAP_TAG).append(" \"")
                .append(type.getName()).append("\" (not supported)")
                .toString());
            }
          }
        }

        api_obj.setCompValues(comps);
        return api_obj;
      }
      catch(XRPCProtocolException pe)
      {
        throw pe;
      }
      catch(Exception e)
      {
        throw new XRPCProtocolException("Failed to create APIObject: \"" +
            type.getClassName() + "\" for \"" + type.getName() + "\"", e);
      }

    // Braces give this case its own scope. The element class is the component type of
    // type.getTypeClass(). Each map is converted like the single-object case above, null entries
    // leave null slots, and a non-map entry is a wrong element type.
    case APIDataType.API_OBJ_ARRAY_TYPE:
    {
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      size = list.size();
      Object co_array = null;

      try
      {
        Class co_class = type.getTypeClass().getComponentType();
        co_array = Array.newInstance(co_class, size);

        for (int i=size; i-->0; )
        {
          try
          {
            map = (Map)list.get(i);
          }
          catch(ClassCastException ce)
          {
            throw new XRPCProtocolException(getArrayError(EL_TYPE,
                type.getName(), MAP_TAG));
          }

          if (map == null)
            continue;

          APIObject co = (APIObject)co_class.newInstance();
          APIDataType[] co_types = co.getCompTypes();
          int co_count = 0;
          Object[] co_comps = new Object[co_types.length];

          for (int j=co_types.length; j-->0; )
          {
            String co_elname = co_types[j].getName();
            Object co_obj = map.get(co_elname);

            if (co_obj != null || map.containsKey(co_elname))
              co_count++;

            co_comps[j] = convertValue(co_obj, co_types[j], check);
          }

          // Same unknown-key check as for a single object, with the message naming the list
          // parameter.
          if (check && map.size() != co_count)
          {
            for(Iterator keys=map.keySet().iterator(); keys.hasNext(); )
            {
              String field = (String)keys.next();
              boolean found = false;

              for(int j=co_types.length; j-->0; )
              {
                if (field.equals(co_types[j].getName()))
                {
                  found = true;
                  break;
                }
              }

              if (!found)
              {
                throw new XRPCProtocolException(new StringBuilder()
                  .append("Invalid map element \"").append(field)
                  .append("\" for ").append(LIST_TAG).append(" \"")
                  .append(type.getName()).append("\" (not supported)")
                  .toString());
              }
            }
          }

          co.setCompValues(co_comps);
          Array.set(co_array, i, co);
        }

        return co_array;
      }
      catch(XRPCProtocolException pe)
      {
        throw pe;
      }
      catch(Exception e)
      {
        throw new XRPCProtocolException("Failed to create APIObject[]: \"" +
            type.getClassName() + "\" for \"" + type.getName() + "\"", e);
      }
    }

    // Attachments have to arrive as a DataHandler already; nothing is converted here.
    case APIDataType.STREAM_TYPE:
      if (value == null)
        return null;

      if (!(value instanceof DataHandler))
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), INCLUDE_TAG));
      }

      return value;

    case APIDataType.STREAM_ARRAY_TYPE:
      if (value == null)
        return null;

      try
      {
        list = (List)value;
      }
      catch(ClassCastException ce)
      {
        throw new XRPCProtocolException(getTypeError(getTagName(value),
            type.getName(), LIST_TAG));
      }

      try
      {
        return list.toArray(new DataHandler[list.size()]);
      }
      catch(ArrayStoreException ae)
      {
        throw new XRPCProtocolException(getArrayError(EL_TYPE,
            type.getName(), INCLUDE_TAG));
      }
    }
  }

  /**
   * Reads repeatedly until len bytes are in b from off, or the stream ends. It returns len, the
   * smaller count read before the end, or -1 if the end came before any byte. Example: with len
   * 10, reads of 4 and then 6 return 10, while a read of 4 followed by the end returns 4.
   */
  public static final int readFully(InputStream in, byte[] b, int off, int len)
    throws IOException
  {
    int total = 0;
    int count;

    while((count = in.read(b, off+total, len - total)) >= 0)
    {
      if((total += count) == len)
        return total;
    }

    return (total == 0 ? -1 : total);
  }

  /**
   * Case-insensitive prefix test, so TEXT/xml and text/plain both match. Null, or a type shorter
   * than four characters, gives false.
   */
  public static final boolean textContentType(String ctype)
  {
    return (ctype != null && ctype.regionMatches(true, 0, "text", 0, 4));
  }

  /**
   * Converts each parameter of a call in place, in order, against the call's signature. A null
   * signature leaves the parameters untouched. Slot 0 of the signature is not matched to any
   * parameter, and parameter i uses slot i+1. pcall only labels error messages.
   */
  public static final void convertParameters(XRPCCall call, int pcall)
    throws XRPCProtocolException
  {
    APIDataType[] signature = call.getSignature();

    if (signature == null)
      return;

    List params = call.getParameters();
    int count = params.size();

    // Example: a call with 2 parameters needs a signature of length 3; any other length throws
    // before anything is converted.
    if (signature.length != count + 1)
    {
      throw new XRPCProtocolException("Wrong number of parameters: " +
          count + ", expected: " + (signature.length - 1) +
          " (call[" + pcall + "]: \"" + call.getName() + "\")");
    }

    for (int i=0; i<count; i++)
    {
      XRPCParameter param = (XRPCParameter)params.get(i);

      try
      {
        // Conversion runs with check true, so map parameters carrying keys unknown to their
        // APIObject are rejected. Errors are rewrapped with the 1-based parameter index.
        param.setValue(convertValue(param.getValue(), signature[i+1], true));
      }
      catch(XRPCProtocolException pe)
      {
        throw new XRPCProtocolException("Invalid parameter " + (i+1) + ": " +
            pe.getMessage() + " (call[" + pcall + "]: \"" + call.getName() +
            "\")", pe);
      }
    }
  }

/**
 * Builds the 256-row display table. Printable ASCII from space to tilde shows as a space plus the
 * character, tab, LF and CR show as backslash escapes, and every other byte shows as two uppercase
 * hex digits.
 */
private static void initHexLog()
{
   final char NC = ' ';

   char[][] map = new char[256][2];

   for (char c = ' '; c <= '~'; c++)
   {
      map[c][0] = NC;
      map[c][1] = c;
   }

   map[ 9][0]='\\'; map[ 9][1]='t';
   map[10][0]='\\'; map[10][1]='n';
   map[13][0]='\\'; map[13][1]='r';

   // A row whose first character is still 0 was not set above and gets hex digits. Example: 0x1B
   // gives 1B, 0x7F gives 7F, and 0x41 keeps its space and A.
   for (char c = 0; c < 256; c++)
   {
      if (map[c][0] == 0)
      {
         map[c][0] = HEX_CHARS[(c & 0xf0) >> 4];
         map[c][1] = HEX_CHARS[c & 0x0f];
      }
   }

   HEX_MAP = map;
}

/**
 * Appends length bytes from buffer, starting at start, as space-separated two-character codes.
 * Before every 32nd byte it starts a new line with the offset as eight zero-padded hex digits,
 * counted from start rather than from the array's beginning.
 */
public static StringBuilder appendHexLog(StringBuilder str,
  byte[] buffer, int start, int length)
{
  if (HEX_MAP == null)
    initHexLog();

  for (int x = 0; x < length; x++)
  {
    // Example: x of 32 starts a row labelled 00000020, and x of 0 starts the first row labelled
    // 00000000.
    if (x % 32 == 0)
    {
      str.append(NL);

      String hexOffset = Integer.toHexString(x);
      int remains = 8 - hexOffset.length();

      while (remains-- > 0)
        str.append('0');

      str.append(hexOffset);
    }

    // Masks to 0..255 because Java bytes are signed; -1 becomes 255 and shows as FF.
    int ch = (0x000000ff & buffer[start + x]);

    str.append(' ');
    str.append(HEX_MAP[ch][0]);
    str.append(HEX_MAP[ch][1]);
  }

  return str;
}

/**
 * Single-byte form for callers that dump as they go. The caller supplies the offset x and says
 * through eol whether this byte starts a new row.
 */
public static StringBuilder appendHexLog(StringBuilder str,
  byte byt, int x, boolean eol)
{
  if (HEX_MAP == null)
    initHexLog();

  if (eol)
  {
    str.append(NL);

    String hexOffset = Integer.toHexString(x);
    int remains = 8 - hexOffset.length();

    while (remains-- > 0)
      str.append('0');

    str.append(hexOffset);
  }

  int ch = (0x000000ff & byt);

  str.append(' ');
  str.append(HEX_MAP[ch][0]);
  str.append(HEX_MAP[ch][1]);

  return str;
}

  /**
   * Pops an idle parser from the pool when one is there. Otherwise it creates a new one from a
   * shared factory, made once under the lock: non-validating, namespace-aware, with external
   * general entities, parameter entities and external DTD loading turned off. Callers should hand
   * the parser back through releaseSAXParser.
   */
  public static final SAXParser getSAXParser()
    throws ParserConfigurationException, SAXException
  {
    synchronized(s_saxLock)
    {
      if (s_saxCount > 0)
      {
        SAXParser result = s_saxParsers[--s_saxCount];
        s_saxParsers[s_saxCount] = null;

        return result;
      }

      if (s_saxFactory == null)
      {
        s_saxFactory = SAXParserFactory.newInstance();
        s_saxFactory.setValidating(false);
        s_saxFactory.setNamespaceAware(true);
        // external entities and DTDs are never fetched for incoming documents
        s_saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        s_saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        s_saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      }

      // Counts only parsers newly made here, not those handed out again from the pool.
      s_saxCreated++;
      return s_saxFactory.newSAXParser();
    }
  }

  /**
   * Resets the parser and pushes it back onto the pool. Null is ignored, a parser whose reset
   * fails is dropped and its error text recorded, and a full pool drops it and counts a rejection.
   */
  public static final void releaseSAXParser(SAXParser saxParser)
  {
    if (saxParser == null)
      return;

    // The reset runs outside the lock, so other threads can use the pool meanwhile. ThreadDeath is
    // stored and then rethrown so a stopping thread still stops.
    try
    {
      saxParser.reset();
    }
    catch(ThreadDeath td)
    {
      s_saxResetErr = td.toString();
      throw td;
    }
    catch(Throwable t)
    {
      s_saxResetErr = t.toString();
      return;
    }

    synchronized(s_saxLock)
    {
      if (s_saxCount == MAX_CACHE_SIZE)
      {
        s_saxRejected++;
        return;
      }

      // Identity check: releasing the same parser twice would otherwise put two stack entries in
      // the pool, and one parser would then go to two callers.
      for (int i=s_saxCount; i-- > 0; )
      {
        if (saxParser == s_saxParsers[i])
          return;
      }

      s_saxParsers[s_saxCount++] = saxParser;
    }
  }

  /**
   * Empties the pool and zeroes the counters and the stored reset error; the factory is kept for
   * later parsers.
   */
  public static final void clearSAXParsers()
  {
    synchronized(s_saxLock)
    {
      for (int i=s_saxCount; i-- > 0; )
        s_saxParsers[i] = null;

      s_saxCount = 0;
      s_saxRejected = 0;
      s_saxCreated = 0;
      s_saxResetErr = "";
    }
  }

  /**
   * Reports the pool state as strings under prefixed keys. Example: prefix sax. gives sax.MaxSize
   * 30, sax.Size, sax.Rejected, sax.Created and sax.ResetErr; a null prefix means no prefix.
   */
  public static final Map getSAXCacheStatus(String prefix)
  {
    if (prefix == null)
      prefix = "";

    HashMap result = new HashMap();
    result.put(prefix + "MaxSize", Integer.toString(s_saxParsers.length));
    result.put(prefix + "Size", Integer.toString(s_saxCount));
    result.put(prefix + "Rejected", Integer.toString(s_saxRejected));
    result.put(prefix + "Created", Integer.toString(s_saxCreated));
    result.put(prefix + "ResetErr", s_saxResetErr);

    return result;
  }
}
