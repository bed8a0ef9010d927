/*
 * Each socket owns at most one channel. bind registers its token descriptor in BOUND for
 * ShadowLocalServerSocket. An accepted or connected socket wraps a SocketChannel that backs both
 * streams, and close drops the registration and closes whichever channel exists.
 */
package unnamed.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the local socket layer: a Robolectric shadow of android.net.LocalSocket, which has
 * no native socket on this host ("socket not created"). It gives the socket a real AF_UNIX stream
 * socket on a FILESYSTEM path through JDK 17's unix-domain channels: bind() replaces a stale socket
 * file and listens (ShadowLocalServerSocket accepts on it through getFileDescriptor(), a token of
 * this socket), connect() connects. A path longer than AF_UNIX allows (Robolectric's data
 * directories are deep) becomes a symbolic link to a socket in a short temporary directory.
 * Descriptors handed to setFileDescriptorsForSend are kept, not passed: the next write records
 * them (getSentFileDescriptors()); none are ever received.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static final Map<FileDescriptor, ShadowLocalSocket> BOUND =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final List<FileDescriptor> SENT = Collections.synchronizedList(new ArrayList<>());

    private static final int MAX_PATH = 107;

    private final FileDescriptor fileDescriptor = new FileDescriptor();
    LocalSocketAddress localAddress;
    ServerSocketChannel server;
    private SocketChannel channel;
    private InputStream inputStream;
    private OutputStream outputStream;
    private volatile FileDescriptor[] fileDescriptorsForSend;
    private boolean closed;

    /** Every descriptor that writes on any local socket would have passed. */
    public static List<FileDescriptor> getSentFileDescriptors() {
        return SENT;
    }

    /** Robolectric resets no shadow given in robolectric.properties: tests call this first. */
    public static void reset() {
        SENT.clear();
    }

    static ShadowLocalSocket boundTo(FileDescriptor fd) {
        return BOUND.get(fd);
    }

    void accepted(SocketChannel channel) {
        this.channel = channel;
    }

    private static UnixDomainSocketAddress filesystemAddress(LocalSocketAddress address) throws IOException {
        // ABSTRACT and RESERVED addresses throw here, while on Android they work, and ABSTRACT is
        // the namespace LocalSocketAddress(String) uses by default.
        if (address.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM local sockets exist on this host");
        }
        return UnixDomainSocketAddress.of(address.getName());
    }

    @Implementation
    protected synchronized void bind(LocalSocketAddress bindpoint) throws IOException {
        if (server != null || channel != null) {
            throw new IOException("already bound");
        }
        Path path = filesystemAddress(bindpoint).getPath();
        Files.deleteIfExists(path);
        Path socketPath = path;
        if (path.toString().getBytes().length > MAX_PATH) {
            File shortDir = Files.createTempDirectory("lsock").toFile();
            shortDir.deleteOnExit();
            socketPath = new File(shortDir, "s").toPath();
            socketPath.toFile().deleteOnExit();
            Files.createSymbolicLink(path, socketPath);
        }
        ServerSocketChannel bound = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        bound.bind(UnixDomainSocketAddress.of(socketPath));
        server = bound;
        localAddress = bindpoint;
        BOUND.put(fileDescriptor, this);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        UnixDomainSocketAddress address = filesystemAddress(endpoint);
        if (endpoint.getName().getBytes().length > MAX_PATH) {
            address = UnixDomainSocketAddress.of(address.getPath().toRealPath());
        }
        synchronized (this) {
            if (channel != null) {
                throw new IOException("already connected");
            }
            channel = SocketChannel.open(address);
        }
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        connect(endpoint);
    }

    @Implementation
    protected synchronized boolean isBound() {
        return server != null || channel != null;
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return channel != null;
    }

    @Implementation
    protected synchronized boolean isClosed() {
        return closed;
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return localAddress;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Implementation
    protected synchronized InputStream getInputStream() throws IOException {
        SocketChannel connected = connectedChannel();
        if (inputStream == null) {
            inputStream = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return len == 0 ? 0 : connected.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }
        return inputStream;
    }

    @Implementation
    protected synchronized OutputStream getOutputStream() throws IOException {
        SocketChannel connected = connectedChannel();
        if (outputStream == null) {
            outputStream = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    FileDescriptor[] passed = fileDescriptorsForSend;
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) {
                        connected.write(buffer);
                    }
                    if (passed != null) {
                        Collections.addAll(SENT, passed);
                    }
                }
            };
        }
        return outputStream;
    }

    private SocketChannel connectedChannel() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        fileDescriptorsForSend = fds;
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        // Always null in this stub; Android returns the descriptors received with the last read,
        // so code that reads passed descriptors gets none here.
        return null;
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connectedChannel().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connectedChannel().shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        ServerSocketChannel boundServer;
        SocketChannel connected;
        synchronized (this) {
            closed = true;
            boundServer = server;
            connected = channel;
        }
        BOUND.remove(fileDescriptor);
        if (connected != null) {
            connected.close();
        }
        if (boundServer != null) {
            boundServer.close();
        }
    }
}
