package com.bralatro.mcc.api.queue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Queue of SMS messages to send using SmsManager.
 * Once a sendQueue() is called all events added to the queue
 * are sent. Once the queue is fully sent the next call will
 * continue and attempt to send failures of the last sendQueue().
 */
public class SmsQueue {

    private static String SMS_QUEUE_FILENAME = "sms_queue.ser";
    private static String DESTINATION_ADDRESS = "+447700900123";

    private final static String SMS_SENT_ACTION = "com.bralatro.mcc.api.queue.SMS_SENT_ACTION";

    private static SmsQueue mInstance = null;

    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * mMessages holds unsent messages and is persisted. mMessagesSending holds messages whose send
     * result is still pending and is kept only in memory.
     */
    private Hashtable<String, String> mMessages; // actual message queue
    private Hashtable<String, String> mMessagesSending; // messages current sending attempt

    /**
     * Singleton accessor
     * @return SmsQueue instance
     */
    public final static synchronized SmsQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SmsQueue(context);
            mInstance.loadQueue(context);
        }

        return mInstance;
    }

    /**
     * Protected constructor.
     */
    protected SmsQueue(Context context) {
        mMessages = new Hashtable<>();
        mMessagesSending = new Hashtable<>();

        // On success the message leaves both tables and the file is saved at once. On failure it
        // leaves only the in-flight table, so the next sendQueue() retries it.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                try {
                    if(getResultCode() == Activity.RESULT_OK) {
                        String uid = intent.getStringExtra("uid");
                        if (uid != null) {
                            BralatroTools.log(getClass().getName(), "SMS " + uid + " sent successfully, removing from SMS queue.");
                            mMessages.remove(uid);
                            mMessagesSending.remove(uid);

                            // This saves with the constructor's context, held for the life of the
                            // receiver.
                            saveQueue(context);
                        }
                    } else {
                        String uid = intent.getStringExtra("uid");
                        BralatroTools.log(getClass().getName(), "SMS " + uid + " send failed, leaving on SMS queue.");
                        // uid can be null here; removing a null key from a Hashtable throws, and
                        // the empty catch hides it.
                        mMessagesSending.remove(uid);
                    }
                } catch (Exception e) {}
            }
        };

        // From Android 13 a dynamic receiver must state whether it is exported. Marking it not
        // exported limits delivery to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_SENT_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_SENT_ACTION));
        }
    }

    public static String getSmsQueueFilename() {
        return SMS_QUEUE_FILENAME;
    }

    public synchronized boolean isEmpty() {
        return mMessages.isEmpty();
    }

    public synchronized int size() {
        return mMessages.size();
    }

    public synchronized void clear() {
        mMessages.clear();
    }

    public synchronized void add(String message) {
        try {
            // The UID is the current time in milliseconds, moved forward past any key already in
            // use so that messages added in the same millisecond keep distinct keys.
            long time = System.currentTimeMillis();
            String uid = "" + time;
            while (mMessages.containsKey(uid) || mMessagesSending.containsKey(uid)) {
                uid = "" + (++time);
            }
            mMessages.put(uid, message);

            BralatroTools.log(getClass().getName(), "Added message '" + message + "' (" + uid + ") to SMS queue.");
        } catch (Exception e) {}
    }

    public synchronized String getDestinationAddress() {
        return DESTINATION_ADDRESS;
    }

    public synchronized void loadQueue(Context context) {
        try {
            if (FileTools.privateFileExists(context, getSmsQueueFilename())) {
                Object loaded = FileTools.loadObjectFromPrivateFile(context, getSmsQueueFilename());
                if (loaded == null) {
                    mMessages = new Hashtable<>();
                } else {
                    mMessages = (Hashtable<String, String>)loaded;
                }
            } else {
                mMessages = new Hashtable<>();
            }
        } catch (ClassCastException e) {
            mMessages = new Hashtable<>();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mMessages = new Hashtable<>();
        }
    }

    public synchronized void saveQueue(Context context) {
        if (isEmpty()) {
            FileTools.deletePrivateFile(context, getSmsQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(context, getSmsQueueFilename(), mMessages, true);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Sends every queued message not already in flight. Delivery results arrive later through the
     * receiver.
     */
    public synchronized void sendQueue(Context context) {
        try {
            SmsManager smsManager = SmsManager.getDefault();

            // Get a list of message UIDs to send
            ArrayList<String> messages = new ArrayList<>();
            Enumeration<String> en = mMessages.keys();
            while (en.hasMoreElements()) {
                messages.add(en.nextElement());
            }

            // Attempt to send the messages
            for (int i = 0; i < messages.size(); ++i) {
                String uid = messages.get(i);
                String message = mMessages.get(uid);

                // Don't add message if already added, this functionality is based on the
                // assumption that SmsManager has called the broadcast that indicates a
                // message has failed or been sent successfully
                if (!mMessagesSending.containsKey(uid)) {
                    mMessagesSending.put(uid, message);

                    BralatroTools.logWarning(getClass().getName(), "Sending SMS " + uid + " ...");

                    try {
                        Intent sentIntent = new Intent(SMS_SENT_ACTION);
                        sentIntent.setPackage(context.getPackageName());
                        sentIntent.putExtra("uid", uid);
                        // A distinct request code per message keeps each PendingIntent's uid extra
                        PendingIntent sentPI = PendingIntent.getBroadcast(context, uid.hashCode(), sentIntent, 0);

                        // An exception for one message is logged and clears its in-flight mark, so
                        // the loop goes on and the next sendQueue() retries it.
                        smsManager.sendTextMessage(getDestinationAddress(), null, message, sentPI, null);
                    } catch (Exception e) {
                        BralatroTools.logException(getClass().getName(), e);
                        mMessagesSending.remove(uid);
                    }
                } else {
                    BralatroTools.logWarning(getClass().getName(), "Already attempting to send message " + uid);
                }
            }
        } catch (Exception e) {
        }
    }

    public void shutdown(Context context) {
        try {
            if (mBroadcastReceiver != null) {
                context.unregisterReceiver(mBroadcastReceiver);
            }
        } catch (Exception e) {}
    }
}
