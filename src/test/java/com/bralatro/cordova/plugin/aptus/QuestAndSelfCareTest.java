package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.quest.QuestAchievements;
import com.bralatro.mcc.api.quest.QuestHttpScheduler;
import com.bralatro.mcc.api.quest.Quests;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.standin.MccServerStandIn;

/** Quests and self-care messages: what the server sets reaches the device through the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QuestAndSelfCareTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        // A new process on a device: the stores an earlier test loaded are gone.
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        for (Class<?> singleton : new Class<?>[] { Quests.class, QuestAchievements.class, ReportedProblems.class,
                ReportedProblemMessageQueue.class }) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** The app with the given msisdn set and Quest/Enabled served, then started and registered. */
    private AptusHost startWithQuestsServed(String msisdn) throws Exception {
        AptusHost host = new AptusHost(true);
        host.execute("setMsisdn", new JSONArray().put(msisdn).toString());
        server.setSetting("mccapi/quest/enabled", "true");
        host.execute("requestSettings", "[]");
        host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);
        AptusHost.await(10000, () -> MccServiceSettings.getQuestEnabled(host.app));
        host.startRegisteredService();
        return host;
    }

    /** The actions of the given broadcast as the app receives it. */
    private static List<String> received(Context context, String action) {
        final List<String> actions = new CopyOnWriteArrayList<String>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return actions;
    }

    @Test
    public void whitelistedMsisdnStoresTheServersQuestsWhenTheQuestAlarmFires() throws Exception {
        server.setQuests(true,
                "{\"id\":\"q1\",\"type\":\"POI\",\"title\":\"Station\",\"latitude\":51.5,\"longitude\":-0.12}");
        server.setAchievements("{\"theme_id\":3,\"level\":1,\"theme_name\":\"Explorer\"}");
        AptusHost host = startWithQuestsServed("79005550001");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        List<String> updated = received(host.app, Quests.QUESTS_UPDATED_ACTION);

        host.alarm(QuestHttpScheduler.GET_QUESTS_ACTION).operation.send();

        AptusHost.await(10000,
                () -> !updated.isEmpty() && FileTools.privateFileExists(host.app, "quest_achievements.ser"));
        assertEquals("Station", Quests.getInstance(host.app).get("q1").getTitle());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getBoolean("quest_user_in_whitelist", false));
        MccServerStandIn.Upload request = server.received("Quest").get(0);
        assertEquals(RegistrationManager.getInstance(host.app).getRegistrationDetails().getRegistrationId(),
                request.query.get("registrationid"));
        assertEquals("51.5", request.query.get("lat"));
    }

    @Test
    public void msisdnOffTheWhitelistKeepsTheQuestSchedulerOff() throws Exception {
        AptusHost host = startWithQuestsServed("447700900555");

        assertNull(host.alarm(QuestHttpScheduler.GET_QUESTS_ACTION));
    }

    @Test
    public void reportedProblemIsUploadedAndTheOperatorsReplyComesBackOnTheNextSendData() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        List<String> updated = received(host.app, MccService.REPORTED_PROBLEMS_UPDATED_ACTION);
        // The user reports a problem and writes to the operator about it, as the app's screens would.
        DataCollection event = service.getCurrentStateSnapshot();
        event.setEventType(DataCollection.EVENT_TYPE_UNHAPPY_FACE, DataCollection.EVENT_SUBTYPE_NO_DATA);
        event.setMessage("No data since this morning");
        EventQueue.getInstance(host.app).add(host.app, event);
        EventQueue.getInstance(host.app).saveQueue(host.app);
        ReportedProblems problems = ReportedProblems.getInstance(host.app);
        problems.add(event);
        ReportedProblemMessage note = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,
                "Still nothing at home", System.currentTimeMillis());
        note.setIsUserMessage(true);
        note.setEventUid(event.getUid());
        problems.addMessage(note);
        ReportedProblemMessageQueue.getInstance(host.app).add(host.app, note);

        host.sendData();
        AptusHost.await(20000, () -> !server.received("BMessage.ashx").isEmpty());
        String uid = JSONObject.quote(event.getUid()); // as the upload's JSON writes it
        assertTrue(server.received("JsonCollectionHandler.ashx").stream().anyMatch(u -> u.body.contains(uid)));
        assertEquals(ReportedProblem.PROBLEM_SENT, problems.get(event.getUid()).getState());
        assertTrue(server.received("BMessage.ashx").get(0).body
                .contains("eventuid=\"" + event.getUid() + "\">Still nothing at home</message>"));

        server.addMessage(5, event.getUid(), "Operator", ReportedProblemMessage.MESSAGE_TYPE_MESSAGE,
                "A cell near you is down");
        host.sendData();

        AptusHost.await(20000, () -> !updated.isEmpty());
        assertEquals(ReportedProblem.REPORT_RECEIVED, problems.get(event.getUid()).getState());
        assertEquals("A cell near you is down", problems.get(event.getUid()).getMessage(5).getMessage());
    }
}
