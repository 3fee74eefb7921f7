package com.talvotra.fixi.interfaces;

/**
 * Asks the host to offer signing up; flag 0 support, 1 comment, 2 notification settings.
 */
public interface ICallbackAlertSignUp {
    void callBackAlertSignUp(int flag);
}
