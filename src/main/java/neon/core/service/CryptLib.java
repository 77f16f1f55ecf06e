package neon.core.service;

import android.util.Base64;

import zallatia.common.ValueEncoder;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptLib
{
    private static final String CHARSET = "UTF-8";

    private final Cipher _cipher;

    public CryptLib() throws GeneralSecurityException
    {
        _cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    }

    /**
     * Skrót SHA-256 tekstu w postaci szesnastkowej (małe litery), obcięty do podanej liczby znaków.
     */
    public static String SHA256(String text, int length) throws NoSuchAlgorithmException
    {
        String result = ValueEncoder.encode(text, "SHA-256");

        return length < result.length() ? result.substring(0, length) : result;
    }

    /**
     * Szyfruje tekst AES/CBC/PKCS5; klucz i wektor to bajty UTF-8 podanych tekstów, wynik w Base64 (bez łamania linii).
     */
    public String encrypt(String plainText, String key, String iv) throws GeneralSecurityException, UnsupportedEncodingException
    {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(CHARSET), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(CHARSET));

        _cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = _cipher.doFinal(plainText.getBytes(CHARSET));

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
