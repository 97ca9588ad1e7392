/*
 * Asks the user once for an email address in a dialog, checks its format, and posts it in the
 * background to a remote contact API, saving success in shared preferences so the prompt is
 * skipped from then on. show() builds the prompt, and its Send button either routes a malformed
 * address to showWrongEmailMessage (whose Retry calls show() again) or opens a progress dialog and
 * starts SendEmailTask. The task's result reaches onSuccess or onError, which close the progress
 * dialog on the UI thread. Cancel, an error, a success and the already-answered case all end in
 * onFinish.
 */
package com.welrimex.taichibegin_1;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class EmailAggregator {

    /**
     * Used only to read string resources inside the task; the dialogs and toasts use
     * MainActivity.CurrentInstance instead.
     */
    Context mContext;
    /**
     * Progress dialog shown while a request runs, or null when none is open; the Send handler,
     * onSuccess and onError all share it.
     */
    ProgressDialog mProgressDialog;

    public EmailAggregator(Context context)
    {
        mContext = context;
        mProgressDialog = null;
    }

    public void show()
    {
        SharedPreferences storage = MainActivity.CurrentInstance.getSharedPreferences("prefName",Context.MODE_PRIVATE);

        // Only onSuccess sets this flag, so Cancel or a failed send leaves it false and the prompt
        // appears again on the next call.
        if (storage.getBoolean("done_email_question",false))
        {
            onFinish();
            return;
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.CurrentInstance);
        alertDialog.setTitle("");
        alertDialog.setMessage("Please give your email for app update notifications, and announcements of more Northwind video apps. We will not share your email. This app has free samples and a single purchase for the complete video content.");

        final EditText input = new EditText(MainActivity.CurrentInstance);
        alertDialog.setView(input);

        alertDialog.setPositiveButton("Send",
                (dialog, which) -> {

                   String mail = input.getText().toString();

                   // The address must be non-empty and match the platform email pattern, so "abc"
                   // or "a@" goes to the retry dialog without any network call.
                   if (mail.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                   {
                       showWrongEmailMessage();
                       return;
                   }

                   // Closes any progress dialog left from an earlier send before a new one
                   // replaces the reference.
                   if (mProgressDialog != null) {
                       mProgressDialog.dismiss();
                   }

                   // The dialog is indeterminate and cannot be cancelled, so the user waits until
                   // onSuccess or onError closes it.
                   mProgressDialog = ProgressDialog.show(MainActivity.CurrentInstance, "", "Please Wait", true, false);

                   // The network request runs in doInBackground, off the main thread, and receives
                   // the address as params[0].
                   new SendEmailTask().execute(mail);

                });

        alertDialog.setNegativeButton("Cancel",
                (dialog, which) -> onFinish());

        alertDialog.show();
        input.requestFocus();
    }

    void showWrongEmailMessage()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.CurrentInstance);
        alertDialog.setTitle("");
        alertDialog.setMessage("Wrong E-Mail address provided, please try again.");

        // Retry rebuilds the prompt from scratch, so the field starts empty again.
        alertDialog.setPositiveButton("Retry",
                (dialog, which) -> show());

        alertDialog.setNegativeButton("Cancel",
                (dialog, which) -> onFinish());

        alertDialog.show();
    }

    void onError()
    {
        // Dialog and toast work is posted to the UI thread, so this also works if it is called
        // from a background thread.
        MainActivity.CurrentInstance.runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            // Clearing the reference keeps a later send from dismissing a dialog that is already
            // closed.
            mProgressDialog = null;
            Toast.makeText(MainActivity.CurrentInstance, "An error ocurred while sending the E-Mail address.", Toast.LENGTH_LONG).show();
            onFinish();
        });
    }

    void onSuccess ()
    {
        MainActivity.CurrentInstance.runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }

            mProgressDialog = null;

            SharedPreferences storage = MainActivity.CurrentInstance.getSharedPreferences("prefName",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putBoolean("done_email_question",true);
            // apply() writes in the background; the flag makes every later show() go straight to
            // onFinish.
            editor.apply();

            Toast.makeText(MainActivity.CurrentInstance, "Your E-Mail was successfully registered. Thank you!", Toast.LENGTH_LONG).show();

            onFinish();
        });
    }

    void onFinish ()
    {

    }

    class SendEmailTask extends AsyncTask<String, Void, Boolean>
    {
        protected String getIPAddress() {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            return Objects.requireNonNull(addr.getHostAddress()).toUpperCase();
                        }
                    }
                }
            } catch (Exception ex) { } // ignore exceptions, fall back to an empty address
            return "";
        }

        @Override
        protected Boolean doInBackground(String... params) {

            boolean result = true;


            // Builds the XML contact record with the address, two resource strings, the device
            // IPv4 address and a numeric App field set to 0.
            String api_content_raw = "<contact><Group_Tag name=\"Contact Information\"><field " +
                    "name=\"E-Mail\">" + params[0] + "</field>" +
                    "</Group_Tag>" +
                    "<Group_Tag name=\"Order Information\"><field name=\"Last Item Code\">" + mContext.getString(R.string.ontraport_last_item_code) + "</field>" +
                    "<field name=\"IP Address\">" + getIPAddress() + "</field>" +
                    "<field name=\"Last Item Description\">" + mContext.getString(R.string.ontraport_product_id) + "</field>" +
                    "</Group_Tag>" +
                    "<Group_Tag name=\"Product Category\"><field name=\"App\" type=\"numeric\">0</field>" +
                    "</Group_Tag></contact>";

            HttpsURLConnection connection = null;

            try
            {
                // The whole XML is URL-encoded so it travels intact as the value of the data form
                // field.
                String api_content = URLEncoder.encode(api_content_raw,"UTF-8");

                String urlParameters = "appid=" + mContext.getString(R.string.ontraport_app_id) + "&key=" + mContext.getString(R.string.ontraport_app_key) + "&return_id=1&reqType=add&data=" + api_content;

                URL url = new URL("https://api.ontraport.com/cdata.php");

                connection = (HttpsURLConnection)url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
                connection.setRequestMethod("POST");

                // The body is written and the writer closed before the response is read; reading
                // the input stream is what sends the request.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

                writer.write(urlParameters);
                writer.flush();
                writer.close();

                InputStreamReader isr = new InputStreamReader(connection.getInputStream());

                BufferedReader reader = new BufferedReader(isr);
                StringBuilder buffer = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                // Lower-casing with a fixed locale lets "<Status>Success</Status>" match too, and
                // any response without that tag counts as failure.
                String formatted_response = buffer.toString().toLowerCase(Locale.ENGLISH);

                if (!formatted_response.contains("<status>success</status>"))
                {
                    result = false;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                result = false;
            }
            finally
            {
                // Runs on both success and failure, so the connection is released either way.
                if (connection != null)
                    connection.disconnect();

            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // onPostExecute runs on the UI thread once doInBackground returns, and passes the
            // outcome to onSuccess or onError.
            if (result)
            {
                onSuccess();
            }
            else
            {
                onError();
            }


        }
    }
}
