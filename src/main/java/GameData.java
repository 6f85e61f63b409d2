/*
 * Holds the game's shared state in static fields and persists the five scores and five text rows
 * to a record store as one fixed-layout record. Instances add a frame limiter and a reader for
 * length-prefixed binary resources. saveState(false) fills the statics from storage, creating the
 * record from the current values when none exists, and saveState(true) writes them back. A
 * resource is read by calling openResource, then the read methods in the order the data was
 * written, then closeInput. Each read method returns null instead of throwing when the stream is
 * missing, short or malformed.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

class GameData {
    
    /**
     * These are static final constants set to false, so any if-block that tests them is known to
     * be dead at compile time.
     */
    final static boolean DEBUG_LOG = false;
    final static boolean DEBUG_DRAW = false;
    
    static boolean soundOn = true;
    static boolean musicOn = true;
    static boolean paused = false;
    static boolean gameOver = false;
    static byte state = 0;
    static boolean animate = true;
    /**
     * Five scores. saveState keeps only the low 24 bits of each, so a value above 16777215 comes
     * back reduced after a save and load.
     */
    static int scores[] = {0,0,0,0,0};
    
    /**
     * Five rows of twelve bytes each, all starting as '.'; the 12-byte width is fixed by the
     * record layout in saveState.
     */
    static byte textRows[][] = {{'.','.','.','.','.','.','.','.','.','.','.','.'},
                                {'.','.','.','.','.','.','.','.','.','.','.','.'},
                                {'.','.','.','.','.','.','.','.','.','.','.','.'},
                                {'.','.','.','.','.','.','.','.','.','.','.','.'},
                                {'.','.','.','.','.','.','.','.','.','.','.','.'}};
    static byte defaultRow[] = {'.','.','.','.','.','.','.','.','.','.','.','.'};
    
    /**
     * Time of the previous non-zero limitFrame call, used to compute frameTime.
     */
    private long lastTime;
    /**
     * Set by limitFrame(0) at the start of each frame; the sleep is measured from it.
     */
    private long startTime;
    // The time passed from the last paint to the current one.
    long frameTime;
    
    // Called with 0 at the start of a frame, otherwise updates frameTime and
    // sleeps out the rest of a 100 ms frame.
    final void limitFrame(long time) {
        
        long currentTime = System.currentTimeMillis();        
        
        if(time == 0) {
            startTime = currentTime;
        } else {
        
            // frameTime spans from one non-zero call to the next, so it includes the sleep that
            // ended the previous frame.
            frameTime = currentTime - lastTime;
            lastTime = currentTime;
            
            // Run the game at up to 10 frames/s
            long sleepTime = 100 - (currentTime - startTime);
            // Example: a frame that started at 1000 ms and ends at 1030 ms gives sleepTime 70, so
            // the thread sleeps 70 ms. A frame that took 100 ms or more does not sleep at all.
            if (sleepTime > 0) {
                try {
                    Thread.currentThread().sleep(sleepTime);

                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stream of the currently opened resource, or null when none is open.
     */
    private DataInputStream input;
    /**
     * Set to 0 when a resource is opened and to -1 when it is closed.
     */
    int position;
    
    // Saves (save == true) or loads the scores and text rows as a single
    // 75 byte record: five 3-byte scores followed by five 12-byte rows.
    final static void saveState(boolean save) {
        
            RecordStore rs = null;
            byte data[] = null;
            if(save) {
            
                try {
                    // 75 bytes in all: offsets 0 to 14 hold the scores and 15 to 74 hold the rows.
                    data = new byte[5*3 + 5*12];

                    // Each score is stored big-endian in three bytes; for example 70000 = 0x011170
                    // becomes 0x01, 0x11, 0x70.
                    data[0] = (byte)((scores[0] >> 16) & 0xFF);
                    data[1] = (byte)((scores[0] >> 8) & 0xFF);
                    data[2] = (byte)(scores[0] & 0xFF);
                    
                    data[3] = (byte)((scores[1] >> 16) & 0xFF);
                    data[4] = (byte)((scores[1] >> 8) & 0xFF);
                    data[5] = (byte)(scores[1] & 0xFF);
                    
                    data[6] = (byte)((scores[2] >> 16) & 0xFF);
                    data[7] = (byte)((scores[2] >> 8) & 0xFF);
                    data[8] = (byte)(scores[2] & 0xFF);
                    
                    data[9] = (byte)((scores[3] >> 16) & 0xFF);
                    data[10] = (byte)((scores[3] >> 8) & 0xFF);
                    data[11] = (byte)(scores[3] & 0xFF);
                    
                    data[12] = (byte)((scores[4] >> 16) & 0xFF);
                    data[13] = (byte)((scores[4] >> 8) & 0xFF);
                    data[14] = (byte)(scores[4] & 0xFF);
        
                    // Row i goes at offset 15 + 12 * i, so the last row ends at 63 + 12 = 75.
                    System.arraycopy(textRows[0], 0, data, 15, 12);
                    System.arraycopy(textRows[1], 0, data, 27, 12);
                    System.arraycopy(textRows[2], 0, data, 39, 12);
                    System.arraycopy(textRows[3], 0, data, 51, 12);
                    System.arraycopy(textRows[4], 0, data, 63, 12);

                    // Passing true creates the store when it does not yet exist.
                    rs = RecordStore.openRecordStore("laker", true);

                    // The store holds a single record, which is added the first time and then
                    // overwritten in place as record 1.
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
                    }

                    rs.closeRecordStore();
                    
                } catch(Exception ex) {
                    // A failed add or set still closes the store opened above.
                    try { rs.closeRecordStore(); } catch(Exception exx) {}
                }
                
            } else {
                // get
                try { rs = RecordStore.openRecordStore("laker", true); } catch(Exception ex) {}
                
                // Record 1 is the one the save branch writes. A missing store or record throws
                // here and drops into building the record from the current values.
                try { 
                    data = rs.getRecord(1); } 
                    catch (Exception ex) {

                        // No record yet: store the current defaults
                        data = new byte[5*3 + 5*12];
                        
                        data[0] = (byte)((scores[0] >> 16) & 0xFF);
                        data[1] = (byte)((scores[0] >> 8) & 0xFF);
                        data[2] = (byte)(scores[0] & 0xFF);
                        
                        data[3] = (byte)((scores[1] >> 16) & 0xFF);
                        data[4] = (byte)((scores[1] >> 8) & 0xFF);
                        data[5] = (byte)(scores[1] & 0xFF);
                        
                        data[6] = (byte)((scores[2] >> 16) & 0xFF);
                        data[7] = (byte)((scores[2] >> 8) & 0xFF);
                        data[8] = (byte)(scores[2] & 0xFF);
                        
                        data[9] = (byte)((scores[3] >> 16) & 0xFF);
                        data[10] = (byte)((scores[3] >> 8) & 0xFF);
                        data[11] = (byte)(scores[3] & 0xFF);
                        
                        data[12] = (byte)((scores[4] >> 16) & 0xFF);
                        data[13] = (byte)((scores[4] >> 8) & 0xFF);
                        data[14] = (byte)(scores[4] & 0xFF);
            
                        System.arraycopy(textRows[0], 0, data, 15, 12);
                        System.arraycopy(textRows[1], 0, data, 27, 12);
                        System.arraycopy(textRows[2], 0, data, 39, 12);
                        System.arraycopy(textRows[3], 0, data, 51, 12);
                        System.arraycopy(textRows[4], 0, data, 63, 12);
                        
                        // Storing the new record is best-effort; if it fails, the values are still
                        // decoded below.
                        try { 
                            rs.addRecord(data, 0, data.length);
                        } catch(Exception exx) {}
                }
                
                try { 
                    rs.closeRecordStore(); 
                } 
                catch(Exception ex) {}
                
                // Decoding mirrors the encoding. Each byte is masked with 0xFF, so a stored byte
                // such as 0x80 adds 128 instead of a negative number.
                try {
                    scores[0] = ((data[0]&0xFF) << 16) | ((data[1]&0xFF) << 8) | ((data[2]&0xFF));
                    scores[1] = ((data[3]&0xFF) << 16) | ((data[4]&0xFF) << 8) | ((data[5]&0xFF));
                    scores[2] = ((data[6]&0xFF) << 16) | ((data[7]&0xFF) << 8) | ((data[8]&0xFF));
                    scores[3] = ((data[9]&0xFF) << 16) | ((data[10]&0xFF) << 8) | ((data[11]&0xFF));
                    scores[4] = ((data[12]&0xFF) << 16) | ((data[13]&0xFF) << 8) | ((data[14]&0xFF));

                    System.arraycopy(data, 15, textRows[0], 0, 12);
                    System.arraycopy(data, 27, textRows[1], 0, 12);
                    System.arraycopy(data, 39, textRows[2], 0, 12);
                    System.arraycopy(data, 51, textRows[3], 0, 12);
                    System.arraycopy(data, 63, textRows[4], 0, 12);
                    
                } catch(Exception exex) {}
            }
    }
    
    /**
     * Releases the stream; does nothing when no resource is open.
     */
    final void closeInput() {
            try {
                    if (input != null) {
                            input.close();
                            input = null;
                            position = -1;
                    }
            } catch (Exception e) {
            }
    }

    /**
     * Any stream already open is closed before the new one replaces it; a null name only closes.
     */
    final void openResource(String name) {
            try {
                    if (input != null) {
                            input.close();
                            position = -1;
                    }

                    if (name != null) {
                            // A missing resource makes getResourceAsStream give null, so the later
                            // reads fail inside their catch blocks and return null.
                            input = new DataInputStream(this.getClass().getResourceAsStream(name));
                            position = 0;
                    }					
            } catch (Exception e) {
            }
    }

    /**
     * Reads a 4-byte length, then that many bytes; for example 00 00 00 03 followed by three bytes
     * yields a 3-element array.
     */
    final byte[] readBytes() {
            try {
                    byte data[] = new byte[input.readInt()];
                    input.readFully(data);
				   return (data);
                
            } catch (Exception e) {
                    return null;
            }
    }

    /**
     * Reads an unsigned 16-bit count, then that many modified UTF-8 strings, each carrying its own
     * 2-byte length.
     */
    final String[] readStrings() {
            try {
                    int size = input.readUnsignedShort();
                    String data[] = new String[size];

                    for (int i = 0; i < size; ++i) {
                            data[i] = input.readUTF();
                    }
				return (data);
            } catch (Exception e) {
                    return null;
            }
    }

    /**
     * Reads a 16-bit count, then for each array a 16-bit length and its bytes. Unlike readBytes,
     * each length here is limited to 65535.
     */
    final byte[][] readByteArrays() {
            try {
                    int size = input.readUnsignedShort();
                    byte data[][] = new byte[size][];

                    for (int i = 0; i < size; ++i) {
                            data[i] = new byte[input.readUnsignedShort()];
                            input.readFully(data[i]);
                    }
				return (data);
            } catch (Exception e) {
                    return null;
            }
    }

    /**
     * Reads a 16-bit count followed by that many 4-byte big-endian ints.
     */
    final int[] readInts() {
            try {
                    int size = input.readUnsignedShort();
                    int data[] = new int[size];

                    for (int i = 0; i < size; ++i) {
                            data[i] = input.readInt();
                    }
				return (data);
            } catch (Exception e) {
                    return null;
            }
    }

    /**
     * Gives callers the raw stream for formats the read methods do not cover; it shares its read
     * position with them.
     */
    final DataInputStream getInput() {
            return input;
    }
}
