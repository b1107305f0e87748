/*
 * Wraps the Play Store in-app billing service. The constructor asks to bind to the store's billing
 * service. Every later call to that service runs one at a time on a single-thread executor, and
 * waits on a shared lock until the bind attempt has ended. Results, toasts and licence callbacks
 * return to the constructing thread through a Handler. Each purchase the store reports is checked
 * against an RSA signature with a per-package key from the subclass, and each verified purchased
 * or refunded product is passed to onUpdateLicensed. Our own purchase lists are kept as inapp.json
 * and subs.json, with a broadcast when either changes, and the same files of the packages a
 * subclass names are read back and verified.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jalnetra.wearlibrary.phone.features.Analytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing. Communication with Google Play's service runs on a background thread, with
 * handler-posted Runnables to come back to the main (UI) thread.
 */
public abstract class GooglePlayInAppBillingService {
    /**
     * Set to the most recently constructed object; the static Security helpers log through it, so
     * they need a constructed instance first.
     */
    protected static GooglePlayInAppBillingService instance;

    private Context context;
    /**
     * Guards inAppBillingService, initComplete and checkAlreadyPurchasedPending;
     * getInAppBillingService waits on it until a bind outcome sets initComplete and notifies.
     */
    private Object syncLock = new Object();
    private IInAppBillingService inAppBillingService;
    /**
     * True once the bind attempt has ended either way (connected, store missing, service missing,
     * bind refused or SecurityException); set back to false on disconnect so callers wait again.
     */
    private boolean initComplete;
    /**
     * Set once in ensureBindToMarketServiceRequested; without the billing permission that method
     * never runs, so this stays false and checkBillingSupported rejects every request with the
     * not-installed message.
     */
    private boolean isGooglePlayStoreInstalled;
    private boolean isGooglePlayStoreIabServiceAvailable;
    private boolean isGooglePlayStoreIabServiceBindRequestedSuccessfully;
    /**
     * Keeps at most one purchase refresh queued or running at a time; it is cleared in the task's
     * finally block.
     */
    private boolean checkAlreadyPurchasedPending;
    /**
     * Random nonce sent with the latest buy request and compared with the developerPayload of the
     * returned purchase; held atomically because the executor writes it and the result path reads
     * it on another thread.
     */
    private AtomicReference<String> payload = new AtomicReference<String>("");
    private ServiceConnection serviceConnection;
    private String packageName;
    private boolean bindRequestedSuccessfully;
    /**
     * Recent log messages, trimmed to the last 2000 by log(); 2001 is only the initial capacity.
     */
    private ArrayDeque<String> lastLogEntries = new ArrayDeque<String>(2001);
    private Object logLock = new Object();
    /**
     * Set by startPurchaseProcessAsync and reported later in the conversion event, so it names the
     * source of the latest purchase attempt.
     */
    private String purchaseSource = "";

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one, and every posted callback runs there.
     */
    private Handler handler;
    /**
     * One core thread, one maximum and an unbounded queue, so tasks run strictly one after another
     * in submission order; a task that blocks waiting for the bind holds up all later ones.
     */
    private ThreadPoolExecutor executor;

    /**
     * Needs a Looper thread (see handler). Without the billing permission no bind is requested and
     * packageName stays null.
     */
    public GooglePlayInAppBillingService(Context context) {
        this.context = context;
        // Assigned before the bind starts, so the logging in Security and in the connection
        // callbacks can reach this object.
        instance = this;

        this.handler = new Handler();
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        if (hasInAppBillingPermission()) {
            this.packageName = context.getPackageName();
            ensureBindToMarketServiceRequested();
        }
    }

    protected static GooglePlayInAppBillingService getInstance() {
        return instance;
    }

    /**
     * The store counts as installed when the package manager resolves its package;
     * NameNotFoundException leaves the result false.
     */
    private boolean isGooglePlayStoreInstalled() {
        boolean installed = false;

        PackageManager packageManager = this.context.getPackageManager();

        final String GOOGLE_PLAY_STORE_PACKAGE_NAME = "com.android.vending";

        try {
            packageManager.getPackageInfo(GOOGLE_PLAY_STORE_PACKAGE_NAME, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return installed;
    }

    /**
     * Fields parsed from the purchase JSON, built only after its signature has matched.
     */
    private static class VerifiedPurchase {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public PurchaseState purchaseState;
        public String developerPayload;
        public String purchaseToken;

        public VerifiedPurchase(String orderId, String packageName, String productId, long purchaseTime, PurchaseState purchaseState, String developerPayload, String purchaseToken) {
            this.orderId = orderId;
            this.packageName = packageName;
            this.productId = productId;
            this.purchaseTime = purchaseTime;
            this.purchaseState = purchaseState;
            this.developerPayload = developerPayload;
            this.purchaseToken = purchaseToken;
        }
    }

    /**
     * Declaration order must match the integer purchaseState values 0, 1 and 2 in the purchase
     * JSON.
     */
    private enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // Any other value, e.g. 5 or -1, becomes CANCELED, which processInAppPurchaseData
            // treats as not owned.
            return index >= 0 && index < values.length ? values[index] : CANCELED;
        }
    }

    private enum ResponseCode { // note: don't modify the positions of these, as they're used by index
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR,
        RESULT_ITEM_ALREADY_OWNED,
        RESULT_ITEM_NOT_OWNED;

        /**
         * Maps a numeric code to the constant at that position, e.g. 7 to
         * RESULT_ITEM_ALREADY_OWNED; anything outside 0..8 becomes RESULT_ERROR.
         */
        private static ResponseCode valueOf(int index) {
            ResponseCode[] values = ResponseCode.values();
            return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
        }
    }

