/*
 * Turns Serializable objects into letter-only strings and back by running Java serialization and
 * writing every byte as two letters. serialize and deserialize map null to an empty string and
 * back to null, so empty values round-trip, and both wrap any failure through IoExceptionFactory
 * with a prefixed message.
 */
package app.data.request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * <p>Converts Serializable objects to strings and back.
 * Each byte of the serialized form is written as two
 * letters, one per nibble, starting at 'a'.
 */
public abstract class SerialCodec
{
	// Writes each byte as two letters in the range 'a'..'p'
	public static final String encodeBytes(final byte[] bytes)
    {
        final StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i)
        {
            // The mask after the shift strips sign extension, so a negative byte such as 0xFF (-1)
            // gives 15 for its high nibble, written as 'p', and 0x3C becomes "dm".
            result.append((char) (((bytes[i] >> 4) & 0xf) + 97));
            result.append((char) ((bytes[i] & 0xf) + 97));
        }
        return (result.toString());
    }
    
    
	public static final byte[] decodeBytes(final String bytes)
    {
        byte[] result = new byte[bytes.length() / 2];
        for (int i = 0; i < bytes.length(); i += 2)
        {
            // Reverses encodeBytes: "dm" gives 3<<4 = 48 plus 12 = 60 (0x3C), and "pp" gives 240,
            // cast to -16, plus 15 = -1. Input must have even length, since an odd final character
            // indexes past the result array.
            result[i / 2] = (byte) ((bytes.charAt(i) - 97) << 4);
            result[i / 2] += (bytes.charAt(i + 1) - 97);
        }
        return result;
    }
	

	// Serialises an object into an encoded string
	public static String serialize(final Serializable toSerialise) throws IOException
    {

		// Ensure we always handle null values gracefully
		if (toSerialise == null) return "";
		
        try
        {
           final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
       	   final ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
           objectOutputStream.writeObject(toSerialise);
           // Closing flushes the object stream's buffer into the byte stream; reading toByteArray
           // before this could miss the tail of the data.
           objectOutputStream.close();
           
           return encodeBytes(byteArrayOutputStream.toByteArray());
        }
        catch (Exception exFile)
        {
        	throw IoExceptionFactory.wrapException("Serialization error: " + exFile.getMessage(), exFile);
        }
    }
	
	// Deserialize from an encoded string back into an object
	public static Object deserialize(String buffer) throws IOException
    {
		if (buffer == null)
		{
			return null;
		}
		
		if (buffer.length() == 0)
		{
			return null;
		}

        try
        {
 		   byte[] contentBytes = decodeBytes(buffer);
	       final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(contentBytes);
		   final ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
           return objectInputStream.readObject();
           
        }
        catch (final Exception cnfe)
        {
        	throw IoExceptionFactory.wrapException("Deserialization error: " + cnfe.getMessage(), cnfe);
        }
    }
	


}
