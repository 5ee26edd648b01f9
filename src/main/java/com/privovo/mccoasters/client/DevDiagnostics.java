package com.privovo.mccoasters.client;

import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Single switch for the dev-only client diagnostics: on outside production, or when
 * {@link #OVERRIDE_PROPERTY} is set.
 */
public final class DevDiagnostics {

    /** Property that force-enables the diagnostics in a production launch. */
    public static final String OVERRIDE_PROPERTY = "mccoasters.devtools";

    /**
     * Fixed at class load. Boolean.getBoolean is true only when the property equals "true",
     * ignoring case.
     */
    public static final boolean ENABLED = !FMLEnvironment.production
            || Boolean.getBoolean(OVERRIDE_PROPERTY);

    private DevDiagnostics() {}
}
