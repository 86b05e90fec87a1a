/*
 * Holds the fixed product version string and version label. It also holds a public, writable
 * static m_runningAs, which starts at 0, a value that matches no RUNNING_ constant.
 */
package cymevik.utils;

/**
 * Contains CymeVik product and version info.
 */

public class DREnvironmentState
{
   // Product and version info.
	protected static final String m_versionLabel = "dev";
   protected static final String m_cymeVikProductVersion = "7.5dev (dev-IR)";

   public static int m_runningAs = 0;
   public static final int RUNNING_MANAGER_STARTUP    = 5;
   public static final int RUNNING_SERVICE_MANAGER    = 4;
   public static final int RUNNING_DESKTOP            = 2;
   public static final int RUNNING_DESKTOP_STARTUP    = 1;

   public static String getDRVersion()
   {
      return( m_cymeVikProductVersion );
   }

   public static String getVersionLabel()
   {
      return( m_versionLabel );
   }

} // DREnvironmentState
