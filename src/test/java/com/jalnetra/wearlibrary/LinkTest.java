/*
 * Tests the link between the phone and the watch half, with both running in one Robolectric
 * process through LinkTestSupport. Each test starts the halves again, acts through one side's
 * feature API (actions, data, streams, settings, connectivity, licence, the HTTP bridge or the
 * shop), and uses waitFor until the other side shows the result. The nested Serializable classes
 * are the payloads and selectors sent across. The recorder classes collect what callbacks report,
 * so a test can assert on their count and order. Phone-side classes are written with full package
 * names because they share simple names with the watch-side imports.
 */
package com.jalnetra.wearlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.LinkTestSupport;
import com.jalnetra.wearlibrary.phone.features.ApplicationSettings;
import com.jalnetra.wearlibrary.wear.complications.ComplicationsData;
import com.jalnetra.wearlibrary.wear.connection.Connection;
import com.jalnetra.wearlibrary.wear.features.ConnectivityStatus;
import com.jalnetra.wearlibrary.wear.features.HttpBridge;
import com.jalnetra.wearlibrary.wear.features.LicenseState;
import com.jalnetra.wearlibrary.wear.features.PhoneActions;
import com.jalnetra.wearlibrary.wear.features.PhoneData;
import com.jalnetra.wearlibrary.wear.features.PhoneDataStream;
import com.jalnetra.wearlibrary.wear.features.WearActions;
import com.jalnetra.wearmail.AccountSettings;
import com.jalnetra.wearmail.MailAccountsActivity;
import com.jalnetra.wearmail.MailApi;
import com.jalnetra.wearmail.PhoneActivity;
import com.jalnetra.wearmail.WatchApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The phone and the watch half in one process, talking over the data-layer stand-in (issue 4).
 */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * An action with no executor unless a test registers one. Alone on the watch, it gets only a
     * timeout.
     */
    public static class PingAction implements Serializable {
        public String text;
    }

    /**
     * Carries the 300 KiB payload of bigPhoneActionReachesTheWatchOverAChannel.
     */
    public static class BigAction implements Serializable {
        public byte[] data;
    }

    /** Selectors of the data link; one int field is their key. */
    public static class Note implements Serializable {
        public int id;

        Note(int id) {
            this.id = id;
        }
    }

    /**
     * Has the same shape as Note but is another class. The stream test shows that Photo(1) does
     * not find Note(1)'s file, so the class is part of the key.
     */
    public static class Photo implements Serializable {
        public int id;

        Photo(int id) {
            this.id = id;
        }
    }

    /** Records the data either side's PhoneData hands to a callback. */
    private static class Received implements PhoneData.PhoneDataCallback<String>,
            com.jalnetra.wearlibrary.phone.features.PhoneData.PhoneDataCallback<String> {
        /**
         * Implements both sides' callback interfaces, so one recorder serves a phone or a watch
         * query. getContext returns the half it was built for.
         */
        final Context context;
        /**
         * Grows by one entry for each delivery. Tests compare its size before and after a step to
         * see whether new data arrived.
         */
        final List<String> data = new ArrayList<>();

        Received(Context context) {
            this.context = context;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public void onDataReceived(String result) {
            data.add(result);
        }
    }

    /** Records what the watch's PhoneDataStream reports of a file. */
    private static class StreamState implements PhoneDataStream.PhoneDataStreamCallback {
        /**
         * Keeps every callback in the order it came, so ended can look at where a "not loading"
         * falls.
         */
        final List<String> events = new ArrayList<>();
        final Context context;

        StreamState(Context context) {
            this.context = context;
        }

        @Override
        public void isNotLoading() {
            events.add("not loading");
        }

        @Override
        public void isLoading(int percentage) {
            events.add("loading");
        }

        @Override
        public void isLoaded(File file) {
            events.add("loaded");
        }

        @Override
        public Context getContext() {
            return context;
        }

        /**
         * A "not loading" counts only after the first event, since queryState of an unloaded file
         * reports that first. So [not loading] has not ended, while [not loading, loading, not
         * loading] has ended.
         */
        boolean ended() {
            return events.contains("loaded") || events.lastIndexOf("not loading") > 0;
        }
    }

    /** Loads notes on the watch itself, counting the loads. */
    private static List<Integer> watchNotes(WatchApplication watch) {
        // A synchronized list, so adds from the loader and reads in waitFor do not race if the
        // loader runs on the queue's thread.
        final List<Integer> loads = Collections.synchronizedList(new ArrayList<Integer>());
        // canLoad always returns true, so the watch loads every note asked of it with its own
        // loader, with no phone needed.
        PhoneData.register(watch, Note.class, true, 1, 1, Long.MAX_VALUE, new com.jalnetra.wearlibrary.wear.util.ExecutionQueue(),
                new PhoneData.PhoneDataLoader<Note, String>() {
                    @Override
                    public boolean canLoad(Note note) {
                        return true;
                    }

                    @Override
                    public String loadData(Note note, boolean initialLoad) {
                        loads.add(note.id);
                        return "note " + note.id;
                    }
                });
        return loads;
    }

    /** Loads notes on the phone, counting the loads; while offline is set, a load fails. */
    private static List<Integer> phoneNotes(Application phone, boolean[] offline) {
        // Read by the test only after idling the main looper, so a plain list is used.
        final List<Integer> loads = new ArrayList<>();
        // The id is recorded before the offline check, so failed loads are counted as well.
        com.jalnetra.wearlibrary.phone.features.PhoneData.register(phone, Note.class, 5, Long.MAX_VALUE, null,
                (note, initialLoad) -> {
                    loads.add(note.id);
                    if (offline[0]) {
                        throw new IOException("offline");
                    }
                    return "note " + note.id;
                });
        return loads;
    }

    /** Records what a phone action reports back to the watch. */
    private static class Outcome implements PhoneActions.PhoneActionCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onTimeout() {
            events.add("timeout");
        }

        @Override
        public void onFail(String reason) {
            events.add("fail:" + reason);
        }
    }

    /**
     * Robolectric's application is the phone half here, so phone is the same object
     * startPhoneAlone takes inside startBoth.
     */
    @Test
    public void bigPhoneActionReachesTheWatchOverAChannel() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        final List<byte[]> received = new ArrayList<>();
        WearActions.register(watch, BigAction.class, new com.jalnetra.wearlibrary.wear.util.ExecutionQueue(),
                new WearActions.WearActionExecutor<BigAction>() {
                    @Override
                    public void execute(String node, BigAction action) {
                        // The executor may run off the test thread, so the adds and the waitFor
                        // check share this lock.
                        synchronized (received) {
                            received.add(action.data);
                        }
                    }
                });
        BigAction action = new BigAction();
        action.data = new byte[300 * 1024];
        // A fixed seed gives the same bytes on each run, so a failing comparison can be
        // reproduced.
        new Random(4).nextBytes(action.data);

        // execute returns without waiting. waitFor then runs the looper until the watch's executor
        // has stored the array, and assertArrayEquals compares every byte.
        com.jalnetra.wearlibrary.phone.features.WearActions.execute(phone, action);
        LinkTestSupport.waitFor(() -> {
            synchronized (received) {
                return !received.isEmpty();
            }
        });

        assertArrayEquals(action.data, received.get(0));
    }

    @Test
    public void failingPhoneActionReportsTheFailure() {
        WatchApplication watch = LinkTestSupport.startBoth();
        Outcome outcome = new Outcome();

        // The thread belongs to an account that was never added on the phone, so the one report
        // must be a failure rather than a success or a timeout.
        MailApi.getInstance().starThread("nobody@example.org", "thread", "message", outcome);
        LinkTestSupport.waitFor(() -> !outcome.events.isEmpty());

        assertEquals(1, outcome.events.size());
        assertTrue(outcome.events.get(0), outcome.events.get(0).startsWith("fail:"));

        // an executor's own failure reaches the watch with its reason
        com.jalnetra.wearlibrary.phone.features.PhoneActions.register(LinkTestSupport.phone(),
                new com.jalnetra.wearlibrary.phone.util.ExecutionQueue(), PingAction.class, (node, action) -> {
                    throw new com.jalnetra.wearlibrary.phone.features.PhoneActions.PhoneActionException("No signal");
                });
        Outcome ping = new Outcome();
        // The 20000 ms timeout is far longer than the executor needs to throw, so the single event
        // must be the reported failure, carrying the exception's message as its reason.
        PhoneActions.execute(watch, new PingAction(), 20000, ping);
        LinkTestSupport.waitFor(() -> !ping.events.isEmpty());
        assertEquals(List.of("fail:No signal"), ping.events);
    }

    @Test
    public void phoneSettingsReachTheWatchPreferences() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        String file = AccountSettings.getPreferencesFileName("me@example.org");
        // Written straight into the phone's own preferences; the watch reads the same file name
        // under its "watch_" prefix, so only the link can fill it there.
        phone.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("signature", "Sent from the phone").commit();

        // registerForSync has the watch take the file's current values, and the signature arrives
        // with them.
        AccountSettings.registerForSync(watch, "me@example.org");
        LinkTestSupport.waitFor(() -> "Sent from the phone".equals(
                watch.getSharedPreferences(file, Context.MODE_PRIVATE).getString("signature", null)));

        phone.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean("notify", false).commit();
        // Names the file and the key that changed, so the phone sends that one change on to the
        // watch.
        com.jalnetra.wearlibrary.phone.connection.Connection.get(phone, ApplicationSettings.class).onChangePreferences(file, "notify");
        // The wait checks for the key rather than its value, because getBoolean with default true
        // could not tell "not yet arrived" from "arrived"; the assertFalse then checks the value.
        LinkTestSupport.waitFor(() -> watch.getSharedPreferences(file, Context.MODE_PRIVATE).contains("notify"));

        assertFalse(watch.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean("notify", true));
        // The two halves get separate preference objects, so the value on the watch came over the
        // link and is not a shared object.
        assertFalse(phone.getSharedPreferences(file, Context.MODE_PRIVATE) == watch.getSharedPreferences(file, Context.MODE_PRIVATE));
    }

    @Test
    public void phoneConnectivityReachesTheWatch() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        // The phone's active network is set to a connected Wi-Fi before the watch asks.
        ConnectivityManager cm = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final List<Boolean> wifi = new ArrayList<>();

        // The callback reads hasPhoneWifi at each change. The expected list of one true means one
        // change was reported, and Wi-Fi was already seen by then.
        ConnectivityStatus.checkConnectivity(watch, new ConnectivityStatus.ConnectivityCallback() {
            @Override
            public void onConnectivityChanged() {
                wifi.add(ConnectivityStatus.hasPhoneWifi(watch));
            }
        });
        LinkTestSupport.waitFor(() -> !wifi.isEmpty());

        assertEquals(List.of(true), wifi);
    }

    @Test
    public void licenceStateReachesTheWatch() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        // The watch is first marked licensed locally, so the wait shows that the phone's answer of
        // no licence replaces that flag.
        watch.getSharedPreferences("Licenses", Context.MODE_PRIVATE).edit().putBoolean("Licensed", true).commit();

        // the watch asks when it reaches the phone, which holds no licence
        LinkTestSupport.waitFor(() -> !LicenseState.isFullVersion(watch));

        // The first flag is set to true, and the watch then turns into the full version.
        com.jalnetra.wearlibrary.phone.features.LicenseState.updateLicenseState(phone, true, false, false, false);
        LinkTestSupport.waitFor(() -> LicenseState.isFullVersion(watch));
    }

    @Test
    @Config(application = WatchApplication.class)
    public void openShopFromTheWatchOpensThePhoneScreenAndTheWatchKeepsItsOwn() {
        // Here the watch is Robolectric's application and the phone half runs beside it. Storage
        // wraps this application, so activities the phone starts are recorded on the watch's
        // shadow.
        WatchApplication watch = LinkTestSupport.startBoth();

        // "watch" is the origin, and it comes back as the EXTRA_SHOW_SHOP value of the intent that
        // the phone starts.
        com.jalnetra.wearlibrary.wear.features.PhoneIntents.openCompanionAppShop(watch, "watch");
        LinkTestSupport.waitFor(() -> shadowOf(watch).peekNextStartedActivity() != null);

        Intent started = shadowOf(watch).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("watch", started.getStringExtra("EXTRA_SHOW_SHOP"));
        // the shop it shows lists the store's products with their prices
        PhoneActivity screen = Robolectric.buildActivity(PhoneActivity.class, started).setup().get();
        // The shop dialog is added after the activity starts, so the test waits for the fragment
        // tagged "shop".
        LinkTestSupport.waitFor(() -> screen.getFragmentManager().findFragmentByTag("shop") != null);
        // R here is the library's own com.jalnetra.wearlibrary.R, since this test sits in that
        // package and imports no other R.
        ViewGroup entries = (ViewGroup) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("shop")).getDialog().findViewById(R.id.shopPopupEntries);
        // The entries fill in as the store answers, so the test waits until the first entry has a
        // price view.
        LinkTestSupport.waitFor(() -> entries.getChildCount() > 0 && entries.getChildAt(0).findViewById(R.id.shopPopupEntryPrice) != null);
        assertEquals("$1.99", ((TextView) entries.getChildAt(0).findViewById(R.id.shopPopupEntryPrice)).getText().toString());
        // the unread-mails complication opens the watch's own launcher
        assertEquals(MailAccountsActivity.class.getName(), ComplicationsData.getTapActionIntent(watch,
                MailApi.UNREAD_MAILS_COMPLICATION).getComponent().getClassName());
    }

    @Test
    @Config(application = WatchApplication.class)
    public void watchAloneFindsNoPhone() {
        // Only the watch half runs, with the link state cleared, so no node answers either
        // request.
        WatchApplication watch = LinkTestSupport.startWatchAlone();
        final List<Boolean> connected = new ArrayList<>();
        Outcome outcome = new Outcome();

        Connection.checkConnection(watch, new Connection.ConnectionCallback() {
            @Override
            public void isConnected(boolean isConnected) {
                connected.add(isConnected);
            }
        });
        // With a 2000 ms timeout, the action ends in a timeout and not in a failure. waitFor waits
        // until both the check and the action have reported.
        PhoneActions.execute(watch, new PingAction(), 2000, outcome);
        LinkTestSupport.waitFor(() -> !connected.isEmpty() && !outcome.events.isEmpty());

        assertEquals(List.of(false), connected);
        assertEquals(List.of("timeout"), outcome.events);
    }

    @Test
    public void fileReadFromAChannelEndsAtItsLength() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Frames a file as an 8-byte length (3), then the bytes, then a UTF string. read(file)
        // must stop after the 3 bytes, or readUTF would not find "next" after them.
        out.writeLong(3);
        out.write(new byte[]{1, 2, 3});
        out.writeUTF("next");
        // A null first argument is enough here, because the stream is read only from the given
        // input.
        Connection.ChannelInputStream in = new Connection.ChannelInputStream(null, new ByteArrayInputStream(bytes.toByteArray()));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file");

        in.read(file);

        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(file.toPath()));
        assertEquals("next", in.readUTF());
    }

    /**
     * Robolectric's application is the phone half, and the provider below is registered on it.
     */
    @Test
    public void fileStreamedFromThePhoneArrivesWholeOrNotAtAll() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        // the phone announces 5000 bytes; the stream of note 2 ends after 3000
        com.jalnetra.wearlibrary.phone.features.PhoneDataStream.register(phone, Note.class,
                new com.jalnetra.wearlibrary.phone.features.PhoneDataStream.PhoneDataStreamProvider<Note>() {
                    @Override
                    public long getLength(Note note) {
                        return 5000;
                    }

                    @Override
                    public InputStream getStream(Note note) {
                        return new ByteArrayInputStream(new byte[note.id == 1 ? 5000 : 3000]);
                    }
                });
        StreamState whole = new StreamState(watch);
        StreamState cut = new StreamState(watch);

        // The state callbacks are set up before the loads, so they see the whole path from "not
        // loading" to the end.
        PhoneDataStream.queryState(watch, new Note(1), whole);
        PhoneDataStream.queryState(watch, new Note(2), cut);
        PhoneDataStream.load(watch, new Note(1));
        PhoneDataStream.load(watch, new Note(2));
        // Note 2's stream ends 2000 bytes short of the announced 5000, so it must end with "not
        // loading" and never with "loaded".
        LinkTestSupport.waitFor(() -> whole.ended() && cut.ended());

        // Note 1 got the announced 5000 bytes, so its file is complete.
        assertEquals(5000, PhoneDataStream.getFile(watch, new Note(1)).length());
        assertFalse(cut.events.toString(), cut.events.contains("loaded"));
        assertFalse(PhoneDataStream.isLoaded(watch, new Note(2)));
        // a photo with the number of a note is another file
        StreamState photo = new StreamState(watch);
        PhoneDataStream.queryState(watch, new Photo(1), photo);
        // Photo(1) was never loaded, so the only event is the first "not loading", which is also
        // why ended ignores the first event.
        assertEquals(List.of("not loading"), photo.events);
    }

    @Test
    public void watchAppReachesAServerOnThePhoneThroughTheBridge() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        // The phone's server listens on loopback, on a port the system picks.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // the phone's server answers a byte with the next one
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Answers one byte with the next one, so the 41 sent by the client comes back
                    // as 42.
                    socket.getOutputStream().write(socket.getInputStream().read() + 1);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            com.jalnetra.wearlibrary.phone.connection.Connection.get(phone, com.jalnetra.wearlibrary.phone.features.HttpBridge.class).setPort(server.getLocalPort());
            int port;
            // Binding to port 0 and closing again gives a free port number, which the watch's
            // bridge is then set to listen on.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Connection.get(watch, HttpBridge.class).setPort(port);

            // The byte goes client → watch bridge → phone bridge → phone server and back the same
            // way.
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                client.getOutputStream().write(41);
                InputStream in = client.getInputStream();
                // A blocking read would stop the test thread from stepping the main looper.
                // Polling available() inside waitFor keeps the looper running until the reply
                // arrives.
                LinkTestSupport.waitFor(() -> {
                    try {
                        return in.available() > 0;
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                });
                assertEquals(42, in.read());
            }
        }
    }

    @Test
    public void reconnectedWatchAsksForUpdatesOfEveryNoteItShows() {
        Application phone = RuntimeEnvironment.getApplication();
        WatchApplication watch = LinkTestSupport.startBoth();
        // Runs 1 s of link setup before the data types are registered.
        LinkTestSupport.settle(1000);
        // a note is outdated on the phone once stored: a query on the phone loads it again
        com.jalnetra.wearlibrary.phone.features.PhoneData.register(phone, Note.class, 5, 0, null,
                (note, initialLoad) -> "note " + note.id);
        PhoneData.register(watch, Note.class, true, 5, 0, Long.MAX_VALUE);
        Received first = new Received(watch);
        Received second = new Received(watch);
        PhoneData.query(watch, new Note(1), first);
        PhoneData.query(watch, new Note(2), second);
        LinkTestSupport.waitFor(() -> !first.data.isEmpty() && !second.data.isEmpty());
        LinkTestSupport.settle(200);

        // while the watch is away, the phone loads both notes anew
        com.jalnetra.wearlibrary.phone.features.PhoneData.query(phone, new Note(1), new Received(phone));
        com.jalnetra.wearlibrary.phone.features.PhoneData.query(phone, new Note(2), new Received(phone));
        LinkTestSupport.settle(200);
        // The counts are taken after the phone's own reloads have settled, so any growth after
        // this point comes from the onConnected call below.
        int firstCount = first.data.size();
        int secondCount = second.data.size();
        // Calls what the watch does when it reaches the phone again; each query it still shows
        // must get one more delivery.
        Connection.get(watch, PhoneData.class).onConnected();

        LinkTestSupport.waitFor(() -> first.data.size() > firstCount && second.data.size() > secondCount);
    }

    @Test
    @Config(application = WatchApplication.class)
    public void watchKeepsAPendingReloadAcrossARestart() {
        // startWatchAlone returns Robolectric's application, so the restart below gives back the
        // same object as watch.
        WatchApplication watch = LinkTestSupport.startWatchAlone();
        watchNotes(watch);
        PhoneData.query(watch, new Note(1));
        LinkTestSupport.waitFor(() -> PhoneData.get(watch, new Note(1), null) != null);
        // Marks note 1 as due for a reload, and save stores that state, so a new start of the
        // watch half can still find it.
        PhoneData.reload(watch, new Note(1));
        PhoneData.save(watch);

        // Restarts the watch half and registers the loader again with a new list, so it counts
        // only loads made after the restart; the query then sets off the kept reload.
        List<Integer> loads = watchNotes(LinkTestSupport.startWatchAlone());
        PhoneData.query(watch, new Note(1));

        LinkTestSupport.waitFor(() -> !loads.isEmpty());
    }

    @Test
    public void phoneLoadsAgainAfterAFailedReloadAlsoAcrossARestart() {
        // startPhoneAlone clears the link and starts the phone half with no watch, so note loads
        // only touch the phone's own loader.
        Application phone = LinkTestSupport.startPhoneAlone();
        boolean[] offline = {false};
        phoneNotes(phone, offline);
        // The first query succeeds while online and stores note 1.
        com.jalnetra.wearlibrary.phone.features.PhoneData.query(phone, new Note(1), new Received(phone));
        shadowOf(Looper.getMainLooper()).idle();

        // the reload fails: the note stays due for one, also once the phone app starts again
        offline[0] = true;
        com.jalnetra.wearlibrary.phone.features.PhoneData.reload(phone, new Note(1));
        // Moves the clock 3 minutes on while offline, so the reload runs and fails. The wait then
        // checks that the phone's reload state, PhoneData_reloadMap, was written to its files.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        LinkTestSupport.waitFor(() -> new File(phone.getFilesDir(), "PhoneData_reloadMap").exists());
        // Restarts the phone half. The new list counts only loads after the restart, so the failed
        // loads recorded earlier do not show up in it.
        LinkTestSupport.startPhoneAlone();
        offline[0] = false;
        List<Integer> loads = phoneNotes(phone, offline);
        com.jalnetra.wearlibrary.phone.features.PhoneData.query(phone, new Note(1), new Received(phone));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one load of note 1 after the restart shows that the reload still due from before
        // the restart was carried out once.
        assertEquals(List.of(1), loads);
    }
}
