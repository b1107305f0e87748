/*
 * Shows the mail accounts to share a text, subject and optional file from, then hands the chosen
 * account and the shared data to MailChooseRecipientActivity. Whether a phone-side file URI came
 * in the launching intent decides two things: the path taken at the end (share versus
 * shareStandalone), and whether the watch app, when running standalone, first asks to install the
 * phone companion instead of listing accounts. The account list arrives asynchronously through
 * MailApi.queryAccounts. A single account skips the list and redirects at once. Request codes tie
 * the recipient screen and the install dialog back to onActivityResult, which decides when this
 * screen closes.
 */
package com.jalnetra.wearmail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.jalnetra.wearlibrary.wear.activities.ConfirmActivity;
import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.connection.WatchApp;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneIntents;
import com.jalnetra.wearlibrary.wear.features.WearIntents;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.ListActivityLayout;
import com.jalnetra.wearlibrary.wear.views.WearListView;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

/**
 * Choose a user account to compose email from
 */
@ClassMetadata(clazz = -2129682702921153408L, container = -2129682702921153408L, user = true)
public class MailChooseComposeAccountActivity extends WearActivityBase {
    /**
     * Read at the start of every method in this class; when true, the method passes its id and
     * arguments to RT.onEnter before doing its own work.
     */
    @OnEnterToggle
    private static boolean $ON_ENTER_TOGGLE;
    /**
     * Read in every catch block here; when true, the caught Throwable is passed to RT.onThrow
     * along with the method id and arguments before being rethrown.
     */
    @OnThrowToggle
    private static boolean $ON_THROW_TOGGLE;
    /**
     * Both recipient paths start the next screen with this code, and onActivityResult finishes
     * this activity only when a result with this code comes back RESULT_OK.
     */
    @FieldMetadata(field = 803311979369978165L)
    private static final int REQUEST_CODE_COMPOSE = 7538;
    /**
     * Passed to ConfirmActivity.show for the companion-install question; onActivityResult reads
     * the answer under this code.
     */
    @FieldMetadata(field = 55858971770181543L)
    private static final int REQUEST_COMPANION_INSTALL = 1522;

    /**
     * Keeps a repeated single-account delivery from starting the recipient screen twice; onCreate
     * resets it to false just before the account query is issued.
     */
    @FieldMetadata(field = -5136763893933935888L)
    private boolean hasRedirected;

    static {
        // Registers this class with RT once, when the class is initialised, before any instance
        // method can report to it.
        RT.onClassInit(MailChooseComposeAccountActivity.class);
    }

