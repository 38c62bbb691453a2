/*
 * Sends a ranking submission to a server over HTTP on a background thread and reports the outcome
 * to a menu screen. submit builds a form-feed separated body of name=value fields, including a
 * checksum field, and starts a thread whose run posts it with sendRequest and then calls the
 * listener with the final state. sendRequest follows up to two 301/302/303 redirects by calling
 * itself, and on a 200 reply pulls values for several keys out of the body into public fields. The
 * state field moves from 1 while working to 2 after a completed exchange or 3 on failure, and a
 * set cancelled flag makes the request stop without writing a failure state.
 */
package com.sonyericsson.app.game3d.honeycave;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestTask implements Runnable {
    /**
     * Field prefixes shared by the request builder and the response parser; index 14, 1, 15, 16
     * and 17 are also looked up in replies, and the entries without '=' get an index and '='
     * appended per ranking.
     */
    public static final String[] PARAM_NAMES = {
        "v=", "srl=", "m=", "gn=", "gv=", "ng=", "usr=", "pwd=", "lang=",
        "n", "l", "d", "s", "key=", "pos=", 
        "infLogin=", "infHelp=", "infMore="
    };

    /**
     * Lookup used by computeChecksum with a decimal digit as index; entries not assigned in the
     * static block keep Java's default of 0.
     */
    static final int[] DIGIT_MAP = new int[10];
    static {
        DIGIT_MAP[0] = 8;
        DIGIT_MAP[1] = 9;

        DIGIT_MAP[3] = 1;
        DIGIT_MAP[4] = 2;
        DIGIT_MAP[5] = 3;
        DIGIT_MAP[6] = 4;
        DIGIT_MAP[7] = 5;
        DIGIT_MAP[8] = 6;
        DIGIT_MAP[9] = 7;
    }
    
    /**
     * Static, so the last response code is shared by all instances.
     */
    static int responseCode;

    public String url;
    public boolean redirected;
    private int redirectCount;
    
    public String position;
    public String serial;
    
    public String loginInfo;
    public String helpInfo;
    public String moreInfo;

    HttpConnection connection;
    DataOutputStream output;
    
    boolean cancelled;

    /**
     * 0 after construction, 1 while sendRequest runs, 2 after a completed exchange, 3 on failure;
     * run passes the final value to the listener.
     */
    public int state;
    private String responseBody;
    private Thread thread;
    private HoneyCaveMIDlet midlet;
    private MenuScreen listener;
    private String requestBody;

    public HttpRequestTask(HoneyCaveMIDlet midlet, MenuScreen listener) {
        this.state = 0;
        this.connection = null;
        this.midlet = midlet;
        this.listener = listener;
    }

    /**
     * Runs on the thread started by submit, so onSubmitResult is also called on that thread, not
     * the caller's.
     */
    public final void run() {
        sendRequest();
        listener.onSubmitResult(this.state);
    }

    /**
     * Posts requestBody to url, reads the whole reply, and sets state; redirects recurse with the
     * new url, and that nested call sets the final state.
     */
    private void sendRequest() {
        this.state = 1;
        InputStream input = null;
        OutputStream output = null;
        
        // Reset on each attempt, including redirected ones, so only a cancellation during this
        // attempt stops it.
        this.cancelled = false;
        
        try {
            // A connection left over from an earlier attempt, such as before a redirect, is closed
            // before a new one is opened.
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

            this.connection = (HttpConnection) Connector.open(this.url);
            this.connection.setRequestMethod(HttpConnection.POST);
            this.connection.setRequestProperty("Content-Type", "text/plain");
            this.connection.setRequestProperty("User-Agent", this.midlet.getUserAgent());
            this.connection.setRequestProperty("Content-Language", this.listener.pageCode);
            
            output = this.connection.openOutputStream();
            this.output = new DataOutputStream(output);

            // Encodes and decodes again as UTF-8, giving a string with the same characters, which
            // writeUTF then sends.
            String encoded = new String(this.requestBody.getBytes("UTF-8"), "UTF-8");
            // writeUTF sends a two-byte length followed by modified UTF-8, so a body over 65535
            // encoded bytes throws and ends in state 3 through the catch.
            this.output.writeUTF(encoded);
            this.output.close();
            this.output = null;
        } catch (Exception e) {
            e.printStackTrace();
            
            // After cancellation the method returns before setting state 3, so run reports
            // whatever state holds, normally 1.
            if (this.cancelled) return;
            
            this.state = 3;
            
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) { }
            closeConnection();
            
            if (this.cancelled) return;
            
            return;
        }

        // A cancellation raised while writing stops here before the reply is read.
        if (this.cancelled) return;
        
        try {
            input = this.connection.openInputStream();

            responseCode = this.connection.getResponseCode();
            
            StringBuffer buffer = new StringBuffer();
            
            long available = 0;
            int ch = 0;
            
            long len;
            // With a known length exactly len reads are made and end-of-stream reads are skipped;
            // otherwise bytes are read until read returns -1.
            if ((len = this.connection.getLength()) != -1) {
                for (int i = 0; i < len; i++) {
                    if ((ch = input.read()) != -1) {
                        buffer.append((char) ch);
                    }
                }
            } else {
                // Each byte becomes one char of the buffer, so multi-byte sequences are rebuilt
                // only by the conversion below.
                while ((ch = input.read()) != -1) {
                    available = input.available();
                    buffer.append((char) ch);
                }
            }
            
            // Turns the chars back into bytes with the platform default encoding and decodes those
            // as UTF-8.
            this.responseBody = new String(buffer.toString().getBytes(), "UTF-8");
            input.close();
            
            // Response codes other than 200 and 301 to 303 fall out of the switch and still end
            // with state 2.
            switch (responseCode) {
                case 200:
                    this.position = extractValue(PARAM_NAMES[14]);
                    this.serial = extractValue(PARAM_NAMES[1]);
                    this.loginInfo = extractValue(PARAM_NAMES[15]);
                    this.helpInfo = extractValue(PARAM_NAMES[16]);
                    this.moreInfo = extractValue(PARAM_NAMES[17]);
                    break;
                // A 301 marks redirected and falls through to the shared redirect handling of 302
                // and 303.
                case 301:
                    this.redirected = true;
                case 302:
                case 303:
                    this.url = this.connection.getHeaderField("Location");
                    this.redirectCount++;
                    
                    // redirectCount starts at 0 in submit, so the first and second redirects are
                    // followed and the third gives up with state 3.
                    if (this.redirectCount > 2) {
                        closeConnection();
                        this.state = 3;
                        return;
                    }
                    
                    // The redirected request sets the final state itself
                    sendRequest();
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) { }
            closeConnection();

            if (this.cancelled) return;

            this.state = 3;
            return;
        }

        // Success path for any reply not redirected: close the connection and report state 2.
        closeConnection();
        this.state = 2;
        return;
    }

    /**
     * Closes and forgets the current connection, ignoring any exception from close.
     */
    private void closeConnection() {
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Resets redirect tracking, builds the body from the rankings, and starts a new thread for
     * each call.
     */
    public final void submit(RankEntry[] entries, String url, String username, String password, String langCode) {
        this.url = url;

        this.redirected = false;
        this.redirectCount = 0;

        this.requestBody = buildBody(entries, username, password, langCode);

        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Returns the text after the first occurrence of key up to the next form feed, char code 12,
     * or the end of the body; null when key does not occur.
     */
    private String extractValue(String key) {
        int start = this.responseBody.indexOf(key);
        // Computed before the start check; with start -1 the search begins at 0, but the result is
        // unused because null is returned.
        int end = this.responseBody.indexOf(12, start);
        
        // A key that occurs inside another field's value also matches, since the search is plain
        // indexOf.
        if (start == -1) {
            return null;
        }

        if (end == -1) {
            end = this.responseBody.length();
        }

        return this.responseBody.substring(start + key.length(), end);
    }

    /**
     * Each field is a prefix, value and form feed; per ranking the fields carry the ranking index,
     * so entry 0 yields n0=, d0=, l0= and s0=, and a key= checksum over all earlier text closes
     * the body.
     */
    private String buildBody(RankEntry[] rankings, String username, String password, String langCode) {
        StringBuffer buffer = new StringBuffer();
        int count = 0;
        int scoreWidth = -99;

        int i = 0;
        // Counts the leading entries with level above 0; the first entry with level 0 or below
        // ends the count, so later entries are never sent.
        for (int n = rankings.length; i < n; i++) {
            if (rankings[i].level <= 0) break;
            count++;
        }

        // The value 11 is appended as decimal text, giving v=11.
        buffer.append(PARAM_NAMES[0]);
        buffer.append(11);
        buffer.append('\f');
        
        if (this.serial != null) {
            buffer.append(PARAM_NAMES[1]).append(this.serial);
        } else {
            // Without a stored serial the field carries a single NUL character instead of being
            // left empty.
            buffer.append(PARAM_NAMES[1]).append('\0');
        }

        buffer.append('\f');

        String id = this.midlet.getPlatformId();
        buffer.append(PARAM_NAMES[2]).append(id).append('\f');
        buffer.append(PARAM_NAMES[3]).append(this.midlet.appName).append('\f');
        buffer.append(PARAM_NAMES[4]).append(this.midlet.appVersion).append('\f');
        buffer.append(PARAM_NAMES[5]).append(count).append('\f');
        buffer.append(PARAM_NAMES[6]).append(username).append('\f');
        buffer.append(PARAM_NAMES[7]).append(password).append('\f');
        buffer.append(PARAM_NAMES[8]).append(langCode).append('\f');

        // Only the first count entries are read, so rankings must hold at least that many entries.
        for (int idx = 0; idx < count; idx++) {
            buffer.append(PARAM_NAMES[9]).append(idx).append("=");
            String name = rankings[idx].name;
            // An empty name is replaced by three spaces so the n field always has a value.
            if (name.length() == 0) {
                name = "   ";
            }
            buffer.append(name).append('\f');
            // The d field always carries the fixed value -99.
            buffer.append(PARAM_NAMES[11]).append(idx).append("=").append(scoreWidth).append('\f');
            buffer.append(PARAM_NAMES[10]).append(idx).append("=").append(rankings[idx].level).append('\f');
            buffer.append(PARAM_NAMES[12]).append(idx).append("=").append(rankings[idx].score).append('\f');
        }

        // The checksum covers every field written so far, so any change to the body above changes
        // the key.
        String key = computeChecksum(buffer.toString(), 11);
        buffer.append(PARAM_NAMES[13]).append(key).append('\f');

        return buffer.toString();
    }

    // Builds the key= value from the sum of the body's characters
    private static String computeChecksum(String input, int variant) {
        // Adds up the char codes of the whole input in an int.
        int sum = 0;
        char[] chars = input.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            sum += chars[i];
        }

        // The decimal digits of the sum drive the rest of the key.
        char[] digits = Integer.toString(sum).toCharArray();
        StringBuffer result = new StringBuffer();
        
        int total = 0;

        // For each digit d, appends DIGIT_MAP[d] then d, and adds both to total; a sum of 305
        // gives 138035 with total 1+3+8+0+3+5 = 20.
        for (int i = 0; i < digits.length; i++) {
            // Subtracting 48, the code of '0', turns a digit character into its value.
            int digit = digits[i] - 48;
            result.append(DIGIT_MAP[digit]);
            total += DIGIT_MAP[digit];
            result.append(digits[i]);
            total += digit;
        }

        // The total is written in front, then a total below 100 gets one leading '0', so the 305
        // example becomes 020138035.
        result.insert(0, total);
        if (total < 100) {
            result.insert(0, '0');
        }

        // Only variant 12 adds a leading parity digit, 1 for an even total and 0 for an odd one;
        // buildBody passes 11.
        if (variant == 12) {
            if (total % 2 == 0) {
                result.insert(0, '1');
            } else {
                result.insert(0, '0');
            }
        }

        return result.toString();
    }
}
