package com.callator.mobile.service;

/**
 * One active SIM subscription of the device.
 */
public class Subscription {

    /** How a subscription is matched to the SIM a call used. */
    public enum MATCH_TYPE {
        SIM_ID_AS_SLOT_IDX
    }

    private final int slotIndex;
    private final String networkName;
    private final String networkCode;
    private final int subscriptionId;
    private final String iccId;
    private final String imei;
    private final String imsi;

    public Subscription(MATCH_TYPE matchType, int slotIndex, String networkName, String networkCode, int subscriptionId,
            String iccId, String imei, String imsi) {
        this.slotIndex = slotIndex;
        this.networkName = networkName;
        this.networkCode = networkCode;
        this.subscriptionId = subscriptionId;
        this.iccId = iccId;
        this.imei = imei;
        this.imsi = imsi;
    }

    /** The operator (MCC+MNC) of the subscription. */
    public String getOpCoId() {
        return networkCode;
    }

    public int getSlotIndex() {
        return slotIndex;
    }

    /** True when the call log account id names this subscription (its id or its ICC id). */
    boolean isAccount(String accountId) {
        return accountId.equals(String.valueOf(subscriptionId)) || accountId.equals(iccId);
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkCode() {
        return networkCode;
    }

    public String getImei() {
        return imei;
    }

    public String getImsi() {
        return imsi;
    }
}
