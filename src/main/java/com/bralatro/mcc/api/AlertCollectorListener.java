package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Callbacks raised by AlertCollector. The alert type is one of the AlertCollector *_ALERT
 * constants.
 */
public interface AlertCollectorListener
{
	public abstract void alertEventStarted(AlertEvent alertEvent, int alertType);
	public abstract void alertEventEnded(AlertEvent alertEvent, int alertType, boolean exceedsTimeCriteria);
}
