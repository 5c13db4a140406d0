package filesystem;

import java.io.IOException;

/**
 * Computes the layout of a FAT file system from its BIOS parameter block.
 */

public class FATUtilities {

  /**
   * Not instantiable; the class only holds static helpers.
   */
  private FATUtilities () {
  }

  /**
   * Determines the first logical sector of the root directory, which follows the reserved sectors
   * and the file allocation tables.
   *
   * @param fat the file system
   * @return the logical sector
   * @throws IOException if a read has failed
   */

  public static int getLogicalSectorOfRootDirectory (FAT fat) throws IOException {
    // Sectors count from 0 at the boot sector, so the root directory follows the reserved sectors
    // and all FATs, for example 1 + 2 * 3 = 7.
    return fat.getNumberOfReservedLogicalSectors() + fat.getNumberOfFileAllocationTables() * fat.getLogicalSectorsPerFileAllocationTable();
  }

  /**
   * Determines the first logical sector of the data area, which follows the root directory.
   * For example, a 720 KB disk has 1 reserved sector, 2 FATs of 3 sectors and 112 root entries of
   * 32 bytes, so its data area starts at sector 7 + 7 = 14.
   *
   * @param fat the file system
   * @return the logical sector
   * @throws IOException if a read has failed
   */

  public static int getLogicalSectorOfDataArea (FAT fat) throws IOException {
    final int bytesPerSector = fat.getBytesPerLogicalSector();
    final int sizeOfRootDirectory = fat.getMaxNumberOfRootDirectories() * FAT.SIZE_DIRECTORY_ENTRY;
    // This rounds up to whole sectors: 112 * 32 = 3584 bytes, and 3584 / 512 gives 7. A sector
    // size of 0 throws ArithmeticException.
    return getLogicalSectorOfRootDirectory(fat) + (sizeOfRootDirectory + bytesPerSector - 1) / bytesPerSector;
  }

}
