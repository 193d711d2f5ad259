package com.dordavan.esti.xrpc.protocol;

import com.dordavan.esti.types.APIDataType;

import java.util.ArrayList;
import java.util.List;

/**
* Describes a remote procedure call. The remote procedure is identified by
* a String name, having zero or more parameters. Each parameter is wrapped
* in an <code>XRPCParameter</code>; the effective types may be described
* in the procedure signature, whose first element is the return type.
* After executing the procedure a return value, or an error code and
* message, is assigned.
*/
public class XRPCCall
{
	/**
	 * The name and error message fall back to this value, so neither is ever null.
	 */
	private static final String EMPTY_STR = "";
	
	/** The remote procedure name. */
	private String m_name;
	
	/** The call parameter list. */
	private List<XRPCParameter> m_params;
	
	/** The return value. May be <code>null</code> if not computed. */
	private Object m_returnValue;
	
	/** The procedure signature. */
	private APIDataType[] m_signature;
	
	/** The abort status. */
	private boolean m_abortReq;
	
	/** The stream request status. */
	private boolean m_streaming;
	
	/** The listener. */
	private XRPCCallListener m_listener;
	
	/** The callback key. */
	private Object m_listenerKey;
	
	/** The error code, <code>null</code> when there is no error. */
	private String m_errorCode;
	
	/** The error message. */
	private String m_errorMsg;
	
	
	/**
	* Creates a new remote procedure call without parameters.
	* A <code>null</code> name is replaced by the empty String.
	* @param name the name of the procedure to call.
	*/
	public XRPCCall(String name)
	{
		super();
		
		// A null name becomes the empty String, the same as in setName.
		m_name = (name != null ? name : EMPTY_STR);
		m_params = new ArrayList<XRPCParameter>();
		// The error code stays null, which marks the call as having no error.
		m_errorMsg = EMPTY_STR;
	}
	
	/**
	* Creates a new remote procedure call; each parameter value is wrapped
	* in a new <code>XRPCParameter</code>.
	* @param name the name of the procedure to call.
	* @param signature the <code>APIDataType</code> signature.
	* @param params  the list of actual parameter values, or <code>null</code>.
	*/
	public XRPCCall(String name, APIDataType[] signature, Object[] params)
	{
		this(name);
		
		m_signature = signature;
		
		if (params != null)
		{
			// Each value is wrapped, including null elements. A null array just leaves the list
			// empty.
			for (int i=0, size=params.length; i<size; i++)
				m_params.add(new XRPCParameter(params[i]));
		}
	}
	
	/**
	* Creates a new remote procedure call with the given parameters.
	* @param name the name of the procedure to call.
	* @param signature the <code>APIDataType</code> signature.
	* @param params <code>XRPCParameter</code> call array, or <code>null</code>.
	*/
	public XRPCCall(String name, APIDataType[] signature, XRPCParameter[] params)
	{
		this(name);
		
		m_signature = signature;
		
		if (params != null)
		{
			// The parameter objects are added as they are, not copied, so later changes to them
			// show in this call.
			for (int i=0, size=params.length; i<size; i++)
				m_params.add(params[i]);
		}
	}
	
	
	/**
	* Returns the name of the procedure to call.
	* @see #setName(String)
	* @return the RPC proc.
	*/
	public String getName()
	{
		return m_name;
	}
	
	/**
	* Sets the name of the procedure to call. Setting the procedure name to
	* <code>null</code> is identical to set it to the empty String.
	* @see #getName()
	* @param name the RPC proc.
	*/
	public void setName(String name)
	{
		m_name = (name != null ? name : EMPTY_STR);
	}
	
	/**
	* Returns the list of parameters that is provided with the procedure call,
	* in the same order as they should be provided to the remote method.
	* @see #addParameters(XRPCParameter[])
	* @see #addParameter(XRPCParameter)
	* @return the call parameters.
	*/
	public List<XRPCParameter> getParameters()
	{
		// The live list is returned, so changes made through it alter the call's parameters
		// directly.
		return m_params;
	}
	
	
	/**
	* Returns the unwrapped parameter values in the call. This creates a new
	* array, which is filled with the <code>Object</code> values.
	* @see #getParameters()
	* @see #addParameterValues(Object[])
	* @see #addParameterValue(Object)
	* @return the call parameter values.
	*/
	public Object[] getParameterValues()
	{
		int size = m_params.size();
		Object[] ret = new Object[size];
		// Only the top-level values are gathered into a fresh array; the value objects themselves
		// are shared.
		for (int i=0; i<size; i++)
			ret[i] = m_params.get(i).getValue();
		return ret;
	}
	
	/**
	* Clears the list of parameters.
	* @see #getParameters()
	*/
	public void clearParameters()
	{
		m_params.clear();
	}
	
	/**
	* Adds the new <code>params</code> at the end of the list of call parameters.
	* @see #getParameters()
	* @see #clearParameters()
	* @see #addParameter(XRPCParameter)
	* @param params new <code>XRPCParameter</code> elements to add.
	*/
	public void addParameters(XRPCParameter[] params)
	{
		// Unlike the constructors, this method does not accept a null array; it throws
		// NullPointerException.
		for (int i=0, size=params.length; i<size; i++)
			m_params.add(params[i]);
	}
	
