package com.jalvedex.si;

/** Stand-in for the billing SDK's constants: no request ID, and the market's response codes. */
public class aa {
	/** No request ID: the request waits for no RESPONSE_CODE. */
	public static final long eg = -1L;

	public enum b {
		RESULT_OK, RESULT_ERROR;

		/** The code for a number the market sends; any unknown number is RESULT_ERROR. */
		public static b valueOf(int code) {
			b[] codes = values();
			return code >= 0 && code < codes.length ? codes[code] : RESULT_ERROR;
		}
	}
}
