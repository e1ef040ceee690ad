/*
 * Tests of the requestor's encoding round trips. The first test sends real calls for app 1001 to
 * the started backend. The second checks decodeAndDecryptSnappiiResponse on gzipped, encrypted,
 * altered and plain answers. The third checks Utils.isCoupon on encrypted request URLs.
 */
package com.solrafen.snappii.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.Waiting;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend protocol's encoding, as the requestor and the coupon check use it. */
@RunWith(RobolectricTestRunner.class)
public class EncryptorTest {

    @Test
    public void encryptedRequestGetsItsAnswerDecrypted() throws Exception {
        Waiting.startBackend();
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(SnappiiApplication.getContext());
        assertEquals(2, requestor.getAppVersion(1001, null).appVersion);
        // A wrong password comes back as error code 1 with the backend's message, so the answer
        // was decrypted and parsed.
        NewSnappiiRequestor.SyncCallResult wrong = requestor.getUserLogin("demo@example.com", "nope", "x", null);
        assertEquals(1, wrong.errorCode);
        assertEquals("Email address and password do not match", wrong.errorMessage);
    }

    @Test
    public void answersAreUnpackedOrKeptAsTheyAre() throws Exception {
        String json = "{\"result\":{\"value\":\"Success\"}}";
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(json.getBytes("UTF-8"));
        gzip.close();
        // The answer is packed as UTF-8 JSON, gzipped, encrypted from bytes and then URL-encoded.
        // The decoder's third argument is true only for this gzipped case.
        String packed = URLEncoder.encode(Encryptor.encrypt(zipped.toByteArray()), "UTF-8");
        assertEquals(json, NewSnappiiRequestor.decodeAndDecryptSnappiiResponse(packed, true, true));

        String sealed = Encryptor.Encrypt(json);
        assertEquals(json, NewSnappiiRequestor.decodeAndDecryptSnappiiResponse(sealed, true, false));
        // Changes the character at index 20 (A becomes B, anything else becomes A). The decoder
        // then returns the altered text unchanged instead of failing.
        String tampered = sealed.substring(0, 20) + (sealed.charAt(20) == 'A' ? 'B' : 'A') + sealed.substring(21);
        assertEquals(tampered, NewSnappiiRequestor.decodeAndDecryptSnappiiResponse(tampered, true, false));
        // Text that was never encrypted also comes back as it is.
        assertEquals("<result>Success</result>",
                NewSnappiiRequestor.decodeAndDecryptSnappiiResponse("<result>Success</result>", true, false));
    }

    @Test
    public void onlyScanCouponRequestsAreCoupons() throws Exception {
        // A coupon URL is the processor URL plus RequestProcessor.ashx?request= with the
        // encrypted, URL-encoded command. Only the scanCoupon command counts.
        String prefix = SnappiiApplication.getInstance().getProcessorUrl() + "/RequestProcessor.ashx?request=";
        assertTrue(Utils.isCoupon(prefix + URLEncoder.encode(Encryptor.Encrypt("cmd=scanCoupon&qrCodeId=c-100"), "UTF-8")));
        assertFalse(Utils.isCoupon(prefix + URLEncoder.encode(Encryptor.Encrypt("cmd=getDeals&appId=x"), "UTF-8")));
    }
}
