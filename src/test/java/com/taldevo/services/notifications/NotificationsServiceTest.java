/*
 * Exercises NotificationsService from the PC's side. connect() builds a PcHost and keeps its
 * NotificationListenerService, and pc() reads the AndroidNotificationServer that the service holds
 * in its "server" field. active() only adds a notification to the listener's active list, while
 * post() also delivers it through onNotificationPosted. The PC's requests are made by invoking the
 * server's callbacks directly. Results are read from the broadcasts Robolectric records, the
 * server's posted and removed lists, and the latest alert dialog. RankedListener replaces the
 * listener's ranking so that importance and sound lookups have data to read.
 */
package com.taldevo.services.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldevo.asus.sync.R;
import com.taldevo.bluephone.PcHost;
import com.taldevo.locator.ServiceLocator;
import com.taldevo.swig.common.IntCallback;
import com.taldevo.swig.common.StringCallback;
import com.taldevo.swig.services.AndroidNotificationServer;
import com.taldevo.swig.services.AndroidNotificationServer.NotificationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsServiceTest.RankedListener.class)
public class NotificationsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationListenerService listener;

    /** The host's ranking of the notifications, which Robolectric leaves empty. */
    @Implements(android.service.notification.NotificationListenerService.class)
    public static class RankedListener extends ShadowNotificationListenerService {
        /**
         * Static and shared by every test. It starts with no rankings, so a lookup of any key
         * finds nothing until a test replaces the map.
         */
        static RankingMap ranking = new RankingMap(new Ranking[0]);

        @Implementation
        protected RankingMap getCurrentRanking() {
            return ranking;
        }
    }

    @Test
    public void pcSeesNotificationsAndActsOnThem() {
        // Overlay drawing is allowed before connecting; the dismissal prompt checked later is
        // expected to show.
        ShadowSettings.setCanDrawOverlays(true);
        PcHost host = connect();
        // This notification is only made active, never posted. It appearing in getPosted after the
        // handshake shows that the handshake sends the current active list.
        StatusBarNotification earlier = active(1, builder("Earlier", "Posted before the PC came").build());
        host.handshake();
        AndroidNotificationServer pc = pc();
        assertEquals(Arrays.asList(earlier.getKey()), keys(pc.getPosted()));

        Notification n = builder("Ann", "Lunch?")
                .setContentIntent(broadcast("x.OPEN"))
                .addAction(new Notification.Action.Builder(null, "Reply", broadcast("x.REPLY"))
                        .addRemoteInput(new RemoteInput.Builder("text").build()).build())
                .build();
        // The large icon is expected to reach the PC as encoded bytes, and only their first byte
        // is checked.
        n.largeIcon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        StatusBarNotification sbn = post(n, 2);
        // Index 1, because the earlier notification is entry 0.
        NotificationInfo info = pc.getPosted().get(1);
        assertEquals(sbn.getKey(), info.key);
        assertEquals("com.chat", info.packageName);
        assertEquals("Ann", info.title);
        assertEquals("Lunch?", info.text);
        assertEquals(Arrays.asList("Reply"), info.actions);
        assertEquals(0x89, info.largeIcon[0] & 0xff);

        // Opening sends the content intent. A reply fills the first action's remote input under
        // its result key "text" and sends that action's intent.
        pc.getOnOpenNotification().call(sbn.getKey());
        assertEquals("x.OPEN", lastBroadcast().getAction());
        pc.getOnReplyNotification().call(sbn.getKey(), 0, false, "On my way");
        Intent reply = lastBroadcast();
        assertEquals("x.REPLY", reply.getAction());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(reply).getCharSequence("text").toString());

        NotificationChannel channel = new NotificationChannel("c", "Chats", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(Uri.parse("content://sounds/ding"), null);
        // Key and importance are written into the ranking's fields by reflection, and the channel
        // through its shadow, giving one ranking for the posted key.
        Ranking ranking = new Ranking();
        ReflectionHelpers.setField(ranking, "mKey", sbn.getKey());
        ReflectionHelpers.setField(ranking, "mImportance", NotificationManager.IMPORTANCE_HIGH);
        shadowOf(ranking).setChannel(channel);
        RankedListener.ranking = new RankingMap(new Ranking[]{ranking});
        int[] importance = new int[2];
        String[] sound = new String[2];
        // Pass 0 asks about the ranked key, and pass 1 about a key with no ranking, which is
        // expected to give importance -1 and a null sound.
        for (int i = 0; i < 2; i++) {
            int at = i;
            String key = i == 0 ? sbn.getKey() : "no-such-key";
            pc.getOnGetImportance().call(key, new IntCallback() {
                public void call(int value) { importance[at] = value; }
            });
            pc.getOnGetSound().call(key, new StringCallback() {
                public void call(String value) { sound[at] = value; }
            });
        }
        assertArrayEquals(new int[]{NotificationManager.IMPORTANCE_HIGH, -1}, importance);
        assertArrayEquals(new String[]{"content://sounds/ding", null}, sound);

        // Dismissing cancels it at the host and prompts, until "don't show again" is checked.
        pc.getOnDismissNotification().call(sbn.getKey());
        PcHost.idle();
        assertEquals(Arrays.asList(earlier), Arrays.asList(listener.getActiveNotifications()));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.notification_dismissal_prompt),
                ((TextView) prompt.findViewById(R.id.dont_show_text)).getText().toString());
        CheckBox dontShow = prompt.findViewById(R.id.dont_show_check);
        assertEquals(app.getString(R.string.dont_show_again), dontShow.getText().toString());
        dontShow.setChecked(true);
        // With the box checked, confirming closes the prompt. The next dismissal still cancels its
        // notification, but the latest dialog stays the same object, so no new prompt was made.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PcHost.idle();
        assertFalse(prompt.isShowing());
        pc.getOnDismissNotification().call(earlier.getKey());
        PcHost.idle();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, listener.getActiveNotifications().length);

        // Removal at the host forwards the key to the PC's removed list.
        listener.onNotificationRemoved(sbn);
        assertEquals(Arrays.asList(sbn.getKey()), pc.getRemoved());

        // Once the PC drops, nothing more reaches it.
        host.rmi().disconnect();
        PcHost.idle();
        post(builder("Late", "After the PC left").build(), 3);
        // Still 2 (the earlier notification and Ann's), so posts after the disconnect are not
        // forwarded.
        assertEquals(2, pc.getPosted().size());
    }

    @Test
    public void replyRules() {
        connect().handshake();
        AndroidNotificationServer pc = pc();
        // Phone actions: 0 takes free-form text and 1 offers only choices. The wearable extender
        // repeats that pair, and the wearable flag of a reply picks which list the index refers
        // to.
        Notification n = builder("Bob", "Coming?")
                .addAction(action("x.FREE", new RemoteInput.Builder("text").build()))
                .addAction(action("x.PICK", choice("pick")))
                .extend(new Notification.WearableExtender()
                        .addAction(action("x.WFREE", new RemoteInput.Builder("wtext").build()))
                        .addAction(action("x.WPICK", choice("wpick"))))
                .build();
        String key = post(n, 4).getKey();
        // An empty reply only where no input takes free-form text; a text only where one does.
        assertNull(reply(pc, key, 0, false, ""));
        assertEquals("x.PICK", reply(pc, key, 1, false, "").getAction());
        assertNull(reply(pc, key, 1, false, "Yes"));
        assertNull(reply(pc, key, 0, true, ""));
        assertNull(reply(pc, key, 1, true, "Yes"));
        Intent sure = reply(pc, key, 0, true, "Sure");
        assertEquals("x.WFREE", sure.getAction());
        assertEquals("Sure", RemoteInput.getResultsFromIntent(sure).getCharSequence("wtext").toString());
        Intent picked = reply(pc, key, 1, true, "");
        assertEquals("x.WPICK", picked.getAction());
        assertEquals("", RemoteInput.getResultsFromIntent(picked).getCharSequence("wpick").toString());
        // Action indexes past either list, and keys the listener never saw, send nothing.
        assertNull(reply(pc, key, 2, false, "hi"));
        assertNull(reply(pc, key, 2, true, "hi"));
        assertNull(reply(pc, "no-such-key", 0, false, "hi"));
    }

    private PcHost connect() {
        PcHost host = new PcHost(app, "Office PC", "00:11:22:33:44:55");
        host.connect();
        // Kept so that active() and post() can feed notifications to this host's listener.
        listener = host.listener;
        return host;
    }

    /** The PC's side of the notification server that MainService handed to NotificationsService. */
    private static AndroidNotificationServer pc() {
        // The field is private, so it is read by reflection.
        return ReflectionHelpers.getField(ServiceLocator.getInstance().get(NotificationsService.class), "server");
    }

    private Intent reply(AndroidNotificationServer pc, String key, int action, boolean wearable, String text) {
        // Counting broadcasts before and after the call tells whether the reply sent one: null
        // means nothing was sent, otherwise the newest broadcast is returned.
        int before = shadowOf(app).getBroadcastIntents().size();
        pc.getOnReplyNotification().call(key, action, wearable, text);
        return before == shadowOf(app).getBroadcastIntents().size() ? null : lastBroadcast();
    }

    private Notification.Action action(String intentAction, RemoteInput input) {
        // The intent action doubles as the action's title.
        return new Notification.Action.Builder(null, intentAction, broadcast(intentAction)).addRemoteInput(input).build();
    }

    private static RemoteInput choice(String key) {
        // Offers only the choices Yes and No, with free-form input turned off.
        return new RemoteInput.Builder(key).setChoices(new CharSequence[]{"Yes", "No"})
                .setAllowFreeFormInput(false).build();
    }

    private Notification.Builder builder(String title, String text) {
        // Channel "c" is the id of the channel that the first test puts in its ranking.
        return new Notification.Builder(app, "c").setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    private PendingIntent broadcast(String action) {
        // Request code 0 for every action; the intents differ by action, so each action gets its
        // own PendingIntent.
        return PendingIntent.getBroadcast(app, 0, new Intent(action), 0);
    }

    private StatusBarNotification active(int id, Notification n) {
        // Package "com.chat", no tag, and a post time of 1000 ms per id, so each id gives a
        // distinct key and later ids look newer.
        StatusBarNotification sbn = new StatusBarNotification("com.chat", "com.chat", id, null, 1000, 0,
                n, Process.myUserHandle(), null, 1000L * id);
        shadowOf(listener).addActiveNotification(sbn);
        return sbn;
    }

    private StatusBarNotification post(Notification n, int id) {
        StatusBarNotification sbn = active(id, n);
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws when nothing was broadcast, so callers use it only where a broadcast is expected.
        return sent.get(sent.size() - 1);
    }

    private static List<String> keys(List<NotificationInfo> infos) {
        String[] keys = new String[infos.size()];
        for (int i = 0; i < keys.length; i++) keys[i] = infos.get(i).key;
        return Arrays.asList(keys);
    }
}
