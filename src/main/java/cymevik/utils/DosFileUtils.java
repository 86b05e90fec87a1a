package cymevik.utils;

/**
 * File name and path helpers.
 */

public class DosFileUtils
{
   // Replaces each run of forward or back slashes with a single backslash, will
   // also create trailing forward slash if 'isDir' is true.
   public static String switchToOldStyleSlashes( String path, boolean isDir )
   {
      char ch;
      int index = 0;
      int length = path.length();
      StringBuffer buff = new StringBuffer( length );

      for( int i = index; i < length; )
      {
         ch = path.charAt( i );
         if( ch == '\\' || ch == '/' )
         {
            // Consumes the whole run of slashes so that "a//b\\c" becomes "a\b\c".
            while( (ch == '\\' || ch == '/') && ++i < length )
            {
               ch = path.charAt( i );
            }
            buff.append( '\\' );
         }
         else
         {
            buff.append( ch );
            ++i;
         }
      }
      if( isDir )
      {
         length = buff.length();
         if( length > 0 )
         {
            ch = buff.charAt( length - 1 );
            // The buffer holds only backslashes, so a path already ending in one gets no '/'.
            if( ch != '\\' )
            {
               buff.append( '/' );
            }
         }
      }
      return( buff.toString() );
   }

   // Get the filename component of a full path.
   public static String getFileName( String fullPath )
   {
      return( getFileNameEx(fullPath, true) );
   }

   // Get all but the file name component of a full path.
   public static String getPath( String fullPath )
   {
      return( getFileNameEx(fullPath, false) );
   }

   // Converts all DOS invalid characters to underscores.
   public static String makeCleanDOSName( String fileName )
   {
      int length = fileName.length();
      // Starts at index 2 to skip a drive prefix such as "C:"; only the character at i is
      // changed, so the prefix stays.
      for( int i = 2; i < length; ++i )
      {
         char ch = fileName.charAt( i );
         if( ch == ':' || ch == '*' || ch == '"' || ch == '<' || ch == '>' ||
            ch == '|' || ch == '.' )
         {
            fileName = fileName.substring( 0, i ) + '_' + fileName.substring( i + 1 );
         }
      }

      return( fileName );
   }

   // Replaces the extension of the given file.
   public static String changeFileExt( String fileName, String ext )
   {
      String baseName = getBaseFileName( fileName );
      return( baseName + "." + ext );
   }

   // Given relative or absolute file path, returns base of file.
   public static String getBaseFileName( String fileName )
   {
      String baseName;
      int dotindx = getFileDotIndex( fileName );
      // A dot at index 0, such as ".profile", counts as no extension, so the whole name is the
      // base.
      if( dotindx > 0 )
      {
         baseName = fileName.substring( 0, dotindx );
         return( baseName );
      }

      return( fileName );
   }

   // Given relative or absolute file path, returns extenstion of file.
   public static String getFileExtension( String fileName )
   {
      String extension;
      int dotindx = getFileDotIndex( fileName );
      if( dotindx > 0 )
      {
         extension = fileName.substring( dotindx + 1 );
         return( extension );
      }

      return( "" );
   }

   // Returns the index of the extension dot in the file name, or 0 if there is none.
   protected static int getFileDotIndex( String path )
   {
      int dotindx = 0;
      int fileindx = path.lastIndexOf( '/' );
      if( fileindx > 0 )
      {
         String filename = path.substring( fileindx+1 );
         dotindx = filename.lastIndexOf( '.' );
         if( dotindx > 0 )
         {
            // Turns the dot position inside the file name into a path index. The +1 below then
            // accounts for the slash, so "a/b.txt" gives 3.
            dotindx += fileindx;
         }
      }
      else
      {
         dotindx = path.lastIndexOf( '.' );
         // Without a slash the raw dot index is returned as is, for example "b.txt" gives 1. A
         // leading dot gives 0.
         return( (dotindx < 1) ? 0 : dotindx );
      }
      dotindx = (dotindx < 1) ? 0 : dotindx + 1;

      return( dotindx );
   }

   protected static String getFileNameEx( String fullPath, boolean getFileNameOnly )
   {
      // Only forward slashes split the path; with none, index is -1 and the file name is the whole
      // string while the path part is empty.
      int index = fullPath.lastIndexOf( "/" );

      if( getFileNameOnly )
      {
         return( fullPath.substring(index+1) );
      }
      else
      {
         // Just path.
         return( fullPath.substring(0, index+1) );
      }
   }

}
