package filesystem;

import java.io.IOException;
import java.util.List;

/**
 * A file or directory on a FAT file system. Addresses passed to it are offsets into the file.
 */

public interface File {

  /**
   * Returns the name of the file as the directory entry holds it, with its extension.
   *
   * @return the name
   */

  public String getName ();

  /**
   * Returns the size of the file.
   *
   * @return the size (in bytes)
   * @throws IOException if a read has failed
   */

  public int getSize () throws IOException;

  /**
   * Reads a byte of the file.
   *
   * @param address the offset into the file
   * @return the value that was read
   * @throws IOException if a read has failed
   */

  public int readByte (int address) throws IOException;

  /**
   * Writes a byte of the file.
   *
   * @param address the offset into the file
   * @param value the value
   * @throws IOException if a write has failed
   */

  public void writeByte (int address, int value) throws IOException;

  /**
   * Maps an offset into the file to the address in the file system that holds it.
   *
   * @param address the offset into the file
   * @return the address in the file system
   * @throws IOException if a read has failed
   */

  public int mapAddress (int address) throws IOException;

  /**
   * Tells whether this is a directory.
   *
   * @return <code>true</code> for a directory
   */

  public boolean isDirectory ();

  /**
   * Lists the files in this directory.
   *
   * @return the list of files
   * @throws IOException if a read has failed
   */

  public List<File> listFiles () throws IOException;

  /**
   * Returns the directory that holds this file.
   *
   * @return the parent directory, or <code>null</code> for the root directory
   */

  public File getParent ();

  /**
   * Returns the time of the last change of this file.
   *
   * @return the time
   */

  public Time getLastModificationTime ();

}
