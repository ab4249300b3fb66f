/*
 * Lists operating systems and detects the running one from JVM system properties and, on Linux,
 * from the ID line of /etc/os-release. getCurrent returns UNKNOWN when os.name is missing or
 * unmatched, and plain LINUX when the distribution cannot be read or recognised. isCompatible
 * tests a required type against a running one, with ANY as a wildcard.
 */
package ru.garmebex.processor.enumeration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public enum OsType {
    ANY,
    LINUX,
    WIN,
    MAC_OS,
    UNIX_SOLARIS,
    UNIX_FREE_BSD,
    UNIX_AIX,
    MAC_DARWIN,
    LINUX_RHEL,
    LINUX_DEBIAN,
    LINUX_UBUNTU,
    LINUX_FEDORA,
    LINUX_GENTOO,
    LINUX_MINT,
    LINUX_OPEN_SUSE,
    LINUX_ARCH,
    ANDROID,
    UNKNOWN;

    public static OsType getCurrent() {
        String tmpStr;

        tmpStr = System.getProperty("os.name");
        OsType os = UNKNOWN;
        if (tmpStr == null) {
            return os;
        }
        tmpStr = tmpStr.trim();
        // Prefix checks are case-sensitive and tried in order, so "Mac OS X" gives MAC_OS, and
        // only a name that starts with "Darwin" gives MAC_DARWIN.
        if (tmpStr.startsWith("Windows")) {
            os = WIN;
        } else if (tmpStr.startsWith("Mac")) {
            os = MAC_OS;
        } else if (tmpStr.startsWith("Darwin")) {
            os = MAC_DARWIN;
        } else if (tmpStr.startsWith("SunOS")) {
            os = UNIX_SOLARIS;
        } else if (tmpStr.startsWith("FreeBSD")) {
            os = UNIX_FREE_BSD;
        } else if (tmpStr.startsWith("AIX")) {
            os = UNIX_AIX;
        } else if (tmpStr.toLowerCase().contains("linux")) {
            os = LINUX;
            boolean android = System.getProperty("java.specification.vendor").toLowerCase().contains("android");
            if (android) {
                os = ANDROID;
            } else {
                // Any failure while reading or parsing the file is swallowed, which leaves os as
                // LINUX.
                try {
                    List<String> strings = Files.readAllLines(Path.of("/etc/os-release"));
                    // ID_LIKE lines do not start with "ID=", so only the ID line counts. ID="rhel"
                    // becomes rhel and selects LINUX_RHEL, while an unmatched ID keeps LINUX.
                    String id = strings.stream()
                            .filter(s -> s.startsWith("ID="))
                            .map(s -> s.replace("ID=", "").replace("\"", "").trim().toLowerCase())
                            .findAny()
                            .orElse(null);
                    if (id != null) {
                        if (id.contains("centos") || id.contains("rhel") || id.contains("red hat")) {
                            os = LINUX_RHEL;
                        } else if (id.contains("debian")) {
                            os = LINUX_DEBIAN;
                        } else if (id.contains("ubuntu")) {
                            os = LINUX_UBUNTU;
                        } else if (id.contains("fedora")) {
                            os = LINUX_FEDORA;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return os;
    }

    public boolean isLinux() {
        // True for every constant whose name starts with LINUX; ANDROID is not counted.
        return this == LINUX || name().startsWith(LINUX.name());
    }

    public boolean isCompatible(OsType systemOsType) {
        // && binds tighter than ||, so LINUX.isCompatible(LINUX_UBUNTU) is true but
        // LINUX_UBUNTU.isCompatible(LINUX) is false.
        return this == systemOsType || this == ANY || this == LINUX && systemOsType.isLinux();
    }
}
