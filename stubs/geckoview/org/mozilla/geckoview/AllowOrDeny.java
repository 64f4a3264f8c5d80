/*
 * Stand-in for GeckoView (Mozilla's browser engine, not rebuilt here): only the members this
 * project calls.
 */
package org.mozilla.geckoview;

/** The answer to a load request or a popup prompt. */
public enum AllowOrDeny {
    ALLOW,
    DENY
}
