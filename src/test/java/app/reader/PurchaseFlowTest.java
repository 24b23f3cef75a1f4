/*
 * Drives PurchaseFlow against TestStore with purchases signed by throwaway RSA keys, and records
 * the callbacks it makes in order. A purchase is reported only when its signature checks out
 * against the key given to the flow. Every other case here reports empty, and each run ends with
 * finished.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import util.StringDecoder;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    private final List<String> events = new ArrayList<>();

    @After
    public void emptyStore() {
        // TestStore is static, so purchases owned in one test are cleared before the next test
        // runs.
        TestStore.clear();
    }

    private void runFlow(String key) {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        new PurchaseFlow(activity, key, "", 5000L, new PurchaseFlow.PurchaseCallback() {
            @Override
            public void onPurchased(Purchase purchase) {
                events.add("purchased " + purchase.getOrderId());
            }

            @Override
            public void onEmpty() {
                events.add("empty");
            }

            @Override
            public void onFinished() {
                events.add("finished");
            }
        });
        // Advances the main looper by 5000 ms and then runs whatever is still queued, so all
        // callbacks have fired before the events are checked.
        ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static Purchase signed(KeyPair pair, String orderId) throws Exception {
        // The SHA1withRSA signature covers the UTF-8 bytes of exactly this JSON, and Purchase
        // receives that JSON together with the Base64 signature.
        String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"pass_1m\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"t-" + orderId + "\"}";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(pair.getPrivate());
        sig.update(json.getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.getEncoder().encodeToString(sig.sign()));
    }

    private static String publicKey(KeyPair pair) {
        // Gives the X.509-encoded public key in Base64, the form the flow takes as its key.
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    @Test
    public void unpaidStoreReportsNoPurchase() throws Exception {
        runFlow(publicKey(keyPair()));
        assertEquals(List.of("empty", "finished"), events);
    }

    @Test
    public void paidPurchaseVerifiesWithTheStoreKey() throws Exception {
        KeyPair pair = keyPair();
        TestStore.own(signed(pair, "GPA.1"));
        runFlow(publicKey(pair));
        assertEquals(List.of("purchased GPA.1", "finished"), events);
    }

    @Test
    public void purchaseSignedByAnotherKeyIsNotVerified() throws Exception {
        // The purchase is signed by one fresh pair and checked against another, so verification
        // fails.
        TestStore.own(signed(keyPair(), "GPA.2"));
        runFlow(publicKey(keyPair()));
        assertEquals(List.of("empty", "finished"), events);
    }

    @Test
    public void keyFromTheDecoderVerifiesNothing() throws Exception {
        KeyPair pair = keyPair();
        TestStore.own(signed(pair, "GPA.3"));
        // The key passed through StringDecoder with dct no longer matches, so even a correctly
        // signed purchase reads as empty.
        runFlow(new StringDecoder().decode(publicKey(pair), "dct"));
        assertEquals(List.of("empty", "finished"), events);
    }

    @Test
    public void unreadableKeyVerifiesNothing() throws Exception {
        TestStore.own(signed(keyPair(), "GPA.4"));
        runFlow("not a key");
        // An unreadable key still ends in empty, and the run makes exactly two events.
        assertTrue(events.contains("empty"));
        assertEquals(2, events.size());
    }
}
