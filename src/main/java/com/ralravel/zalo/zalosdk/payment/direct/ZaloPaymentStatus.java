/*
 * Transaction states whose ordinals, 0 to 2, match the codes findById maps; any code other than 0
 * or 1 counts as failure.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

public enum ZaloPaymentStatus {
	ZAC_TRANXSTATUS_PROCESSING, ZAC_TRANXSTATUS_SUCCESS, ZAC_TRANXSTATUS_FAIL;
	static ZaloPaymentStatus findById(int status) {
		switch (status) {
			case 0 :
				return ZAC_TRANXSTATUS_PROCESSING;
			case 1 :
				return ZAC_TRANXSTATUS_SUCCESS;
			default :
				return ZAC_TRANXSTATUS_FAIL;
		}
	}
}
