package com.teltavel.sdk.filer;

import com.teltavel.sdk.common.Utils;

/**
 * encapsulates the data in our file objects
 */
public class FileHeader
{
	/////// constants ///////
	public static final int LENGTH = 165;			//file header length
	/**
	 * The serialized header is fixed-width: closed flag 20, version 20, salt 20, iteration count
	 * 20, file type 25, format name 30, line length 20, record delimiter 5 and field delimiter 5,
	 * for a total of 165 = LENGTH. The salt sits at offsets 40 to 59.
	 */
	public static final int SALT_LENGTH = 20;		//salt length
	
	/////// fields ///////
	private int				iterationCount;			//iteration count used by jca pbe encryption
	private byte[] 			salt;					//salt used by jca pbe encryption
	private String			version;				//our batch file format version
	private String 			fileType;				//ISO, XHS, NOC, etc
	private String 			formatName;				//sample format name used by .properties
	private boolean 		batchClosed;			//is batch closed on batch file
	private int 			lineLength;				//length of a string line WITHOUT the recordTerminator
	private String			fieldDelimiter;			//delimieter character if a formatted batch file
	private String			recordDelimiter;		//delimieter characters between records
	
	/**
	 * creates an empty file header
	 */
	public FileHeader()
	{
		this.iterationCount = 2;
		this.version = null;
		this.salt = null;
		this.fileType = null;
		this.formatName = null;
		this.batchClosed = false;
		this.lineLength = 0;
		this.fieldDelimiter = null;
		this.recordDelimiter = null;
		
		// A new header always holds a SALT_LENGTH salt, so toString can take 20 characters from
		// it.
		this.salt = new byte[SALT_LENGTH];
	}

	/**
	 * A null obj is not equal. Subclasses never compare equal, since the class must be exactly
	 * FileHeader.
	 */
	public boolean equals(Object obj)
	{
		if(obj == null || !obj.getClass().equals(FileHeader.class))
		{
			return false;
		}
		boolean isEqual = true;
		FileHeader fh = (FileHeader)obj;
		isEqual = isEqual && fh.isBatchClosed() == this.isBatchClosed();
		isEqual = isEqual && this.isEqual(fh.getVersion(), this.getVersion());
		isEqual = isEqual && this.isEqual(fh.getRecordDelimiter(), this.getRecordDelimiter());
		isEqual = isEqual && this.isEqual(fh.getFieldDelimiter(), this.getFieldDelimiter());
		// getFileType turns null into "", so a null file type and an empty one compare equal.
		isEqual = isEqual && this.isEqual(fh.getFileType(), this.getFileType());
		isEqual = isEqual && this.isEqual(fh.getFormatName(), this.getFormatName());
		isEqual = isEqual && fh.getIterationCount() == this.getIterationCount();
		isEqual = isEqual && fh.getLineLength() == this.getLineLength();
		isEqual = isEqual && java.util.Arrays.equals(fh.getSalt(), this.getSalt());
		return isEqual;
	}

	private boolean isEqual(Object left, Object right)
	{
		if(left == null && right == null)
		{
			return true;
		}
		if(left != null && right != null)
		{
			return left.equals(right);
		}
		return false;
	}

	public int getHashCode()
	{
		return 0;
	}

	/**
	 * used for jca pbe encryption
	 *
	 * @return an iteration count
	 */
	public int getIterationCount()
	{
		return iterationCount;
	}

	/**
	 * used for jca pbe encryption
	 *
	 * @param iterationCount
	 */
	public void setIterationCount(int iterationCount)
	{
		this.iterationCount = iterationCount;
	}

	/**
	 * returns a file salt
	 * used for jca pbe encryption
	 *
	 * @return
	 */
	public byte[] getSalt()
	{
		// This returns the internal array itself, so a caller who changes it changes this header.
		if(salt==null)
		{
			return null;
		}
		else
		{
			return salt;
		}
	}

	/**
	 * sets the file salt
	 * used for jca pbe encryption
	 *
	 * @param salt
	 */
	public void setSalt(byte[] salt)
	{
		// The argument is copied, so later changes by the caller do not affect the header. A null
		// salt throws NullPointerException.
		this.salt=new byte[salt.length];
		System.arraycopy(salt, 0, this.salt, 0, salt.length);

	}

	/**
	 * gets the file type (Iso, XHS, NOC, etc)
	 *
	 * @return the type of file
	 */
	public String getFileType()
	{
		if(fileType==null)
		{
			return "";
		}
		else
		{
			return fileType;
		}
	}

	/**
	 * sets the file type (Iso, XHS, NOC, etc)
	 *
	 * @param fileType
	 */
	public void setFileType(String fileType)
	{
		this.fileType=fileType;
	}

	/**
	 * gets the format name if the file is formatted
	 *
	 * @return
	 */
	public String getFormatName()
	{
		return formatName;
	}

	/**
	 * sets the file format name
	 *
	 * @param formatName
	 */
	public void setFormatName(String formatName)
	{
		this.formatName = formatName;
	}

	/**
	 * gets the version of the file format
	 * relates to runtime file format changes
	 *
	 * @return a version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * sets the version of the file format
	 * relates to runtime file format changes
	 *
	 * @param version
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * is the file closed and finalized
	 *
	 * @return the file batch status
	 */
	public boolean isBatchClosed()
	{
		return batchClosed;
	}

	/**
	 * sets the file batches status
	 *
	 * @param batchClosed
	 */
	public void setBatchClosed(boolean batchClosed)
	{
		this.batchClosed = batchClosed;
	}

