/*
 * Stand-in for the phone's WebView (Robolectric has no WebView provider): Capacitor's bridge gets a
 * service worker controller that does nothing, and every script the app evaluates in the page is
 * kept, so that the web layer's answers (window.Capacitor.fromNative(...)) can be read.
 */
package com.calralor.ring.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    /** Scripts evaluated in the page, oldest first, until the phone reads them. */
    static final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (evaluated) { evaluated.add(script); }
        super.evaluateJavascript(script, callback);
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Gives null here, unlike Android's ServiceWorkerController, which returns a
                // settings object; the client handed to setServiceWorkerClient below is dropped,
                // so it is never called.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
