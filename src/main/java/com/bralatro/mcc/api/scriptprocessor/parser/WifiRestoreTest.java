package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Restores the Wi-Fi state saved by a WifiOffTest (script type wifi_restore); ScriptProcessorManager does the work.
 */
public class WifiRestoreTest extends BaseTest {
}
