package com.jalnetra.wearmail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.jalnetra.wearlibrary.phone.connection.Connection;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.phone.features.PhoneActions;
import com.jalnetra.wearlibrary.phone.features.PhoneData;
import com.jalnetra.wearlibrary.phone.features.WearActions;
import com.jalnetra.wearlibrary.phone.util.ExecutionQueue;
import com.jalnetra.wearlibrary.phone.util.PersistantData;
import com.probelytics.runtime.ClassMetadata;
import com.probelytics.runtime.FieldMetadata;
import com.probelytics.runtime.MethodMetadata;
import com.probelytics.runtime.OnEnterToggle;
import com.probelytics.runtime.OnThrowToggle;
import com.probelytics.runtime.RT;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.mail.MessagingException;

@ClassMetadata(clazz = 2096327818585249176L, container = 2096327818585249176L, user = true)
public class MailApiBase {

    /**
     * Used for loading and saving provider data and is passed to every provider created here.
     */
    @FieldMetadata(field = -718745074209423369L)
    private Context context;
    @FieldMetadata(field = 818269216228853961L)
    private Handler reloadHandler;
    @FieldMetadata(field = 3607384090368237984L)
    private Runnable reloadRunnable;
    /**
     * The accounts waiting for the next debounced inbox reload. This set is also the lock for the
     * reload state, and a set keeps each account only once per run.
     */
    @FieldMetadata(field = -1182190337332361637L)
    private Set<String> reloadAccounts;

    /**
     * Every active provider, keyed by account email. This map is what gets persisted in
     * "Accounts".
     */
    @FieldMetadata(field = 3844892299433396304L)
    protected Map<String, MailProvider> providers;
    /**
     * Connection data for IMAP accounts only, keyed by email. This map is what gets persisted in
     * "IMAPAccounts".
     */
    @FieldMetadata(field = 3142177124184746289L)
    protected Map<String, IMAPAccountData> imapAccounts;



    // Called when the list of accounts changed; the watch and the phone screen reload it.
    @MethodMetadata(method = -3378261043642925776L)
    protected void reloadAccounts() {
        PhoneData.reload(context, new MailApi.AccountsSelector());
    }

    // Reloads the inbox of an account and tells the watch.
    @MethodMetadata(method = -3364799894300454720L)
    public void reloadInbox(String account) {
        MailApi.InboxSelector selector = new MailApi.InboxSelector();
        selector.account = account;
        PhoneData.reload(context, selector);
    }

    // Hook for subclasses to register settings synchronization for an account; does nothing here.
    @MethodMetadata(method = 86354862618199800L)
    protected void registerSettingsSync(String account) {
    }

    // Initializes the default settings of an account and sends them to the watch.
    @MethodMetadata(method = -8341640576865756483L)
    protected void initDefaultSettings(String account) {
        Connection.get(context, ApplicationSettings.class).setDefaultValues(AccountSettings.getPreferencesFileName(account), R.xml.account_preferences);
    }


    /**
     * Base constructor
     */
    @MethodMetadata(method = -37648935048141072L)
    public MailApiBase(Context context) {
        // A Handler built with no arguments binds to the Looper of the calling thread. It throws
        // if that thread has none, so this object must be constructed on a thread with a Looper,
        // such as the main thread. All debounced reloads run on that thread.
        reloadHandler = new Handler();
        reloadAccounts = new HashSet<String>();
        providers = new HashMap<String, MailProvider>();
        imapAccounts = new HashMap<String, IMAPAccountData>();

        this.context = context;


        reloadRunnable = new Runnable() {
            @Override
            @MethodMetadata(method = 926435022862248109L)
            public void run() {
                // The lock is held for the whole loop, so scheduleReloadInbox on another thread
                // waits until every pending reload has run. reloadInbox must not call
                // scheduleReloadInbox on this same thread, because adding to the set while it is
                // being iterated breaks the loop.
                synchronized (reloadAccounts) {
                    for (String account : reloadAccounts) {
                        reloadInbox(account);
                    }
                    // The set is cleared only after every account has been reloaded. The clear
                    // happens inside the same lock, so a request that arrives during the loop
                    // waits and is then kept for the next run.
                    reloadAccounts.clear();
                }
            }
        };
    }


    /*
     * Init the api and the mail providers
     */
    @MethodMetadata(method = -119475311095147851L)
    protected void init() {
        // Providers must be loaded before the loop below, which sets up settings and starts
        // listeners only for what was loaded.
        loadProviders(context);

        // For each loaded provider, the settings hooks run before its listener starts.
        for (MailProvider provider : providers.values()) {
            initDefaultSettings(provider.getAccount());
            registerSettingsSync(provider.getAccount());
            startListener(provider);
        }
    }


