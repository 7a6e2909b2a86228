package weltatra.android.smartmaps.utils.base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 - decode file (fileIn->fileOut)
 * 
 * 
 */
public class Base64FileDecoder 
{
	/**
	 * Decode base64 file to standart one
	 * @param argv
	 * @throws IOException
	 */
	public static void main (String argv[]) throws IOException 
	{
		// Exactly two arguments are required; otherwise usage is printed and the process exits
		// with status 9.
		if (argv.length != 2) 
		{
			System.out.println("Command line parameters: inputFileName outputFileName");
			System.exit(9);				
		}
		decodeFile(argv[0], argv[1]);
	} // main()

	/**
	 * Directly decode file to file.
	 * @param inFileName
	 * @param outFileName
	 * @throws IOException
	 */
	private static void decodeFile(String inFileName, String outFileName) throws IOException 
	{
		BufferedReader inFile = null;
		BufferedOutputStream outFile = null;
		try 
		{
			inFile = new BufferedReader(new FileReader(inFileName));
			outFile = new BufferedOutputStream(new FileOutputStream(outFileName), 10240);
			decodeStream(inFile, outFile);
			outFile.flush();
		} 
		finally 
		{
			// The input is closed first, then the output.
			if (inFile != null )
				inFile.close();
			if (outFile != null)
				outFile.close();
		}
	} // decodeFile()

	/**
	 * Decode base64 stream (file) to output stream
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private static void decodeStream(BufferedReader in, OutputStream out) throws IOException 
	{
		String line = null;
		// Each line is decoded on its own, so every line must hold whole base64 groups, as the
		// encoder's 72-character lines do.
		while ((line = in.readLine()) != null)
			out.write(Base64Coder.decode(line));
	} // decodeStream()
} // Base64FileDecoder
