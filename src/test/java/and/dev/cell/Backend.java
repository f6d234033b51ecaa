package and.dev.cell;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The backend stand-in (stubs/backend/server.py) for the tests: started once per test JVM on a free port,
 * with its own data folder, and the app pointed at it through the and.dev.cell.backend setting.
 */
final class Backend {
    static File data;
    private static Process process;

    static synchronized String start() throws Exception {
        String url = System.getProperty("and.dev.cell.backend", "");
        if (!url.isEmpty())
            return url;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        data = Files.createTempDirectory("backend").toFile();
        process = new ProcessBuilder("python3", "stubs/backend/server.py", "--port", String.valueOf(port),
                "--data", data.getPath()).redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        url = "http://127.0.0.1:" + port;
        System.setProperty("and.dev.cell.backend", url);
        System.setProperty("and.dev.cell.backend.data", data.getPath());
        return url;
    }

    /** The stand-in's data folder (phones.json, policies/, uploads/ ...). */
    static File data() {
        return new File(System.getProperty("and.dev.cell.backend.data"));
    }
}
