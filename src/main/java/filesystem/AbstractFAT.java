package filesystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements some basic methods for FAT file systems.
 */

public abstract class AbstractFAT implements FAT {

  @Override
  public int getBytesPerLogicalSector () throws IOException {
    // Boot sector fields are little-endian. The offsets are fixed positions in the BIOS parameter
    // block.
    return readBytes(0xb, 2);
  }

  @Override
  public int getLogicalSectorsPerCluster () throws IOException {
    return readByte(0xd);
  }

  @Override
  public int getNumberOfReservedLogicalSectors () throws IOException {
    return readBytes(0xe, 2);
  }

  @Override
  public int getNumberOfFileAllocationTables () throws IOException {
    return readByte(0x10);
  }

  @Override
  public int getMaxNumberOfRootDirectories () throws IOException {
    return readBytes(0x11, 2);
  }

  @Override
  public int getTotalLogicalSectors () throws IOException {
    return readBytes(0x13, 2);
  }

  @Override
  public int getMediaDescriptor () throws IOException {
    return readByte(0x15);
  }

  @Override
  public int getLogicalSectorsPerFileAllocationTable () throws IOException {
    return readBytes(0x16, 2);
  }

  /**
   * Returns the number of bits that are used by each FAT entry.
   *
   * @return the number of bits
   */

  protected abstract int getBitsPerFATentry ();

  /**
   * Gets the number of the following cluster.
   *
   * @param current the current cluster
   * @return the next cluster, or -1 if <code>current</code> was the last cluster
   * @throws IOException if the read failed
   * @throws IllegalArgumentException if current is a last cluster (no next cluster exists)
   */

  protected int getNextCluster (int current) throws IOException {
    if (current < 0)
      throw new IllegalArgumentException("There is no next cluster after a last cluster");
    int bitsPerEntry = getBitsPerFATentry();
    // For 12-bit entries the offset is 1.5 bytes per cluster. For example, cluster 3 starts at
    // byte 4, bit 4.
    int address = getAddressOfFirstFileAllocationTable() + (current * bitsPerEntry) / 8;
    int nextCluster;
    if (bitsPerEntry == 12) {
      // An odd cluster uses the high nibble of the first byte plus the whole second byte; an even
      // cluster uses the first byte plus the low nibble of the second.
      if ((current * 12) % 8 == 4) {
        nextCluster = (readByte(address + 1) << 4) | (readByte(address) >> 4);
      } else {
        nextCluster = ((readByte(address + 1) & 0xf) << 8) | readByte(address);
      }
    } else {
      nextCluster = readBytes(address, bitsPerEntry / 8);
    }
    // Only the all-ones end marker becomes -1, masked to 28 bits for 32-bit entries; other
    // end-of-chain values pass through unchanged.
    return nextCluster == ((1L << bitsPerEntry) - 1 & CLUSTER_MASK) ? -1 : nextCluster;
  }

  /**
   * Determines the number of bytes per cluster.
   *
   * @return the number of bytes
   * @throws IOException if a read has failed
   */

  protected int getBytesPerCluster () throws IOException {
    return getBytesPerLogicalSector() * getLogicalSectorsPerCluster();
  }

  protected int getLogicalSectorOfRootDirectory () throws IOException {
    return FATUtilities.getLogicalSectorOfRootDirectory(this);
  }

  protected int getLogicalSectorOfDataArea () throws IOException {
    return FATUtilities.getLogicalSectorOfDataArea(this);
  }

  /**
   * Determines the address of the first file allocation table.
   *
   * @return the address (in bytes)
   * @throws IOException if a read has failed
   */

  protected int getAddressOfFirstFileAllocationTable () throws IOException {
    return getNumberOfReservedLogicalSectors() * getBytesPerLogicalSector();
  }

  /**
   * Determines the address of the first byte of the root directory.
   *
   * @return the address (in bytes)
   * @throws IOException if a read has failed
   */

