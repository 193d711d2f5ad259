<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" session="false"
         import="java.util.HashMap,com.dordavan.esti.util.DemoHttpServletRequestWrapper,com.dordavan.esti.util.DemoHttpServletResponseWrapper"
%><%
    // XRPC demo: forwards the typed request to the XRPC servlet and shows its answer.
    request.setCharacterEncoding("UTF-8");
    String xrpc = request.getParameter("request");
    if (xrpc != null && xrpc.trim().length() > 0) {
        String cookie = request.getParameter("cookie");
        DemoHttpServletRequestWrapper req =
            new DemoHttpServletRequestWrapper(request, xrpc, new HashMap<String, String[]>());
        DemoHttpServletResponseWrapper resp = new DemoHttpServletResponseWrapper(response, xrpc);
        req.forwardRequest("/xrpc", resp);
        resp.sendResponse("xml".equals(request.getParameter("mode")), false,
                          cookie != null && cookie.length() > 0 ? cookie : null);
        return;
    }
%>
<html>
<head><title>XRPC demo</title></head>
<body>
<h1>XRPC demo</h1>
<form method="post" action="demo.jsp">
<textarea name="request" rows="12" cols="100">&lt;request xmlns="http://www.dordavan.com/xrpc41"&gt;&lt;fn name="Admin.echoString"&gt;&lt;list&gt;&lt;val&gt;hello&lt;/val&gt;&lt;/list&gt;&lt;/fn&gt;&lt;/request&gt;</textarea><br>
Answer as <select name="mode"><option value="html">HTML</option><option value="xml">XML</option></select>
Session cookie name <input type="text" name="cookie" value="ESTI_SID">
<input type="submit" value="Send">
</form>
</body>
</html>
