/*
 * Stand-in for the Crashlytics kit, which no registry here serves: a kit that reports nothing.
 */
package com.crashlytics.android;

/**
 * Unlike the real kit, this class has no members.
 */
public class Crashlytics {
}
