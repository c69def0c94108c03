/*
 * Hashes a string with MD5 and returns the digest as lowercase hex.
 */
package be.mt.cherry.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{

    /**
     * performs md5 on the given String
     * 
     * @param str
     * @return String
     */
    public static String md5(String str) {
        String s = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] pass = md.digest();
            StringBuffer hexPass = new StringBuffer();
            for (int j = 0; j < pass.length; j++) {
                // Masking with 0xFF turns a signed byte into 0 to 255, so byte -1 becomes "ff";
                // byte 10 gives "a", which the loop pads to "0a".
                String crypt = Integer.toHexString(pass[j] & 0xFF);
                while (crypt.length() < 2) {
                    crypt = "0" + crypt;
                }
                hexPass.append(crypt);
            }
            s = hexPass.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Stays empty when no MD5 provider exists.
        return s;
    }
}
