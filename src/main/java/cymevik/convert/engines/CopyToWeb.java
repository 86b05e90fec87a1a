package cymevik.convert.engines;

import cymevik.utils.DRErrors;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;

/**
 * This is the default conversion step used to copy the file from the revoner
 * to the Content Server's webviewable directory.
 *
 */
public class CopyToWeb extends BaseCodeStep
{
    /**
     * Performs the conversion from native file to the webviewable directory.
     */
    public void convert()
    {
        // A failed copy forces failure but does not return, so m_format and m_convertedFile are
        // still set below for loadResults.
        String inPath = m_convProps.getProperty("InFilePath");
        String outPath = m_convProps.getProperty("WebFilePath");

        try
        {
            FileUtils.copyFile(inPath, outPath);
        }
        catch (ServiceException e)
        {
            /**
                * If there is an exception copying the file we must record the
                * error.
                */

            m_stepResult.forceFailure("!csCopyNativeError," + inPath + "," + outPath);
        }

        m_format = m_convProps.getProperty("dFormat");
        m_convertedFile = outPath;
        m_stepResult.setErrorCode(DRErrors.CONVERSION_GEN_SUCCESS);
    }

}
