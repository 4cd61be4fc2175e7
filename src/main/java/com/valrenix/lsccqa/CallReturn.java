package com.valrenix.lsccqa;

/**
 * The results that BLEDevices returns to its callers; anything but OK is an error whose name
 * reaches the web side.
 */
public enum CallReturn {
    OK,
    ErrorInvalidMac,
    ErrorDeviceConnected,
    ErrorDeviceStateUnknown,
    ErrorBLENotEnabled,
    ErrorBLEOff,
    ErrorLocationOff,
    ErrorLocationPermission
}
