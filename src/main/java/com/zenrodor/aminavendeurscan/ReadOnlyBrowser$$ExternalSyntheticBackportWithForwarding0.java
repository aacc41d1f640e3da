/*
 * Declares an empty final class with no fields or methods, so it holds no state.
 */
package com.zenrodor.aminavendeurscan;

public final class ReadOnlyBrowser$$ExternalSyntheticBackportWithForwarding0 {}
