// Stand-in for the content-addressed storage SDK's error interface (com.filepool.fplibrary), a vendor
// library no registry serves. The archive media only implement it; they use none of its constants.
package com.filepool.fplibrary;

public interface FPLibraryErrors
{
}
