// Stand-in for Capacitor's enum of the same name (Capacitor's Android library is not served here).
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /**
     * Two states only; Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
     */
    DENIED
}
