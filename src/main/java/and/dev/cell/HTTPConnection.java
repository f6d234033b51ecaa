package and.dev.cell;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLHandshakeException;

public class HTTPConnection extends Thread
{
    private int timeout = 60 * 1000;
    String url;
    String postString;
    HTTPConnectionCallback callback;
    HttpURLConnection conn;
    private boolean useHttp = false;
    private boolean useCompression = false;

    public HTTPConnection(String url, @Nullable String postString, HTTPConnectionCallback cb)
    {
        this.url = url;
        this.postString = postString;
        this.callback = cb;
    }

    public HTTPConnection setTimeout(int timeout)
    {
        this.timeout = timeout;
        return this;
    }

    public HTTPConnection setUseHttp(boolean setting)
    {
        this.useHttp = setting;
        return this;
    }

    public HTTPConnection setUseCompression(boolean setting)
    {
        this.useCompression = setting;
        return this;
    }

    @Override
    public void run()
    {
        try
        {
            URL urlObj = new URL(url.contains("://") ? url : "https://" + url);
            GeneralInfo.log("connecting to..." + urlObj);

            conn = (HttpURLConnection)urlObj.openConnection();

            if (postString != null)
            {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setReadTimeout(timeout);
                conn.setConnectTimeout(timeout);

                if(Policy.allowCompressionZ == 1)
                    conn.setRequestProperty("Accept", "application/octet-stream");


                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                out.write(postString);
                send(out);
            }
            else
            {
                conn.connect();
            }
        }
        catch(SSLHandshakeException e)
        {
            try
            {
                if(useHttp)
                {
                    GeneralInfo.log("not using https because of error " + e);

                    URL urlObj = new URL("http://" + url.replaceFirst("^https?://", ""));
                    GeneralInfo.log("connecting to..." + urlObj);

                    conn = (HttpURLConnection) urlObj.openConnection();

                    if (postString != null)
                    {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setReadTimeout(timeout);
                        conn.setConnectTimeout(timeout);

                        if(Policy.allowCompressionZ == 1)
                            conn.setRequestProperty("Accept", "application/octet-stream");


                        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                        out.write(postString);
                        send(out);
                    }
                    else
                    {
                        conn.connect();
                    }
                }
                else
                {
                    callback.onError(e);
                }
            }
            catch(Exception ee)
            {
                callback.onError(ee);
            }
        }
        catch(Exception e)
        {
            callback.onError(e);
        }
    }

    void send(OutputStreamWriter writer)
    {
        try
        {
            writer.flush();

            InputStream is = null;

            if(useCompression)
                is = new InflaterInputStream(conn.getInputStream());
            else
                is = conn.getInputStream();

            writer.close();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;

            while ((n = is.read(buffer)) != -1)
                bytes.write(buffer, 0, n);

            String response = bytes.toString();
            callback.onResponse(response);

            is.close();

        } catch (Exception e) {
            callback.onError(e);
        }
    }
}
