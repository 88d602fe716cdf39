/*
 * Lazy singleton that exposes a public deviceId field and a static helper, which returns the MD5
 * digest of a string as 32 uppercase hex characters.
 */
package com.rentanix.adnext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Hasher {
    public String deviceId;

    private static Md5Hasher instance = null;

    public static Md5Hasher getInstance() {
        if(instance == null) {
            instance = new Md5Hasher();
        }

        return instance;
    }

    static String md5Hex(String s) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] dg;
        // getBytes uses the platform default charset, so for non-ASCII input the digest depends on
        // that charset.
        m.update(s.getBytes());
        dg = m.digest();
        String l=new String();
        for(int i=0;i<dg.length;i++) {
            // The & 0xFF turns a signed byte into 0..255; byte -1 becomes 255, giving "ff". A
            // value of 10 or less than 16 gets a leading "0", so 0x0A becomes "0a", then "0A".
            int n=(int)dg[i]&0xFF;
            if (n<=0x0F) l+="0";
            l+=Integer.toHexString(n);
        }
        return l.toUpperCase();
    }
}
