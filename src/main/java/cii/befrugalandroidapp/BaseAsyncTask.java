/*
 * Shared base for background POST tasks: createUrlConnectionPost pulls a user token from the
 * stored cookie string, fills placeholders in the form body, opens an HTTPS POST with a Cookie
 * header and writes the body, and getResponseString then reads the reply. Both methods turn I/O
 * failures into null, so callers must check the result before use.
 */
package cii.befrugalandroidapp;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/*
* Base class for tasks that post to the server. Holds the methods
* shared by all of them
* */
abstract class BaseAsyncTask extends AsyncTask<Void, Void,Void> {

    /**
     * Version text substituted for {TOOLBARVERSION} in each posted body.
     */
    private String appVersion;
    private SharedPreferences sharedPreferences;

    BaseAsyncTask(SharedPreferences preferences, String version){
        sharedPreferences = preferences;
        appVersion = version;
    }


    //Create a POST connection carrying the user's cookies or token
    HttpsURLConnection createUrlConnectionPost(String url, String postDataParams) {

        HttpsURLConnection httpsURLConnection = null;

        try {
            URL urlObj = new URL(url);

            String token = "";
            // The value "Missing" means no cookies were saved; in that case the token comes from
            // tempUserToken, which defaults to an empty string.
            String cookies = sharedPreferences.getString("AuthCookies", "Missing");
            String[] arrOfStr = cookies.split(";");
            for (int j=0;j<arrOfStr.length;j++){
                String cookie = arrOfStr[j];

                // Takes the text between the first and second '=' of each part naming bfuser, and
                // a later match overwrites an earlier one; for "a=1; bfuser=XYZ" the token is
                // "XYZ".
                if(cookie.contains("bfuser")){
                    String[] cookieParts = cookie.split("=");
                    if(cookieParts.length>1)
                        token = cookieParts[1];
                }
            }
            if(cookies.equals("Missing")){
                token = sharedPreferences.getString("tempUserToken", "");

            }

            if(postDataParams != null) {
                // Both substituted values are URL-encoded as UTF-8, so they cannot split the
                // key=value form body.
                postDataParams=postDataParams.replace("{USERTOKEN}",URLEncoder.encode(token, StandardCharsets.UTF_8.name()));
                postDataParams = postDataParams.replace("{TOOLBARVERSION}", URLEncoder.encode(appVersion,StandardCharsets.UTF_8.name()));

            }


            httpsURLConnection = (HttpsURLConnection) urlObj.openConnection();
            httpsURLConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setRequestMethod( "POST");


            // Saved cookies are sent as stored; otherwise a single bfuser cookie is built from the
            // temporary token.
            if(!cookies.equals("Missing")){
                httpsURLConnection.setRequestProperty("Cookie", cookies);
            }
            else{
                httpsURLConnection.setRequestProperty("Cookie","bfuser=" + token );
            }

            DataOutputStream wr = new DataOutputStream(httpsURLConnection.getOutputStream());
            // writeBytes sends only the low byte of each char, one byte per character.
            wr.writeBytes(postDataParams);
            wr.flush();
            wr.close();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return httpsURLConnection;
    }

    //Reads the whole response body into a string; null on failure
    protected String getResponseString(HttpsURLConnection urlConnection) throws IOException {
        try {
            InputStream is = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[1024];
            // Copies the stream in 1024-byte chunks until read returns -1; the bytes are then
            // decoded with the platform default charset, and any failure, including an error
            // status that makes getInputStream throw, yields null.
            while ((nRead = is.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            byte[] byteArray = buffer.toByteArray();
            String responseString = new String(byteArray);
            is.close();
            return responseString;
        }
        catch (Exception exception){
            return null;
        }
    }
}
