package cymevik.utils.mac;

/**
* The 16-bit CRC of a MacBinary header: polynomial 0x1021, initial value 0, bits taken most
* significant first (the CCITT/XMODEM form).
**/
public class CRC16
{
    protected int m_crc = 0;

    public void update(byte b)
    {
        m_crc ^= (b & 0xff) << 8;
        for (int bit = 0; bit < 8; bit++)
        {
            m_crc = ((m_crc & 0x8000) != 0) ? (m_crc << 1) ^ 0x1021 : (m_crc << 1);
        }
        // The shifts can carry the register past bit 15; this keeps it to 16 bits.
        m_crc &= 0xffff;
    }

    public int getValue()
    {
        return m_crc;
    }
}
