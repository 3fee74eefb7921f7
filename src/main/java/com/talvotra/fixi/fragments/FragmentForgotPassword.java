/*
 * Asks for an email address and requests a password-reset email through the application's auth
 * service. The text watcher keeps Continue enabled only while the field holds non-blank text. A
 * click validates the email and the network, then callForgotPasswordApi sends the request under a
 * progress HUD. A true status in the reply shows a confirmation toast and reports
 * FLAG_FORGOT_PASSWORD_URL_SENT to the host activity through ICallBackFragmentForgotPassword.
 * Other outcomes show an alert crouton and keep the user on this screen.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.ToastUtils;
import com.talvotra.fixi.helpers.ValidationHelper;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.util.Locale;

public class FragmentForgotPassword extends BaseFragment {
    public static final String TAG = "FragmentForgotPassword";
    /**
     * Flags for the host activity callback. In this code only FLAG_FORGOT_PASSWORD_URL_SENT is
     * actually sent.
     */
    public static final int FLAG_FORGOT_PASSWORD_URL_SENT = 0;
    public static final int FLAG_FORGOT_PASSWORD_CANCEL = 1;
    private EditText txtEmail;
    private Button btnContinue;
    private ICallBackFragmentForgotPassword iCallbackForgotPassword = null;
    private AuthService mAuthService;

    public static FragmentForgotPassword newInstance(Bundle bundle) {
        FragmentForgotPassword fragmentForgotPassword = new FragmentForgotPassword();
        fragmentForgotPassword.setArguments(bundle);
        return fragmentForgotPassword;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // ICallBackFragmentForgotPassword.
        iCallbackForgotPassword = (ICallBackFragmentForgotPassword) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The auth service is taken from the application once per view creation and used later by
        // callForgotPasswordApi.
        mAuthService = ((FixiApplication)getParentActivity().getApplication()).getAuthService();
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtEmail = (EditText) view.findViewById(R.id.edtForgotPasswordEmail);
        btnContinue = (Button) view.findViewById(R.id.btnForgotPasswordContinue);
        // Listeners are attached here because the views only exist after inflation.
        txtEmail.addTextChangedListener(textWatcher);
        btnContinue.setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.btnForgotPasswordContinue:
                    // Checks run in order. Blank input gets the enter-email error, a failed format
                    // check gets the invalid-email error, and no network gets a toast. Only after
                    // all three pass is the request sent.
                    String email = txtEmail.getText().toString().trim();
                    if (TextUtils.isEmpty(email)) {
                        txtEmail.setError(getResources().getText(R.string.error_enter_valid_email));
                    } else if (!ValidationHelper.validateEmail(email)) {
                        txtEmail.setError(getResources().getText(R.string.error_invalid_email));
                    } else {
                        if (!NetworkHelper.isOnline(getParentActivity())) {
                            NetworkHelper.noNetworkToast(getParentActivity());
                            return;
                        }
                        callForgotPasswordApi();
                    }

                    break;
            }
        }
    };

    private void callForgotPasswordApi() {
        // The HUD started here is stopped first thing in the callback, whatever the outcome.
        startProgressbarHUD(getParentActivity(), "", true);
        String emailId = txtEmail.getText().toString().trim();
        // Sends the trimmed email with 0 as the flag argument and the device language code, for
        // example en.
        mAuthService.forgotPasswordSendEmail(emailId, FLAG_FORGOT_PASSWORD_URL_SENT, Locale.getDefault().getLanguage(), new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
                stopProgressBarHUD(getParentActivity());
                // A failed response, an exception, or a null or JSON-null body all give the
                // server-not-responding alert.
                if (!AzureApiResponseHelper.isResponseValid(getParentActivity(), serviceFilterResponse, e) || jsonElement == null || jsonElement.isJsonNull()) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getParentActivity().getResources().getString(R.string.crouton_server_not_responding), CroutonUtils.CROUTON_STYLE_ALERT);
                    return;
                }

                // getAsJsonObject throws IllegalStateException if the body is not a JSON object.
                JsonObject forgotPasswordObject = jsonElement.getAsJsonObject();
                // A reply without status is treated like a false status, and the user is told the
                // email is not registered.
                if (forgotPasswordObject.isJsonNull() || !forgotPasswordObject.has("status")) {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getParentActivity().getResources().getString(R.string.crouton_alert_not_registerd_user), CroutonUtils.CROUTON_STYLE_ALERT);
                } else if (forgotPasswordObject.get("status").getAsBoolean()) {
                    ToastUtils.showToast(getParentActivity().getResources().getString(R.string.toast_forgot_password_link_sent));
                    iCallbackForgotPassword.callBackFragForgotPassword(FLAG_FORGOT_PASSWORD_URL_SENT);
                } else {
                    CroutonUtils.showCroutonMessage(getParentActivity(), getParentActivity().getResources().getString(R.string.crouton_alert_not_registerd_user), CroutonUtils.CROUTON_STYLE_ALERT);
                }
            }
        });
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Blank input such as three spaces keeps Continue disabled, and any non-space
            // character enables it.
            if (!TextUtils.isEmpty(txtEmail.getText().toString().trim())) {
                btnContinue.setEnabled(true);
            } else {
                btnContinue.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Implemented by the host activity, which receives FLAG_FORGOT_PASSWORD_URL_SENT after a reset
     * link is sent.
     */
    public interface ICallBackFragmentForgotPassword {
        void callBackFragForgotPassword(int flag);
    }


}
