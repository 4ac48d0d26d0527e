package com.melnodor.sb.util.license;

import com.melnodor.sb.StreamBaseException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class StudioArg {
    
    private static String ALGORITHM = "Blowfish"; 
    private static int ENCODE_BITS = 128;
    private static int TIME_MARGIN = 120000;
    
    // Java-serialized SecretKey (placeholder bytes)
    private static byte[] SERIALIZED_KEY = new byte[146];
    
    
    private static SecretKey getKey() throws IOException, ClassNotFoundException {
        final ByteArrayInputStream bai = new ByteArrayInputStream(SERIALIZED_KEY);
        final ObjectInputStream in = new ObjectInputStream(bai);
        return (SecretKey) in.readObject(); 
    }
    
    /**
     * Convert a byte array into a hex string.
     * 
     * @param b The byte array to convert.
     * @return The hex-encoded string.
     */
    private static String bytesToHex(byte[] b) {
        BigInteger big = new BigInteger(b);
        return big.toString(16);
    }
    
    /**
     * Read a hex string into a byte array.
     * 
     * @param s The hex string.
     * @return The byte-encoded string.
     */
    private static byte[] hexToBytes(final String s) {
        return (new BigInteger(s, 16)).toByteArray();
    }
    
    /**
     * Read byte array and construct a string of characters.
     * 
     * @param b Byte array.
     * @return String of characters.
     */
    private static String bytesToString(final byte[] b) {
        final char[] c = new char[b.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char)((char)b[i] & 0xFF);
        }
        return new String(c);
    }
    
    /**
     * Obtain arg string for StreamBase Studio. 
     * 
     * @return Encoded arg string.
     * @throws StreamBaseException
     */
    public static String getArg() throws StreamBaseException {
        try {
            final long d = (new Date()).getTime();
            
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            byte[] message = (""+d).getBytes();
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] arg = cipher.doFinal(message, 0, message.length);
            return bytesToHex(arg);
            
        } catch( Exception e ) {
            throw new StreamBaseException(e);
        }
    }
    
    /**
     * Check validity of an arg string for StreamBase Studio.
     * 
     * @param arg Encoded arg string.
     * @return True if arg valid.
     * @throws StreamBaseException
     */
    public static boolean validArg(final String arg) throws StreamBaseException {

        try {
            final long now = (new Date()).getTime();
            
            final Cipher cipher = Cipher.getInstance(ALGORITHM);
            final byte[] encrypted = hexToBytes(arg);
            cipher.init(Cipher.DECRYPT_MODE, getKey());
            byte[] decrypted = cipher.doFinal(encrypted, 0, encrypted.length);
            final long then = Long.parseLong(bytesToString(decrypted));
            return (Math.abs(now - then) < TIME_MARGIN);
        } catch (final Exception e) {
            throw new StreamBaseException(e);
        }
    }

}
