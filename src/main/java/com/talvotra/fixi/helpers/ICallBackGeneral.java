package com.talvotra.fixi.helpers;

/**
 * A common call-back interface
 */
public interface ICallBackGeneral {
    /**
     * a generic callback
     */
    public void callBackGeneral();
}
