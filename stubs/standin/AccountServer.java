/*
 * Stand-in for the account login server (K7Application.SN_ACCOUNT_LOGIN_URL). The accounts come
 * from stubs/standin/accounts.properties (login=password). A form POST of login_id and password
 * gets an XML reply: result 0 and a fresh certkey for a known login with its password, result 1
 * and no certkey otherwise. The certkey last issued to each login is kept in CERTKEYS.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velratro.android.security.K7Application;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer implements HttpHandler {
    public static final String ACCOUNTS_FILE = "stubs/standin/accounts.properties";
    public static final Map<String, String> CERTKEYS = new ConcurrentHashMap<String, String>();

    public static void start() throws IOException {
        StandInServer.serve(URI.create(K7Application.SN_ACCOUNT_LOGIN_URL).getPath(), new AccountServer());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = StandInServer.form(StandInServer.body(exchange));
        String login = form.get("login_id");
        String password = form.get("password");
        String answer = "<result>1</result>";
        if (login != null && password != null && password.equals(password(login))) {
            String certkey = UUID.randomUUID().toString();
            CERTKEYS.put(login, certkey);
            answer = "<result>0</result><certkey>" + certkey + "</certkey>";
        }
        StandInServer.reply(exchange, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><login>" + answer + "</login>");
    }

    /** The account's password from ACCOUNTS_FILE, or null for an unknown login. */
    public static String password(String login) throws IOException {
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(ACCOUNTS_FILE)) {
            accounts.load(in);
        }
        return accounts.getProperty(login);
    }
}
