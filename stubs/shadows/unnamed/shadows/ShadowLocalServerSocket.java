/*
 * Only descriptors registered by ShadowLocalSocket.bind are accepted, and any other throws
 * IOException, whereas Android's LocalServerSocket(FileDescriptor) starts listening on whatever
 * socket descriptor it is given.
 */
package unnamed.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Stand-in for the local socket layer: a Robolectric shadow of android.net.LocalServerSocket,
 * which has no native socket on this host. Made from the descriptor of a LocalSocket bound to a
 * FILESYSTEM path (see ShadowLocalSocket), it accepts real AF_UNIX stream connections on that path;
 * closing it closes the listening socket, as closing the shared descriptor does on a device.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private FileDescriptor fileDescriptor;
    private ServerSocketChannel server;
    private LocalSocketAddress localAddress;

    @Implementation
    protected void __constructor__(FileDescriptor fd) throws IOException {
        ShadowLocalSocket bound = ShadowLocalSocket.boundTo(fd);
        if (bound == null || bound.server == null) {
            throw new IOException("not a bound local socket");
        }
        fileDescriptor = fd;
        server = bound.server;
        localAddress = bound.localAddress;
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        SocketChannel channel = server.accept();
        LocalSocket socket = new LocalSocket();
        ((ShadowLocalSocket) Shadow.extract(socket)).accepted(channel);
        return socket;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return localAddress;
    }

    @Implementation
    protected void close() throws IOException {
        server.close();
    }
}