    /**
     * Its message is meant for the user: it ends up in a toast or in
     * GetSkuDetailsCallback.onError.
     */
    private static class InAppBillingException extends Exception {
        public InAppBillingException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Thrown only for RESULT_USER_CANCELED; callers log or ignore it instead of showing an error.
     */
    private static class InAppBillingUserCancelledException extends Exception {
    }

    private static class Security {
        /**
         * Verifies that the data was signed with the given signature, and returns the
         * verified purchase. The data is in JSON format and contains the purchase
         * information. The signature should be the signature of the JSON, which was
         * signed with the private key, in base64 encoding.
         *
         * @param signedData the signed JSON string
         * @param signature  the signature for the data, signed with the private key
         * @return the verified purchase, or null if the verification failed
         */
        public static VerifiedPurchase verifyPurchase(String signedData, String signature, byte[] keyBytes) {
            // Each missing input returns null with a log entry rather than throwing.
            if (TextUtils.isEmpty(signedData)) {
                getGooglePlayInAppBillingService().log("Empty data.");
                return null;
            }

            if (TextUtils.isEmpty(signature)) {
                getGooglePlayInAppBillingService().log("Empty signature.");
                return null;
            }

            if (keyBytes == null) {
                getGooglePlayInAppBillingService().log("No public key.");
                return null;
            }

            // The subclass supplies the key encrypted; RC4 under this fixed key string turns it
            // back into the Base64 text of an X.509 public key. A fresh RC4 object is needed for
            // each call because decryption advances its state.
            final String key = "WIBkeys";
            final String BASE64_PUBLIC_KEY = new String(
                    new RC4(key.getBytes()).decrypt(keyBytes));
            // An invalid key throws IllegalArgumentException from generatePublicKey, which is not
            // caught here and leaves this method by exception rather than returning null.
            PublicKey key2 = generatePublicKey(BASE64_PUBLIC_KEY);
            boolean verified = verify(key2, signedData, signature);
            if (!verified) {
                getGooglePlayInAppBillingService().log("Signature does not match data.");
                return null;
            }

            VerifiedPurchase verifiedPurchase = null;
            try {
                JSONObject jObject = new JSONObject(signedData);

                // Parse out the purchase order info for verification
                int response = jObject.getInt("purchaseState");
                // An unknown state number becomes CANCELED (see PurchaseState.valueOf).
                PurchaseState purchaseState = PurchaseState.valueOf(response);
                String productId = jObject.getString("productId");
                String packageName = jObject.getString("packageName");
                long purchaseTime = jObject.getLong("purchaseTime");
                // A missing orderId yields an empty string, so the analytics transaction id
                // becomes just the prefix.
                String orderId = jObject.optString("orderId");
                // getString throws JSONException when the key is absent, so a purchase without
                // productId, packageName, purchaseTime or purchaseToken is rejected with null.
                String purchaseToken = jObject.getString("purchaseToken");
                // The null fallback means a purchase without a payload never equals the stored
                // nonce, so it fails the payload check on a fresh purchase.
                String developerPayload = jObject.optString("developerPayload", null);

                verifiedPurchase = new VerifiedPurchase(orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken);
            } catch (JSONException e) {
                getGooglePlayInAppBillingService().log("JSON parse of datas failed: " + e.getMessage());
                GoogleServicesLog.e("JSON exception: ", e);
                return null;
            }

            return verifiedPurchase;
        }

        /**
         * Returns the last constructed object, or null before any construction.
         */
        private static GooglePlayInAppBillingService getGooglePlayInAppBillingService() {
            return GooglePlayInAppBillingService.getInstance();
        }

