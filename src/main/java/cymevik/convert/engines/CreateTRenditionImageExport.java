package cymevik.convert.engines;

import cymevik.convert.ConverterLaunch;
import cymevik.data.AdditionalRenditionUtils;
import cymevik.data.CommonData;
import cymevik.data.ExsimpleUtils;
import cymevik.utils.DRErrors;
import cymevik.utils.DosFileUtils;

import intradoc.common.FileUtils;

import java.io.IOException;

/**
 * The CreateTRenditionImageExport extends the base code step and implements
 * the core methods needed to use image export to create a primary
 * thumbnail.
 *
 */
public class CreateTRenditionImageExport extends BaseCodeStep
{
    protected AdditionalRenditionUtils m_rendUtils;
    protected ExsimpleUtils m_exportUtils;
    protected boolean m_thumbnailCreated = true;
    protected String m_stepParams;
    protected String m_extension;
    protected boolean m_createTRendition = true;
    protected  String m_ixcfg = null;
    protected ConverterLaunch m_launch = null;

    public CreateTRenditionImageExport()
    {
    }

    /**
     * Creates the rendition and image export utilities used by this step.
     *
     */
    public void initStep()
    {
        m_rendUtils = new AdditionalRenditionUtils(m_cxt);
        m_exportUtils = new ExsimpleUtils(m_scriptEvaluator);
    }

    /**
     * Call image export to process the image, either as a multi-page tiff
     * or as a thumbnail rendition.
     */
    public void convert()
                throws Exception
    {
        String srcFile = null;
        String height, width, pageSource;
        // Only the exact action "WebviewableTiff" produces a multi-page TIFF next to the web file.
        // Any other value, or no action, produces a thumbnail rendition.
        String action = getValueFromStepDataParameters(m_stepData, "action");
        if(action != null && action.equals("WebviewableTiff"))
          {
            /**
             * Trap for creating multi-page tiffs as this is a special case
             * the step has a special parameter that needs to be set to
             * WebviewableTiff
             */
            writeLogEntry("!csCreateMultiPageTiff");
            m_createTRendition = false;
            m_extension = "tiff";
            m_convertedFile = DosFileUtils.changeFileExt(
                                        m_convProps.getProperty("WebFilePath"),
                                        m_extension);
            srcFile = m_convProps.getProperty("InFilePath");
            height = "0";
            width = "0";
            pageSource = "0";
            m_format = "image/tiff";
          }
        else
          {
            m_createTRendition = true;
            m_extension = CommonData.m_appProps.getProperty("thumbnailformat");
            writeLogEntry("!csCreateThumbnailFormat," + m_extension);
            // The rendition must be registered by extension before getRenditionFilePath gives the
            // output path. If registration fails, or the job has no rendition table to give a
            // path, the step ends before image export runs.
            if(!m_rendUtils.setAdditionRenditionByExtension(m_extension))
              {
                m_stepResult.forceFailure("!csThumbnailErrorSettingRendition");
                return;
              }
            m_convertedFile = m_rendUtils.getRenditionFilePath();
            if(m_convertedFile == null)
              {
                m_stepResult.forceFailure("!csThumbnailErrorSettingRendition");
                return;
              }
            // A thumbnail needs an explicit srcImage parameter. The native InFilePath is used only
            // for the TIFF case.
            srcFile = getValueFromStepDataParameters(m_stepData,
                                                     "srcImage");
            if(srcFile == null)
              {
                m_stepResult.forceFailure("!csThumbnailNoInputFilePassedError");
                return;
              }
            writeLogEntry("!csThumbnailNativeSrcFile," + srcFile);
            String[] thumbnailDem = getThumbnailDemensions();
            // getThumbnailDemensions returns width at index 0 and height at index 1.
            height = thumbnailDem[1];
            width = thumbnailDem[0];
            pageSource = CommonData.m_appProps.getProperty(
                                            "exportstartpage");
            m_format = "image/thumbnail";
          }
        try
          {
            writeLogEntry("!csCreateThumbnailWriteResources");
            m_exportUtils.writeIXResourceForConversion(height, width,
                                                       pageSource,
                                                       m_extension);
          }
        catch(IOException ioExp)
          {
            m_stepResult.forceFailure("!csThumbnailFailCannotWriteResource");
            return;
          }
        writeLogEntry("!csCreateThumbnailLaunchIX");
        int exitValue = m_exportUtils.executeEngine(
              srcFile,
              m_convertedFile,
              m_stepData.m_report,
              m_stepData.m_timeout,
              m_cxt);

        // On abort the step returns without setting an outcome, so the result code stays as it
        // was.
        if(m_wait.isAborting())
            return;

        // Success needs both a zero exit value and an output file that checkFile accepts.
        // Otherwise the engine's stderr becomes the failure message.
        int fileCreated = FileUtils.checkFile(m_convertedFile, true, true);
        if(exitValue != 0
          || fileCreated != 0)
        {
            m_stepResult.forceFailure(m_exportUtils.getProcessStdErr());
        }
        else
        {
            m_stepResult.setErrorCode(DRErrors.CONVERSION_GEN_SUCCESS);
        }
    }

    /**
     * Attempt to load the results of the image export into the step
     * result.
     */
    public void loadResults()
    {
        if (m_stepResult.getResultCode() > -1)
        {
            m_stepResult.setErrorCode(DRErrors.CONVERSION_GEN_SUCCESS);
            String ext = DosFileUtils.getFileExtension(m_convertedFile);
            m_stepResult.setResults(null,
                                    ext,
                                    m_format,
                                    m_convertedFile,
                                    DRErrors.CONVERSION_GEN_SUCCESS,
                                    m_additionalData);
        }
        // Rendition order is computed only for thumbnails with a positive result code. The TIFF
        // path never registers a rendition.
        if(m_createTRendition
           && m_stepResult.getResultCode() > 0)
          {
            m_rendUtils.computeRenditionOrder();
          }
    }
}
