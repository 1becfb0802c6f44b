package se.fenlelia.habanero.migration.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculte MD5 sum of strings.
 */
public class MD5Sum
{
    private MessageDigest itsMD5=null;

    public MD5Sum()
    {
        try
        {
            itsMD5=MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
    }

    public void append(String s)
    {
        byte[] b=s.getBytes();
        itsMD5.update(b, 0, b.length);
    }

    /**
     * Return the MD5 sum as a hexadecimal string.
     */
    public String getMD5()
    {
        // digest() also resets the digest, so each call sums only what was appended since the
        // previous call.
        byte[] digest=itsMD5.digest();
        if(digest==null)
        {
            return null;
        }
        StringBuilder strDigest=new StringBuilder();
        for(int i=0;i<digest.length;i++)
        {
            // Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair, e.g.
            // byte 0x0a gives "10a" then "0a".
            strDigest.append(Integer.toString((digest[i]&0xff)+0x100, 16).substring(1));
        }
        return strDigest.toString();
    }

    public byte[] getMD5Bytes(int sz)
    {
        byte[] digest=itsMD5.digest();
        if(digest==null)
        {
            return null;
        }
        byte[] res=new byte[sz];
        // sz must not exceed the digest length of 16 bytes, or arraycopy throws.
        System.arraycopy(digest, 0, res, 0, sz);
        return res;
    }

    /**
     * Append string and calculate the sum.
     * 
     * @param s
     *            string to add to the sum
     * @return String representation of the MD5 sum
     */
    public String getMD5(String s)
    {
        append(s);
        return getMD5();
    }

    /**
     * Create a MD5Sum object and return the string representation
     * 
     * @param s
     *            string to create MD5 sum of
     * @return String representation of the MD5 sum
     */
    public static String getMD5Sum(String s)
    {
        String r=new MD5Sum().getMD5(s);
        return r;
    }

    /**
     * Turns the first 64 bits of the sum into a positive base 36 string.
     */
    public String getShortSum()
    {
        long s=0;
        byte[] digest=itsMD5.digest();
        if(digest!=null)
        {
            // we only count 64 bits
            for(int i=0;i<8;i++)
            {
                // Builds a big-endian long from the first 8 digest bytes.
                s<<=8;
                s+=digest[i]&0xFF;
            }
            // number all positive.
            s&=0x7FFFFFFFFFFFFFFFl;
        }
        return Long.toString(s, 36);
    }

    /**
     * Return the first characters of the short sum.
     * 
     * @param len
     *            how many characters to return
     */
    public String getShortSum(int len)
    {
        // Throws if len is longer than the base 36 string, which can be shorter than usual for
        // small values.
        return getShortSum().substring(0, len);
    }

    /**
     * Append string and calculate the short sum.
     * 
     * @param s
     *            string to add to the sum
     */
    public String getShortSum(String s)
    {
        append(s);
        return getShortSum();
    }

    /**
     * Create a MD5Sum object and return the short sum string representation.
     * 
     * @param s
     *            string to create MD5 sum of
     */
    public static String getShortSum(String s, boolean uppercase, int len)
    {
        String r=new MD5Sum().getShortSum(s);
        // Keeps the last len characters, unlike getShortSum(int), which keeps the first; len of
        // zero or less keeps everything.
        if(len>0 && len<r.length())
        {
            r=r.substring(r.length()-len);
        }
        if(uppercase)
        {
            return r.toUpperCase();
        }
        else
        {
            return r;
        }
    }

    public static void main(String[] arg)
    {
        MD5Sum sum=new MD5Sum();
        System.err.println(sum.getMD5());
        sum.append("Mira");
        System.err.println(sum.getMD5());
        sum.append("Mira");
        sum.append("Mira");
        System.err.println(sum.getMD5());
        System.err.println(sum.getMD5("Mira"));
        System.err.println(sum.getShortSum("Mira"));
        System.err.println(sum.getShortSum("0"));
        System.err.println(sum.getShortSum("1"));
        System.err.println(sum.getShortSum("2"));
        System.err.println(sum.getShortSum("3"));
        System.err.println(sum.getShortSum("4"));
        System.err.println(sum.getShortSum("5"));
        System.err.println(sum.getShortSum("6"));
        System.err.println(sum.getShortSum("7"));
        System.err.println(sum.getShortSum("8"));
        System.err.println(sum.getShortSum("9"));
        System.err.println(getShortSum("0", false, 5));
    }
}
