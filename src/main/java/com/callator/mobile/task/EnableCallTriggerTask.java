/*
 * Background task that turns the end-of-call trigger on and reports true when the account status
 * read back afterwards is ACTIVE, false for any other status.
 */
package com.callator.mobile.task;

import android.content.Context;

import com.callator.mobile.sdk.AccountStatus;
import com.callator.mobile.sdk.CallatorService;

public class EnableCallTriggerTask extends AbstractTask<Void, Boolean> {

	public EnableCallTriggerTask(ResultListener<Boolean> listener,
			Context context) {
		super(listener, context);
	}

	@Override
	protected Boolean compute(Void... args) throws Exception {
		CallatorService.setEndOfCallTriggerEnabled(getContext(), true);
		return CallatorService.getStatus(getContext()).getAccountStatus().equals(AccountStatus.ACTIVE) ? true : false;
	}

}
