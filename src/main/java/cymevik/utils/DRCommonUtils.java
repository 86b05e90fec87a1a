/*
 * Static helpers with no shared state: loading a properties file, reading the IDC_Name environment
 * value, pulling a double-quoted value after a key out of a parameter string, finding a component
 * name in components.hda, and matching a word in a comma-separated list.
 */
package cymevik.utils;

import intradoc.common.FileUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceUtils;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class DRCommonUtils 
{
	
	public static Properties getProps( String propFile )
	{
		// Any failure while loading is caught and turned into a null return, so callers must check
		// for null.
		try
		{
			Properties props = new Properties();
			FileUtils.loadProperties( props, propFile );
			return props;
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
	public static String getIDCName( String drServerDirectory )
	{
		return SharedObjects.getEnvironmentValue("IDC_Name");
	}
	
	/**
	 * Finds the first occurrence of key anywhere in the string, then returns the text between the
	 * next two double quotes. For name="x" and key name, the quote at 4 gives start 5 and end 6,
	 * so the result is x.
	 */
	public static String getValueFromdrStepParams( String parameters, String key )
	{
		int tok = parameters.indexOf( key );			
		if( tok == -1 )
			return null;

		int start = parameters.indexOf( "\"", tok );
		
		if( start == -1 )
			return null;
		start++;

		int end = parameters.indexOf( "\"", start );
		// With an opening quote but no closing quote there is no value.
		if( end == -1 )
			return null;
		return parameters.substring( start, end );
	}
	
	public static String[] stringVectorToArray( Vector vec )
	{
		return StringUtils.convertToArray( vec );
	}
		
	public static String getValueFromParameters( String parameters, String key )
	{
		String val = null;
		int tok = parameters.indexOf( key );
		if( tok == -1 )
			return null;
		
		int start = parameters.indexOf( "\"", tok );
		
		if( start == -1 )
			return null;
		start++;
		
		// With no closing quote, end is -1 and substring throws; the error is logged and null is
		// returned.
		int end = parameters.indexOf( "\"", start );
		try
		{
			val = parameters.substring( start, end );
		}
		catch( StringIndexOutOfBoundsException e )
		{
			LogUtils.logError( "!csLookupError," + key + "," + parameters + "," + e.toString() );
			val = null;
		}
		return val;
	}

	public static boolean isComponentServerLoaded( String componentName ) throws Exception
	{
		final String[]	COLUMNS		= { "name", "location" };

        final String	configDir		= SharedObjects.getEnvironmentValue("ConfigDir");
        // The file is read again on every call, and read failures propagate to the caller.
        final DataBinder	components		= ResourceUtils.readDataBinder( configDir, "components.hda" );
        final DataResultSet 			set				= (DataResultSet)components.getResultSet( "Components" );
        final String[][] 				table			= ResultSetUtils.createStringTable( set, COLUMNS );

        for(int i = 0; i < table.length; i++ )
        {
                final String 	name 	= table[i][0];
                if(name.equalsIgnoreCase(componentName))
                {
                    	return true;
                }
        }             
		return false;		
	}
	
	// List is csv
	public static boolean isInList( String list, String find )
	{
		Vector v = StringUtils.parseArray( list, ',', ',');
		if( v != null )
		{
			for( int i = 0; i < v.size(); i++ )
			{
				String str = (String)v.elementAt( i );
				// Both sides are trimmed and compared ignoring case, so " Foo " matches "foo".
				if( find.trim().equalsIgnoreCase( str.trim() ) )
				{						
					return true;
				}
			}
		}
		
		return( false );
	}
}
