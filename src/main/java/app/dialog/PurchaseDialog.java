/*
 * Shows a dialog that lists in-app products from the Play Billing library and buys one. The
 * constructor shows the dialog and opens a BillingClient connection. When setup reports OK, the
 * product ids from BaseDataPrefs are queried, and the returned ProductDetails fill the list
 * through ProductAdapter. Tapping a row fetches remote config and runs a PurchaseFlow. Only when
 * that flow calls onEmpty before any onPurchased is the billing flow launched for the tapped
 * product. Results from either path reach showPurchase, which locks the list and shows the
 * purchase. The connection is ended on dismiss.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.veltazo.comicscreen.ChkActivity;
import com.veltazo.comicscreen.R;

import java.util.ArrayList;
import java.util.List;

import app.archive.FileBrowser;
import app.archive.FileUtils;
import app.prefs.BaseDataPrefs;
import app.reader.PurchaseFlow;
import billing.BillingStateListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.ProductDetailsListener;
import billing.PurchasesListener;
import config.ConfigSettings;
import tasks.ConfigResult;
import tasks.SuccessListener;
import com.google.common.collect.ImmutableList;

public class PurchaseDialog extends AlertDialog.Builder {

    private Activity activity;
    /**
     * Created in startBillingConnection before any query. Every later billing call and the dismiss
     * handler use this instance.
     */
    private BillingClient billingClient;
    private final String productType = "inapp";
    private TextView statusText;
    private TextView detailText;
    private ProgressBar progressBar;
    private ListView productList;
    private BaseDataPrefs prefs;
    private PurchaseListener listener;
    private AlertDialog dialog;
    /**
     * Fetched only after show(), since AlertDialog creates its buttons then. Hidden until
     * showPurchase displays a purchase.
     */
    private Button neutralButton;

    public PurchaseDialog(
            final Activity activity,
            ActivityResultLauncher<Intent> launcher,
            PurchaseListener listener) {
        super(activity);
        this.activity = activity;
        this.prefs = new BaseDataPrefs(activity);

        this.listener = listener;

        bindViews(activity);

        // Opened before the dialog is created. Its callbacks only touch views that bindViews has
        // already found.
        startBillingConnection(activity);

        setPositiveButton(R.string.dialog_product_confirm_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirm();
            }
        });
        setNeutralButton(R.string.dialog_product_info_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens ChkActivity through the caller's launcher, passing the in-app flag read
                // from prefs at the time of the click.
                Intent appinfo = new Intent(activity, ChkActivity.class);
                appinfo.putExtra("is_inapp_user", new app.prefs.BaseDataPrefs(activity).isInappUser());
                launcher.launch(appinfo);
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The connection is ended only if the client exists and reports ready.
                if (billingClient != null && billingClient.isReady()) {
                    billingClient.endConnection();
                }
            }
        });

        dialog = create();
        dialog.setTitle(R.string.dialog_product_par_title);
        dialog.setCancelable(true);
        // Back can still cancel the dialog, but taps outside it do not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setVisibility(View.GONE);

    }

    /**
     * Sends the purchase token to acknowledgePurchase. The empty listener ignores the response.
     */
    private final void acknowledgePurchase(Purchase purchase) {
        ConsumeListener listener = new ConsumeListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult) { }
        };
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(consumeParams, listener);

    }

    /**
     * The status and detail lines start hidden and are shown only by showPurchase or by an empty
     * product result.
     */
    private void bindViews(Activity activity) {
        View view = View.inflate(activity, R.layout.dialog_inapp_purchase, null);
        setView(view);
        productList = (ListView) view.findViewById(R.id.productList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        statusText = (TextView) view.findViewById(R.id.statusText);
        detailText = (TextView) view.findViewById(R.id.detailText);
        statusText.setVisibility(View.GONE);
        detailText.setVisibility(View.GONE);
    }

    /**
     * Installed only after products have loaded, so taps before then do nothing. The list has no
     * header, so the tapped position is the adapter index.
     */
    private final void setItemClickListener() {
        //點選該商品購買
        productList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        //查詢在IAB所需要的資訊
                        fetchConfigAndPurchase(position);

                    }
                });

    }

    /**
     * onConfirm runs from the positive button. onRetry runs after a completed purchase is shown.
     */
    public interface PurchaseListener {
        void onConfirm();

        void onRetry();
    }

    /**
     * Runs the task at once when already on the main looper, or else posts it there. View updates
     * from callbacks thus happen on the main thread whichever thread calls this.
     */
    private void runOnMainThread(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    run.run();
                }
            });
        }

    }

    /**
     * Wraps the one product in BillingFlowParams. A nonzero code (0 is OK) goes to
     * showBillingError. A successful flow reports its result later through the purchases listener
     * set in startBillingConnection.
     */
    private final void launchBillingFlow(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(ImmutableList.of(productDetailsParams))
                .build();
        int responeCode = billingClient.launchBillingFlow(this.activity, billingFlowParams).getResponseCode();
        if (responeCode != 0) {
            showBillingError(responeCode);
        }
    }

    /**
     * Applies the config settings, then waits for the completion listener. That listener starts
     * startPurchaseFlow with the same config and the tapped position.
     */
    private final void fetchConfigAndPurchase(final int position) {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        ConfigSettings mFirebaseRemoteConfigSettings = new ConfigSettings.Builder()
                .build();


        config.setConfigSettingsAsync(mFirebaseRemoteConfigSettings);
        //取得服務端參照表後再查詢
        config.g().addListener(new SuccessListener() {
            @Override
            public void onComplete(ConfigResult result) {
                startPurchaseFlow(config, position);
            }
        });
    }

    /**
     * Disables the list and dims it to half opacity, so no second purchase starts while one is
     * shown.
     */
    private final void showPurchase(Purchase purchase) {

        productList.setEnabled(false);
        productList.setAlpha(0.5f);

        Log.e("debug client", "checkPurchas OrderId: " + purchase.getOrderId());
        Log.e("debug client", "checkPurchas State: " + purchase.getPurchaseState());
        Log.e("debug client", "checkPurchas getProducts: " + purchase.getProducts().get(0));

        // Example: with no order id only the formatted purchase time is shown; otherwise it reads
        // "<orderId>, <time>".
        String statusStr = purchase.getOrderId() == null ?
                FileUtils.formatDateTime(purchase.getPurchaseTime()) :
                purchase.getOrderId() + ", " + FileUtils.formatDateTime(purchase.getPurchaseTime());

        statusText.setText(statusStr);

        // State 1 is PURCHASED and 2 is PENDING in the billing library. Any other state leaves the
        // detail text unchanged.
        if (purchase.getPurchaseState() == 1) {
            detailText.setText(R.string.dialog_product_par_confirmed);
        }
        if (purchase.getPurchaseState() == 2) {
            detailText.setText(R.string.dialog_product_par_pending);
        }
        // Only a completed purchase marks the user as in-app in prefs and calls onRetry. A pending
        // one is only displayed.
        if (purchase.getPurchaseState() == 1) {
            prefs.setInappUser(true);
            listener.onRetry();
        }

        statusText.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);
        neutralButton.setVisibility(View.VISIBLE);
    }
    //查詢, 並進行刷卡
    private final void startPurchaseFlow(FirebaseRemoteConfig remoteConfig, final int position) {
        // Reads three remote config strings and passes two decrypt results, both keyed by the same
        // iabDct value, to PurchaseFlow.
        String iabDct = remoteConfig.getString("remote_config_iab_dct");
        String iabRsa = remoteConfig.getString("remote_config_iab_rsa");
        String iabJsn = remoteConfig.getString("remote_config_iab_jsn");
        String rsaFilePath = (new app.archive.FileBrowser()).decrypt(iabRsa, iabDct);
        String jsonFilePath = (new app.archive.FileBrowser()).decrypt(iabJsn, iabDct);

        // Posted to the main looper, since this method runs from the config completion callback.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        new PurchaseFlow(activity, rsaFilePath, jsonFilePath, 0L, new PurchaseFlow.PurchaseCallback() {

            // Set by onPurchased. onEmpty launches the billing flow only while it is null, so a
            // purchase already found by PurchaseFlow stops a second buy.
            Purchase purchasedItem;

            @Override
            public void onPurchased(final Purchase item) {
                purchasedItem = item;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        showPurchase(item);
                    }
                });
            }

            @Override
            public void onFinished() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
            }

            @Override
            public void onEmpty() {
                if (purchasedItem == null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            // Gets the ProductDetails for the tapped row from the adapter set by
                            // showProducts.
                            ProductDetails productDetails = ((ProductAdapter)productList.getAdapter()).getProduct(position);
                            launchBillingFlow(productDetails);
                        }
                    });
                }

            }

        });
    }

    /**
     * Each call installs a new adapter over the given list.
     */
    private final void showProducts(List productList) {
        PurchaseDialog.ProductAdapter adapter = new PurchaseDialog.ProductAdapter(productList);
        //顯示這個商品在畫面
        this.productList.setAdapter(adapter);
    }
    //去掉括號內的文字
    private final String stripParentheses(String text){
        // The match is greedy. "Coins (Game)" becomes "Coins ", and "a (b) c (d)" becomes "a ",
        // since everything from the first "(" to the last ")" goes.
        return text.replaceAll("\\(.*\\)", "");
    }
    //啟用服務
    private final void startBillingConnection(Context context) {

        // Receives the results of billing flows. On OK with a non-empty list only the first
        // purchase is used: if purchased and not yet acknowledged it is acknowledged, then it is
        // shown. A cancel does nothing; any other outcome shows a failure toast.
        PurchasesListener purchasesListener = new PurchasesListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == 0 && purchases != null && purchases.size() > 0) {
                    Purchase purchase = (Purchase)purchases.get(0);
                    if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }

                    showPurchase(purchase);

                } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.

                } else {
                    // Handle any other error codes.
                    Toast.makeText(activity, R.string.dialog_inapp_purchase_fail, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Pending purchases are enabled for one-time products, which is why showPurchase handles
        // state 2.
        PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient =
                BillingClient.newBuilder(context)
                        .enablePendingPurchases(params)
                        .setListener(purchasesListener)
                        .build();
        BillingStateListener billingStateListener = new BillingStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            // The products are queried only when setup returns 0. Any other setup result leaves
            // the list empty.
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                Runnable setupTask = new Runnable() {
                    public void run() {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == 0) {
                            queryProducts();
                        }

                    }
                };
                runOnMainThread(setupTask);
            }
        };
        billingClient.startConnection(billingStateListener);
    }

    private final void queryProducts() {
        // Product ids come from the set in prefs, each requested as an in-app product, in the
        // set's iteration order.
        List productIdList = new ArrayList(prefs.getRemoteConfigIabSel());

        ArrayList param = new ArrayList();
        //讀到本地IAB參照表
        for (int i = 0; i < productIdList.size(); i++) {
            //這是要取得取貨的商品清單
            String productId = (String) productIdList.get(i);
            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("inapp");
            QueryProductDetailsParams.Product product = productBuilder.build();
            param.add(product);
        }
        //這是上列 List , 變成這個特定參數
        QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(param).build();
        //這是要求回覆的 功能
        ProductDetailsListener listener = new ProductDetailsListener() {

            @Override
            public void onProductDetailsResponse(final BillingResult result, final QueryProductDetailsResult list) {
                // A non-OK code shows the error toast. An empty result shows the empty message in
                // the status line. Otherwise the list is filled and taps are enabled.
                final Runnable showResult = new Runnable() {
                    public void run() {
                        int responseCode = result.getResponseCode();
                        if (responseCode != 0) {
                            showBillingError(responseCode);
                        } else {
                            if (list.getProductDetailsList().isEmpty()) {
                                statusText.setText(R.string.dialog_product_empty);
                                statusText.setVisibility(View.VISIBLE);
                            } else {
                                showProducts(list.getProductDetailsList());
                                setItemClickListener();
                            }

                        }

                    }
                };
                runOnMainThread(showResult);
            }
        };
        //就是呼叫, 把可購買清單顯示
        billingClient.queryProductDetailsAsync(productDetailsParams, listener);
    }

    /**
     * Maps billing response codes to their BillingResponseCode names for a log line and a toast.
     * Example: 7 gives a toast ending "[Code:7 ITEM_ALREADY_OWNED]"; an unmapped code such as 12
     * shows "UNKNOWN".
     */
    private final void showBillingError(int responseCode) {
        String responseStr;
        switch (responseCode) {
            case -2:
                responseStr = "FEATURE_NOT_SUPPORTED";
                break;
            case -1:
                responseStr = "SERVICE_DISCONNECTED";
                break;
            case 0:
                responseStr = "OK";
                break;
            case 1:
                responseStr = "USER_CANCELED";
                break;
            case 2:
                responseStr = "SERVICE_UNAVAILABLE";
                break;
            case 3:
                responseStr = "BILLING_UNAVAILABLE";
                break;
            case 4:
                responseStr = "ITEM_UNAVAILABLE";
                break;
            case 5:
                responseStr = "DEVELOPER_ERROR";
                break;
            case 6:
                responseStr = "ERROR";
                break;
            case 7:
                responseStr = "ITEM_ALREADY_OWNED";
                break;
            case 8:
                responseStr = "ITEM_NOT_OWNED";
                break;
            default:
                responseStr = "UNKNOWN";
        }
        String showCode = "responseCode: " + responseStr;
        Log.d("debug printMsg", showCode);
        String showStr = activity.getResources().getString(R.string.dialog_product_empty) + " [Code:" + responseCode + " " + responseStr + "]";
        Toast.makeText(activity, showStr, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the ProductDetails list. getItem returns the position itself, so getProduct is how
     * callers get the product.
     */
    private final class ProductAdapter extends BaseAdapter {
        List products;

        public ProductAdapter(List products) {
            this.products = products;
        }

        private final ProductDetails getProduct(int position) {
            return (ProductDetails) this.products.get(position);
        }

        @Override
        public int getCount() {
            return this.products.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so a layout is inflated only when none is passed in.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.listview_product, parent, false);
            }
            ProductDetails product = (ProductDetails) products.get(position);

            // The three text views are filled from ProductDetails accessors. The first-line text
            // goes through stripParentheses first.
            if (product != null) {
                TextView titleTextView = (TextView)convertView.findViewById(R.id.titleTextView);
                TextView firstLineTextView = (TextView)convertView.findViewById(R.id.firstLineTextView);
                TextView secondLineTextView = (TextView)convertView.findViewById(R.id.secondLineTextView);
                //標題
                titleTextView.setText(product.a());
                //第一行文字
                firstLineTextView.setText(stripParentheses(product.g()));
                secondLineTextView.setText(product.b().a());
            }
            return convertView;
        }
    }
}
