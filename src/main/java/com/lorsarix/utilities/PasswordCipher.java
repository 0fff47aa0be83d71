/*
 * Turns a string into a storable form and back again, choosing the scheme by SDK level. Below
 * Jelly Bean MR1 it AES-encrypts with a 128-bit key derived from the seed and stores the
 * ciphertext as uppercase hex. From that level on the seed is unused and the bytes are only
 * Base64-encoded. A value must be decrypted on the same branch that produced it.
 */
package com.lorsarix.utilities;

import android.os.Build;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordCipher {
    public static String encrypt(String seed, String cleartext) 
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    	
    	if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
	        byte[] rawKey = deriveKey(seed.getBytes());
	        byte[] result = cleartext.getBytes();
	        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        return toHex(cipher.doFinal(result));
    	} else {
    		byte[] result = cleartext.getBytes();
    		return Base64.encodeToString(result, Base64.DEFAULT);
    	}
    }
    
    public static String decrypt(String seed, String encrypted) 
        throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    	if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
	        byte[] rawKey = deriveKey(seed.getBytes());
	        // Reverses toHex two characters at a time: "A7" parses to 167, whose byteValue is -89.
	        // An odd trailing character is dropped.
	        byte[] enc = new byte[encrypted.length()/2];
	        for (int i = 0; i < enc.length; i++) {
	        	enc[i] = Integer.valueOf(encrypted.substring(i*2, i*2 + 2),16).byteValue();
	        }
	        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        byte[] result = cipher.doFinal(enc);
	        return new String(result);
    	} else {
    	    byte[] enc = Base64.decode(encrypted, Base64.DEFAULT);
    		return new String(enc);
    	}
    }
    
    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
    	KeyGenerator kgen = KeyGenerator.getInstance("AES");
    	SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
    	// The generator is seeded before it produces any output; decrypt relies on this yielding
    	// the same key for the same seed that encrypt used.
    	sr.setSeed (seed);
    	kgen.init(128, sr);
        return kgen.generateKey().getEncoded();
    }
    
    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        String HEX = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            byte b = buf[i];
            // Masking with 0x0f strips sign extension: byte -89 (0xA7) gives 'A' then '7', so each
            // byte becomes exactly two characters.
            result.append(HEX.charAt((b>>4)&0x0f));
            result.append(HEX.charAt(b&0x0f));
        }
        return result.toString();
    }
}
