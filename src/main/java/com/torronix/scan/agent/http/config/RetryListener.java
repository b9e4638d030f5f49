package com.torronix.scan.agent.http.config;

import java.io.IOException;

/**
 * Told of each retry of a request that failed with an I/O error.
 */
public interface RetryListener {
    RetryListener DEFAULT = (retry, failure) ->
        System.out.println("Request failed (" + failure + "), retry " + retry);

    void onRetry(int retry, IOException failure);
}
