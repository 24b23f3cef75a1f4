/*
 * Runs the purchase screen: it shows the user's verified in-app purchase, offers a list of
 * products to buy, and holds four stored reader options that only a buyer can change. onCreate
 * binds views, then connects the billing client. Once setup succeeds, two product queries run. The
 * full list fills the products cache and then starts remote-config fetch and PurchaseFlow
 * verification, whose callbacks show the purchase and set ready. The selectable list fills the
 * ListView, whose taps launch a purchase. Billing callbacks are moved onto the main thread before
 * touching views, and leaving by back or home returns a flag result built from inAppUser and
 * changed.
 */
package com.veltazo.comicscreen;

import billing.BillingStateListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchasesListener;

import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;

import app.archive.FileUtils;
import app.archive.ColorPickerDialog;
import app.archive.FlagSet;
import app.archive.ScreenUtils;
import util.StringDecoder;

import app.dialog.CropDialog;
import app.reader.PurchaseFlow;

import config.ConfigSettings;
import tasks.ConfigResult;
import tasks.SuccessListener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veltazo.widget.LoadingProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.common.collect.ImmutableList;

/**
 * Billing callbacks and UI handlers share the fields below, so any field read from a callback must
 * be written before the step that starts that callback.
 */
public final class ChkActivity extends AppCompatActivity {
    /* 구매 인증 및 결제 및 기타 스위치 등의 UI */

    BillingClient billingClient;
    /**
     * Shown while billing setup and verification run; hidden on every failure path and when
     * PurchaseFlow finishes.
     */
    LoadingProgressBar progressBar;
    /**
     * Preference store for the inapp flag, the four option flags and the remote-config product id
     * lists; created in onCreate before bindViews reads it.
     */
    BaseDataPrefs settings;
    TextView titleView, pendingView,
            priceView, periodView,
            orderHistoryButton, expiryWarning, supportButton;
    /**
     * Cache of every purchasable product's details, refilled by queryPurchasableProducts before
     * verification starts, so findProductDetails can match a verified purchase.
     */
    final List products = new ArrayList<>();
    CheckBox firstCheck, secondCheck, thirdCheck, fourthCheck;
    ImageButton infoButton;
    /**
     * Set by showPurchase; while non-null, tapping a product is refused, so only one purchase is
     * shown and no second one is started.
     */
    String activeSku;
    /**
     * inAppUser is the state passed in by the caller's intent; changed records any option edit;
     * ready is set once PurchaseFlow reports onFinished and gates product taps.
     */
    boolean inAppUser, changed, ready;
    ListView productList;
    TextView listHeader, listFooter;
    /**
     * Every product query is built with this type, so both lists hold one-time products.
     */
    final String productType = "inapp";

    /**
     * Adapter over a raw list of ProductDetails for the selectable product list; rows are recycled
     * through convertView.
     */
    private final class ProductAdapter extends BaseAdapter {
        List items;

        public ProductAdapter(List elems) {
            this.items = elems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the element; clicks fetch the real object through
            // getItemAt.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old texts, so a null entry below leaves the previous values
            // visible.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.product_row_lay, parent, false);
            }
            ProductDetails productDetails = (ProductDetails) items.get(position);
            if (productDetails != null) {
                TextView skuTextView = convertView.findViewById(R.id.product_desc_txt);
                TextView descTextView = convertView.findViewById(R.id.human_price_txt);
                TextView priceTextView = convertView.findViewById(R.id.price_amount_txt);
                skuTextView.setText(productDetails.a());
                // The displayed title has its parenthesised part stripped by cleanTitle.
                descTextView.setText(cleanTitle(productDetails.g()));
                priceTextView.setText(productDetails.b().a());
            }
            return convertView;
        }

