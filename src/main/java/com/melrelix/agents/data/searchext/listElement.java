/*
 * Public fields for one listed element: its id, href, display name, dates, content type and
 * length, class, numeric type and file name.
 */
package com.melrelix.agents.data.searchext;

public class listElement {
	public String szElementId;
	public String szHREF;
	public String szDisplayName;
	public String szLastModifiedDate;
	public String szCreationDate;
	public String szContentType;
	public String szContentLength;
	public String szElementClass;
	public int nElementType;
	public String szFileName;	
}
