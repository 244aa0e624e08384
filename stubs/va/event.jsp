<%--
  Stand-in of the DALVELIA server's event command (stubs/va): answers the presets.convert event,
  which the admin service's convertPresets sends, from the request's own parameters.
--%><%@ page contentType="text/plain; charset=UTF-8" %><%
String eId = request.getParameter("eId");
if (!"presets.convert".equals(eId)) {
    response.sendError(400, "unknown event");
    return;
}
out.print("event " + eId + " (" + request.getParameter("eSend") + ") sent to " + request.getParameter("eDest")
        + " by " + request.getParameter("sId") + ": presets converted to the current file format version");
%>
