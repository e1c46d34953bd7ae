/*
 * Empty interface that declares no methods for implementing classes to supply.
 */
package com.ralravel.zalo.devicetrackingsdk.abstracts;

public interface IAppTracker {
}
