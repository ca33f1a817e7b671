package com.jalvedex.social;

/** Stand-in for the social SDK's region of its network. */
public enum PPYSNSRegion {
	GLOBAL
}
