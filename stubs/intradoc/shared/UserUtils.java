// Stand-in for the host framework (intradoc), written from the refinery's calls.
package intradoc.shared;

import intradoc.common.ServiceException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Password encodings: "SHA1-CB" is SHA-1 over the password bound to the lower-cased user name;
 * any other MessageDigest name (SHA-256, ...) works the same way with that digest; an empty
 * encoding keeps the password as given.
 */
public class UserUtils
{
	public static String encodePassword(String user, String password, String encoding) throws ServiceException
	{
		if (encoding == null || encoding.length() == 0)
		{
			return password;
		}
		String algorithm = encoding.equalsIgnoreCase("SHA1-CB") ? "SHA-1" : encoding;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] hash = digest.digest((password + ":" + user.toLowerCase()).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
			{
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ServiceException("!csPasswordEncodingUnknown," + encoding, e);
		}
	}
}
