/*
 * Kinds of build tool an agent version is reported for; only Gradle.
 */
package com.torronix.scan.common.tool;

public enum AgentType {
    GRADLE
}
