/*
 * Pairs a JDBC statement with its result set in public fields.
 */
package com.melrelix.agents.data.asys;

import java.sql.ResultSet;
import java.sql.Statement;

public class QueryHandles {
   public Statement statement;
   public ResultSet resultSet;
}
