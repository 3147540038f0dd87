/*
 * Holds one mutable static currency code shared within the fee package.
 */
package com.cyvaren.app.parent.menu.items.fee;

class PayActivity {

    static String currency = "NGN";
}
