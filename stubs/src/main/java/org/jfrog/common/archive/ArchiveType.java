// Stand-in for the maker's archive type enum; value() is the file extension without a leading dot.
package org.jfrog.common.archive;

public enum ArchiveType {
    ZIP("zip"), TAR("tar"), TARGZ("tar.gz"), TGZ("tgz"), TARBZ2("tar.bz2");

    private final String value;

    ArchiveType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
