/*
 * Stand-in for HttpProxyCacheServer of the video cache library com.danikula:videocache, which no
 * registry serves: a small local caching proxy with the members the app calls. getProxyUrl gives a
 * loopback URL; its first request fetches the original bytes once into the app's cache folder, and
 * every request is answered from that file.
 */
package com.danikula.videocache;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class HttpProxyCacheServer {

    private final File cacheDir;
    private ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    public synchronized String getProxyUrl(String url) {
        try {
            if (serverSocket == null) {
                serverSocket = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
                Thread acceptor = new Thread(this::accept, "video-cache");
                acceptor.setDaemon(true);
                acceptor.start();
            }
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "video-cache-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            // "GET /<encoded original URL> HTTP/1.1"
            String requestLine = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
            String url = URLDecoder.decode(requestLine.split(" ")[1].substring(1), "UTF-8");
            File file = cached(url);
            OutputStream out = client.getOutputStream();
            // This stub ignores any Range header and always sends the whole file with 200, unlike
            // the real library, which answers ranged requests with 206 Partial Content.
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + file.length() + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            try (InputStream in = new FileInputStream(file)) {
                copy(in, out);
            }
        } catch (Exception e) {
            // the player sees the closed connection as an error
        }
    }

    private synchronized File cached(String url) throws IOException {
        File file = new File(cacheDir, Integer.toHexString(url.hashCode()) + "-" + url.length());
        if (!file.exists()) {
            cacheDir.mkdirs();
            File part = new File(cacheDir, file.getName() + ".part");
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            if (!part.renameTo(file)) throw new IOException("cannot keep " + url);
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

}
