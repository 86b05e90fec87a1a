/*
 * Holds process-wide converter settings in static fields. init fills them from the shared
 * environment, keeps any existing m_appProps, and picks the conversion engine directory from
 * DocConverterEngineDir or else from the shared directory and OS name. combineSharedAndLocalData
 * replaces m_appProps with the safe environment overlaid by the secure one, while initProps just
 * records the local and shared property sets it is given.
 */
package cymevik.data;

import intradoc.common.EnvUtils;
import intradoc.common.FileUtils;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
	This class holds static references to commonly users information
	in the various CymeVik classes (i.e. Control, Factory, Converters, etc.)
*/
public class CommonData
{
	static public Properties m_appProps; // Data common to all running converters

	static public String m_connName;
	static public String m_connDir ;
	static public String m_sharedDir;
	static public String m_conversionDir;
	static public Properties m_localProps;
	static public Properties m_sharedProps;
	static public boolean m_isAsyncConversionEnabled;
	public static final boolean m_isCopyConvertCopyEnabled = false;

	static public Hashtable m_docConversions = null; // A null list indicates that the table has not been loaded.
	static public Hashtable m_convSteps = null;

	static public String[][] m_nativeConversionsOptionTable = null;

	static public Hashtable m_additionalRenditions = null;

	static public boolean m_isNativeInstalled;
	static public boolean m_isXmlInstalled;
	public final static boolean m_isAutoCadInstalled = false;
	static public boolean m_useAdobeDistiller;
	static public boolean m_isAdobePDFLibPresent;

	static public Properties m_newConnProps;

	public static void init()
	{
		if(m_appProps == null)
		{
			m_appProps = new Properties();
		}

		m_connDir = SystemUtils.getBinDir();
		m_connName = SharedObjects.getEnvironmentValue("IDC_Name");

		m_sharedDir = SharedObjects.getEnvironmentValue("SharedDir");

		m_isAsyncConversionEnabled = SharedObjects.getEnvValueAsBoolean("EnableAsynchronousConversion", false);
		m_isNativeInstalled = SharedObjects.getEnvValueAsBoolean("IsNativeInstalled", false);

		// Must follow the m_sharedDir assignment, because the PDF library check builds its path
		// from that directory.
		setIsAdobePdfLibPresent();
		String dir = SharedObjects.getEnvironmentValue("DocConverterEngineDir");
		if(dir != null)
		{
			m_conversionDir = FileUtils.directorySlashes(dir);
		}
		else
		{
			m_conversionDir = m_sharedDir + "os/" + EnvUtils.getOSName() + "/bin/";
		}
	}

	/**
	 * Copies each key into m_appProps, overwriting existing keys, so across two calls the later
	 * source wins; m_appProps must already exist.
	 */
	static void mergeProps(Properties newProps)
	{
		Enumeration e = newProps.keys();

		while(e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			String value = newProps.getProperty(key);

			m_appProps.put(key, value);
		}
	}

	protected static void setIsAdobePdfLibPresent()
	{
		// Reset first so the flag is false whenever the shared dir is unset or PDFL50.dll is
		// absent from its os/win32/lib directory.
		m_isAdobePDFLibPresent = false;

		if(m_sharedDir != null)
		{
			String win32libDir = m_sharedDir + "os/win32/lib/";

			int libok = FileUtils.checkFile(win32libDir + "PDFL50.dll", true, false);
			if(libok == 0)
			{
				m_isAdobePDFLibPresent = true;
			}
		}
	}

	/**
	 * A null argument keeps the previously stored property set.
	 */
	public static void initProps(Properties local, Properties shared)
	{
		if(local != null)
		{
			m_localProps = local;
		}
		if(shared != null)
		{
			m_sharedProps = shared;
		}
	}

	static void combineSharedAndLocalData()
	{
		// A fresh object drops earlier entries, and the secure environment is merged second so its
		// values override the safe ones.
		m_appProps = new Properties();
		mergeProps(SharedObjects.getSafeEnvironment());
		mergeProps(SharedObjects.getSecureEnvironment());
	}
}
