package com.vallavio.util.di;

import de.greenrobot.event.EventBus;

/**
 * A module providing a new {@link EventBus} instance on each call.
 */
public class ScreenBusModule {
	
	/**
	 * Each call builds a separate bus, so screens must share one instance to exchange events.
	 */
	public EventBus provideEventBus() {
		return EventBus.builder().build();
	}
}
