/*
 * Keeps one socket to the push server on a background thread. It sends the user's line, then reads
 * lines until the stream ends: a "logout" line is broadcast and any other line is posted as a
 * notification. ConnectState supplies the host, port, uid and user, and its socketState field
 * records whether the socket is open. close() resets that flag when the read loop ends and when
 * the service is destroyed.
 */
package com.e5e.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.e5e.jkbb.R;
import com.e5e.jkbb.ShowProfit;
import com.e5e.socket.ConnectState;

public class Wjservice extends Service {

	private Socket socket;
	private int msgId = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Network I/O must stay off the main thread. Each start command opens its own connection
		// on a new thread.
		new Thread(new Runnable() {
			public void run() {
				connect();
			}
		}).start();
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	private void connect() {
		try {
			socket = new Socket(ConnectState.host, ConnectState.port);
			// socketState becomes true only after the connect succeeds. A refused connection jumps
			// straight to finally and leaves it false.
			ConnectState.socketState = true;
			OutputStream out = socket.getOutputStream();
			// The handshake is uid, a tab, user and a newline in UTF-8, for example "7\tamy\n".
			out.write((ConnectState.uid + "\t" + ConnectState.user + "\n").getBytes("UTF-8"));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			// readLine returns null when the server closes the stream, which ends the loop.
			while ((line = in.readLine()) != null) {
				if ("logout".equals(line)) {
					Intent intent = new Intent("com.e5e.weijia.RECEIVER");
					intent.putExtra("logout", 1);
					// Logout is sent as a broadcast with this action instead of a notification,
					// and reading continues afterwards.
					sendBroadcast(intent);
				} else {
					showMes(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Whether the stream ended or a read failed, the socket is closed and the service
			// stops itself.
			close();
			stopSelf();
		}
	}

	private void showMes(String mes) {
		Intent intent = new Intent(this, ShowProfit.class);
		intent.putExtra("mes", mes);
		// Each message gets a new id, used as both the request code and the notification id. With
		// FLAG_UPDATE_CURRENT, a shared request code would overwrite the earlier "mes" extra;
		// separate codes keep every notification and its text.
		msgId++;
		PendingIntent pi = PendingIntent.getActivity(this, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.share)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(mes)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(msgId, notification);
	}

	/**
	 * This is synchronized because both the connection thread and onDestroy on the main thread
	 * call it.
	 */
	private synchronized void close() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ConnectState.socketState = false;
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}
}
