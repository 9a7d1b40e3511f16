/*
 * Voucher check outcomes, each tied to a fixed numeric code: 0 is success, 1 to 5 are failures,
 * and 100 is an unhandled exception.
 */
package com.telbeza.lonestar.activities;

enum VoucherStatus {
    SUCCESS(0),
    REQUEST_TYPE_INVALID(1),
    CAMPAIGN_NOT_STARTED(2),
    INVALID_VOUCHER_CODE(3),
    PRODUCT_NOT_ASSIGNED(4),
    CAMPAIGN_ENDED(5),
    UNHANDLED_EXCEPTION(100);

    public final int code;

    VoucherStatus(int code) {
        this.code = code;
    }
}
