<%@ page import="org.apache.commons.jcs.admin.JCSAdminBean, org.apache.commons.jcs.admin.CacheRegionInfo" %>
<h2>Cache regions</h2>
<table border="1" cellpadding="2" cellspacing="0">
<tr><th>region</th><th>items</th><th>status</th><th>hits (memory)</th><th>hits (auxiliary)</th><th>misses</th></tr>
<%
	CacheRegionInfo[] regions = new JCSAdminBean().buildCacheInfo();

	for (int i = 0; i < regions.length; i++) {
%>
<tr><td><%= regions[i].getCacheName() %></td><td align="right"><%= regions[i].getCacheSize() %></td><td><%= regions[i].getCacheStatus() %></td><td align="right"><%= regions[i].getHitCountRam() %></td><td align="right"><%= regions[i].getHitCountAux() %></td><td align="right"><%= regions[i].getMissCountNotFound() + regions[i].getMissCountExpired() %></td></tr>
<%
	}
%>
</table>
