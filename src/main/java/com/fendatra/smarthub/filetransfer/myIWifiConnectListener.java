/*
 * Declares an empty class with no fields or methods.
 */
package com.fendatra.smarthub.filetransfer;

public class myIWifiConnectListener {}
