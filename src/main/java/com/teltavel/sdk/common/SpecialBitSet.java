package com.teltavel.sdk.common;

import java.util.BitSet;

/**
 * <p>
 * A SpecialBitSet is a BitSet with some special features 
 * and some altered method names and some added functionality
 * which includes but is note limited to:<br/>
 * -setting numBits in the declaration of the bitSet or new()<br/>
 * -getting the length of java.util.BitSet<br/>
 * -getting the equivalent output of java.util.BitSet.toString()<br/>
 * -the ability to convert and return a bitmap in ISO8583 Hex<br/>
 * -the ability to convert and return a bitmap in byte[] Binary<br/>
 * -the ability to reverse the significance of bits in a bitset<br/>
 * -Other Methods that take into account the numbits in the ISO8583 Spec
 * </p>
 * 
 *
 *
 */
public class SpecialBitSet
	extends java.util.BitSet
{
	private static final long serialVersionUID = 5433166028664370096L;

	/**
	 * <p>
	 * Default SpecialBitSet Constructor
	 * </p>
	 */
	public SpecialBitSet()
	{
		super();
		setNumBits();
	}

	/**
	 * <p>
	 * Constructor that accepts the number of bits
	 * in the bitmap to specify exactly how many bits
	 * will be reversed from the bitmap and/or new 
	 * entries from setting bit(s) that are greater
	 * than the number of bits in a bitmap.
	 * </p>
	 * @param nbits
	 * the number of bits in the bitmap
	 */
	public SpecialBitSet(int nbits)
	{
		// numBits records the size() that BitSet actually allocated, which can be larger than
		// nbits. With the usual 64-bit word storage, 12 requested gives 64. Every conversion below
		// checks against this number.
		super(nbits);
		setNumBits();
	}

	/**
	 * <p>
	 * Constructor accepting the predetermined bitmap for
	 * this, that has not been reversed [yet].
	 * </p>
	 * @param beforeReverse 
	 * the bitmap before it is reversed
	 */
	public SpecialBitSet(BitSet beforeReverse)
	{
		// numBits is the size() reached after copying the source bits, not the source's declared
		// length.
		super();
		super.or(beforeReverse);
		setNumBits();
	}

	/**
	 * <p>
	 * Constructor accepting the predetermined bitmap for
	 * this, that has not been reversed [yet].
	 * </p>
	 * @param beforeReverse 
	 * the bitmap before it is reversed
	 */
	public SpecialBitSet(SpecialBitSet beforeReverse)
	{
		super();
		super.or(beforeReverse);
		setNumBits();
	}
	
	/**
	 * <p>
	 * Constructor accepting a bitmap in ISO HEX format; the
	 * number of bits is four times the number of hex digits.
	 * </p>
	 * @param isoHex 
	 * The ISO HEX Bitmap to convert to  BitSet
	 */
	public SpecialBitSet(String isoHex)
		throws Exception
	{
		// Four bits are requested per hex digit, so "0F" requests 8 bits. numBits must be recorded
		// before the parse, because isoHexToBitSet checks it.
		super(isoHex.length() * 4);
		setNumBits();
		isoHexToBitSet(isoHex);
	}

	/**
	 * <p>
	 * Constructor accepting a bitmap in ISO binary format; the
	 * number of bits is eight times the number of bytes.
	 * </p>
	 * @param isoBitMap 
	 * The ISO Binary Bitmap to convert to a BitSet
	 */
	public SpecialBitSet(byte[] isoBitMap)
		throws Exception
	{
		super(isoBitMap.length * 8);
		setNumBits();
		isoBitMapToBitSet(isoBitMap);
	}

	/**
	 * <p>
	 * Constructor accepting a bitmap in ISO binary format
	 * taken from a subset of a byte[].
	 * </p>
	 * @param isoBitMap 
	 * The Byte Array containing the ISO Bitmap
	 * @param startIndex
	 * The position in the byte array to start reading the bitmap from
	 * @param length 
	 * The number of bytes to read for the bitmap
	 */
	public SpecialBitSet(byte[] isoBitMap, int startIndex, int length)
		throws Exception
	{
		// This copies bytes startIndex..startIndex+length-1 and throws
		// ArrayIndexOutOfBoundsException if the array is shorter than that.
		super(length * 8);
		byte[] bitMap = new byte[length];
		
		for(int i = 0;i < length;i++)
		{
			bitMap[i] = isoBitMap[i + startIndex];
		}
		
		setNumBits();
		isoBitMapToBitSet(bitMap);
	}

	/**
	 * <p>
	 * Allows a bit indexed starting from 1 to be cleared.  
	 * USING THIS METHOD WILL GET THE SAME RESULT AS
	 * java.util.BitSet.clear(bitIndex - 1).
	 * </p>
	 * @param bitIndex
	 *        The index of the bit to be cleared.
	 */
	public void sclear(int bitIndex)
	{
		// Positions are 1-based, so sclear(0) passes -1 and BitSet throws
		// IndexOutOfBoundsException.
		super.clear(bitIndex - 1);
	}
	
	/**
	 * <p>
	 * Allows a range of bits indexed starting from 1 to be cleared 
	 * to a value of false(0).  USING THIS METHOD WILL
	 * GET THE SAME RESULT AS 
	 * java.util.BitSet.clear(fromIndex - 1, toIndex - 1).
	 * </p>
	 * @param fromIndex
	 *        index of the first bit to be cleared.
	 * @param toIndex
	 *        the index after the last bit to be cleared.
	 */
	public void sclear(int fromIndex, int toIndex)
	{
		// Both ends are shifted. sclear(1, 9) clears positions 1 to 8, which are BitSet bits 0 to
		// 7.
		super.clear(fromIndex - 1, toIndex - 1);
	}
	
	/**
	 * <p>
	 * Allows a bit indexed starting from 1 to be flipped.  USING 
	 * THIS METHOD WILL GET THE SAME RESULT AS java.util.BitSet.flip
	 * (bitIndex - 1).
	 * </p>
	 * @param bitIndex
	 *        the index of the bit to be flipped.
	 */
	public void sflip(int bitIndex)
	{
		super.flip(bitIndex - 1);
	}

	/**
	 * <p>
	 * Allows a range of bits indexed starting from 1 to be flipped.
	 * USING THIS METHOD WILL GET THE SAME RESULT AS 
	 * java.util.BitSet.flip(fromIndex - 1, toIndex - 1).
	 * </p>
	 * @param fromIndex
	 *        index of the first bit to be flipped.
	 * @param toIndex
	 *        the index after the last bit to be flipped.
	 */
	public void sflip(int fromIndex, int toIndex)
	{
		super.flip(fromIndex - 1, toIndex - 1);
	}

	/**
	 * <p>
	 * Returns the value of the bit with the specified index starting at 1. 
	 * This is the equivalent of java.util.BitSet.get(bitIndex - 1).
	 * The value is true if the bit is set and false otherwise.
	 * </p> 
	 * @param bitIndex
	 *        the bit index.
     * @return the value of the bit with the specified index.
	 * @throws IndexOutOfBoundsException
	 *         - if the specified index is less than 1.
	 */
	public boolean sget(int bitIndex)
	{
		return super.get(bitIndex - 1);
	}

	/**
	 * <p>
	 * Returns a new BitSet composed of bits from this BitSet from fromIndex 
	 * (inclusive) to toIndex (exclusive).  This is the equivalent of 
	 * java.util.BitSet.get(int fromIndex, int toIndex) except that the
	 * starting bit index starts at 1 using this method.
	 * </p>
	 * @param fromIndex
	 *        index of the first bit to included.
	 * @param toIndex
	 *        index after the last bit to included.
	 * @return a new BitSet from a range of this BitSet.
	 * @exception IndexOutOfBoundsException
	 *            - if fromIndex is less than 1, or toIndex is less than 1, or 
	 *            fromIndex is larger than toIndex.
	 */
	public BitSet sget(int fromIndex, int toIndex)
	{
		return super.get(fromIndex - 1, toIndex - 1);
	}

	/**
	 * <p>
	 * Sets the bit specified by the index starting at 1.  This is the same as 
	 * java.util.BitSet.set(bitIndex - 1)
	 * </p>
	 * @param bitIndex
	 *        a bit index.
	 * @exception IndexOutOfBoundsException
	 *            - if the specified index is less than 1.
	 */
	public void sset(int bitIndex)
	{
		super.set(bitIndex - 1);
	}

	/**
	 * <p>
	 * Sets the bit specified by the index to the specified value. This is the 
	 * same as java.util.BitSet.set(int bitIndex, boolean value) except that
	 * the starting bit index starts at 1 using this method.
	 * </p>
	 * @param bitIndex
	 *        a bit index.
	 * @param value
	 *        a boolean value to set.
	 * @exception IndexOutOfBoundsException
	 *            - if the specified index is less than 1.
	 */
	public void sset(int bitIndex, boolean value)
	{
		super.set(bitIndex - 1, value);
	}

	/**
	 * <p>
	 * Sets the bits from the specified fromIndex (inclusive) to the specified 
	 * toIndex (exclusive) to true. This is the same as 
	 * java.util.BitSet.set(int fromIndex, int toIndex) except that the
	 * starting bit index starts at 1 using this method.
	 * </p>
	 * @param fromIndex
	 *        index of the first bit to be set.
	 * @param toIndex
	 *        index after the last bit to be set.
	 * @throws IndexOutOfBoundsException
	 *            - if fromIndex is less than 1, or toIndex is less than 1, or 
	 *            fromIndex is larger than toIndex.
	 */
	public void sset(int fromIndex, int toIndex)
	{
		super.set(fromIndex - 1, toIndex - 1);
	}

	/**
	 * <p>
	 * Sets the bits from the specified fromIndex (inclusive) to the specified 
	 * toIndex (exclusive) to the specified value. This is the same as 
	 * java.util.BitSet.set(int fromIndex, int toIndex, boolean value) except
	 * that the starting bit index starts at 1 using this method.
	 * </p>
	 * @param fromIndex
	 *        index of the first bit to be set.
	 * @param toIndex
	 *        index after the last bit to be set.
	 * @param value
	 *        value to set the selected bits to.
	 * @throws IndexOutOfBoundsException
	 *            - if fromIndex is less than 1, or toIndex is less than 1, or 
	 *            fromIndex is larger than toIndex.
	 */
	public void sset(int fromIndex, int toIndex, boolean value)
	{
		super.set(fromIndex - 1, toIndex - 1, value);
	}

	/**
	 * <p>
	 * Returns the index of the nearest false bit from the specified index. 
	 * This method is a direct map to java.util.BitSet.nextClearBit(int fromIndex)
	 * </p>
	 * @param fromIndex
	 *        index to start checking from (inclusive).
	 * @return the index of the nearest false bit.
	 * @throws IndexOutOfBoundsException
	 *             if the specified index is negative.
	 */
	public int snextClearBit(int fromIndex)
	{
		// The index is not shifted here, so the result is 0-based, unlike the other s-methods.
		return super.nextClearBit(fromIndex);
	}


	/**
	 * <p>
	 * Returns the index of the nearest true bit from the specified index. 
	 * This method is a direct map to java.util.BitSet.nextSetBit(int fromIndex)
	 * </p>
	 * @param fromIndex
	 *        index to start checking from (inclusive).
	 * @return the index of the nearest true bit.
	 * @throws IndexOutOfBoundsException
	 *             if the specified index is negative.
	 */
	public int snextSetBit(int fromIndex)
	{
		// As with snextClearBit, the result is 0-based, and it is -1 when no set bit follows.
		return super.nextSetBit(fromIndex);
	}
	
	//---------------------------------------------------------
	// High level methods that take into account the declared
	// number of bits of this bitmap.
	//---------------------------------------------------------
	
	/**
	 * <p>
	 * This method reverses the current bitmap and returns it as a new BitSet
	 * </p>
	 * @throws Exception
	 *         if the BitSet is not as long as it was declared to be
	 * @return
	 * a reverse-endian new BitSet form of the current BitSet
	 */
	public BitSet getReverseEndian()
		throws Exception
	{
		// Setting any bit at or beyond the allocated size grows size(), after which this and the
		// other conversions throw.
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}
		
		int i = 0;
		// The mirror spans the whole allocated size, not the bits originally asked for. With size
		// 64, bit 0 goes to 63.
		int j = this.size() - 1;

		BitSet dest = new BitSet(this.size());
		
		while(i < this.size())
		{
			dest.set(j, this.get(i));
			i++;
			j--;
		}
		
		return dest;
	}
	
	/**
	 * <p>
	 * Returns the string representation of the bit set, indexed from 1.
	 * </p>
	 * @throws Exception
	 *         if the BitSet is not as long as it was declared to be
	 * @return the string representation of the bit set. For every index for 
	 * which this BitSet contains a bit in the set state, the decimal 
	 * representation of that index (starting at 1) is included in the result.
	 * Such indices are listed in order from lowest to highest, separated by 
	 * ",&nbsp;" (a comma and a space) and surrounded by braces, resulting 
	 * in the usual mathematical notation for a set of integers.
	 */
	public String stoString()
		throws Exception
	{
		StringBuffer retval  = new StringBuffer();
		boolean      first = true;
		
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}
		
		retval.append('{');
		
		// length() is the highest set bit plus one, and positions are printed 1-based. Bits 0 and
		// 2 set print as "{1, 3}".
		for(int i = 1; i <= this.length(); ++i)
		{
			if(this.sget(i) == true)
			{
				if(!first) 
				{
					retval.append(',');
					retval.append(' ');
				}
				else 
				{
					first = false;
				}
				
				retval.append(i);
			}
		}
		
		retval.append('}');
		
		return retval.toString();
	}
	
	/**
	 * <p>
	 * This method converts the BitSet to a ISO Bitmap (Hex but stored in a
	 * String.  This is used only in ISO Systems)
	 * </p>
	 * @return
	 * The ISO Hex representation of this bitset, one hex digit per
	 * four bits.
	 * @throws Exception
	 *         if the size of BitSet is not what it was declared to be - 
	 *         - the true Number of Bits in an ISO Bitmap.
	 */
	public String bitSetToIsoHex()
		throws Exception
	{
		StringBuffer retval = new StringBuffer();
		
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}
		
		// One hex digit is produced per four bits. isoHexToBitSet applies the same
		// Utils.reverseNibble step on the way in, so the two must stay in step.
		for(int i = 0;i < this.size();i += 4)
		{
			byte holder = makeNibble(i);
			byte reverse = Utils.reverseNibble(holder);
			retval.append(Utils.valueToHexChar(reverse));
		}
		
		return retval.toString();
	}
	
	/**
	 * <p>
	 * Converts BitSet to ISO Binary Bitmap.  Works only on ISO Systems.
	 * </p>
	 * @return
	 * The Byte Array
	 * @throws Exception
	 *         if the size of BitSet is not what it was declared to be - 
	 *         - the true Number of Bits in an ISO Bitmap.
	 */
	public byte[] bitSetToBytes()
		throws Exception
	{
		// The array holds size()/8 bytes. Example: 64 bits gives 8 bytes.
		byte[] retval     = new byte[(this.size() / 8)];

		
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}
		
		// The first bit of each group of eight becomes the high bit, mirroring isoBitMapToBitSet.
		// Bits 0 and 7 set give 0x81.
		for(int i = 0, j = 0;i < this.size();i += 8, j++)
		{
			byte holder = makeReverseByte(i);
			retval[j] = holder;
		}
		
		return retval;
	}
	
	/**
	 * <p>
	 * make a reversed byte from the eight bits in the bit set
	 * starting at index: the first bit is mapped to the most
	 * significant bit of the byte, the last one to the least
	 * significant bit.
	 * </p>
	 * @param index
	 *  The first index in the bit set
	 * @return
	 *  The byte made from the bit set
	 */
	private byte makeReverseByte(int index)
	{
		byte retval = 0x0; 
		
		// The bounds check stops a group that runs past size() from reading beyond the bitmap.
		if(index < this.size() && this.get(index++)) retval |= 0x80;
		if(index < this.size() && this.get(index++)) retval |= 0x40;
		if(index < this.size() && this.get(index++)) retval |= 0x20;
		if(index < this.size() && this.get(index++)) retval |= 0x10;
		if(index < this.size() && this.get(index++)) retval |= 0x08;
		if(index < this.size() && this.get(index++)) retval |= 0x04;
		if(index < this.size() && this.get(index++)) retval |= 0x02;
		if(index < this.size() && this.get(index++)) retval |= 0x01;
		
		return retval;
	}
	
	/**
	 * <p>
	 * make a nibble from the four bits in the bit set starting at
	 * index: the first bit is mapped to the least significant bit
	 * of the nibble, the fourth one to the most significant bit.
	 * </p>
	 * @param index
	 *  The first index in the bit set
	 * @return
	 *  The byte made from the bit set
	 */
	public byte makeNibble(int index)
	{
		// This is the opposite order to makeReverseByte: the first bit goes to 0x01.
		byte retval = 0x0; 
		
		if(index < this.size() && this.get(index++)) retval |= 0x01;
		if(index < this.size() && this.get(index++)) retval |= 0x02;
		if(index < this.size() && this.get(index++)) retval |= 0x04;
		if(index < this.size() && this.get(index++)) retval |= 0x08;
		
		return retval;
	}
	
	/**
	 * <p>
	 * Sets the current bitMap to what's being passed by referencing
	 * the string as a bitmap in ISO HEX format.
	 * </p>
	 * @param isoHex
	 * The ISO format Hex (as a string) which is the representation of the bitmap.
	 * @throws Exception
	 *         if the size of BitSet is not what it was declared to be - 
	 *         - the true Number of Bits in an ISO Bitmap.
	 */
	public void isoHexToBitSet(String isoHex)
		throws Exception
	{
		// Bits are only ever set, never cleared, so any bits already set stay ORed in.
		byte[] digits = isoHex.getBytes();
		
		
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}		
		
		// Digit i fills bits 4i to 4i+3.
		for(int i = 0;i < digits.length;i++)
		{
			byte holder = Utils.hexCharToValue(digits[i]);
			
			holder = Utils.reverseNibble(holder);
			
			if((holder & 0x01) == 0x01)
			{
				this.set(i * 4);
			}
			
			if((holder & 0x02) == 0x02)
			{
				this.set((i * 4) + 1);
			}
			
			if((holder & 0x04) == 0x04)
			{
				this.set((i * 4) + 2);
			}
			
			if((holder & 0x08) == 0x08)
			{
				this.set((i * 4) + 3);
			}
		}
	}

	/**
	 * <p>
	 * Sets the current bitMap to what's being passed by referencing
	 * the bytes as a bitmap in ISO BYTE ARRAY format.
	 * </p>
	 * @param isoBitMap
	 * The byte[] which is the ISO representation of the bitmap.
	 * @throws Exception
	 *         if the size of BitSet is not what it was declared to be - 
	 *         - the true Number of Bits in an ISO Bitmap.
	 */
	public void isoBitMapToBitSet(byte[] isoBitMap)
		throws Exception
	{
		// Like isoHexToBitSet, this only sets bits, so call it on a fresh instance to get exactly
		// the given bitmap.
		if(this.size() != this.getNumBits())
		{
			throw new Exception("SpecialBitSet should be " + this.getNumBits() + " bits but now shows a size of: " + this.size());
		}	
		
		for(int i = 0;i < isoBitMap.length;i++)
		{
			byte holder = isoBitMap[i];
			
			// Byte i fills bits 8i to 8i+7, with 0x80 going to 8i.
			if((holder & 0x01) == 0x01)
			{
				this.set((i * 8) + 7);
			}
			
			if((holder & 0x02) == 0x02)
			{
				this.set((i * 8) + 6);
			}
			
			if((holder & 0x04) == 0x04)
			{
				this.set((i * 8) + 5);
			}
			
			if((holder & 0x08) == 0x08)
			{
				this.set((i * 8) + 4);
			}

			if((holder & 0x10) == 0x10)
			{
				this.set((i * 8) + 3);
			}
			
			if((holder & 0x20) == 0x20)
			{
				this.set((i * 8) + 2);
			}
			
			if((holder & 0x40) == 0x40)
			{
				this.set((i * 8) + 1);
			}
			
			if((holder & 0x80) == 0x80)
			{
				this.set((i * 8));
			}
		}
	}	
	
	/**
	 * <P>numBits is the number of bits 
	 * that this bitmap is representing
	 * and not more.  It is set from the
	 * constructors via setNumBits.
	 * </p>
	 */
	private int numBits = 0;
	
	/**
	 * <p>
	 * Records the current size as the number of bits.
	 * </p>
	 */
	public void setNumBits()
	{
		// Calling this after the set has grown re-records the larger size as the expected one.
		numBits = this.size();
	}
	
	/**
	 * <p>
	 * Gets the number of bits recorded for this SpecialBitSet.
	 * </p>
	 * @return
	 * The numBits of this SpecialBitSet
	 */
	public int getNumBits()
	{
		return numBits;
	}
}
