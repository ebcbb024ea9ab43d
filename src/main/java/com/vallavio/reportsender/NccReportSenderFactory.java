/*
 * ACRA calls create to obtain its sender, and each call returns a new NccReportSender bound to the
 * given context.
 */
package com.vallavio.reportsender;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class NccReportSenderFactory implements ReportSenderFactory {

    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new NccReportSender(context);
    }
}
