/*
 * Stand-in for the definitions update server: at the path of K7Application.UPDATE_SERVER_URL it
 * serves a zip built on each request from the definition files in a folder (md5.txt, urls.txt,
 * version.txt), by default stubs/standin/avdefs; a test may serve another folder.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.velratro.android.security.K7Application;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServer implements HttpHandler {
    public static final String PATH = URI.create(K7Application.UPDATE_SERVER_URL).getPath();

    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void start() throws IOException {
        start(new File("stubs/standin/avdefs"));
    }

    public static void start(File folder) throws IOException {
        StandInServer.serve(PATH, new UpdateServer(folder));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            StandInServer.reply(exchange, 404, "text/plain", "no definitions");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    Files.copy(file.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
        StandInServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
    }
}
