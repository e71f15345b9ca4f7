package com.bralatro.mcc.api;

import com.bralatro.mcc.api.types.AlertEvent;

/**
 * Callbacks raised by CallCollector and its ping sampler. The event type is one of the
 * CallCollector *_ALERT constants.
 */
public interface CallCollectorListener
{
	public abstract void callEventStarted(AlertEvent alertEvent, int eventType);
	public abstract void callEventEnded(AlertEvent alertEvent, int eventType);
	public abstract void callEventMosScoreCalculated(double mosScore, int averagePing, int averageJitter);
}
