/*
 * Sends a list of scores to a server as form-feed separated key=value text, and reads position,
 * serial and info strings from the reply. submitScore builds the body, sets state 1 and runs
 * sendRequest on a new thread. sendRequest posts the body, reads the reply and follows redirects
 * by calling itself; it ends in state 2 once a reply is handled, or 3 on failure. cancel may be
 * called from another thread: it sets a flag that sendRequest checks between steps and closes the
 * connection, and the paths that see the flag return without changing state. A serial received in
 * one reply is sent with later requests.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class ScoreSubmitter implements Runnable
{
    /**
     * 0 when created, 1 while a request runs, 2 after a reply is handled, and 3 on failure or too
     * many redirects.
     */
    public int state;
    private int redirectCount;
    public boolean redirected;
    public String url;
    private MenuScreen session;
    private Thread thread;
    private DeepAbyssMIDlet midlet;
    private String requestBody;
    private String response;
    public String position;
    public String serial;
    public String loginInfo;
    public String helpInfo;
    public String moreInfo;
    /**
     * Keys in body order; entries 9 to 12 prefix per-entry keys, to which the entry index and '='
     * are added.
     */
    public static final String[] paramKeys;
    /**
     * Indexed by a decimal digit value in withChecksum.
     */
    static final int[] digitWeights;
    /**
     * Static, so it holds the code of the latest reply across all instances.
     */
    static int responseCode;
    HttpConnection connection;
    DataOutputStream requestStream;
    ByteArrayOutputStream buffer;
    DataOutputStream responseStream;
    boolean cancelled;

    static {
        paramKeys = new String[] {"v=", "srl=", "m=", "gn=", "gv=", "ng=", "usr=", "pwd=", "lang=", "n", "l", "d", "s", "key=", "pos=", "infLogin=", "infHelp=", "infMore="};
        digitWeights = new int[] {8, 9, 0, 1, 2, 3, 4, 5, 6, 7};
    }

    public ScoreSubmitter(final DeepAbyssMIDlet midlet, final MenuScreen session) {
        this.state = 0;
        this.connection = null;
        this.midlet = midlet;
        this.session = session;
    }

    public final void run() {
        this.sendRequest();
    }

    private void sendRequest() {
        if (this.cancelled) {
            return;
        }
        InputStream input = null;
        OutputStream output = null;

        try {
            // On a redirect the previous connection is still open here, because the recursive call
            // comes before closeConnection.
            if (this.connection != null) {
                ((Connection) this.connection).close();
                this.connection = null;
            }

            // A URL that does not open an HttpConnection makes the cast throw, and the catch turns
            // that into state 3.
            this.connection = (HttpConnection) Connector.open(this.url);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "text/plain");
            this.connection.setRequestProperty("User-Agent", this.midlet.getUserAgent());
            this.connection.setRequestProperty("Content-Language", this.session.selectedId);

            output = ((OutputConnection) this.connection).openOutputStream();
            this.requestStream = new DataOutputStream(output);

            // writeUTF sends a two-byte length followed by modified UTF-8, so the server receives
            // that framing. Bodies over 65535 encoded bytes throw and end in state 3.
            final String body = new String(this.requestBody.getBytes("UTF-8"), "UTF-8");
            this.requestStream.writeUTF(body);

            this.requestStream.close();
            this.requestStream = null;
        } catch (Exception e) {
            e.printStackTrace();

            // A cancel closes the connection and can surface as this exception; that path leaves
            // state unchanged.
            if (this.cancelled) {
                return;
            }

            this.state = 3;
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }
            this.closeConnection();

            if (this.cancelled) {
                return;
            }

            return;
        }

        if (this.cancelled) {
            return;
        }

        try {
            input = ((InputConnection) this.connection).openInputStream();
            ScoreSubmitter.responseCode = this.connection.getResponseCode();

            final StringBuffer sb = new StringBuffer();
            long length = 0L;
            int read = 0;
            int ch;
            int i;
            // With a known length, exactly that many reads are made and -1 results are skipped;
            // otherwise reading runs to the end of the stream.
            if ((length = ((ContentConnection) this.connection).getLength()) != -1L) {
                i = 0;
                while (i < length) {
                    ch = input.read();
                    if (ch != -1) {
                        // Each byte becomes one char with a value from 0 to 255.
                        sb.append((char) ch);
                    }
                    ++i;
                }
            } else {
                while ((read = input.read()) != -1) {
                    ch = input.available();
                    sb.append((char) read);
                }
            }

            final String raw = sb.toString();
            // Re-encodes the byte-per-char text with the platform default encoding and decodes the
            // result as UTF-8.
            this.response = new String(raw.getBytes(), "UTF-8");

            input.close();

            switch (ScoreSubmitter.responseCode) {
                case 200: {
                    // A missing key yields null, so a reply without srl= clears the stored serial.
                    this.position = this.extractValue("pos=");
                    this.serial = this.extractValue("srl=");
                    this.loginInfo = this.extractValue("infLogin=");
                    this.helpInfo = this.extractValue("infHelp=");
                    this.moreInfo = this.extractValue("infMore=");
                    break;
                }

                case 301:
                    // 301 also sets redirected, then falls through to the shared redirect
                    // handling.
                    this.redirected = true;
                case 302:
                case 303:
                    this.url = this.connection.getHeaderField("Location");
                    this.redirectCount++;
                    // The third redirect fails, since a redirectCount of 3 exceeds 2, so at most
                    // two redirects are followed.
                    if (this.redirectCount > 2) {
                        this.closeConnection();
                        this.state = 3;
                        return;
                    }
                    // The redirected request sets the final state itself.
                    this.sendRequest();
                    return;

                // Any other code ends in state 2 with the parsed fields unchanged.
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
            this.closeConnection();

            if (this.cancelled) {
                return;
            }
            this.state = 3;
            return;
        }
        this.closeConnection();
        this.state = 2;
    }

    public final void submitScore(final ScoreEntry[] entries, final String url, final String user, final String password, final String language) {
        // Each call resets the redirect tracking and starts a new thread. buildRequestBody reads
        // serial, so a serial from an earlier reply is included.
        this.url = url;
        this.redirected = false;
        this.redirectCount = 0;
        this.requestBody = this.buildRequestBody(entries, user, password, language);
        this.state = 1;
        this.cancelled = false;
        (this.thread = new Thread(this)).start();
    }

    public final void cancel() {
        // The flag is set before closing, so sendRequest treats the resulting exception as a
        // cancel.
        this.cancelled = true;
        try {
            if (this.connection != null) {
                ((Connection) this.connection).close();
                this.connection = null;
                // The streams are closed only when a connection was open.
                if (this.requestStream != null) {
                    this.requestStream.close();
                    this.requestStream = null;
                }
                if (this.responseStream != null) {
                    this.responseStream.close();
                    this.responseStream = null;
                }
                if (this.buffer != null) {
                    this.buffer.close();
                    this.buffer = null;
                }
            }
        } catch (Exception ex) {
        }
    }

    private void closeConnection() {
        try {
            if (this.connection != null) {
                ((Connection) this.connection).close();
                this.connection = null;
            }
        } catch (Exception ignored) {
        }
    }

    // Values in the response are separated by form feed characters.
    private String extractValue(final String key) {
        // The value runs from just after the key to the next form feed or to the end of the text.
        // For pos=12, a form feed, then srl=5, the key pos= gives 12. An absent key gives null.
        final int index = this.response.indexOf(key);
        final int end = this.response.indexOf('\f', index);
        if (index == -1) {
            return null;
        }
        String substring;
        if (end == -1) {
            substring = this.response.substring(key.length() + index, this.response.length());
        } else {
            substring = this.response.substring(key.length() + index, end);
        }
        return substring;
    }

    private String buildRequestBody(final ScoreEntry[] entries, final String user, final String password, final String language) {
        final int length = entries.length;
        // Levels 3, 5, 0, 7 give a count of 2; an empty array gives 0.
        int count = 0;
        final StringBuffer sb = new StringBuffer();
        // Only the leading entries with a positive level are sent.
        for (int i = 0; i < length && entries[i].level > 0; ++i) {
            ++count;
        }

        sb.append(ScoreSubmitter.paramKeys[0]);
        // Protocol version 11, the same number that is passed to withChecksum.
        sb.append(11);
        sb.append('\f');
        if (this.serial == null) {
            // With no serial yet, the key is followed by a single NUL character.
            sb.append(ScoreSubmitter.paramKeys[1] + '\0');
        } else {
            sb.append(ScoreSubmitter.paramKeys[1]);
            sb.append(this.serial);
        }
        sb.append('\f');
        final String platformId = this.midlet.getPlatformId();
        sb.append(ScoreSubmitter.paramKeys[2]);
        sb.append(platformId);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[3]);
        sb.append(this.midlet.appName);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[4]);
        sb.append(this.midlet.appVersion);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[5]);
        sb.append(count);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[6]);
        sb.append(user);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[7]);
        sb.append(password);
        sb.append('\f');
        sb.append(ScoreSubmitter.paramKeys[8]);
        sb.append(language);
        sb.append('\f');

        // Each entry adds n, d, l and s keys with its index appended, such as n0=, d0=, l0= and
        // s0=. d is always -99, and an empty name is sent as three spaces.
        for (int j = 0; j < count; ++j) {
            sb.append(ScoreSubmitter.paramKeys[9]);
            sb.append(j);
            sb.append("=");
            String name = entries[j].name;
            if (name.length() == 0) {
                name = "   ";
            }

            sb.append(name);
            sb.append('\f');
            sb.append(ScoreSubmitter.paramKeys[11]);
            sb.append(j);
            sb.append("=");
            sb.append("-99");
            sb.append('\f');
            sb.append(ScoreSubmitter.paramKeys[10]);
            sb.append(j);
            sb.append("=");
            sb.append(entries[j].level);
            sb.append('\f');
            sb.append(ScoreSubmitter.paramKeys[12]);
            sb.append(j);
            sb.append("=");
            sb.append(entries[j].score);
            sb.append('\f');
        }

        // The key covers everything written before it and is appended as key=; withChecksum
        // returns only the key.
        final String withChecksum = withChecksum(sb.toString(), 11);
        sb.append(ScoreSubmitter.paramKeys[13]);
        sb.append(withChecksum);
        sb.append('\f');
        return sb.toString();
    }

    // Builds the request key from the character sum of the body, interleaving each digit with its weight.
    private static String withChecksum(final String text, final int version) {
        // Sums the UTF-16 char values. For a sum of 123, the digits 1, 2 and 3 take weights 9, 0
        // and 1, giving 910213 with a check of 16, which becomes 016910213 after the prefixes.
        int sum = 0;
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            sum += chars[i];
        }
        final char[] digits = Integer.toString(sum).toCharArray();
        final StringBuffer sb = new StringBuffer();
        int check = 0;
        for (int j = 0; j < digits.length; ++j) {
            final int digit = digits[j] - '0';
            sb.append(ScoreSubmitter.digitWeights[digit]);
            check += ScoreSubmitter.digitWeights[digit];
            sb.append(digits[j]);
            check += digit;
        }
        sb.insert(0, check);
        // Only one zero is added, so a check of 7 becomes 07, not 007.
        if (check < 100) {
            sb.insert(0, '0');
        }
        // Version 12 adds a parity digit in front; buildRequestBody passes 11, so this step is
        // skipped there.
        if (version == 12) {
            if (check % 2 == 0) {
                sb.insert(0, '1');
            } else {
                sb.insert(0, '0');
            }
        }
        return sb.toString();
    }

}
