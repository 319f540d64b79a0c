/*
 * Posts one score line to the URL named by the SCORE-URL application property and passes exactly
 * one text to MainCanvas.setStatusText. On HTTP 200 that text is the reply body, decoded as UTF-8
 * and trimmed; on any failure it is "ERR/" followed by the failure's message. The request method
 * and header are set before the body is written, the status is checked before the reply is read,
 * and the streams and connection are closed afterwards whatever happened.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Sends one score line to the score server named by the application property SCORE-URL
 * (an HTTP POST whose body is the line) and hands the server's reply, or an error text,
 * to MainCanvas.setStatusText.
 */
public final class ScoreSender implements Runnable {

    private String line;

    public ScoreSender(String line) {
        this.line = line;
    }

    public void run() {
        String reply;
        HttpConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            connection = (HttpConnection) Connector.open(Yamakasi.instance.getAppProperty("SCORE-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            out = connection.openOutputStream();
            out.write(line.getBytes("UTF-8"));
            out.close();
            // A non-200 status is turned into an exception so it ends on the same path as a
            // network failure: a 404 becomes the status text "ERR/HTTP 404".
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) {
                bytes.write(c);
            }
            reply = new String(bytes.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            // An exception without a message gives "ERR/null" through string concatenation.
            reply = "ERR/" + e.getMessage();
        }
        // Failures while closing are swallowed, so the status text below is delivered in every
        // case.
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        MainCanvas._mainCanvas.setStatusText(reply);
    }
}
