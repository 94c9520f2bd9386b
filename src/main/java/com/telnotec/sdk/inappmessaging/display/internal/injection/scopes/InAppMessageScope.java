package com.telnotec.sdk.inappmessaging.display.internal.injection.scopes;

/** Scope for in-app message objects injected per in-app message display. */
public @interface InAppMessageScope {}
