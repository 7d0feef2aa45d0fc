package com.amazon.device.ads;

/**
 * A class for holding an instance of the {@link com.amazon.device.ads.SdkInitializer} class.
 */
public class SdkInitializerHolder {

    private static final String TAG = SdkInitializerHolder.class.getSimpleName();
    /**
     * One shared initializer, created when this holder class is first loaded.
     */
    private static final SdkInitializer initializer = new SdkInitializer(TAG);

    private SdkInitializerHolder() {}

    static SdkInitializer getInitializer() {
        return initializer;
    }
}
