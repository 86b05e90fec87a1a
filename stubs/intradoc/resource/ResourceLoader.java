// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.resource;

import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.data.DataResultSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public class ResourceLoader
{
	/** The locale name of the LanguageLocaleMap row (lcLocaleId, lcLanguageId) matching the Java locale, or null. */
	public static String computeLocale(Locale locale, DataResultSet map)
	{
		for (map.first(); map.isRowPresent(); map.next())
		{
			if (locale.toString().equalsIgnoreCase(map.getStringValueByName("lcLanguageId")))
			{
				return map.getStringValueByName("lcLocaleId");
			}
		}
		return null;
	}

	/** Registers the strings of every *.properties file in the resources' lang directory (UTF-8). */
	public static void loadLocalizationStrings(String resDir, String dataDir) throws ServiceException
	{
		String[] files = new File(resDir + "lang/").list();
		if (files == null)
		{
			throw new ServiceException("!csResourceDirMissing," + resDir + "lang/");
		}
		Arrays.sort(files);
		for (String file : files)
		{
			if (file.endsWith(".properties"))
			{
				Properties strings = new Properties();
				try (Reader r = new InputStreamReader(new FileInputStream(resDir + "lang/" + file), StandardCharsets.UTF_8))
				{
					strings.load(r);
				}
				catch (IOException e)
				{
					throw new ServiceException("!csUnableToLoadStrings," + file, e);
				}
				for (String key : strings.stringPropertyNames())
				{
					LocaleResources.putString(key, strings.getProperty(key));
				}
			}
		}
	}
}
