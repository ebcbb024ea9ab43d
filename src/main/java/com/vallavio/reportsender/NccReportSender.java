/*
 * Packages an ACRA crash or diagnostic report and uploads it to the server's log-upload endpoint.
 * send writes device info, stack trace, app logs and a dump of local storage into four text files
 * in a private "crashes" directory, zips them, and asks the server for an upload token sized to
 * the zip. It then posts the zip as one multipart chunk. ACRA reaches send through the factory,
 * and sendPackage reaches it on demand after building a report for the current state. The file
 * fields are set by createFilesOnInternal and shared within one send. Failures are logged rather
 * than thrown, and the zip is removed in every case.
 */
package com.vallavio.reportsender;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.vallavio.NccApplication;
import com.vallavio.config.WSConfig;
import com.vallavio.network.ncc.ConnectionResult;
import com.vallavio.network.ncc.NccHttpClient;
import com.vallavio.network.ncc.NccNetworkConnection;
import com.vallavio.operation.vallavio.GetLogUploadKeyOperation;
import com.vallavio.requestmanager.CloudProviderRequestFactory;
import com.vallavio.storage.KeyStorage;
import com.vallavio.storage.LocalStorage;
import com.vallavio.util.CommonUtil;
import com.vallavio.util.Compress;
import com.vallavio.util.FileUtil;
import com.vallavio.util.L;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.acra.ReportField;
import org.acra.builder.ReportBuilder;
import org.acra.collector.ConfigurationCollector;
import org.acra.collector.CrashReportData;
import org.acra.collector.CrashReportDataFactory;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

public class NccReportSender implements ReportSender {

    public static final String TAG = NccReportSender.class.getSimpleName();
    private static final String WS_LOG_UPLOAD = WSConfig.BASE + "api/2.0/device/log-upload/";
    /**
     * Captured once when the class loads and passed to the report factory as the app start time,
     * so every report built here shares that same start time.
     */
    static final Calendar appStartDate = Calendar.getInstance();

    static {
        appStartDate.setTime(new Date());
    }

    private Context mContext;
    private OkHttpClient client;

    /**
     * These five fields are reassigned on every createFilesOnInternal call; zipFile stays null
     * until the first call, which the cleanup in send checks for.
     */
    private File deviceInfoFile;
    private File stackTraceFile;
    private File logsFile;
    private File xmlFile;
    private File zipFile;

    public NccReportSender(Context context) {
        mContext = context;
        NccHttpClient nccHttpClient = new NccHttpClient();
        client = nccHttpClient.instance();
    }

    /**
     * Produces one "FIELD=value" line per listed field, each ending in a newline, with the value
     * exactly as getProperty returns it.
     */
    private String buildDeviceInfo(CrashReportData errorContent) {
        return ReportField.ANDROID_VERSION + "=" + errorContent.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + ReportField.APP_VERSION_CODE + "=" + errorContent.getProperty(ReportField.APP_VERSION_CODE) + "\n"
                + ReportField.APP_VERSION_NAME + "=" + errorContent.getProperty(ReportField.APP_VERSION_NAME) + "\n"
                + ReportField.PACKAGE_NAME + "=" + errorContent.getProperty(ReportField.PACKAGE_NAME) + "\n"
                + ReportField.FILE_PATH + "=" + errorContent.getProperty(ReportField.FILE_PATH) + "\n"
                + ReportField.PHONE_MODEL + "=" + errorContent.getProperty(ReportField.PHONE_MODEL) + "\n"
                + ReportField.ANDROID_VERSION + "=" + errorContent.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + ReportField.BUILD + "=" + errorContent.getProperty(ReportField.BUILD) + "\n"
                + ReportField.BRAND + "=" + errorContent.getProperty(ReportField.BRAND) + "\n"
                + ReportField.PRODUCT + "=" + errorContent.getProperty(ReportField.PRODUCT) + "\n"
                + ReportField.TOTAL_MEM_SIZE + "=" + errorContent.getProperty(ReportField.TOTAL_MEM_SIZE) + "\n"
                + ReportField.AVAILABLE_MEM_SIZE + "=" + errorContent.getProperty(ReportField.AVAILABLE_MEM_SIZE) + "\n"
                + ReportField.DISPLAY + "=" + errorContent.getProperty(ReportField.DISPLAY) + "\n"
                + ReportField.USER_APP_START_DATE + "=" + errorContent.getProperty(ReportField.USER_APP_START_DATE) + "\n"
                + ReportField.USER_CRASH_DATE + "=" + errorContent.getProperty(ReportField.USER_CRASH_DATE) + "\n"
                + ReportField.DEVICE_ID + "=" + errorContent.getProperty(ReportField.DEVICE_ID) + "\n"
                + ReportField.DEVICE_FEATURES + "=" + errorContent.getProperty(ReportField.DEVICE_FEATURES) + "\n"
                + ReportField.ENVIRONMENT + "=" + errorContent.getProperty(ReportField.ENVIRONMENT) + "\n"
                + ReportField.SETTINGS_SYSTEM + "=" + errorContent.getProperty(ReportField.SETTINGS_SYSTEM) + "\n"
                + ReportField.SETTINGS_SECURE + "=" + errorContent.getProperty(ReportField.SETTINGS_SECURE) + "\n"
                + ReportField.SETTINGS_GLOBAL + "=" + errorContent.getProperty(ReportField.SETTINGS_GLOBAL) + "\n";
    }


