package weltatra.android.smartmaps.utils.base64;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base64 - encode file (fileIn->fileOut)
 * 
 * 
 */
public class Base64FileEncoder 
{
	/**
	 * Encode common file as base64 file
	 * @param argv
	 * @throws IOException
	 */
	public static void main (String argv[]) throws IOException
	{
		if (argv.length != 2) 
		{
			System.out.println("Command line parameters: inputFileName outputFileName");
			System.exit(9);		
		}
		encodeFile(argv[0], argv[1]);
	} // main()

	/**
	 * Directly encode file to file.
	 * @param inFileName
	 * @param outFileName
	 * @throws IOException
	 */
	private static void encodeFile(String inFileName, String outFileName) throws IOException 
	{
		BufferedInputStream inFile = null;
		BufferedWriter outFile = null;
		
		try 
		{
			inFile = new BufferedInputStream(new FileInputStream(inFileName));
			outFile = new BufferedWriter(new FileWriter(outFileName));
			encodeStream(inFile, outFile);
			outFile.flush();
		} 
		finally 
		{
			if ( inFile != null ) 
				inFile.close();
			if ( outFile != null ) 
				outFile.close();
		}
	} // encodeFile()

	/**
	 * Encodes all bytes from the specified InputStream to a file on the output stream.
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static void encodeStream(InputStream in, BufferedWriter out) throws IOException 
	{
		// 54 input bytes per line, giving 72 encoded characters
		int lineLength = 72/4*3;
		// 54 is a multiple of 3, so each full line is 18 complete groups and decodes on its own.
		// Only the last, shorter read can carry padding.
		byte[] buf = new byte[lineLength];
		int numBytes = 0;
		while (true) 
		{
			numBytes = in.read(buf);
			// A read of zero or -1 ends encoding, so an empty input file gives an empty output
			// file.
			if (numBytes <= 0) 
				break;
			// Only the first numBytes bytes are encoded, so stale bytes left in the buffer by a
			// short read never reach the output.
			char[] encoded = Base64Coder.encode(buf, numBytes);
			out.write(encoded);
			// Lines are split on the platform line separator, which the decoder's readLine
			// accepts.
			out.newLine();
		}
	} // encodeStream()
} // Base64FileEncoder
