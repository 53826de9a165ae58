/*
 * Connection states posted to ServiceHandler as message what 0.
 */
package service;

public enum JackEvent {
	ijsDetecting, ijsRecognized, ijsUnRecognized, ijsPlugout
}
