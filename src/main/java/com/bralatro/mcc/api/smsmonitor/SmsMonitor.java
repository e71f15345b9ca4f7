package com.bralatro.mcc.api.smsmonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Watches incoming SMS. A message whose class (SmsMessage.MessageClass name, e.g. "CLASS_0") is
 * one of the types named by MccServiceSettings.getSmsMonitorMessageTypeList is put on the
 * SmsQueue as "SMS <sender>;<text>"; MccService.sendData delivers the queue.
 */
public class SmsMonitor {

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private MccService mService;
	private BroadcastReceiver mReceiver;

	public SmsMonitor(MccService mccService) {
		mService = mccService;
	}

	public static boolean hasRequiredPermissions(Context context) {
		return BralatroTools.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED &&
				BralatroTools.checkSelfPermission(context, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	public void start() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						smsReceived(intent.getExtras());
					} catch (Exception e) {
						BralatroTools.logException(getClass().getName(), e);
					}
				}
			};
			// Only the system (holder of BROADCAST_SMS) may deliver to this receiver
			mService.registerReceiver(mReceiver, new IntentFilter(SMS_RECEIVED_ACTION), Manifest.permission.BROADCAST_SMS, null);
		}
	}

	public void shutdown() {
		try {
			if (mReceiver != null) {
				mService.unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
		}
		mReceiver = null;
	}

	private boolean isMonitoredType(SmsMessage.MessageClass messageClass) {
		String[] types = MccServiceSettings.getSmsMonitorMessageTypeList(mService);
		if (types != null) {
			for (String type : types) {
				if (type.trim().equalsIgnoreCase(messageClass.name())) {
					return true;
				}
			}
		}
		return false;
	}

	private void smsReceived(Bundle bundle) {
		Object[] pdus = (bundle == null) ? null : (Object[]) bundle.get("pdus");
		if (pdus == null || pdus.length == 0) {
			return;
		}

		// A long SMS arrives as several PDUs of one message: sender and class come from the first
		String format = bundle.getString("format");
		StringBuilder text = new StringBuilder();
		SmsMessage first = null;
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, format);
			if (first == null) {
				first = message;
			}
			text.append(message.getMessageBody());
		}

		if (!isMonitoredType(first.getMessageClass())) {
			return;
		}

		BralatroTools.logInfo(getClass().getName(), "Monitored SMS (" + first.getMessageClass() + ") from " + first.getOriginatingAddress());
		SmsQueue smsQueue = SmsQueue.getInstance(mService);
		smsQueue.add("SMS " + first.getOriginatingAddress() + ";" + text);
		smsQueue.saveQueue(mService);
	}
}
