package ericsson.tv.cloud.client.android;

/**
 * MainActivity only declares a field of this type; nothing creates or calls it.
 */
class BluetoothController {
}
