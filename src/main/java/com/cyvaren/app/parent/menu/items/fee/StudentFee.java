/*
 * A plain holder that Gson fills from the student part of a fee record, so its field names must
 * match the JSON keys.
 */
package com.cyvaren.app.parent.menu.items.fee;

import java.math.BigDecimal;

/**
 * The student's side of a fee record: what is owed, how it stands and where its receipt lies.
 */
class StudentFee {

    BigDecimal outstandingAmount;
    String offline_paystatus_key;
    String online_status;
    String pdfLink;

    public BigDecimal getOutstandingAmount() {
        return outstandingAmount;
    }
}
