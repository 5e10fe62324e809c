/*
 * Turns each plugin callback into one line made of its name and arguments, printed and appended in
 * order. For example, a progress of 0.25 becomes "onInstallProgress <package> 0.25", and tests
 * compare those strings exactly.
 */
package com.fenbezo.app.tapchampsplugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Prints and keeps each callback of the plugin, in order.
 */
public class RecordingListener implements FenbeZoPlugin.FenbeZoPluginListener {

    /**
     * Read directly by the tests and never cleared, so each test makes its own listener.
     */
    public final List<String> mCalls = new ArrayList<>();

    private void record(String call) {
        System.out.println(call);
        mCalls.add(call);
    }

    @Override
    public void onInstallLinkSuccess(String packageName, String redirectPath) {
        record("onInstallLinkSuccess " + packageName + " " + redirectPath);
    }

    @Override
    public void onInstallStart(String packageName) {
        record("onInstallStart " + packageName);
    }

    @Override
    public void onInstallProgress(String packageName, float progress) {
        record("onInstallProgress " + packageName + " " + progress);
    }

    @Override
    public void onInstallSuccess(String packageName) {
        record("onInstallSuccess " + packageName);
    }

    @Override
    public void onUsageStatsPermissionSuccess() {
        record("onUsageStatsPermissionSuccess");
    }

    @Override
    public void onUsageStatsPermissionError() {
        record("onUsageStatsPermissionError");
    }
}
