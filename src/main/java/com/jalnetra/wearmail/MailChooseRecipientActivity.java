/*
 * Lets the user pick one email recipient and then hands off to MailComposeActivity to compose,
 * share or forward. Callers start it through compose, share, shareStandalone, forward or a forward
 * PendingIntent, and each of these builds an intent whose EXTRA_ACTION decides what a tap does.
 * onCreate builds a searchable list, fills it with favorite contacts from MailApi, and replaces
 * them with MailApi search results whenever the filter changes. Tapping a contact turns it into a
 * MailAddress and starts the matching compose flow with REQUEST_CODE_COMPOSE. A RESULT_OK from
 * that flow is passed back to the caller and this screen finishes.
 */
package com.jalnetra.wearmail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;

import com.jalnetra.wearlibrary.wear.activities.WearActivityBase;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.util.Analytics;
import com.jalnetra.wearlibrary.wear.util.BitmapHelper;
import com.jalnetra.wearlibrary.wear.util.IntentHelper;
import com.jalnetra.wearlibrary.wear.util.WearListViewAdpater;
import com.jalnetra.wearlibrary.wear.views.SearchableListActivityLayout;
import com.jalnetra.wearmail.MailApi.EmailContact;
import com.jalnetra.wearmail.MailApi.MailAddress;
import com.jalnetra.wearmail.MailApi.MailMessage;
import com.jalnetra.wearmail.MailApi.MailThread;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@ClassMetadata(clazz = -4193808569101793664L, container = -4193808569101793664L, user = true)
public class MailChooseRecipientActivity extends WearActivityBase {
    /**
     * When set, each hooked method calls RT.onEnter with its own id and arguments on entry;
     * onThrowToggle likewise gates the RT.onThrow call made before an error is rethrown.
     */
    @OnEnterToggle
    private static boolean onEnterToggle;
    @OnThrowToggle
    private static boolean onThrowToggle;
    static {
        // Registers the class with RT once, when the class is first initialized.
        RT.onClassInit(MailChooseRecipientActivity.class);
    }

    /**
     * getIntent stores one of these three values under EXTRA_ACTION, and onItemClicked compares
     * against them; an intent carrying none of them makes a tap do nothing beyond adding an
     * unknown contact.
     */
    @FieldMetadata(field = 2903704973139252663L)
    private static final String ACTION_FORWARD = "ACTION_FORWARD";
    @FieldMetadata(field = -15645510515084608L)
    private static final String ACTION_COMPOSE = "ACTION_COMPOSE";
    @FieldMetadata(field = 1796416031258506307L)
    private static final String ACTION_SHARE = "ACTION_SHARE";
    /**
     * Keys for the extras that getIntent writes and onCreate and onItemClicked read back; thread
     * and message are stored through IntentHelper instead of plain putExtra.
     */
    @FieldMetadata(field = 1251357133945482825L)
    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    @FieldMetadata(field = -4486603511986901888L)
    private static final String EXTRA_THREAD = "EXTRA_THREAD";
    @FieldMetadata(field = -4053125337812437848L)
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    @FieldMetadata(field = -3025756889579661525L)
    private static final String EXTRA_ACCOUNT = "EXTRA_ACCOUNT";
    /**
     * Favorite contacts, shown whenever the search filter is cleared; the favorites query started
     * in onCreate replaces this list.
     */
    @FieldMetadata(field = -4115846193719653944L)
    private List<EmailContact> favorites;

    @FieldMetadata(field = 2154705657829899489L)
    private SearchableListActivityLayout layout;

    /**
     * Request code for every MailComposeActivity launch from this screen; onActivityResult reacts
     * only to results that carry it.
     */
    @FieldMetadata(field = -5729441162375051055L)
    private static final int REQUEST_CODE_COMPOSE = 2887;

