// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A message queue kept as one file per message in a directory. Files are named
 * queueName-NNNNNNNNNNNN.msg; the first line holds the escaped id, the rest the body.
 */
public class FileQueue
{
	protected File m_dir;
	protected ReentrantLock m_lock;

	public FileQueue(String dir)
	{
		m_dir = new File(dir);
		m_lock = FileUtils.getDirectoryLock(dir);
	}

	public void reserve()
	{
		m_lock.lock();
	}

	public void release()
	{
		if (m_lock.isHeldByCurrentThread())
		{
			m_lock.unlock();
		}
	}

	public void appendMessage(String queueName, String id, String msg) throws IOException
	{
		m_lock.lock();
		try
		{
			if (!m_dir.isDirectory() && !m_dir.mkdirs() && !m_dir.isDirectory())
			{
				throw new IOException("Unable to create the queue directory " + m_dir.getPath());
			}
			String[] names = listMessages(queueName);
			long seq = 1;
			if (names.length > 0)
			{
				String last = names[names.length - 1];
				seq = Long.parseLong(last.substring(queueName.length() + 1, last.length() - 4)) + 1;
			}
			String name = queueName + "-" + String.format("%012d", seq) + ".msg";
			String text = escapeId(id) + "\n" + (msg == null ? "" : msg);
			File tmp = File.createTempFile(".queue", ".tmp", m_dir);
			try
			{
				Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
				File target = new File(m_dir, name);
				try
				{
					Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
				}
				catch (AtomicMoveNotSupportedException e)
				{
					Files.move(tmp.toPath(), target.toPath());
				}
			}
			finally
			{
				tmp.delete();
			}
		}
		finally
		{
			m_lock.unlock();
		}
	}

	public boolean deleteMessage(String queueName, String id) throws IOException
	{
		m_lock.lock();
		try
		{
			String name = findName(queueName, id);
			if (name == null)
			{
				return false;
			}
			File f = new File(m_dir, name);
			if (!f.delete() && f.exists())
			{
				throw new IOException("Unable to delete the queue message " + f.getPath());
			}
			return true;
		}
		finally
		{
			m_lock.unlock();
		}
	}

	public String findMessage(String queueName, String id, boolean isReserve, FileMessageHeader header)
		throws IOException
	{
		m_lock.lock();
		try
		{
			String name = findName(queueName, id);
			return (name == null) ? null : fillHeader(readMessage(name), header);
		}
		finally
		{
			m_lock.unlock();
		}
	}

	public String getMessageByIndex(int index, String queueName, FileMessageHeader header, boolean isReserve)
		throws IOException
	{
		m_lock.lock();
		try
		{
			String[] names = listMessages(queueName);
			if (index < 0 || index >= names.length)
			{
				return null;
			}
			return fillHeader(readMessage(names[index]), header);
		}
		finally
		{
			m_lock.unlock();
		}
	}

	public String getFirstAvailableMessage(String queueName, boolean isReserve, FileMessageHeader header)
		throws IOException
	{
		return getMessageByIndex(0, queueName, header, isReserve);
	}

	public int getCount(String queueName) throws IOException
	{
		m_lock.lock();
		try
		{
			return listMessages(queueName).length;
		}
		finally
		{
			m_lock.unlock();
		}
	}

	public boolean isQueueEmpty(String queueName)
	{
		try
		{
			return getCount(queueName) == 0;
		}
		catch (IOException e)
		{
			return true;
		}
	}

	/** Message file names of the queue, oldest first. */
	/** The file of the first message with that id, or null. */
	private String findName(String queueName, String id) throws IOException
	{
		String[] names = listMessages(queueName);
		for (int i = 0; i < names.length; i++)
		{
			String[] parts = readMessage(names[i]);
			if (parts != null && parts[0].equals(id))
			{
				return names[i];
			}
		}
		return null;
	}

	private String[] listMessages(String queueName) throws IOException
	{
		if (!m_dir.exists())
		{
			return new String[0];
		}
		String[] all = m_dir.list();
		if (all == null)
		{
			throw new IOException("Unable to read the queue directory " + m_dir.getPath());
		}
		String prefix = queueName + "-";
		Vector v = new Vector();
		for (int i = 0; i < all.length; i++)
		{
			String n = all[i];
			if (n.length() == prefix.length() + 16 && n.startsWith(prefix) && n.endsWith(".msg")
				&& n.substring(prefix.length(), prefix.length() + 12).matches("[0-9]{12}"))
			{
				v.addElement(n);
			}
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		Arrays.sort(names);
		return names;
	}

	/** Returns {id, body}, or null when the file has gone. */
	private String[] readMessage(String name) throws IOException
	{
		String text;
		try
		{
			text = new String(Files.readAllBytes(new File(m_dir, name).toPath()), StandardCharsets.UTF_8);
		}
		catch (NoSuchFileException e)
		{
			return null;
		}
		int nl = text.indexOf('\n');
		if (nl < 0)
		{
			return new String[] { unescapeId(text), "" };
		}
		return new String[] { unescapeId(text.substring(0, nl)), text.substring(nl + 1) };
	}

	private static String fillHeader(String[] parts, FileMessageHeader header)
	{
		if (parts == null)
		{
			return null;
		}
		if (header != null)
		{
			header.m_id = parts[0];
			header.m_state = 1;
			header.m_isReversed = false;
		}
		return parts[1];
	}

	private static String escapeId(String id)
	{
		return (id == null) ? "" : id.replace("\\", "\\\\").replace("\n", "\\n");
	}

	private static String unescapeId(String s)
	{
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				buf.append(c == 'n' ? '\n' : c);
			}
			else
			{
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
