package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.broadcastmessage.BroadcastMessageHttpScheduler;
import com.bralatro.mcc.api.broadcastmessage.BroadcastMessages;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.standin.MccServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class BroadcastMessagesTest {

    private MccServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        // A new process: no messages kept in memory from an earlier test.
        java.lang.reflect.Field instance = BroadcastMessages.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void alarmReadsTheMessagesFileAndAnnouncesItsMessages() throws Exception {
        AptusHost host = new AptusHost(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "MCC/broadcast_messages.json.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"messages\":[{\"id\":7,\"title\":\"Network works\","
                + "\"body\":\"Masts upgraded tonight\",\"type\":\"notification_general\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        server.setSetting("mccapi/broadcastmessage/enabled", "true");
        MccService service = host.startRegisteredService();
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(MccService.BROADCAST_MESSAGES_RECEIVED));
        host.execute("requestSettings", "[]");
        host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);
        AptusHost.await(10000, () -> host.alarm(BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION) != null);

        host.alarm(BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION).operation.send();

        AptusHost.await(10000, () -> !received.isEmpty());
        BroadcastMessages messages = BroadcastMessages.getInstance(host.app);
        assertEquals(1, messages.size());
        assertEquals(7, messages.get(0).getId());
        assertEquals("Network works", messages.get(0).getTitle());
        assertEquals("Masts upgraded tonight", messages.get(0).getBody());
    }

    @Test
    public void withoutTheSettingNoMessagesAreFetched() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();

        service.refreshBroadcastMessages();

        assertNull(host.alarm(BroadcastMessageHttpScheduler.GET_BROADCAST_MESSAGES_ACTION));
        assertTrue(BroadcastMessages.getInstance(host.app).isEmpty());
    }
}