    @MethodMetadata(method = 136705181976840000L)
    public MailChooseRecipientActivity() {
        super();
        try {
            if (onEnterToggle) {
                RT.onEnter(-206924462975898555L, null);
            }

            // Starting with an empty list means that if the filter is cleared before the favorites
            // query answers, no rows are shown, rather than null being passed to setListItems.
            favorites = new ArrayList<EmailContact>();
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -206924462975898555L, null);
            }
            // The try body throws only unchecked exceptions, so Java's precise rethrow lets the
            // Throwable pass on unchanged without a throws clause.
            throw $throwable$;
        }
    }

    @MethodMetadata(method = -2261643722511734136L)
    private static Intent getIntent(Context context, String account, MailThread thread, MailMessage message, String action) {
        try {
            if (onEnterToggle) {
                RT.onEnter(-3395785044078020703L, null, context, account, thread, message, action);
            }
            // Shared by all launchers: account and action go in as string extras, and thread and
            // message go in through IntentHelper; compose and both share variants pass null for
            // both of these.
            Intent intent = new Intent(context, MailChooseRecipientActivity.class);
            intent.putExtra(EXTRA_ACCOUNT, account);
            intent.putExtra(EXTRA_ACTION, action);
            IntentHelper.putExtra(intent, EXTRA_THREAD, thread);
            IntentHelper.putExtra(intent, EXTRA_MESSAGE, message);
            return intent;
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -3395785044078020703L, null, context, account, thread, message, action);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 414682519940388L)
    public static PendingIntent getForwardPendingIntent(Context context, String account, MailThread thread, MailMessage message) {
        try {
            if (onEnterToggle) {
                RT.onEnter(-4851750641694457881L, null, context, account, thread, message);
            }
            Intent intent = getIntent(context, account, thread, message, ACTION_FORWARD);
            // Android tells pending intents apart by request code when their intents differ only
            // in extras. A fresh random code keeps forward intents for different messages from
            // matching one another, though two draws can collide.
            return getPendingActivity(context, (new Random()).nextInt(), intent, 0);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -4851750641694457881L, null, context, account, thread, message);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 1479980228121532832L)
    public static void forward(Activity activity, int requestCode, String account, MailThread thread, MailMessage message) {
        try {
            if (onEnterToggle) {
                RT.onEnter(-946410179366135587L, null, activity, requestCode, account, thread, message);
            }
            Intent intent = getIntent(activity, account, thread, message, ACTION_FORWARD);
            // The caller gets RESULT_OK on its requestCode once the forwarded mail is completed,
            // as set in onActivityResult.
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -946410179366135587L, null, activity, requestCode, account, thread, message);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 3341581979879654940L)
    public static void compose(Activity activity, int requestCode, String account) {
        try {
            if (onEnterToggle) {
                RT.onEnter(297664041197956425L, null, activity, requestCode, account);
            }
            Intent intent = getIntent(activity, account, null, null, ACTION_COMPOSE);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 297664041197956425L, null, activity, requestCode, account);
            }
            throw $throwable$;
        }
    }

    /**
     * Unlike shareStandalone, this stores the file URI under the custom key EXTRA_PHONE_FILE_URI,
     * so onItemClicked finds no EXTRA_STREAM and picks MailComposeActivity.share.
     */
    @MethodMetadata(method = 4662118245574926976L)
    public static void share(Activity activity, int requestCode, String account, String subject, String text,
            Uri fileUri, byte[] thumbnail) {
        try {
            if (onEnterToggle) {
                RT.onEnter(1031314252215014643L, null, new Object[] {
                        activity,
                        requestCode,
                        account,
                        subject,
                        text,
                        fileUri,
                        thumbnail });
            }
            Intent intent = getIntent(activity, account, null, null, ACTION_SHARE);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra("EXTRA_PHONE_FILE_URI", fileUri);
            intent.putExtra("EXTRA_FILE_THUMBNAIL", thumbnail);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 1031314252215014643L, null, new Object[] {
                        activity,
                        requestCode,
                        account,
                        subject,
                        text,
                        fileUri,
                        thumbnail });
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 753558568149695571L)
    public static void shareStandalone(Activity activity, int requestCode, String account, String subject, String text,
            Uri fileUri, byte[] thumbnail) {
        try {
            if (onEnterToggle) {
                RT.onEnter(4149629019749010936L, null, new Object[] {
                        activity,
                        requestCode,
                        account,
                        subject,
                        text,
                        fileUri,
                        thumbnail });
            }
            Intent intent = getIntent(activity, account, null, null, ACTION_SHARE);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // Putting the URI under Intent.EXTRA_STREAM is what routes a tap to
            // MailComposeActivity.shareStandalone. If fileUri is null, the stream extra reads back
            // null and the tap falls through to MailComposeActivity.share with a null URI.
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra("EXTRA_FILE_THUMBNAIL", thumbnail);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 4149629019749010936L, null, new Object[] {
                        activity,
                        requestCode,
                        account,
                        subject,
                        text,
                        fileUri,
                        thumbnail });
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = 525251720422316085L)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Registers this activity with RT before the entry hook runs.
            RT.onContext(this, 1614865772526L, "mailWearRelease", "45e26aea", true, false,
                    "https://probes.probelytics.com/project/PROJECT_ID/audience/dev/current.probes",
                    "https://probes.probelytics.com/project/PROJECT_ID/audience/public/current.probes",
                    "https://ingest.probelytics.com/api/report/v1alpha1/data/project/PROJECT_ID");
            if (onEnterToggle) {
                RT.onEnter(121899260316535800L, this, savedInstanceState);
            }
            super.onCreate(savedInstanceState);
            Analytics.logPageView(this, "Mail", "Show choose recipients");
            // Final so the listener and callbacks below can capture it; every MailApi call and
            // compose launch from this screen uses this account.
            final String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
            layout = new SearchableListActivityLayout(this);
            // Pull-to-refresh is turned off; the onSwipeRefreshed handler below does nothing
            // beyond its entry hook anyway.
            layout.disableRefreshing();
            // The search keyboard uses the email-address variation, since the typed filter is
            // matched against contacts and may be a full address.
            layout.setKeyboardInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            setContentView(layout);
            layout.setSearchEnabled(true);
            // The adapter turns each EmailContact into a text label and an icon bitmap.
            layout.setListAdapter(new WearListViewAdpater<EmailContact>() {
                @OnEnterToggle
                private static boolean onEnterToggle;
                @OnThrowToggle
                private static boolean onThrowToggle;
                static {
                    // the enclosing class of the helper object is this anonymous class
                    RT.onClassInit(new Object() {}.getClass().getEnclosingClass());
                }

                @MethodMetadata(method = 916743270558888960L)
                @Override
                public CharSequence getText(EmailContact contact) {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(2396420865006603435L, this, contact);
                        }
                        // The label comes from makeLabel: a contact named Ana at a@x shows "Ana"
                        // above "a@x", while a contact with no name shows the address alone.
                        return makeLabel(contact.name, contact.email);
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 2396420865006603435L, this, contact);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = 7867627772984546032L)
                @Override
                public Bitmap getImageIconBitmap(EmailContact contact) {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(4907104187834908341L, this, contact);
                        }
                        // The contact's own thumbnail is used when present; otherwise an image is
                        // generated from the contact name on the app's primary dark color.
                        if (contact.thumbnail != null) {
                            return BitmapHelper.createContactThumbnail(contact.thumbnail);
                        } else {
                            return BitmapHelper.createContactImage(MailChooseRecipientActivity.this,
                                    MailChooseRecipientActivity.this.getResources().getColor(R.color.colorPrimaryDark),
                                    contact.name);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 4907104187834908341L, this, contact);
                        }
                        throw $throwable$;
                    }
                }
            });
            layout.setOnUserInteractionListener(new SearchableListActivityLayout.OnUserInteractionListener<EmailContact>() {
                @OnEnterToggle
                private static boolean onEnterToggle;
                @OnThrowToggle
                private static boolean onThrowToggle;
                static {
                    // the enclosing class of the helper object is this anonymous class
                    RT.onClassInit(new Object() {}.getClass().getEnclosingClass());

                }

                @MethodMetadata(method = 1438921311406336460L)
                @Override
                public void onItemClicked(EmailContact contact) {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(85832869607223739L, this, contact);
                        }
                        // The address is built first, and whichever branch below runs, it sends to
                        // this single recipient.
                        MailAddress to = makeMailAddress(contact);
                        // A contact not already stored for the account is added through MailApi
                        // before any compose flow starts.
                        if (!contact.exists) {
                            MailApi.getInstance().addContact(account, contact);
                        }
                        // The action extra written by getIntent picks the flow; a missing or
                        // unknown action means the tap launches nothing.
                        if (ACTION_COMPOSE.equals(getIntent().getStringExtra(EXTRA_ACTION))) {
                            MailComposeActivity.compose(MailChooseRecipientActivity.this, REQUEST_CODE_COMPOSE, account, to);
                        } else if (ACTION_SHARE.equals(getIntent().getStringExtra(EXTRA_ACTION))) {
                            String text = getIntent().getStringExtra(Intent.EXTRA_TEXT);
                            String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
                            byte[] thumbnail = getIntent().getByteArrayExtra("EXTRA_FILE_THUMBNAIL");
                            // EXTRA_STREAM is present only when shareStandalone launched this
                            // screen; otherwise the file URI is read from the EXTRA_PHONE_FILE_URI
                            // key written by share.
                            if (getIntent().getParcelableExtra(Intent.EXTRA_STREAM) != null) {
                                Uri fileUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                                MailComposeActivity.shareStandalone(MailChooseRecipientActivity.this, REQUEST_CODE_COMPOSE,
                                        account, to, subject, text, fileUri, thumbnail);
                            } else {
                                Uri fileUri = getIntent().getParcelableExtra("EXTRA_PHONE_FILE_URI");
                                MailComposeActivity.share(MailChooseRecipientActivity.this, REQUEST_CODE_COMPOSE, account, to,
                                        subject, text, fileUri, thumbnail);
                            }
                        } else if (ACTION_FORWARD.equals(getIntent().getStringExtra(EXTRA_ACTION))) {
                            // Thread and message are read back through IntentHelper.getObject
                            // under the same keys getIntent stored them with, then cast to their
                            // types.
                            MailThread thread = (MailThread) IntentHelper.getObject(getIntent(), EXTRA_THREAD);
                            MailMessage message = (MailMessage) IntentHelper.getObject(getIntent(), EXTRA_MESSAGE);
                            MailComposeActivity.forward(MailChooseRecipientActivity.this, REQUEST_CODE_COMPOSE, account, thread,
                                    message, to);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 85832869607223739L, this, contact);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = -2996891560171017852L)
                @Override
                public void onItemLongClicked(EmailContact contact) {
                    // A long press only reaches the entry hook; it triggers no action.
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(3651933877046601047L, this, contact);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 3651933877046601047L, this, contact);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = 140427632321355572L)
                @Override
                public void onSwipeRefreshed() {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(786135197473675775L, this);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 786135197473675775L, this);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = 422703052704698640L)
                @Override
                public void onSearchFilterChanged(String filter) {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(-24202821317563735L, this, filter);
                        }
                        // A null filter means the search was cleared, so the stored favorites
                        // return with no filter label.
                        if (null == filter) {
                            layout.setListItems(null, favorites);
                        } else {
                            // The list is marked as searching for this text before the
                            // asynchronous MailApi search answers.
                            layout.setSearching(filter);
                            PhoneData.PhoneDataCallback<ArrayList<EmailContact>> callback = new PhoneData.PhoneDataCallback<ArrayList<EmailContact>>() {
                                @OnEnterToggle
                                private static boolean onEnterToggle;
                                @OnThrowToggle
                                private static boolean onThrowToggle;
                                static {
                                    // the enclosing class of the helper object is this anonymous class
                                    RT.onClassInit(new Object() {}.getClass().getEnclosingClass());
                                }

                                @MethodMetadata(method = 2727292039692964015L)
                                @Override
                                public Context getContext() {
                                    try {
                                        if (onEnterToggle) {
                                            RT.onEnter(-239323269194680000L, this);
                                        }
                                        return MailChooseRecipientActivity.this;
                                    } catch (Throwable $throwable$) {
                                        if (onThrowToggle) {
                                            RT.onThrow($throwable$, -239323269194680000L, this);
                                        }
                                        throw $throwable$;
                                    }
                                }

                                @MethodMetadata(method = 1955813441929529760L)
                                @Override
                                public void onDataReceived(ArrayList<EmailContact> data) {
                                    try {
                                        if (onEnterToggle) {
                                            RT.onEnter(1789209179437832217L, this, data);
                                        }
                                        // The callback captures filter, so each result set is
                                        // shown under the text it was searched for, even if the
                                        // user has typed more since.
                                        layout.setListItems(filter, data);
                                    } catch (Throwable $throwable$) {
                                        if (onThrowToggle) {
                                            RT.onThrow($throwable$, 1789209179437832217L, this, data);
                                        }
                                        throw $throwable$;
                                    }
                                }
                            };
                            // Each filter change starts a new search for the same account.
                            MailApi.getInstance().searchContacts(account, filter, callback);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, -24202821317563735L, this, filter);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = -1247081817305100729L)
                @Override
                public void onSearchFilterEntered(String filter) {
                    // Entering a filter only reaches the entry hook; results come from
                    // onSearchFilterChanged instead.
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(-120952976785677960L, this, filter);
                        }
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, -120952976785677960L, this, filter);
                        }
                        throw $throwable$;
                    }
                }
            });
            layout.setSearchHint(R.string.to);
            // The progress bar is turned on before the favorites query starts.
            layout.setProgressBarVisible(true);
            PhoneData.PhoneDataCallback<ArrayList<EmailContact>> favoritesCallback = new PhoneData.PhoneDataCallback<ArrayList<EmailContact>>() {
                @OnEnterToggle
                private static boolean onEnterToggle;
                @OnThrowToggle
                private static boolean onThrowToggle;
                static {
                    // the enclosing class of the helper object is this anonymous class
                    RT.onClassInit(new Object() {}.getClass().getEnclosingClass());
                }

                @MethodMetadata(method = 3213601242195517625L)
                @Override
                public void onDataReceived(ArrayList<EmailContact> data) {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(1625962668364315608L, this, data);
                        }
                        // Stored so that a later cleared filter can restore this list, then shown
                        // at once with no filter.
                        favorites = data;
                        layout.setListItems(null, data);
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, 1625962668364315608L, this, data);
                        }
                        throw $throwable$;
                    }
                }

                @MethodMetadata(method = 185755194768465704L)
                @Override
                public Context getContext() {
                    try {
                        if (onEnterToggle) {
                            RT.onEnter(-239130300553904655L, this);
                        }
                        return MailChooseRecipientActivity.this;
                    } catch (Throwable $throwable$) {
                        if (onThrowToggle) {
                            RT.onThrow($throwable$, -239130300553904655L, this);
                        }
                        throw $throwable$;
                    }
                }
            };
            // Started last, after the layout and its listener exist, so the callback's
            // setListItems has a configured layout to fill.
            MailApi.getInstance().queryFavoriteContacts(account, favoritesCallback);
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 121899260316535800L, this, savedInstanceState);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = -2565742022778662785L)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (onEnterToggle) {
                RT.onEnter(-2062799347204403296L, this, requestCode, resultCode, data);
            }
            // RT sees the result before the superclass handles it.
            RT.onActivityResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            // Only a successful compose launched from this screen closes it, passing RESULT_OK
            // with an empty intent to whoever started it; a cancelled compose leaves the list open
            // so another contact can be picked.
            if (requestCode == REQUEST_CODE_COMPOSE) {
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
            }
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, -2062799347204403296L, this, requestCode, resultCode, data);
            }
            throw $throwable$;
        }
    }

    @MethodMetadata(method = -2428675987986070189L)
    private MailAddress makeMailAddress(EmailContact contact) {
        try {
            if (onEnterToggle) {
                RT.onEnter(486167991709136076L, this, contact);
            }
            // Copies only name and email; other contact fields, such as the thumbnail, are not
            // carried into the address.
            MailAddress address = new MailAddress();
            address.name = contact.name;
            address.email = contact.email;
            return address;
        } catch (Throwable $throwable$) {
            if (onThrowToggle) {
                RT.onThrow($throwable$, 486167991709136076L, this, contact);
            }
            throw $throwable$;
        }
    }

    /**
     * The list label: the name above the address, or the address alone when there is no name.
     */
    private static CharSequence makeLabel(String name, String email) {
        // An empty name, or a name equal to the address, also yields the address alone; for
        // example, name "a@x" with email "a@x" gives "a@x", not two identical lines.
        if (name == null || name.length() == 0 || name.equals(email)) {
            return email;
        }
        return name + "\n" + email;
    }

    /**
     * Hands all four arguments to RT.do_getActivity and returns its PendingIntent;
     * getForwardPendingIntent passes flags 0.
     */
    private static PendingIntent getPendingActivity(Context context, int requestCode, Intent intent, int flags) {
        return RT.do_getActivity(context, requestCode, intent, flags);
    }
}
