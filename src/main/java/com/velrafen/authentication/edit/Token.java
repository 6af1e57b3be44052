package com.velrafen.authentication.edit;

import android.net.Uri;

import org.apache.commons.codec.binary.Base32;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** A token read from an otpauth:// key URI, with its codes by RFC 4226 (HOTP) and RFC 6238 (TOTP). */
public class Token {
    public static class TokenUriInvalidException extends Exception {
        public TokenUriInvalidException(String uri) {
            super("Invalid token URI: " + uri);
        }
    }

    private String type;
    private String label;
    private String algorithm;
    private int digits;
    private int period;
    private long counter;
    private byte[] secret;

    public Token(String uriString) throws TokenUriInvalidException {
        if (uriString == null) {
            throw new TokenUriInvalidException(null);
        }
        Uri uri = Uri.parse(uriString);
        type = uri.getAuthority();
        // An opaque URI has no authority, and its query can't be read.
        if (!"otpauth".equals(uri.getScheme()) || !Arrays.asList("totp", "hotp").contains(type)) {
            throw new TokenUriInvalidException(uriString);
        }
        try {
            digits = Integer.parseInt(param(uri, "digits", "6"));
            period = Integer.parseInt(param(uri, "period", "30"));
            counter = Long.parseLong(param(uri, "counter", "0"));
        } catch (NumberFormatException e) {
            throw new TokenUriInvalidException(uriString);
        }
        String path = uri.getPath();
        String secretText = param(uri, "secret", "").toUpperCase(Locale.ROOT);
        Base32 base32 = new Base32();
        algorithm = param(uri, "algorithm", "SHA1").toUpperCase(Locale.ROOT);
        // A code has at most 9 digits, and a period of 0 has no time step.
        if (!Arrays.asList("SHA1", "SHA256", "SHA512").contains(algorithm) || !base32.isInAlphabet(secretText)
                || digits < 1 || digits > 9 || period < 1) {
            throw new TokenUriInvalidException(uriString);
        }
        label = path == null ? "" : path.replaceFirst("^/", "");
        secret = base32.decode(secretText);
    }

    private static String param(Uri uri, String name, String defaultValue) {
        String value = uri.getQueryParameter(name);
        return value == null ? defaultValue : value;
    }

    public String getLabel() {
        return label;
    }

    public byte[] getSecret() {
        return secret;
    }

    public boolean isHotp() {
        return "hotp".equals(type);
    }

    /** Moves a HOTP token on to its next code. */
    public void increment() {
        counter++;
    }

    /** The code at the time given in milliseconds for TOTP, or at the counter for HOTP. */
    public String getCode(long timeMillis) {
        long value = isHotp() ? counter : timeMillis / 1000 / period;
        try {
            Mac mac = Mac.getInstance("Hmac" + algorithm);
            // HMAC pads its key with zero bytes, so one zero byte stands for an empty secret,
            // which SecretKeySpec refuses.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, "RAW"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(value).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
            return String.format(Locale.ROOT, "%0" + digits + "d", binary % (int) Math.pow(10, digits));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