	/**
	* Adds the new <code>params</code> values at the end of the list 
	* of call parameters.
	* @see #getParameters()
	* @see #getParameterValues()
	* @see #clearParameters()
	* @see #addParameterValue(Object)
	* @param params new parameter values to add.
	*/
	public void addParameterValues(Object[] params)
	{
		for (int i=0, size=params.length; i<size; i++)
			m_params.add(new XRPCParameter(params[i]));
	}
	
	/**
	* Adds the new <code>param</code> at the end of the list of call parameters.
	* @see #getParameters()
	* @see #clearParameters()
	* @see #addParameters(XRPCParameter[])
	* @param param new <code>XRPCParameter</code> element to add.
	*/
	public void addParameter(XRPCParameter param)
	{
		m_params.add(param);
	}
	
	/**
	* Adds the new <code>param</code> value at the end of the list of call parameters.
	* @see #getParameters()
	* @see #clearParameters()
	* @see #addParameterValues(Object[])
	* @param param new parameter value to add.
	*/
	public void addParameterValue(Object param)
	{
		m_params.add(new XRPCParameter(param));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, Object value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, int value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, boolean value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, long value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, float value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Adds the new parameter <code>value</code> for parameter identifier 
	* <code>id</code> at the end of the list of call parameters.
	* @param id new <code>XRPCParameter</code> element (name) to add.
	* @param value new <code>XRPCParameter</code> element value to add.
	*/
	public void addParameter(String id, double value)
	{
		m_params.add(new XRPCParameter(id, value));
	}
	
	/**
	* Returns the function return value.
	* @see #setReturnValue(Object)
	* @return the call return value, or <code>null</code>.
	*/
	public Object getReturnValue()
	{
		return m_returnValue;
	}
	
	/**
	* Sets the return value without notifying the listener.
	* @see #getReturnValue()
	* @see #processReturnValue(Object)
	* @param value the return value to set.
	*/
	public void setReturnValue(Object value)
	{
		m_returnValue = value;
	}
	
	/**
	* Returns the procedure call signature. The return type is the first
	* element in the list, followed by the parameter types.
	* @return the call signature, or <code>null</code>.
	*/
	public APIDataType[] getSignature()
	{
		return m_signature;
	}
	
	/**
	* Sets the call signature. The return type is the first element in the
	* list, followed by the parameter types.
	* @param signature the call signature, or <code>null</code>.
	*/
	public void setSignature(APIDataType[] signature)
	{
		m_signature = signature;
	}
	
	/**
	* Checks for an abort request for the call.
	* @see #setAbortRequested(boolean)
	* @return <code>true</code> when the call is being aborted.
	*/
	public boolean isAbortRequested()
	{
		return m_abortReq;
	}
	
	/**
	* Sets the request status to abort the call.
	* @see #isAbortRequested()
	* @param status <code>true</code> when the call is being aborted; defaults to <code>false</code>.
	*/
	public void setAbortRequested(boolean status)
	{
		m_abortReq = status;
	}
	
	/**
	* Checks if the call requests streaming.
	* @see #setStreamRequested(boolean)
	* @return <code>true</code> when streaming is requested.
	*/
	public boolean isStreamRequested()
	{
		return m_streaming;
	}
	
	/**
	* Sets whether the call requests streaming.
	* @see #isStreamRequested()
	* @param streaming <code>true</code> to request streaming; defaults to <code>false</code>.
	*/
	public void setStreamRequested(boolean streaming)
	{
		m_streaming = streaming;
	}
	
	/**
	* Returns the callback listener.
	* @return the <code>XRPCCallListener</code> that will be called-back, or <code>null</code>.
	*/
	public XRPCCallListener getListener()
	{
		return m_listener;
	}
	
	/**
	* Sets the callback listener, which is notified when the return value
	* is processed.
	* @see #processReturnValue(Object)
	* @param listener the <code>XRPCCallListener</code>, or <code>null</code>.
	*/
	public void setListener(XRPCCallListener listener)
	{
		m_listener = listener;
	}
	
	/**
	* Sets the callback listener and the key that is passed to it when the
	* return value is processed.
	* @see #processReturnValue(Object)
	* @param listener the <code>XRPCCallListener</code>, or <code>null</code> to disable.
	* @param key the callback key, or <code>null</code>.
	*/
	public void setListener(XRPCCallListener listener, Object key)
	{
		// setListener(listener) on its own keeps the previous key, while this overload replaces
		// both.
		m_listener = listener;
		m_listenerKey = key;
	}
	
	/**
	* Returns the listener key.
	* @return the key for the <code>XRPCCallListener</code>, or <code>null</code>.
	*/
	public Object getListenerKey()
	{
		return m_listenerKey;
	}
	
	/**
	* Sets the listener key.
	* @param key the callback key, or <code>null</code>.
	*/
	public void setListenerKey(Object key)
	{
		m_listenerKey = key;
	}
	
	/**
	* Sets the return value and routes it to the 
	* <code>XRPCCallListener</code>, if available.
	* @param result the return value to set.
	*/
	public void processReturnValue(Object result)
	{
		// The value is stored before the listener is notified, so the listener can read it back
		// through getReturnValue.
		m_returnValue = result;
		if (m_listener != null)
			m_listener.processReturnValue(m_listenerKey, result);
	}
	
	/**
	* Returns the error code of the call.
	* @see #setErrorCode(String)
	* @see #setError(String,String)
	* @return the call error code, or <code>null</code> when there is no error.
	*/
	public String getErrorCode()
	{
		return m_errorCode;
	}
	
	/**
	* Sets the error code of the call.
	* @see #getErrorCode()
	* @see #setError(String,String)
	* @param code the call error code.
	*/
	public void setErrorCode(String code)
	{
		m_errorCode = code;
	}
	
	/**
	* Returns the error message.
	* @see #setErrorMessage(String)
	* @see #setError(String,String)
	* @see #clearError()
	* @return the error message, or the empty String.
	*/
	public String getErrorMessage()
	{
		return m_errorMsg;
	}
	
	/**
	* Sets the error message describing the error code.
	* @see #getErrorMessage()
	* @see #setError(String,String)
	* @see #clearError()
	* @param msg the error message, or <code>null</code> to clear.
	*/
	public void setErrorMessage(String msg)
	{
		// A null message is stored as the empty String, so getErrorMessage never returns null.
		m_errorMsg = (msg != null ? msg : EMPTY_STR);
	}
	
	/**
	* Sets the error code and message.
	* @see #clearError()
	* @param code the error code for the problem.
	* @param msg the error message, or <code>null</code> to clear.
	*/
	public void setError(String code, String msg)
	{
		// Only the code decides whether the call has an error. A message set with a null code is
		// not shown by toString.
		m_errorCode = code;
		m_errorMsg = (msg != null ? msg : EMPTY_STR);
	}
	
	/**
	* Resets the error code to <code>null</code> and clears the error message.
	* @see #setError(String,String)
	* @see #clearResults()
	*/
	public void clearError()
	{
		m_errorCode = null;
		m_errorMsg = EMPTY_STR;
	}
	
	/**
	* Resets the return value, the error code and the error message.
	* @see #clearError()
	*/
	public void clearResults()
	{
		// The parameters, signature, listener and the abort and stream flags are left unchanged.
		m_returnValue = null;
		m_errorCode = null;
		m_errorMsg = EMPTY_STR;
	}
	
	
	/**
	* Returns a concise view of the object contents.
	*/
	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		
		// output function call
		buf.append(m_name);
		buf.append("() = ");
		// Example: name "find" with code "E1" and message "bad" gives "find() = E1: bad"; with no
		// code it gives "find() = OK".
		if (m_errorCode != null)
		{
			buf.append(m_errorCode);
			buf.append(": ");
			buf.append(m_errorMsg);
		}
		else
		{
			buf.append("OK");
		}
		return buf.toString();
	}
	
