package cymevik.utils.mac;

import java.io.IOException;
import java.io.InputStream;

/**
* An InputStream which is a subset of another InputStream
**/
public class InputStreamSubset extends InputStream
{
    InputStream sourceStream = null;
    
    // Position of start and end, relative to 0
    long end = 0;
    long position = 0;

    /**
    * Creates the InputStream
    * @param source InputStream to read from.  This stream should be ready for reading at the position where we want to start reading.
    * @param start Start position in bytes, relative to 'source'
    * @param length Length in bytes of the data to read from 'source'
    **/
    public InputStreamSubset(InputStream source, long start, long length) throws IOException
    {
        sourceStream = source;

        end = start+length;
        // The skip runs while position is still 0 and end is already start+length; it repeats
        // because a source may skip fewer bytes than asked, so position ends at start.
        while( position < start && skip(start-position) > 0 )
            ;
    }

    public void close() throws IOException
    {
        sourceStream.close();
    }

    public int read() throws IOException
    {
        // Single-byte read stops exactly at end; the byte at index end-1 is the last one returned.
        if( position+1 > end )
        {
            // We're at end
            return -1;
        }

        int ch = sourceStream.read();
        position += 1;
        return ch;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // Clamp the request to the bytes left before end, so a caller's large buffer never reads
        // past the subset.
        if( position+len > end )
        {
            // We're trying to read more than we should
            len = (int)(end-position);
            if( len == 0 )
            {
                // There's nothing left
                return -1;
            }
        }

        // The source may return fewer bytes than asked, or -1; position only advances on a
        // positive count.
        int count = sourceStream.read(b,off,len);
        if( count > 0 )
        {
            position += count;
        }

        return count;
    }

    public long skip(long n) throws IOException
    {
        // Skipping is clamped to end the same way reads are; a negative remainder becomes 0.
        if( position+n > end )
        {
            // We're trying to skip more than we should
            n = end-position;
            if( n < 1 )
                n = 0;
        }

        long actual = sourceStream.skip(n);
        if( actual > 0 )
        {
            position += actual;
        }
        return actual;
    }

    public int read(byte[] b) throws IOException
    {
        return read(b,0,b.length);
    }

    public boolean markSupported()
    {
        // No mark support, since position tracking assumes the source only moves forward.
        return false;
    }
}
