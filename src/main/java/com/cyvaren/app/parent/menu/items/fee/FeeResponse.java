/*
 * Holds the term and session identifiers of a fee record, which Gson fills in.
 */
package com.cyvaren.app.parent.menu.items.fee;

/**
 * A fee record as the school server sends it.
 */
class FeeResponse {

    String termId;
    String sessionId;

    public String getTermId() {
        return termId;
    }
}
