// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.resource;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ResourceUtils
{
	/** Writes the binder to dir/file (atomically) or reads the file into it; false when reading a missing optional file. */
	public static boolean serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite,
		boolean mustExist) throws ServiceException
	{
		File target = new File(dir, file);
		String path = target.getPath();
		try
		{
			if (isWrite)
			{
				File parent = target.getAbsoluteFile().getParentFile();
				parent.mkdirs();
				File temp = File.createTempFile("hda", ".tmp", parent);
				try
				{
					Writer w = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
					try
					{
						binder.send(w);
					}
					finally
					{
						w.close();
					}
					try
					{
						Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
							StandardCopyOption.REPLACE_EXISTING);
					}
					catch (AtomicMoveNotSupportedException e)
					{
						Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				finally
				{
					temp.delete();
				}
				return true;
			}
			if (!target.isFile())
			{
				if (mustExist)
				{
					throw new ServiceException("!csFileNotFound," + path);
				}
				return false;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(target),
				StandardCharsets.UTF_8));
			try
			{
				binder.receive(r);
			}
			finally
			{
				r.close();
			}
			return true;
		}
		catch (IOException e)
		{
			throw new ServiceException("!csUnableToSerializeFile," + path, e);
		}
	}

	public static DataBinder readDataBinder(String dir, String file) throws ServiceException
	{
		DataBinder binder = new DataBinder();
		serializeDataBinder(dir, file, binder, false, true);
		return binder;
	}
}
