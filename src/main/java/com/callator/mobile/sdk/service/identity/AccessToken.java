package com.callator.mobile.sdk.service.identity;

/**
 * OAuth bearer token as returned by the identity service (read with Gson).
 */
public class AccessToken {
    public String access_token;
    public String token_type;
    /** Lifetime in seconds. */
    public long expires_in;
    /** Local expiry time in epoch ms, 0 when unknown. */
    public long expires_at_rendered;

    @Override
    public String toString() {
        return String.format("AccessToken{token_type=%s, expires_at=%d}", token_type, expires_at_rendered);
    }
}
