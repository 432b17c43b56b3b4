/*
 * Sends HTTP and HTTPS GET and POST requests with desktop browser headers and returns the response
 * body as one string, with lines joined without separators. Failures come back as strings too.
 * POSTs return the exception text. GETs return the exception text when the connection cannot be
 * opened, and the literal "Done" when the request itself fails, so callers tell a body from an
 * error by its content. Each POST overwrites its connection field, so only the latest POST can be
 * disconnected from outside. downIMG fetches an image and decodes it.
 */
package dorlanor.livetrainstatus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP helpers. The POST methods keep their connection in a field so that closeConnect or
 * closeConnectHTTPS can disconnect it. The GET methods use a local connection.
 */
public class cls_Main {

    CookieManager     cookieManager;
    private HttpsURLConnection urlConnectionS = null;
    private HttpURLConnection urlConnection = null;
    /**
     * Sends str as a form-encoded POST body. It returns the response with line breaks removed, or
     * the exception text on failure, so an error and a body are both plain strings.
     */
    public String funSendPOST(String url, String str, String refer){

        String result="";
        // Cleared first, so that a call failing before it connects leaves no earlier connection here.
        urlConnection = null;
        try {

            URL url_val = new URL(url);
            urlConnection = (HttpURLConnection) url_val.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.2) Gecko/2008070208 Firefox/13.0.1");
            urlConnection.setRequestProperty("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            urlConnection.setRequestProperty("Accept-Language", "en-us,en;q=0.5");
            urlConnection.setRequestProperty("Upgrade-Insecure-Requests", "1");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Referer", refer);

            // The length is counted in bytes, not characters, so it matches what write sends; for
            // example, "a=é" is 3 characters but 4 bytes in UTF-8.
            urlConnection.setFixedLengthStreamingMode(str.getBytes().length);
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            out.write(str.getBytes());
            out.flush();
            out.close();
            // getInputStream throws for HTTP error statuses such as 404, so such a response lands
            // in the catch and returns the exception text.
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                } else {
                    // readLine strips the line terminator, so a body "a\nb" is returned as "ab".
                    sb.append(line);
                }
            }

            br.close();
            result = sb.toString();

        } catch (Exception e){
            result = e.toString();
        }
        finally {
            // The null check covers a failure before openConnection returned, such as a malformed
            // URL.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends a GET with an optional Referer and returns the body joined into one line. A URL that
     * cannot be parsed or opened returns the exception text. A failure while sending or reading
     * returns the literal "Done", and in that case the connection is still disconnected.
     */
    public String funSendGET(String url, String Refer) throws Throwable {
        String data;
        HttpURLConnection urlConnection;
        try {
            URL url_val = new URL(url);
            urlConnection = (HttpURLConnection) url_val.openConnection();
        }
        catch (Exception e) {
            return e.toString();
        }
        try {
            // An empty Refer sends no Referer header at all.
            if(!Refer.equals(""))
                urlConnection.setRequestProperty("Referer", Refer);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.116 Safari/537.36");
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                } else {
                    sb.append(line);
                }
            }

            in.close();
            data = sb.toString();
            return data;
        }
        catch (Throwable th) {
            // HTTP error statuses also end here, since getInputStream throws for them.
            return "Done";
        }
        finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Disconnects the connection from the last funSendPOST call. Any exception is
     * ignored, including when no call has been made yet.
     */
    public void closeConnect(){
        try{
            urlConnection.disconnect();
        }
        catch (Exception e){

        }
    }

    /**
     * HTTPS form of funSendPOST, with the same body, headers and return rules.
     */
    public String funSendPOSTHTTPS(String url, String str, String refer){

        String result="";
        urlConnectionS = null;
        try {

            URL url_val = new URL(url);
            urlConnectionS = (HttpsURLConnection) url_val.openConnection();
            urlConnectionS.setDoOutput(true);
            urlConnectionS.setDoInput(true);
            urlConnectionS.setRequestMethod("POST");
            urlConnectionS.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.2) Gecko/2008070208 Firefox/13.0.1");
            urlConnectionS.setRequestProperty("Accept", " text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            urlConnectionS.setRequestProperty("Accept-Language", "en-us,en;q=0.5");
            urlConnectionS.setRequestProperty("Upgrade-Insecure-Requests", "1");
            urlConnectionS.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnectionS.setRequestProperty("Referer", refer);

            urlConnectionS.setFixedLengthStreamingMode(str.getBytes().length);
            OutputStream out = new BufferedOutputStream(urlConnectionS.getOutputStream());
            out.write(str.getBytes());
            out.flush();
            out.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnectionS.getInputStream()));

            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                } else {
                    sb.append(line);
                }
            }

            br.close();
            result = sb.toString();

        } catch (Exception e){
            result = e.toString();
        }
        finally {
            if (urlConnectionS != null) {
                urlConnectionS.disconnect();
            }
        }
        return result;
    }

    /**
     * HTTPS form of funSendGET, with the same return rules. An http URL yields a plain
     * HttpURLConnection, so the cast throws and the exception text is returned.
     */
    public String funSendGETHTTPS(String url, String Refer) throws Throwable {
        String data;
        HttpsURLConnection urlConnection;
        try {
            URL url_val = new URL(url);
            urlConnection = (HttpsURLConnection) url_val.openConnection();
        }
        catch (Exception e) {
            return e.toString();
        }
        try {
            if(!Refer.equals(""))
                urlConnection.setRequestProperty("Referer", Refer);
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.116 Safari/537.36");
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = in.readLine();
                if (line == null) {
                    break;
                } else {
                    sb.append(line);
                }
            }

            in.close();
            data = sb.toString();
            return data;
        }
        catch (Throwable th) {
            return "Done";
        }
        finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Same as closeConnect, for the last funSendPOSTHTTPS connection.
     */
    public void closeConnectHTTPS() {
        try{
            urlConnectionS.disconnect();
        }
        catch (Exception e){

        }
    }


    public Bitmap funSendGETPNR(String link , String str){
        Bitmap bitmap = null;
        return bitmap;
    }

    /**
     * Reads the URL's stream and decodes it into a Bitmap. It returns null when the data cannot be
     * decoded or when any exception occurs, so callers must check for null.
     */
    public Bitmap downIMG(String url){
        Bitmap bitmap = null;
        try {
            URL url_t = new URL(url);
            InputStream in = url_t.openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {

        }
        return bitmap;
    }
}
