/*
 * Extends Robolectric's default instrumentation setup so that gov.nist.* classes are left to the
 * system class loader, making them the same classes as the objects the javax.sip and javax.sdp
 * factories return.
 */
package com.lorsarix;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric always takes javax.* (here javax.sip/javax.sdp) from the system class loader, and the
 * objects those factories create are jain-sip's gov.nist classes from that loader. The app casts
 * them to gov.nist types, so gov.nist.* must come from the same loader and not from the sandbox.
 * Registered through META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class SipSandboxConfigurer extends AndroidConfigurer {

    public SipSandboxConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        // The default configuration is applied first, and the exclusion is added on top of it.
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("gov.nist.");
    }
}
