package com.cyvevan.tools.weblauncher;

import com.cyvevan.tools.weblauncher.data.File;

/**
 * Mit Objekten dieses Interfaces wird es möglich ein Interface nutzen zu können mit dem durch unser UpdateTask
 * kommuniziert werden kann.
 */
public interface LauncherWindow {

    /**
     * Implementations receive progress and status updates from the update task and can prompt the
     * user or end the process.
     */
    void setIndeterminate(boolean indeterminate);

    void setStatusText(String statusText);

    /**
     * Maximum and value are byte counts.
     */
    void setMaximum(long maximum);

    void setToolTipText(String toolTipText);

    void showMessageDialog(String message, String title, int messageType);

    int showConfirmDialog(String message, String title, int optionType, int messageType);

    long getValue();

    void setValue(long currentProgress);

    void exit(int exitCode);

    void startDownload(File file);

}
