package com.telnotec.sdk.inappmessaging.model;

/** An in-app message; handed to WebViewBindingWrapper. */
public class InAppMessage {
}
