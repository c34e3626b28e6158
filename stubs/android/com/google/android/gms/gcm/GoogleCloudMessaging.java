/*
 * Stand-in for Google Cloud Messaging (Google's push servers and the device's Play services are not
 * here). register() returns a registration id made from the package and the sender ids, and after
 * unregister(), which invalidates the id, from the number of unregistrations too; pushes are
 * delivered by sending the com.google.android.c2dm.intent.RECEIVE broadcast to the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private static int unregistrations;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		StringBuilder id = new StringBuilder("APA91b-").append(context.getPackageName());
		for (String sender : senderIds)
			id.append('-').append(sender);
		if (unregistrations > 0)
			id.append('-').append(unregistrations);
		return id.toString();
	}

	public void unregister() throws IOException {
		unregistrations++;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
