/*
 * Contract every result meets: decode from a subscriber and report its id strings.
 */
package com.quadatra.ipc;

public interface ResultInterface {
    void SetResult(AbstractSubscriber data);
    String GetID();
    String GetResultType();
    String GetOptionalEnsembleId();
}
