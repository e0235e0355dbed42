// Stand-in for the DNS server the Qiniu SDK asks (its own resolver reads Android's net.dns1, which
// tests set to 127.0.0.1): answers the upload hosts with a CNAME to "up-stub." and its A 127.0.0.1
// (the SDK takes an answer without a CNAME, or with a TTL over an hour, for a hijack), NXDOMAIN for
// other names.
package com.velritor.smartframe.stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

class DnsStub {

    private final DatagramSocket socket;

    DnsStub(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        StubServers.daemon(() -> {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buf, buf.length);
                    socket.receive(query);
                    byte[] a = answer(Arrays.copyOf(buf, query.getLength()));
                    socket.send(new DatagramPacket(a, a.length, query.getSocketAddress()));
                } catch (IOException | RuntimeException e) {
                    // closed, or a malformed query: no answer
                }
            }
        }, "dns-stub");
    }

    void close() {
        socket.close();
    }

    /** The query's header and question, turned into a response with a CNAME and an A record, or none. */
    static byte[] answer(byte[] q) {
        StringBuilder name = new StringBuilder();
        // Reads only the first question and follows no compression pointer in its name, although
        // RFC 1035 allows one there.
        int i = 12;
        for (; q[i] != 0; i += q[i] + 1) name.append(new String(q, i + 1, q[i], StandardCharsets.ISO_8859_1)).append('.');
        int qtype = (q[i + 1] & 0xff) << 8 | q[i + 2] & 0xff;
        String host = name.toString().toLowerCase(Locale.ROOT);
        boolean known = host.equals("upload.qiniu.com.") || host.equals("up.qiniu.com.");
        boolean a = known && qtype == 1;
        byte[] r = Arrays.copyOf(q, i + 5 + (a ? 37 : 0));
        r[2] = (byte) (0x84 | q[2] & 0x01);   // response, authoritative, RD as asked
        r[3] = (byte) (known ? 0x80 : 0x83);  // RA; NXDOMAIN for other names
        r[4] = 0;
        r[5] = 1;
        r[6] = 0;
        r[7] = (byte) (a ? 2 : 0);
        Arrays.fill(r, 8, 12, (byte) 0);
        int target = i + 17;                  // where the CNAME's name "up-stub." starts; TTLs are 600 s
        if (a) System.arraycopy(new byte[]{(byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 2, 0x58, 0, 9, 7, 'u', 'p', '-', 's', 't', 'u', 'b', 0,
                (byte) (0xc0 | target >> 8), (byte) target, 0, 1, 0, 1, 0, 0, 2, 0x58, 0, 4, 127, 0, 0, 1}, 0, r, i + 5, 37);
        return r;
    }
}
