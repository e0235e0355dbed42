// Stand-in for an isolated network: the test JVM's security manager (surefire argLine
// -Djava.security.manager=com.velritor.smartframe.stub.LoopbackGuard). It allows everything except
// reaching an address other than loopback.
package com.velritor.smartframe.stub;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LoopbackGuard extends SecurityManager {

    /** Names the JVM hosts file maps to loopback; any other name is refused before it is used. */
    private final Set<String> names = new HashSet<>();

    public LoopbackGuard() {
        names.add("localhost");
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) return;
        try {
            for (String line : Files.readAllLines(Paths.get(hosts))) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
                if (words.length > 1 && isLoopback(words[0]))
                    for (int i = 1; i < words.length; i++) names.add(words[i].toLowerCase(Locale.ROOT));
            }
        } catch (IOException e) {
            // no hosts file: only literal loopback addresses and localhost pass
        }
    }

    /**
     * Empty, so every permission is granted, unlike the JDK's SecurityManager, which checks it
     * against the installed policy.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    /**
     * Port -1 is a name lookup (allowed; names resolve only through the hosts file). Every socket
     * connect and datagram send is checked again with the resolved address literal.
     */
    @Override
    public void checkConnect(String host, int port) {
        if (port == -1 || isLoopback(host) || names.contains(host.toLowerCase(Locale.ROOT))) return;
        throw new SecurityException("loopback only: " + host + ":" + port);
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
        checkConnect(host, port);
    }

    /**
     * Refuses every multicast group, loopback ones included.
     */
    @Override
    public void checkMulticast(InetAddress maddr) {
        throw new SecurityException("loopback only: multicast " + maddr.getHostAddress());
    }

    /** True for a literal loopback address (127.x.x.x, ::1, ::ffff:127.x.x.x), without any lookup. */
    static boolean isLoopback(String host) {
        String h = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        if (h.indexOf('%') >= 0) h = h.substring(0, h.indexOf('%'));
        return h.matches("(?i)(::ffff:)?127(\\.\\d{1,3}){3}")
                || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1");
    }
}
