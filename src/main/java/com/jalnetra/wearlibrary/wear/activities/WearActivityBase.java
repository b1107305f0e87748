/*
 * Base activity for watch screens. onCreate finishes the activity early on Android older than
 * Lollipop or when Google Play services is not ready; otherwise it inflates a shared base layout
 * holding a drawer, a keyboard, a lock screen and an ambient time view. Subclass content set
 * through setContentView goes into the drawer and is registered with the keyboard, so it can only
 * be set after this class's onCreate has run. Ambient, activity-result and destroy callbacks are
 * passed on to the keyboard and drawer. Optional features are an asset-loading progress screen,
 * permission requests with a follow-up runnable, a companion-app install prompt, and a loop of
 * continuous speech recognition that feeds the content view.
 */
package com.jalnetra.wearlibrary.wear.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.playstore.PlayStoreAvailability;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.connection.CompanionApp;
import com.jalnetra.wearlibrary.wear.features.AssetLoader;
import com.jalnetra.wearlibrary.wear.util.VersionHelper;
import com.jalnetra.wearlibrary.wear.util.WatchLayout;
import com.jalnetra.wearlibrary.wear.views.ActivityDrawer;
import com.jalnetra.wearlibrary.wear.views.Keyboard;
import com.jalnetra.wearlibrary.wear.views.SpeechRecognizerView;
import com.jalnetra.wearlibrary.wear.views.SwipeDismissLayout;
import com.jalnetra.wearlibrary.wear.views.WearLinearLayout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WearActivityBase extends WearableActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code passed to CompanionAppInstallActivity.show; onActivityResult matches it to
     * close this activity once the install screen returns RESULT_OK.
     */
    private static final int REQUEST_INSTALL_COMPANION = 23214;
    /**
     * Request code used for every permission request made through checkPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 32443;

    public WearActivityBase() {
    }

    private Keyboard keyboard;
    private ActivityDrawer activityDrawer;

    /**
     * Follow-up set by the latest checkPermissions call; each call replaces it, so only the most
     * recent request's runnable runs on a result.
     */
    private Runnable permissionsGrantedRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the ambient callbacks overridden below, which show the time view and dim the
        // lock screen.
        setAmbientEnabled();
        // Runs before any layout code so that isRoundWatchLayout, which reads
        // WatchLayout.isRoundWatch, sees the initialised value.
        WatchLayout.init(this);

        // Each early exit finishes and returns before the base layout is inflated, so the view
        // fields stay null; onDestroy guards the drawer for that reason.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, R.string.android_version_outdated, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        int gpaResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // An outdated Play services version gets its own message; any other non-success code shows
        // the library's error string followed by the numeric code in brackets.
        if (gpaResult == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            Toast.makeText(this, R.string.google_play_services_oudated, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (gpaResult != ConnectionResult.SUCCESS) {
            String gpaErrorStr = GoogleApiAvailability.getInstance().getErrorString(gpaResult);
            Toast.makeText(this, gpaErrorStr + " (" + gpaResult + ")", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Calls the superclass method directly, because this class's own setContentView overrides
        // route into the drawer, which does not exist until this layout is inflated.
        super.setContentView(R.layout.activity_base);

        timeView = (TextView) findViewById(R.id.activityBaseTimeView);
        lockScreenView = findViewById(R.id.activityBaseLockScreen);
        activityDrawer = (ActivityDrawer) findViewById(R.id.activityBaseDrawer);
        keyboard = (Keyboard) findViewById(R.id.activityBaseKeyboard);

        // Setup swipe-to-dismiss layout
        SwipeDismissLayout swipeDismissLayout = (SwipeDismissLayout) findViewById(R.id.activityBaseSwipeDismissLayout);
        final View swipeDismissLayoutContent = findViewById(R.id.activityBaseSwipeDismissLayoutContent);
        swipeDismissLayout.setOnDismissedListener(new SwipeDismissLayout.OnDismissedListener() {
            @Override
            public void onDismissed(SwipeDismissLayout layout) {
                finish();
            }
        });
        // Moves the content along with the swipe so it follows the finger, and resets the offset
        // to 0 when the swipe is cancelled; a completed swipe finishes the activity.
        swipeDismissLayout.setOnSwipeProgressChangedListener(new SwipeDismissLayout.OnSwipeProgressChangedListener() {
            @Override
            public void onSwipeProgressChanged(SwipeDismissLayout layout, float progress, float translate) {
                swipeDismissLayoutContent.setTranslationX(translate);
            }

            @Override
            public void onSwipeCancelled(SwipeDismissLayout layout) {
                swipeDismissLayoutContent.setTranslationX(0);
            }
        });

        // Forward the watch layout callback of a throwaway layout to this activity
        new WearLinearLayout(this) {
            @Override
            protected void onApplyWatchLayout() {
                WearActivityBase.this.onApplyWatchLayout();
            }
        };
    }

    /**
     * Keeps the display awake while the window flag is set; passing false clears it again.
     */
    protected void setKeepScreenOn(boolean on) {
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates without a parent and hands the view to the View overload, so both overloads
        // place content the same way.
        setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Content lives inside the drawer rather than the window. It is also kept in contentView
        // so the speech callbacks can reach it, and registered with the keyboard.
        activityDrawer.setContentView(view);
        contentView = view;
        keyboard.registerContentView(view);
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public ActivityDrawer getDrawer() {
        return activityDrawer;
    }


    public boolean isRoundWatchLayout() {
        return WatchLayout.isRoundWatch;
    }
    /**
     * Empty hook for subclasses, invoked through the throwaway WearLinearLayout created at the end
     * of onCreate.
     */
    protected void onApplyWatchLayout() {

    }









    /** Ambient Mode **/

    private TextView timeView;
    /**
     * Overlay that covers the drawer during asset loading; its background turns black in ambient
     * mode and white when ambient mode ends.
     */
    private View lockScreenView;

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        // Show the time view
        timeView.setVisibility(View.VISIBLE);
        timeView.setText(getTimeText());

        // Enter ambient mode for lock screen, keyboard and drawer
        lockScreenView.setBackgroundColor(Color.BLACK);
        getKeyboard().onEnterAmbient(ambientDetails);
        getDrawer().onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        // Hide the time view
        timeView.setVisibility(View.GONE);
        lockScreenView.setBackgroundColor(Color.WHITE);
        getKeyboard().onExitAmbient();
        getDrawer().onExitAmbient();
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
        // Refreshes the clock text on each ambient update tick before passing the tick on to the
        // keyboard and drawer.
        timeView.setText(getTimeText());
        getKeyboard().onUpdateAmbient();
        getDrawer().onUpdateAmbient();
    }

    private String getTimeText() {
        // Formats the current time in the default locale's short time style.
        return SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date());
    }











    /** Asset Loading **/

    protected void loadAssets() {
        // Each callback returns at once if the activity is already destroyed, since loading can
        // finish after the activity has gone. While loading runs, the lock screen replaces the
        // drawer.
        AssetLoader.startLoadingInForeground(this, new AssetLoader.Callback() {
            @Override
            public void onStartLoadingAssets() {
                if (isDestroyed()) {
                    return;
                }

                lockScreenView.setVisibility(View.VISIBLE);
                activityDrawer.setVisibility(View.GONE);

                TextView tv = (TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel);
                tv.setText(getResources().getString(R.string.installing, "0%"));
            }

            @Override
            public void onDoneLoadingAssets() {
                if (isDestroyed()) {
                    return;
                }

                lockScreenView.setVisibility(View.GONE);
                activityDrawer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressedLoadingAssets(int progress) {
                if (isDestroyed()) {
                    return;
                }

                ProgressBar p = (ProgressBar) lockScreenView.findViewById(R.id.activityBaseLockScreenProgress);
                p.setProgress(progress);

                TextView tv = (TextView) lockScreenView.findViewById(R.id.activityBaseLockScreenLabel);
                // The percentage is built as text, e.g. progress 42 gives "42%" inserted into the
                // installing string.
                tv.setText(getResources().getString(R.string.installing, progress + "%"));
            }
        });
    }







    /** Activity **/


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the keyboard and drawer first, whatever its request code; only then
        // is the companion-install result checked.
        getKeyboard().onActivityResult(requestCode, resultCode, data);
        activityDrawer.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_INSTALL_COMPANION && resultCode == Activity.RESULT_OK) {
            // Close this activity when the companion install activity returns OK
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The drawer is missing if onCreate finished early
        if (activityDrawer != null) {
            activityDrawer.onActivityDestroy();
        }
        // Releases the recognizer created by startSpeechRecognition; it is null if speech
        // recognition was never enabled.
        if (speechRecognizer != null) speechRecognizer.destroy();
    }














    /** Permissions **/

    protected void checkPermissions(String... permissions) {
        // Requests the permissions without any follow-up runnable.
        checkPermissions(null, permissions);
    }

    protected void checkPermissions(Runnable permissionsGranted, String... permissions) {
        this.permissionsGrantedRunnable = permissionsGranted;
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after any permission result, whether granted or denied, so the runnable itself must
        // re-check the permission, as setSpeechRecognitionEnabledAlways does.
        if (permissionsGrantedRunnable != null) permissionsGrantedRunnable.run();
    }


    /** Companion App Detection **/

    protected void showInstallCompanionAppIfNotInstalled(int reason, boolean forceShow) {
        // Shows the install screen only on Wear 2 when the companion has never connected and the
        // install was not skipped. It also needs either forceShow or a phone Play Store state
        // other than unavailable.
        if (VersionHelper.isAndroidWear2(this)
                && !CompanionApp.hasEverConnected(this)
                && !CompanionApp.installHasBeenSkipped(this)
                && (forceShow || PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(this) != PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE)) {
            CompanionAppInstallActivity.show(this, REQUEST_INSTALL_COMPANION, reason, forceShow);
        }
    }


    /** Speech Recognition **/

    private View contentView;
    /**
     * Created once on the first successful start and reused; onResume and onPause restart and
     * cancel it.
     */
    private SpeechRecognizer speechRecognizer;
    /**
     * Set once speech recognition is requested; startSpeechRecognition refuses to run without it.
     */
    private boolean speechRecognitionAlways;

    /**
     * Listens for speech while the activity is in front and hands volume, results and the
     * recognizer's state to the content view, if it is a SpeechRecognizerView. After each result the
     * content view's done callback starts listening again.
     */
    protected void setSpeechRecognitionEnabledAlways() {
        speechRecognitionAlways = true;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startSpeechRecognition();
        } else {
            // Reports the disabled state to the content view while the permission request is
            // pending.
            onSpeechRecognizerEnabledChange(false);
            checkPermissions(new Runnable() {
                @Override
                public void run() {
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                        startSpeechRecognition();
                }
            }, Manifest.permission.RECORD_AUDIO);
        }
    }

    private void startSpeechRecognition() {
        // When recognition cannot start (not requested, activity destroyed, or no recognition
        // service), the content view is told it is disabled.
        if (!speechRecognitionAlways || isDestroyed() || !SpeechRecognizer.isRecognitionAvailable(this)) {
            onSpeechRecognizerEnabledChange(false);
            return;
        }
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            // The listener keeps the loop going: every outcome except a permission error ends in
            // another listen call, either at once or through the content view's done callback.
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    onSpeechRecognizerEnabledChange(true);
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                    // About -2 dB is silence and 10 dB loud speech.
                    if (contentView instanceof SpeechRecognizerView)
                        ((SpeechRecognizerView) contentView).onSpeechVolumeChanged(Math.max(0, Math.min(100, (int) ((rmsdB + 2) * 100 / 12))), false);
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                    if (contentView instanceof SpeechRecognizerView)
                        ((SpeechRecognizerView) contentView).onSpeechVolumeChanged(0, true);
                }

                @Override
                public void onError(int error) {
                    // A permission error ends the loop and reports the disabled state; any other
                    // error starts listening again at once.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        onSpeechRecognizerEnabledChange(false);
                    } else {
                        listen();
                    }
                }

                @Override
                public void onResults(Bundle results) {
                    List<String> variants = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // With no variants, or with content that cannot take them, listening restarts
                    // at once. Otherwise the restart waits until the view runs the supplied
                    // runnable.
                    if (variants == null || variants.isEmpty() || !(contentView instanceof SpeechRecognizerView)) {
                        listen();
                        return;
                    }
                    ((SpeechRecognizerView) contentView).onSpeechRecognized(variants, new Runnable() {
                        @Override
                        public void run() {
                            listen();
                        }
                    });
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
        }
        listen();
    }

    private void listen() {
        // Does nothing before the recognizer exists or once the activity is finishing or
        // destroyed, which stops the loop.
        if (speechRecognizer != null && !isFinishing() && !isDestroyed()) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Uses the free-form language model, so results are plain dictation rather than
            // search-style queries.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizer.startListening(intent);
        }
    }

    private void onSpeechRecognizerEnabledChange(boolean enabled) {
        if (contentView instanceof SpeechRecognizerView)
            ((SpeechRecognizerView) contentView).onSpeechRecognizerEnabledChange(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the loop only if recognition was started earlier; onPause cancels the current
        // session and reports the disabled state.
        if (speechRecognizer != null)
            listen();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            onSpeechRecognizerEnabledChange(false);
        }
    }
}
