package com.e5e.socket;

public class ConnectState {
	public static boolean socketState = false;
	public static String uid = "";
	public static String user = "";
	// the push server; -Dpush.host=127.0.0.1 points a run at this machine
	public static String host = System.getProperty("push.host", "portal.example");
	/**
	 * Both can be set per run like host. Tests also assign the fields directly.
	 */
	public static int port = Integer.getInteger("push.port", 9099);
}
