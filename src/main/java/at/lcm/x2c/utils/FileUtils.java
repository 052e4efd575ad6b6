package at.lcm.x2c.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class FileUtils 
{
	/**
	 * 5242880 bytes = 5 * 1024 * 1024. Used both as the read buffer size and as the chunk size per
	 * transferTo call.
	 */
	private static final int BUFF_SIZE = 5242880;
	private static final byte[] buffer = new byte[BUFF_SIZE]; 
	
	/**
	 * Copy data from a input stream to a file
	 * @param in the input stream
	 * @param strDest name of the destination file
	 * @throws IOException an I/O
	 */
	public static void copy(InputStream in, String strDest) 
		throws IOException
	{
		copy(in, new FileOutputStream(strDest));
	}
	
	/**
	 * Copy data from a input stream to a output stream
	 * @param in the input stream
	 * @param out the output stream
	 * @throws IOException an I/O
	 */
	public static void copy(InputStream in, FileOutputStream out) 
		throws IOException
	{
		while (true)  {
			int count = in.read(buffer);
			if (count != -1) {
				out.write(buffer, 0, count);
			}
			else {
				break;
			}
		}
		out.close();
		in.close();
	}
	
	/**
	 * Copy a source file/directory to destination
	 * @param source source path
	 * @param destination destination path
	 * @throws IOException
	 */
	public static void copy(File source, File destination) 
		throws IOException
	{
		copy(source, destination, false);
	}
	
	/**
	 * Copy a source file/directory to destination
	 * @param source source path
	 * @param destination destination path
	 * @param force true if existing recources should be replaced
	 * @throws IOException
	 */
	public static void copy(File source, File destination, boolean force) 
		throws IOException
	{
        if (!source.exists())
        {
            throw new IOException("Source does not exist");
        }
        
        if (!force)
        {        
            if (destination.exists())
            {
                throw new IOException("Destination does already exist");
            }
        }
		
        if (source.isDirectory())
        {
        	// A directory named ".svn" is skipped together with everything inside it.
        	if (source.getName().compareTo(".svn") != 0) {
		        destination.mkdirs();
		        String[] files = source.list();
		        for (String file : files) {
		        	copy(new File(source, file),
		        			new File(destination, file));
		        }
			}
        } else {
            // Creates any missing parent directories before copying a single file.
            destination.getAbsoluteFile().getParentFile().mkdirs();
        	FileChannel inChannel = new FileInputStream(source).getChannel();
        	FileChannel outChannel = new FileOutputStream(destination).getChannel();
        	
        	final long size = inChannel.size();
        	long pos = 0;
        	// transferTo may move fewer bytes than requested, so the loop runs until the full
        	// source size has been copied.
        	while (pos < size) {
        		pos += inChannel.transferTo(pos, BUFF_SIZE, outChannel);
        	}
        	inChannel.close();
        	outChannel.close();
        }
	}
}
