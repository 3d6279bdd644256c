package com.elnoto.v2.discovery.managment;

import com.elnoto.v2.libraries.jsonobjects.ipdevice.accesscontrol.AccessControlDevice;

/**
 * An access-control management system installed on this host (beans qualified {@code @ACMS}).
 */
public abstract class AcmsClass extends DmsClass<AccessControlDevice> {
}
