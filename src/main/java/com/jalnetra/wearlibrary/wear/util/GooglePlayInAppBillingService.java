/*
 * Wraps the Play Store in-app billing service (IInAppBillingService at API version 3): it binds to
 * the service, checks that billing is supported, fetches SKU details, launches purchase flows and
 * re-reads owned purchases. Calls to the service run on a single-thread executor, which blocks on
 * syncLock until the bind attempt has finished. Results go back through a Handler to the thread
 * that built the instance. Each signed purchase is checked against an RSA key chosen per package,
 * and verified PURCHASED or REFUNDED purchases reach the subclass through onUpdateLicensed. Owned
 * purchases are also cached as inapp.json and subs.json, and the same files of other packages the
 * subclass names are read so that their purchases count too.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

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

public abstract class GooglePlayInAppBillingService {

    /**
     * Set by every constructor call, so the most recently built object wins. The static Security
     * helpers log through it, so an instance must exist before any signature check runs.
     */
    protected static GooglePlayInAppBillingService instance;

    private static final boolean DEBUG = true;
    private static final boolean IN_APP_PURCHASE_ENABLED = true;
    private static final int LOG_CAPACITY = 2000;

    private static final String COMMUNICATION_ERROR = "Error communicating with Play Store service.";
    private static final double REVENUE_AFTER_GOOGLE_FACTOR = .7; // We keep 70% and Google takes 30%.
    /**
     * Multiplier applied to a subscription's net price when the conversion value is reported, on
     * top of REVENUE_AFTER_GOOGLE_FACTOR.
     */
    private static final double SUBSCRIPTION_LIFETIME_VALUE_FACTOR = 2;

    /**
     * Passed as the apiVersion argument to every call made on the billing service.
     */
    private static final int MINIMUM_API_VERSION = 3;

    /**
     * These three flags record how far the bind attempt got. They are written under syncLock in
     * ensureBindToMarketServiceRequested and are checked in this order by checkBillingSupported,
     * so the first failed stage decides the error message.
     */
    private boolean isGooglePlayStoreInstalled;
    private boolean isGooglePlayStoreIabServiceAvailable;
    private boolean isGooglePlayStoreIabServiceBindRequestedSuccessfully;
    /**
     * Unlike isGooglePlayStoreIabServiceBindRequestedSuccessfully, this is cleared when the
     * service disconnects. shutdown uses it to decide whether unbindService must be called.
     */
    private boolean bindRequestedSuccessfully;
    
    /**
     * Guards inAppBillingService, initComplete, the bind flags and checkAlreadyPurchasedPending.
     * It is also the monitor that getInAppBillingService waits on until the bind attempt ends.
     */
    private Object syncLock = new Object();
    
    private Context context;
    private Handler handler;
    private IInAppBillingService inAppBillingService;
    private ServiceConnection serviceConnection;
    /**
     * One core thread, one maximum thread and an unbounded queue, so tasks run one at a time in
     * submission order. Blocking waits and service calls therefore never overlap and never run on
     * the caller's thread.
     */
    private ThreadPoolExecutor executor;

    private String packageName;
    /**
     * Becomes true once the bind attempt has ended, whether it succeeded or failed, and waiters
     * are woken at that point. It goes back to false on disconnect, so later calls wait for a
     * reconnect.
     */
    private boolean initComplete;
    /**
     * Stops a second owned-purchase check from being queued while one is already queued or
     * running.
     */
    private boolean checkAlreadyPurchasedPending;
    /**
     * Holds the random developer payload of the latest buy request. It is written on the executor
     * thread and read on the result thread, so an atomic reference is used. A purchase result is
     * accepted only if it echoes this value.
     */
    private AtomicReference<String> payload = new AtomicReference<String>("");

    /**
     * The constant order matters: each ordinal is the numeric code the service returns, so
     * RESULT_OK is 0 and RESULT_ITEM_NOT_OWNED is 8.
     */
    private enum ResponseCode {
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
         * Maps a service code to its constant by position. For example, 7 gives
         * RESULT_ITEM_ALREADY_OWNED, while -1 or 9 fall outside the array and become RESULT_ERROR.
         */
        private static ResponseCode valueOf(int code) {
            ResponseCode[] values = ResponseCode.values();
            return code >= 0 && code < values.length ? values[code] : RESULT_ERROR;
        }
    }

    private enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps 0, 1 and 2 to PURCHASED, CANCELED and REFUNDED by position. Any other value is
         * treated as CANCELED, which processInAppPurchaseData never licenses.
         */
        public static PurchaseState valueOf(int purchaseState) {
            PurchaseState[] values = PurchaseState.values();
            return purchaseState >= 0 && purchaseState < values.length ? values[purchaseState] : CANCELED;
        }
    }

    /**
     * Fields parsed from purchase JSON whose signature has already been checked. orderId may be
     * empty and developerPayload may be null when those keys are absent.
     */
    private static class VerifiedPurchase {
        public String orderId;
        public String packageName;
        public String productId;
        public long purchaseTime;
        public PurchaseState purchaseState;
        public String developerPayload;
        public String purchaseToken;

        public VerifiedPurchase(String orderId, String packageName,
                String productId, long purchaseTime,
                PurchaseState purchaseState, String developerPayload,
                String purchaseToken) {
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
     * Thin wrapper that sends every library message to android.util.Log under one shared tag.
     */
    public static class GoogleServicesLog {
        private static final String TAG = "A4GS";
        public static void e(String msg) {
            android.util.Log.e(TAG, msg);
        }
        
        public static void e(Throwable e) {
            android.util.Log.e(TAG, "Exception", e);
        }
        
        public static void d(String msg) {
            android.util.Log.d(TAG, msg);
        }
        
        public static void e(String msg, JSONException e) {
            android.util.Log.e(TAG, msg, e);
        }
    }

    private static class Security {
        private static final boolean DEBUG = true;
        public static final String SYM_KEY = "SYM_KEY_PLACEHOLDER";

        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

        /**
         * Returns null for empty data, an empty signature, a signature mismatch or unparseable
         * JSON. The key bytes are first decrypted with RC4 under SYM_KEY, then Base64-decoded into
         * an RSA key by generatePublicKey. The required JSON keys are purchaseState, productId,
         * packageName, purchaseTime and purchaseToken; if any is missing, the result is null
         * through the JSONException branch.
         */
        public static VerifiedPurchase verifyPurchase(String signedData, String signature, byte[] encodedPublicKey) {
            if (TextUtils.isEmpty(signedData)) {
                GooglePlayInAppBillingService.getInstance().log("Empty data.");
                return null;
            }
            if (TextUtils.isEmpty(signature)) {
                GooglePlayInAppBillingService.getInstance().log("Empty signature.");
                return null;
            }
            String base64EncodedPublicKey = new String(new RC4(SYM_KEY.getBytes()).decrypt(encodedPublicKey));
            PublicKey key = generatePublicKey(base64EncodedPublicKey);
            boolean verified = verify(key, signedData, signature);
            if (!verified) {
                GooglePlayInAppBillingService.getInstance().log("Signature does not match data.");
                return null;
            }

            // verified = signature is valid for data, and data is trusted.
            VerifiedPurchase purchase;
            try {
                JSONObject jObject = new JSONObject(signedData);

                // The developerPayload and orderId keys might not be present.
                String developerPayload = null;
                String orderId = null;
                int responseCode = jObject.getInt("purchaseState");
                PurchaseState purchaseState = PurchaseState
                        .valueOf(responseCode);
                String productId = jObject.getString("productId");
                String packageName = jObject.getString("packageName");
                long purchaseTime = jObject.getLong("purchaseTime");
                // optString without a fallback gives an empty string when the key is absent,
                // whereas developerPayload below falls back to null.
                orderId = jObject.optString("orderId");
                String purchaseToken = jObject.getString("purchaseToken");
                developerPayload = jObject.optString("developerPayload", null);
                purchase = new VerifiedPurchase(orderId, packageName, productId,
                        purchaseTime, purchaseState, developerPayload, purchaseToken);
            } catch (JSONException e) {
                GooglePlayInAppBillingService.getInstance().log(
                        "JSON parse of datas failed: " + e.getMessage());
                if (DEBUG)
                    GoogleServicesLog.e("JSON exception: ", e);
                purchase = null;
            }
            return purchase;
        }

        /**
         * Generates a PublicKey instance from a string containing the
         * Base64-encoded public key.
         * 
         * @param encodedPublicKey
         *            Base64-encoded public key
         * @throws IllegalArgumentException
         *             if encodedPublicKey is invalid
         */
        private static PublicKey generatePublicKey(String encodedPublicKey) {
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo. A bad encoding is rethrown
            // as IllegalArgumentException, which verifyPurchase does not catch.
            try {
                byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                GooglePlayInAppBillingService.getInstance().log("NSA ex: " + e.getMessage());
                // "RSA" is guaranteed to be available.
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                GooglePlayInAppBillingService.getInstance().log("Invalid key spec ex: " + e.getMessage());
                if (DEBUG)
                    GoogleServicesLog.e("Invalid key specification.");
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Checks a SHA1withRSA signature over the bytes of signedData in the platform default
         * charset. Each checked crypto exception is logged and turned into false instead of being
         * thrown.
         */
        private static boolean verify(PublicKey publicKey, String signedData,
                String signature) {
            boolean result = false;
            try {
                Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
                sig.initVerify(publicKey);
                sig.update(signedData.getBytes());
                if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    result = true;
                }
            } catch (NoSuchAlgorithmException e) {
                GooglePlayInAppBillingService.getInstance().log("NSA ex: " + e.getMessage());
                if (DEBUG)
                    GoogleServicesLog.e("NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                GooglePlayInAppBillingService.getInstance().log("Invalid key ex: " + e.getMessage());
                if (DEBUG)
                    GoogleServicesLog.e("Invalid key specification.");
            } catch (SignatureException e) {
                GooglePlayInAppBillingService.getInstance().log("Invalid signature ex: " + e.getMessage());
                if (DEBUG)
                    GoogleServicesLog.e("Signature exception.");
            }
            return result;
        }

    }

    /**
     * Carries an error message that callers either show in a toast or pass to
     * GetSkuDetailsCallback.onError.
     */
    private static class InAppBillingException extends Exception {
        public InAppBillingException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public InAppBillingException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Kept separate from InAppBillingException so that callers can treat a user cancel as a silent
     * no-op rather than an error.
     */
    private static class InAppBillingUserCancelledException extends Exception {
    }

    /**
     * priceInMicros is the price times one million, so 100000 means 0.10 in currencyCode. price is
     * the display string exactly as the store formats it.
     */
    public static class SkuDetails {
        public final String type;
        public final String id;
        public final String title;
        public final String description;
        public final String price;
        public final long priceInMicros;
        public final String currencyCode;

        public SkuDetails(String type, String id, String title, String description, String price,
                long priceInMicros, String currencyCode) {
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
     * Exactly one of the two methods is called per request, on the handler's thread.
     */
    public interface GetSkuDetailsCallback {
        void onError(String errmsg);
        void onSuccess(Map<String, SkuDetails> skuDetails);
    }

    /**
     * Must return the RC4-encrypted bytes of the Base64 public key for the given package. It is
     * called both for this app and for each other package whose cached purchases are read.
     */
    protected abstract byte[] getPublicKeyBytes(String billingPackageName);
    /**
     * Called on the handler's thread for each verified PURCHASED or REFUNDED purchase. The package
     * name is the one inside the signed purchase data.
     */
    protected abstract void onUpdateLicensed(String billingPackageName, String productId);

    /**
     * The Handler is bound to the Looper of the constructing thread, so construction must happen
     * on a thread that has one, usually the main thread. Without the billing permission no bind is
     * attempted, and packageName and every bind flag keep their defaults.
     */
    public GooglePlayInAppBillingService(Context context) {
        this.context = context;
        GooglePlayInAppBillingService.instance = this;
        handler = new Handler();
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        if (hasInAppBillingPermission()) {
            packageName = context.getPackageName();
            ensureBindToMarketServiceRequested();
        }
    }
    
    protected static GooglePlayInAppBillingService getInstance() {
        return instance;
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the next
     * line means the Play Store package exists.
     */
    private boolean isGooglePlayStoreInstalled() {
        boolean found = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo("com.android.vending", 0);
            found = true;
        } catch (PackageManager.NameNotFoundException e) {
            // this is thrown if it's not found.
        }
        return found;
    }

    /**
     * Unbinds only when the bind request had succeeded and no disconnect has been seen. Clearing
     * the service under the lock makes later service reads see null.
     */
    public void shutdown() {
        if (serviceConnection != null) {
            if (bindRequestedSuccessfully) {
                context.unbindService(serviceConnection);
            }
            synchronized (syncLock) {
                inAppBillingService = null;
            }
            bindRequestedSuccessfully = false;
            serviceConnection = null;
        }
    }
    
    /**
     * Pairs the outcome of a purchase flow with the verified purchase. The purchase is null in the
     * ERROR state.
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

    /**
     * An absent RESPONSE_CODE extra defaults to 0, which maps to RESULT_OK. For OK and
     * ALREADY_OWNED, the signed data is verified with justPurchased set, so the developer payload
     * must match the value of the latest buy request. For ALREADY_OWNED, a full re-check is also
     * queued. A user cancel is logged and ends in ERROR, just like every other failure.
     */
    private InAppPurchaseActivityResult processInAppPurchaseActivityResult(Intent data) {
        if (data == null) {
            log("Null data in activity result");
            return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
        }

        ResponseCode responseCode = ResponseCode.valueOf(data.getIntExtra("RESPONSE_CODE", 0));
        log("Received activity result - response code: " + data.getIntExtra("RESPONSE_CODE", 0));
        if (responseCode == ResponseCode.RESULT_OK || responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            VerifiedPurchase purchase = processInAppPurchaseData(context.getPackageName(), purchaseData, dataSignature, true);
            if (purchase == null) {
                log("Null purchase in activity result");
                return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
            } else if (responseCode == ResponseCode.RESULT_OK) {
                return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_PURCHASED, purchase);
            } else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
                log("Item already owned");
                checkAlreadyPurchasedAsync();
                return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.OK_ALREADY_OWNED, purchase);
            }
        } else {
            try {
                checkResponseCode(responseCode);
            } catch (InAppBillingUserCancelledException e) {
                GoogleServicesLog.e(e);
            } catch (InAppBillingException e) {
                return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
            }
        }
        return new InAppPurchaseActivityResult(InAppPurchaseActivityResultState.ERROR);
    }

    /**
     * Returns at once. Without the permission, onError is called synchronously on the caller's
     * thread; otherwise the lookup runs on the executor and the callback is posted to the handler.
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
                    onSkuError(callback, COMMUNICATION_ERROR);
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
     * Reads inAppBillingService directly rather than through getInAppBillingService, so it relies
     * on a completed connection. The subs and inapp queries share one request bundle and fill one
     * map keyed by productId. A product returned by both would keep the inapp entry, because that
     * query runs second.
     */
    private Map<String, SkuDetails> getSkuDetails(final Collection<String> productIds)
            throws RemoteException, JSONException, InAppBillingException, InAppBillingUserCancelledException {
        ArrayList<String> skusToGet = new ArrayList<String>(productIds);
        Bundle skusToGetBundle = new Bundle();
        skusToGetBundle.putStringArrayList("ITEM_ID_LIST", skusToGet);
        Map<String, SkuDetails> res = new HashMap<String, SkuDetails>();
        Bundle bundleRes = inAppBillingService.getSkuDetails(MINIMUM_API_VERSION, packageName, "subs", skusToGetBundle);
        processSkuDetails(bundleRes, res);
        bundleRes = inAppBillingService.getSkuDetails(MINIMUM_API_VERSION, packageName, "inapp", skusToGetBundle);
        processSkuDetails(bundleRes, res);
        if (res.size() != productIds.size()) {
            GoogleServicesLog.e("Internal error in in-app billing (SKU details not found - expected: " + productIds.size()
                    + " actual: " + res.size() + ").");
            if (DEBUG)
                throw new RuntimeException("SKU Details not found");
        }
        return res;
    }

    /**
     * A non-OK response code throws before the list is read. A missing DETAILS_LIST adds nothing.
     * Each entry must contain all seven keys read below, or a JSONException ends the whole call.
     */
    private void processSkuDetails(Bundle bundleRes, Map<String, SkuDetails> res) throws InAppBillingUserCancelledException, InAppBillingException,
            JSONException {
        ResponseCode responseCode = ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
        checkResponseCode(responseCode);
        ArrayList<String> data = bundleRes.getStringArrayList("DETAILS_LIST");
        if (data != null) {
            for (String s : data) {
                if (DEBUG)
                    GoogleServicesLog.d("SKU: " + s);
                // ex:
                // {"productId":"TEST_PRODUCT","type":"inapp","price":"$0.10","title":"Baking
                // Set for Android Test","description":"Test item","price_amount_micros":100000,"price_currency_code":"USD"}
                // {"productId":"TEST_SUBSCRIPTION","type":"subs","price":"$1.00","title":"Baking
                // Set for Android Test Subscription","description":"Test item","subscriptionPeriod":"P1M","price_amount_micros":1000000,"price_currency_code":"USD"}
                JSONObject jObject = new JSONObject(s);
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
     * Requests that arrive while a check is pending are dropped rather than queued. The finally
     * block clears the flag even when the check fails, so a later call can start a new check.
     */
    public void checkAlreadyPurchasedAsync() {
        if (!hasInAppBillingPermission()) {
            return;
        }

        synchronized(syncLock) {
            if (checkAlreadyPurchasedPending) {
                return;
            }
            checkAlreadyPurchasedPending = true;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBillingSupported();
                    checkAlreadyPurchased();
                    checkAlreadyPurchasedOtherApps();
                } catch(InterruptedException e) {
                    GoogleServicesLog.e(e);
                } catch(RemoteException e) {
                    GoogleServicesLog.e(e);
                } catch(InAppBillingException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingUserCancelledException e) {
                    GoogleServicesLog.e(e);
                } finally {
                    synchronized(syncLock) {
                        checkAlreadyPurchasedPending = false;
                    }
                }

            }
        });
    }

    /**
     * The app's own package is skipped because checkAlreadyPurchased has just handled it through
     * the live service.
     */
    private void checkAlreadyPurchasedOtherApps() {
        String ourPackageName = context.getPackageName();
        for(String packageName : getInAppPurchaseExposingPackageNames()) {
            if (!ourPackageName.equals(packageName)) {
                handGetPurchaseResultFromFile(packageName, "inapp");
                handGetPurchaseResultFromFile(packageName, "subs");
            }
        }
    }

    /**
     * The path is the files directory of the other package, and the file name matches what
     * saveJson writes, so purchases cached by another app are picked up. They are verified with
     * that package's own key, because getPublicKeyBytes receives packageName.
     */
    private void handGetPurchaseResultFromFile(String packageName, String type) {
        File otherAppFilesDir = new File("/data/data/" + packageName + "/files");
        File inAppFile = new File(otherAppFilesDir, type + ".json");
        String json = readFileOrNull(inAppFile);
        if (json != null) {
            InAppPurchaseData data = InAppPurchaseData.fromJson(json);
            if (data != null) {
                handleGetPurchasesResult(packageName, data, type);
            }
        }
    }

    /**
     * Returns null when the file is missing or reading fails. An existing empty file gives an
     * empty string, which then fails JSON parsing in InAppPurchaseData.fromJson and yields null
     * there.
     */
    private String readFileOrNull(File file) {
        StringBuilder sb = new StringBuilder();
        String contents = null;
        char[] buf = new char[1024];
        try {
            try (FileReader fr = new FileReader(file)) {
                while (true) {
                    int count = fr.read(buf, 0, buf.length);
                    if (count <= 0)
                        break;
                    sb.append(buf, 0, count);
                }
            }
            contents = sb.toString();
        } catch (FileNotFoundException e) {
            // File does not exist. Ignore.
        } catch (IOException e) {
            GoogleServicesLog.e(e);
        }
        return contents;
    }

    /**
     * Processes inapp first and then subs. The cache file of a type is rewritten only when its
     * response code was RESULT_OK, so a failed query leaves the previous cache in place.
     */
    private void checkAlreadyPurchased() throws RemoteException, InterruptedException {
        String ourPackageName = context.getPackageName();
        boolean inappChanged = false;
        boolean subsChanged = false;

        Bundle bundleRes = getInAppBillingService().getPurchases(MINIMUM_API_VERSION, packageName, "inapp", null);
        if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(bundleRes), "inapp")) {
            inappChanged = saveJson(getInAppPurchaseDataFromBundle(bundleRes), "inapp");
        }

        Bundle bundleResSubs = getInAppBillingService().getPurchases(MINIMUM_API_VERSION, packageName, "subs", null);
        if (handleGetPurchasesResult(ourPackageName, getInAppPurchaseDataFromBundle(bundleResSubs), "subs")) {
            subsChanged = saveJson(getInAppPurchaseDataFromBundle(bundleResSubs), "subs");
        }
    }

    /**
     * Reads the current cache file, if any, and writes the new JSON only when the content differs
     * or no file exists. It returns true only after a write. An IOException during the write is
     * logged and gives false.
     */
    private boolean saveJson(InAppPurchaseData inAppPurchaseData, String type) {

        try {
            String currentContents = null;
            try (FileInputStream fis = context.openFileInput(type + ".json")) {
                char[] chars = new char[1024];
                try (InputStreamReader isr = new InputStreamReader(fis)) {
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        int count = isr.read(chars, 0, chars.length);
                        if (count < 0)
                            break;
                        sb.append(chars, 0, count);
                    }
                    currentContents = sb.toString();
                }
            } catch (FileNotFoundException e) {
                // Ignore - file not found;
            } catch (IOException ex) {
                GoogleServicesLog.e(ex);
            }

            String newContents = inAppPurchaseData.getJsonString();
            if (currentContents == null || !newContents.equals(currentContents)) {
                // World-readable so that other apps can pick up these purchases.
                try (FileOutputStream fos = context.openFileOutput(type + ".json", Context.MODE_WORLD_READABLE);
                     OutputStreamWriter osw = new OutputStreamWriter(fos)) {
                    osw.write(newContents);
                }
                return true;
            }

        } catch (IOException ex) {
            GoogleServicesLog.e(ex);
        }

        return false;
    }

    /**
     * The steps run in this order: support check, refresh of owned purchases, a new random
     * payload, then the buy intent. A new payload is set before getBuyIntent, so it replaces any
     * earlier one. Only the result of the latest request can then pass the payload check.
     */
    public void startPurchaseProcessAsync(final Activity activity, final int requestCode, final String productId, final boolean isSubscription, String source) {
        purchaseSource  = source;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkBillingSupported();
                    checkAlreadyPurchased();
                    payload.set(Long.toString(new SecureRandom().nextLong()));
                    final Bundle bundleRes = getInAppBillingService().getBuyIntent(MINIMUM_API_VERSION, packageName,
                            productId, isSubscription ? "subs" : "inapp", payload.get());
                    ResponseCode responseCode = ResponseCode
                            .valueOf(bundleRes.getInt("RESPONSE_CODE"));
                    log("resp code for intent getting: " + responseCode);
                    if (responseCode == ResponseCode.RESULT_OK) {
                        final PendingIntent pendingIntent = bundleRes.getParcelable("BUY_INTENT");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted to the handler because the purchase activity must be
                                // started from the UI thread, not from the executor.
                                startInAppPurchaseIntent(activity, pendingIntent, requestCode);
                            }
                        });
                    } else if (responseCode == ResponseCode.RESULT_ITEM_ALREADY_OWNED) {
                        // The product is already owned, so no purchase screen is shown; a re-check
                        // makes sure the license is applied.
                        checkAlreadyPurchasedAsync();
                    } else {
                        checkResponseCode(responseCode);
                    }
                } catch (RemoteException e) {
                    reportServiceCommunicationErrorToUI();
                    GoogleServicesLog.e(e);
                } catch (InterruptedException e) {
                    GoogleServicesLog.e(e);
                } catch (InAppBillingUserCancelledException e) {
                    /* noop */
                } catch (InAppBillingException e) {
                    GoogleServicesLog.e(e);
                    reportErrorToUI(e.getMessage());
                }
            }
        });
    }

    /**
     * An empty fill-in Intent and zero flag masks start the PendingIntent unchanged. The result
     * then arrives through the activity's onActivityResult with the given requestCode.
     */
    private void startInAppPurchaseIntent(Activity activity, PendingIntent pendingIntent, int requestCode) {
        try {
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (IntentSender.SendIntentException e) {
            GoogleServicesLog.e(e);
        }
    }

    /**
     * The caller must pass the data Intent received in onActivityResult for the request code given
     * to startPurchaseProcessAsync. Only a fresh purchase triggers both the re-check and the
     * conversion report; the already-owned path has queued its own re-check during processing.
     */
    public void onInAppPurchaseResult(Intent data) {
        InAppPurchaseActivityResult res = processInAppPurchaseActivityResult(data);
        if (res.state == InAppPurchaseActivityResultState.OK_PURCHASED) {
            checkAlreadyPurchasedAsync();
            logConversionToECommerceAnalyticsInBackground(res);
        }
    }

    /**
     * Runs on the executor so the SKU lookup happens off the UI thread. It does not run
     * checkBillingSupported first.
     */
    private void logConversionToECommerceAnalyticsInBackground(final InAppPurchaseActivityResult res) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String transactionId = "GooglePlay:" + res.purchase.orderId;
                String affiliation = "Google Play";
                String productId = res.purchase.productId;
                try {
                    Map<String, SkuDetails> skuDetails = getSkuDetails(Collections.singleton(productId));
                    SkuDetails productSkuDetails = skuDetails.get(productId);
                    String productName = res.purchase.productId;
                    boolean isSubscription = "subs".equals(productSkuDetails.type);
                    String productCategory = isSubscription  ? "Subscription" : "In-app purchase";
                    // Example: a 1000000-micro subscription gives 1.0 * 0.7 = 0.7, which the line
                    // below doubles to 1.4; the same price for an inapp product stays at 0.7.
                    double price = productSkuDetails.priceInMicros / 1000000.0 * REVENUE_AFTER_GOOGLE_FACTOR;
                    if (isSubscription) {
                        price *= SUBSCRIPTION_LIFETIME_VALUE_FACTOR;
                    }
                    String currencyCode = productSkuDetails.currencyCode;
                    logConversion(context, transactionId, affiliation, productId, productName, productCategory, price, currencyCode);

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
     * Only the split-test names, the purchase source and the time since install are passed on to
     * Analytics here.
     */
    private void logConversion(Context context, final String transactionId, final String affiliation, final String productId,
            final String productName, final String productCategory, final double price, final String currencyCode) {
        Analytics.SplitTest.logConversion(context, "FullVersion");
        Analytics.SplitTest.logConversion(context, "Product_" + productId);
        Analytics.logEvent(context, "Conversion_PurchaseFrom", "PurchasedFrom: " + purchaseSource);
        long evenTime = getMillisSinceInstall(context);
        // Each line uses integer division of the same elapsed time. For example, 5400000 ms gives
        // "90m", "1h" and "0d".
        Analytics.logEvent(context, "Conversion_PurchaseMinutesAfterInstall", (evenTime/60000) + "m");
        Analytics.logEvent(context, "Conversion_PurchaseHoursAfterInstall", (evenTime/(3600000)) + "h");
        Analytics.logEvent(context, "Conversion_PurchaseDaysAfterInstall", (evenTime/(86400000)) + "d");
    }

    /**
     * Uses the package's firstInstallTime. It returns 0 if the package cannot be found, so the
     * install-time events would then read 0.
     */
    private static long getMillisSinceInstall(Context context) {
        try {
            long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).firstInstallTime;
            return System.currentTimeMillis() - firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }


    /**
     * OK_ALREADY_OWNED still carries a verified purchase, while ERROR never does.
     */
    private enum InAppPurchaseActivityResultState {
        OK_PURCHASED,
        OK_ALREADY_OWNED,
        ERROR
    }

    private boolean hasInAppBillingPermission() {
        int res = context.checkCallingOrSelfPermission("com.android.vending.BILLING");
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each early exit (no Play Store, no billing service, failed bind request or
     * SecurityException) sets initComplete and wakes waiters. That way, getInAppBillingService
     * returns null instead of blocking forever. On success, initComplete is set only later, in
     * onServiceConnected.
     */
    private void ensureBindToMarketServiceRequested() {
        try {
            synchronized (syncLock) {
                isGooglePlayStoreInstalled = isGooglePlayStoreInstalled();
                if (!isGooglePlayStoreInstalled) {
                    initComplete = true;
                    syncLock.notify();
                    log("Google Play Store not installed.");
                    return;
                }
            }

            // The connection is assigned before bindService is called, so shutdown can find it
            // whenever a bind was requested.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    log("service disconnected.");
                    bindRequestedSuccessfully = false;
                    synchronized (syncLock) {
                        inAppBillingService = null;
                        initComplete = false;
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    log("service connected.");
                    synchronized (syncLock) {
                        inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                        initComplete = true;
                        syncLock.notifyAll();
                    }
                    checkAlreadyPurchasedAsync();
                }
            };
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");

            synchronized(syncLock) {
                // An empty query result means no service answers the bind action inside the Play
                // Store package.
                isGooglePlayStoreIabServiceAvailable = !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty();
                if (!isGooglePlayStoreIabServiceAvailable) {
                    log("Google Play Store IAB Service not found.");
                    initComplete = true;
                    syncLock.notifyAll();
                    return;
                }
            }

            boolean bindResult = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            synchronized(syncLock) {
                isGooglePlayStoreIabServiceBindRequestedSuccessfully = bindResult;
                if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
                    log("Google Play Store IAB Service bind request failed.");
                    initComplete = true;
                    syncLock.notifyAll();
                    return;
                }
            }
            log("Google Play Store IAB bind requested.");
            if (bindResult) {
                bindRequestedSuccessfully = true;
            }
        } catch (SecurityException e) {
            GoogleServicesLog.e(e);
            synchronized(syncLock) {
                isGooglePlayStoreIabServiceBindRequestedSuccessfully = false;
                initComplete = true;
                syncLock.notifyAll();
            }
        }
    }
    
    /**
     * Returns the purchase only if the signature is valid, the token is not made of digits alone,
     * the payload matches (fresh purchases only) and the state is PURCHASED or REFUNDED.
     * packageName chooses the verification key. The license callback is posted to the handler
     * before the value is returned.
     */
    private VerifiedPurchase processInAppPurchaseData(String packageName, String data, String signature, boolean justPurchased) {
        log("Processing data: " + data);
        log("...with signature: " + signature);
        VerifiedPurchase vp = Security.verifyPurchase(data, signature,
                getPublicKeyBytes(packageName));
        if (vp != null) {
            if (vp.purchaseToken.matches("[0-9]*")) {
                return null;
            }
            log("Purchase verified");
            if (justPurchased) {
                String payloadCheck = payload.get();
                if (!payloadCheck.equals(vp.developerPayload)) {
                    log("Invalid payload");
                    return null;
                }
            }
            if (vp.purchaseState == PurchaseState.PURCHASED || vp.purchaseState == PurchaseState.REFUNDED) {
                log("Product " + vp.productId + " found in " + vp.packageName);
                final VerifiedPurchase purchase1 = vp;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateLicensed(purchase1.packageName, purchase1.productId);
                    }
                });
                return vp;
            }
        }
        return null;
    }
    
    /**
     * One signed purchase as returned by the service: the raw JSON string and its Base64
     * signature.
     */
    private static class InAppPurchaseDataItem {
        public InAppPurchaseDataItem(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }

        public String data;
        public String signature;
    }
    
    /**
     * Serializable form of a getPurchases result, used for the cached files. The response code is
     * written as its ordinal and read back through ResponseCode.valueOf, so both directions rely
     * on the same constant order.
     */
    private static class InAppPurchaseData {
        public ResponseCode responseCode;
        public List<InAppPurchaseDataItem> items = new ArrayList<InAppPurchaseDataItem>();

        /**
         * Returns null when the JSON is invalid or lacks ResponseCode, items, or a data or
         * signature key in any item.
         */
        public static InAppPurchaseData fromJson(String json) {
            try {
                InAppPurchaseData data = new InAppPurchaseData();
                JSONObject jsonObject = new JSONObject(json);
                data.responseCode = ResponseCode.valueOf(jsonObject.getInt("ResponseCode"));
                JSONArray arr = jsonObject.getJSONArray("items");
                for(int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    InAppPurchaseDataItem data1 = new InAppPurchaseDataItem(o.getString("data"), o.getString("signature"));
                    data.items.add(data1);
                }
                return data;
            } catch (JSONException e) {
                GoogleServicesLog.e(e);
            }
            return null;
        }

        /**
         * Returns an empty string if building the JSON fails.
         */
        public String getJsonString() {
            JSONObject o = new JSONObject();
            JSONArray arr;
            try {
                o.put("ResponseCode", responseCode.ordinal());
                arr = new JSONArray();
                for(InAppPurchaseDataItem item : items) {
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
            return o.toString();
        }
    }

    /**
     * Expects both lists to be present, with the signature at index i belonging to the purchase
     * data at index i.
     */
    private InAppPurchaseData getInAppPurchaseDataFromBundle(Bundle bundleRes) {
        InAppPurchaseData res = new InAppPurchaseData();
        res.responseCode = ResponseCode.valueOf(bundleRes.getInt("RESPONSE_CODE"));
        ArrayList<String> datas = bundleRes.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = bundleRes.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for(int i = 0; i < datas.size(); i++) {
            String data = datas.get(i);
            String signature = signatures.get(i);
            res.items.add(new InAppPurchaseDataItem(data, signature));
        }
        return res;
    }

    /**
     * Returns false without processing anything when the code is not RESULT_OK. Otherwise every
     * item is verified and licensed individually, and one bad item does not stop the rest.
     */
    private boolean handleGetPurchasesResult(String packageName, InAppPurchaseData inAppPurchaseData, String type) {
        if(inAppPurchaseData.responseCode != ResponseCode.RESULT_OK) {
            log("Response code for checking purchases in " + packageName + " (" + type + "): " + inAppPurchaseData.responseCode);
            return false;
        }
        log("Response code for checking purchases in " + packageName + " (" + type + "): " + inAppPurchaseData.responseCode +
            " - number of datas: "
            + inAppPurchaseData.items.size());

        for(InAppPurchaseDataItem item : inAppPurchaseData.items) {
            processInAppPurchaseData(packageName, item.data, item.signature, false);
        }
        return true;
    }
    
    /**
     * Blocks the calling thread, normally the executor, until the bind attempt signals. The return
     * value is null whenever the attempt ended without a connection.
     */
    private IInAppBillingService getInAppBillingService() throws InterruptedException {
        synchronized (syncLock) {
            if (!initComplete) {
                log("Waiting for bound service");
                syncLock.wait();
            }
            return inAppBillingService;
        }
    }
    
    /**
     * Both inapp and subs billing must report RESULT_OK, so a device lacking subscription support
     * fails every flow that calls this.
     */
    private void checkBillingSupported() throws InterruptedException, InAppBillingException,
            InAppBillingUserCancelledException, RemoteException {
        if (!isGooglePlayStoreInstalled) {
            throw new InAppBillingException("Google Play store is not installed. Please install it and restart the app.");
        }

        if (!isGooglePlayStoreIabServiceAvailable) {
            throw new InAppBillingException("Google Play store IAB service is not available. Please install the latest version " +
                    "of the Google Play Store and restart your device.");
        }

        if (!isGooglePlayStoreIabServiceBindRequestedSuccessfully) {
            throw new InAppBillingException("Google Play store IAB service bind requested failed. Please install the latest version " +
                    "of the Google Play Store and restart your device.");
        }

        ResponseCode resInapp = ResponseCode.valueOf(getInAppBillingService().isBillingSupported(MINIMUM_API_VERSION, packageName, "inapp"));
        checkResponseCode(resInapp);
        ResponseCode resSubs = ResponseCode.valueOf(getInAppBillingService().isBillingSupported(MINIMUM_API_VERSION, packageName, "subs"));
        checkResponseCode(resSubs);
    }
    
    /**
     * The switch covers all nine constants, so the default branch is reached only if ResponseCode
     * gains new values.
     */
    private static void checkResponseCode(ResponseCode res) throws InAppBillingUserCancelledException, InAppBillingException {
        switch (res) {
            case RESULT_OK: return;
            case RESULT_USER_CANCELED: throw new InAppBillingUserCancelledException();
            case RESULT_BILLING_UNAVAILABLE: throw new InAppBillingException("In-app billing not supported. Upgrade to a newer version of the Play Store.");
            case RESULT_SERVICE_UNAVAILABLE: throw new InAppBillingException("In-app billing not available. Check your network connection!");
            case RESULT_DEVELOPER_ERROR: throw new InAppBillingException("Internal error in in-app billing (DEVELOPER_ERROR).");
            case RESULT_ERROR: throw new InAppBillingException("Error in in-app billing. Check your network connection!");

            case RESULT_ITEM_ALREADY_OWNED: throw new InAppBillingException("Error in in-app billing (ITEM_ALREADY_OWNED).");
            case RESULT_ITEM_NOT_OWNED: throw new InAppBillingException("Error in in-app billing (ITEM_NOT_OWNED).");
            case RESULT_ITEM_UNAVAILABLE: throw new InAppBillingException("Error in in-app billing (ITEM_UNAVAILABLE).");
            default:
                throw new InAppBillingException("Internal error in in-app billing (unexpected response code).");
        }
    }
    
    /**
     * Posts to the handler so the Toast is created on that thread, even when the error comes from
     * the executor.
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
        reportErrorToUI(COMMUNICATION_ERROR);
    }

    /**
     * Sized one over capacity because log adds an entry before trimming, so the deque briefly
     * holds LOG_CAPACITY + 1 entries.
     */
    private ArrayDeque<String> lastLogEntries = new ArrayDeque<String>(LOG_CAPACITY + 1);
    private Object logLock = new Object();
	/**
	 * Set by startPurchaseProcessAsync and later reported with the conversion, so it always names
	 * the source of the latest purchase attempt.
	 */
	private String purchaseSource = "";

    /**
     * A message equal to the last stored entry is not stored again, although it is still sent to
     * logcat while DEBUG is on. Example: logging A, A, B stores A and B. Adding the 2001st
     * distinct entry drops the oldest one.
     */
    public void log(String msg) {
        if (DEBUG) {
            GoogleServicesLog.d("In-app Billing: " + msg);
        }
        synchronized(logLock) {
            if (lastLogEntries.isEmpty() || !msg.equals(lastLogEntries.getLast())) {
                lastLogEntries.addLast(msg);
                while (lastLogEntries.size() > LOG_CAPACITY) {
                    lastLogEntries.removeFirst();
                }
            }
        }
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate it while logging continues.
     */
    public List<String> getLastLogEntries() {
        synchronized (logLock) {
            return new ArrayList<String>(lastLogEntries);
        }
    }

    /**
     * S is the state permutation and T is the key repeated to 256 bytes. Because encrypt changes
     * S, each instance produces one continuous keystream, and verifyPurchase builds a new instance
     * for every decryption.
     */
    private static class RC4 {

        private final byte[] S = new byte[256];
        private final byte[] T = new byte[256];
        private final int keylen;

        public RC4(final byte[] key) {
            // The key must be between 1 and 256 bytes long, or an IllegalArgumentException is
            // thrown.
            if (key.length < 1 || key.length > 256) {
                throw new IllegalArgumentException(
                    "key must be between 1 and 256 bytes");
            } else {
                keylen = key.length;
                for (int i = 0; i < 256; i++) {
                    S[i] = (byte) i;
                    T[i] = key[i % keylen];
                }
                int j = 0;
                byte tmp;
                for (int i = 0; i < 256; i++) {
                    // Adding signed bytes still gives the right index after masking with 0xFF: a
                    // stored -1 adds the same value as 255 modulo 256.
                    j = (j + S[i] + T[i]) & 0xFF;
                    tmp = S[j];
                    S[j] = S[i];
                    S[i] = tmp;
                }
            }
        }

        /**
         * For each input byte, i and j advance, S[i] and S[j] are swapped, and the byte is XORed
         * with S[(S[i] + S[j]) & 0xFF]. Applying the same keystream twice gives back the input,
         * which is why decrypt simply calls encrypt.
         */
        public byte[] encrypt(final byte[] plaintext) {
            final byte[] ciphertext = new byte[plaintext.length];
            int i = 0, j = 0, k, t;
            byte tmp;
            for (int counter = 0; counter < plaintext.length; counter++) {
                i = (i + 1) & 0xFF;
                j = (j + S[i]) & 0xFF;
                tmp = S[j];
                S[j] = S[i];
                S[i] = tmp;
                t = (S[i] + S[j]) & 0xFF;
                k = S[t];
                ciphertext[counter] = (byte) (plaintext[counter] ^ k);
            }
            return ciphertext;
        }

        public byte[] decrypt(final byte[] ciphertext) {
            return encrypt(ciphertext);
        }
    }

	/**
	 * Packages whose cached inapp.json and subs.json files are read by
	 * checkAlreadyPurchasedOtherApps. This app's own package may appear in the set; it is skipped
	 * there.
	 */
	protected abstract Set<String> getInAppPurchaseExposingPackageNames();
}
