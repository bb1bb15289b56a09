/*
 * Defines the integer codes for bundle commands and for bundle error results as public constants.
 */
package com.melrelix.base;

/**
 * Contains constant definitions for bundle commands 
 * and error codes.
 */

public class asysBundleCodes 
{
		//  bundle commands
		public final static int CMND_CREATE_BUNDLE = 1;
		/**
		 * Command codes run from 1 to 10 without gaps.
		 */
		public final static int CMND_PRINT_BUNDLE = 2;
		public final static int CMND_PRINT_RSP_BUNDLE = 3;
		public final static int CMND_COMPLETED_BUNDLE = 4;
		public final static int CMND_COMMIT_ERROR_BUNDLE = 5;
		public final static int CMND_DELETE_BUNDLE = 6;
		public final static int CMND_RECOVERY_BUNDLE = 7;
		public final static int CMND_PREPROCESS_BUNDLE_CMND = 8;
		public final static int CMND_ERROR_BUNDLE = 9;
		public final static int CMND_CREATE_BUNDLE_REPROCESS = 10;
		//  error codes 
		public final static int ERR_OK = 0;
		/**
		 * Error codes run from 0, for success, to 7. They reuse the numbers of the command codes,
		 * so a value only means something once you know which family it belongs to.
		 */
		public final static int ERR_BATCH_NOT_FOUND = 1;
		public final static int ERR_READING_ELEMENT = 2;
		public final static int ERR_IMPORT_BUNDLE = 3;
		public final static int ERR_COMMIT_BUNDLE = 4;
		public final static int ERR_BUNDLE = 5;
		public final static int ERR_BATCH_DIR_NOT_FOUND = 6;
		public final static int ERR_INVALID_BATCH = 7;
		
			
}
