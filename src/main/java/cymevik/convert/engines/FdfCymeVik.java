/*
 * Reads the FDF file named by the InFilePath property and fills in or appends the dID, dDocName,
 * dRevisionID and dRevLabel fields from the document properties. It rewrites the /F template URL
 * as a local path under WeblayoutDir and writes the result to a temporary FDF, then runs the
 * SubmitForm sub-step on it, and PostscriptToPDF when the last result is postscript. convert must
 * call preConversionStep first, because that method points InFilePath at the temporary file and
 * records it in m_tempFile. postConversionStep later deletes that file, and convert then reports
 * the original FDF as this step's output.
 */
package cymevik.convert.engines;

import cymevik.data.CommonData;
import cymevik.data.StepResult;
import cymevik.utils.DRErrors;

import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.fdf.Fdf;
import intradoc.fdf.FdfParseException;
import intradoc.server.DirectoryLocator;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the plugin conversion step used to update the fields and url
 * in an fdf template file.
 *
 */

public class FdfCymeVik extends BaseCodeStep
{
  /**
   * Set as soon as the temporary FDF is opened for writing; while it is null, postConversionStep
   * has nothing to delete.
   */
  protected String m_tempFile = null;

    /**
     * Replace fields and URL in the FDF, then submit the form and convert
     * postscript output to PDF.
     */
    public void convert()
                throws Exception
    {
        // preConversionStep must run first. It points InFilePath at the rewritten temporary FDF
        // that SubmitForm then uses; the FDF itself is kept for the result.
        String fdfPath = m_convProps.getProperty("InFilePath");
        // Read, missing-file and parse errors are rethrown after the step is marked failed, so
        // convert stops here before any sub-step runs.
        preConversionStep();

        // executeSubStep appends each sub-step result to m_stepsResultsVector and restores
        // currentStepData to this step afterwards.
        executeSubStep("SubmitForm");
        if(m_wait.isAborting())
        {
            postConversionStep();
            return;
        }

        // The vector starts with this step's own result, so when SubmitForm saved no result this
        // element is that one.
        StepResult lsr = (StepResult)m_stepsResultsVector.lastElement();
        if(lsr.getFormat().equals("application/postscript"))
          {
            executeSubStep("PostscriptToPDF");
          }

        // The temporary FDF is removed only after every sub-step that could read it has run,
        // and InFilePath points at the FDF again.
        postConversionStep();
        // Puts back the path saved before preConversionStep, so later steps see the original FDF
        // rather than the deleted temporary copy.
        m_convProps.put("InFilePath", fdfPath);
        m_format = "application/fdf";
        m_convertedFile = fdfPath;
        m_stepResult.setErrorCode(DRErrors.CONVERSION_GEN_SUCCESS);
    }