        /**
         * Generates a PublicKey instance from a string containing the
         * Base64-encoded public key.
         *
         * @param encodedPublicKey Base64-encoded public key
         * @throws IllegalArgumentException if encodedPublicKey is invalid
         */
        private static PublicKey generatePublicKey(String encodedPublicKey) {
            try {
                // Base64.DEFAULT accepts the text with or without line breaks.
                byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                // "RSA" is guaranteed to be available.
                getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                // A key that decodes but is not valid X.509 RSA data is reported to the caller as
                // IllegalArgumentException.
                getGooglePlayInAppBillingService().log("Invalid key spec ex: " + e.getMessage());
                GoogleServicesLog.e("Invalid key specification.");
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Verifies that the signature from the server matches the computed
         * signature on the data.  Returns true if the data is correctly signed.
         *
         * @param publicKey  public key associated with the developer account
         * @param signedData signed data from server
         * @param signature  server signature
         * @return true if the data and signature match
         */
        private static boolean verify(PublicKey publicKey, String signedData, String signature) {
            // Stays false unless verify() succeeds; each caught exception is logged and reported
            // to the caller as a mismatch.
            boolean validSignature = false;

            try {
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(publicKey);
                // The signature covers the exact bytes received, which is why purchase JSON is
                // passed and stored as raw strings and never re-serialised before this check.
                sig.update(signedData.getBytes());
                if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    validSignature = true;
                }
            } catch (NoSuchAlgorithmException e) {
                getGooglePlayInAppBillingService().log("NSA ex: " + e.getMessage());
                GoogleServicesLog.e("NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                getGooglePlayInAppBillingService().log("Invalid key ex: " + e.getMessage());
                GoogleServicesLog.e("Invalid key specification.");
            } catch (SignatureException e) {
                getGooglePlayInAppBillingService().log("Invalid signature ex: " + e.getMessage());
                GoogleServicesLog.e("Signature exception.");
            }

            return validSignature;
        }
    }

    /**
     * Raw purchase JSON and its Base64 signature, kept verbatim so the signature can still be
     * checked after a round trip through a file.
     */
    private static class InAppPurchaseDataItem {
        public String data;
        public String signature;

        public InAppPurchaseDataItem(String data, String signature) {

            this.data = data;
            this.signature = signature;
        }
    }

    /**
     * One purchase-list result in the file format {"ResponseCode": ordinal, "items": [{"data":
     * ..., "signature": ...}]}; fromJson and getJsonString convert between the two.
     */
    private static class InAppPurchaseData {
        public ResponseCode responseCode;
        public List<InAppPurchaseDataItem> items = new ArrayList<InAppPurchaseDataItem>();

        /**
         * Any parse problem, including a missing ResponseCode, items, data or signature key, drops
         * the partly built object and returns null; callers then skip the file.
         */
        public static InAppPurchaseData fromJson(String json) {
            InAppPurchaseData data = null;

            try {
                data = new InAppPurchaseData();
                JSONObject jsonObject = new JSONObject(json);
                // An unknown code becomes RESULT_ERROR, which makes handleGetPurchasesResult skip
                // the items.
                data.responseCode = ResponseCode.valueOf(jsonObject.getInt("ResponseCode"));
                JSONArray arr = jsonObject.getJSONArray("items");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    InAppPurchaseDataItem data1 = new InAppPurchaseDataItem(o.getString("data"), o.getString("signature"));
                    data.items.add(data1);
                }
            } catch (JSONException e) {
                GoogleServicesLog.e(e);
                data = null;
            }

            return data;
        }

        /**
         * responseCode is dereferenced, so it must already be set; fromJson and
         * getInAppPurchaseDataFromBundle set it when they build an object. Returns an empty string
         * on a JSON error.
         */
        public String getJsonString() {
            JSONObject o = new JSONObject();

            try {
                o.put("ResponseCode", responseCode.ordinal());

                JSONArray arr = new JSONArray();
                for (InAppPurchaseDataItem item : items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("data", item.data);
                    itemJson.put("signature", item.signature);
                    arr.put(itemJson);
                }
                o.put("items", arr);

            } catch (JSONException e) {
                GoogleServicesLog.e(e);
                return "";
            }

            // saveJson compares this text with the stored file to decide whether the purchases
            // changed.
            return o.toString();
        }
    }

    /**
     * Outcome of the purchase activity; purchase is null whenever state is ERROR.
     */
    private static class InAppPurchaseActivityResult {
        public final InAppPurchaseActivityResultState state;
        public final VerifiedPurchase purchase;

        private InAppPurchaseActivityResult(InAppPurchaseActivityResultState state, VerifiedPurchase purchase) {
            this.state = state;
            this.purchase = purchase;
        }

        private InAppPurchaseActivityResult(InAppPurchaseActivityResultState state) {
            this.state = state;
            this.purchase = null;
        }
    }

    private enum InAppPurchaseActivityResultState {
        OK_PURCHASED,
        OK_ALREADY_OWNED,
        ERROR
    }

    /**
     * A missing RESPONSE_CODE extra counts as RESULT_OK, so a result carrying only purchase data
     * still goes through signature verification.
     */
    private InAppPurchaseActivityResult processInAppPurchaseActivityResult(Intent data) {
        if (data == null) {
            log("Null data in activity result");
            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
        }
        ResponseCode responseCode = ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", (int) ResponseCode.RESULT_OK.ordinal()));
        // The raw integer is logged with the same default of 0 as the lookup above.
        log("Received activity result - response code: " + data.getIntExtra("RESPONSE_CODE", 0));
        // For every other code checkResponseCode throws: a user cancel is logged, other errors are
        // dropped, and both end as ERROR.
        if (responseCode != ResponseCode.RESULT_OK && responseCode != ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
            try {
                checkResponseCode(responseCode);
            } catch (InAppBillingUserCancelledException e) {
                GoogleServicesLog.e(e);
            } catch (InAppBillingException e) {
            }

            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // justPurchased is true, so the payload must equal the nonce from the latest
        // startPurchaseProcessAsync; the signature is checked with our own package's key.
        VerifiedPurchase purchase = processInAppPurchaseData(context.getPackageName(), purchaseData, dataSignature, true);

        if (purchase == null) {
            log("Null purchase in activity result");
            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
        }

        if (responseCode == ResponseCode.RESULT_OK) {
            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_PURCHASED, purchase);
        }

        if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
            log("Item already owned");

            // A purchase the store reports as already owned starts a full refresh so saved files
            // and licences catch up.
            checkAlreadyPurchasedAsync();

            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_ALREADY_OWNED, purchase);
        }

        return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
    }

    /**
     * Both methods run on the Handler's thread, except the missing-permission error, which runs at
     * once on the caller's thread.
     */
    public interface GetSkuDetailsCallback {
        public void onSuccess(Map<String, SkuDetails> skuDetails);

        public void onError(String errorMessage);
    }

    /**
     * priceInMicros is the price times 1,000,000, e.g. 1990000 for a price of 1.99; price is the
     * store's formatted text.
     */
    public static class SkuDetails {
        public final String type;
        public final String id;
        public final String title;
        public final String description;
        public final String price;
        public final long priceInMicros;
        public final String currencyCode;

