/*
 * Builds SQL text for element and content-element lookups on one volume, and runs the count and
 * last-ID queries over a caller's JDBC connection. Each run method asks its matching build method
 * for the string, executes it with a plain Statement and reads only the first column of the first
 * row. Failures are reported by appending the driver message and vendor code to the caller's
 * errorMsg buffer instead of throwing. Every builder filters on the volume ID quoted through
 * quoteValue, and when given a table name it adds that table as a joined table matched on
 * ElementId. All methods are static and keep no state.
 */
package com.melrelix.agents.data.asys;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class AsysElementQueries {
	/**
	 * Holds nothing, since every member is static and the calls need no instance.
	 */
	public AsysElementQueries() {
		// nothing
	}	
	
	/*
	 * Doubles single quotes so the value stays inside its SQL string literal.
	 */
	private static String quoteValue(String value) {
		// A null value passes through unchanged, and StringBuffer.append then writes it as the
		// literal text null inside the quotes.
		if (null == value)
			return null;
		// Example: a'b becomes a''b, which the database reads back as a'b.
		return value.replace("'", "''");
	}
	
	/*
	 * Returns element count with volume ID and optional joined
	 * Table name.
	 */
	public static int countElements(Connection dbCon, String volId,
	                                String joinTable, StringBuffer errorMsg)
	{
		String query;
		Statement statement;
		ResultSet resultSet;
		int count = 0;
		
		// joinTable chooses the query shape. When it is null, the query counts asysElement rows
		// joined to asysContentElement for the volume. Otherwise the named table is joined as
		// well, so only elements that also have a row there are counted. Example for volume V1 and
		// null: select count(a.ElementId) from asysElement a, asysContentElement b where
		// a.ElementId=b.ElementId and b.VolumeId='V1'.
		query = buildCountElementQuery(volId, joinTable);
		
		try {
			statement = dbCon.createStatement();
			resultSet = statement.executeQuery(query);
			// A count query returns one row, and if none comes back the result stays 0.
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			resultSet.close();
			statement.close();
		} 
		catch( SQLException se) {
			// The error text takes the form message(code): a message M with vendor code 7 appends
			// M(7). The buffer is only appended to, so it may already hold earlier text.
			errorMsg.append(se.getMessage());
			errorMsg.append("(");
			errorMsg.append(se.getErrorCode());
			errorMsg.append(")");
			// -1 marks a failed query, since a real count cannot be negative.
			count = -1;
		}
		
		return count;
	} // countElements
	
	/*
	 * Returns content element count for given volume and content class
	 * name. 
	 */
	public static int countContentElements(
	                                   Connection dbCon,
	                                   String volId, 
	                                   String contentClass,
	                                   StringBuffer errorMsg)
	{
		String query;
		int count = 0;
		Statement statement;
		ResultSet resultSet;
		
		// With a content class, the count covers the volume's content-element rows that have a
		// matching ElementId in that table. Without one, it covers all of the volume's
		// content-element rows.
		query = buildCountContentQuery(volId, contentClass);
		
		try {
			statement = dbCon.createStatement();
			resultSet = statement.executeQuery(query);
			if (resultSet.next()) {
				count = resultSet.getInt(1);
			}
			resultSet.close();
			statement.close();
		} 
		catch( SQLException se) {
			errorMsg.append(se.getMessage());
			errorMsg.append("(");
			errorMsg.append(se.getErrorCode());
			errorMsg.append(")");
			// Same failure contract as countElements: message(code) is appended and -1 is
			// returned.
			count = -1;
		}
		
		return count;	
	} // countContentElements
	
	/*
	 * Returns the last element ID of specified volume Id 
	 * with given optional joined table name.
	 */
	public static String queryLastElementId(
	                      Connection dbCon, String volId, 
	                      String contentClass, StringBuffer errorMsg)
	{
		String query;
		String resultElemId = "";
		Statement statement;
		ResultSet resultSet;
		
		// The query sorts ElementId in descending order, so the first row holds the highest ID for
		// the volume.
		query = buildLastElementIdQuery(volId, contentClass);
		
		try {
			statement = dbCon.createStatement();
			resultSet = statement.executeQuery(query);
			// Only the first row is read, so the driver is asked to fetch one row at a time; this
			// is a hint set after execution.
			resultSet.setFetchSize(1);
			// No rows leaves the empty string, while a failure returns null, so callers can tell
			// an empty volume from an error.
			if (resultSet.next()) {
				resultElemId = resultSet.getString(1);
			}
			resultSet.close();
			statement.close();
		} 
		catch( SQLException se) {
			errorMsg.append(se.getMessage());
			errorMsg.append("(");
			errorMsg.append(se.getErrorCode());
			errorMsg.append(")");
			return null;
		}
		return resultElemId;
	} // queryLastElementId
	
	/*
	 * Returns the last content element ID of specified volume ID 
	 * and optional content class name.
	 */ 
	public static String queryLastContentElementId(
	                       Connection dbCon, String volId,
	                       String contentClass, StringBuffer errorMsg)
	{
		String query;
		String resultElemId = "";
		Statement statement;
		ResultSet resultSet;
		
		// The query reads asysContentElement alone, or joined only with the content class table.
		// Unlike queryLastElementId, it can therefore return IDs that have no asysElement row.
		query = buildLastContentIdQuery(volId, contentClass);
		
		try {
			statement = dbCon.createStatement();
			resultSet = statement.executeQuery(query);
			resultSet.setFetchSize(1);
			if (resultSet.next()) {
				resultElemId = resultSet.getString(1);
			}
			resultSet.close();
			statement.close();
		} 
		catch( SQLException se) {
			errorMsg.append(se.getMessage());
			errorMsg.append("(");
			errorMsg.append(se.getErrorCode());
			errorMsg.append(")");
			// Returns null on failure and the empty string when the volume has no matching rows.
			return null;
		}
		return resultElemId;		
	} // queryLastContentElementId
	
	/*
	 * Returns the SQL select query for data retrieval 
	 * from given volume ID, optional joined table name 
	 * and optional column name vector.
	 */
	public static String buildSelectQuery(String volId,
	                                      String contentClass,
	                                      Vector colNameV)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		String column;
		try {
			query = new StringBuffer();
			selectStmt = new StringBuffer();
			// The fixed columns come from asysElement (alias a) and asysContentElement (alias b);
			// extra columns from the joined table follow b.Retention.
			selectStmt.append("select ");
			selectStmt.append("a.ElementId, a.Descr, a.UserSClass, ");
			selectStmt.append("a.EClassId, a.Expiration, ");
			selectStmt.append("b.VolumeId, b.FileKey, b.FileSize, ");
			selectStmt.append("b.CreateDate, b.LastAccess, ");
			selectStmt.append("b.ContentType, b.ContentClassId, ");
			selectStmt.append("b.WriteDate, b.Retention");
			
			fromStmt = new StringBuffer();
			fromStmt.append("from asysElement a, ");
			fromStmt.append("asysContentElement b");
			
			whereStmt = new StringBuffer();
			whereStmt.append("where a.ElementId=b.ElementId ");
			
			// The column vector, not contentClass, picks the shape: with a null vector,
			// contentClass is ignored and only the two element tables are read.
			if (null == colNameV) {
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by a.ElementId");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
			else {
				// Each name is appended as c.<name>, so it must be a column of the contentClass
				// table. Example: columns X and Y add , c.X, c.Y to the select list. An empty
				// vector adds no columns but still joins the table.
				for (int i = 0; i < colNameV.size(); i++) {
					column = (String)colNameV.get(i);
					selectStmt.append(", c.");
					selectStmt.append(column);
				}
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" c");
				
				// This inner join on ElementId drops elements that have no row in the content
				// class table.
				whereStmt.append("and a.ElementId=c.ElementId ");
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by a.ElementId");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
		}
		catch(NullPointerException NPE) {
			throw NPE;
		}
		catch(IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	} // buildSelectQuery
	
	/*
	 * Returns the element count query to 
	 * retrieve element count from given volume Id
	 * and optional joined table name.
	 */
	public static String buildCountElementQuery(String volId,
	                                            String contentClass)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		try {
			query = new StringBuffer();
			
			selectStmt = new StringBuffer();
			selectStmt.append("select ");
			selectStmt.append("count(a.ElementId)");
			
			fromStmt = new StringBuffer();
			fromStmt.append("from asysElement a, ");
			fromStmt.append("asysContentElement b");
			
			whereStmt = new StringBuffer();
			whereStmt.append("where a.ElementId=b.ElementId ");		
			
			// The joins and volume filter match buildLastElementIdQuery; only the select list and
			// the ordering differ.
			if (null == contentClass) {
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("'");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
			else {
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" c");
				
				whereStmt.append("and a.ElementId=c.ElementId ");
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("'");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
		}
		catch(NullPointerException NPE) {
			throw NPE;
		}
		catch(IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	} // buildCountElementQuery 
	
	/*
	 * Returns content element count query to 
	 * retrieve count from given volume Id and
	 * optional joined table name.
	 */ 
	public static String buildCountContentQuery(String volId,
	                                            String contentClass)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		try {
			query = new StringBuffer();
			
			selectStmt = new StringBuffer();
			selectStmt.append("select ");
			selectStmt.append("count(*)");
			
			fromStmt = new StringBuffer();
			// Unlike buildCountElementQuery, this reads asysContentElement rather than
			// asysElement, so elements are counted by their content rows.
			fromStmt.append("from asysContentElement");
	
			whereStmt = new StringBuffer();		
			
			if (null == contentClass) {
				whereStmt.append("where VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("'");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
			else {
				// Here asysContentElement takes alias a and the content class table takes b, the
				// reverse of the element builders, so the volume filter is on a.VolumeId. Example
				// for V1 and class T: select count(*) from asysContentElement a, T b where
				// a.ElementId=b.ElementId and a.VolumeId='V1'.
				fromStmt.append(" a");
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" b");
				
				whereStmt.append("where a.ElementId=b.ElementId ");
				whereStmt.append("and a.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("'");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
		}
		catch (NullPointerException NPE) {
			throw NPE;
		}
		catch (IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	} // buildCountContentQuery
	
	/*
	 * Returns the query string used to retrieve last 
	 * element ID for given volume ID and optional joined
	 * table name.
	 */
	public static String buildLastElementIdQuery(String volId,
	                                             String contentClass)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		try {
			query = new StringBuffer();
			
			selectStmt = new StringBuffer();
			selectStmt.append("select ");
			selectStmt.append("a.ElementId");
			
			fromStmt = new StringBuffer();
			fromStmt.append("from asysElement a, ");
			fromStmt.append("asysContentElement b");
			
			whereStmt = new StringBuffer();
			whereStmt.append("where a.ElementId=b.ElementId ");
			
			if (null == contentClass) {				
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by a.ElementId DESC");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
			else {
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" c");
				
				whereStmt.append("and a.ElementId=c.ElementId ");
				whereStmt.append("and b.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by a.ElementId DESC");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}		
		}
		catch (NullPointerException NPE) {
			throw NPE;
		}
		catch (IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	} // buildLastElementIdQuery
	
	/*
	 * Returns query string for last content element ID
	 * with given volume ID and optional content class name.
	 */ 
	public static String buildLastContentIdQuery(String volId,
	                                             String contentClass)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		try {
			query = new StringBuffer();
			
			selectStmt = new StringBuffer();
			selectStmt.append("select ");
	
			fromStmt = new StringBuffer();
			fromStmt.append("from asysContentElement");
	
			whereStmt = new StringBuffer();		
			
			if (null == contentClass) {
				// The select column is added only once the branch is known, because the joined
				// form must qualify ElementId with alias a; both tables have that column, so a
				// bare name would be ambiguous.
				selectStmt.append("ElementId");
				
				whereStmt.append("where VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by ElementId DESC");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}
			else {
				selectStmt.append("a.ElementId");
				
				fromStmt.append(" a");
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" b");
				
				whereStmt.append("where a.ElementId=b.ElementId ");
				whereStmt.append("and a.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' ");
				whereStmt.append("order by a.ElementId DESC");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}	
		}
		catch (NullPointerException NPE) {
			throw NPE;
		}
		catch (IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	} // buildLastContentIdQuery
	
	/*
	 * Returns query string for list element,
	 * with given volume ID and optional joined
	 * table name. 
	 */ 
	public static String buildElementListQuery(String volId,
	                                           String contentClass)
	{
		StringBuffer query;
		StringBuffer selectStmt, fromStmt, whereStmt;
		try {
			query = new StringBuffer();
			
			selectStmt = new StringBuffer();
			selectStmt.append("select ");
	
			fromStmt = new StringBuffer();
			fromStmt.append("from asysContentElement");
	
			whereStmt = new StringBuffer();		
			
			// The where keyword is written up front, so each branch starts directly with its first
			// condition.
			whereStmt.append("where ");
			if (null == contentClass) {
				// GeneralData and CheckHint also come from asysContentElement, and rows are listed
				// in ascending ElementId order.
				selectStmt.append("ElementId, GeneralData, CheckHint");
				
				whereStmt.append("VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' order by ElementId");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
				
			}
			else {
				// Every column is prefixed with a, because table b also has ElementId for the join
				// and an unqualified name would be ambiguous.
				selectStmt.append("a.ElementId, a.GeneralData, a.CheckHint");
				
				fromStmt.append(" a");
				fromStmt.append(", ");
				fromStmt.append(contentClass);
				fromStmt.append(" b");
				
				whereStmt.append("a.ElementId=b.ElementId ");
				whereStmt.append("and a.VolumeId='");
				whereStmt.append(quoteValue(volId));
				whereStmt.append("' order by a.ElementId");
				
				query.append(selectStmt.toString());
				query.append(" ");
				query.append(fromStmt.toString());
				query.append(" ");
				query.append(whereStmt.toString());
			}			
		}
		catch (NullPointerException NPE) {
			throw NPE;
		}
		catch (IndexOutOfBoundsException IOOB) {
			throw IOOB;
		}
		return query.toString();
	}
}
