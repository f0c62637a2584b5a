package com.androidnetworking.common;

/** Stand-in for the com.androidnetworking library's request priority (see AndroidNetworking). */
public enum Priority {
    MEDIUM
}