    /**
     * need to create files, zip them, and delete files on exit
     */
    private void createFilesOnInternal(String fileName) {
        // The directory is deleted and then requested again so no files from an earlier report
        // remain; getDir creates the directory when it does not exist.
        File crashRepostsDir = mContext.getDir("crashes", Context.MODE_PRIVATE);
        FileUtil.delete(crashRepostsDir);
        crashRepostsDir = mContext.getDir("crashes", Context.MODE_PRIVATE);

        deviceInfoFile = new File(crashRepostsDir, "device_info.txt");
        stackTraceFile = new File(crashRepostsDir, "stack_trace.txt");
        logsFile = new File(crashRepostsDir, "logs.txt");
        xmlFile = new File(crashRepostsDir, "xml.txt");
        // The zip name embeds the sanitised crash date, so each report gets its own archive name
        // inside the cleared directory.
        zipFile = new File(crashRepostsDir, "report" + fileName + ".zip");
    }


    /**
     * Builds a report of the device's current state and pushes it through the same path ACRA uses
     * for crashes. send logs its own failures, so they do not reach the caller here.
     */
    public void sendPackage() throws ReportSenderException {
        CrashReportData report = getDeviceInfo();
        send(mContext, report);
    }


    /**
     * Uses ACRA's factory with the app's ACRA config, the default shared preferences, the
     * class-load start time and a snapshot of the current configuration. It passes an empty
     * ReportBuilder, so no exception is attached.
     */
    public CrashReportData getDeviceInfo () {
        String initConf = ConfigurationCollector.collectConfiguration(mContext);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        CrashReportDataFactory factory = new CrashReportDataFactory(
                mContext, NccApplication.config, pref, appStartDate, initConf);

        CrashReportData res = factory.createCrashData(new ReportBuilder());
        return res;
    }


    /**
     * The wording depends on whether a stack trace is present: text yields "Crash report", while
     * empty or absent yields "Diagnostic report". The result reads "Crash report on dd/MM/yyyy at
     * HH:mm:ss by ver X", with " ;comment :text" appended only when the user left a comment.
     */
    public String buildComment(CrashReportData infoContent) {
        StringBuilder builder = new StringBuilder();

        if (CommonUtil.isNotEmpty(infoContent.getProperty(ReportField.STACK_TRACE))) {
            builder.append("Crash report ");
        } else {
            builder.append("Diagnostic report ");
        }

        builder.append("on ");
        // The time stamped here is the time of sending, not the crash time held in the report.
        String dateString = CommonUtil.getDate(new Date(), "dd'/'MM'/'yyyy' at 'HH':'mm':'ss");
        builder.append(dateString).append(" by ver ");
        builder.append(infoContent.getProperty(ReportField.APP_VERSION_NAME));

        String userComment = infoContent.getProperty(ReportField.USER_COMMENT);
        if (CommonUtil.isNotEmpty(userComment)) {
            builder.append(" ;comment :").append(userComment);
        }

        return builder.toString();
    }


    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        Log.d(TAG, "send started");

        try {
            UUID.randomUUID().toString().toUpperCase();
            String fDate = errorContent.getProperty(ReportField.USER_CRASH_DATE);
            // Colons, plus signs and dots are replaced so the value can sit in a file name; for
            // example "12:30:45.100+02" becomes "12_30_45_100_02". If the crash date is missing,
            // this call fails and the catch below logs it, so nothing is sent.
            fDate = fDate.replace(":", "_").replace("+", "_").replace(".", "_");
            String fUserComment = buildComment(errorContent);

            Log.d(TAG, "createFilesOnInternal " );
            // Must run before the writes below, because it assigns the file fields they write to.
            createFilesOnInternal(fDate);

            // prepare files
            FileUtil.writeToFile(deviceInfoFile, buildDeviceInfo(errorContent));
            FileUtil.writeToFile(stackTraceFile, errorContent.getProperty(ReportField.STACK_TRACE));
            FileUtil.writeToFile(logsFile, "--- Logs ---\n" + L.getLogs());

            // Keys named by LocalStorage.getKeys are left out of the storage dump written below.
            List<String> list = Arrays.asList(LocalStorage.getKeys());
            StringBuilder stringBuilder = new StringBuilder();
            Map<String, ?> allEntries = LocalStorage.getInstance().getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (list.contains(entry.getKey())) continue;
                stringBuilder.append("key: " + entry.getKey() + ", value: " + entry.getValue().toString() + "\n");
            }
            FileUtil.writeToFile(xmlFile, "--- XML ---\n" + stringBuilder.toString());

