// Stand-in for Capacitor's annotation of the same name (Capacitor's Android library is not served here).
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The Android permissions that a plugin asks for under one alias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
