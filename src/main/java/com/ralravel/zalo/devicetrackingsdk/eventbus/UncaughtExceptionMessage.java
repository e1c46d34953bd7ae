/*
 * Has no fields, so an instance carries no exception details.
 */
package com.ralravel.zalo.devicetrackingsdk.eventbus;

public class UncaughtExceptionMessage {
}
