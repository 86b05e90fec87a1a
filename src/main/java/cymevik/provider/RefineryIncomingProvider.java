package cymevik.provider;

import cymevik.data.RefineryVersionInfo;

import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataResultSet;
import intradoc.provider.SocketIncomingProvider;
import intradoc.shared.SharedObjects;

import java.util.Properties;

public class RefineryIncomingProvider extends SocketIncomingProvider
{
	public String getReportString(String key)
	{
		String msg = null;
		// A null key throws NullPointerException here.
		if (key.equals("startup"))
		{
			// Report the name, version and level of each refinery core feature.
			DataResultSet refineryFeatures = SharedObjects.getTable("RefineryCoreFeatures");
			// The cursor is rewound before walking the rows, so every feature row is reported even
			// if the table was read before.
			refineryFeatures.first();
			while (refineryFeatures.isRowPresent())
			{
				Properties props = refineryFeatures.getCurrentRowProps();
				String feature = props.getProperty("idcFeatureName");
				String version = props.getProperty("idcFeatureVersion");
				String level = props.getProperty("idcFeatureLevel");
				String featureMsg = LocaleUtils.encodeMessage("csRefineryFeatureStarted", null,
						feature, version, level);
				SystemUtils.info(featureMsg);
				SystemUtils.outln(LocaleResources.localizeMessage(featureMsg, null));
				refineryFeatures.next();
			}
			
			String pidString = getProcessIdString();
			msg = LocaleUtils.encodeMessage("csServerWaitingForConnectionMessage",
					null, "" + m_serverPort, pidString);
			msg = LocaleUtils.appendMessage(msg, "\n");
			msg = LocaleUtils.encodeMessage(RefineryVersionInfo.getProductCopyright(), msg);
			msg = LocaleUtils.appendMessage(msg, "\n");
			msg = LocaleUtils.encodeMessage("csProductVersion", msg,
					RefineryVersionInfo.getProductVersion());

			// The log entry also carries the refinery version label, which the console message
			// does not.
			String logMsg = LocaleUtils.encodeMessage("csServerWaitingForConnectionLogMessage",
					null, RefineryVersionInfo.getRefineryVersionLable(), "" + m_serverPort, pidString);
			SystemUtils.info(logMsg);
		}
		return msg;
	}
}
