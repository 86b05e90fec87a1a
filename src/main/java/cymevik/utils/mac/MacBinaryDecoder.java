package cymevik.utils.mac;

import intradoc.common.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* Decoder for Macintosh Binary files.  Currently, this class only supports reading from existing files.
*
* The decoder recognizes MacBinary II and III.  The decoder does not support BinHex, or MacBinary
* newer than v130, although it will detect the latter and report it as not decodable.
**/
public class MacBinaryDecoder
{
    protected File m_macBinary = null;
    protected byte m_header[] = new byte[128];
    protected MacInfo m_macInfo = null;
    protected boolean m_isMacBinary = false;

    /**
    * Creates a new MacBinaryDecoder
    * @param macBinary File containing the Macintosh data
    **/
    public MacBinaryDecoder(File macBinary) throws IOException
    {
        if( !macBinary.exists() )
            throw new IOException("File "+macBinary+" does not exist");

        m_macBinary = macBinary;

        readHeader();
    }

    /**
    * Read the header of the data file, and determine if the file
    * is MacBinary or not
    **/
    protected void readHeader() throws IOException
    {
        // Reads the first 128 bytes once; header checks later use only this copy, so the file is
        // not reopened per check.
        FileInputStream fis = new FileInputStream(m_macBinary);
        int count = fis.read(m_header);
        fis.close();

        // A single read may return fewer than 128 bytes even on a longer file; such a file is
        // treated as not MacBinary.
        if( count < 128 )
        {
            // not enough to be a MacBinary
            m_isMacBinary = false;
        }
        else
        {
            // check the header
            m_isMacBinary = ( getMacBinaryLevel() > 0 );
        }
    }

    /**
    * Returns whether this file is a Macintosh binary
    **/
    public boolean isMacBinary()
    {
        return m_isMacBinary;
    }

    /**
    * Returns an InputStream that gives access to the data fork
    * (the 'file' contents on the Windows side)
    **/
    public InputStream getDataFork() throws IOException
    {
        if( !m_isMacBinary )
            return null;

        MacInfo macInfo = getMacInfo();

        // no data fork?
        if( macInfo.getDataForkSize() == 0 )
            return null;

        // open & return InputStream
        FileInputStream fis = new FileInputStream(m_macBinary);
        // The data fork starts right after the 128-byte header; the subset skips to it and limits
        // reads to the data fork size.
        InputStreamSubset subset = new InputStreamSubset(fis,128,macInfo.getDataForkSize());
        return subset;
    }

    /**
    * Returns an InputStream that gives access to the resource fork
    * (in MacOS, applications reside here)
    **/
    public InputStream getResourceFork() throws IOException
    {
        if( !m_isMacBinary )
            return null;

        MacInfo macInfo = getMacInfo();

        // no resource fork?
        if( macInfo.getResourceForkSize() == 0 )
            return null;

        // the resource fork starts at the end of the data fork,
        // rounded to next 128 byte boundary
        long start = 128 + macInfo.getDataForkSize();
        // Example: a data fork of 300 bytes gives start 428, remainder 44, so the resource fork
        // starts at 512.
        long rem = start % 128;
        if( rem > 0 )
            start += (128-rem);

        FileInputStream fis = new FileInputStream(m_macBinary);
        InputStreamSubset subset = new InputStreamSubset(fis,start,macInfo.getResourceForkSize());        
        return subset;
    }

    /**
    * Return a MacInfo summarizing the information returned from
    * the file which may be of use.
    **/
    public synchronized MacInfo getMacInfo() throws IOException
    {
        // Parsed once and cached; synchronized so concurrent callers build only one MacInfo.
        if( m_macInfo == null )
        {
            // build some Mac info
            m_macInfo = new MacInfo();

            // Level is recomputed from the header here, so a file with a failed check throws
            // instead of returning a partial MacInfo.
            int level = getMacBinaryLevel();
            if( level < 1 )
            {
                m_macInfo = null;
                throw new IOException("The file "+m_macBinary+" is not in MacBinary format");
            }

            // 0x01: filename length
            // 0x02 onwards: filename

            // 0x45-0x48: creator
            m_macInfo.setCreator(MacTypeUtils.toString(m_header,0x45));

            // 0x41-0x44: type
            m_macInfo.setType(MacTypeUtils.toString(m_header,0x41));

            // get original filename
            byte origNameBytes[] = new byte[m_header[1]];
            // The name length byte is signed; a value of 0x80 or more would make the array size
            // negative.
            System.arraycopy(m_header,2,origNameBytes,0,m_header[1]);
            m_macInfo.setOriginalFilename(new String(origNameBytes,"MacRoman"));

            // 0x49: high byte of flags
            // 0x4d: x (horizontal) position in window when seen in the Finder
            m_macInfo.setXPosition((short)makeShort(m_header[0x4d],m_header[0x4e]));

            // 0x4b: y (vertical) position in window when seen in the Finder
            m_macInfo.setYPosition((short)makeShort(m_header[0x4b],m_header[0x4c]));

            // 0x4f-0x50: folder id
            m_macInfo.setFolderId((short)makeShort(m_header[0x4f],m_header[0x50]));

            // 0x51: protected/unprotected
            m_macInfo.setProtectBit((m_header[0x51] & 1) == 1);

            // 0x52: Always 0

            // 0x53: 0x53-0x56 data fork length
            m_macInfo.setDataForkSize(makeInt(m_header[0x53],m_header[0x54],m_header[0x55],m_header[0x56]));

            // 0x57: 0x57-0x5a resource fork length
            m_macInfo.setResourceForkSize(makeInt(m_header[0x57],m_header[0x58],m_header[0x59],m_header[0x5a]));

            // 0x5b-0x5e created date
            m_macInfo.setCreatedDate(makeIntLong(m_header[0x5b],m_header[0x5c],m_header[0x5d],m_header[0x5e]));
            // 0x5f-0x62 modified date
            m_macInfo.setModifiedDate(makeIntLong(m_header[0x5f],m_header[0x60],m_header[0x61],m_header[0x62]));

            // flags depend on the MacBinary level
            if( level == 1 )
            {
                // high byte of flags only at 0x49
                m_macInfo.setFlags((short)makeShort(m_header[0x49],(byte)0));
            }
            // 0x65: (MacBinary II) low byte of flags
            else if( level == 2 )
            {
                // Flags are assembled as high byte 0x49 and low byte 0x65; level 1 uses 0 as the
                // low byte.
                m_macInfo.setFlags((short)makeShort(m_header[0x49],m_header[0x65]));
            }
            // 0x65: low byte of flags
            // 0x6a: script
            // 0x6b: extended flags
            else if( level == 3 )
            {
                m_macInfo.setFlags((short)makeShort(m_header[0x49],m_header[0x65]));

                // Script and extended flags are read only for MacBinary III; otherwise they stay
                // 0.
                m_macInfo.setScript(m_header[0x6a]);
                m_macInfo.setExtendedFlags(m_header[0x6b]);
            }

            System.out.println("Read MacBinary Header: ");
            System.out.println(m_macInfo);
        }

        return m_macInfo;
    }

