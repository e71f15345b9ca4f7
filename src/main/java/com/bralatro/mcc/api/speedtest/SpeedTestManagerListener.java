package com.bralatro.mcc.api.speedtest;

/**
 * Interface to be implemented by anyone that uses
 * the simplified {@link SpeedTestManager} for graphical speed-testing.
 */
public interface SpeedTestManagerListener {
    /**
     * Provides the listener an opportunity to update any UI
     * that would show when retrieving the setup URL
     * @param url The url for where the speed-test config are being retrieved from
     */
    void setupStarted(String url);

    /**
     * Callback to provide any listeners with a collection of the URL's to use
     * @param mobileDownloadUrl The url to use for download tests on the mobile interface
     * @param mobileUploadUrl The url to use for upload tests on the mobile interface
     * @param mobilePingUrl The url to use for ping tests on the mobile interface
     */
    void setupFinished(String wifiDownloadUrl, String wifiUploadUrl, String mobileDownloadUrl, String mobileUploadUrl, String mobilePingUrl, String wifiPingUrl);

    /**
     * Called to notify the listener that the ping
     * phase of the test has started on the given url
     *
     * @param url The url used for ping testing
     */
    void pingTestStarted(String url);

    /**
     * Called to notify the listener of updates to the
     * ping stage of the test.
     *
     * @param ping The milliseconds ping time result averaged so far
     */
    void pingTestUpdate(double ping);

    /**
     * Called to notify the listener of the completion of the
     * ping phase of the test.
     *
     * @param ping   The milliseconds ping time result averaged for the test
     * @param jitter The difference between min and max ping times in milliseconds
     */
    void pingTestFinished(double ping, double jitter, String url);

    /**
     * Called to notify the listener that the download phase
     * of the test is about to start on the given url
     *
     * @param url The url used for download testing
     */
    void downloadTestStarted(String url);

    /**
     * Called to notify the listener of updates on the
     * download phase of the test.
     *
     * @param stats A statistics for the test
     */
    void downloadTestUpdate(SpeedTestStats stats);

    /**
     * Called to notify the listener that the download
     * phase of the test has finished
     *
     * @param stats A statistics for the test
     */
    void downloadTestFinished(SpeedTestStats stats);

    /**
     * Called to notify the listener that the upload
     * phase of the test is about to start on the given url
     *
     * @param url The url used for uploading testing
     */
    void uploadTestStarted(String url);

    /**
     * Called to notify the listener of updates on the upload
     * phase of the test
     *
     * @param stats A statistics for the test
     */
    void uploadTestUpdate(SpeedTestStats stats);

    /**
     * Called to notify the listener that the upload phase
     * has finished. Does not imply that the entire test
     * has finished automatically.
     * Use {@link #speedTestFinished(SpeedTestStats, SpeedTestStats, long, long, String)}
     * to know for certain that the test has fully finished and to
     * receive the final test results all in one go.
     *
     * @param stats A statistics for the test
     */
    void uploadTestFinished(SpeedTestStats stats);

    /**
     * Called when all the test tasks are complete i.e. the speed-test has finished.
     *
     * @param downloadResults   A statistics for the test
     * @param uploadResults     A statistics for the test
     * @param pingResults       The milliseconds ping time result for the test
     * @param jitterResults     The difference between min and max ping times in milliseconds
     */
    void speedTestFinished(SpeedTestStats downloadResults, SpeedTestStats uploadResults, long pingResults, long jitterResults, String url);

    /**
     * Called if an error occurs.
     *
     * @param error The error text as it is displayed on the UI
     */
    void testError(String error);
}
