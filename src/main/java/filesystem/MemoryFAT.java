package filesystem;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A FAT file system held in memory, e.g. a disk image. Each element of the image holds one byte.
 */

public class MemoryFAT extends AbstractFAT {

  private final int bitsPerFATentry;
  /**
   * Each element holds one byte as an int. writeByte keeps only 0 to 255, but readByte returns
   * whatever the array holds.
   */
  private final int[] image;

  /**
   * Creates a file system on an image.
   *
   * @param bitsPerFATentry 12, 16 or 32
   * @param image the bytes of the file system, which are read and written in place
   */

  public MemoryFAT (int bitsPerFATentry, int[] image) {
    this.bitsPerFATentry = bitsPerFATentry;
    this.image = image;
  }

  @Override
  protected int getBitsPerFATentry () {
    return bitsPerFATentry;
  }

  @Override
  public int readByte (int address) throws IOException {
    // An address outside the image throws ArrayIndexOutOfBoundsException.
    return image[address];
  }

  @Override
  public void writeByte (int address, int data) throws IOException {
    image[address] = data & 0xff;
  }

  @Override
  public void writeToStream (OutputStream out) throws IOException {
    final byte[] bytes = new byte[image.length];
    for (int i = 0; i < bytes.length; ++i)
      bytes[i] = (byte)image[i];
    out.write(bytes);
  }

}
