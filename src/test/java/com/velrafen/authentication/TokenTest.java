/*
 * Checks Token against the HOTP and TOTP test vectors, its refusal of unusable key URIs, and that
 * a TokenBean list keeps its state through a Gson round trip. Runs under Robolectric because Token
 * parses with android.net.Uri.
 */
package com.velrafen.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrafen.authentication.edit.Token;
import com.velrafen.authentication.edit.TokenBean;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    /**
     * Base32 text of the ASCII bytes with the '=' padding removed, so the URI carries only
     * alphabet characters.
     */
    private static String secret(String ascii) {
        return new Base32().encodeAsString(ascii.getBytes(StandardCharsets.US_ASCII)).replace("=", "");
    }

    @Test
    public void totpMatchesRfc6238() throws Exception {
        String seed = "12345678901234567890";
        // Each row holds an algorithm, a seed lengthened to that hash's size (20, 32 and 64
        // bytes), then time:code pairs with times in seconds.
        String[][] vectors = {
                {"SHA1", seed, "59:94287082", "20000000000:65353130"},
                {"SHA256", seed + seed.substring(0, 12), "59:46119246", "20000000000:77737706"},
                {"SHA512", seed + seed + seed + seed.substring(0, 4), "59:90693936", "20000000000:47863826"},
        };
        for (String[] vector : vectors) {
            // digits=8 because the expected codes have eight digits; the period stays at the
            // default 30.
            Token token = new Token("otpauth://totp/RFC?digits=8&algorithm=" + vector[0] + "&secret=" + secret(vector[1]));
            for (int i = 2; i < vector.length; i++) {
                String[] timeAndCode = vector[i].split(":");
                // Seconds become the milliseconds getCode expects: 59 s gives 59000 ms and time
                // step 59000 / 1000 / 30 = 1.
                assertEquals(vector[0], timeAndCode[1], token.getCode(Long.parseLong(timeAndCode[0]) * 1000));
            }
        }
    }

    @Test
    public void hotpMatchesRfc4226AndMovesOn() throws Exception {
        // The secret is lower-cased to show that Token upper-cases it before its alphabet check.
        Token token = new Token("otpauth://hotp/RFC?counter=1&secret=" + secret("12345678901234567890").toLowerCase());
        // HOTP ignores the time argument, so 0 is passed; the code comes from counter 1 alone.
        assertEquals("287082", token.getCode(0));
        token.increment();
        assertEquals("359152", token.getCode(0));
    }

    @Test
    public void unusableUrisAreRejected() {
        String ok = "otpauth://totp/a?secret=JBFHX9CSUMMI2IFV";
        // In order: null, an opaque URI, a wrong scheme, an unknown type, non-numeric digits, a
        // zero period, an unsupported algorithm, and a secret holding '1', which is outside the
        // Base32 alphabet.
        for (String uri : new String[]{null, "mailto:a@b.c", ok.replace("otpauth", "https"), ok.replace("totp", "motp"),
                ok + "&digits=six", ok + "&period=0", ok + "&algorithm=MD5", ok.replace("JBSW", "1BSW")}) {
            assertThrows(String.valueOf(uri), Token.TokenUriInvalidException.class, () -> new Token(uri));
        }
    }

    @Test
    public void aListSurvivesTheGsonRoundTrip() throws Exception {
        TokenBean bean = new TokenBean();
        bean.setName("Bank");
        bean.setToken(new Token("otpauth://hotp/Bank?secret=GEZDGNBVGY3TQOJQ&counter=5"));
        // The counter moves from 5 to 6 before saving, so the round trip has to keep the moved
        // counter, not the one written in the URI.
        bean.getToken().increment();
        String json = new Gson().toJson(Collections.singletonList(bean));
        List<TokenBean> back = new Gson().fromJson(json, new TypeToken<List<TokenBean>>() {
        }.getType());
        // equals compares only name and secret, so the code check on the next line is what proves
        // the counter survived.
        assertEquals(bean, back.get(0));
        assertEquals(bean.getToken().getCode(0), back.get(0).getToken().getCode(0));
        back.get(0).setName("Mail");
        // Changing the name alone is enough to make the beans differ.
        assertNotEquals(bean, back.get(0));
    }
}
