package com.jalvedex.si;

/** Stand-in for the SDK's billing holder: one shared instance with its purchase observer. */
public class ae {
	private static final ae billing = new ae();
	private final ah observer = new ah();

	public static ae getBilling() {
		return billing;
	}

	public ah getObserver() {
		return observer;
	}
}
