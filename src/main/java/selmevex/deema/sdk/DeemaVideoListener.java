/*
 * Empty marker interface that declares no callbacks.
 */
package selmevex.deema.sdk;

public interface DeemaVideoListener {
}
