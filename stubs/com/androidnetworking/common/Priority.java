// Stand-in for Fast Android Networking's request priority (accepted, not used by OkHttp).
package com.androidnetworking.common;

public enum Priority { HIGH }