    /**
     * Loads the providers (accounts) data from persistent storage.
     *
     * @param context
     */
    @MethodMetadata(method = -2086709803285340000L)
    private void loadProviders(final Context context) {
        PersistantData.load(context, "Accounts",
                new PersistantData.LoadCallback() {
                    @MethodMetadata(method = -1291473813772505856L)
                    public void load(ObjectInputStream stream) throws IOException {
                        int count = stream.readInt();

                        for (int i = 0; i < count; i++) {
                            final String account = stream.readUTF();
                            final String type = stream.readUTF();
                            // This third string is discarded. saveProviders always writes it as an
                            // empty placeholder, but it must still be read so the next entry
                            // starts at the right place in the stream.
                            stream.readUTF();

                            // Entries with an empty account name are skipped only after all three
                            // of their strings have been read, which keeps the stream aligned.
                            if (account != null && !"".equals(account)) {
                                if (type.equals("GMail")) {
                                    GMailProvider gmailProvider = new GMailProvider(context, MailApiBase.this, account);
                                    // A GMail account that needs re-sign-in is not added, so its
                                    // listener is never started. Because saveProviders writes only
                                    // what is in providers, the next save also drops it from
                                    // storage.
                                    if (!gmailProvider.checkReSignInRequired()) {
                                        providers.put(account, gmailProvider);
                                    }

                                } else {
                                    // Any type other than "GMail" reloads the whole "IMAPAccounts"
                                    // file, once for each such entry. Because results are put into
                                    // maps keyed by email, the repeated loads replace earlier
                                    // instances instead of adding duplicates. This happens before
                                    // init starts any listener.
                                    PersistantData.load(context, "IMAPAccounts", new PersistantData.LoadCallback() {
                                        @MethodMetadata(method = -6868283738965060815L)
                                        public void load(ObjectInputStream stream) throws IOException {
                                            int count = stream.readInt();
                                            for (int i = 0; i < count; i++) {
                                                String json = stream.readUTF();
                                                // This local account is the parsed IMAP data and
                                                // shadows the account name read from the outer file.
                                                // Entries that fail to parse or have an empty email
                                                // are skipped.
                                                IMAPAccountData account = IMAPHelpers.getIMAPAccountData(json);
                                                if (account != null && !"".equals(account.email)) {
                                                    // IMAP providers are keyed by the email inside the
                                                    // stored data, not by the name stored in "Accounts".
                                                    providers.put(account.email, new IMAPProvider(context,
                                                            MailApiBase.this, account));
                                                    imapAccounts.put(account.email, account);
                                                }

                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
    }


    /**
     * Stores the providers (accounts) data to persistent storage.
     */
    @MethodMetadata(method = 4448517779191867048L)
    public void saveProviders() {
        // Only the providers map is written here, and the IMAP connection data follows in a
        // separate file.
        PersistantData.save(context, "Accounts",
                new PersistantData.SaveCallback() {
                    @MethodMetadata(method = -344971371968535760L)
                    public void save(ObjectOutputStream stream) throws IOException {
                        // Layout of "Accounts": a count, then three UTF strings for each provider
                        // (account, type, placeholder). loadProviders reads exactly this order, so
                        // the two must be changed together.
                        stream.writeInt(providers.size());

                        for (Entry<String, MailProvider> entry : providers.entrySet()) {
                            stream.writeUTF(entry.getKey());
                            // Only GMailProvider gets the "GMail" type. Every other provider is
                            // stored as "IMAP", and on load anything that is not "GMail" is
                            // rebuilt from "IMAPAccounts".
                            if (entry.getValue() instanceof GMailProvider) {
                                stream.writeUTF("GMail");
                            } else {
                                stream.writeUTF("IMAP");
                            }
                            stream.writeUTF("");
                        }
                    }
                });
        // The IMAP file is rewritten on every provider save, so both files always reflect the same
        // maps.
        saveImapAccounts();
    }

    /**
     * Stores the IMAP accounts data to persistent storage.
     */
    @MethodMetadata(method = -4542784386289434291L)
    public void saveImapAccounts() {
        PersistantData.save(context, "IMAPAccounts",
                new PersistantData.SaveCallback() {
                    @MethodMetadata(method = -6675399906638673600L)
                    public void save(ObjectOutputStream stream) throws IOException {
                        // Layout of "IMAPAccounts": a count, then one JSON string per account in
                        // HashMap order. The loader keys entries by email and does not depend on
                        // that order.
                        stream.writeInt(imapAccounts.size());

                        for (IMAPAccountData account : imapAccounts.values()) {
                            stream.writeUTF(IMAPHelpers.getJsonString(account));
                        }
                    }
                });
    }

    /**
     * Schedules a reload of the inbox of the given account.
     */
    @MethodMetadata(method = 5258624223710357536L)
    public void onInboxChanged(final String account) {
        // Goes through the same debounce, so bursts of inbox changes lead to a single reload.
        scheduleReloadInbox(account);
    }


    /**
     * Schedules a delayed inbox reload for the given account; reloads requested
     * in quick succession are combined into one run.
     */
    @MethodMetadata(method = -9004289135333851863L)
    public void scheduleReloadInbox(final String account) {
        synchronized (reloadAccounts) {
            reloadAccounts.add(account);
            // Removing the pending runnable before posting it again means requests less than 400
            // ms apart keep pushing the reload back. For example, calls at 0, 300 and 600 ms lead
            // to one run at about 1000 ms. That run reloads every account collected in the set,
            // and each account only once.
            reloadHandler.removeCallbacks(reloadRunnable);
            // The delay is measured from the latest request, not the first one. The runnable runs
            // on the thread whose Looper reloadHandler was bound to.
            reloadHandler.postDelayed(reloadRunnable, 400);
        }
    }


    /**
     * Returns false both for unknown accounts and for accounts backed by any other provider.
     */
    @MethodMetadata(method = -501348613337867165L)
    public boolean isImapProvider(String account) {
        MailProvider provider = providers.get(account);
        return (provider != null && provider instanceof IMAPProvider);
    }


    /**
     * Pings the mail providers to keep their listeners alive.
     */
    @MethodMetadata(method = 1263391577757855905L)
    protected void keepListening() {
        // Pings every provider, both GMail and IMAP, on each call.
        for (Entry<String, MailProvider> entry : providers.entrySet()) {
            entry.getValue().keepAlivePushListener();
        }
    }


    /**
     * Remove an account linked to the Wear App.
     *
     * @param account the account email address
     */
    @MethodMetadata(method = 2281376207239085544L)
    public void removeAccount(String account) {
        // Removing an unknown account does nothing. In that case nothing is saved and no hook is
        // called.
        MailProvider provider = providers.get(account);
        if (provider != null) {
            // The provider is shut down before it is dropped from the map, because afterwards
            // nothing here holds a reference to stop its listener.
            provider.shutdown();
            providers.remove(account);
            // For a GMail account this remove does nothing, because only IMAP accounts are kept in
            // imapAccounts.
            imapAccounts.remove(account);
            // The save and the reloadAccounts hook come after both maps are updated, so storage
            // and subclasses see the account as already gone.
            saveProviders();
            reloadAccounts();
        }
    }


    /**
     * Adds an authorized mail provider if its account is not known yet.
     */
    @MethodMetadata(method = 4527567632738028645L)
    public void onAuthorizedAccount(MailProvider provider) {
        // An account that is already known is ignored. The existing provider stays, and the new
        // one is neither stored nor started.
        if (!providers.containsKey(provider.getAccount())) {
            providers.put(provider.getAccount(), provider);
            // The providers are persisted before the hooks run and before the listener starts.
            saveProviders();
            reloadAccounts();
            registerSettingsSync(provider.getAccount());
            initDefaultSettings(provider.getAccount());
            // The listener starts last, after settings sync and the default settings are in place.
            startListener(provider);
        }
    }

    /**
     * Add an IMAP/SMTP account to the providers list.
     */
    @MethodMetadata(method = 2111177265662057472L)
    public void addIMAPAccount(IMAPAccountData account) throws MessagingException {
        // The IMAP and SMTP logins are checked first; a refused login throws and nothing is stored.
        new EmailLoginValidator(context, account).firstTimeLogin();

        // This scans for an entry whose key equals the new email, which gives the same result as a
        // lookup by key.
        Iterator<Entry<String, IMAPAccountData>> it = this.imapAccounts.entrySet().iterator();
        IMAPAccountData existingImapAccount = null;
        while (it.hasNext()) {
            Entry<String, IMAPAccountData> pair = it.next();
            if (pair.getKey().equals(account.email)) {
                existingImapAccount = pair.getValue();
            }
        }

        // For an account that is already stored, a changed password is the only change acted on.
        // With an equal password the call does nothing, even if servers or ports differ.
        if (existingImapAccount != null) {
            if (!existingImapAccount.password.equals(account.password)) {
                // new password
                removeAccount(existingImapAccount.email);
                // After removal the account counts as new, so the branch below re-adds it with the
                // new data.
                existingImapAccount = null;
            }
        }

        if (existingImapAccount == null) {
            IMAPProvider newImapProvider = new IMAPProvider(context, this, account);
            // The IMAP data is stored before onAuthorizedAccount so that the save inside that call
            // writes this account to "IMAPAccounts".
            this.imapAccounts.put(account.email, account);
            onAuthorizedAccount(newImapProvider);
        }
    }



    private static MailApiBase instance;
    private final ExecutionQueue queue = new ExecutionQueue("MailApiBase");
    /**
     * The provider whose account chooser or authorization activity is open; activity results go
     * to it.
     */
    private MailProvider chooserProvider;
    private Runnable authorizationsDone;

    public static MailApiBase getInstance() {
        return instance;
    }

    /**
     * Creates the phone mail API, registers the answers to the watch's requests and starts the
     * stored accounts.
     */
    public static void init(Context context) {
        instance = new MailApiBase(context);
        instance.registerWatchHandlers();
        instance.init();
        instance.scheduleKeepListening();
    }

    /**
     * Mail servers drop an idle push connection after about 30 minutes, so the listeners are
     * pinged every 10, off the main thread.
     */
    private void scheduleKeepListening() {
        reloadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queue.post(new Runnable() {
                    @Override
                    public void run() {
                        keepListening();
                    }
                });
                reloadHandler.postDelayed(this, 10 * 60 * 1000);
            }
        }, 10 * 60 * 1000);
    }

    public List<MailProvider> getProviders() {
        return new ArrayList<MailProvider>(providers.values());
    }

    public void queryAccounts(PhoneData.PhoneDataCallback<ArrayList<String>> callback) {
        PhoneData.query(context, new MailApi.AccountsSelector(), callback);
    }

    public void startAccountChooser(Activity activity) {
        chooserProvider = new GMailProvider(context, this);
        chooserProvider.startAccountChooserActivity(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (chooserProvider != null) {
            chooserProvider.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Checks the chosen account off the main thread and stores it once it is authorized.
     * Otherwise the provider has opened the approval, whose result comes back here.
     */
    public void onAccountPicked(final Activity activity) {
        final MailProvider provider = chooserProvider;
        queue.post(new Runnable() {
            @Override
            public void run() {
                if (checkAuthorization(provider, activity)) {
                    reloadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onAuthorizedAccount(provider);
                        }
                    });
                }
            }
        });
    }

    public void onAccountAuthorizationRefreshed(Activity activity) {
        checkAuthorizations(activity, authorizationsDone);
    }

    /**
     * Checks every account's authorization off the main thread; onDone runs on the main thread
     * once all hold. An account that needs the user opens its activity and the check goes on in
     * onAccountAuthorizationRefreshed.
     */
    public void checkAuthorizations(final Activity activity, final Runnable onDone) {
        authorizationsDone = onDone;
        final List<MailProvider> list = getProviders();
        queue.post(new Runnable() {
            @Override
            public void run() {
                for (MailProvider provider : list) {
                    chooserProvider = provider;
                    if (!checkAuthorization(provider, activity)) {
                        return;
                    }
                }
                if (onDone != null) {
                    reloadHandler.post(onDone);
                }
            }
        });
    }

    /**
     * A network failure counts as authorized, so the check does not stop on it.
     */
    private boolean checkAuthorization(MailProvider provider, Activity activity) {
        try {
            return provider.checkAccountChooserAuthorization(activity) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
    }

    private void startListener(final MailProvider provider) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                provider.runPushListener();
            }
        }, "MailPush " + provider.getAccount()).start();
    }

    public void showDemoCards(String account, int count) {
        MailApi.ShowDemoCardsAction action = new MailApi.ShowDemoCardsAction();
        action.account = account;
        action.count = count;
        WearActions.execute(context, action);
    }

    private MailProvider getProvider(String account) throws IOException {
        MailProvider provider = providers.get(account);
        if (provider == null) {
            throw new IOException("unknown account " + account);
        }
        return provider;
    }

    /**
     * Answers every selector and action the watch's MailApi sends, with the account's provider.
     * Cache sizes follow the watch's registrations.
     */
    private void registerWatchHandlers() {
        PhoneData.register(context, MailApi.AccountsSelector.class, 1, Long.MAX_VALUE, queue, new PhoneData.PhoneDataLoader<MailApi.AccountsSelector, ArrayList<String>>() {
            @Override
            public ArrayList<String> loadData(MailApi.AccountsSelector selector, boolean initialLoad) {
                return new ArrayList<String>(providers.keySet());
            }
        });
        PhoneData.register(context, MailApi.InboxSelector.class, 50, Long.MAX_VALUE, queue, new PhoneData.PhoneDataLoader<MailApi.InboxSelector, ArrayList<MailApi.MailThread>>() {
            @Override
            public ArrayList<MailApi.MailThread> loadData(MailApi.InboxSelector selector, boolean initialLoad) throws Exception {
                return getProvider(selector.account).reloadInbox(PhoneData.get(context, selector, new ArrayList<MailApi.MailThread>()));
            }
        });
        PhoneData.register(context, MailApi.SearchSelector.class, 0, 0L, queue, new PhoneData.PhoneDataLoader<MailApi.SearchSelector, ArrayList<MailApi.MailThread>>() {
            @Override
            public ArrayList<MailApi.MailThread> loadData(MailApi.SearchSelector selector, boolean initialLoad) throws Exception {
                return getProvider(selector.account).searchMailThreads(selector.searchQuery);
            }
        });
        PhoneData.register(context, MailApi.FavoriteContactsSelector.class, 5, android.text.format.DateUtils.DAY_IN_MILLIS, queue, new PhoneData.PhoneDataLoader<MailApi.FavoriteContactsSelector, ArrayList<MailApi.EmailContact>>() {
            @Override
            public ArrayList<MailApi.EmailContact> loadData(MailApi.FavoriteContactsSelector selector, boolean initialLoad) throws Exception {
                return getProvider(selector.account).getFavoriteContacts();
            }
        });
        PhoneData.register(context, MailApi.SearchContactsSelector.class, 0, 0L, queue, new PhoneData.PhoneDataLoader<MailApi.SearchContactsSelector, ArrayList<MailApi.EmailContact>>() {
            @Override
            public ArrayList<MailApi.EmailContact> loadData(MailApi.SearchContactsSelector selector, boolean initialLoad) throws Exception {
                return getProvider(selector.account).searchContacts(selector.searchFilter);
            }
        });
        PhoneData.register(context, MailApi.AttachmentDetailsSelector.class, 0, 0L, queue, new PhoneData.PhoneDataLoader<MailApi.AttachmentDetailsSelector, MailApi.AttachmentDetailsResult>() {
            @Override
            public MailApi.AttachmentDetailsResult loadData(MailApi.AttachmentDetailsSelector selector, boolean initialLoad) throws Exception {
                MailProvider provider = getProvider(selector.account);
                MailApi.AttachmentDetailsResult result = new MailApi.AttachmentDetailsResult();
                result.thumbnail = provider.loadAttachmentThumbnail(selector.messageId, selector.attachment);
                result.phoneFileUri = provider.getAttachmentFileUri(selector.messageId, selector.attachment).toString();
                return result;
            }
        });

        PhoneActions.register(context, queue, MailApi.AddContactAction.class, new PhoneActions.PhoneActionExecutor<MailApi.AddContactAction>() {
            @Override
            public void execute(String node, MailApi.AddContactAction action) throws Exception {
                getProvider(action.account).addContact(action.contact);
            }
        });
        PhoneActions.register(context, queue, MailApi.ArchiveAction.class, new PhoneActions.PhoneActionExecutor<MailApi.ArchiveAction>() {
            @Override
            public void execute(String node, MailApi.ArchiveAction action) throws Exception {
                getProvider(action.account).archiveThread(action.threadId);
            }
        });
        PhoneActions.register(context, queue, MailApi.DeleteAction.class, new PhoneActions.PhoneActionExecutor<MailApi.DeleteAction>() {
            @Override
            public void execute(String node, MailApi.DeleteAction action) throws Exception {
                getProvider(action.account).deleteThread(action.threadId);
            }
        });
        PhoneActions.register(context, queue, MailApi.StarAction.class, new PhoneActions.PhoneActionExecutor<MailApi.StarAction>() {
            @Override
            public void execute(String node, MailApi.StarAction action) throws Exception {
                getProvider(action.account).starThread(action.threadId, action.messageId);
            }
        });
        PhoneActions.register(context, queue, MailApi.UnstarAction.class, new PhoneActions.PhoneActionExecutor<MailApi.UnstarAction>() {
            @Override
            public void execute(String node, MailApi.UnstarAction action) throws Exception {
                getProvider(action.account).unstarThread(action.threadId, action.messageId);
            }
        });
        PhoneActions.register(context, queue, MailApi.MarkReadAction.class, new PhoneActions.PhoneActionExecutor<MailApi.MarkReadAction>() {
            @Override
            public void execute(String node, MailApi.MarkReadAction action) throws Exception {
                getProvider(action.account).markThreadAsRead(action.threadId);
            }
        });
        PhoneActions.register(context, queue, MailApi.MarkAllThreadsReadAction.class, new PhoneActions.PhoneActionExecutor<MailApi.MarkAllThreadsReadAction>() {
            @Override
            public void execute(String node, MailApi.MarkAllThreadsReadAction action) throws Exception {
                getProvider(action.account).markAllThreadsAsRead(action.threadIds);
            }
        });
        PhoneActions.register(context, queue, MailApi.SendAction.class, new PhoneActions.PhoneActionExecutor<MailApi.SendAction>() {
            @Override
            public void execute(String node, MailApi.SendAction action) throws Exception {
                getProvider(action.account).sendMail(action.address, action.subject, action.text, action.signature,
                        action.attachedPhoneFileUri == null ? null : Uri.parse(action.attachedPhoneFileUri));
            }
        });
        PhoneActions.register(context, queue, MailApi.ReplyAction.class, new PhoneActions.PhoneActionExecutor<MailApi.ReplyAction>() {
            @Override
            public void execute(String node, MailApi.ReplyAction action) throws Exception {
                getProvider(action.account).replyMail(action.threadId, action.messageId, action.replyAll, action.subject, action.text, action.signature, action.quoteText);
            }
        });
        PhoneActions.register(context, queue, MailApi.ForwardAction.class, new PhoneActions.PhoneActionExecutor<MailApi.ForwardAction>() {
            @Override
            public void execute(String node, MailApi.ForwardAction action) throws Exception {
                getProvider(action.account).forwardMail(action.threadId, action.messageId, action.address, action.subject, action.text, action.signature, action.quoteText);
            }
        });
    }

    /**
     * THe <code>MailProvider</code> interface allows a Wear Mailbox app to access mail services.
     */
    @ClassMetadata(clazz = -2512020952438739472L, container = -2512020952438739472L, user = true)
    public static interface MailProvider {

        /**
         * Runs the push listener; blocks until shutdown.
         */
        @MethodMetadata(method = 2190628180524732439L)
        public void runPushListener();

        /**
         * Shuts down the listener as well as any custom processes
         */
        @MethodMetadata(method = -1145788860921157233L)
        public void shutdown();

        /**
         * Returns the corresponding account.
         *
         * @return the corresponding account email address.
         */
        @MethodMetadata(method = 3658380753009760556L)
        public String getAccount();

        /**
         * Opens the account chooser; its result arrives in onActivityResult.
         */
        public void startAccountChooserActivity(Activity activity);

        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        /**
         * Returns the account when it is authorized, else null (an authorization activity may have
         * been started).
         */
        public String checkAccountChooserAuthorization(Activity activity) throws IOException;


        /**
         * Returns the inbox.
         *
         * @param reusableData Possibly contains a reusable list of {@link MailThread}.
         * @return the inbox threads.
         */
        @MethodMetadata(method = 371208883979343672L)
        public ArrayList<MailApi.MailThread> reloadInbox(ArrayList<MailApi.MailThread> reusableData) throws IOException;


        /**
         * Send an email.
         *
         * @param address      email address to send mail to.
         * @param subject      Subject line
         * @param text         Text of the message
         * @param signature    Text of the signature
         * @param attachedFileUri The uri of the file to attach.
         */
        @MethodMetadata(method = -2952306744083977453L)
        public void sendMail(MailApi.MailAddress address, String subject, String text, String signature, Uri attachedFileUri) throws IOException;


        /**
         * Star a thread.
         *
         * @param threadId the thread id.
         * @param messageId the message whose star state is checked.
         */
        @MethodMetadata(method = -2073920547067646325L)
        public void starThread(String threadId, String messageId) throws IOException;


        /**
         * Unstar a thread.
         *
         * @param threadId the thread id.
         */
        @MethodMetadata(method = -1269318056874036768L)
        public void unstarThread(String threadId, String messageId) throws IOException;


        /**
         * Mark a thread as read.
         *
         * @param threadId the thread id.
         */
        @MethodMetadata(method = -2608986405934350096L)
        public void markThreadAsRead(String threadId) throws IOException;


        /**
         * Mark all threads as read.
         *
         * @param threads the list of threadIds which are to be marked as read
         */
        @MethodMetadata(method = -26187644011989432L)
        public void markAllThreadsAsRead(ArrayList<MailApi.MailThread> threads) throws IOException;

        /**
         * Reply to a message.
         *
         * @param messageId  the id of the message replied to.
         * @param replyAll   if true reply all
         * @param subject    email subject
         * @param text       email body text
         * @param signature  account signature text
         * @param quotedText a quoted text to be added at the end of the reply
         */
        @MethodMetadata(method = -3536138239281598017L)
        public void replyMail(String threadId, String messageId, boolean replyAll, String subject, String text, String signature, String quotedText) throws IOException;


        /**
         * Forward a message.
         *
         * @param messageId  the id of the message replied to.
         * @param address    the email address to forward the message to.
         * @param subject    email subject
         * @param text       email body text
         * @param signature  account signature text
         * @param quotedText a quoted text to be added at the end of the message
         */
        @MethodMetadata(method = -478724993671742895L)
        public void forwardMail(String threadId, String messageId, MailApi.MailAddress address, String subject, String text, String signature, String quotedText) throws IOException;


        /**
         * Move a thread to the archive.
         *
         * @param threadId the id of the thread.
         */
        @MethodMetadata(method = 611539923400206725L)
        public void archiveThread(String threadId) throws IOException;

        /**
         * Delete a thread.
         *
         * @param threadId the id of the thread to delete.
         */
        @MethodMetadata(method = 2559283882943524280L)
        public void deleteThread(String threadId) throws IOException;

        /**
         * Check if server is alive. If it isn't, then reconnect
         */
        @MethodMetadata(method = -1583872995820550175L)
        public void keepAlivePushListener();


        /**
         * Returns the uri of the attachment locally.
         *
         * @param messageId            the id of the message containing the attachment.
         * @param mailAttachment the attachment.
         *
         * @return the uri of the attachment
         */
        @MethodMetadata(method = -2282868844244805969L)
        public Uri getAttachmentFileUri(String messageId, MailApi.MailAttachment mailAttachment) throws IOException;


        /**
         * Loads the thumbnail of an attachment.
         *
         * @param messageId      the id of the message containing the attachment.
         * @param mailAttachment the attachment.
         *
         * @return the thumbnail data in <code>byte[]</code> format.
         */
        @MethodMetadata(method = 370191640286829911L)
        public byte[] loadAttachmentThumbnail(String messageId, MailApi.MailAttachment mailAttachment) throws IOException;


        /**
         * Searches mail contacts based on a partial contact name.
         *
         * @param partialEmail the partial email/name to search for.
         *
         * @return the list of matching contacts.
         */
        @MethodMetadata(method = -2780708207803244400L)
        public ArrayList<MailApi.EmailContact> searchContacts(String partialEmail);


        /**
         * Searches mail threads based on a query.
         *
         * @param search the search query.
         *
         * @return the list of found items.
         */
        @MethodMetadata(method = -4224364760842009979L)
        public ArrayList<MailApi.MailThread> searchMailThreads(String search) throws IOException;

        /**
         * Returns a list of favorite contacts.
         *
         * @return the list of found items.
         */
        @MethodMetadata(method = 3018251351058117056L)
        public ArrayList<MailApi.EmailContact> getFavoriteContacts();

        /**
         * Adds a contact.
         *
         * @param emailContact the contact to add
         */
        @MethodMetadata(method = 1874294403904499872L)
        public void addContact(MailApi.EmailContact emailContact);
    }


    /**
     * An attachment of a mail message.
     */
    @ClassMetadata(clazz = 2973952664326882392L, container = 2973952664326882392L, user = true)
    public static class MailAttachment implements Serializable {
        /**
         * The ID.
         */
        @FieldMetadata(field = -958510051932309429L)
        public String id;

        /**
         * The name of the file.
         */
        @FieldMetadata(field = -2711159501571953685L)
        public String fileName;

        /**
         * The file size in bytes.
         */
        @FieldMetadata(field = -679836411474614781L)
        public long size;

        /**
         * The mime type of the file.
         */
        @FieldMetadata(field = -858907166597741776L)
        public String mimeType;

        /**
         * Fields stay at Java defaults, so id, fileName and mimeType are null and size is 0 unless
         * set.
         */
        @MethodMetadata(method = 365786346064422265L)
        public MailAttachment() {
        }
    }

    /**
     * A mail message.
     */
    @ClassMetadata(clazz = 3384572873394913792L, container = 3384572873394913792L, user = true)
    public static class MailMessage implements Serializable {
        /**
         * The message id.
         */
        @FieldMetadata(field = 1244691983564110487L)
        public String id;

        /**
         * The sender address.
         */
        @FieldMetadata(field = -2079616428976700336L)
        public MailAddress from;

        /**
         * The TO address; the email address.
         */
        @FieldMetadata(field = 1247136296546900649L)
        public List<MailAddress> to;

        /**
         * The CC address; the email address.
         */
        @FieldMetadata(field = 1243727430183646580L)
        public List<MailAddress> cc;

        /**
         * The time when the message was received.
         */
        @FieldMetadata(field = -2064708731952479889L)
        public long time;

        /**
         * The subject of the email.
         */
        @FieldMetadata(field = -2004088863996588928L)
        public String subject;

        /**
         * If true, the message has been read.
         */
        @FieldMetadata(field = -2062682781649621696L)
        public boolean read;

        /**
         * If true, the message has had a star assigned to it.
         */
        @FieldMetadata(field = -3537999643013217447L)
        public boolean starred;

        /**
         * Starts as an empty list in the constructor.
         */
        @FieldMetadata(field = 229555459610815404L)
        public List<String> categories;

        /**
         * The message snippet.
         */
        @FieldMetadata(field = 2345025590878277317L)
        public String snippet;

        /**
         * The hyper text of the message.
         */
        @FieldMetadata(field = -1191786677539634257L)
        public String hyperText;

        /**
         * The list of attachments as resulted from the message.
         */
        @FieldMetadata(field = 3491937040793203440L)
        public List<MailAttachment> attachments;

        @MethodMetadata(method = 980405007372905247L)
        public MailMessage() {
            // Unlike the other value classes, every reference field here starts non-null. Strings
            // start empty and lists start empty.
            id = "";
            from = new MailAddress();
            to = new ArrayList<MailAddress>();
            cc = new ArrayList<MailAddress>();
            time = 0;
            subject = "";
            // A MailMessage that is never filled in counts as read and starred, not unread and
            // unstarred.
            read = true;
            starred = true;
            categories = new ArrayList<String>();
            snippet = "";
            hyperText = "";
            attachments = new ArrayList<MailAttachment>();
        }
    }

    /**
     * A mail thread is a group of messages.
     */
    @ClassMetadata(clazz = 2187982977448711805L, container = 2187982977448711805L, user = true)
    public static class MailThread implements Serializable {
        /**
         * The thread id.
         */
        @FieldMetadata(field = -490164032086704992L)
        public String id;

        /**
         * The history id.
         */
        @FieldMetadata(field = -3196430944625709208L)
        public BigInteger historyId;

        /**
         * The list of message.
         */
        @FieldMetadata(field = -815536796196002823L)
        public List<MailMessage> messages;

        @MethodMetadata(method = -54295823032557120L)
        public MailThread() {
            id = "";
            // A thread that is never filled in has history id 0 and no messages.
            historyId = BigInteger.ZERO;
            messages = new ArrayList<MailMessage>();
        }
    }

    /**
     * A mail address, with name and email.
     */
    @ClassMetadata(clazz = 1630106711210357525L, container = 1630106711210357525L, user = true)
    public static class MailAddress implements Serializable {
        /**
         * The name of the contact.
         */
        @FieldMetadata(field = 239943855995855985L)
        public String name;

        /**
         * The email of the contact.
         */
        @FieldMetadata(field = 1663919340891452112L)
        public String email;

        @MethodMetadata(method = -2743135080680370963L)
        public MailAddress() {
            // Name and email start empty, never null.
            name = "";
            email = "";
        }
    }

    /**
     * An email contact.
     */
    @ClassMetadata(clazz = 2923749134338276624L, container = 2923749134338276624L, user = true)
    public static class EmailContact implements Serializable {
        /**
         * Boolean flag indicating if the contact exists on the device.
         */
        @FieldMetadata(field = -1370904512742784249L)
        public boolean exists;

        /**
         * The name of the contact.
         */
        @FieldMetadata(field = -2436908944786225000L)
        public String name;

        /**
         * The email of the contact.
         */
        @FieldMetadata(field = -3007141797307873005L)
        public String email;

        /**
         * The thumbnail of the contact icon.
         */
        @FieldMetadata(field = 2962437656549091175L)
        public byte[] thumbnail;

        /**
         * Fields stay at Java defaults (false and null), so thumbnail can be null when no
         * thumbnail was set.
         */
        @MethodMetadata(method = -1384840318467862360L)
        public EmailContact() {
        }
    }

    /**
     * The details of an attachment.
     */
    @ClassMetadata(clazz = -2556274941469259644L, container = -2556274941469259644L, user = true)
    public static class AttachmentDetailsResult implements Serializable {
        /**
         * The fileUri.
         */
        @FieldMetadata(field = 3098936109563429563L)
        public String fileUri;

        /**
         * Indicates whether the fileUri argument above is from a Wear URI.
         */
        @FieldMetadata(field = 2373051081976548428L)
        public boolean isWearFileUri;

        /**
         * The thumbnail of the attachment.
         */
        @FieldMetadata(field = 950696245241278059L)
        public byte[] thumbnail;

        /**
         * Fields stay at Java defaults, so fileUri and thumbnail are null unless set.
         */
        @MethodMetadata(method = -200199342935887152L)
        public AttachmentDetailsResult() {
        }
    }

    /**
     * Selects the attachment whose details are requested.
     */
    @ClassMetadata(clazz = 2907791705164609440L, container = 2907791705164609440L, user = true)
    public static class AttachmentDetailsSelector implements Serializable {
        /**
         * The id of the message containing the attachment.
         */
        @FieldMetadata(field = 3168313758163116255L)
        public String messageId;

        /**
         * The email account corresponding to the attachment.
         */
        @FieldMetadata(field = -1957842638754998420L)
        public String account;

        /**
         * The attachment.
         */
        @FieldMetadata(field = 1021255901391165280L)
        public MailAttachment attachment;

        @MethodMetadata(method = 1571998834443538928L)
        public AttachmentDetailsSelector() {
        }
    }

    @ClassMetadata(clazz = 3455141687531814375L, container = 3455141687531814375L, user = true)
    public static class SearchSelector implements Serializable {
        /**
         * The query string
         */
        @FieldMetadata(field = -240717393859166289L)
        public String searchQuery;

        @FieldMetadata(field = 2976991051442606720L)
        public String account;

        @MethodMetadata(method = -137470225081878480L)
        public SearchSelector() {
        }
    }

    /**
     * Requests the list of contacts matching a query.
     */
    @ClassMetadata(clazz = -2000583474721873740L, container = -2000583474721873740L, user = true)
    public static class SearchContactsSelector implements Serializable {
        /**
         * The account
         */
        @FieldMetadata(field = -2467115350078006848L)
        public String account;

        /**
         * The filter to use.
         */
        @FieldMetadata(field = -672603836384359845L)
        public String searchFilter;

        @MethodMetadata(method = 1575390971047627776L)
        public SearchContactsSelector() {
        }
    }

    /**
     * Requests the list of favorite contacts.
     */
    @ClassMetadata(clazz = -1912535980011810832L, container = -1912535980011810832L, user = true)
    public static class FavoriteContactsSelector implements Serializable {

        /**
         * The account
         */
        @FieldMetadata(field = -1109596309114221765L)
        public String account;

        @MethodMetadata(method = -57946688563172625L)
        public FavoriteContactsSelector() {
        }
    }

    @ClassMetadata(clazz = -2313667352018828525L, container = -2313667352018828525L, user = true)
    public static class AccountsSelector implements Serializable {

        @MethodMetadata(method = 1255819856050182828L)
        public AccountsSelector() {
        }
    }

    @ClassMetadata(clazz = 3034344548317725221L, container = 3034344548317725221L, user = true)
    public static class InboxSelector implements Serializable {
        @FieldMetadata(field = 964453252544822425L)
        public String account;

        @MethodMetadata(method = -2116038843880235435L)
        public InboxSelector() {
        }
    }

    @ClassMetadata(clazz = 544636461594000384L, container = 544636461594000384L, user = true)
    public static class ProviderSelector implements Serializable {
        @FieldMetadata(field = -27358840846476833L)
        public String account;

        @MethodMetadata(method = -857265670981948829L)
        public ProviderSelector() {
        }
    }

    @ClassMetadata(clazz = 1417433965079943680L, container = 1417433965079943680L, user = true)
    public static class MarkUnreadAction implements Serializable {
        @FieldMetadata(field = 2022699989719632904L)
        public String account;

        @FieldMetadata(field = -262212240030704280L)
        public String threadId;

        @MethodMetadata(method = -2266901413680932592L)
        public MarkUnreadAction() {
        }
    }

    @ClassMetadata(clazz = 3125590489948202575L, container = 3125590489948202575L, user = true)
    public static class MarkAllThreadsReadAction implements Serializable {
        @FieldMetadata(field = -3285628250487619296L)
        public String account;

        /**
         * Despite the name, this holds whole MailThread objects, which matches the parameter type
         * of markAllThreadsAsRead.
         */
        @FieldMetadata(field = -697064048921701071L)
        public ArrayList<MailThread> threadIds;

        @MethodMetadata(method = 222844907265437520L)
        public MarkAllThreadsReadAction() {
        }
    }

    @ClassMetadata(clazz = 4121421901147572411L, container = 4121421901147572411L, user = true)
    public static class MarkReadAction implements Serializable {
        @FieldMetadata(field = 1020297803649613168L)
        public String account;

        @FieldMetadata(field = -3769425053544576528L)
        public String threadId;

        @MethodMetadata(method = -2319404215760608680L)
        public MarkReadAction() {
        }
    }

    @ClassMetadata(clazz = -856072310288086544L, container = -856072310288086544L, user = true)
    public static class ArchiveAction implements Serializable {
        @FieldMetadata(field = 620163908296262271L)
        public String account;

        @FieldMetadata(field = -526948114855566663L)
        public String threadId;

        @MethodMetadata(method = 2178923855323700205L)
        public ArchiveAction() {
        }
    }

    @ClassMetadata(clazz = -5341229083691590425L, container = -5341229083691590425L, user = true)
    public static class DeleteAction implements Serializable {
        @FieldMetadata(field = -2232032184580675620L)
        public String account;

        @FieldMetadata(field = 2844528787194276852L)
        public String threadId;

        @MethodMetadata(method = -91254767435161400L)
        public DeleteAction() {
        }
    }

    @ClassMetadata(clazz = 1723895819616995017L, container = 1723895819616995017L, user = true)
    public static class DeleteInboxAction implements Serializable {
        @FieldMetadata(field = -2635721485401875715L)
        public String account;

        @MethodMetadata(method = -2073202634304910537L)
        public DeleteInboxAction() {
        }
    }

    @ClassMetadata(clazz = 5080434364670901964L, container = 5080434364670901964L, user = true)
    public static class DeleteAllAction implements Serializable {
        @FieldMetadata(field = -1546181487406584211L)
        public String account;

        @MethodMetadata(method = -1121163254854072887L)
        public DeleteAllAction() {
        }
    }

    @ClassMetadata(clazz = -2499721768851843712L, container = -2499721768851843712L, user = true)
    public static class StarAction implements Serializable {
        @FieldMetadata(field = 477600370628157168L)
        public String account;

        @FieldMetadata(field = 1238572525832210288L)
        public String threadId;

        @FieldMetadata(field = -692312909925379795L)
        public String messageId;

        @MethodMetadata(method = -1267457756782813564L)
        public StarAction() {
        }
    }

    @ClassMetadata(clazz = 3237749119203869853L, container = 3237749119203869853L, user = true)
    public static class UnstarAction implements Serializable {
        @FieldMetadata(field = -2174014474103180685L)
        public String account;

        @FieldMetadata(field = -3697621316903469099L)
        public String threadId;

        @FieldMetadata(field = -996644839815099948L)
        public String messageId;

        @MethodMetadata(method = -1138870262184572225L)
        public UnstarAction() {
        }
    }

    @ClassMetadata(clazz = 2164309810264689472L, container = 2164309810264689472L, user = true)
    public static class SendAction implements Serializable {
        @FieldMetadata(field = 836193276527292891L)
        public String account;
        @FieldMetadata(field = 2345054706517019432L)
        public MailAddress address;
        @FieldMetadata(field = 952076680914192508L)
        public String subject;
        @FieldMetadata(field = 1447607910278412005L)
        public String text;
        @FieldMetadata(field = -2416701055617963360L)
        public String signature;
        /**
         * Held as a String because android.net.Uri is not Serializable. It has to be parsed back
         * into a Uri before sendMail is called.
         */
        @FieldMetadata(field = -3189515218337676200L)
        public String attachedFileUri;
        @FieldMetadata(field = 5028122649900907955L)
        public byte[] shareFileData;

        @MethodMetadata(method = 254533067636795L)
        public SendAction() {
        }
    }

    @ClassMetadata(clazz = 4593799621148673597L, container = 4593799621148673597L, user = true)
    public static class ForwardAction implements Serializable {
        @FieldMetadata(field = -1968959127520193781L)
        public String account;

        @FieldMetadata(field = 3319146515871547741L)
        public String threadId;

        @FieldMetadata(field = 2668187797889734500L)
        public String messageId;

        @FieldMetadata(field = -455903427086085024L)
        public MailAddress address;

        @FieldMetadata(field = -1868420828798955136L)
        public String subject;

        @FieldMetadata(field = 1135092975882953589L)
        public String text;

        @FieldMetadata(field = 3865184134108419928L)
        public String signature;

        @FieldMetadata(field = 107799688705460769L)
        public String quoteText;

        @MethodMetadata(method = -1976285401873748625L)
        public ForwardAction() {
        }
    }

    @ClassMetadata(clazz = -1934998268420594140L, container = -1934998268420594140L, user = true)
    public static class ReplyAction implements Serializable {
        @FieldMetadata(field = -11009108864642496L)
        public String account;

        @FieldMetadata(field = 129230831920391040L)
        public String threadId;

        @FieldMetadata(field = 3288755622735062235L)
        public String messageId;

        @FieldMetadata(field = 106683762792995439L)
        public String subject;

        @FieldMetadata(field = 252417840847667040L)
        public String text;

        @FieldMetadata(field = -4180488118345315483L)
        public String signature;

        @FieldMetadata(field = 2253552280157809944L)
        public boolean replyAll;

        @FieldMetadata(field = 598009925241218856L)
        public String quoteText;

        @MethodMetadata(method = -796972211532263504L)
        public ReplyAction() {
        }
    }

    @ClassMetadata(clazz = -7547094725815456247L, container = -7547094725815456247L, user = true)
    public static class OpenOnPhoneAction implements Serializable {
        @MethodMetadata(method = -2217122918726891680L)
        public OpenOnPhoneAction() {
        }
    }

    @ClassMetadata(clazz = 3853312955385112296L, container = 3853312955385112296L, user = true)
    public static class AddAccountAction implements Serializable {
        @FieldMetadata(field = 297338388697357320L)
        public IMAPAccountData account;

        @MethodMetadata(method = 2518139257858765684L)
        public AddAccountAction() {
        }
    }

    @ClassMetadata(clazz = 891496811353167587L, container = 891496811353167587L, user = true)
    public static class RemoveAccountAction implements Serializable {
        @FieldMetadata(field = 2125680934219104828L)
        public String account;

        @MethodMetadata(method = -1632722250049742136L)
        public RemoveAccountAction() {
        }
    }


    /**
     * The account and count are set by the caller. The no-argument constructor leaves them null
     * and 0.
     */
    @ClassMetadata(clazz = -1097985367756269343L, container = -1097985367756269343L, user = true)
    public static class ShowDemoCardsAction implements Serializable {
        /**
         * The account marked as demo account
         */
        @FieldMetadata(field = -3088663121210344584L)
        public String account;

        /**
         * The number of cards to show.
         */
        @FieldMetadata(field = -1158416621291781060L)
        public int count;

        @MethodMetadata(method = -2107643669896439136L)
        public ShowDemoCardsAction() {
        }
    }

    @ClassMetadata(clazz = -597158401956115671L, container = -597158401956115671L, user = true)
    public static class AddContactAction implements Serializable {
        @FieldMetadata(field = 2920738603731292548L)
        public String account;

        @FieldMetadata(field = -1649453449440225345L)
        public EmailContact contact;

        @MethodMetadata(method = 2415321862964524320L)
        public AddContactAction() {
        }
    }

    /**
     * Stored as one JSON string per account in "IMAPAccounts" and keyed by email there and in
     * imapAccounts. addIMAPAccount compares password to decide whether an existing account is
     * replaced.
     */
    @ClassMetadata(clazz = 5226359062728633940L, container = 5226359062728633940L, user = true)
    public static class IMAPAccountData implements Serializable {
        @FieldMetadata(field = -2003052140592838647L)
        public String email;
        /**
         * addIMAPAccount calls equals on the stored password, so a stored account needs a non-null
         * password.
         */
        @FieldMetadata(field = 998093241406648800L)
        public String password;
        @FieldMetadata(field = 974116148976282285L)
        public String securityType;

        @FieldMetadata(field = 2101523996649022101L)
        public String imapServer;
        @FieldMetadata(field = 2300162675849945360L)
        public int port;
        @FieldMetadata(field = 507879550094732508L)
        public String smtpServer;
        @FieldMetadata(field = -663012085603716240L)
        public int smtpPort;
        @FieldMetadata(field = -4423518527333297895L)
        public String smtpUsername;

        /**
         * Fields stay at Java defaults, so servers and credentials are null and ports are 0 unless
         * set.
         */
        @MethodMetadata(method = -1264410780998480128L)
        public IMAPAccountData() {
        }

    }
}
