package com.qualabex.java.proxy;

import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * For the tests of both parts: runs the plug-in through the stand-in host as the engine does, and
 * keeps what the run printed.
 */
public class Host {

    public static final String PEOPLE = "name:STRING:20,age:INTEGER,score:REAL\nAnn,30,1.5\nBob,41,2.25";

    public final JavaProxyVM mVM;

    final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

    public int mExit;

    public Host(String pluginPath) throws Exception {
        mVM = new JavaProxyVM(pluginPath);
    }

    /**
     * Runs an example step (or a class named in full) on the input (null: no parent), handed on in
     * RowSets of inputRows rows, with outputRows rows per output RowSet.
     */
    public static Host run(String step, String input, int inputRows, int outputRows, String... parameters) throws Exception {
        Host host = new Host("target/classes");
        host.mVM.setInput(null == input ? null : Arrays.asList(input.split("\n")), inputRows);
        String className = step.contains(".") ? step : "com.qualabex.architect.example." + step;
        host.mExit = host.mVM.run(className, Arrays.asList(parameters), outputRows, new PrintStream(host.mOut, true, "UTF-8"));
        return host;
    }

    public static Host run(String step, String input, String... parameters) throws Exception {
        return run(step, input, 2, 2, parameters);
    }

    /**
     * Calls Next as a host that hands on no input rows, so that the step draws them all through
     * ParentNext, until the state is not SUCCESS; returns the first value of each output row.
     */
    public List<Object> nextWithoutInput() {
        List<Object> values = new ArrayList<>();
        Response response;
        do {
            response = mVM.call("Next", 1, false, null);
            RowSet rows = (RowSet) response.getParameter(2);
            for (int row = 0; null != rows && row < rows.getRowCount(); row++) {
                values.add(rows.getObject(row, 0));
            }
        } while (0 == (Integer) response.getParameter(0));
        return values;
    }

    public List<String> lines() {
        String out = new String(mOut.toByteArray(), StandardCharsets.UTF_8);
        return out.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(out.split("\n"));
    }

    /** What is written to standard error (where the log goes) while the action runs. */
    public static String log(Action action) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }

    public interface Action {
        void run() throws Exception;
    }

    /** Copies the classes of the part that holds the class into a new folder, or a jar, under dir. */
    public static Path copyPart(Class<?> inPart, Path dir, boolean asJar) throws Exception {
        Path from = Paths.get(inPart.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path to = dir.resolve(from.getFileName() + (asJar ? "-copy.jar" : "-copy"));
        try (FileSystem in = Files.isDirectory(from) ? null : FileSystems.newFileSystem(from, (ClassLoader) null);
                FileSystem out = asJar ? FileSystems.newFileSystem(URI.create("jar:" + to.toUri()), Collections.singletonMap("create", "true")) : null;
                Stream<Path> files = Files.walk(null == in ? from : in.getPath("/"))) {
            Path root = null == in ? from : in.getPath("/");
            Path target = null == out ? to : out.getPath("/");
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = target.resolve(root.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        return to;
    }

    /** Compiles com.example.OwnStep, a subclass of the example step named, into dir, and returns dir. */
    public static Path compileStep(String exampleStep, Path dir) throws Exception {
        Path source = Files.write(dir.resolve("OwnStep.java"), ("package com.example; public class OwnStep extends "
                + "com.qualabex.architect.example." + exampleStep + " {}").getBytes(StandardCharsets.UTF_8));
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(), "-cp", System.getProperty("java.class.path"), source.toString());
        return dir;
    }

    /** A server on 127.0.0.1 that answers each request with its method, URI, Authorization header and body. */
    public static HttpServer echoServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // The body goes in two parts, a moment apart, so that it comes to the reader in more than one read.
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        server.start();
        return server;
    }
}
