/*
 * Platform subclasses report the OS name and whether a restart is pending.
 */
package com.elnoto.v2.discovery.generic;

public abstract class OperatingSystemInfo {

    public abstract String getOperatingSystemName();

    public abstract Boolean getDoesOsNeedRestart();
}
