/*
 * STAND-IN (stubs/): the client of the Privavik delivery-center server, which cannot be had here.
 * No delivery center is ever connected, so the controller is never active.
 */
package com.privavik.eclipse.core.gsdc;

/**
 * The client of the delivery center.
 */
public final class GSDCController {

	private static final GSDCController INSTANCE = new GSDCController();

	private boolean connected;

	private GSDCController() {
	}

	public static GSDCController getInstance() {
		return INSTANCE;
	}

	/**
	 * Whether a delivery center manages this installation: only while connected to one, which
	 * never happens without its server.
	 */
	public boolean isActive() {
		return connected;
	}
}
