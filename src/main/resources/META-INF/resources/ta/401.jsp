<%@ page contentType="text/html; charset=UTF-8" %><% response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); %>
<html><body>401 请求被拒绝</body></html>
