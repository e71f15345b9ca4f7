package com.bralatro.mcc.api.scriptprocessor.parser;

/**
 * Turns Wi-Fi off (script type wifi_turnoff); ScriptProcessorManager does the work.
 */
public class WifiOffTest extends BaseTest {
}
