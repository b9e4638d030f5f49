package com.torronix.scan.plugin.internal.checkin;

import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import javax.annotation.Nullable;

/**
 * Either the service the build checked in with, or a warning why it could not.
 */
public final class CheckInResult {
    @Nullable
    private final String warningMessage;
    @Nullable
    private final PluginServiceRef serviceRef;

    public CheckInResult(@Nullable String warningMessage, @Nullable PluginServiceRef serviceRef) {
        this.warningMessage = warningMessage;
        this.serviceRef = serviceRef;
    }

    @Nullable
    public String warningMessage() {
        return warningMessage;
    }

    @Nullable
    public PluginServiceRef serviceRef() {
        return serviceRef;
    }
}
