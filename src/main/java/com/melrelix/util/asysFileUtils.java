package com.melrelix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

public class asysFileUtils
{
	public static void makeDirectory(String path) throws Exception
	{
		try
		{
			// String.replace returns a new string and the result is not assigned, so the split
			// below only separates on '/'.
			path.replace('\\', '/');
			String[] dirs = path.split("/");
			String dir = "";
			for(int i=0 ; i < dirs.length; i++)
			{
				// Each prefix is rebuilt from the parts, e.g. "a/b" gives "a" then "a/b", and a
				// path starting with "/" keeps its leading "/".
				dir = (i == 0) ? dirs[i] : dir + "/" + dirs[i];

				File f = new File(dir);
				if(dir.length() > 0 && f.exists() == false)
				    if(!f.mkdirs()) throw new Exception("makeDirectory failed: " + path);
			}
		}
		catch(Exception ex)
		{
			// The exception is passed on to the caller as the declared Exception.
			throw ex;
		}
	}

	public static void copyFile(String srcFileName, String destFileName) throws Exception
    {
    	try
    	{
			File fs = new File(srcFileName);
			File fd = new File(destFileName);


			FileInputStream filestream = new FileInputStream(fs);
			FileOutputStream outStream = new FileOutputStream(fd);

	    	// Copies in 1 KB chunks until read returns -1; the destination is overwritten if it
	    	// exists.
	    	byte[] b = new byte[1024];
    		int numRead = filestream.read(b);
    		while(numRead != -1) {
			    outStream.write(b, 0, numRead);
     			numRead = filestream.read(b);
    		}

    		outStream.flush();
    		outStream.close();

    		if(filestream != null) filestream.close();
    	}
    	catch(Exception ex)
        {
        	// Any error is passed on to the caller, and the streams stay open if it happens before
        	// the close calls.
        	throw ex;
        }
    }

	/**
     * 파일의 디렉토리명 리턴
     *
     * @param strFileName : 파일명(전체적인 패스 포함)
     */
    public static String getFileDir(String strFileName)
    {
    	File file1 = new File(strFileName);
		return file1.getParent();
    }

	/**
     * 파일명 리턴
     *
     * @param strFileName : 파일명(전체적인 패스 포함)
     */
    public static String getFileName(String strFileName)
    {
    	File file1 = new File(strFileName);
		return file1.getName();
    }

	/**
     * 파일의 확장자명 리턴
     *
     * @param strFileName : 파일명(전체적인 패스 포함)
     */
    public static String getFileExt(String strFileName)
    {
    	String strExt = "";
		// Uses the first dot, so "a.tar.gz" gives ".tar.gz" and a dot in a directory name is
		// included as well; the result keeps the dot.
		int iIndex = strFileName.indexOf(".");
		if(iIndex>-1) strExt = strFileName.substring(iIndex,strFileName.length());
		return strExt;
    }

    /**
     * 파일명에 대한 확장자명 변경 및 포함
     *
     * @param strFileName : 파일명(전체적인 패스 포함)
     * @param strExt : 확장자명
     */
    public static String getFileNameWithExt(String strFileName, String strExt)
    {
    	String strDestFileName = strFileName;

    	new File(strFileName);

		// The last dot decides the extension, and strExt should carry its own dot: ("a.txt",
		// ".bak") gives "a.bak", and ("a", ".bak") gives "a.bak".
		int iIndex = strFileName.lastIndexOf(".");

		if(iIndex==-1)
		{
			strDestFileName += strExt;
		}
		else
		{
			strDestFileName = strDestFileName.substring(0,iIndex);
			strDestFileName += strExt;
		}

		return strDestFileName;
    }

    /**
     * change file extention
     *
     * @param strFileName : file's name included full path
     * @param strExt extent need changed to
     */
    public static String changeFileExt(String strFileName, String strExt)
    {
    	String strDestFileName = strFileName;
    	File file1 = new File(strFileName);

		int iIndex = strFileName.lastIndexOf(".");
		if(iIndex==-1)
		{
			strDestFileName += strExt;
		}
		else
		{
			strDestFileName = strDestFileName.substring(0,iIndex);
			strDestFileName += strExt;
		}

		File deset = new File(strDestFileName);
		// The result of renameTo is ignored, so the new name is returned even if the rename
		// failed.
		file1.renameTo(deset);

		return strDestFileName;
    }

