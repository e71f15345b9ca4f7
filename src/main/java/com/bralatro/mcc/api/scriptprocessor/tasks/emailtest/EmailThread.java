/*
 * Sends one test message over a raw SMTP socket to measure server responsiveness. It opens a plain
 * or TLS socket, sends HELO and times the first reply line as the ping. It then writes the
 * envelope commands, headers and random Base64 payload without reading replies, and ends with the
 * message terminator and QUIT. Lines are then read until one contains "Ok" or the stream ends,
 * which gives the total time. Every outcome is reported through EmailTestTask.emailThreadComplete
 * unless cancel() has set the flag first. Error codes are 1 for an unknown host, 2 for I/O, 3 for
 * anything else and 4 for a socket that is not connected.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.annotation.SuppressLint;
import android.os.Build;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.tools.Base64;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EmailThread extends Thread {

    /**
     * Raw bytes per payload chunk. The size limit is counted in these raw bytes, not in encoded
     * characters.
     */
    public static final int CHUNK_SIZE = 1024;

    private Socket mSocket = null;
    private DataOutputStream mOutputStream;
    private DataInputStream mInputStream;

    private EmailTestTask mTestTask;

    /**
     * Set by cancel() from another thread and reset at the start of run(). It is checked between
     * chunks and before each report.
     */
    private boolean mIsCancelled = false;

    /**
     * Also read by EmailTestTask when the timeout fires, so it holds the best value known at any
     * moment.
     */
    private long mPingTime = 0;
    private long mTotalTime = 0;

    public EmailThread(EmailTestTask testTask){
        mTestTask = testTask;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void run() {

        String hostName = ((EmailTest) mTestTask.getTest()).getHostName();
        int port = ((EmailTest) mTestTask.getTest()).getPort();
        int size = ((EmailTest) mTestTask.getTest()).getEmailSize();
        String emailAddressFrom = ((EmailTest) mTestTask.getTest()).getEmailAddressFrom();
        String emailAddressTo = ((EmailTest) mTestTask.getTest()).getEmailAddressTo();
        boolean ssl = ((EmailTest) mTestTask.getTest()).isSecure();

        int errorCode = 0;
        boolean error = false;

        try{

            mIsCancelled = false;
            // -1 means no reply has been read yet, so a failure during connect or before the HELO
            // answer reports -1.
            mPingTime = -1;

            long connectTime = 0;
            long sendTime = 0;

            // 1024 bytes data
            byte[] chunk = new byte[CHUNK_SIZE];
            // One random chunk is reused for every write; only the volume of data matters.
            new Random().nextBytes(chunk);

            if (ssl) {
                mSocket = createSecureSocket(hostName, port);
            } else {
                mSocket = new Socket(hostName, port);
            }
            // Taken after connect and any TLS handshake, so neither the ping nor the total time
            // includes connection setup.
            sendTime = BralatroTools.currentTimeMillis();

            mOutputStream = new DataOutputStream(mSocket.getOutputStream());
            mInputStream = new DataInputStream(mSocket.getInputStream());

            if (mSocket != null && mSocket.isConnected()) {

                mOutputStream.writeBytes("HELO " + hostName + "\r\n");
                mOutputStream.flush();
                //Read the response to the HELO
                BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
                String line;
                // Only the first reply line is used. The loop breaks after stamping connectTime.
                while ( (line = reader.readLine()) != null) {
                    if (connectTime == 0){
                        connectTime = BralatroTools.currentTimeMillis();
                    }
                    break;
                }
                // If the stream ended with no line, the ping becomes the time until end of stream.
                if (connectTime == 0){
                    connectTime = BralatroTools.currentTimeMillis();
                }
                // For example, sendTime 1000 and a first line at 1045 give a ping of 45 ms.
                mPingTime = connectTime - sendTime;
                BralatroTools.log(getClass().getName(), "Email ping time " + mPingTime + "ms");

                //Then send an AUTH LOGIN with a load of stuff
                if (ssl) {
                    // Sent only over TLS. The username is Base64-encoded by stringToBase64, and
                    // the password is written exactly as the test returns it.
                    mOutputStream.writeBytes("AUTH LOGIN\r\n");

                    String username = ((EmailTest) mTestTask.getTest()).getUsername();
                    username = BralatroTools.stringToBase64(username);
                    mOutputStream.writeBytes(username + "\r\n");

                    String password = ((EmailTest) mTestTask.getTest()).getPassword();
                    mOutputStream.writeBytes(password + "\r\n");
                }

                // These commands are sent back to back; any replies pile up and are only read
                // after QUIT.
                mOutputStream.writeBytes("MAIL FROM:<" + emailAddressFrom + ">\r\n");
                mOutputStream.writeBytes("RCPT TO:<" + emailAddressTo + ">\r\n");
                mOutputStream.writeBytes("DATA\r\n");

                mOutputStream.writeBytes("From: Sender <" + emailAddressFrom + ">\r\n");
                mOutputStream.writeBytes("To:  Receiver <" + emailAddressTo + ">\r\n");

                int totalWritten = 0;
                // For a size of 3000, chunks are written at totals 0, 1024 and 2048, so 3072 raw
                // bytes go out. Cancelling stops the loop, but the terminator and QUIT are still
                // sent.
                while (totalWritten < size && !mIsCancelled) {
                    // android.util.Base64 is not available at or below ECLAIR_MR1, so the bundled
                    // Base64 class is used there with the same flag.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
                        mOutputStream.writeBytes("\r\n" + Base64.encodeToString(chunk, 4));
                    }else{
                        mOutputStream.writeBytes("\r\n" + android.util.Base64.encodeToString(chunk, 4));
                    }
                    totalWritten += CHUNK_SIZE;
                }

                // A line holding only "." ends the DATA section in SMTP.
                mOutputStream.writeBytes("\r\n.\r\n");
                mOutputStream.writeBytes("QUIT\r\n");
                mOutputStream.flush();

                //Read the "Ok" back from the server
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
                while ( (line = bufferedReader.readLine()) != null) {
                    // The match is case-sensitive and can hit any earlier reply piled up in the
                    // stream. End of stream also ends the loop.
                    if (line.indexOf("Ok") != -1) {
                        break;
                    }
                }
                mTotalTime = BralatroTools.currentTimeMillis() - sendTime;

                // A cancelled run, for example after a timeout, reports nothing here because the
                // task has already reported.
                if (!mIsCancelled) {

                    EmailTestResult result = new EmailTestResult();
                    result.setHostName(hostName);
                    result.setPort(port);
                    result.setEmailSize(size);
                    result.setIsSecure(ssl);
                    result.setEmailAddressFrom(emailAddressFrom);
                    result.setEmailAddressTo(emailAddressTo);
                    result.setPingTime(mPingTime);
                    result.setTotalTime(mTotalTime);
                    result.setErrorCode(0);

                    mTestTask.emailThreadComplete(this, result);
                }

            } else {
                errorCode = 4;
                error = true;
            }

        } catch(UnknownHostException e){
            // An UnknownHostException is an IOException, so this catch must come before the
            // IOException catch to keep code 1 distinct.
            BralatroTools.logException(getClass().getName(), e);
            errorCode = 1;
            error = true;
        } catch (IOException e) {
            BralatroTools.logException(getClass().getName(), e);
            errorCode = 2;
            error = true;
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            errorCode = 3;
            error = true;
        } finally {

            // Each close is guarded separately, so a failure closing one stream still lets the
            // socket close.
            try {
                if (mOutputStream != null) {
                    mOutputStream.close();
                }
            } catch (Exception e) { }

            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } catch (Exception e) { }

            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (Exception e) { }
        }

        // Errors are reported after cleanup so the socket is closed before the listener runs.
        if (error){
            if (!mIsCancelled) {

                EmailTestResult result = new EmailTestResult();
                result.setHostName(hostName);
                result.setPort(port);
                result.setEmailSize(size);
                result.setIsSecure(ssl);
                result.setEmailAddressFrom(emailAddressFrom);
                result.setEmailAddressTo(emailAddressTo);
                result.setPingTime(mPingTime);
                result.setTotalTime(mTotalTime);
                result.setErrorCode(errorCode);

                mTestTask.emailThreadComplete(this, result);
            }
        }

    }

    private Socket createSecureSocket(String hostName, int port) throws IOException {
        // The default factory connects, and startHandshake forces TLS negotiation before any SMTP
        // is sent.
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(hostName, port);
        socket.startHandshake();
        // The SSLSocket does not compare the certificate with the host name here, so the default
        // HTTPS verifier checks it. A mismatch closes the socket and throws an IOException
        // subtype, which run() reports as code 2.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostName, socket.getSession())) {
            socket.close();
            throw new SSLPeerUnverifiedException("Host name not verified: " + hostName);
        }
        return socket;
    }

    public long getPingTime(){
        return mPingTime;
    }

    public void cancel(){
        // Only sets the flag; it does not close the socket or interrupt a blocked read.
        mIsCancelled = true;
    }
}
