package cymevik.utils.mac;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
* Stores information about a file on the MacOS platform
**/
public class MacInfo implements Serializable
{
    protected short m_flags = 0;
    protected String m_creator = "????";
    protected String m_type = "????";
    protected short m_xPos = 0;
    protected short m_yPos = 0;
    protected short m_folderId = 0;
    protected boolean m_protectBit = false;
    /**
     * -1 marks a size not yet read from a header.
     */
    protected int m_dataForkSize = -1;
    protected int m_resourceForkSize = -1;
    // Dates are expressed as # of seconds since the mac epoch (Jan 1, 1904)
    protected long m_createdDate = 0;
    protected long m_modifiedDate = 0;

    // MacBinary script stuff
    protected byte m_script = 0;
    protected byte m_extendedFlags = 0;

    protected String m_originalFilename = "";

    // holder for time base
    static protected Calendar macTimeBase = Calendar.getInstance();
    /**
     * The epoch is built in the default time zone, so Java dates converted here shift with the
     * JVM's zone.
     */
    static
    {
        // set to Mac epoch time
        macTimeBase.clear();
        // Month is zero-based in Calendar, so 0 is January.
        macTimeBase.set(1904,0,1,0,0,0);
    }
    /**
    * Creates an empty MacInfo object
    **/
    public MacInfo()
    {
    }

    /**
    * Sets the inner name of the file as seen on the Mac.  This name
    * should be used, not the outer name, to retain the exact filename
    * to recreate the file, as some characters are transliterated from
    * UNIX filesystems.
    **/
    public void setOriginalFilename(String filename)
    {
        m_originalFilename = filename;
    }

    /**
    * Returns the inner name of the file- the name as found in the Mac
    * filesystem, which may be different from the outer filename
    **/
    public String getOriginalFilename()
    {
        return m_originalFilename;
    }

    /**
    * Sets the flags (bit field)
    **/
    public void setFlags(short flags)
    {
        m_flags = flags;
    }

    /**
    * Returns the flags bit field
    **/
    public short getFlags()
    {
        return m_flags;
    }

    /**
    * Sets the creator (Mac CC string)
    **/
    public void setCreator(String creator)
    {
        m_creator = creator;
    }

    /**
    * Returns the Mac creator set on the file
    **/
    public String getCreator()
    {
        return m_creator;
    }

    /**
    * Sets the Mac's type (application, etc.)
    **/
    public void setType(String type)
    {
        m_type = type;
    }

    /**
    * Returns the type of Mac entity
    **/
    public String getType()
    {
        return m_type;
    }

    /**
    * Sets the horizontal location of this file on the Mac desktop
    **/
    public void setXPosition(short xPos)
    {
        m_xPos = xPos;
    }

    /**
    * Returns the horizontal location of this file on the Mac desktop
    **/
    public short getXPosition()
    {
        return m_xPos;
    }

    /**
    * Sets the vertical location of this file on the Mac desktop
    **/
    public void setYPosition(short yPos)
    {
        m_yPos = yPos;
    }

    /**
    * Returns the vertical location of this file on the Mac desktop
    **/
    public short getYPosition()
    {
        return m_yPos;
    }

    /**
    * Sets the original folder id of this file on the Mac desktop
    **/
    public void setFolderId(short folderId)
    {
        m_folderId = folderId;
    }

    /**
    * Returns the original folder id of this file on the Mac desktop
    **/
    public short getFolderId()
    {
        return m_folderId;
    }

    /**
    * True if this file was marked protected on the Mac
    **/
    public void setProtectBit(boolean protectBit)
    {
        m_protectBit = protectBit;
    }

    /**
    * Returns the protect bit set on this file
    **/
    public boolean getProtectBit()
    {
        return m_protectBit;
    }

    /**
    * Sets the size of the data fork
    **/
    public void setDataForkSize(int size)
    {
        m_dataForkSize = size;
    }

    /**
    * Returns the size of the data fork
    **/
    public int getDataForkSize()
    {
        return m_dataForkSize;
    }

    /**
    * Sets the size of the resource fork
    **/
    public void setResourceForkSize(int size)
    {
        m_resourceForkSize = size;
    }

    /**
    * Returns the size of the resource fork
    **/
    public int getResourceForkSize()
    {
        return m_resourceForkSize;
    }

    /**
    * Sets the file creation date (Mac format)
    **/
    public void setCreatedDate(long date)
    {
        m_createdDate = date;
    }

    /**
    * Sets the file creation date (Java format)
    **/
    public void setCreatedDate(Date date)
    {
        m_createdDate = javaToMacDate(date);
    }

    /**
    * Returns the creation date in Mac format
    **/
    public long getCreatedDate()
    {
        return m_createdDate;
    }

    /**
    * Returns the creation date as a Java Date class
    **/
    public Date getCreatedJavaDate()
    {
        return macToJavaDate(m_createdDate);
    }

    /**
    * Sets the modified date (Mac format)
    **/
    public void setModifiedDate(long date)
    {
        m_modifiedDate = date;
    }

    /**
    * Sets the modified date (Java format)
    **/
    public void setModifiedDate(Date date)
    {
        m_modifiedDate = javaToMacDate(date);
    }

    /**
    * Returns the modified date (Mac format)
    **/
    public long getModifiedDate()
    {
        return m_modifiedDate;
    }

    /**
    * Returns the modified date as a Java Date class
    **/
    public Date getModifiedJavaDate()
    {
        return macToJavaDate(m_modifiedDate);
    }

    /**
    * Converts a Java date into a Mac date
    **/
    protected long javaToMacDate(Date date)
    {
        // Date must be non-null.
        long d = date.getTime();
        // make relative to the Mac epoch
        d -= macTimeBase.getTime().getTime();

        // convert from milliseconds to seconds
        d /= 1000;
        return d;
    }

    /**
    * Converts a Mac date into a Java date
    **/
    protected Date macToJavaDate(long macDate)
    {
        // Example: macDate 86400 gives the epoch plus one day.
        return new Date((macTimeBase.getTime().getTime()+(macDate*1000L)));
    }

    /**
    * Sets the MacBinary III script (text encoding default)
    **/
    public void setScript(byte script)
    {
        m_script = script;
    }

    /**
    * Returns the MacBinary III script info
    **/
    public byte getScript()
    {
        return m_script;
    }

    /**
    * Sets the MacBinary III extended flags byte
    **/
    public void setExtendedFlags(byte extendedFlags)
    {
        m_extendedFlags = extendedFlags;
    }

    /**
    * Returns the MacBinary III extended flags
    **/
    public byte getExtendedFlags()
    {
        return m_extendedFlags;
    }

    /**
    * Returns a String representation, mostly useful for debugging
    **/
    public String toString()
    {
        return "MacInfo\n"+
               "Original Filename: "+m_originalFilename+"\n"+
               "Flags: "+m_flags+"\n"+
               "Extended Flags: "+m_extendedFlags+"\n"+
               "Creator: \""+m_creator+"\"\n"+
               "Type: \""+m_type+"\"\n"+
               "xPos: "+m_xPos+"\n"+
               "yPos: "+m_yPos+"\n"+
               "folderId: "+m_folderId+"\n"+
               "protectBit: "+m_protectBit+"\n"+
               "script: "+m_script+"\n"+
               "dataForkSize: "+m_dataForkSize+"\n"+
               "resourceForkSize: "+m_resourceForkSize+"\n"+
               "createDate: "+m_createdDate+"("+getCreatedJavaDate()+")\n"+
               "modifiedDate: "+m_modifiedDate+"("+getModifiedJavaDate()+")\n";
    }
}
