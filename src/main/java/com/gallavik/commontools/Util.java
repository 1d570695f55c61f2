/*
 * md5 returns the unwrapped Base64 of the MD5 digest of the UTF-8 bytes: 16 bytes encode to 24
 * characters ending in "==". If hashing fails, it returns the input unchanged.
 */
package com.gallavik.commontools;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    public static String md5(String input) {
        String result = input;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
            byte[] digestBytes = digest.digest();
            result = Base64.encodeToString(digestBytes, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Keeps only the first 200 characters; null and shorter tokens pass through.
     */
    public static String simpfyClientToken(String clientToken){
        if (clientToken != null && clientToken.length() > 200) {
            return clientToken.substring(0,200);
        }
        return clientToken;
    }
}
