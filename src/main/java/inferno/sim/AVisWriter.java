package inferno.sim;

import inferno.io.SerializedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Abstract Class for writing Visualisation Output Files.
 */

public abstract class AVisWriter implements Serializable {
  static final long serialVersionUID = 1L;
  private final int d_version;
  private final int d_flags;
  private final SerializedOutputStream d_stream;
  private transient DataOutputStream d_dataStream;
  /**
   * Stays -1 until writeHeader runs; readObject seeks to it to overwrite the id.
   */
  private long d_sessionIdLoc = -1;  // File position of the session id
  private final InterleavedBlockWriter d_frameIxBlockWriter;



  // Frame Index Block size
  private static final int MAX_FRAME_IX_BLOCK = 30720; // 0x7800
  // Note, space needs to be reserved for next block position if append more than one block.

  public AVisWriter(String filename, int version, int flags) throws FileNotFoundException {
    d_version = version;
    d_flags = flags;
    // Create data output stream
    d_stream = new SerializedOutputStream(filename);

    d_dataStream = Output.openBinStream(d_stream);
    d_frameIxBlockWriter = new InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
    d_frameIxBlockWriter.setWriteInSingleBlock(true);
  }

  /**
   * The output stream is rebuilt here because it is transient; the file position is restored
   * afterwards so appends continue where they stopped.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    // Do deserialisation work
    d_dataStream = Output.openBinStream(d_stream);
    // Update session Id to reflect that this is a resumed simulation
    long i = getPos();
    setPos(d_sessionIdLoc);
    // A new time-based id lets readers tell a resumed run from the first one.
    writeSessionId(d_dataStream);
    setPos(i);

    d_frameIxBlockWriter.deserialize();
  }

  protected DataOutputStream getStream() {
    return d_dataStream;
  }

  public void close() {
    // Close data output stream
    Output.close(d_dataStream);
  }

  /**
   * Writes the visualiser's own custom header data; called by writeHeader().
   * @param kb knowledge base
   * @param stream stream to write to
   * @throws IOException
   */
  protected abstract void writeCustomHeaderData(KB kb, DataOutputStream stream) throws IOException;

