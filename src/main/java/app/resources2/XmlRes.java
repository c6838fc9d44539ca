/*
 * Four consecutive int identifiers for XML entries, 2132082688 to 2132082691, inlined into callers
 * as compile-time constants.
 */
package app.resources2;

public final class XmlRes
{
    public static final int analytics_tracker = 2132082688;
    public static final int network_security_config = 2132082689;
    public static final int provider_paths = 2132082690;
    public static final int settings = 2132082691;
}
