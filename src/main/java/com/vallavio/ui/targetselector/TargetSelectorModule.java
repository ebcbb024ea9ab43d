/*
 * Supplies the target selector's event bus, a new instance built with EventBus.builder() rather
 * than the default bus, so its events reach only subscribers of this instance.
 */
package com.vallavio.ui.targetselector;

import dagger.Provides;

import de.greenrobot.event.EventBus;

public class TargetSelectorModule {

	@TargetSelectorScope
	@Provides
	EventBus provideEventBus() {
		return EventBus.builder().build();
	}


}