  protected int getAddressOfRootDirectory () throws IOException {
    return getLogicalSectorOfRootDirectory() * getBytesPerLogicalSector();
  }

  /**
   * Determines the size of the root directory.
   * This is only valid for FAT12 and FAT16.
   *
   * @return the size (in bytes)
   * @throws IOException if a read has failed
   */

  protected int getSizeOfRootDirectory () throws IOException {
    return getMaxNumberOfRootDirectories() * 32;
  }

  /**
   * Determines the address of a cluster.
   * The first cluster is known as cluster 2.
   *
   * @param cluster the number of the cluster
   * @return the address of the cluster
   * @throws IOException if a read has failed
   * @throws IllegalArgumentException if cluster is less then 2
   */

  protected int getAddressOfCluster (int cluster) throws IOException {
    if (cluster < 2)
      throw new IllegalArgumentException();
    // This is relative to the data area; callers add the data area address.
    return (cluster - 2) * getBytesPerCluster();
  }

  /**
   * Reads a number from the LSB byte order of bytes.
   *
   * @param address the starting address
   * @param length the length of the number (in bytes)
   * @return the value
   * @throws IOException if a read has failed
   */

  protected int readBytes (int address, int length) throws IOException {
    // Reads from the highest byte down so that the first byte ends up as the least significant
    // byte.
    int value = 0;
    while (length-- > 0) {
      value <<= 8;
      value |= readByte(address + length) & 0xff;
    }
    return value;
  }

  /**
   * Lists the files in a specified area of the file system.
   * The area specified must be aligned to directory entries.
   *
   * @param directory the parent directory, or <code>null</code> for the root directory
   * @param startAddress the start address of the area
   * @param endAddress the end address of the area
   * @return the list of files
   * @throws IOException if a read has failed
   */

  List<File> listFiles (final File directory, int startAddress, int endAddress) throws IOException {
    final int addressOfDataArea = getLogicalSectorOfDataArea() * getBytesPerLogicalSector();
    final List<File> list = new ArrayList<File>();
    for (int i = startAddress; i < endAddress; i += SIZE_DIRECTORY_ENTRY) {
      StringBuffer nameBuffer = new StringBuffer();
      for (int j = 0; j < 8; ++j)
        nameBuffer.append((char)readByte(i + j));
      String name = nameBuffer.toString().trim();
      nameBuffer = new StringBuffer();
      for (int j = 8; j < 11; ++j)
        nameBuffer.append((char)readByte(i + j));
      String extension = nameBuffer.toString().trim();
      if (!name.isEmpty() && !extension.isEmpty())
        name += "." + extension;
      name = name.toLowerCase();
      final int attributes = readByte(i + 11);
      // Only the low 16 bits of the first cluster are read.
      final int firstCluster = readByte(i + 27) << 8 | readByte(i + 26);
      final int size = readByte(i + 31) << 24 | readByte(i + 30) << 16 | readByte(i + 29) << 8 | readByte(i + 28);
      final String fileName = name;
      // An empty name, a first byte of 0xE5 (deleted) and volume labels are skipped. The entry
      // name is lowercased, so a deleted entry's first byte must not change under toLowerCase.
      if (!fileName.isEmpty() && fileName.charAt(0) != '\u00e5' && (attributes & FA_VOLUME_LABEL) == 0)
        list.add(new File() {

          @Override
          public void writeByte (int address, int value) throws IOException {
            AbstractFAT.this.writeByte(mapAddress(address), value);
          }

          @Override
          public int readByte (int address) throws IOException {
            return AbstractFAT.this.readByte(mapAddress(address));
          }

          @Override
          public int mapAddress (int address) throws IOException {
            // Bounds are checked against the directory entry size. Directories record size 0, so
            // every address in them is rejected.
            if (address < 0 || address >= size)
              throw new ArrayIndexOutOfBoundsException(address);
            int clusterSize = getBytesPerCluster();
            int cluster = firstCluster;
            // Walks the cluster chain once per cluster of offset, so the cost is linear in address
            // / clusterSize.
            while (address >= clusterSize) {
              cluster = getNextCluster(cluster);
              address -= clusterSize;
            }
            return addressOfDataArea + getAddressOfCluster(cluster) + address;
          }

          @Override
          public List<File> listFiles () throws IOException {
            // The area is absolute and spans the whole cluster chain, which is assumed to occupy
            // contiguous clusters.
            int start = addressOfDataArea + getAddressOfCluster(firstCluster);
            return AbstractFAT.this.listFiles(this, start, start + determineSizeInClusters(firstCluster) * getBytesPerCluster());
          }

          @Override
          public boolean isDirectory () {
            if ((attributes & FA_SUBDIRECTORY) != 0)
              return true;
            else
              return false;
          }

          @Override
          public int getSize () throws IOException {
            return size;
          }

          @Override
          public File getParent () {
            return directory;
          }

          @Override
          public String getName () {
            return fileName;
          }

          @Override
          public Time getLastModificationTime () {
            throw new UnsupportedOperationException();
          }

          @Override
          public String toString () {
            return getName();
          }

        });
    }
    return list;
  }

