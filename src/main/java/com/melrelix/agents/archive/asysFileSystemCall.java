package com.melrelix.agents.archive;

import java.io.File;
import java.io.IOException;

/*
 *Generic class to call and findout the FileSystem details
 *
 */
public class asysFileSystemCall implements asysFileSystemIF 
{
	
	/**
	 * When true, every figure is divided by 1024 with truncation, e.g. 1536 bytes reports as 1.
	 */
	private  boolean KB = false;
        
        
     /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';

    /**
     * The system separator character.
     */
    private static final char SYSTEM_SEPARATOR = File.separatorChar;
 
     /**
     * The separator character that is the opposite of the system separator.
     */
    private static char OTHER_SEPARATOR;
    /**
     * Holds the separator of the other platform: '/' on Windows, '\\' elsewhere.
     */
    static 
    {
        if (isSystemWindows()) 
	{
            OTHER_SEPARATOR = UNIX_SEPARATOR;
        } 
	else 
	{
            OTHER_SEPARATOR = WINDOWS_SEPARATOR;
        }
    }

	
   
	static boolean isSystemWindows() 
	{
        return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
	}

	 /**
     * Instantiates a FileSystemCall object
	 *@param kb indicates whether Disk space realted outputs currently
	 *					displayed in KB(true) OR Bytes  (false).
     */

	
	public asysFileSystemCall(boolean kb)
	{
		KB  = kb;
        }
	
	/**
     * <b>Currently it returns ZERO</b> 
     * @param f  The String pathname of the partition
     * @param t  The type of space requested.
     * @return  0 at all times, -1 on error
     * @see  asysFileSystemIF
     */
	public long getSpace(String f,int t)
	{
		try 
		{
			File file = new File(f);
			if( !file.exists())
				return 0;
			// Every path through the method returns 0. Only an exception, for example from
			// exists(), yields -1.
			switch(t)
			{
			   case SPACE_FREE:
				   break;
			   case SPACE_TOTAL:
				   break;
			   case SPACE_USABLE:
				   break;
			   default:
				   return 0;
		   }
			  return 0;
		} 
		catch(Exception e) 
		{
			System.err.println(System.currentTimeMillis()); 
			e.printStackTrace();
			return -1;
		}
		
	}
	 
	 	/**
         * Finds the total/used/free space of the partition.
         *
         * 
         * @param f  the String pathname of the partition
         * @return  space  in java.lang.String format <b>totalSpace,usedSpace,freeSpace</b>,
         *          an empty String if the path does not exist
         */
	public String getSpace(String f)
	{
		// A missing path gives an empty string, and an exception gives "-1,-1,-1", so callers
		// splitting on commas may get one element or three.
		if(new File(f).exists())
		{
		try 
		{
                        
                        long[] space;
                               
			space = freeSpace(f) ; 
                        return  space[0]+ ","+ space[1] + "," +space[2];
			
                        
		} 
		catch(Exception e) 
		{
			System.err.println(System.currentTimeMillis()); 
                        System.err.println(e.getMessage()); 
			e.printStackTrace();
			return "-1,-1,-1";
		}
		}
		  return "";
                
        }
        /**
     * Gets the free space on a drive.
     *
     * @param path  the path to get free space for, not null, not empty on Unix
     * @return an array indicating the total spacein the partition , the used space in the partition and 
	 * free space available for the partition
     * @throws IOException if an error occurs
     */
    private long[] freeSpace(String path) throws IOException 
    {
        return freeSpaceOS(path, KB);
    }	 

    /**
     * Gets the free space on a drive.
     *
     * @param path  the path to get free space for, not null, not empty on Unix
     * @return an array indicating the total  space for the partition 
	 * the used space for the partition and free space available for the partition
     */
    private long[] freeSpaceOS(String path, boolean kb) throws IOException 
    {
        if (path == null) 
	{
            throw new IllegalArgumentException("Path must not be empty");
        }
	File root = new File(path);
	root.getAbsolutePath();
	long[] disksize = new long[3];
	// File.getTotalSpace and getFreeSpace return 0 when the path names no partition.
	long size = root.getTotalSpace();
	long freesize = root.getFreeSpace();
	// Used space is derived as total minus free. In KB mode each value is truncated separately, so
	// the parts may not add up: total 2046 and free 1023 bytes give 1, 0, 0.
	long usersize = (size - freesize);
	disksize[0] = kb ? size / 1024L : size;
	disksize[1] = kb ? usersize / 1024L : usersize;
	disksize[2] = kb ? freesize / 1024L : freesize ;
        return disksize;

}

        
      /**
     *@param args  args[0] should be the Path to be queried
	* args[1] should be either  true
	*           OR false:
	*	if args[1] == false (OR)  not given
	*		then the free/total/usable disk space is shown in <b>bytes</b>
	*	else 
	*		 args[1] == true 
	*		the free/total/usable disk space is shown in <b>Kilo bytes</b>
	*
     */
        public static void main(String[] args) 
	{

		boolean isKb = false;
		if( args.length > 1)
		{
			// Any value other than a case-insensitive "true" reports in bytes.
			if( args[1].equalsIgnoreCase("true"))
				isKb = true;
		}
		asysFileSystemCall fs = new asysFileSystemCall(isKb);
		String path = args[0] , space = fs.getSpace(path) ;
		String[] diskSize = space.split(",");
		System.out.println("STORAGE PATH :: "+ path);
		System.out.println("totalsize::" +diskSize[0]);
		System.out.println("usersize::" +diskSize[1]);
		System.out.println("freesize::" +diskSize[2]);

        }


}
