package com.bralatro.mcc.api.tools;

/**
 * An object whose state can be converted to and from a byte array.
 */
public interface BralatroStorable {
	
	/**
	 * Returns a byte array (byte[]) representation of any information contained within this
	 * object. It's your job to make sure the return value in this method can be used and will make
	 * sense for {@link #fromByteArray(byte[]) fromByteArray(byte[] byteArray)}.
	 * 
	 * @return The object as a byte array.
	 * @see #fromByteArray(byte[])
	 */
	public byte[] toByteArray();
	
	/**
	 * Sets the state of the object, based upon the contents of the byte array passed in
	 * 
	 * @param byteArray The byte array which encapsulates the object information.
	 * @see #toByteArray()
	 */
	public void fromByteArray(byte[] byteArray);

}