        /**
         * Used by the item click handler to cast the tapped row back to its ProductDetails.
         */
        private ProductDetails getItemAt(int position) {
            return (ProductDetails) items.get(position);
        }
    }

    /**
     * Builds the activity result from two bits so the caller can tell what happened on this
     * screen: the second bit when the stored inapp flag now differs from the value passed in, the
     * first bit when any option was touched. For example, a purchase completed and nothing toggled
     * sets only the second bit.
     */
    private final void finishWithResult() {
        FlagSet flag = new FlagSet();
        if(inAppUser != settings.isInappUser()) {
            flag.setSecondBit(true);
        }
        flag.setFirstBit(changed);
        setResult(flag.getFlags());
        finish();
    }

    /**
     * Starts the purchase for a single product; a nonzero code from the launch result is reported
     * to the user as a billing error.
     */
    private final void launchPurchaseFlow(ProductDetails productDetails) {
        int responseCode = billingClient.launchBillingFlow(this, BillingFlowParams.a()
                .setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.a()
                        .setProductDetails(productDetails)
                        .a())).a()).c();
        if(responseCode != 0) {
            showBillingError(responseCode);
        }
    }

    /**
     * Billing callbacks may arrive off the main thread; this runs the task inline when already on
     * the main looper and otherwise posts it there, so view updates are always made on the UI
     * thread.
     */
    private void runOnMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            r.run();
                        }
                    }
            );
        }
    }

    /**
     * Second step of verification, started only after the full product cache is filled.
     */
    private final void fetchRemoteConfig() {
        final FirebaseRemoteConfig remoteConfig
                = FirebaseRemoteConfig.k();
        // The minimum fetch interval is passed to the project's ConfigSettings builder.
        remoteConfig.r(new ConfigSettings.ConfigSettingsBuilder()
                .setMinimumFetchInterval(18000L)
                .build());
        // Verification starts on completion whatever the fetch outcome, because the result object
        // is ignored.
        remoteConfig.i().addOnCompleteListener(new SuccessListener() {
            @Override
            public void onComplete(ConfigResult configDTO) {
                startPurchaseVerification(remoteConfig);
            }
        });
    }

    /**
     * Reads three remote-config strings and decodes two of them, each together with the shared
     * variables string. The decoded pair and a 5000 timeout value are handed to PurchaseFlow,
     * whose callbacks drive the rest of the screen.
     */
    private final void startPurchaseVerification(
            FirebaseRemoteConfig remoteConfig) {
        String iabVariables = remoteConfig.o("remote_config_iab_dct");
        String iabRSA = remoteConfig.o("remote_config_iab_rsa");
        String iabJSON = remoteConfig.o("remote_config_iab_jsn");
        StringDecoder obfuscatorRSA = new StringDecoder();
        String iabRSAFinal = obfuscatorRSA.decode(iabRSA, iabVariables);
        StringDecoder obfuscatorJSON = new StringDecoder();
        String iabjsonFinal = obfuscatorJSON.decode(iabJSON, iabVariables);
        // onFinished and onPurchased post to the main looper because PurchaseFlow may call back
        // from another thread; onEmpty needs no post since setListLoading posts itself.
        new PurchaseFlow(this, iabRSAFinal,
                iabjsonFinal, 5000L, new PurchaseFlow.PurchaseCallback() {
            @Override
            public void onFinished() {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            public void run() {
                                // Setting ready here opens the product list for taps, so a
                                // purchase cannot start before verification has finished.
                                ready = true;
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        });
            }

            @Override
            public void onPurchased(Purchase purchase) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                showPurchase(purchase);
                            }
                        });
            }

            @Override
            public void onEmpty() {
                setListLoading(true);
            }
        });
    }

    /**
     * Fills the ListView with the selectable products and then fixes its height to fit every row.
     */
    private final void showProducts(List productDetails) {
        ProductAdapter adapter = new ProductAdapter(productDetails);
        productList.setAdapter(adapter);
        // Must run after setAdapter, since fitListHeight measures rows through the current
        // adapter.
        fitListHeight(productList);
    }

    /**
     * Derives an expiry from the order time and the product id. An id ending in "y" adds one year.
     * Otherwise the second-to-last character is read as a month count, capped at 6. For example,
     * an id ending "3m" adds 3 months, and a letter in that place (numeric value 10 or more) is
     * capped to 6 months. The id must be at least two characters long, or charAt throws.
     */
    private final long computeExpiry(Purchase p) {
        String sku = getSku(p);
        long orderTime = p.e();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(orderTime);
        if (sku.endsWith("y")) {
            cal.add(Calendar.YEAR, 1);
        } else {
            int numMonths = Character.getNumericValue(sku.charAt(sku.length() - 2));
            if(numMonths > 6) {
                numMonths = 6;
            }
            cal.add(Calendar.MONTH, numMonths);
        }
        return cal.getTimeInMillis();
    }

    /**
     * Only the first product id of a purchase is used everywhere in this screen.
     */
    private String getSku(Purchase p) {
        return p.c().get(0);
    }

    /**
     * Linear search of the products cache by product id; returns null when the cache has not been
     * filled or the id is not listed.
     */
    private final ProductDetails findProductDetails(String sku) {
        for (int i = 0; i < products.size(); ++i) {
            ProductDetails d = (ProductDetails) (products.get(i));
            if (d.d().equals(sku)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Shows one purchase and unlocks the options. For state 1 it stores the user as a buyer and
     * reapplies the stored second option, which bindViews had cleared for non-buyers. Product
     * details are looked up to fill the title, price and period; without them only placeholders
     * are shown. The controls are enabled in every case.
     */
    private final void showPurchase(final Purchase purchase) {
        this.activeSku = getSku(purchase);
        int state = purchase.d();
        if (state == 1) {
            settings.setInappUser(true);
        }
        // Bought now: the options show as they are stored.
        if (state == 1) {
            // setChecked fires the listener attached in bindViews when the value differs, which
            // writes the same value back and sets changed.
            secondCheck.setChecked(settings.isInappNextHide());
        }
        ProductDetails details = findProductDetails(getSku(purchase));
        // A purchase whose id is missing from the cache still unlocks the options but shows only
        // the generic title and dashes.
        if(details == null) {
            titleView.setText(R.string.purchase_prd);
            priceView.setText("-");
            periodView.setText("-");
        }
        else {
            titleView.setText(purchase.a());
            // The pending notice is only reachable when the product details were found.
            if(state == 2) {
                pendingView.setVisibility(View.VISIBLE);
            }
            priceView.setText(cleanTitle(details.g()));
            // Shows a period such as "2024-01-10 ~ 2024-04-10" for a three-month product, taking
            // the end from computeExpiry.
            periodView.setText(formatDate(
                    purchase.e()) + " ~ " + formatDate(computeExpiry(purchase))
            );
        }
        // Passing false here dims the list to half opacity once a purchase is shown.
        setListLoading(false);
        firstCheck.setEnabled(true);
        secondCheck.setEnabled(true);
        thirdCheck.setEnabled(true);
        fourthCheck.setEnabled(true);
        infoButton.setEnabled(true);
        infoButton.setAlpha(1f);
        // Subtracting two hours from now and comparing with the order time shows the warning for
        // recent purchases and hides it for older ones.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, -2);
        if(cal.getTimeInMillis() < purchase.e()) { /* 구매 후 2시간 이내인지 확인 */
            expiryWarning.setVisibility(View.VISIBLE);
        }
        else {
            expiryWarning.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Formats in the device's default time zone, so the shown date follows the local calendar day.
     */
    private final String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(timestamp);
    }

    /**
     * Queries details for every purchasable product id; on success it refills the cache and
     * continues to fetchRemoteConfig, so verification never starts before the cache holds data.
     */
    private final void queryPurchasableProducts() {
        final List skuList = new ArrayList(this.settings.getRemoteConfigIabAll());
        // An empty id list is reported as SERVICE_UNAVAILABLE, posted through the progress bar so
        // it runs on the UI thread.
        if(skuList.isEmpty()) {
            this.progressBar.post(() -> {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.showBillingError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            });
            return;
        }
        List<QueryProductDetailsParams.Product> queries = new ArrayList<>();
        for (int i = 0; i < skuList.size(); ++i) {
            queries.add(
                    QueryProductDetailsParams.Product.a()
                            .b((String)skuList.get(i))
                            .c(this.productType)
                            .a());
        }
        final QueryProductDetailsParams params =
                QueryProductDetailsParams.a()
                        .setProductList(queries)
                        .a();
        ProductDetailsListener productDetailsResponseListener =
                new ProductDetailsListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                        final BillingResult logicalResult = billingResult;
                        final QueryProductDetailsResult subProductDetailsResult = productDetailsResult;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                int responseCode = logicalResult.c();
                                if(responseCode == BillingClient.BillingResponseCode.OK) {
                                    // Cleared before adding so a repeated response replaces the
                                    // cache instead of duplicating entries.
                                    products.clear();
                                    products.addAll(subProductDetailsResult.a());
                                    fetchRemoteConfig();
                                }
                                else {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    showBillingError(responseCode);
                                }
                            }
                        };
                        // The response is handled on the main thread because it touches views and
                        // the shared products list.
                        runOnMainThread(r);
                    }
                };
        billingClient.queryProductDetailsAsync(params,
                productDetailsResponseListener);
    }

    /* 유저 구매 내역조회 및 다른 인앱결제 창 연결 */
    private final void startBillingConnection() {
        // Handles results of purchases started from this screen. On OK with a non-empty list, only
        // the first purchase is looked at: a PURCHASED one that fails the h() check is sent to
        // acknowledgePurchase, and it is then shown. USER_CANCELED is ignored silently, and any
        // other outcome shows a toast.
        final PurchasesListener purchasesListener = new PurchasesListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        final BillingResult logicalResult = billingResult;
                        final List subPurchases = purchases;
                        int responseCode = logicalResult.c();
                        if (responseCode == BillingClient.BillingResponseCode.OK
                                && subPurchases != null
                                && subPurchases.size() > 0) {
                            Purchase purchase = (Purchase) subPurchases.get(0);
                            if (purchase.d() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
                                    && !purchase.h()) {
                                acknowledgePurchase(purchase);
                            }
                            showPurchase(purchase);
                        }
                        else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                            /* 무시 */
                        }
                        else {
                            // Also reached for an OK result with a null or empty purchase list.
                            Toast.makeText(ChkActivity.this, R.string.qrry_prd_txt, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                runOnMainThread(r);
            }
        };
        com.android.billingclient.api.PendingPurchasesParams enableParams = com.android.billingclient.api.PendingPurchasesParams.c()
                .b()
                .a();
        this.billingClient = BillingClient.newBuilder(this)
                .b(enableParams)
                .c(purchasesListener)
                .a();
        // A disconnect only hides the progress bar; no reconnection is attempted, so the screen
        // stays idle until reopened.
        billingClient.startConnection(new BillingStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                progressBar.post(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                final BillingResult logicalResult = billingResult;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        int responseCode = logicalResult.c();
                        // A failed setup ends the flow here: no product queries run, so ready
                        // stays false and taps stay blocked.
                        if(responseCode != BillingClient.BillingResponseCode.OK) {;
                            progressBar.setVisibility(View.INVISIBLE);
                            showBillingError(responseCode);
                            return;
                        }
                        else if(responseCode == BillingClient.BillingResponseCode.OK) {
                            // Both queries run together: the first feeds the cache and
                            // verification, the second feeds the visible list.
                            queryPurchasableProducts(); /* 구매 연결 */
                            queryProductList();
                        }
                    }
                };
                runOnMainThread(r);
            }
        });
    }

    /* 유저 구매 가능 목록조회 */
    private final void queryProductList() {
        // Queries the selectable product ids; an empty list is reported the same way as in
        // queryPurchasableProducts.
        final List skuList = new ArrayList(this.settings.getRemoteConfigIabSel());
        if(skuList.isEmpty()) {
            this.progressBar.post(() -> {
                this.progressBar.setVisibility(View.INVISIBLE);
                this.showBillingError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            });
            return;
        }
        List<QueryProductDetailsParams.Product> queries = new ArrayList<>();
        for (int i = 0; i < skuList.size(); ++i) {
            queries.add(
                    QueryProductDetailsParams.Product.a()
                            .b((String)skuList.get(i))
                            .c(productType)
                            .a()
            );
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.a()
                .setProductList(queries)
                .a();
        ProductDetailsListener productDetailsResponseListener = new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult) {
                final BillingResult logicalResult = billingResult;
                final QueryProductDetailsResult subProductDetailsResult = productDetailsResult;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        int responseCode = logicalResult.c();
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            // The header and footer stay GONE, as set in onCreate, when no
                            // products come back, but the empty adapter is still installed.
                            if(subProductDetailsResult.a().size() > 0) {
                                listHeader.setVisibility(View.VISIBLE);
                                listFooter.setVisibility(View.VISIBLE);
                            }
                            showProducts(subProductDetailsResult.a());
                            // The click handler is attached only after a successful query, so taps
                            // before then do nothing.
                            setItemClickListener();
                        } else {
                            showBillingError(responseCode);
                        }
                    }
                };
                runOnMainThread(r);
            }
        };
        billingClient.queryProductDetailsAsync(params, productDetailsResponseListener);
    }

    /**
     * Tapping a row starts a purchase only when verification has finished and no purchase is shown
     * yet.
     */
    private final void setItemClickListener() {
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                /* 항목 선택 -> 항목 구매 팝업 띄움 */
                if(!ready) { return; }
                if(activeSku != null) { /* 기존 작업 처리 확인 */
                    CharSequence text = ChkActivity.this.getResources().getText(R.string.conflict_verify);
                    Toast.makeText(ChkActivity.this, text, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The position maps straight to the adapter list, since getItemAt indexes the same
                // list given to the adapter.
                ProductDetails productDetails =
                        ((ProductAdapter) productList.getAdapter()).getItemAt(position);
                launchPurchaseFlow(productDetails);
            }
        });
    }

    /**
     * Builds consume parameters from the purchase token and passes them with a listener that
     * ignores the response, so a failure here is not shown to the user.
     */
    private final void acknowledgePurchase(Purchase purchase) {
        ConsumeListener consumeListener = new ConsumeListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult) {
                /* 결과는 사용하지 않음 */
            }
        };
        ConsumeParams acknowledgePurchaseParams=
                ConsumeParams.builder()
                        .setPurchaseToken(purchase.f())
                        .build();
        billingClient.a(acknowledgePurchaseParams,
                consumeListener);
    }

    /**
     * Posted to the list view so it runs on the UI thread even when called from a PurchaseFlow
     * callback; true sets full opacity and false dims the list to half.
     */
    private final void setListLoading(boolean loading) {
        final boolean isloading = loading;
        productList.post(new Runnable() {
            @Override
            public void run() {
                if(isloading) {
                    productList.setAlpha(1f);
                } else {
                    productList.setAlpha(0.5f);
                }
            }
        });
    }

    /**
     * The greedy pattern removes everything from the first "(" to the last ")": "Pro (Comic
     * Screen)" becomes "Pro " and "A (x) B (y)" becomes "A ", keeping the trailing space.
     */
    private final String cleanTitle(String oldTitle) {
        return oldTitle.replaceAll("\\(.*\\)", "");
    }

    /**
     * Maps a billing response code to its constant name for the log and toast. For example, 2
     * yields "[Code:2 SERVICE_UNAVAILABLE]" after the localized prefix, and a code not listed,
     * such as 12, shows UNKNOWN.
     */
    private final void showBillingError(int errcode) {
        String msg = "UNKNOWN";
        switch(errcode) {
            case 0:
                msg = "OK";
                break;
            case 1:
                msg = "USER_CANCELED";
                break;
            case 2:
                msg = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                msg = "BILLING_UNAVAILABLE";
                break;
            case 4:
                msg = "ITEM_UNAVAILABLE";
                break;
            case 5:
                msg = "DEVELOPER_ERROR";
                break;
            case 6:
                msg = "ERROR";
                break;
            case 7:
                msg = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                msg = "ITEM_NOT_OWNED";
                break;
            case -1:
                msg = "SERVICE_DISCONNECTED";
                break;
            case -2:
                msg = "FEATURE_NOT_SUPPORTED";
                break;
            default:
                msg = "UNKNOWN";
                break;
        }
        Log.d("debug printMsg", "responseCode: " + msg);
        Toast.makeText(this,
                getResources()
                        .getString(R.string.billing_error_txt)+" [Code:"+errcode+" "+msg+"]",
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Opens the store's order history page through an ACTION_VIEW intent.
     */
    private final void openOrderHistory() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/orderhistory")));
    }

    /**
     * Opens the store help page through an ACTION_VIEW intent; reached from the expiry warning
     * text.
     */
    private final void openSupport() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://support.google.com/googleplay/answer/7205930?co=GENIE.Platform%3DAndroid&oco=1")));
    }

    /**
     * Sets the toolbar as the action bar and shows an up arrow, which onOptionsItemSelected
     * handles as home.
     */
    private final void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just been called.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.usr_icn));
    }

    private void registerBackHandler() {
        // Always enabled, so back always goes through finishWithResult and the caller receives the
        // flag result instead of a plain finish.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Wires the links, option checkboxes, info button and reset menu. It needs settings and
     * inAppUser already set by onCreate.
     */
    private final void bindViews() {
        orderHistoryButton = findViewById(R.id.order_history);
        expiryWarning = findViewById(R.id.prd_warning_txt);
        supportButton = findViewById(R.id.support_txt);
        orderHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOrderHistory();
            }
        });
        expiryWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSupport();
            }
        });
        // The support text opens a ColorPickerDialog bound to this activity.
        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ColorPickerDialog cp = new ColorPickerDialog();
                cp.show(ChkActivity.this);
            }
        });
        firstCheck = findViewById(R.id.first_check);
        secondCheck = findViewById(R.id.second_check);
        thirdCheck = findViewById(R.id.third_check);
        fourthCheck = findViewById(R.id.fourth_check);
        infoButton = findViewById(R.id.info_btn);
        // Checked states are applied before the listeners are attached, so this initial load
        // writes nothing back and leaves changed false.
        firstCheck.setChecked(settings.isInappFrstHide());
        secondCheck.setChecked(settings.isInappNextHide());
        thirdCheck.setChecked(settings.isInappPrevHide());
        fourthCheck.setChecked(settings.isInappMenuArea());
        // The options are a buyer's: for a user who has not bought, none shows ticked.
        if (!inAppUser) {
            secondCheck.setChecked(false);
        }
        // The options and info button start locked; only showPurchase enables them, so a user
        // without a verified purchase cannot edit them.
        firstCheck.setEnabled(false);
        secondCheck.setEnabled(false);
        thirdCheck.setEnabled(false);
        fourthCheck.setEnabled(false);
        infoButton.setEnabled(false);
        infoButton.setAlpha(0.3f);
        // Each option writes its value to settings at once and marks changed, so the caller learns
        // of it through the first result bit.
        firstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                settings.setInappFrstHide(isChecked);
                changed = true;
            }
        });
        secondCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                settings.setInappNextHide(isChecked);
                changed = true;
            }
        });
        thirdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                settings.setInappPrevHide(isChecked);
                changed = true;
            }
        });
        fourthCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                settings.setInappMenuArea(isChecked);
                changed = true;
            }
        });
        // Opening the crop dialog counts as a change even if the dialog is closed without edits.
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CropDialog dialog = new CropDialog(ChkActivity.this);
                dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
                dialog.show();
                changed = true;
            }
        });
        // The popup menu resets all stored options; opening it marks changed even if no item is
        // picked.
        final ImageButton menuHint = findViewById(R.id.usr_menu);
        menuHint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(ChkActivity.this, v);
                popup.getMenuInflater().inflate(R.menu.usr, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mItem) {
                        // Any menu item triggers the reset; the item itself is not checked. The
                        // four clears and a fifth for the menu rectangle run before the checkboxes
                        // are refreshed.
                        settings.clearInappFrstHide();
                        settings.clearInappNextHide();
                        settings.clearInappPrevHide();
                        settings.clearInappMenuArea();
                        settings.clearInappMenuRect();
                        // Refreshing from the cleared store fires the listeners, which write the
                        // same values back.
                        firstCheck.setChecked(settings.isInappFrstHide());
                        secondCheck.setChecked(settings.isInappNextHide());
                        thirdCheck.setChecked(settings.isInappPrevHide());
                        fourthCheck.setChecked(settings.isInappMenuArea());
                        return true;
                    }
                });
                popup.show();
                changed = true;
            }
        });
    }

    /* 리스트 최대 높이 보정 */
    private final void fitListHeight(ListView listView) {
        // Sizes the list to show every row without scrolling: row heights are summed and dividers
        // and paddings added. With no adapter installed, the list is left as it is.
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int height = listView.getPaddingTop() + listView.getPaddingBottom();
        for (int i = 0; i < listAdapter.getCount(); ++i) {
            View listViewItem = listAdapter.getView(i, null, listView);
            if (listViewItem instanceof ViewGroup) {
                listViewItem.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // measure(0, 0) passes UNSPECIFIED for both sides, so each row reports its natural
            // height.
            listViewItem.measure(0, 0);
            height += listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows: three 100px rows, 8px top and bottom padding and a 2px
        // divider give 16 + 300 + 4 = 320px.
        params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Wraps the base context with a localized one before the activity attaches, so resources load
     * in the app's chosen locale.
     */
    @Override
    protected final void attachBaseContext(Context newBase) {
        Context newContext = ScreenUtils.createLocalizedContext(newBase);
        super.attachBaseContext(newContext);
    }

    @Override
    protected final void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        registerBackHandler();
        // Caller-supplied inapp state; finishWithResult compares the stored flag against it to
        // decide the second result bit.
        inAppUser = getIntent().getBooleanExtra("is_inapp_user",
                false);
        settings = new BaseDataPrefs(this);
        // The theme is resolved from stored settings and must be set before setContentView
        // inflates the layout.
        int chosenTheme = new SettingsStore(this).getSystemTheme();
        int themeNum = FileUtils.getThemeDialogStyle(this, chosenTheme);
        setTheme(themeNum);
        setContentView(R.layout.billing_scene);
        ScreenUtils.lockOrientation(this);
        progressBar = findViewById(R.id.prg);
        titleView = findViewById(R.id.billing_title_txt);
        pendingView = findViewById(R.id.pending_txt);
        priceView = findViewById(R.id.price_title_txt);
        periodView = findViewById(R.id.period_txt);
        productList = findViewById(R.id.price_lst);
        listHeader = findViewById(R.id.list_header);
        listFooter = findViewById(R.id.list_footer);
        listHeader.setVisibility(View.GONE);
        listFooter.setVisibility(View.GONE);
        // Starts the list dimmed until a purchase or an onEmpty callback changes it.
        setListLoading(false);
        setupToolbar();
        // Runs after settings and inAppUser are set, which it needs; billing then starts last,
        // once every view its callbacks touch is bound.
        bindViews();
        /* 작업 시작 */
        startBillingConnection();
    }

    @Override
    public final void onDestroy() {
        // A null client means startBillingConnection never ran; the reference is cleared only
        // inside the d() branch.
        if(billingClient != null) {
            if(billingClient.d()) {
                billingClient.c();
                billingClient = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow returns the same flag result as the back handler.
        if (id == android.R.id.home) {
            finishWithResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
