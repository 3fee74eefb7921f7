/*
 * Reads e-mail and password and checks them in a fixed order, showing only the first error on its
 * field. A valid pair goes to the host activity only when the device is online. The create-account
 * and forgot-password buttons forward at once with null credentials. The host is captured in
 * onAttach as the callback, and the password rule is shared with the sign-up form through
 * FragmentSignUp.checkPassword.
 */
package com.talvotra.fixi.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.ValidationHelper;

/**
 * E-mail sign-in form. The host activity must implement ICallBackFragmentSignIn; sign-in is handed
 * on only when the fields pass their checks and the device is online.
 */
public class FragmentSignIn extends BaseFragment implements View.OnClickListener {

    /**
     * Action codes passed to the host as actionId. They are separate from the sign-up form's
     * codes, where going to sign-in is 6.
     */
    public static final int ACTION_SIGN_IN = 1;
    public static final int ACTION_CREATE_ACCOUNT = 2;
    public static final int ACTION_FORGOT_PASSWORD = 3;

    private EditText txtEmail;
    private EditText txtPassword;
    private ICallBackFragmentSignIn iCallBack;

    public static FragmentSignIn newInstance(Bundle bundle) {
        FragmentSignIn fragmentSignIn = new FragmentSignIn();
        fragmentSignIn.setArguments(bundle);
        return fragmentSignIn;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the callback interface.
        iCallBack = (ICallBackFragmentSignIn) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are bound here, so onClick depends on onViewCreated having run first.
        txtEmail = (EditText) view.findViewById(R.id.edtSignInEmail);
        txtPassword = (EditText) view.findViewById(R.id.edtSignInPassword);
        view.findViewById(R.id.btnSignIn).setOnClickListener(this);
        view.findViewById(R.id.btnSignInForgotPassword).setOnClickListener(this);
        view.findViewById(R.id.btnSignInCreateAccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                // The e-mail is trimmed before it is checked and sent; the password is kept
                // exactly as typed, spaces included.
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString();
                // Same order as the other forms: e-mail empty, e-mail format, password, network.
                if (TextUtils.isEmpty(email)) {
                    txtEmail.setError(getResources().getText(R.string.error_enter_valid_email));
                } else if (!ValidationHelper.validateEmail(email)) {
                    txtEmail.setError(getResources().getText(R.string.error_invalid_email));
                } else if (FragmentSignUp.checkPassword(txtPassword)) {
                    // The network is checked only after every field passes. When offline, a toast
                    // is shown and the host is not called.
                    if (NetworkHelper.isOnline(getParentActivity())) {
                        iCallBack.callBackFragSignIn(ACTION_SIGN_IN, email, password);
                    } else {
                        NetworkHelper.noNetworkToast(getParentActivity());
                    }
                }
                break;
            case R.id.btnSignInCreateAccount:
                // Credentials are null because nothing is validated for this action.
                iCallBack.callBackFragSignIn(ACTION_CREATE_ACCOUNT, null, null);
                break;
            case R.id.btnSignInForgotPassword:
                iCallBack.callBackFragSignIn(ACTION_FORGOT_PASSWORD, null, null);
                break;
        }
    }

    /**
     * actionId is 1 sign in (with the checked e-mail and password), 2 create account, 3 forgot password.
     */
    public interface ICallBackFragmentSignIn {
        void callBackFragSignIn(int actionId, String email, String password);
    }
}
