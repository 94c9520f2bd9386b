package com.telnotec.sdk.inappmessaging.display.internal;

/** Layout config of an in-app message; provided by InflaterConfigModule. */
public class InAppMessageLayoutConfig {
}
