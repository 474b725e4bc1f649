/*
 * Saves Java-serialized objects to files and reads them back, with optional gzip compression and
 * an optional small RIFF-style header in front. WriteToFile serializes, compresses, writes to a
 * "[tmp]" sibling, rotates up to three numbered backups, then renames the temp file into place.
 * ReadFromFile reverses this through ReadFromStream, which skips the header and ungzips. The file
 * does not record whether it is compressed or has a header, so the reader must pass the same flags
 * the writer used.
 */
package org.melrolin.android.base;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/***
 * generic helper functions for dealing with riff headers, gzip files, copying files
 */
public class FileIO {
	private static Logger logger = Logger.getLogger("base");

	/**
	 * Consumes exactly the bytes WriteRiffHeader wrote: four id bytes, a four-byte little-endian
	 * total, then a header-size byte and its filler. It returns the total minus the header size,
	 * which is the payload length. Example: headersize 16 with a 1000-byte payload is stored as
	 * total 1016, 24 bytes are consumed, and 1000 is returned.
	 */
	public static int ReadRiffHeader(InputStream instream) throws IOException {
		// read the riff header
		byte[] id = new byte[4];		
		instream.read(id);
		assert(id[0] == 0x41);
		assert(id[1] == 0x49);
		assert(id[2] == 0x46);
		assert(id[3] == 0x46);
		int file_size = 0;
		for (int i=0; i<4; i++) {
			file_size |= ( instream.read() & 0xff ) << (i*8);
		}
		// read the size and discard
		int sub_size = instream.read();
		// The size byte itself counts as one header byte, so only sub_size minus one filler bytes
		// remain to skip.
		for (int i=1; i<sub_size; i++) {
			instream.read();
		}
		file_size -= sub_size;
		return file_size;
	}
	/**
	 * Emits 8 + headersize bytes. The header size is stored in a single byte, so ReadRiffHeader
	 * recovers it only for values 1 to 255.
	 */
	public static void WriteRiffHeader(int headersize, int size, OutputStream outstream) throws IOException {
		int filesize = headersize + size;
		assert(headersize>0);
		byte[] bytes = new byte[8 + headersize];
		bytes[0] = 0x41;
		bytes[1] = 0x49;
		bytes[2] = 0x46;
		bytes[3] = 0x46;
		bytes[4] = (byte) (filesize & 0xff);
		bytes[5] = (byte) ((filesize>>8) & 0xff);
		bytes[6] = (byte) ((filesize>>16) & 0xff);
		bytes[7] = (byte) ((filesize>>24) & 0xff);
		bytes[8] = (byte) headersize;
		// The reader skips these filler bytes without checking them, and positions from headersize
		// up to the end of the array stay zero.
		for (int i=9; i<headersize; i++) {
			bytes[i] = (byte) ((i*filesize)>>6);
		}
		outstream.write(bytes);
	}
	public static byte[] GzipBytes(byte[] in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStream outstream = new GZIPOutputStream(baos);
		outstream.write(in);
		// Closing the gzip stream writes its trailer, so baos must be read only after close.
		outstream.close();
		return baos.toByteArray();
	}
	public static byte[] UngzipBytes(InputStream bais) throws IOException {
		GZIPInputStream instream = new GZIPInputStream(bais);
	    // The buffer starts at 2,560,000 bytes and doubles whenever fewer than 10000 bytes are left.
	    // Each read asks for up to 10000 bytes at the current position.
	    byte []out = new byte[2560000];
	    int position = 0;
	    while(true) {
	    	if (out.length - position < 10000) { out = Arrays.copyOf(out, out.length * 2); }
	    	int read = instream.read(out, position, 10000);
	    	// A return of -1 ends the loop, and position counts only the bytes actually delivered.
	    	if(read > 0) { position += read; }
	    	if(read < 0) { break; }
	    }
	    instream.close();
	    // Only the filled prefix is copied, so the result length equals the uncompressed size
	    // rather than the buffer capacity.
	    byte[] result = new byte[position];
	    for (int i=0; i<position; i++) {
	    	result[i] = out[i];
	    }
	    return result;
	}
	public static byte[] UngzipBytes(byte[] in) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(in);
		return UngzipBytes(bais);
	}
	
	public static boolean FileExists(String filename) {
		File file = new File(filename);
		return file.exists();
	}
	public static void FileCopy(String filename_old, String filename_new) throws IOException {
		File infile  = new File(filename_old);
		// Data goes to a "[tmp]" sibling first and is renamed only after both streams close, so
		// the target name is given to the copy only once it is fully written.
		File outfile = new File(filename_new + "[tmp]");
		FileInputStream instream = new FileInputStream(infile);
		FileOutputStream outstream = new FileOutputStream(outfile);
		byte[] buf = new byte[4096];
		// make the tmp file
		while(true) {
			int count = instream.read(buf);
			if(count==-1) { break; }
			outstream.write(buf, 0, count);
		}
		instream.close();
		outstream.close();
		// rename the tmp file
		outfile.renameTo(new File(filename_new));
	}
	
	/***
	 * backups move each file back by a number 00's ...
	 */
	public static void Backup(String fname) {
		logger.info("creating backups for  " + fname);
		try {
			File file = new File(fname);
			File file_old1 = new File(fname + "[001]");
			File file_old2 = new File(fname + "[002]");
			File file_old3 = new File(fname + "[003]");
			// Renames run oldest first so each slot is vacated before the next file moves in, e.g.
			// [002] becomes [003] before [001] becomes [002].
			file_old2.renameTo(file_old3);
			file_old1.renameTo(file_old2);
			file.renameTo(file_old1);
		} catch (Exception e)	{
			logger.severe("Failure " + e);
		}
	}

	/**
	 * The method is synchronized on the FileIO class, so every call, from any thread and for any
	 * filename, waits for the previous call to finish.
	 */
	public static synchronized void WriteToFile(String filename, Serializable obj, boolean compress, int headersize, boolean backups) throws IOException
	{
		logger.info("writing obj unit to file " + filename);
		File outfile = new File(filename + "[tmp]");

		long start = System.currentTimeMillis();
		// serialize to bytes
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.close();
		byte[] raw_data = baos.toByteArray();
		logger.info("serialization complete " + raw_data.length + " bytes, " + (System.currentTimeMillis()-start) + "ms");
		if(compress) {
			raw_data = GzipBytes(raw_data);
			logger.info("compressing complete " + raw_data.length + " bytes, " + (System.currentTimeMillis()-start) + "ms");
		}
		outfile.createNewFile();
		OutputStream outstream = new FileOutputStream(outfile);
		if (headersize > 0) {
			WriteRiffHeader(headersize, raw_data.length, outstream);
		}
		outstream.write(raw_data);
		outstream.close();
		// With backups on, the current file moves to [001] before the rename below, so for that
		// span the target name is absent and ReadFromFile would return null.
		if(backups) {
			Backup(filename);
		}
		logger.info("renaming");
		outfile.renameTo(new File(filename));
		logger.info("writing complete " + new File(filename).length() + " bytes, " + (System.currentTimeMillis()-start) + "ms");
	}
	
	/**
	 * Each call starts its own thread and returns at once, and failures are only logged. Calls for
	 * the same filename share one [tmp] path, so WriteToFile runs one write at a time, in no fixed
	 * order.
	 */
	public static void WriteToFileInBackground(String filename, Serializable t, boolean compress, int headersize, boolean backups)
	{
		RunnableWriter runobj = new RunnableWriter(filename, t, compress, headersize, backups);
		Thread thread = new Thread(runobj);
		thread.start();
	}
	/**
	 * Holds the write arguments so that WriteToFile can run on its own thread. run logs any
	 * exception instead of rethrowing it, because the starting thread has already returned.
	 */
	private static class RunnableWriter implements Runnable {
		private boolean			mOverwrite;
		private String			mFilename;
		private Serializable	mObj;
		private boolean			mCompress;
		private int				mHeaderSize;
		private boolean			mBackups;

		public RunnableWriter(String s, Serializable t, boolean b, int h, boolean backups) {
			mFilename = s;
			mObj = t;
			mCompress = b;
			mHeaderSize = h;
			mBackups = backups;
		}
		public void run() {
			try {
				WriteToFile(mFilename, mObj, mCompress, mHeaderSize, mBackups);
			} catch (Exception e)	{
				logger.severe("Failure " + e);
			}
		}
	}
	public static byte[] ReadFromStream(InputStream instream, boolean compressed, Boolean has_header) throws IOException {
		int size=0;
		// has_header is unboxed here, so passing null throws NullPointerException.
		if( has_header ) {
			size = ReadRiffHeader(instream);
			logger.info("payload size " + size);
		}
		// get raw data
		byte[] raw_data = new byte[instream.available()];
		logger.info("raw/compressed size " + raw_data.length);
		instream.read(raw_data);
		
		if(compressed) {
			raw_data = UngzipBytes(raw_data);
		}
		logger.info("uncompressed size " + raw_data.length);
		return raw_data;
	}
	public static void DumpFile(String filename) {
		logger.info("dump file " + filename);
		File infile = new File(filename);
		if (!infile.exists()) {
			logger.info("file does not exists");
			return;
		}
		try {
			BufferedReader br = new BufferedReader(new FileReader(infile));
			while(true) {
				String line;
				line = br.readLine();
				if(line==null) break;
				logger.info("line: " + line);
			}
			br.close();
		} catch (Exception e)	{
			logger.severe("Failure " + e);
		}
	}
	/**
	 * Returns null when the file does not exist. The compressed and has_header flags must match
	 * those used when writing, or ungzipping or deserialization fails.
	 */
	public static Object ReadFromFile(String filename, boolean compressed, Boolean has_header) throws IOException, ClassNotFoundException
	{
		// open input file
		logger.info("read obj from file " + filename);
		File infile = new File(filename);		
		if( !infile.exists() ) {
			logger.info("file does not exists");
			return null;
		}
		long start = System.currentTimeMillis();
		byte[] raw_data;
		// try-with-resources closes the file before deserialization, which then works only from
		// the byte copy.
		try (InputStream instream = new FileInputStream(infile)) {
			raw_data = ReadFromStream(instream, compressed, has_header);
		}
		// read object
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(raw_data));
		Object obj = ois.readObject();
		ois.close();
		logger.info("reading complete " + infile.length() + " bytes, " + (System.currentTimeMillis()-start) + "ms");
		return obj;
	}
}
