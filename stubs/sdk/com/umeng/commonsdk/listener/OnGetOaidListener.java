/*
 * Stand-in for the Umeng SDK's OAID listener (analytics; the served AAR does not run here).
 */
package com.umeng.commonsdk.listener;

public interface OnGetOaidListener {
    void onGetOaid(String oaid);
}
