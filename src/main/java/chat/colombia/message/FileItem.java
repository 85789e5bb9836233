/*
 * Immutable description of one picked file. It keeps the File itself, for building a file Uri,
 * plus the display strings the caller supplies; none of those strings is derived from the File
 * here.
 */
package chat.colombia.message;

import android.net.Uri;

import java.io.File;

/**
 * A file picked from the device, with the name, path, extension and size (MB text) shown for it.
 */
public class FileItem
{
	private final File file;
	private final String name;
	private final String path;
	private final String extension;
	private final String size;

	public FileItem(File file, String name, String path, String extension, String size)
	{
		this.file = file;
		this.name = name;
		this.path = path;
		this.extension = extension;
		this.size = size;
	}

	public String getPath()
	{
		return path;
	}

	public Uri getUri()
	{
		// The Uri is built on each call from the stored File and uses the file scheme.
		return Uri.fromFile(file);
	}

	public String getName()
	{
		return name;
	}

	public String getSize()
	{
		return size;
	}

	public String getExtension()
	{
		return extension;
	}
}
