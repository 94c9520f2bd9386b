package com.telnotec.sdk;

/** Provided by UserAgentModule; its callers only pass it on. */
public class UserAgentProvider {
}
