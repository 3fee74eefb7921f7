/*
 * Collects name, e-mail and password, checks each field in order, and calls the host activity with
 * the checked values; a second button asks the host to switch to sign-in. Unlike the sign-in form,
 * it does not check the network. checkPassword is package-visible and is also used by the sign-in
 * form, so changing MIN_PASSWORD_LENGTH or its messages affects both forms.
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
import com.talvotra.fixi.helpers.ValidationHelper;

/**
 * E-mail sign-up form. The host activity must implement ICallBackFragmentSignUp; it checks the
 * network itself before registering.
 */
public class FragmentSignUp extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "FragmentSignUp";
    public static final int ACTION_SIGN_UP = 1;
    /**
     * The value 6 is not the sign-in form's ACTION_SIGN_IN of 1. The two constants belong to
     * different callbacks and cannot be swapped.
     */
    public static final int ACTION_SIGN_IN = 6;
    /** Shortest password accepted, at sign-up and sign-in alike. */
    public static final int MIN_PASSWORD_LENGTH = 6;

    private EditText txtName;
    private EditText txtEmail;
    private EditText txtPassword;
    private ICallBackFragmentSignUp iCallBack;

    public static FragmentSignUp newInstance(Bundle bundle) {
        FragmentSignUp fragmentSignUp = new FragmentSignUp();
        fragmentSignUp.setArguments(bundle);
        return fragmentSignUp;
    }

    /**
     * Sets the error on the field and returns false when the password is empty or too short.
     */
    static boolean checkPassword(EditText txtPassword) {
        // The password is read untrimmed, so spaces count toward its length; six spaces followed
        // by nothing else would pass.
        String password = txtPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(txtPassword.getResources().getText(R.string.login_error_enter_password));
            return false;
        } else if (password.length() < MIN_PASSWORD_LENGTH) {
            // The minimum length is passed as a format argument, so the message always shows the
            // current limit.
            txtPassword.setError(txtPassword.getResources().getString(R.string.login_error_password_too_short, MIN_PASSWORD_LENGTH));
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the callback interface.
        iCallBack = (ICallBackFragmentSignUp) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        txtName = (EditText) view.findViewById(R.id.edtSignUpName);
        txtEmail = (EditText) view.findViewById(R.id.edtSignUpEmail);
        txtPassword = (EditText) view.findViewById(R.id.edtSignUpPassword);
        view.findViewById(R.id.btnSignUp).setOnClickListener(this);
        view.findViewById(R.id.btnSignUpHaveAccount).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignUp:
                // Name and e-mail are trimmed, so a name made only of spaces becomes empty and
                // fails the first check.
                String name = txtName.getText().toString().trim();
                String email = txtEmail.getText().toString().trim();
                // Each click shows only the first failing field's error. For example, an empty
                // name together with a bad e-mail shows only the name error.
                if (TextUtils.isEmpty(name)) {
                    txtName.setError(getResources().getText(R.string.login_error_enter_name));
                } else if (TextUtils.isEmpty(email)) {
                    txtEmail.setError(getResources().getText(R.string.error_enter_valid_email));
                } else if (!ValidationHelper.validateEmail(email)) {
                    txtEmail.setError(getResources().getText(R.string.error_invalid_email));
                } else if (checkPassword(txtPassword)) {
                    // The password is read again untrimmed, which is the same text checkPassword
                    // just accepted.
                    iCallBack.callBackFragSignUp(ACTION_SIGN_UP, name, email, txtPassword.getText().toString());
                }
                break;
            case R.id.btnSignUpHaveAccount:
                // All values are null because the host only switches screens.
                iCallBack.callBackFragSignUp(ACTION_SIGN_IN, null, null, null);
                break;
        }
    }

    /**
     * actionId is 1 sign up (with the checked name, e-mail and password), 6 go to sign-in.
     */
    public interface ICallBackFragmentSignUp {
        void callBackFragSignUp(int actionId, String name, String email, String password);
    }
}
