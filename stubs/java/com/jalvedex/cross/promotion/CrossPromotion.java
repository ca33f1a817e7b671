package com.jalvedex.cross.promotion;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SDK's cross promotion of other games: it keeps its arguments and shows nothing. */
public class CrossPromotion {
	private final Context context;
	private final String appId;
	private final String secret;
	private final int first;
	private final int second;

	public CrossPromotion(Context context, String appId, String secret, int first, int second) {
		this.context = context;
		this.appId = appId;
		this.secret = secret;
		this.first = first;
		this.second = second;
		Log.i("CrossPromotion", "CrossPromotion(" + appId + ", " + first + ", " + second + ")");
	}
}