  public void writeHeader(KB kb) {
    DataOutputStream stream = d_dataStream;


    try {
      /*
       * Write generic visualisation data
       */

      // Write output version
      stream.writeInt(d_version);

      // Write Flags
      stream.writeInt(d_flags);

      // Write session Id
      d_sessionIdLoc = getPos();
      // The header position is recorded before writing, so it points at the 8-byte id.
      writeSessionId(stream);

      // Write custom
      writeCustomHeaderData(kb, d_dataStream);

      // Finish off by initializing the frame index block
      d_frameIxBlockWriter.init();

      // Output the header to file
      stream.flush();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  protected void writeSessionId(DataOutputStream stream) throws IOException {
    // Write session Id
    Calendar cal = Calendar.getInstance();
    long sessionId = cal.getTimeInMillis();
    stream.writeLong(sessionId);
  }

  protected long getPos() throws IOException {
    // Buffered bytes have to be flushed first, or the channel position lags behind the data
    // already written.
    d_dataStream.flush();
    return d_stream.getChannel().position();
  }

  protected void setPos(long pos) throws IOException {
    // Important: flush buffer for any outstanding writes, before seek
    d_dataStream.flush();
    d_stream.getChannel().position(pos);
  }

  protected void writeFrameIx(double time, long position) throws IOException {
    // Write byte count, then position bytes (least significant first), then time
    byte numBytes = numBytesToWriteVal(position);
    // Write 1 + 4 + numBytes
    ByteArrayOutputStream bas = new ByteArrayOutputStream(numBytes+1+4);
    DataOutputStream dos = new DataOutputStream(bas);
    dos.writeByte(numBytes);
    for (byte i=0; i < numBytes; i++) {
      // Little-endian; position 0x1234 is written as 34 12 with a count of 2.
      dos.writeByte(((byte) ((position >>> 8*i) & 0xFFL)));
    }
    dos.writeFloat((float) time);

    // Records go to the index block area; endWrite then seeks back to where the frame data ends.
    d_frameIxBlockWriter.beginWrite();
    d_frameIxBlockWriter.write(bas.toByteArray());
    d_frameIxBlockWriter.endWrite();
    d_dataStream.flush();
  }

  /**
   * 255 needs 8 bits, giving 1 byte; 256 needs 9 bits, giving 2. A negative value uses all 64 bits
   * and gives 8.
   */
  private static byte numBytesToWriteVal(long position) {
    // 64 - Long.numberOfLeadingZeros(num) = actual bits needed (so 1 = 1 bit)
    // Divide by 8 and round up to whole bytes
    return (byte)((64 - Long.numberOfLeadingZeros(position)) / 8 +
        ((64 - Long.numberOfLeadingZeros(position)) % 8 == 0 ? 0:1));
  }

  /**
   * Index blocks are spread through the data file; the first 8 bytes of each block hold the
   * position of the next block, or -1 in the last block.
   */
  protected static class InterleavedBlockWriter extends OutputStream implements Serializable {
    static final long serialVersionUID = 1L;
    private final AVisWriter d_writer;
    private final List<Long> d_blockPositions;
    private final long d_blockSize;
    // Block Stream Writer Stuff
    private int d_currBlock = 0;
    private long d_nextWritePos = -1;
    private long d_newBlockPos = -1;
    private boolean d_fitWritesInSingleBlock = false;

    public InterleavedBlockWriter(AVisWriter writer, int blockSize) {
      d_blockPositions = new ArrayList<>();
      d_writer = writer;
      d_blockSize = blockSize;
    }

    public void setWriteInSingleBlock(boolean bSingle) {
      d_fitWritesInSingleBlock = bSingle;
    }

    public void init() throws IOException {
      // Should already be at position
      // Write block size (very first thing)
      d_writer.d_dataStream.writeInt((int)d_blockSize);

      // Allocate the first index block
      d_newBlockPos = d_writer.getPos();
      d_currBlock = -1;
      nextBlock();
      // Frame data starts after the first index block, so that block is reserved before any frame
      // is written.
      d_writer.setPos(d_blockPositions.get(d_currBlock) + d_blockSize);
    }

    private void nextBlock() throws IOException {
      d_currBlock++;
      if (d_currBlock < d_blockPositions.size()) {
        d_nextWritePos = d_blockPositions.get(d_currBlock) + 8;
        d_writer.setPos(d_nextWritePos);
      }
      else {
        assert (d_currBlock == d_blockPositions.size());
        long curPos = d_newBlockPos;
        d_blockPositions.add(curPos);
        if (d_currBlock > 0) {
          // Links the previous block to this one by overwriting its -1 next pointer.
          d_writer.setPos(d_blockPositions.get(d_currBlock - 1));
          d_writer.d_dataStream.writeLong(curPos);
        }

        // Write new block
        d_nextWritePos = curPos + 8;
        // The following new block will go directly after this one unless beginWrite records a
        // later data end.
        d_newBlockPos = curPos + d_blockSize;
        System.out.println("writing new block " + curPos);
        d_writer.setPos(curPos);
        DataOutputStream dos = d_writer.d_dataStream;
        // This should be 0xFFFFFFFFFFFFFFFF
        dos.writeLong(-1);
        // Make block full
        long spaceLeft = d_blockSize - (8);
        // The whole block is zero-filled at once, so the file grows by a full block each time.
        for (long i = 0; i < spaceLeft; i++) {
          dos.writeByte(0);
        }
        d_writer.setPos(d_nextWritePos);
      }
    }

    public void deserialize() throws IOException {
      // Clean up current block by writing
      // Compare with d_nextWritePos and write -1 followed by zeros till end of current block
      long currPos = d_writer.getPos();
      // Only the last allocated block can be the current one when resuming.
      assert(d_currBlock == d_blockPositions.size() - 1);
      long writtenBlockStart = d_blockPositions.get(d_currBlock);
      long writtenSpaceLeft = d_blockSize - (d_nextWritePos - writtenBlockStart);

      d_writer.setPos(writtenBlockStart);
      DataOutputStream dos = d_writer.d_dataStream;
      // This should be 0xFFFFFFFFFFFFFFFF
      dos.writeLong(-1);

      // Fill block with zeros
      d_writer.setPos(d_nextWritePos);
      for (long i = 0; i < writtenSpaceLeft; i++) {
        d_writer.d_dataStream.writeByte(0);
      }
      d_writer.setPos(currPos);
    }

    public void beginWrite() throws IOException {
      // Suitable for single threaded access
      d_newBlockPos = d_writer.getPos();
      d_writer.setPos(d_nextWritePos);
    }

    public void endWrite() throws IOException {
      d_writer.setPos(d_newBlockPos);
    }

    public long getPos() {
      return d_nextWritePos;
    }

    public void setPos(long newPos) throws IOException {
      // search for position
      // >= 0 exact, < 0 insertion point
      int pos = Collections.binarySearch(d_blockPositions, newPos);
      if (pos < 0) {
        // Picks the block starting at or before newPos, or block 0 if newPos is before them all.
        pos = Math.max(0, -pos - 2); // pos index of position less than requested newPos
      }
      d_currBlock = pos;
      d_nextWritePos = newPos;
      d_writer.setPos(d_nextWritePos);
    }

    @Override
    public void write(int b) throws IOException {
      byte[] bs = new byte[1];
      bs[0] = (byte) b;
      write(bs);
    }

    @Override
    public void write(byte[] bytes, int offset, int len) throws IOException {
      // if waiting to write to fit in one block and len < one block
      boolean fitInSingleBlock = d_fitWritesInSingleBlock && (len < d_blockSize - 8);

      // write new block if need and actually allocate / commit some blocks
      long writtenBlockStart = d_blockPositions.get(d_currBlock);
      while (len > 0) {
        // fill block
        long writtenSpaceLeft = writtenBlockStart + d_blockSize - d_nextWritePos;
        int lenToWrite = (int) Math.min(writtenSpaceLeft, len);
        if (lenToWrite == 0 || // block full
            (fitInSingleBlock && writtenSpaceLeft < len)) {
          nextBlock();
          writtenBlockStart = d_blockPositions.get(d_currBlock);
        } else {
          // write to current block
          d_writer.d_dataStream.write(bytes, offset, lenToWrite);
          offset += lenToWrite;
          len -= lenToWrite;
          d_nextWritePos += lenToWrite;
        }
      }

    }
  }
}