	/**
	 * gets the lines length of the file
	 * used to allow the user to move thru a file independent of the delimieters
	 *
	 * @return the length oof a line
	 */
	public int getLineLength()
	{
		return lineLength;
	}

	/**
	 * sets the lines length of the file
	 * used to allow the user to move thru a file independent of the delimieters
	 *
	 * @param lineLength
	 */
	public void setLineLength(int lineLength)
	{
		this.lineLength = lineLength;
	}

	/**
	 * gets the delimieter used between fields if a formatted file
	 *
	 * @return the delimeter
	 */
	public String getFieldDelimiter()
	{
		return fieldDelimiter;
	}

	/**
	 * sets the delimeter used between fields fields if a formatted file
	 *
	 * @param fieldDelimiter the delimieter
	 */
	public void setFieldDelimiter(String fieldDelimiter)
	{
		this.fieldDelimiter=fieldDelimiter;
	}

	/**
	 * gets the row delimiter for this file
	 *  might be CRLF CRCRLFF LF or null
	 *
	 * @return the delimeter
	 */
	public String getRecordDelimiter()
	{
		return recordDelimiter;
	}

	/**
	 * sets the row delimiter for this file
	 *  might be CRLF CRCRLFF LF or null
	 *
	 * @param recordDelimiter the delimiter
	 */
	public void setRecordDelimiter(String recordDelimiter)
	{
		this.recordDelimiter=recordDelimiter;
	}

	/**
	 * gets the file header as a string
	 *
	 * @return the header string
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		// Field order and widths must match the byte-array constructor. Changing either breaks
		// reading headers that were already written.
		buff.append(Utils.padRight(batchClosed?(long)1:(long)0, ' ', 20));
		buff.append(Utils.padRight(version, ' ', 20));
		// The salt is decoded as text and cut to 20 characters. A salt that decodes to fewer than
		// 20 characters makes substring throw.
		buff.append(new String(salt).substring(0, 20));
		buff.append(Utils.padRight(iterationCount, ' ', 20));
		buff.append(Utils.padRight(fileType, ' ', 25));
		buff.append(Utils.padRight(formatName, ' ', 30));
		buff.append(Utils.padRight(lineLength, ' ', 20));
		buff.append(Utils.padRight(recordDelimiter, ' ', 5));
		buff.append(Utils.padRight(fieldDelimiter, ' ', 5));
		
		return buff.toString();	
	}

	/**
	 * This is the first 40 characters of toString: the closed flag and the version.
	 */
	public String getPrefix()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(Utils.padRight(batchClosed?(long)1:(long)0, ' ', 20));
		buff.append(Utils.padRight(version, ' ', 20));
		
		return buff.toString();	
	}

	/**
	 * This is the part of toString that follows the salt, starting at offset 60. Prefix, 20 salt
	 * bytes and suffix together give the full 165-character header.
	 */
	public String getSuffix()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(Utils.padRight(iterationCount, ' ', 20));
		buff.append(Utils.padRight(fileType, ' ', 25));
		buff.append(Utils.padRight(formatName, ' ', 30));
		buff.append(Utils.padRight(lineLength, ' ', 20));
		buff.append(Utils.padRight(recordDelimiter, ' ', 5));
		buff.append(Utils.padRight(fieldDelimiter, ' ', 5));
		
		return buff.toString();	
	}

	/**
	 * creates a file header from a byte array
	 *
	 * @param header
	 */
	public FileHeader(byte[] header)
	{
		// header must hold at least 165 characters. Text fields are cut from the decoded string,
		// but the salt is copied from raw bytes 40 to 59. The two sets of offsets agree only when
		// decoding maps one byte to one character.
		String str = new String(header);
		
		//1 - batch is closed
		String ret = str.substring(0, 20).trim();		
		// Only the exact value "1" marks the batch as closed. Any other content means open.
		batchClosed = ret.equals("1");

		//version
		version = str.substring(20, 40).trim();

		//salt
		salt = new byte[SALT_LENGTH];
		for(int i = SALT_LENGTH*2; i < SALT_LENGTH*3; i++)
		{
			salt[i-SALT_LENGTH*2] = header[i];
		}
		
		//use newly extraced String SALT_LENGTH offset for easier String math
		str = str.substring(SALT_LENGTH*3);

		//iteration count
		ret = str.substring(0, 20).trim();
		// A blank or non-numeric field throws NumberFormatException. The same applies to line
		// length below.
		iterationCount = Integer.parseInt(ret);

		//file type
		fileType = str.substring(20, 45).trim();

		//format name
		formatName = str.substring(45, 75).trim();
		
		//line length
		ret = str.substring(75, 95).trim();
		lineLength = Integer.parseInt(ret);

		//record delimiter
		recordDelimiter = str.substring(95, 100);
		// trimSpaces is used instead of trim so that delimiter characters such as CR and LF
		// survive. trim would strip them as whitespace.
		recordDelimiter = trimSpaces(recordDelimiter);

		//field delimiter
		fieldDelimiter = str.substring(100, 105);
		fieldDelimiter = trimSpaces(fieldDelimiter);

	}
	
	/**
	 * This strips only leading and trailing ' ' characters. A value made only of spaces becomes
	 * "".
	 */
	private String trimSpaces(String value)
	{
		while(value.startsWith(" "))
		{
			value = value.substring(1);
		}
		
		while(value.endsWith(" "))
		{
			value = value.substring(0, value.length()-1);
		}
		return value;
	}

	/**
	 * gets the file header as a byte array
	 *
	 * @return a byte array
	 */
	public byte[] toByteArray()
	{
		// This encodes with the platform default charset, which the byte-array constructor must
		// also use when decoding.
		return toString().getBytes();
	}
	
}
