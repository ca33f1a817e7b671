package com.vallenex.mybrute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastVeille extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast received here starts MainActivity; its action and extras are ignored.
		Intent i = new Intent(context ,  MainActivity.class);
		context.startActivity(i);
	}
}
