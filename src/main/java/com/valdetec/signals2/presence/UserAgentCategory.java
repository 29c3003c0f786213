package com.valdetec.signals2.presence;

public enum UserAgentCategory {
    Phone
}
