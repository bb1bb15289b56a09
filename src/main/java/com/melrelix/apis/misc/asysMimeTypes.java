package com.melrelix.apis.misc;

/**  
 * This class holds various mime type definitions used for displaying data in a web environment.
 */
public class asysMimeTypes
{
   // triples of extension, mime type and icon; terminated by an empty triple
   private static String m_types[] =
   {
      "avi", "video/avi", "audio.gif",
      "bmp", "image/bmp", "image.gif",
      "doc", "application/msword", "word.gif",
      "gif", "image/gif", "image.gif",
      "htm", "text/html", "html.gif",
      "html", "text/html", "html.gif",
      "ico", "image/x-icon", "image.gif",
      "jpe", "image/jpeg", "image.gif",
      "jpeg", "image/jpeg", "image.gif",
      "jpg", "image/jpeg", "image.gif",
      "movie", "video/x-sgi-movie", "media.gif",
      "mp2", "video/mpeg", "media.gif",
      "mpe", "video/mpeg", "media.gif",
      "mpeg", "video/mpeg", "media.gif",
      "mpg", "video/mpeg", "media.gif",
      "pdf", "application/pdf", "pdf.gif",
      "png", "image/png", "image.gif",
      "ppt", "application/vnd.ms-powerpoint", "ppt.gif",
      "rtf", "application/msword", "rtf.gif",
      "tar", "application/x-tar", "",
      "txt", "text/plain", "text.gif",
      "tif", "image/tiff", "image.gif",
      "tiff", "image/tiff", "image.gif",
      "xls", "application/vnd.ms-excel", "xls.gif",
      "xml", "text/xml", "xml.gif",
      "", "", "",
   };


   /** 
    * Retrieves mime type of the file, whose name is provided as a parameter.
    * @param path path of the file.
    * @return mime type for this file.
    */
   static public String getMimeType(String path)
   {
      // Default for names without a dot or with an extension not in the table.
      String ret = "application/octet-stream";

      int pos = path.lastIndexOf(".");

      if (pos >= 0)
      {
         // Only the text after the last dot is used, so "a.tar.gz" looks up "gz".
         String ext = path.substring(pos + 1, path.length());

         pos = ext.indexOf(":"); // drop anything after ':' in the extension, e.g. ".csv:Zone.Identifier"

         if (pos >= 0)
            ext = ext.substring(0, pos);

         // Walks the table in steps of three; the empty last triple ends the loop, so it must stay
         // at the end.
         String tstExt = m_types[0];
         String tstMime = m_types[1];

         int idx = 3;
         while (tstExt.length() > 0)
         {
            if (tstExt.equalsIgnoreCase(ext))
            {
               ret = tstMime;
               break;
            }

            tstExt = m_types[idx];
            tstMime = m_types[idx + 1];
            idx += 3;
         }
      }

      return ret;
   }


   /** 
    * Retrieves file icon name of the file, whose name is provided as a parameter.
    * @param path path of the file.
    * @return icon name for this file.
    */
   static public String getIcon(String path)
   {
      // Unlike getMimeType, the default returned here is the mime-type string, not an icon name.
      String ret = "application/octet-stream";

      int pos = path.lastIndexOf(".");
      if (pos >= 0)
      {
         String ext = path.substring(pos + 1, path.length());

         pos = ext.indexOf(":"); // drop anything after ':' in the extension, e.g. ".csv:Zone.Identifier"

         if (pos >= 0)
            ext = ext.substring(0, pos);

         String tstExt = m_types[0];
         String tstIcon = m_types[2];

         int idx = 3;
         while (tstExt.length() > 0)
         {
            if (tstExt.equalsIgnoreCase(ext))
            {
               ret = tstIcon;
               break;
            }

            tstExt = m_types[idx];
            tstIcon = m_types[idx + 2];
            idx += 3;
         }
      }

      return ret;
   }


   /** 
    * Retrieves file icon name of the file, defined and mime type provided as parameters.
    * @param szDesc file name.
    * @param szMimeType mime  type.
    * @param szDefaultIcon default icon. 
    * @return a file icon name.
    */
   static public String getIconByMimeType(String szDesc, String szMimeType, String szDefaultIcon)
   {
      String ret = szDefaultIcon;
      int pos;

      // A null or empty mime type returns szDefaultIcon without looking at the name.
      if (szMimeType != null && szMimeType.length() > 0)
      {
         pos = szDesc.lastIndexOf(".");
         String ext = "";

         if (pos >= 0)
         {
            ext = szDesc.substring(pos + 1, szDesc.length());
         }


         String tstMimeType = m_types[1];
         String tstIcon = m_types[2];
         // idx points at the mime column of the second triple; idx - 1 and idx + 1 are its
         // extension and icon.
         int idx = 4;
         boolean blnFound = false;

         if (ext.length() > 0)
         {
            pos = ext.indexOf(":"); // drop anything after ':' in the extension, e.g. ".csv:Zone.Identifier"
            if (pos >= 0)
               ext = ext.substring(0, pos);

            String tstExt = m_types[0];
            // First pass needs both the mime type and a case-sensitive extension to match, so
            // "jpg" and "jpeg" give the same icon only when the extension fits.
            while (tstMimeType.length() > 0)
            {
               if (tstMimeType.equalsIgnoreCase(szMimeType) && tstExt.equals(ext))
               {
                  ret = tstIcon;
                  blnFound = true;
                  break;
               }

               tstExt = m_types[idx - 1];
               tstMimeType = m_types[idx];
               tstIcon = m_types[idx + 1];
               idx += 3;
            }

            // Second pass matches on mime type alone, taking the first entry listed for it.
            if (!blnFound)
            {
               tstMimeType = m_types[1];
               tstIcon = m_types[2];
               idx = 4;
               while (tstMimeType.length() > 0)
               {
                  if (tstMimeType.equalsIgnoreCase(szMimeType))
                  {
                     ret = tstIcon;
                     blnFound = true;
                     break;
                  }

                  tstMimeType = m_types[idx];
                  tstIcon = m_types[idx + 1];
                  idx += 3;
               }
            }
         }
         else
         {
            // With no extension only the mime type is compared; the loop starts with the first
            // triple.
            while (tstMimeType.length() > 0)
            {
               if (tstMimeType.equalsIgnoreCase(szMimeType))
               {
                  ret = tstIcon;
                  blnFound = true;
                  break;
               }

               tstMimeType = m_types[idx];
               tstIcon = m_types[idx + 1];
               idx += 3;
            }
         }
      }

      return ret;
   }
}
