package com.melrelix.agents.archive;

public interface asysFileSystemIF 
{
	/**
	 * These values are the t argument of getSpace(String,int). Implementations switch on the
	 * constants, so the numbers must stay distinct.
	 */
	public static final int SPACE_TOTAL	 =0;
	public static final int SPACE_FREE   =1;
	public static final int SPACE_USABLE =2;

	/**
	 *	
	 * @param <b>f</b> is a String pathname indicating the partition
	 * @param <b>t</b> is an int which takes 0,1,2 (SPACE_TOTAL,SPACE_FREE,SPACE_USABLE)
	 * @return a long value which indicates the requested space of the partition indicated by <b>f</b>
	 */
   public long getSpace(String f,int t);

	/**
	 *	
	 * @param <b>f</b> is a String pathname indicating the partition
	 * @return a comma seperated String which indicates the {TotalSpace,UsedSpace,FreeSpace} 
	 * in the partition indicated by <b>f</b> 
	 */
    public  String getSpace(String f);
}
