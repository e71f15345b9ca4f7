package com.bralatro.cordova.plugin.aptus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManagerListener;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.browsertest.BrowserTestTask;
import com.bralatro.standin.MccServerStandIn;
import com.bralatro.standin.SmtpServerStandIn;

/** Scheduled test scripts, served as the remote setting TestScript and started by the registered MccService. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    private static final int SMTP_PORT = 18025;

    private MccServerStandIn server;
    private SmtpServerStandIn mail;

    @Before
    public void startServers() throws Exception {
        server = new MccServerStandIn(MccServerStandIn.DEFAULT_PORT);
        mail = new SmtpServerStandIn(SMTP_PORT);
    }

    @After
    public void stopServers() {
        server.stop();
        mail.stop();
    }

    /** What the script reports through its listener. */
    private static class Steps implements ScriptProcessorManagerListener {
        final List<TestTask> tasks = new CopyOnWriteArrayList<TestTask>();
        final List<TestResult> results = new CopyOnWriteArrayList<TestResult>();
        volatile ArrayList<TestResult> completed;

        private void step(TestTask task, TestResult result) {
            if (result != null) {
                tasks.add(task);
                results.add(result);
            }
        }

        public void scriptStarted(ArrayList<BaseTest> testList) { }
        public void taskStarted(int scriptId, TestTask task) { }
        public void taskError(int scriptId, TestTask task, Exception error, TestResult result) { step(task, result); }
        public void taskTimedOut(int scriptId, TestTask task, TestResult result) { step(task, result); }
        public void taskComplete(int scriptId, TestTask task, TestResult result) { step(task, result); }
        public void taskProgressUpdated(int scriptId, TestTask task, TestResult result) { }
        public void scriptComplete(ArrayList<TestResult> results) { completed = results; }
    }

    /** A waituntil step for a few seconds from now, as hh:mm:ss. */
    private static String waitUntilSoon(int order) {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 5);
        return String.format("<test type=\"waituntil\" order=\"%d\" waituntil_time=\"%02d:%02d:%02d\"/>", order,
                soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), soon.get(Calendar.SECOND));
    }

    /** The server's TestScript setting from now on; the settings reply carries it as text. */
    private void serveScript(String script) {
        server.setSetting(MccServiceRemoteSettings.getDomain() + "/" + MccServiceRemoteSettings.KEY_SCHEDULED_TEST_SCRIPT, script.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    }

    /** The plugin's requestSettings, its service run as Android would. */
    private static void requestSettings(AptusHost host) throws Exception {
        host.execute("requestSettings", "[]");
        host.runStarted(MccServiceRemoteSettingsHttpIntentService.class);
    }

    private static JSONObject event(List<MccServerStandIn.Upload> uploads, String type) throws Exception {
        for (MccServerStandIn.Upload upload : uploads) {
            JSONArray events = new JSONArray(upload.body);
            for (int i = 0; i < events.length(); i++) {
                if (type.equals(events.getJSONObject(i).optString("event_type"))) {
                    return events.getJSONObject(i);
                }
            }
        }
        return null;
    }

    @Test
    public void scheduledScriptSendsEmailRunsHttpTestAndUploadsTheResults() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        ScriptProcessorManager scripts = service.getScheduledTestManager();
        Steps steps = new Steps();
        scripts.setListener(steps);
        String page = "http://127.0.0.1:" + MccServerStandIn.DEFAULT_PORT + "/MCCCollect/latency.txt";
        serveScript("<scheduled_tests>" + waitUntilSoon(1)
                + "<test type=\"emailtest\" order=\"2\" host=\"127.0.0.1\" port=\"" + SMTP_PORT + "\" size=\"1024\""
                + " email_from=\"probe@device.test\" email_to=\"inbox@mail.test\" timeout=\"10000\"/>"
                + "<test type=\"httptest\" order=\"3\" url=\"" + page + "\" timeout=\"1000\"/></scheduled_tests>");

        requestSettings(host);
        AptusHost.await(10000, () -> host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION) != null);
        assertTrue(steps.results.isEmpty());
        host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION).operation.send();
        AptusHost.await(20000, () -> steps.completed != null && !mail.received().isEmpty());

        assertEquals(1, mail.received().size());
        assertEquals("probe@device.test", mail.received().get(0).from);
        assertEquals("inbox@mail.test", mail.received().get(0).to.get(0));
        assertEquals(2, steps.results.size());
        // scriptComplete hands on the results of the run that finished, not the next run's.
        List<TestResult> finished = new ArrayList<TestResult>(steps.completed);
        finished.remove(null); // the waituntil step has no result
        assertEquals(steps.results, finished);
        // No page loads in Robolectric's WebView, so the step ends at its own timeout.
        assertTrue(steps.tasks.get(1) instanceof BrowserTestTask);
        BrowserTestResult http = (BrowserTestResult) steps.results.get(1);
        assertEquals(page, http.getUrl());
        assertTrue(http.hasTimedOut());

        host.sendData();
        AptusHost.await(20000, () -> event(server.received("JsonCollectionHandler.ashx"), "testgroup") != null);
        List<MccServerStandIn.Upload> uploads = server.received("JsonCollectionHandler.ashx");
        JSONObject email = event(uploads, "emailtest");
        assertEquals(0, email.getJSONObject("event_emailtest").getInt("error_code"));
        assertEquals(SMTP_PORT, email.getJSONObject("event_emailtest").getInt("port"));
        JSONArray group = event(uploads, "testgroup").getJSONObject("event_testgroup").getJSONArray("uids");
        assertEquals(1, group.length());
        assertEquals(email.getString("uid"), group.getString(0));
        service.onDestroy();
    }

    @Test
    public void scheduledScriptWithoutWaitUntilIsAbortedAndForgotten() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        ScriptProcessorManager scripts = service.getScheduledTestManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        serveScript("<scheduled_tests>" + waitUntilSoon(1) + "<test type=\"wait\" order=\"2\" duration=\"1000\"/></scheduled_tests>");
        requestSettings(host);
        AptusHost.await(10000, () -> host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION) != null);
        assertTrue(prefs.contains("scriptprocessor_test_script"));

        serveScript("<scheduled_tests><test type=\"wait\" order=\"1\" duration=\"1000\"/></scheduled_tests>");
        requestSettings(host);
        AptusHost.await(10000, () -> !scripts.isRunning());

        assertNull(scripts.getTests());
        assertNull(host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION));
        assertFalse(prefs.contains("scriptprocessor_test_script"));
        assertFalse(prefs.contains("scriptprocessor_test_index"));
        service.onDestroy();
    }

    @Test
    public void malformedScriptLeavesNoScriptRunning() throws Exception {
        AptusHost host = new AptusHost(true);
        MccService service = host.startRegisteredService();
        ScriptProcessorManager scripts = service.getScheduledTestManager();
        serveScript("<scheduled_tests>" + waitUntilSoon(1) + "</scheduled_tests>");
        requestSettings(host);
        AptusHost.await(10000, () -> host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION) != null);

        // Well-formed up to a step that is never closed
        serveScript("<scheduled_tests>" + waitUntilSoon(1) + "<test type=\"wait\" order=\"2\" duration=\"1000\">");
        requestSettings(host);
        AptusHost.await(10000, () -> !scripts.isRunning());

        assertNull(scripts.getTests());
        assertNull(scripts.getCurrentTestXml());
        assertNull(host.alarm(ScriptProcessorManager.WAIT_UNTIL_FINISHED_ACTION));
        service.onDestroy();
    }
}