    protected void preConversionStep()
                   throws Exception
    {
        String errmsg;
        String inPath = m_convProps.getProperty("InFilePath");
        Vector v;
        try
          {
            FileReader r = new FileReader(inPath);
            try
              {
                // Fdf.read returns the parsed top-level objects; the loop below looks among the
                // Properties entries for the one holding the /FDF dictionary.
                v = Fdf.read(r);
              }
            finally
              {
                r.close();
              }
          }
        catch ( FileNotFoundException e )
          {
            errmsg = "!csFDFNativeFileMissingError";
            SystemUtils.err( e, errmsg );
            m_stepResult.forceFailure(errmsg);
            // Each catch logs the error, marks the step failed and rethrows, so the failure
            // reaches convert's caller.
            throw e;
          }
        catch ( IOException e )
          {
            errmsg = "!csFDFReadingFDFError," + inPath;
            SystemUtils.err( e, errmsg );
            m_stepResult.forceFailure(errmsg);
            throw e;
          }
        catch ( FdfParseException e )
          {
            errmsg = "!csFDFInvalidFile," + inPath;
            SystemUtils.err(e, errmsg);
            m_stepResult.forceFailure(errmsg);
            throw e;
          }

        int length = v.size();
        Properties fdf = null;
        for ( int i = 0; i < length; i++ )
          {
            Object obj = v.elementAt( i );
            if ( obj instanceof Properties )
              {
                Properties props = (Properties)obj;
                // The first Properties entry that carries an /FDF key is used, and the search
                // stops there.
                if ( ( fdf = (Properties)props.get("/FDF") ) != null )
                    break;

              }
          }
        if ( fdf == null )
          {
            String msg = "Unable to find /FDF dictionary.";
            m_stepResult.forceFailure(msg);
            return;
          }

        Vector fields = (Vector)fdf.get("/Fields" );
        String templateUrl = fdf.getProperty("/F");
        String dID = m_convProps.getProperty("dID");
        String dDocName = m_convProps.getProperty("dDocName");
        String dRevisionID = m_convProps.getProperty("dRevisionID");
        String dRevLabel = m_convProps.getProperty("dRevLabel");
        if ( ( templateUrl != null )
             && ( fields != null ) )
          {
            // Remove enclosing paranetheses
            length = templateUrl.length();
            templateUrl = templateUrl.substring( 1, length - 1);

            // Can be > 1
            length = fields.size();
            boolean isFinalVersion = false;
            boolean dIDfinished = false;
            boolean dDocNameFinished = false;
            boolean dRevisionIDFinished = false;
            boolean dRevLabelFinished = false;
            for ( int i = 0; i < length; i++ )
              {
                Properties dictionary = (Properties)fields.elementAt( i );
                String fieldName = (String)dictionary.get( "/T" );
                // Field names are compared with their parentheses, exactly as they are stored in
                // the FDF.
                if ( fieldName.equals("(finalVersion)"))
                  {
                    String value = (String)dictionary.get( "/V" );

                    // "(true)" has length 6 and is trimmed to "true" before conversion; "()" has
                    // length 2 and leaves the flag false.
                    if (value.length() > 2)
                      {
                        value = value.substring( 1, value.length() - 1 );
                        isFinalVersion = StringUtils.convertToBool(value, false);
                      }
                    else
                      {
                        isFinalVersion = false;
                      }
                  }
                else if(dID != null && fieldName.equals("(dID)"))
                  {
                    // /SetFf is set to "1" for dID, dDocName and dRevisionID but not for
                    // dRevLabel, both here and on the appended fields below.
                    dictionary.put ("/V", "(" + dID + ")");
                    dictionary.put("/SetFf","1");
                    dIDfinished = true;
                  }
                else if(dDocName != null && fieldName.equals("(dDocName)"))
                  {
                    dictionary.put ("/V", "(" + dDocName + ")");
                    dictionary.put("/SetFf","1");
                    dDocNameFinished = true;
                  }
                else if(fieldName.equals("(dRevisionID)"))
                  {
                    // Unlike the other fields, dRevisionID is written even when the property is
                    // null, as "()", and is then marked finished so that no second copy is
                    // appended.
                    dictionary.put ("/V", "(" + (dRevisionID != null ? dRevisionID : "") + ")");
                    dictionary.put("/SetFf","1");
                    dRevisionIDFinished = true;
                  }
                else if(dRevLabel != null && fieldName.equals("(dRevLabel)"))
                  {
                    dictionary.put ("/V", "(" + dRevLabel + ")");
                    dRevLabelFinished = true;
                  }
            }
            // Known fields that the template lacks are appended as new dictionaries. A field the
            // template already has is overwritten in place and never duplicated.
            if(!dIDfinished && dID != null)
              {
                Properties field = new Properties();
                field.put("/T", "(dID)");
                field.put ("/V", "(" + dID + ")");
                field.put("/SetFf","1");
                fields.addElement(field);
              }
            if(!dDocNameFinished && dDocName != null)
              {
                Properties field = new Properties();
                field.put("/T", "(dDocName)");
                field.put ("/V", "(" + dDocName + ")");
                field.put("/SetFf","1");
                fields.addElement(field);
              }
            if(!dRevisionIDFinished && dRevisionID != null)
              {
                Properties field = new Properties();
                field.put("/T", "(dRevisionID)");
                field.put ("/V", "(" + dRevisionID + ")");
                field.put("/SetFf","1");
                fields.addElement(field);
              }
            if(!dRevLabelFinished && dRevLabel != null)
              {
                Properties field = new Properties();
                field.put("/T", "(dRevLabel)");
                field.put ("/V", "(" + dRevLabel + ")");
                fields.addElement(field);
              }
            if (isFinalVersion)
              {
                 /**
                  * The finalVersion field evaluated to true, so flag the
                  * resulting PDF to be made final.
                  */
                m_cxt.setCachedObject("makePDFFinal", Boolean.TRUE);
              }

            String relRoot = DirectoryLocator.getWebRoot(true);
            int i = templateUrl.indexOf("//");
            if (i >= 0)
            {
                templateUrl = templateUrl.substring(i+2);
            }
            // The path after the first occurrence of the web root is mapped onto WeblayoutDir. For
            // example, if the web root were "/web/", then "host/web/forms/a.pdf" maps to
            // WeblayoutDir + "forms/a.pdf".
            i = templateUrl.indexOf( relRoot );
            if ( i < 0 )
                {
                    m_stepResult.forceFailure( "!csFDFURLError," + templateUrl );
                    return;
                }


            String relPath = templateUrl.substring(i+relRoot.length());
            String webLayoutDir = SharedObjects.getEnvironmentValue("WeblayoutDir");
            String templatePath = webLayoutDir + relPath;

            // Canonical paths resolve ".." segments, so a relative path that leaves WeblayoutDir
            // fails the step. String.valueOf turns a null setting into the text "null".
            if (!isWithinDirectory(String.valueOf(webLayoutDir), templatePath))
                {
                    m_stepResult.forceFailure( "!csFDFURLError," + templateUrl );
                    return;
                }

            // The /F entry is written with backslash separators.
            templatePath = templatePath.replace( '/', '\\' );

            fdf.put("/F", Fdf.postscriptString(templatePath));

            // The temporary file name is fixed and is joined directly to dataExchangePath, so that
            // setting must end with a separator.
            inPath = CommonData.m_appProps.getProperty("dataExchangePath") + "tempform.fdf";
            try
              {
                FileWriter w = new FileWriter(inPath);
                // This is recorded before writing, so a partly written file is still deleted by
                // postConversionStep.
                m_tempFile = inPath;
                try
                  {
                    Fdf.write(w, v);
                  }
                finally
                  {
                    w.close();
                  }
              }
            catch ( IOException e )
              {
                m_stepResult.forceFailure("!csFDFCreatedNewFDFError," + inPath);
                return;
              }
          }
        else
          {
            m_stepResult.forceFailure ( "!csFDFFieldsMissingError" );
            return;
          }
        // This is reached only after the temporary FDF was written; every earlier failure path
        // returns with InFilePath unchanged.
        m_convProps.put("InFilePath",inPath);
    }

  /**
   * A path equal to the base counts as inside it. A separator is appended before the prefix test
   * so that "/web2/x" is not taken to be under "/web", and any IOException counts as outside.
   */
  private static boolean isWithinDirectory(String baseDir, String path)
  {
      try
      {
          String basePath = new File(baseDir).getCanonicalPath();
          String targetPath = new File(path).getCanonicalPath();
          if (targetPath.equals(basePath))
          {
              return true;
          }
          if (!basePath.endsWith(File.separator))
          {
              basePath = basePath + File.separator;
          }
          return targetPath.startsWith(basePath);
      }
      catch (IOException e)
      {
          return false;
      }
  }

  protected void postConversionStep()
  {
      // The result of the delete is not checked.
      if(m_tempFile != null)
      {
           File f = new File(m_tempFile);
           f.delete();
      }
  }
}
