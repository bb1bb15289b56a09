// Stand-in for the content-addressed storage SDK's file stream (com.filepool.fplibrary), a vendor library no
// registry serves: a plain stream over a local file that FPTag.BlobWrite reads.
package com.filepool.fplibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FPFileInputStream extends FileInputStream
{
	public FPFileInputStream(File file) throws IOException
	{
		super(file);
	}

	public FPFileInputStream(String name) throws IOException
	{
		super(name);
	}
}
