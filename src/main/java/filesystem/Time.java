package filesystem;

/**
 * A point in time as a FAT directory entry stores it, e.g. the last change of a file.
 */

public interface Time {

}
