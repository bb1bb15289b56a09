// asysScript agents.js <server> <port> <operator user> <password>
// Lists the agents of a running server through the client library.
var con = new Packages.com.melrelix.apis.asysConnectData(parms[0], java.lang.Integer.parseInt(parms[1]), "SCRIPT", parms[2], parms[3]);
var agents = new Packages.com.melrelix.apis.oper.asysOperAgents(con, false);
var rc = agents.retrieve();
if (rc != 0)
	out.println("retrieve failed: rc=" + rc + " " + agents.getLastError());
else
	for (var i = 0; i < agents.count(); i++)
	{
		var a = agents.get(i);
		out.println("agent " + a.m_name + " " + a.m_type);
	}
con.close();