    /**
    * Returns an integer representing the MacBinary level
    * Return values include:
    * <pre>
    *   3       - MacBinary III
    *   2       - MacBinary II
    *   0       - Not a MacBinary
    *  -1       - MacBinary >130- new format, can't decode
    * </pre>
    **/
    public int getMacBinaryLevel()
    {
        // check if it's MacBinary III
        if( m_header[0x66] == (byte)'m' && m_header[0x67] == (byte)'B' &&
           m_header[0x68] == (byte)'I' && m_header[0x69] == (byte)'N' )
        {
            System.out.println("Found mBIN signature");
            // check for MacBinary 130
            if( (m_header[0x7b] & 0xff) > 0x82 )
            {
                System.out.println("MacBinary >v130 Required.  Can't decode.");
                return -1;
            }

            // The signature alone is not enough; the header CRC must also match before reporting
            // level 3.
            if( checkHeaderCRC() )
            {
                System.out.println("CRC passed.  Returning MacBinary III");

                // it's MacBinary III
                return 3;
            }
            System.out.println("Header CRC failed");
        }
        // check for older MacBinary
        // 0 and 0x4a should be zeroes
        else if( m_header[0] == 0 && m_header[0x4a] == 0 )
        {
            // looks at the header as if it was MacBinary
            System.out.println("Bytes 0 and 74 are zero.  Checking header CRC");
            // Without the signature, zero bytes at 0 and 0x4a plus a matching CRC are required.
            if( checkHeaderCRC() )
            {
                SystemUtils.trace("refinery","Header CRC check successful.");

                // it's MacBinary II
                if( m_header[1] > 0 )
                {
                    SystemUtils.trace("refinery","Filename present.  MacBinary II passed.");

                    return 2;
                }
                else
                {
                    SystemUtils.trace("refinery","Empty filename.  Header is probably ALL zeroes");
                }
            }
            else
            {
                SystemUtils.trace("refinery","Does not appear to be MacBinary");
            }
        }

        // it's NOT a MacBinary file
        return 0;
    }

    /**
    * Checks the CRC from the header
    **/
    public boolean checkHeaderCRC()
    {
        int crc = computeCRC();
        // The stored CRC is big-endian at 0x7c-0x7d.
        int headcrc = makeShort(m_header[0x7c],m_header[0x7d]);

        return (crc ==  headcrc);
    }

    int computeCRC()
    {
        CRC16 crc = new CRC16();

        // Covers header bytes 0 through 123, which excludes the CRC field and the bytes after it.
        for(int i=0;i<127-3;i++)
            crc.update(m_header[i]);

        return crc.getValue();
    }

    int makeShort(byte b1, byte b2)
    {
        // Masking drops sign extension from the signed bytes; example: 0x12, 0xFF gives 0x12FF.
        return ((b1 << 8) & 0xff00)  | (b2 & 0x00ff);
    }

    int makeInt(byte b1, byte b2, byte b3, byte b4)
    {
        // Result is an int, so a size with the high bit set comes out negative.
        return ((b1 << 24) & 0xff000000)  | ((b2 << 16) & 0x00ff0000) | ((b3 << 8) & 0x0000ff00) | (b4 & 0xff);
    }

    long makeIntLong(byte b1, byte b2, byte b3, byte b4)
    {
        // The first term masks with a long constant, so the result stays a non-negative value up
        // to 0xFFFFFFFF; used for the unsigned date fields.
        return ((long)(b1 << 24) & 0xff000000L)  | ((long)(b2 << 16) & 0x00ff0000) | ((long)(b3 << 8) & 0x0000ff00) | ((long)(b4 & 0xff));
    }
}
