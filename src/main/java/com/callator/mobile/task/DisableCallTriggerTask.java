/*
 * Background task that turns the end-of-call trigger off and reports true when the account status
 * read back afterwards is DISABLED, false for any other status.
 */
package com.callator.mobile.task;

import android.content.Context;

import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;

public class DisableCallTriggerTask extends AbstractTask<Void, Boolean> {

	public DisableCallTriggerTask(ResultListener<Boolean> listener,
			Context context) {
		super(listener, context);
	}

	@Override
	protected Boolean compute(Void... args) throws Exception {
		CallatorService.setEndOfCallTriggerEnabled(getContext(), false);
		return CallatorService.getStatus(getContext()).getAccountStatus().equals(AccountStatus.DISABLED) ? true : false;
	}
}
