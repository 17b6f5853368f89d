/*
 * Static helpers that stream a URL's body into a named local file and delete a file by name.
 */
package us.ba3.me.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownloader
{
	/**
	 * Writes the body at url to fileName. Any failure throws, an HTTP error status included.
	 */
	public static void downloadFile(String url, String fileName) throws IOException
	{
		try (InputStream in = new URL(url).openStream())
		{
			// REPLACE_EXISTING lets a new download overwrite a file already at that path; without
			// it, Files.copy throws.
			Files.copy(in, new File(fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void DeleteFile(String fileName)
	{
		new File(fileName).delete();
	}
}
