/*
 * Lets the user pick the web service base URL from three fixed servers or a custom scheme, host
 * and port, and keeps WSConfig.BASE and the stored URL in step with that choice. Views are bound
 * and their listeners registered in onViewCreated. LocalStorage is injected in onActivityCreated,
 * which then preselects the stored server. Because the radio listeners and text watchers are
 * already attached by then, that preselection runs through onServerChanged and assembleCustomUrl
 * and rewrites the stored URL as it goes.
 */
package com.vallavio.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnTextChanged;

import com.vallavio.R;
import com.vallavio.config.WSConfig;
import com.vallavio.storage.LocalStorage;

import javax.inject.Inject;

import okhttp3.HttpUrl;

public class ServerSetupFragment extends Fragment {

    @Inject
    LocalStorage localStorage;

    @InjectView(R.id.server)
    RadioGroup server;

    @InjectView(R.id.scheme)
    RadioGroup scheme;

    @InjectView(R.id.host)
    EditText host;

    @InjectView(R.id.port)
    EditText port;

    // Strips every character that cannot be part of a host name
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source,
                                   int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // keepOriginal stays true only if every character passes isCharAllowed. Returning null
            // then keeps the input as typed; otherwise the filtered copy replaces it, e.g. pasting
            // "my host_1" inserts "myhost1".
            boolean keepOriginal = true;
            StringBuilder sb = new StringBuilder(end - start);
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isCharAllowed(c))
                    sb.append(c);
                else
                    keepOriginal = false;
            }
            if (keepOriginal)
                return null;
            else {
                // A styled source keeps its spans on the shortened copy.
                if (source instanceof Spanned) {
                    SpannableString sp = new SpannableString(sb);
                    TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                    return sp;
                } else {
                    return sb;
                }
            }
        }

        private boolean isCharAllowed(char c) {
            return Character.isLetterOrDigit(c) || c == '.' || c == ':' || c == '/' || c == '-';
        }
    };

    public static ServerSetupFragment newInstance() {
        return new ServerSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.inject(this, view);

        host.setFilters(new InputFilter[] { filter });

        server.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onServerChanged(checkedId);
            }
        });
        scheme.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                assembleCustomUrl();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((LoginComponent.LoginComponentProvider) getActivity()).getComponent().inject(this);

        // Runs after the component injection above, since it reads localStorage; the activity must
        // implement LoginComponentProvider or the cast fails.
        setupCurrentServer();
    }

    /**
     * Maps the stored URL to a radio button by exact string match, so a fixed server stored
     * without its trailing slash lands on custom. Each check call fires onServerChanged through
     * the listener set in onViewCreated.
     */
    private void setupCurrentServer() {
        String url = localStorage.getUrl();
        switch (url) {
            case "https://www.service.example/": {
                server.check(R.id.server_production);
                break;
            }
            case "https://ppe.service.example/": {
                server.check(R.id.server_ppe);
                break;
            }
            case "https://staging.service.example/": {
                server.check(R.id.server_staging);
                break;
            }
            default: {
                server.check(R.id.server_custom);
                setupCustomUrl(url);
                break;
            }
        }
    }

    private void setupCustomUrl(String urlString) {
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            server.check(R.id.server_production);
        } else {
            // Any scheme other than https, including http, selects the http button.
            switch (url.scheme()) {
                case "https": {
                    scheme.check(R.id.scheme_https);
                    break;
                }
                default: {
                    scheme.check(R.id.scheme_http);
                    break;
                }
            }
            host.setText(url.host());
            port.setText(String.valueOf(url.port()));
        }
    }

    /**
     * Fixed servers set WSConfig.BASE directly, while custom builds it from the fields. An id
     * outside these four leaves BASE as it was, yet it is still written to storage.
     */
    private void onServerChanged(int id) {
        switch (id) {
            case R.id.server_production: {
                WSConfig.BASE = "https://www.service.example/";
                break;
            }
            case R.id.server_ppe: {
                WSConfig.BASE = "https://ppe.service.example/";
                break;
            }
            case R.id.server_staging: {
                WSConfig.BASE = "https://staging.service.example/";
                break;
            }
            case R.id.server_custom: {
                assembleCustomUrl();
                break;
            }
        }
        localStorage.setUrl(WSConfig.BASE);
    }

    @OnTextChanged(R.id.host)
    void onHostChanged() {
        assembleCustomUrl();
    }

    @OnTextChanged(R.id.port)
    void onPortChanged() {
        assembleCustomUrl();
    }

    private void assembleCustomUrl() {
        // Does nothing unless the custom server is selected, so scheme, host and port edits are
        // ignored while a fixed server is chosen.
        if (server.getCheckedRadioButtonId() == R.id.server_custom) {
            String hostText = host.getText().toString();
            if (hostText.endsWith("/")) {
                hostText = hostText.substring(0, hostText.length() - 1);
            }
            WSConfig.BASE = buildScheme() + "://" + hostText + ":" + port.getText() + "/";
            localStorage.setUrl(WSConfig.BASE);
        }
    }

    /**
     * Anything but the https button, including no selection, yields "http".
     */
    private String buildScheme() {
        switch (scheme.getCheckedRadioButtonId()) {
            case R.id.scheme_https: {
                return "https";
            }
            default: {
                return "http";
            }
        }
    }
}
