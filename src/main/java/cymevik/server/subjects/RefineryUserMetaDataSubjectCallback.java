package cymevik.server.subjects;

import intradoc.common.FileUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.SubjectCallbackAdapter;
import intradoc.shared.SharedObjects;

import java.io.File;

/**
* User Metadata Subject Callback.
*/
public class RefineryUserMetaDataSubjectCallback extends SubjectCallbackAdapter
{
	// Callback service.
	@Override
	public void refresh( String subject ) throws DataException, ServiceException
	{
		// Every refresh of the subject reloads the definitions through cacheMetaData, so the cache
		// follows the file on disk.
		cacheMetaData();
	}

	/**
	 * Reserves the user config directory, then either writes usermeta.hda from the
	 * cached definitions or merges the default fields into the stored definitions
	 * and caches them.
	 *
	 * @throws DataException, ServiceException
	 */
	public void cacheMetaData()	throws DataException, ServiceException
	{
		String dir = DirectoryLocator.getAppDataDirectory() + "users/config/";
		FileUtils.checkOrCreateDirectoryPrepareForLocks( dir, 0, true );
		// The directory stays reserved until the finally block releases it, so the read, write or
		// merge below happens under the reservation.
		FileUtils.reserveDirectory( dir );
		try
		{
			DataBinder binder = null;
			boolean doLoad;
			File resFile = new File( dir + "usermeta.hda" );
			// Stays true when the file is missing or fails to read; either way the file is
			// rewritten from the cached table.
			doLoad = true;
			try
			{
				if( resFile.exists() )
				{
					binder = ResourceUtils.readDataBinder( dir, "usermeta.hda" );
					doLoad = false;
				}
			}
			catch( Exception unimportant )
			{
				// A file that cannot be read is not fatal; it is replaced by the cached
				// definitions.
				SystemUtils.warn( unimportant, "!csUserMetaFileWillBeRebuilt" );
			}
			if( doLoad )
			{
				binder = new DataBinder();
				// Get the cached UserMetaDefinition result set and put it in the binder.
				DataResultSet userMeta = SharedObjects.getTable(
					"UserMetaDefinition" );
				// The cached table object itself goes into the binder and is written out as is; no
				// merge happens on this path.
				binder.addResultSet( "UserMetaDefinition", userMeta );
				// Serialize binder.
				ResourceUtils.serializeDataBinder(dir, "usermeta.hda", binder, true, false );
			}
			else	// Just update the cache with the merged user meta definitions.
			{
			  // Get the default user meta definition.
				DataResultSet defaultSet = SharedObjects.getTable( "UserMetaDefinition" );
				// Get the UserMetaDefinition result set read from the file.
				DataResultSet userMeta = (DataResultSet)binder.getResultSet( "UserMetaDefinition" );
				// Merge in the default metadata fields to userMeta.
				userMeta.mergeFields( defaultSet );
				// The merged set read from the file replaces the cached table, so fields present
				// only in the file are kept alongside the defaults.
				SharedObjects.putTable( "UserMetaDefinition", userMeta );
			}
		}
		finally
		{
			FileUtils.releaseDirectory( dir );
		}
	} // cacheMetaData()

	public static Object idcVersionInfo( Object sharedObject )
	{
		return "releaseInfo=dev" + ",releaseRevision=$Rev: 57185 $";
	}

} // RefineryUserMetaDataSubjectCallback
