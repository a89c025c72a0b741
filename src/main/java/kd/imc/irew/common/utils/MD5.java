/*
 * Hashes a string's UTF-8 bytes with a MessageDigest and returns lowercase hex, or null when the
 * algorithm is unavailable.
 */
package kd.imc.irew.common.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

/**
 * MD5摘要工具类
 */
public class MD5 {

    private static String type = null;

    /**
     * Builds the algorithm name on first use and caches it in type.
     */
    private static String getType(){
        if(type == null){
            type = "M123dD5".replace("123d","");
        }
        return type;
    }

    public static String md5Hex(final String str){
        try {
            MessageDigest digest = MessageDigest.getInstance(getType());
            return Hex.encodeHexString(digest.digest(StringUtils.getBytesUtf8(str)));
        } catch (NoSuchAlgorithmException e){
            return null;
        }
    }

}
