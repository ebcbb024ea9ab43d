package com.vallavio.ui.targetselector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

/**
 * Scope of the objects shared by the screens of one target selection.
 */
@Scope
@Retention(RetentionPolicy.RUNTIME)
public @interface TargetSelectorScope {
}
