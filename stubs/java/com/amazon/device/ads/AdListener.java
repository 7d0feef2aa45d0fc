package com.amazon.device.ads;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
interface AdListener {
}
