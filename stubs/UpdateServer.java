// Stand-in for the update server, which is not part of this code: serves client.xml, the version
// lists and the files of a folder over HTTP on 127.0.0.1, and the Manager's list of environments
// when it is used as HTTP proxy.
// Run: java -cp target/weblauncher.jar stubs/UpdateServer.java PORT DIR [EXCLUDE-REGEX...]
package stubs;

import com.cyvevan.tools.weblauncher.data.Repository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        String[] excludes = new String[args.length - 2];
        System.arraycopy(args, 2, excludes, 0, excludes.length);
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), excludes);
        System.out.println("Serving " + args[1] + " on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free one, which the returned server's address tells. */
    public static HttpServer start(int port, File dir, String... excludes) throws IOException {
        Repository repository = new Repository();
        repository.setPath(dir.getPath());
        for (String exclude : excludes) {
            repository.addExclude(exclude);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, repository));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Repository repository) throws IOException {
        // A request through a proxy names the whole URL: only its path counts here
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.endsWith(repository.getAccessor())) {
            File folder = new File(repository.getPath(), path.substring(0, path.length() - repository.getAccessor().length()));
            if (folder.isDirectory()) {
                StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                appendFolder(list, folder, null, repository, clientOS(exchange.getRequestURI().getRawQuery()));
                body = list.toString().getBytes(StandardCharsets.UTF_8);
            }
        } else {
            File file = new File(repository.getPath(), path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String clientOS(String query) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("os=")) {
                    return URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
                }
            }
        }
        return "";
    }

    private static void appendFolder(StringBuilder list, File folder, String name, Repository repository, String os) {
        list.append(name == null ? "<folder>\n" : "<folder name=\"" + escape(name) + "\">\n");
        File[] children = folder.listFiles();
        for (File child : children) {
            if (repository.isExcluded(child.getName(), os)) {
                continue;
            }
            if (child.isDirectory()) {
                appendFolder(list, child, child.getName(), repository, os);
            } else {
                list.append("<file name=\"").append(escape(child.getName()))
                        .append("\" lastModified=\"").append(child.lastModified())
                        .append("\" size=\"").append(child.length()).append("\"/>\n");
            }
        }
        list.append("</folder>\n");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
