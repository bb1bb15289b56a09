/*
 * Pairs a JDBC Statement and ResultSet as two public fields, with no behavior.
 */
package com.melrelix.agents.data.asys;

import java.sql.ResultSet;
import java.sql.Statement;

public class nativeSqlResult {

	public Statement m_statement;
	public ResultSet m_resSet;
}
