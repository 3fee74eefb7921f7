package com.talvotra.fixi.easyPermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the contents of the method on which this annotation was applied (the "annotated
 * method") should be run after the specified permissions have been granted by the user.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    /**
     * Arbitrary request code integer to identify a specific permission request.
     */
    int value();
}