        public SkuDetails(String type, String id, String title, String description, String price, long priceInMicros, String currencyCode) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.description = description;
            this.price = price;
            this.priceInMicros = priceInMicros;
            this.currencyCode = currencyCode;
        }
    }

    /**
     * Waits for the bind on the executor, then queries both subscription and one-time products;
     * every outcome, including runtime failures, reaches the callback on the Handler's thread.
     */
    public void getSkuDetails(final Collection<String> productIds, final GetSkuDetailsCallback callback) {
        if (!hasInAppBillingPermission()) {
            callback.onError("This app does not have in-app billing permission. Please enable it.");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks the executor thread until the bind attempt has ended, and throws the
                    // user-facing reason if billing is unsupported.
                    checkBillingSupported();
                    final Map<String, SkuDetails> res = getSkuDetails(productIds);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(res);
                        }
                    });
                } catch (RemoteException e) {
                    GoogleServicesLog.e(e);
                    onSkuError(callback, "Error communicating with Play Store service.");
                } catch (InterruptedException e) {
                    GoogleServicesLog.e(e);
                    onSkuError(callback, "Internal error in in-app billing (interrupted).");
                } catch (InAppBillingException e) {
                    GoogleServicesLog.e(e);
                    onSkuError(callback, e.getMessage());
                } catch (InAppBillingUserCancelledException e) {
                    GoogleServicesLog.e(e);
                    onSkuError(callback, "Internal error in in-app billing (cancelled).");
                } catch (JSONException e) {
                    GoogleServicesLog.e(e);
                    onSkuError(callback, "Internal error in in-app billing (JSON parse).");
                } catch (Throwable t) {
                    GoogleServicesLog.e(t);
                    onSkuError(callback, t.getMessage());
                }
            }

            private void onSkuError(final GetSkuDetailsCallback callback, final String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(message);
                    }
                });
            }
        });
    }

    /**
     * Asks for the same ids as subscriptions and then as one-time products and merges both answers
     * by product id; it reads the service field directly, so it does not wait for the bind.
     */
    private Map<String, SkuDetails> getSkuDetails(Collection<String> productIds) throws RemoteException, JSONException, InAppBillingException, InAppBillingUserCancelledException {
        ArrayList<String> skusToGet = new ArrayList<String>(productIds);
        final String ITEM_ID_LIST = "ITEM_ID_LIST";
        Bundle skusToGetBundle = new Bundle();
        skusToGetBundle.putStringArrayList(ITEM_ID_LIST, skusToGet);

        Map<String, SkuDetails> res = new HashMap<String, SkuDetails>();
        Bundle bundleRes = inAppBillingService.getSkuDetails(3, packageName, "subs", skusToGetBundle);
        processSkuDetails(bundleRes, res);
        bundleRes = inAppBillingService.getSkuDetails(3, packageName, "inapp", skusToGetBundle);
        processSkuDetails(bundleRes, res);

        // Every requested id must come back, e.g. asking for 3 ids with 2 found throws. The ids
        // must be distinct: ["a", "a"] expects 2 but the map holds 1.
        if (res.size() != productIds.size()) {
            GoogleServicesLog.e("Internal error in in-app billing (SKU details not found - expected: " + productIds.size() + " actual: " + res.size() + ").");
            throw new RuntimeException("SKU Details not found");
        }

        return res;
    }

    private void processSkuDetails(Bundle bundleRes, Map<String, SkuDetails> res) throws InAppBillingUserCancelledException, InAppBillingException, JSONException {
        // Bundle.getInt returns 0 for a missing key, so an absent code counts as RESULT_OK; any
        // other code throws before the list is read.
        ResponseCode responseCode = ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
        checkResponseCode(responseCode);

        final String DETAILS_LIST = "DETAILS_LIST";
        ArrayList<String> data = bundleRes.getStringArrayList(DETAILS_LIST);

        // A null list adds nothing; it is still not an error here, though the count check in the
        // caller may fail.
        if (data != null) {

            for (String s : data) {
                GoogleServicesLog.d("SKU: " + s);
                // Any missing field throws JSONException and aborts the whole lookup; a later
                // entry with the same id replaces an earlier one.
                JSONObject jObject = new JSONObject(s);

                // Parse out the SKU info
                String type = jObject.getString("type");
                String id = jObject.getString("productId");
                String title = jObject.getString("title");
                String description = jObject.getString("description");
                String price = jObject.getString("price");
                long priceInMicros = jObject.getLong("price_amount_micros");
                String currencyCode = jObject.getString("price_currency_code");

                res.put(id, new SkuDetails(type, id, title, description, price, priceInMicros, currencyCode));
            }

        }
    }

    /**
     * Refreshes our own purchases from the service, then the saved files of other named packages.
     * Returns at once without the permission or when a refresh is already pending.
     */
    public void checkAlreadyPurchasedAsync() {
        if (!hasInAppBillingPermission()) {
            return;
        }

        // don't queue more than 1 call to this at a time
        synchronized (syncLock) {
            if (this.checkAlreadyPurchasedPending) {
                return; // no need to create more they should all have similar results
            }
            // Set under the lock together with the check above, so two callers cannot both queue a
            // task.
            this.checkAlreadyPurchasedPending = true;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If billing is unsupported this throws, and neither our own nor the other
                    // packages' purchases are checked.
                    checkBillingSupported();
                    checkAlreadyPurchased();

                    checkAlreadyPurchasedOtherApps();
                } catch (InterruptedException e) {
                    GoogleServicesLog.e(e);
                } catch (RemoteException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingUserCancelledException e) {
                    GoogleServicesLog.e(e);
                } finally {
                    synchronized (syncLock) {
                        // Cleared even when the task fails, including by a runtime exception, so
                        // later refresh requests are not blocked.
                        checkAlreadyPurchasedPending = false;
                    }
                }
            }
        });
    }

    /**
     * Our own package is skipped because checkAlreadyPurchased has just read its purchases live
     * from the service.
     */
    private void checkAlreadyPurchasedOtherApps() {
        String ourPackageName = this.context.getPackageName();

        Set<String> packageNames = getInAppPurchaseExposingPackageNames();
        for (String otherPackageName : packageNames) {
            if (!ourPackageName.equals(otherPackageName)) {
                handGetPurchaseResultFromFile(otherPackageName, "inapp");
                handGetPurchaseResultFromFile(otherPackageName, "subs");
            }
        }
    }

    /**
     * Packages whose saved purchase files are read and verified with getPublicKeyBytes for that
     * package.
     */
    protected abstract Set<String> getInAppPurchaseExposingPackageNames();

    private void handGetPurchaseResultFromFile(String packageName, String type) {
        // Builds a path such as /data/data/<package>/files/inapp.json, the same file name saveJson
        // writes in its own app.
        File otherAppFilesDir = new File("/data/data/" + packageName + "/files");
        File inAppFile = new File(otherAppFilesDir, type + ".json");
        String json = readFileOrNull(inAppFile);
        if (json != null) {
            InAppPurchaseData data = InAppPurchaseData.fromJson(json);
            if (data != null) {
                // Each verified purchase reaches onUpdateLicensed under the other package's name;
                // the success flag is not needed here.
                handleGetPurchasesResult(packageName, data, type);
            }
        }
    }

    /**
     * Returns the whole file text, an empty string for an empty file, or null when the file is
     * missing or a read fails.
     */
    private String readFileOrNull(File file) {
        String s = null;

        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        try (FileReader fr = new FileReader(file)) {
            int count;
            // read returns -1 at end of file, which ends the loop.
            while ((count = fr.read(buf, 0, buf.length)) > 0) {
                sb.append(buf, 0, count);
            }
            s = sb.toString();
        } catch (FileNotFoundException e) {
            // no file - not an error; don't log.
        } catch (IOException e) {
            GoogleServicesLog.e(e);
        }

        return s;
    }

    /**
     * Reads one-time and subscription purchases from the service, licenses each verified one,
     * saves each list when the response was OK, and broadcasts when either saved file changed.
     */
    private void checkAlreadyPurchased() throws RemoteException, InterruptedException {
        boolean inappChanged = false;
        boolean subsChanged = false;
        try {
            String ourPackageName = this.context.getPackageName();
            Bundle bundleRes = getInAppBillingService().getPurchases(3, packageName, "inapp", null);

            // The file is written only when the service answered RESULT_OK, so an error response
            // never replaces the saved purchases with an empty list.
            if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(bundleRes), "inapp")) {
                inappChanged = saveJson(getInAppPurchaseDataFromBundle(bundleRes), "inapp");
            }

            Bundle bundleResSubs = getInAppBillingService().getPurchases(3, packageName, "subs", null);
            if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(bundleResSubs), "subs")) {
                subsChanged = saveJson(getInAppPurchaseDataFromBundle(bundleResSubs), "subs");
            }
        } finally {
            // Runs even when the subscription query throws after the one-time list was saved, so a
            // change already written is still announced.
            if (inappChanged || subsChanged) {
                InAppPurchasesChangedReceiver.sendBroadcast(this.context);
            }
        }
    }

    /**
     * Reads the stored file, rewrites it only when the new text differs, and returns true only
     * after a successful write. A missing file counts as changed, so the first save returns true
     * even for an empty list.
     */
    private boolean saveJson(InAppPurchaseData inAppPurchaseData, String type) {
        String currentContents = null;
        try (FileInputStream fis = context.openFileInput(type + ".json")) {
            char[] chars = new char[1024];
            try (InputStreamReader isr = new InputStreamReader(fis)) {
                StringBuilder sb = new StringBuilder();
                int count;
                while ((count = isr.read(chars, 0, chars.length)) >= 0) {
                    sb.append(chars, 0, count);
                }
                currentContents = sb.toString();
            }
        } catch (FileNotFoundException e) {
            // ok not to have it there.
        } catch (IOException ex) {
            GoogleServicesLog.e(ex);
        }

        String newContents = inAppPurchaseData.getJsonString();
        if ((currentContents == null || !newContents.equals(currentContents))) {
            // MODE_WORLD_READABLE throws a SecurityException since API 24 (and killed this thread); other
            // apps cannot read our files there anyway
            try (FileOutputStream fos = context.openFileOutput(type + ".json", Context.MODE_PRIVATE)) {
                try (OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                    osw.write(newContents);
                }

                return true;
            } catch (IOException ex) {
                GoogleServicesLog.e(ex);
            }
        }

        return false;
    }

    /**
     * Checks support, refreshes owned purchases, then asks for a buy intent and launches it on the
     * Handler's thread; the activity must pass its result to onInAppPurchaseResult.
     */
    public void startPurchaseProcessAsync(final Activity activity, final int requestCode, final String productId, final boolean isSubscription, final String source) {
        this.purchaseSource = source;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBillingSupported();
                    checkAlreadyPurchased();

                    // A new nonce for each attempt replaces the previous one, so only the result
                    // of the latest purchase attempt can pass the payload check.
                    payload.set(Long.toString(new SecureRandom().nextLong()));

                    Bundle bundleRes = getInAppBillingService().getBuyIntent(3, packageName, productId, isSubscription ? "subs" : "inapp", payload.get());
                    ResponseCode responseCode = ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
                    log("resp code for intent getting: " + responseCode);

                    if (responseCode == ResponseCode.RESULT_OK) {
                        // BUY_INTENT is read only after RESULT_OK.
                        final PendingIntent pendingIntent = (PendingIntent) bundleRes.getParcelable("BUY_INTENT");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // will cause activity to receive a call to its onActivityResult() when done
                                startInAppPurchaseIntent(activity, pendingIntent, requestCode);
                            }
                        });

                    } else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
                        // Nothing is launched for an owned item; the refresh brings the licence
                        // state up to date instead.
                        checkAlreadyPurchasedAsync();
                    } else {
                        // checkResponseCode throws for every remaining code; the handlers below
                        // turn that into a toast, except for a user cancel.
                        checkResponseCode(responseCode);
                    }
                } catch (RemoteException e1) {
                    reportServiceCommunicationErrorToUI();
                    GoogleServicesLog.e(e1);
                } catch (InterruptedException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingUserCancelledException e) {
                } catch (InAppBillingException e) {
                    GoogleServicesLog.e(e);
                    reportErrorToUI(e.getMessage());
                }
            }
        });
    }

    private void startInAppPurchaseIntent(Activity activity, PendingIntent pendingIntent, int requestCode) {
        // Launches the store's purchase screen with an empty fill-in intent and zero flags; a
        // failed launch is only logged.
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            GoogleServicesLog.e(e);
        }
    }

    /**
     * Verification runs on the calling thread. Only OK_PURCHASED triggers a refresh and analytics,
     * since the already-owned path has queued its own refresh.
     */
    public void onInAppPurchaseResult(Intent data) {
        InAppPurchaseActivityResult res = processInAppPurchaseActivityResult(data);

        if (res.state == InAppPurchaseActivityResultState.OK_PURCHASED) {
            checkAlreadyPurchasedAsync();

            logConversionToECommerceAnalyticsInBackground(res);
        }
    }

    /**
     * Runs on the executor, so it starts after any refresh queued before it.
     */
    private void logConversionToECommerceAnalyticsInBackground(final InAppPurchaseActivityResult res) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                // Example: orderId "1234" gives "GooglePlay:1234".
                final String transactionId = "GooglePlay:" + res.purchase.orderId;
                final String affiliation = "Google Play";

                final String productId = res.purchase.productId;
                try {
                    Map<String, SkuDetails> skuDetails = getSkuDetails(Collections.singleton(productId));
                    final SkuDetails productSkuDetails = skuDetails.get(productId);
                    final String productName = res.purchase.productId;
                    boolean isSubscription = "subs".equals(productSkuDetails.type);
                    final String s = isSubscription ? "Subscription" : "In-app purchase";
                    // Example: priceInMicros 2990000 gives 2.99 × 0.70 = 2.093, doubled to 4.186
                    // for a subscription.
                    double price = ((double) productSkuDetails.priceInMicros / 1000000d) * .70;
                    if (isSubscription) {
                        price = price * 2d;
                    }
                    final String currencyCode = productSkuDetails.currencyCode;

                    logConversion(context, transactionId, affiliation, productId, productName, s, price, currencyCode);
                } catch (RemoteException e) {
                    GoogleServicesLog.e(e);
                } catch (JSONException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingUserCancelledException e) {
                    GoogleServicesLog.e(e);
                }
            }
        });
    }

    /**
     * Records split-test conversions and install-age events, then the purchase itself.
     */
    private void logConversion(Context context, String transactionId, String affiliation, String productId, String productName, String productCategory, double price, String currencyCode) {
        Analytics.SplitTest.logConversion(context, "FullVersion");
        Analytics.SplitTest.logConversion(context, "Product_" + productId);
        Analytics.logEvent(context, "Conversion_PurchaseFrom", "PurchasedFrom: " + this.purchaseSource);
        long millisSinceInstall = getMillisSinceInstall(context);
        // Integer division truncates: 90,000,000 ms since install gives "1500m", "25h" and "1d".
        Analytics.logEvent(context, "Conversion_PurchaseMinutesAfterInstall", "" + millisSinceInstall / (1000L * 60) + "m");
        Analytics.logEvent(context, "Conversion_PurchaseHoursAfterInstall", "" + millisSinceInstall / (1000L * 60 * 60) + "h");
        Analytics.logEvent(context, "Conversion_PurchaseDaysAfterInstall", "" + millisSinceInstall / (1000L * 60 * 60 * 24) + "d");
        Analytics.logPurchase(context, transactionId, affiliation, productId, productName, productCategory, price, currencyCode);
    }

    /**
     * Elapsed time since this package was first installed, or 0 when its package info cannot be
     * found.
     */
    private static long getMillisSinceInstall(Context context) {
        long installTime = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            long firstInstallTime = packageInfo.firstInstallTime;
            installTime = System.currentTimeMillis() - firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return installTime;
    }

    private boolean hasInAppBillingPermission() {
        // Outside an incoming IPC call this checks our own app's permission.
        int res = this.context.checkCallingOrSelfPermission("com.android.vending.BILLING");
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each way the bind can end sets initComplete and notifies, so threads waiting in
     * getInAppBillingService always wake. checkBillingSupported tests the flags first, so it
     * throws its message instead of using the null service these early returns leave.
     */
    private void ensureBindToMarketServiceRequested() {
        try {
            synchronized (syncLock) {
                this.isGooglePlayStoreInstalled = isGooglePlayStoreInstalled();
                if (!this.isGooglePlayStoreInstalled) {
                    this.initComplete = true;
                    syncLock.notify();
                    log("Google Play Store not installed.");
                    return;
                }
            }

            // The system calls these on the main thread after bindService.
            this.serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    log("service disconnected.");
                    bindRequestedSuccessfully = false;
                    synchronized (syncLock) {
                        inAppBillingService = null;
                        // Later getInAppBillingService calls block until onServiceConnected runs
                        // again.
                        initComplete = false;
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    log("service connected.");
                    synchronized (syncLock) {
                        inAppBillingService = IInAppBillingService.Stub.asInterface(service);

                        initComplete = true;
                        // Wakes every waiting thread, not just one.
                        syncLock.notifyAll();
                    }

                    // Each new connection refreshes purchases and licences.
                    checkAlreadyPurchasedAsync();
                }
            };

            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // The explicit package is required because newer Android versions reject implicit
            // service intents.
            serviceIntent.setPackage("com.android.vending");

            synchronized (syncLock) {
                // An empty result means the installed store offers no billing service.
                List<ResolveInfo> intentServices = this.context.getPackageManager().queryIntentServices(serviceIntent, 0);
                if (!intentServices.isEmpty()) {
                    this.isGooglePlayStoreIabServiceAvailable = true;
                }
                if (!this.isGooglePlayStoreIabServiceAvailable) {
                    log("Google Play Store IAB Service not found.");
                    this.initComplete = true;
                    syncLock.notifyAll();
                    return;
                }
            }

            boolean bindResult = this.context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE); // does NOT block; onServiceConnected() is called later
            synchronized (syncLock) {
                this.isGooglePlayStoreIabServiceBindRequestedSuccessfully = bindResult;
                if (!this.isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
                    log("Google Play Store IAB Service bind request failed.");
                    this.initComplete = true;
                    syncLock.notifyAll();
                    return;
                }
            }
            log("Google Play Store IAB bind requested.");

            if (bindResult) {
                this.bindRequestedSuccessfully = true;
            }

        } catch (SecurityException e) {
            GoogleServicesLog.e(e);
            synchronized (syncLock) {
                this.isGooglePlayStoreIabServiceBindRequestedSuccessfully = false;
                this.initComplete = true;
                syncLock.notifyAll();
            }
        }
    }

    /**
     * Verifies the signature with the package's key and rejects digit-only tokens. A fresh
     * purchase must also carry the current nonce. Only PURCHASED and REFUNDED return the purchase,
     * after posting onUpdateLicensed.
     */
    private VerifiedPurchase processInAppPurchaseData(String packageName, String data, String signature, boolean justPurchased) {
        VerifiedPurchase verifiedPurchase;
        log("Processing data: " + data);
        log("...with signature: " + signature);
        verifiedPurchase = Security.verifyPurchase(data, signature, this.getPublicKeyBytes(packageName));
        if (verifiedPurchase == null) {
            // The pattern also matches an empty string, so an empty token is rejected too.
            return null;
        } else if (verifiedPurchase.purchaseToken.matches("[0-9]*")) {
            // tokens made only of digits are rejected
            return null;
        } else {
            log("Purchase verified");
            // Saved and restored lists pass false, since their payloads belong to earlier purchase
            // attempts.
            if (justPurchased && !payload.get().equals(verifiedPurchase.developerPayload)) {
                log("Invalid payload");
                return null;
            }

            if (verifiedPurchase.purchaseState == PurchaseState.PURCHASED
                    || verifiedPurchase.purchaseState == PurchaseState.REFUNDED) {
                log("Product " + verifiedPurchase.productId + " found in " + verifiedPurchase.packageName);
                final VerifiedPurchase ultimateVerifiedPurchase = verifiedPurchase;
                // The callback runs on the Handler's thread once per verified purchase on every
                // refresh, so it may repeat for the same product.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateLicensed(ultimateVerifiedPurchase.packageName, ultimateVerifiedPurchase.productId);
                    }
                });
            } else {
                return null;
            }
        }
        return verifiedPurchase;
    }

    /**
     * Returns the encrypted key for a package, decrypted in Security.verifyPurchase; returning
     * null makes every purchase of that package fail verification.
     */
    protected abstract byte[] getPublicKeyBytes(String packageName);

    protected abstract void onUpdateLicensed(String packageName, String productName);

    /**
     * Pairs the data and signature lists by index, so the signature list must be at least as long
     * as the data list; a missing RESPONSE_CODE reads as 0, RESULT_OK.
     */
    private InAppPurchaseData getInAppPurchaseDataFromBundle(Bundle bundleRes) {
        InAppPurchaseData res = new InAppPurchaseData();
        res.responseCode = ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));

        ArrayList<String> datas = bundleRes.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundleRes.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // the lists are absent when the service reports an error
        if (datas != null && signatures != null) {
            for (int i = 0; i < datas.size(); i++) {
                String data = datas.get(i);
                String signature = signatures.get(i);

                res.items.add(new InAppPurchaseDataItem(data, signature));
            }
        }

        return res;
    }

    /**
     * Returns true for any RESULT_OK response, even when some items fail verification; the caller
     * uses it only to decide whether to save the list.
     */
    private boolean handleGetPurchasesResult(final String packageName, InAppPurchaseData inAppPurchaseData, String type) {
        boolean handledSuccessfully = false;
        if (inAppPurchaseData.responseCode != ResponseCode.RESULT_OK) {
            log("Response code for checking purchases in " + packageName + " (" + type + "): " + inAppPurchaseData.responseCode);
            handledSuccessfully = false;
        } else {
            log("Response code for checking purchases in " + packageName + " (" + type + "): " + inAppPurchaseData.responseCode + " - number of datas: " + inAppPurchaseData.items.size());
            for (InAppPurchaseDataItem item : inAppPurchaseData.items) {
                processInAppPurchaseData(packageName, item.data, item.signature, false);
            }
            handledSuccessfully = true;
        }

        return handledSuccessfully;
    }

    /**
     * Waits only while the bind attempt has not ended; afterwards it returns null if no connection
     * was made.
     */
    private IInAppBillingService getInAppBillingService() throws InterruptedException {
        synchronized (syncLock) {
            if (!this.initComplete) {
                log("Waiting for bound service");
                syncLock.wait();
            }
            return this.inAppBillingService;
        }
    }

    /**
     * Fails fast on the flags from the bind attempt, then requires both one-time and subscription
     * billing to be supported. Example: subscriptions returning 3 map to
     * RESULT_BILLING_UNAVAILABLE and throw the upgrade message.
     */
    private void checkBillingSupported() throws InterruptedException, InAppBillingException, InAppBillingUserCancelledException, RemoteException {
        if (!this.isGooglePlayStoreInstalled) {
            throw new InAppBillingException("Google Play store is not installed. Please install it and restart the app.");
        }

        if (!this.isGooglePlayStoreIabServiceAvailable) {
            throw new InAppBillingException("Google Play store IAB service is not available. Please install the latest version of the Google Play Store and restart your device.");
        }

        if (!this.isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
            throw new InAppBillingException("Google Play store IAB service bind requested failed. Please install the latest version of the Google Play Store and restart your device.");
        }

        ResponseCode resInapp = ResponseCode.valueOf(getInAppBillingService().isBillingSupported(3, this.packageName, "inapp"));
        checkResponseCode(resInapp);

        ResponseCode resSubs = ResponseCode.valueOf(getInAppBillingService().isBillingSupported(3, this.packageName, "subs"));
        checkResponseCode(resSubs);
    }

    /**
     * Only RESULT_OK returns normally; every other code throws, with RESULT_USER_CANCELED as the
     * separate cancel exception.
     */
    private static void checkResponseCode(ResponseCode res) throws InAppBillingUserCancelledException, InAppBillingException {
        switch (res) {
            case RESULT_OK:
                break;
            case RESULT_USER_CANCELED:
                throw new InAppBillingUserCancelledException();
            case RESULT_BILLING_UNAVAILABLE:
                throw new InAppBillingException("In-app billing not supported. Upgrade to a newer version of the Play Store.");
            case RESULT_SERVICE_UNAVAILABLE:
                throw new InAppBillingException("In-app billing not available. Check your network connection!");
            case RESULT_DEVELOPER_ERROR:
                throw new InAppBillingException("Internal error in in-app billing (DEVELOPER_ERROR).");
            case RESULT_ERROR:
                throw new InAppBillingException("Error in in-app billing. Check your network connection!");

            case RESULT_ITEM_ALREADY_OWNED:
                throw new InAppBillingException("Error in in-app billing (ITEM_ALREADY_OWNED).");
            case RESULT_ITEM_NOT_OWNED:
                throw new InAppBillingException("Error in in-app billing (ITEM_NOT_OWNED).");
            case RESULT_ITEM_UNAVAILABLE:
                throw new InAppBillingException("Error in in-app billing (ITEM_UNAVAILABLE).");
            default:
                throw new InAppBillingException("Internal error in in-app billing (unexpected response code).");
        }
    }

    /**
     * Posting lets executor code show a toast on the Handler's thread.
     */
    private void reportErrorToUI(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void reportServiceCommunicationErrorToUI() {
        this.reportErrorToUI("Error communicating with Play Store service.");
    }

    /**
     * All entries use one log tag so they can be filtered together.
     */
    public static class GoogleServicesLog {
        public static void e(String msg) {
            Log.e("A4GS", msg);
        }

        public static void e(Throwable e) {
            Log.e("A4GS", "Exception", e);
        }

        public static void d(String msg) {
            Log.d("A4GS", msg);
        }

        public static void e(String msg, JSONException e) {
            Log.e("A4GS", msg, e);
        }
    }

    /**
     * A message equal to the previous entry is not stored again: "a", "a", "b", "a" keeps a, b, a.
     */
    public void log(String msg) {
        GoogleServicesLog.d("In-app Billing: " + msg);
        synchronized (logLock) {
            if (lastLogEntries.isEmpty() || !msg.equals(lastLogEntries.getLast())) {
                lastLogEntries.addLast(msg);
                while (lastLogEntries.size() > 2000) {
                    lastLogEntries.removeFirst();
                }
            }
        }
    }

    /**
     * Standard RC4: the constructor runs the key schedule and encrypt XORs the data with the
     * keystream, so decrypting is the same operation.
     */
    private static class RC4 {
        private final byte[] S = new byte[256];
        private final byte[] T = new byte[256];
        private final int keylen;

        public RC4(byte[] key) {
            // Keys must be 1 to 256 bytes long; the schedule repeats shorter keys to fill T.
            if (key.length < 1 || key.length > 256) {
                throw new IllegalArgumentException("key must be between 1 and 256 bytes");
            } else {
                this.keylen = key.length;

                int i;
                for (i = 0; i < 256; i++) {
                    this.S[i] = (byte) i;
                    this.T[i] = key[i % this.keylen];
                }
                int j = 0;

                for (i = 0; i < 256; ++i) {
                    // Java bytes are signed, so S[i] = (byte) 200 reads as -56; masking with 0xff
                    // keeps the sum modulo 256 in 0..255.
                    j = (j + this.S[i] + this.T[i]) & 0xff;
                    byte tmp = S[j];
                    S[j] = S[i];
                    S[i] = tmp;
                }
            }
        }

        /**
         * Each call advances S, so a second call on the same object continues the keystream
         * instead of restarting it.
         */
        public byte[] encrypt(byte[] plaintext) {
            byte[] ciphertext = new byte[plaintext.length];
            int i = 0;
            int j = 0;

            for (int counter = 0; counter < plaintext.length; ++counter) {
                i = (i + 1) & 0xff;
                j = (j + this.S[i]) & 0xff;
                byte tmp = this.S[j];
                this.S[j] = this.S[i];
                this.S[i] = tmp;
                // Same masking as in the key schedule; k may be negative, but only its low 8 bits
                // survive the XOR and the byte cast.
                int t = (this.S[i] + this.S[j]) & 0xff;
                int k = this.S[t];
                ciphertext[counter] = (byte) (plaintext[counter] ^ k);
            }

            return ciphertext;
        }

        public byte[] decrypt(byte[] ciphertext) {
            return this.encrypt(ciphertext);
        }
    }
}
