package com.vallenex.mybrute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastVeille extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast received here starts MainActivity; its action and extras are ignored.
		// A receiver's context is no activity, so Android needs a new task to start one.
		Intent i = new Intent(context ,  MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
