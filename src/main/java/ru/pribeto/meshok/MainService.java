package ru.pribeto.meshok;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pribeto.meshok.models.Recogn;

/**
 * Runs ResultActivity's requests against the recognition server, one at a time off the main
 * thread: command 1 sends the request's two photos, command 5 asks for more coins for a result.
 * It broadcasts status 3 when a request starts, 1 with the server's answer, or 2 with a message
 * when there is no answer.
 */
public class MainService extends IntentService {
    public static final String LOG_TAG = "Recogn:MainService:";
    private static final String BOUNDARY = "----meshok-form-boundary";

    public MainService() {
        super("MainService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle input = intent.getBundleExtra("input");
        int command = input.getInt("command", 0);
        broadcast(3, null, null);
        try {
            ByteArrayOutputStream form = new ByteArrayOutputStream();
            addPart(form, "token", null, PrefUtils.getString("api.token", "").getBytes("UTF-8"));
            String method;
            if (command == 5) {
                method = "more";
                addPart(form, "result_id", null, String.valueOf(input.getLong("result_id")).getBytes("UTF-8"));
            } else {
                method = "recognize";
                String[] photos = input.getStringArray("photos");
                for (int side = ResultActivity.SIDE1; side <= ResultActivity.SIDE2; side++) {
                    if (photos == null || photos[side] == null)
                        throw new FileNotFoundException(getString(R.string.no_photo, side + 1));
                    addPart(form, "photo" + (side + 1), "photo" + (side + 1),
                            readAll(getContentResolver().openInputStream(Uri.parse(photos[side]))));
                }
            }
            form.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

            JsonObject json = new JsonParser().parse(post(method, form.toByteArray())).getAsJsonObject();
            Recogn recogn = new Gson().fromJson(json, Recogn.class);
            recogn.clear_duplicate();
            if (recogn.classify != null)
                recogn.dump();

            Bundle output = new Bundle();
            output.putInt("command", command);
            output.putBoolean("success", recogn.success == 1);
            if (json.has("authenticated"))
                output.putBoolean("authenticated", recogn.authenticated == 1);
            output.putString("error", recogn.error);
            output.putParcelable("recognition", recogn);
            broadcast(1, null, output);
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "request failed", e);
            broadcast(2, getString(R.string.request_failed, e.getMessage()), null);
        }
    }

    private String post(String method, byte[] form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.api_url) + method).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = connection.getOutputStream();
            out.write(form);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void addPart(ByteArrayOutputStream form, String name, String filename, byte[] value) throws IOException {
        String head = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename == null ? "" : "; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream")
                + "\r\n\r\n";
        form.write(head.getBytes("UTF-8"));
        form.write(value);
        form.write("\r\n".getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    private void broadcast(int status, String message, Bundle output) {
        sendBroadcast(new Intent("ru.pribeto.meshok.action.updated")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("status", status)
                .putExtra("message", message)
                .putExtra("output", output));
    }
}
