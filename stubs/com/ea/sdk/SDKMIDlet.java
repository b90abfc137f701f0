/*
 * Stand-in for the maker's SDK base class, which can't be had: a MIDlet subclass holding only
 * the members the game calls. a(String) gives the running MIDlet's application property (from
 * the JAD or manifest), c() ends the MIDlet.
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

public abstract class SDKMIDlet extends MIDlet {
    private static SDKMIDlet running;

    protected SDKMIDlet() {
        running = this;
    }

    public static String a(String name) {
        String value = running.getAppProperty(name);
        return value == null ? "" : value;
    }

    public static void c() {
        try {
            running.destroyApp(true);
        } catch (Exception e) {
        }
        running.notifyDestroyed();
    }
}
