/*
 * Stand-in for the RIDL web service (app-server.example, auth-gateway.example, upload.example),
 * a small working replacement served over HTTPS on 127.0.0.1:443 with the key pair the build makes.
 * Its caller adds users, rules and images; it signs users in with tokens it issues, answers the
 * RIDL/run actions the app calls, stores uploads in a folder and records alerts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServiceStub implements AutoCloseable
{
    /** A stored upload: its form fields, and the name and place of its file. */
    public static class Upload
    {
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public String fileName;
        public File file;
    }

    private final HttpsServer mServer;
    private final File mUploadFolder;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    private final Map<String, List<String>> mRules = new HashMap<String, List<String>>();
    private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    private final Map<String, String> mRefreshTokens = new HashMap<String, String>();
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());
    public final List<Map<String, String>> alerts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** The ACTION of each RIDL/run request, in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    public WebServiceStub(File uploadFolder) throws Exception
    {
        mUploadFolder = uploadFolder;
        mUploadFolder.mkdirs();
        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore")))
        {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/RIDL/run", this::handleRun);
        mServer.createContext("/api/ridl/token", this::handleToken);
        mServer.createContext("/RIDL.php", this::handleUploadPage);
        mServer.start();
    }

    public synchronized void addUser(String user, String password)
    {
        mPasswords.put(user, password);
    }

    /** A rule the server hands the user, in the form registerMyRulesFromServer answers. */
    public synchronized void addRule(String user, String name, int ruleID, int compID, String ruleJson)
    {
        mRules.computeIfAbsent(user, u -> new ArrayList<String>())
                .add(name + ";~;" + ruleID + ";~;" + compID + ";~;" + ruleJson);
    }

    public synchronized void addImage(String imageType, byte[] data)
    {
        mImages.put(imageType, data);
    }

    /** Signs the user in as the password grant does, giving {access token, refresh token}. */
    public synchronized String[] issueTokens(String user)
    {
        String access = newToken();
        String refresh = newToken();
        mAccessTokens.put(access, user);
        mRefreshTokens.put(refresh, user);
        return new String[] { access, refresh };
    }

    private String newToken()
    {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
        {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static Map<String, String> parseQuery(String query)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null)
        {
            return params;
        }
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String unhex(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException
    {
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private void handleRun(HttpExchange ex) throws IOException
    {
        Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
        byte[] requestBody = ex.getRequestBody().readAllBytes();
        String action = params.get("ACTION");
        actions.add(action);
        if ("uploadLogfile".equals(action))
        {
            storeMultipart(ex, requestBody, "log-file");
            reply(ex, 200, "0");
            return;
        }
        if ("createRiddleAlert".equals(action))
        {
            alerts.add(params);
            reply(ex, 200, "0");
            return;
        }

        // The caller is known by a bearer token this server issued, or by the hex of a password
        String user = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        synchronized (this)
        {
            if (auth != null && auth.startsWith("Bearer "))
            {
                user = mAccessTokens.get(auth.substring("Bearer ".length()));
                if (user == null)
                {
                    reply(ex, 401, "");
                    return;
                }
            }
            else if (params.get("PASSWORD") != null && params.get("USERID") != null)
            {
                String password = mPasswords.get(params.get("USERID"));
                if (password != null && password.equals(unhex(params.get("PASSWORD"))))
                {
                    user = params.get("USERID");
                }
            }
        }
        if (user == null)
        {
            reply(ex, 200, "1");
            return;
        }

        byte[] image = mImages.get(params.get("IMAGETYPE"));
        switch (String.valueOf(action))
        {
            case "registerDevice":
                reply(ex, 200, "0");
                break;
            case "registerMyRulesFromServer":
                synchronized (this)
                {
                    reply(ex, 200, String.join(";~;", mRules.getOrDefault(user, new ArrayList<String>())));
                }
                break;
            case "queryImage":
                reply(ex, 200, image != null ? "true" : "false");
                break;
            case "sizeOfImage":
                if (image == null)
                {
                    reply(ex, 404, "");
                }
                else
                {
                    reply(ex, 200, String.valueOf(image.length));
                }
                break;
            case "downloadImage":
                if (image == null)
                {
                    reply(ex, 404, "");
                }
                else
                {
                    reply(ex, 200, image);
                }
                break;
            default:
                reply(ex, 400, "");
        }
    }

    private void handleToken(HttpExchange ex) throws IOException
    {
        Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = null;
        synchronized (this)
        {
            if ("password".equals(form.get("grant_type")))
            {
                String password = mPasswords.get(form.get("username"));
                if (password != null && password.equals(form.get("password")))
                {
                    user = form.get("username");
                }
            }
            else if ("refresh_token".equals(form.get("grant_type")))
            {
                user = mRefreshTokens.get(form.get("refresh_token"));
            }
        }
        if (user == null)
        {
            reply(ex, 401, "");
            return;
        }
        String[] tokens = issueTokens(user);
        reply(ex, 200, "{\"access_token\":\"" + tokens[0] + "\",\"refresh_token\":\"" + tokens[1]
                + "\",\"token_type\":\"bearer\"}");
    }

    private void handleUploadPage(HttpExchange ex) throws IOException
    {
        storeMultipart(ex, ex.getRequestBody().readAllBytes(), "uploadedfile");
        reply(ex, 200, "stored");
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Stores the file part and keeps the other parts as fields. */
    private void storeMultipart(HttpExchange ex, byte[] body, String filePart) throws IOException
    {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Upload upload = new Upload();
        for (String part : text.split(Pattern.quote(boundary)))
        {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
            {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n"))
            {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = NAME.matcher(headers);
            if (!name.find())
            {
                continue;
            }
            if (filePart.equals(name.group(1)))
            {
                Matcher fileName = FILENAME.matcher(headers);
                upload.fileName = fileName.find() ? new File(fileName.group(1)).getName() : filePart;
                upload.file = new File(mUploadFolder, upload.fileName);
                Files.write(upload.file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            else
            {
                upload.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        uploads.add(upload);
    }

    @Override
    public void close()
    {
        mServer.stop(0);
    }
}
