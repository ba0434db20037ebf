/*
 * Starts the game as a MIDlet and serves packed resource files. loadPak keeps only each pak's
 * index (record ids, sizes and byte offsets) in three tables keyed by resource name. Data is then
 * read in one of two ways: in sequence, through selectPak, then advanceChunk or nextChunk, then
 * closePak, which all share one static cursor; or by id, through openChunk on a separate stream.
 * Small helpers read and write a single record-store record, test rectangle overlap and release
 * arrays of game objects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {
   /**
    * Index tables keyed by pak resource name; for one name the id, size and offset arrays are
    * parallel, so position i describes the same record in each.
    */
   static Hashtable sizeTables = new Hashtable();
   static Hashtable offsetTables = new Hashtable();
   static Hashtable idTables = new Hashtable();
   /**
    * Cursor over the pak chosen by selectPak: recordIndex points into currentIds and currentSizes,
    * and stream is that pak's open resource.
    */
   static int recordIndex;
   static short currentId;
   static short[] currentIds;
   static int currentSizes[];
   static int foundIndex;
   static int searchIndex;
   static short[] chunkIds;
   static DataInputStream stream;
   static String currentPak;
   static Hashtable pakCache;
   static Game instance;
   static GameMain canvas;
   static byte[] scratchBytes;

   public Game() throws Exception {
      // Must be set before the first loadPak, which opens resources through instance.
      instance = this;
      loadPak("/lev.pak");
      loadPak("/obj.pak");
      loadPak("/menu.pak");
      // These loads are optional: a failure is ignored and every graphics pak after the failing
      // one stays unloaded, while a failure above propagates out of the constructor.
      try {
         loadPak("/gr0.pak");
         loadPak("/gr1.pak");
         loadPak("/gr2.pak");
      } catch (Exception e) {
      }

      canvas = new GameMain();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.startThread();
   }

   public void startApp() {
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      try {
         // If saving throws, the exception is ignored and GS is left unchanged.
         GameMain.saveConf();
         GameMain.GS = 10;
      } catch (Exception e) {
      }

   }

   /**
    * Refreshes sound only when loading starts, but resets LOADSG and progress to 0 in both cases.
    */
   static void startLoading(boolean value) {
      GameMain.loadingMenu = value;
      if (value) {
         GameMain.updateSound();
      }

      GameMain.LOADSG = 0;
      GameMain.progress = 0;
   }

   /**
    * Sound is stopped before destroyApp; after this, instance is null and loadPak or vibrate can
    * no longer use it.
    */
   static void quit() {
      SoundCanvas.stopSound(0);
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }

   /**
    * A negative short count throws NegativeArraySizeException.
    */
   static String[] readStringArray(DataInputStream in) throws Exception {
      int count;
      String[] strings = new String[count = in.readShort()];

      for(int i = 0; i < count; ++i) {
         strings[i] = in.readUTF();
      }

      return strings;
   }

   static void readBytes(DataInputStream in, byte[] buffer, int offset, int length) throws Exception {
      in.readFully(buffer, offset, length);
   }

   /**
    * The record is copied into an in-memory stream, so closing the store first does not affect
    * reading; a missing or empty store throws.
    */
   static DataInputStream readRecord(String name) throws Exception {
      RecordStore store = RecordStore.openRecordStore(name, false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      ByteArrayInputStream bytes = new ByteArrayInputStream(records.nextRecord());
      DataInputStream data = new DataInputStream(bytes);
      store.closeRecordStore();
      return data;
   }

   static void writeRecord(String name, ByteArrayOutputStream data) throws Exception {
      // Created if absent; the finally block closes it on both the update and the add path.
      RecordStore store = RecordStore.openRecordStore(name, true);

      try {
         // overwrite the existing record, or add one when the store is still empty
         store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data.toByteArray(), 0, data.size());
      } catch (Exception e) {
         store.addRecord(data.toByteArray(), 0, data.size());
      } finally {
         store.closeRecordStore();
      }
   }

   /**
    * Comparisons are strict, so boxes that only share an edge do not intersect: (0,0,10,10) and
    * (10,0,20,10) fail on 10 < 10.
    */
   static boolean rectsIntersect(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1;
   }

   /**
    * Reads an int count, then id, size and offset as ints per record, with the id cut to a short;
    * record data is not read here. Loading a name again replaces its tables.
    */
   static void loadPak(String name) throws Exception {
      DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(name));
      int count = in.readInt();
      short[] ids = new short[count];
      int[] offsets = new int[count];
      int[] sizes = new int[count];

      for(int i = 0; i < count; ++i) {
         ids[i] = (short)in.readInt();
         sizes[i] = in.readInt();
         offsets[i] = in.readInt();
      }

      idTables.put(name, ids);
      offsetTables.put(name, offsets);
      sizeTables.put(name, sizes);
      in.close();
   }

   /**
    * Requires loadPak(name) first and at least one record; opens a fresh stream and skips to the
    * first record's offset.
    */
   static void selectPak(String name) throws Exception {
      currentPak = name;
      currentIds = (short[])idTables.get(name);
      currentSizes = (int[])sizeTables.get(name);
      recordIndex = 0;
      currentId = currentIds[recordIndex];
      stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
      int offset = ((int[])offsetTables.get(name))[recordIndex];
      stream.skip(offset);
   }

   static void closePak() throws Exception {
      stream.close();
      stream = null;
      currentIds = null;
      currentSizes = null;
      System.gc();
      Thread.sleep(50L);
   }

   // the graphics paks are read as one chain: when one runs out, the next one is opened
   static void advanceChunk() throws Exception {
      // Expects stream at the start of the current record. Past the last record the index lookup
      // throws, which closes this pak and selects gr1 after gr0 or gr2 after gr1; any other pak is
      // just closed.
      try {
         stream.skip(currentSizes[recordIndex]);
         ++recordIndex;
         currentId = currentIds[recordIndex];
      } catch (ArrayIndexOutOfBoundsException e) {
         closePak();
         if (currentPak.equals("/gr0.pak")) {
            selectPak("/gr1.pak");
         } else if (currentPak.equals("/gr1.pak")) {
            selectPak("/gr2.pak");
         }
      }

   }

   static DataInputStream nextChunk() throws Exception {
      // Returns the stream where it is, so the caller reads the record it was already on: right
      // after selectPak this yields record 0 while currentId already names record 1. Past the end,
      // currentId keeps its last value.
      ++recordIndex;
      if (recordIndex < currentIds.length) {
         currentId = currentIds[recordIndex];
      }

      return stream;
   }

   /**
    * Linear search; -1 when the id is absent, and it throws if the pak is not loaded.
    */
   static int getChunkSize(String name, short id) {
      chunkIds = (short[])idTables.get(name);
      foundIndex = -1;

      for(searchIndex = 0; searchIndex < chunkIds.length; ++searchIndex) {
         if (id == chunkIds[searchIndex]) {
            return ((int[])sizeTables.get(name))[searchIndex];
         }
      }

      return -1;
   }

   /**
    * The returned stream is independent of the selectPak cursor and the caller must close it; an
    * unknown id leaves foundIndex at -1, so the offset lookup throws.
    */
   static DataInputStream openChunk(String name, int id) throws Exception {
      chunkIds = (short[])idTables.get(name);
      foundIndex = -1;

      for(searchIndex = 0; searchIndex < chunkIds.length; ++searchIndex) {
         if (id == chunkIds[searchIndex]) {
            foundIndex = searchIndex;
            break;
         }
      }

      searchIndex = ((int[])offsetTables.get(name))[foundIndex];
      DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
      in.skip(searchIndex);
      return in;
   }

   static void unloadPak(String name) throws Exception {
      idTables.remove(name);
      offsetTables.remove(name);
      sizeTables.remove(name);
      System.gc();
      Thread.sleep(50L);
   }

   /**
    * Entries are released from the last index down and set to null; a null array or any type other
    * than 0 to 3 does nothing.
    */
   static void releaseArray(Object array, int type) {
      if (array != null) {
         int i;
         switch(type) {
         case 0:
            String[] strings = (String[])array;
            i = strings.length;

            while(true) {
               --i;
               if (i < 0) {
                  return;
               }

               strings[i] = null;
            }
         case 1:
            Sprite[] sprites = (Sprite[])array;

            for(i = sprites.length; --i >= 0; sprites[i] = null) {
               if (sprites[i] != null) {
                  sprites[i].release();
               }
            }

            return;
         case 2:
            Creature[] creatures = (Creature[])array;

            for(i = creatures.length; --i >= 0; creatures[i] = null) {
               if (creatures[i] != null) {
                  creatures[i].release();
               }
            }

            return;
         case 3:
            Disposable[] disposables = (Disposable[])array;

            for(i = disposables.length; --i >= 0; disposables[i] = null) {
               if (disposables[i] != null) {
                  disposables[i].dispose();
               }
            }
         default:
         }
      }
   }
}
