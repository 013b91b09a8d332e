// Stand-in for Epson's LWPrint SDK (a device): the ways a printer can be discovered.
package com.epson.lwprint.sdk;

public enum LWPrintDiscoverConnectionType { ConnectionTypeBluetooth }