    /**
     * change file name to new file name
     *
     * @param strFileName : file's name included full path
     * @param strNewFileName new file name
     */
    public static boolean changeFileName(String strFileName, String strNewFileName)
    {
    	File file1 = new File(strFileName);
		File deset = new File(strNewFileName);
		return file1.renameTo(deset);
    }

	/**
	 * delete files
	 *
	 * @param fileList ArrayList of file name array (must input full path)
	 */
	public static void deleteFiles(ArrayList fileList)
	{
		for(int i=0 ; i < fileList.size() ; i++)
		{
			String fileName = (String)fileList.get(i);
			File tmpfile = new File(fileName);
			// delete results are ignored; missing files are skipped quietly.
			if(tmpfile.exists()) tmpfile.delete();
		}
	}

	public static void deleteFile(String fileName)
	{
		File tmpfile = new File(fileName);
		if(tmpfile.exists()) tmpfile.delete();
	}

	/**
	 * delete directory
	 *
	 * @param dstDir directory to delete
	 * @param isDelDir whether sub directories are deleted as well
	 */
	public static void deleteDir(File dstDir,boolean isDelDir)
	{
		if(!dstDir.exists()) return;

		// listFiles returns null when dstDir is a file or cannot be read, and the loop then throws
		// NullPointerException.
		File[] fileList = dstDir.listFiles();
		for(int i=0 ; i < fileList.length ; i++)
		{
			if(fileList[i].isDirectory())
			{
				if(isDelDir) deleteDir(fileList[i],isDelDir);
			}
			else if(fileList[i].isFile())
			{
				fileList[i].delete();
			}
		}

		// When isDelDir is false, subdirectories stay behind, so the delete here does not remove a
		// directory that still has content.
		dstDir.delete();
	}

	public static void moveDir(String srcFileName, String dstDirName, boolean isPrintOut) throws Exception
    {
		File srcDir = new File(srcFileName);
		// A missing source is only printed; listFiles then returns null and the
		// NullPointerException is swallowed below.
		if(!srcDir.exists()) System.out.println("moveDir ,Invalid source name,"+srcDir.getAbsolutePath());

		File dstDir = new File(dstDirName);
		if(!dstDir.exists())
		{
			if(isPrintOut) System.out.println("makeDirectory(), " + dstDir.getAbsolutePath());

			makeDirectory(dstDir.getAbsolutePath());
		}

		try
		{
			File[] fileList = srcDir.listFiles();
			for(int i=0 ; i < fileList.length ; i++)
			{
				if(fileList[i].isDirectory())
				{
					moveDir(fileList[i].getAbsolutePath(), dstDir.getAbsolutePath()+File.separator+fileList[i].getName(),isPrintOut);
				}
				else
				{
					String strTmpFile = dstDir.getAbsolutePath()+File.separator+fileList[i].getName();
					File tFile = new File(strTmpFile);
					// A file is copied only when the target is missing or its content differs; a
					// target of equal content is kept as it is.
					if(tFile.exists() == false || Files.mismatch(fileList[i].toPath(), tFile.toPath()) != -1)
					{
						if(isPrintOut) System.out.println("copyFile(), " + fileList[i].getAbsolutePath() + " to " + strTmpFile);

						copyFile(fileList[i].getAbsolutePath(),strTmpFile);
					}
				}

				if(isPrintOut) System.out.println("deleteFile(), "+fileList[i].getAbsolutePath());

				// The source is deleted even when no copy was made because the contents matched.
				deleteFile(fileList[i].getAbsolutePath());
			}

			if(isPrintOut) System.out.println("deleteFile(), " + srcDir.getAbsolutePath());

			deleteFile(srcDir.getAbsolutePath());
		}
		catch(Exception ex)
		{
			ex.getMessage();
		}
    }

}
