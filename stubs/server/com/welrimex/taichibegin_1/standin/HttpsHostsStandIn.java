/*
 * Stand-in for the two HTTPS servers the app talks to, which can't be had here:
 * - the video host (media.example.com): serves the placeholder videos of a folder, by file name;
 * - the Ontraport API (api.ontraport.com): POST /cdata.php with reqType=add records the contact.
 * Built on okhttp's MockWebServer. start() points the JVM at it (https proxy setting and a
 * trusted certificate for both hosts), so the app's own URLs stay as they are.
 */
package com.welrimex.taichibegin_1.standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class HttpsHostsStandIn {

    public static final String VideoHost = "media.example.com";
    public static final String OntraportHost = "api.ontraport.com";

    private static final Pattern ContactField =
            Pattern.compile("<field name=\"([^\"]*)\"[^>]*>([^<]*)</field>");

    private final MockWebServer mServer = new MockWebServer();
    private final File mVideosDir;
    private final String mAppId;
    private final String mKey;
    private final List<Map<String, String>> mContacts =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public HttpsHostsStandIn(File videosDir, String appId, String key) {
        mVideosDir = videosDir;
        mAppId = appId;
        mKey = key;
    }

    public void start() throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(VideoHost)
                .addSubjectAlternativeName(OntraportHost)
                .build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        mServer.useHttps(serverCertificates.sslSocketFactory(), true);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        mServer.start();

        System.setProperty("https.proxyHost", mServer.getHostName());
        System.setProperty("https.proxyPort", Integer.toString(mServer.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate())
                .build()
                .sslSocketFactory());
    }

    public void shutdown() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        mServer.shutdown();
    }

    /** The contacts that the Ontraport API accepted, each as its field names and values. */
    public List<Map<String, String>> getContacts() {
        return new ArrayList<>(mContacts);
    }

    private MockResponse answer(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String host = request.getHeader("Host");
        String path = request.getRequestUrl().encodedPath();
        if (OntraportHost.equals(host) && "POST".equals(request.getMethod())
                && "/cdata.php".equals(path)) {
            return addContact(request.getBody().readUtf8());
        }
        if (VideoHost.equals(host) && "GET".equals(request.getMethod())) {
            File video = new File(mVideosDir, new File(path).getName());
            if (video.isFile()) {
                try {
                    return new MockResponse().setBody(
                            new Buffer().write(Files.readAllBytes(video.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse addContact(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        if (!mAppId.equals(form.get("appid")) || !mKey.equals(form.get("key"))) {
            return result("<status>Failure</status><error>Invalid AppID / Key</error>");
        }
        // Only reqType=add is served in this stub. The real Ontraport contacts API also takes
        // other request types, such as fetch or update, which get an Invalid request failure here.
        if (!"add".equals(form.get("reqType")) || form.get("data") == null) {
            return result("<status>Failure</status><error>Invalid request</error>");
        }
        Map<String, String> contact = new LinkedHashMap<>();
        Matcher field = ContactField.matcher(form.get("data"));
        while (field.find()) {
            contact.put(field.group(1), field.group(2));
        }
        String email = contact.get("E-Mail");
        if (email == null || email.isEmpty()) {
            return result("<status>Failure</status><error>E-Mail missing</error>");
        }
        mContacts.add(contact);
        // The id returned is the number of contacts this stub has stored so far, starting at 1,
        // not an id kept by Ontraport.
        return result("<contact id=\"" + mContacts.size() + "\"/><status>Success</status>");
    }

    private static MockResponse result(String content) {
        return new MockResponse()
                .setHeader("Content-Type", "text/xml")
                .setBody("<result>" + content + "</result>");
    }
}