	/**
	* Returns a full textual dump of the call object. The method is meant
	* for debugging purposes only.
	*/
	public String toStringDump()
	{
		StringBuilder buf = new StringBuilder();
		
		// output attributes
		buf.append("name=");
		buf.append(m_name);
		buf.append(", \nparameters=(");
		int size = m_params.size(); 
		if (size > 0)
		{
			buf.append("\n    ");
			for (int i=0; i<size; i++)
			{
				if (i > 0) buf.append(",\n    ");
				buf.append(m_params.get(i));
			}
			buf.append("\n");
		}
		buf.append(")");
		
		// output signature
		buf.append(", \nsignature=");
		if (m_signature == null)
		{
			buf.append("null");
		}
		else
		{
			// Element 0 is the return type and is printed last, while parameter types start at
			// index 1. A non-null signature needs at least that first element.
			size = m_signature.length;
			
			// output parameters
			buf.append("(");
			// A signature holding only the return type prints empty parentheses.
			if (size > 1)
			{
				buf.append("\n    ");
				for (int i=1; i<size; i++)
				{
					if (i > 1) buf.append(",\n    ");
					buf.append(m_signature[i].getName());
					buf.append('=');
					buf.append(m_signature[i].getTypeName());
				}
				buf.append("\n");
			}
			buf.append(")");
			
			// output return type
			buf.append("=");
			buf.append(m_signature[0].getTypeName());
		}
		
		buf.append(", \nreturn=");
		buf.append(m_returnValue);
		buf.append(", \nerror=");
		buf.append(m_errorCode);
		buf.append(" (");
		buf.append(m_errorMsg);
		buf.append(")");
		buf.append(", \nabort=");
		buf.append(m_abortReq);
		buf.append(", \nstream=");
		buf.append(m_streaming);
		buf.append(", \nlistener=");
		// Only the listener's class name is printed, not the listener itself.
		buf.append(m_listener != null ? m_listener.getClass().getName() : null);
		buf.append(" (");
		buf.append(m_listenerKey);
		buf.append(")");
		
		// output class info
		buf.append(", \nclass=");
		buf.append(getClass().getName());
		
		return buf.toString();
	}
}
