/*
 * Holds an account status set within the package and derives from it whether the end-of-call
 * trigger is enabled.
 */
package com.callator.mobile.sdk;

class StatusHolder implements Status {

    private AccountStatus accountStatus;

    @Override
    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    @Override
    public boolean isEndOfCallTriggerEnabled() {
        // Enabled for every status except DISABLED and TERMINATED; the status must be set first.
        return getAccountStatus().equals(AccountStatus.DISABLED) ||
                getAccountStatus().equals(AccountStatus.TERMINATED)
                ? false : true;
    }

    void setAccountStatus(AccountStatus accountStatus) {
        this.accountStatus = accountStatus;
    }
}
