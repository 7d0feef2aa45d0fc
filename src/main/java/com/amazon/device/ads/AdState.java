/*
 * The lifecycle stages of an ad, from loading through to destruction.
 */
package com.amazon.device.ads;

enum AdState {
    READY_TO_LOAD,
    LOADING,
    LOADED,
    RENDERING,
    RENDERED,
    DRAWING,
    SHOWING,
    EXPANDED,
    HIDDEN,
    INVALID,
    DESTROYED
}
