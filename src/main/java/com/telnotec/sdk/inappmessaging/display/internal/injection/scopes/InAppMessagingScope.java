package com.telnotec.sdk.inappmessaging.display.internal.injection.scopes;

/** Scope designated by the lifespan of the in-app messaging display library */
public @interface InAppMessagingScope {}
