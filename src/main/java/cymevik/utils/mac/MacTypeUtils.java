package cymevik.utils.mac;

import java.io.UnsupportedEncodingException;

/**
* These methods retrieve Mac creator and type codes stored in files.  Creator and type
* codes are stored in BigEndian order.
**/
public class MacTypeUtils
{
    /**
    * Converts an int in BigEndian format to a String
    * @param longWord BigEndian 32-bit integer
    **/
    public static String toString(int longWord) throws UnsupportedEncodingException
    {
        byte[] chars = new byte[4];
        chars[0] = (byte)((longWord >> 24) & 0x000000FF); // 24-31
        chars[1] = (byte)((longWord >> 16) & 0x000000FF); // 16-23
        chars[2] = (byte)((longWord >> 8) & 0x000000FF); // 8-15
        chars[3] = (byte)(longWord & 0x000000FF); // 0-7
        return new String(chars, "MacRoman");
    }

    /**
    * Converts four bytes of an array to a String, or "????" if they are all zero
    * @param arr Byte array containing string
    * @param offset Offset in array where string starts
    **/
    public static String toString(byte[] arr,int offset) throws UnsupportedEncodingException
    {
        byte[] chars = new byte[4];
        System.arraycopy(arr,offset,chars,0,4);
        // All four bytes zero returns "????", the same default MacInfo uses for unset codes.
        if( (chars[0]|chars[1]|chars[2]|chars[3]) == 0 )
        {
            return ("????");
        }
        else
        {
            return new String(chars,"MacRoman");
        }
    }

    /**
    * Converts a string to a BigEndian int (type conversion)
    **/
    public static int toInt(String value) throws UnsupportedEncodingException
    {
        // Length is checked in characters; the encoded array must hold at least four bytes for the
        // indexing below.
        if( value.length() != 4 )
            throw new IllegalArgumentException("value must be four characters");

        // get mac bytes and assemble into an int
        byte encoded[] = value.getBytes("MacRoman");
        // Each byte is masked so that sign extension from values above 0x7F cannot set higher
        // bits.
        return ((encoded[0] << 24) & 0xff000000)  | ((encoded[1] << 16) & 0x00ff0000) | ((encoded[2] << 8) & 0x0000ff00) | (encoded[3] & 0xff);
    }

    /**
    * Copies a string to a byte array in BigEndian format
    **/
    public static void intoArray(String value,byte[] arr,int offset) throws UnsupportedEncodingException
    {
        byte encoded[] = value.getBytes("MacRoman");
        // Copies every encoded byte, not just four; the array must have room from offset onward.
        System.arraycopy(encoded,0,arr,offset,encoded.length);
    }
}
