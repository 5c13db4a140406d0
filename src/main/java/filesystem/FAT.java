package filesystem;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Represents a disk space formatted according to the FAT standard.
 * Provides access to the root directory.
 */

public interface FAT {

  public static final int SIZE_DIRECTORY_ENTRY = 32; // a directory entry is 32 bytes
  /**
   * Valid for masking only because the entry size is a power of two.
   */
  public static final int MASK_DIRECTORY_ENTRY = SIZE_DIRECTORY_ENTRY - 1;
  public static final int NUMBER_OF_FIRST_CLUSTER = 2; // the first allocated cluster is number 2
  /**
   * The top 4 bits of a 32-bit entry are reserved and ignored when comparing entries.
   */
  public static final int CLUSTER_MASK = 0x0FFFFFFF; // only 28 bits used in FAT32
  public static final int FA_READ_ONLY = 0x01;
  public static final int FA_HIDDEN = 0x02;
  public static final int FA_SYSTEM = 0x04;
  public static final int FA_VOLUME_LABEL = 0x08;
  public static final int FA_SUBDIRECTORY = 0x10;
  public static final int FA_ARCHIVE = 0x20;
  public static final int FA_DEVICE = 0x40;
  public static final int FA_RESERVED = 0x80;

  /**
   * Determines the number of bytes per logical sector.
   *
   * @return the number of bytes
   * @throws IOException if a read has failed
   */

  public int getBytesPerLogicalSector () throws IOException;

  /**
   * Returns the number of logical sectors per cluster.
   *
   * @return the number of logical sectors
   * @throws IOException if a read has failed
   */

  public int getLogicalSectorsPerCluster () throws IOException;

  /**
   * Returns the number of reserved logical sectors.
   * The reserved logical sectors start at the first sector (sector 0).
   *
   * @return the number of logical sectors
   * @throws IOException if a read has failed
   */

  public int getNumberOfReservedLogicalSectors () throws IOException;

  /**
   * Returns the number of file allocation tables.
   *
   * @return the number of tables
   * @throws IOException if a read has failed
   */

  public int getNumberOfFileAllocationTables () throws IOException;

  /**
   * Returns the maximum number of root directories.
   * This is valid only for FAT12 and FAT16.
   *
   * @return the maximum number of root directories
   * @throws IOException if a read has failed
   */

  public int getMaxNumberOfRootDirectories () throws IOException;

  /**
   * Returns the total number of logical sectors.
   *
   * @return the total number of logical sectors
   * @throws IOException if a read has failed
   */

  public int getTotalLogicalSectors () throws IOException;

  /**
   * Returns the media descriptor.
   *
   * @return the media descriptor
   * @throws IOException if a read has failed
   */

  public int getMediaDescriptor () throws IOException;

  /**
   * Returns the number of logical sectors per file allocation table.
   * This is valid only for FAT12 and FAT16.
   *
   * @return the number of logical sectors
   * @throws IOException if a read has failed
   */

  public int getLogicalSectorsPerFileAllocationTable () throws IOException;

  /**
   * Reads a byte from the file system.
   *
   * @param address the address
   * @return the value that was read
   * @throws IOException if a read has failed
   */

  public int readByte (int address) throws IOException;

  /**
   * Writes a byte to the file system.
   *
   * @param address the address
   * @param data the value
   * @throws IOException if a write has failed
   */

  public void writeByte (int address, int data) throws IOException;

  /**
   * Writes this file system to an output stream.
   *
   * @param out the output stream
   * @throws IOException if a write has failed
   */

  public void writeToStream (OutputStream out) throws IOException;

  /**
   * Lists all files in the root directory.
   *
   * @return the list of files
   * @throws IOException if a read has failed
   */

  public List<File> listFiles () throws IOException;

}
