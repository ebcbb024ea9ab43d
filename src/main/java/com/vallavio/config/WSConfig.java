/*
 * Picks the base service address once, when the class loads, from D's state: the three listed
 * states keep the first host, and any other state gets the staging host.
 */
package com.vallavio.config;

import com.vallavio.util.D;

public final class WSConfig {
	public static final String TAG = WSConfig.class
			.getSimpleName();

	public static String BASE = "https://www.securebox.example/";

	static {
		D.State state = D.getState();
		switch (state) {
			case DEBUG_PRODUCTION:
			case RELEASE:
			case RELEASE_FOR_QA:
				BASE = "https://www.securebox.example/";
				break;
			default:
                BASE = "https://staging.securebox.example/";
				break;
		}
	}

	private WSConfig() {
	};

}
