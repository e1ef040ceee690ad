/*
 * Adds a purchase block with monthly and yearly subscription ids to the demo config and checks
 * that no subscription counts as bought, which the test name ties to the absence of billing. It
 * also checks that the subscription status tag is replaced with notPurchased.
 */
package com.solrafen.snappii.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    @Test
    public void withoutBillingEverySubscriptionOfTheAppIsUnpaid() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String text = new String(Files.readAllBytes(Paths.get("stubs/backend/data/config-1001.json")), "UTF-8");
        // The purchase block is added by replacing the exact text "\"appDbId\": 1001," in the
        // JSON, so if the file spells that key differently, the config loads without any
        // subscriptions.
        SnappiiApplication.setConfig(Config.parse(activity, text.replace("\"appDbId\": 1001,",
                "\"appDbId\": 1001, \"purchase\": {\"monthlySubscription\": \"sub.month\", \"yearlySubscription\": \"sub.year\"},"), 0));
        assertFalse(PurchaseHelper.isMonthSubscriptionPurchased() || PurchaseHelper.isYearSubscriptionPurchased());
        // The tag in angle brackets is replaced with the status text, here notPurchased, and the
        // rest of the string is left unchanged.
        assertEquals("status: notPurchased", Utils.replaceSubscriptionTags("status: <currentSubscription.status>"));
    }
}
