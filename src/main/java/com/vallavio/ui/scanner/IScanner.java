/*
 * Callback receiving a scaled bitmap's Uri with its page type and size.
 */
package com.vallavio.ui.scanner;

import android.net.Uri;

public interface IScanner {
    void onBitmapSelect(Uri scaledBitMapuri, ScanPageType type, double width, double height);
}
