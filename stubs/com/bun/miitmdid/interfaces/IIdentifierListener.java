/*
 * Stand-in for the MSA OAID SDK's listener, told whether the device supports OAID and given the
 * supplier of its identifiers.
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
