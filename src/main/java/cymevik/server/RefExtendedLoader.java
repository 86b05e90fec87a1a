package cymevik.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.server.IdcExtendedLoader;

/**
 * RefExtendedLoader.
 * Extensions to IdcExtendedLoader to perform server initilzation.
 */
public class RefExtendedLoader extends IdcExtendedLoader
{
  /**
   * Default Constructor
   */
  public RefExtendedLoader()
  {
  }

  /**
   * Called after the init is complete for Refinery. Runs the
   * extraAfterRefineryInit filter with a new context binder.
   */
  public void extraAfterRefineryInit()
    throws DataException, ServiceException
  {
    // A new binder is set so the filter does not see data left from earlier filters.
    m_contextBinder = new DataBinder();
    executeFilter("extraAfterRefineryInit", null);
  }

  /**
   * Runs the extraBeforeCacheLoadInit filter.
   */
  public void extraBeforeCacheLoadInit()
    throws DataException, ServiceException
  {
    executeFilter("extraBeforeCacheLoadInit", null);
  }

  /**
   * Version info.
   */
  public static Object idcVersionInfo(Object factory)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 54580 $";
  }

}
