package app.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import billing.BillingStateListener;

/*
 * Checks what the user has bought. After delayMillis it connects to billing, asks for the in-app
 * purchases the store holds and reports each purchase whose signature verifies against the
 * store's public key (base64, X.509) through onPurchased; when none does, onEmpty; at the end
 * onFinished. A key that is missing or can't be read verifies nothing; the product JSON that
 * callers hand in is not needed by the check. The callbacks run off the caller's frame, so
 * callers post to their own thread.
 */
public class PurchaseFlow {

    public interface PurchaseCallback {
        void onPurchased(Purchase purchase);

        void onEmpty();

        void onFinished();
    }

    private final String publicKey;
    private final PurchaseCallback callback;
    private final BillingClient billingClient;

    public PurchaseFlow(Activity activity, String publicKey, String productJson, long delayMillis,
                        PurchaseCallback callback) {
        this.publicKey = publicKey;
        this.callback = callback;
        this.billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener((result, purchases) -> { })
                .build();
        new Handler(Looper.getMainLooper()).postDelayed(this::connect, delayMillis);
    }

    private void connect() {
        billingClient.startConnection(new BillingStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    finish();
                    return;
                }
                billingClient.queryPurchasesAsync("inapp", (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        report(purchases);
                    }
                    finish();
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                callback.onFinished();
            }
        });
    }

    private void report(List<Purchase> purchases) {
        boolean found = false;
        for (Purchase purchase : purchases) {
            if (verify(purchase.getOriginalJson(), purchase.getSignature())) {
                found = true;
                callback.onPurchased(purchase);
            }
        }
        if (!found) {
            callback.onEmpty();
        }
    }

    private void finish() {
        billingClient.endConnection();
        callback.onFinished();
    }

    /** True only when signature is the store's SHA1withRSA signature of data under publicKey. */
    boolean verify(String data, String signature) {
        if (publicKey == null || publicKey.isEmpty() || data == null || signature == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
