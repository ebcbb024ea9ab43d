package com.vallavio.pro;

import com.vallavio.util.D;

public final class BuildConfig {
    public static final D.State APP_STATE = D.State.RELEASE;

}
