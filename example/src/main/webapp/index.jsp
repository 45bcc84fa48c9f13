<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="urn:telviro:integration-agent" prefix="ia" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<jsp:useBean id="integrationAgentService" class="com.telviro.integrations.infrastructure.agent.service.IntegrationAgentService" scope="session"/>
<html>
<head><title>Integration agent tags</title></head>
<body>
<h2>Echo</h2>
<ia:integrationAgentService action="echo" service="Echo" domain="Lab">
	<ia:argument name="city">Lisbon</ia:argument>
	<ia:argument name="count" type="int">3</ia:argument>
	<ia:argument name="urgent" type="boolean">true</ia:argument>
</ia:integrationAgentService>
<p>${result.responseCode}</p>
<ul>
<c:forEach items="${result.response}" var="argument">
	<li>${argument.name} = ${argument.value}</li>
</c:forEach>
</ul>

<h2>Cities with an "o"</h2>
<select name="city">
<ia:integrationAgentServiceOption action="echo" service="Echo" domain="Lab" keyField="name" valueField="value"
		filterOperator="contains" filterValue="o" selectedValue="Porto">
	<ia:argument name="a">Porto</ia:argument>
	<ia:argument name="b">Braga</ia:argument>
	<ia:argument name="c">Lisbon</ia:argument>
	<ia:argument name="d">Faro</ia:argument>
</ia:integrationAgentServiceOption>
</select>

<h2>Billing</h2>
<ia:integrationAgentService action="charge" service="Billing" domain="Lab"/>
</body>
</html>