  /**
   * Lists the files in the root directory.
   *
   * @return the list of files
   * @throws IOException if a read has failed
   */

  @Override
  public List<File> listFiles () throws IOException {
    return listFiles(null, getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
  }

  private void printClusterChain (int cluster) throws IOException {
    if (cluster == 0)
      System.out.print("VOLUME_LABEL");
    // Stops at cluster 0, at the end marker (-1), or at any nonpositive value.
    while (cluster != 0) {
      System.out.print(cluster);
      cluster = getNextCluster(cluster);
      if (cluster <= 0)
        break;
      System.out.print(" -> ");
    }
    System.out.println();
  }

  private int determineSizeInClusters (int cluster) throws IOException {
    if (cluster == 0)
      return 0;
    int size = 0;
    for (; cluster > 0; cluster = getNextCluster(cluster)) {
      ++size;
    }
    return size;
  }

  /**
   * Dumps the file clusters of all files in the root directory and its subdirectories.
   *
   * @throws IOException if a read has failed
   */

  public void printFileClusters () throws IOException {
    printFileClusters("", getAddressOfRootDirectory(), getAddressOfRootDirectory() + getSizeOfRootDirectory());
  }

  private void printFileClusters (String path, int startAddress, int endAddress) throws IOException {
    for (int i = startAddress; i < endAddress; i += SIZE_DIRECTORY_ENTRY) {
      StringBuffer nameBuffer = new StringBuffer();
      for (int j = 0; j < 8; ++j) {
        nameBuffer.append((char)readByte(i + j));
      }
      String name = nameBuffer.toString().trim();
      nameBuffer = new StringBuffer();
      for (int j = 8; j < 11; ++j) {
        nameBuffer.append((char)readByte(i + j));
      }
      String extension = nameBuffer.toString().trim();
      if (!name.isEmpty() && !extension.isEmpty())
        name += "." + extension;
      name = name.toLowerCase();
      int attributes = readByte(i + 11);
      int startingCluster = readByte(i + 27) << 8 | readByte(i + 26);
      if (startingCluster > 0) {
        if (!name.isEmpty()) {
          System.out.print(path + name + ": ");
          printClusterChain(startingCluster);
        }
        // Skips the . and .. entries to avoid infinite recursion. The subdirectory is assumed to
        // occupy contiguous clusters.
        if ((attributes & FA_SUBDIRECTORY) != 0 && name.charAt(0) != '.') {
          int subStartAddress = getLogicalSectorOfDataArea() * getBytesPerLogicalSector() + (startingCluster - 2)
            * getBytesPerCluster();
          int subEndAddress = subStartAddress + determineSizeInClusters(startingCluster) * getBytesPerCluster();
          printFileClusters(path + name + "/", subStartAddress, subEndAddress);
        }
      }
    }
  }

}
