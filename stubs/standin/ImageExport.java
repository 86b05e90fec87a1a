// Stand-in for the external image export engine: writes a blank white placeholder image in the requested format.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ImageExport
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3)
		{
			System.err.println("Usage: exsimple <src> <out> <cfg>");
			System.exit(1);
		}
		String src = StandIn.fixPath(args[0]);
		String out = StandIn.fixPath(args[1]);
		String cfg = StandIn.fixPath(args[2]);
		if (!new File(src).exists())
		{
			System.err.println("The source file " + src + " does not exist.");
			System.exit(1);
		}
		Properties settings = readSettings(cfg);
		String outputId = settings.getProperty("outputid", "FI_JPEG").toUpperCase();
		String[][] formats = { { "FI_JPEG", "jpeg" }, { "FI_PNG", "png" }, { "FI_GIF", "gif" },
			{ "FI_TIFF", "tiff" }, { "FI_BMP", "bmp" } };
		String format = null;
		for (int i = 0; i < formats.length; i++)
		{
			if (formats[i][0].equals(outputId))
			{
				format = formats[i][1];
			}
		}
		if (format == null)
		{
			System.err.println("The output format " + outputId + " is not supported.");
			System.exit(1);
		}
		int width = dimension(settings.getProperty("graphicwidthlimit"));
		int height = dimension(settings.getProperty("graphicheightlimit"));
		// The source is never read, unlike the real export engine, which renders it; only the
		// format and size settings are used.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		if (!ImageIO.write(image, format, new File(out)))
		{
			System.err.println("No image writer is available for " + outputId + ".");
			System.exit(1);
		}
	}

	/** Reads "key<TAB>value" lines, skipping empty and '#' lines; a missing file gives no settings. */
	protected static Properties readSettings(String cfg) throws Exception
	{
		Properties props = new Properties();
		if (!new File(cfg).isFile())
		{
			System.err.println("The settings file " + cfg + " does not exist; using defaults.");
			return props;
		}
		BufferedReader r = new BufferedReader(new FileReader(cfg));
		try
		{
			for (String line; (line = r.readLine()) != null;)
			{
				int sep = line.indexOf('\t');
				if (line.length() > 0 && line.charAt(0) != '#' && sep > 0)
				{
					props.put(line.substring(0, sep).trim(), line.substring(sep + 1).trim());
				}
			}
		}
		finally
		{
			r.close();
		}
		return props;
	}

	protected static int dimension(String value)
	{
		try
		{
			int n = Integer.parseInt(value.trim());
			return n <= 0 ? 100 : Math.min(n, 10000);
		}
		catch (RuntimeException e)
		{
			return 100;
		}
	}
}
