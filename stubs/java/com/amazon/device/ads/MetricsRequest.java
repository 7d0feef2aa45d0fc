package com.amazon.device.ads;

/* Stand-in for a piece of the ads SDK that the project's com.amazon.device.ads classes use; the SDK is not served here. */
class MetricsRequest {
    private String body;

    void setBody(String body) {
        this.body = body;
    }

    String getBody() {
        return body;
    }

    static class MetricsRequestBuilder {
        MetricsRequest build() {
            return new MetricsRequest();
        }
    }
}
