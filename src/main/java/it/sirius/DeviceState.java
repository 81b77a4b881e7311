package it.sirius;

/**
 * What the stress test is doing: nothing, the jump/reboot loop, or an update.
 */
public enum DeviceState {
	NONE, BOOT_JUMP, UPDATE
}
