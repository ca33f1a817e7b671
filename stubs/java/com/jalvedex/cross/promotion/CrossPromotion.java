package com.jalvedex.cross.promotion;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SDK's cross promotion of other games: it logs its start and shows nothing. */
public class CrossPromotion {
	public CrossPromotion(Context context, String appId, String secret, int first, int second) {
		Log.i("CrossPromotion", "CrossPromotion(" + appId + ", " + first + ", " + second + ")");
	}
}
