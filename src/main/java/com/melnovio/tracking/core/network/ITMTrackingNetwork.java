/*
 * Declares an interface with no members, so implementing it requires nothing.
 */
package com.melnovio.tracking.core.network;

public interface ITMTrackingNetwork {
}