            // create zip
            Compress compress = new Compress(new String[]{
                    deviceInfoFile.getAbsolutePath(), stackTraceFile.getAbsolutePath(),
                    logsFile.getAbsolutePath(), xmlFile.getAbsolutePath()}, zipFile.getAbsolutePath());
            // Bundles the four text files into zipFile; its byte length is then sent with the
            // token request.
            compress.zip();
            long length = zipFile.length();
            L.d(TAG, "length: " + length);

            // init upload

            String uploadToken = getUploadToken(zipFile.getName(), fUserComment, length);

            // upload file

            Map<String, String> headers = new HashMap<>();
            // Order 1 together with last=1 tells the server the whole zip travels as a single
            // chunk, and the token links it to the upload started by getUploadToken.
            headers.put("file-upload-order", "1");
            headers.put("file-upload-last", "1");
            headers.put("file-upload-token", uploadToken);

            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
            requestBodyBuilder.setType(MultipartBody.FORM);

            // The part is named "chunk", and its media type is derived from the zip's file name.
            requestBodyBuilder
                    .addFormDataPart("chunk", zipFile.getName(),
                            RequestBody.create(MediaType.parse(FileUtil.getFileMimeType(zipFile.getName())), zipFile));

            // Only the text files are removed here; the zip must stay because OkHttp reads the
            // file body only when the request is written.
            deviceInfoFile.delete();
            stackTraceFile.delete();
            logsFile.delete();
            xmlFile.delete();

            Headers requestHeaders = Headers.of(headers);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(WS_LOG_UPLOAD);
            requestBuilder.headers(requestHeaders);
            requestBuilder.post(requestBodyBuilder.build());
            Request request = requestBuilder.build();

            // execute request
            String response = getResponse(request);
            // The response must parse as a JSON object, otherwise the JSONException is caught and
            // logged below.
            JSONObject responseJSON = new JSONObject(response);
            L.d(TAG, responseJSON.toString());

        } catch (Exception e) {
            // Every failure, including storage, token, network and parse errors, ends here and is
            // only logged, so ACRA never sees a ReportSenderException from this method.
            L.e(TAG, e);
        } catch (Throwable e) {
            L.e(TAG, e);
        } finally {
            // zipFile can still be null when send fails before its first createFilesOnInternal
            // call.
            if (zipFile != null) {
                zipFile.delete();
            }
        }

    }

    /**
     * Both stores must be initialised and loaded before the auth token can be read, and each
     * failed step throws a DataException that aborts the send. The operation then requests an
     * upload key using the given name, comment and byte length, and the token is read from the
     * bundle's "RESULT_UPLOAD_TOKEN" entry.
     */
    private String getUploadToken(String date, String userComment, long length) throws ConnectionException, DataException, CustomRequestException {
        // init connection
        KeyStorage.init(mContext);
        LocalStorage.init(mContext);

        if (!KeyStorage.getInstance().load(mContext)) {
            throw new DataException("Can't load KeyStorage");
        }

        if (!LocalStorage.getInstance().loadSecure()) {
            throw new DataException("Can't load LocalStorage");
        }

        if (CommonUtil.isEmpty(LocalStorage.getInstance().getAuthToken())) {
            throw new DataException("Auth token is empty");
        }


        GetLogUploadKeyOperation getLogUploadKeyOperation = new GetLogUploadKeyOperation();
        Bundle bundle = getLogUploadKeyOperation.execute(mContext,
                CloudProviderRequestFactory.getLogUploadKey(date, userComment, length));

        return bundle.getString("RESULT_UPLOAD_TOKEN");
    }

    /**
     * Converts a ConnectionException into an IOException so callers handle a single exception
     * type, and returns only the response body.
     */
    private String getResponse(Request request) throws IOException {
        ConnectionResult connectionResult = null;
        try {
            connectionResult = NccNetworkConnection.getResponseFromRequest(request);
        } catch (ConnectionException e) {
            throw new IOException(e);
        }

        return connectionResult.body;
    }

}
