package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Twitter Kit's OAuth Echo signing (no registry serves Twitter Kit). Gives the
 * service address and an OAuth header naming the app and the user token; it does not compute a
 * signature, which no one here could check.
 */
public class OAuthSigning {
    private final TwitterAuthConfig config;
    private final TwitterAuthToken token;

    public OAuthSigning(TwitterAuthConfig config, TwitterAuthToken token) {
        this.config = config;
        this.token = token;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json");
        headers.put("X-Verify-Credentials-Authorization", "OAuth oauth_consumer_key=\"" + config.getConsumerKey()
                + "\", oauth_token=\"" + (token != null ? token.token : "") + "\", oauth_version=\"1.0\"");
        return headers;
    }
}
