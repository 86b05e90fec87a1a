package cymevik.data;

import cymevik.server.RefineryConfig;

import intradoc.common.NumberUtils;
import intradoc.common.SystemUtils;
import intradoc.shared.SharedObjects;

import java.util.Properties;

/**
 * Timeout data is stored in a properties file. Each timeout name may define a 'min', 'max' and 'factor' field,
 * keyed as name#min, name#max and name#factor.
 * 
 * A field that is not defined falls back to the system wide value of DefaultUndefinedTimeout.
 */

public class TimeOutData 
{
	Properties	m_toProps;
	public 		String 	m_timeoutName;
	public 		long	m_min, m_max, m_factor;

	/*
	 * When the caller provides a timeout name then this is used to compute the actual timeout factors.
	 * A null or empty timeout name uses the DefaultTimeout entries.
	 */
	public TimeOutData( String name )
	{
		if ( name != null  && name.length() > 0 )
			m_timeoutName = name;
		else
			m_timeoutName = "DefaultTimeout";
		m_toProps = RefineryConfig.loadTimeoutData();
		m_min 		= setTimeoutElement( "min" );
		m_max 		= setTimeoutElement( "max" );
		m_factor 	= setTimeoutElement( "factor" );
	}

	/*
	 * Use this constructor to override the timeout data defined easier. 
	 */
	public TimeOutData( long min, long max, long factor )
	{
		m_min 		= min;
		m_max 		= max;
		m_factor 	= factor;
	}	
	
	protected long setTimeoutElement( String col )
	{
		// If "DefaultTimeout#max" is absent and DefaultUndefinedTimeout is unset, max becomes 5.
		// The missing key is traced each time.
		int defTimeout = SharedObjects.getEnvironmentInt( "DefaultUndefinedTimeout", 5 );
		String timeoutName = m_timeoutName + "#" + col;
		String val = m_toProps.getProperty( timeoutName );
		if ( val == null )
			SystemUtils.trace( null, "The timeout value '" + timeoutName + "' is not explictly defined " +
				"using default of " + defTimeout );
		return NumberUtils.parseLong( val, defTimeout );
	}
};