    /**
     * The constructor does nothing beyond the entry and throw reporting.
     */
    @MethodMetadata(method = -1037226889717736628L)
    public MailChooseComposeAccountActivity()
    {
        // Every method here follows this try/catch shape: the exception is optionally reported and
        // then rethrown unchanged, so callers see the same failure as without the reporting.
        try {
            if ($ON_ENTER_TOGGLE) {
                RT.onEnter(-1779127677548838043L, null);
            }
        } catch (Throwable e) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow(e, -1779127677548838043L, null);
            }
            throw e;
        }
    }

    @MethodMetadata(method = -740922232239741453L)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        try {
            // Runs before the entry report and before super.onCreate, giving RT this activity and
            // a fixed set of configuration values.
            RT.onContext(this, 1614865772526L, "mailWearRelease", "45e26aea", true, false,
                    "https://probes.probelytics.com/project/YOUR_PROJECT_ID/audience/dev/current.probes",
                    "https://probes.probelytics.com/project/YOUR_PROJECT_ID/audience/public/current.probes",
                    "https://ingest.probelytics.com/api/report/v1alpha1/data/project/YOUR_PROJECT_ID");
            if ($ON_ENTER_TOGGLE) {
                RT.onEnter(-1015669137701502000L, this, savedInstanceState);
            }

            super.onCreate(savedInstanceState);

            // Records a page view under the "Mail" category each time the screen is created.
            Analytics.logPageView(this, "Mail", "Show share mail");

            Intent intent = getIntent();
            // Any of these extras may be absent and come back null; only phoneFileUri is tested,
            // and it alone picks the phone or standalone path.
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            final String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // Read with a plain string key, unlike the thumbnail key that comes from WearIntents.
            final Uri phoneFileUri = intent.getParcelableExtra("EXTRA_PHONE_FILE_URI");
            final byte[] phoneFileThumbnail = intent.getByteArrayExtra(WearIntents.EXTRA_PHONE_FILE_THUMBNAIL);
            final Uri wearFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            // The layout is attached before the accounts arrive, so the screen shows at once and
            // is filled later by setListItems.
            final ListActivityLayout layout = new ListActivityLayout(this);
            setContentView(layout);
            layout.setEmptyText(R.string.no_accounts);
            // Each row is one account name string, shown as its own text with the same write icon
            // and primary colour for every account.
            layout.setListAdapter(new WearListViewAdpater<String>() {
                @OnEnterToggle
                private static boolean $ON_ENTER_TOGGLE;
                @OnThrowToggle
                private static boolean $ON_THROW_TOGGLE;

                static {
                    RT.onClassInit(MethodHandles.lookup().lookupClass());
                }

                @MethodMetadata(method = 3373175116994831135L)
                @Override
                public int getBulletColor(String data) {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(2361321697274769753L, this, data);
                        }

                        // The colour is taken from the outer activity's resources, because the
                        // adapter has no context of its own.
                        return MailChooseComposeAccountActivity.this.getResources().getColor(R.color.colorPrimary);
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, 2361321697274769753L, this, data);
                        }
                        throw e;
                    }
                }

                @MethodMetadata(method = 1005016993757838865L)
                @Override
                public int getBulletIcon(String data) {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(-1836224869741237215L, this, data);
                        }

                        return R.drawable.action_write;
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, -1836224869741237215L, this, data);
                        }
                        throw e;
                    }
                }

                @MethodMetadata(method = -202548337828995333L)
                @Override
                public CharSequence getText(String data) {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(7158728088604462375L, this, data);
                        }

                        return data;
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, 7158728088604462375L, this, data);
                        }
                        throw e;
                    }
                }

            });
            // Tapping an account starts the same recipient hand-off as the single-account redirect
            // in onDataReceived.
            layout.setOnItemClickListener(new WearListView.OnItemClickListener<String>() {
                @OnEnterToggle
                private static boolean $ON_ENTER_TOGGLE;
                @OnThrowToggle
                private static boolean $ON_THROW_TOGGLE;

                static {
                    RT.onClassInit(MethodHandles.lookup().lookupClass());
                }

                @MethodMetadata(method = -1202702532723125432L)
                @Override
                public void onItemClick(String data) {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(-412308030654256084L, this, data);
                        }

                        // With a phone file, the phone URI goes to chooseRecipient. Otherwise the
                        // watch-side EXTRA_STREAM URI, possibly null for a text-only share, goes
                        // to chooseRecipientStandalone. The thumbnail is passed on both ways.
                        if(phoneFileUri != null) {
                            chooseRecipient(data, subject, text, phoneFileUri, phoneFileThumbnail);
                        }
                        else {
                            chooseRecipientStandalone(data, subject, text, wearFileUri, phoneFileThumbnail);
                        }
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, -412308030654256084L, this, data);
                        }
                        throw e;
                    }
                }

                @MethodMetadata(method = 100688102292798816L)
                @Override
                public void onItemLongClick(String data) {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(-2974316703920481628L, this, data);
                        }
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, -2974316703920481628L, this, data);
                        }
                        throw e;
                    }
                }

                @MethodMetadata(method = -5534883463963433917L)
                @Override
                public void onTopEmptyRegionClick() {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(2623813595955088147L, this);
                        }
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, 2623813595955088147L, this);
                        }
                        throw e;
                    }
                }

                @MethodMetadata(method = 1470855086684830575L)
                @Override
                public void onTopEmptyRegionLongClick() {
                    try {
                        if ($ON_ENTER_TOGGLE) {
                            RT.onEnter(5567834911520957239L, this);
                        }
                    } catch (Throwable e) {
                        if ($ON_THROW_TOGGLE) {
                            RT.onThrow(e, 5567834911520957239L, this);
                        }
                        throw e;
                    }
                }

            });

            // check if companion install needed
            if(phoneFileUri != null && WatchApp.runStandalone(this)) {
                // A phone-side file while the app runs standalone goes to the install question. In
                // that case the account query is never made, and the outcome is handled under
                // REQUEST_COMPANION_INSTALL in onActivityResult.
                ConfirmActivity.show(
                    this,
                    REQUEST_COMPANION_INSTALL,
                    this.getString(R.string.share_install_companion_description),
                    this.getString(R.string.share_install_companion_question)
                );
            }
            else {
                // Cleared before the query so the first single-account delivery is free to
                // redirect.
                hasRedirected = false;

                // query the account and fill the layout when data is here
                MailApi
                    .getInstance()
                    .queryAccounts(
                        new PhoneData.PhoneDataCallback<ArrayList<String>>() {
                            @OnEnterToggle
                            private static boolean $ON_ENTER_TOGGLE;
                            @OnThrowToggle
                            private static boolean $ON_THROW_TOGGLE;

                            static {
                                RT.onClassInit(MethodHandles.lookup().lookupClass());
                            }

                            // Gives the query the outer activity as its context, since the
                            // anonymous callback is not one itself.
                            @MethodMetadata(method = -1250486300170085384L)
                            @Override
                            public Context getContext() {
                                try {
                                    if ($ON_ENTER_TOGGLE) {
                                        RT.onEnter(-2318307066277621625L, this);
                                    }

                                    return MailChooseComposeAccountActivity.this;
                                } catch (Throwable e) {
                                    if ($ON_THROW_TOGGLE) {
                                        RT.onThrow(e, -2318307066277621625L, this);
                                    }
                                    throw e;
                                }
                            }

                            @MethodMetadata(method = 4298768295810645717L)
                            @Override
                            public void onDataReceived(ArrayList<String> data) {
                                try {
                                    if ($ON_ENTER_TOGGLE) {
                                        RT.onEnter(-2066011752808321420L, this, data);
                                    }

                                    // Exactly one account skips the list: for example a list
                                    // holding just one address redirects with that address. Zero
                                    // or two or more accounts go to the layout instead; for zero,
                                    // R.string.no_accounts was set above as its empty text.
                                    if(data.size() == 1) {
                                        // Only the first single-account delivery starts the
                                        // recipient screen; later ones fall through to finish().
                                        if(!hasRedirected) {
                                            hasRedirected = true;

                                            // redirect user
                                            String account = data.get(0);
                                            // Repeats the phone-or-standalone choice made in
                                            // onItemClick, using the values captured from the
                                            // intent in onCreate.
                                            if(phoneFileUri != null) {
                                                chooseRecipient(account, subject, text, phoneFileUri, phoneFileThumbnail);
                                            }
                                            else {
                                                chooseRecipientStandalone(account, subject, text, wearFileUri, phoneFileThumbnail);
                                            }
                                        }

                                        // end this activity
                                        finish();
                                    }
                                    else {
                                        // Replaces the layout's items with the received accounts,
                                        // so a later delivery overwrites an earlier one.
                                        layout.setListItems(data);
                                    }
                                } catch (Throwable e) {
                                    if ($ON_THROW_TOGGLE) {
                                        RT.onThrow(e, -2066011752808321420L, this, data);
                                    }
                                    throw e;
                                }
                            }

                        }
                    );
            }
        } catch (Throwable e) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow(e, -1015669137701502000L, this, savedInstanceState);
            }
            throw e;
        }
    }

    /**
     * Used when the file lives on the phone. It forwards everything to
     * MailChooseRecipientActivity.share under REQUEST_CODE_COMPOSE, so the recipient screen's
     * result returns to this activity's onActivityResult.
     */
    @MethodMetadata(method = -3677242096328394015L)
    private void chooseRecipient(String account, String subject, String text, Uri fileUri, byte[] fileThumbnail) {
        try {
            if ($ON_ENTER_TOGGLE) {
                RT.onEnter(289804731180976784L, this, account, subject, text, fileUri, fileThumbnail);
            }

            // The account argument is the chosen or only account name string from the list data.
            MailChooseRecipientActivity.share(
                this,
                REQUEST_CODE_COMPOSE,
                account,
                subject,
                text,
                fileUri,
                fileThumbnail
            );
        } catch (Throwable e) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow(e, 289804731180976784L, this, account, subject, text, fileUri, fileThumbnail);
            }
            throw e;
        }
    }

    /**
     * Used when no phone file URI was given. It forwards to shareStandalone with the watch-side
     * URI, which may be null, and with the same request code as the phone path.
     */
    @MethodMetadata(method = -2100759352076735688L)
    private void chooseRecipientStandalone(String account, String subject, String text, Uri fileUri, byte[] fileThumbnail) {
        try {
            if ($ON_ENTER_TOGGLE) {
                RT.onEnter(-5084232011421421423L, this, account, subject, text, fileUri, fileThumbnail);
            }

            MailChooseRecipientActivity.shareStandalone(
                this,
                REQUEST_CODE_COMPOSE,
                account,
                subject,
                text,
                fileUri,
                fileThumbnail
            );
        } catch (Throwable e) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow(e, -5084232011421421423L, this, account, subject, text, fileUri, fileThumbnail);
            }
            throw e;
        }
    }

    /**
     * Two request codes are handled here; a result with any other code, or a compose result that
     * is not RESULT_OK, leaves this activity open.
     */
    @MethodMetadata(method = -3834002441699509023L)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if ($ON_ENTER_TOGGLE) {
                // The int arguments are boxed so they can be passed with the other arguments to
                // RT.onEnter.
                RT.onEnter(3256579697179719480L, this, new Integer(requestCode), new Integer(resultCode), data);
            }

            // RT sees the result before the superclass and before this class acts on it.
            RT.onActivityResult(this, requestCode, resultCode, data);

            super.onActivityResult(requestCode, resultCode, data);

            // After the recipient flow succeeds, this screen closes too, passing the completion
            // back along the chain. On cancel the user stays on the account list and can pick
            // again.
            if(requestCode == REQUEST_CODE_COMPOSE && resultCode == RESULT_OK) {
                // chain result
                finish();
            }
            else if(requestCode == REQUEST_COMPANION_INSTALL) {
                // Accepting opens the phone-app install and rejecting shows a short toast. Either
                // way the activity then finishes, because on this path no accounts were ever
                // queried or listed.
                if (resultCode == RESULT_OK) {
                    PhoneIntents.installPhoneApp(this);
                } else {
                    Toast.makeText(this, R.string.share_install_companion_rejected, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        } catch (Throwable e) {
            if ($ON_THROW_TOGGLE) {
                RT.onThrow(e, 3256579697179719480L, this, new Integer(requestCode), new Integer(resultCode), data);
            }
            throw e;
        }
    }

}
