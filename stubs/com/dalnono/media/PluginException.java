package com.dalnono.media;

/** Stand-in for the native media engine's error (see Plugin): an operation the engine refused. */
public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }
}
