/*
 * Holds the product version strings as static fields and returns two of them through static
 * getters; nothing in this class computes or changes them.
 */
package cymevik.data;

import intradoc.common.VersionInfo;

public class RefineryVersionInfo extends VersionInfo 
{
	protected static String m_refProductVersion = "10.1.3.3.2";
	protected static String m_refProductVersionInfo = "8.0.4.3";
	protected static String m_refProductBuildInfo = "";

	public static String getRefineryVersionLable() {
		return m_refProductVersion;
	}
	public static String getRefineryVersionLevel() {
		return m_refProductVersionInfo;
	}
}
