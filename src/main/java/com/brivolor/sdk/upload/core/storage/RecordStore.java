/*
 * Keeps a list of ScoredRecord objects in one process-wide instance and mirrors it to a single
 * file on external storage through Java serialization. The load method replaces the in-memory list
 * with what the file holds, and save rewrites the whole file from the list. Adds, removals and
 * replacements that find their target end in save. Deserialization accepts only classes under
 * java.lang, java.util or the record package prefix, so a file holding other types leaves the
 * current list in place. All public instance methods synchronize on the one instance; getRecords
 * and getMergedRecords reread the file first, while the other lookups use only the in-memory list.
 */
package com.brivolor.sdk.upload.core.storage;

import android.os.Environment;

import com.brivolor.sdk.upload.core.client.UploadClient;
import com.b.a.a.a.transfer.ScoredRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordStore {
    /**
     * Created and loaded once by getInstance; null until the first call.
     */
    private static RecordStore instance;

    /**
     * Path of the backing file, built once when the class loads from the external storage root, a
     * fixed directory, the directory name in UploadClient.sdkDirName and the file name.
     */
    private static final String filePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append("/examplesdk/vcop").append("/").append(UploadClient.sdkDirName).append("/").append("vcop.log").toString();
    /**
     * Package prefix that deserialized classes may use, derived from ScoredRecord's class name by
     * basePackage.
     */
    private static final String recordPackage = basePackage(ScoredRecord.class.getName());
    /**
     * In-memory copy of the file; each successful load swaps in a new list object.
     */
    private List<ScoredRecord> records = new ArrayList();

    private RecordStore() {
    }

    /**
     * Drops the simple class name and then one more package segment, keeping a trailing dot: for
     * p.q.r.Cls the package is p.q.r and the result is p.q., so any class under p.q. is accepted.
     * A name without dots gives just a dot.
     */
    private static String basePackage(String className) {
        String pkg = className.substring(0, Math.max(className.lastIndexOf('.'), 0));
        int end = pkg.lastIndexOf('.');
        return (end < 0 ? pkg : pkg.substring(0, end)) + ".";
    }

    private static boolean isReadableClass(String name) {
        String element = name;
        while (element.startsWith("[")) {
            element = element.substring(1);
        }
        if (element.length() != name.length()) {
            if (element.length() == 1) {
                return true;
            }
            if (element.startsWith("L") && element.endsWith(";")) {
                element = element.substring(1, element.length() - 1);
            }
        }
        return element.startsWith("java.lang.") || element.startsWith("java.util.") || element.startsWith(recordPackage);
    }

    /**
     * Wraps the file in an ObjectInputStream whose resolveClass consults isReadableClass before
     * loading each class. A refused class raises InvalidClassException, which is an IOException,
     * so load catches it like any other read failure. A missing file throws FileNotFoundException
     * from the first line.
     */
    private static ObjectInputStream openInput(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        try {
            return new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isReadableClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class in record file");
                    }
                    return super.resolveClass(desc);
                }
            };
        } catch (IOException e) {
            // An empty or cut-off file fails on its header, before the caller holds the stream.
            in.close();
            throw e;
        }
    }

    /**
     * Builds the instance and reads the file only on the first call; the method lock and the inner
     * block use the same class monitor, so the inner block adds no further exclusion.
     */
    public static synchronized RecordStore getInstance() {
        RecordStore recordStore;
        synchronized (RecordStore.class) {
            if (instance == null) {
                instance = new RecordStore();
                instance.load();
            }
            recordStore = instance;
        }
        return recordStore;
    }

    /**
     * Rereads the file, then returns the live list itself, not a copy; changes the caller makes to
     * it reach the file only when a later store method calls save.
     */
    public synchronized List<ScoredRecord> getRecords() {
        load();
        return this.records;
    }

    /**
     * Serializes the whole list over the file, replacing its earlier contents. A null list is
     * reset to empty and nothing is written. Write and close errors are printed and swallowed, so
     * callers get no signal of failure.
     */
    private void save() {
        if (this.records == null) {
            this.records = new ArrayList();
            return;
        }
        File file = new File(filePath);
        // Parent directories are created only when the file does not exist yet; FileOutputStream
        // then creates the file itself.
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (!(parentFile == null || parentFile.exists())) {
                parentFile.mkdirs();
            }
        }
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(filePath));
            objectOutputStream.writeObject(this.records);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces records with the list read from the file. Any read failure, including a missing
     * file or a refused class, leaves the current in-memory list as it was.
     */
    private void load() {
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = openInput(filePath);
            List read = (List) objectInputStream.readObject();
            // The old list object is emptied before it is dropped, so a list that getRecords
            // returned earlier becomes empty instead of keeping stale entries.
            if (this.records != null) {
                this.records.clear();
            }
            this.records = read;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Ensures records is non-null after every load, even when no file was ever read.
            if (this.records == null) {
                this.records = new ArrayList();
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Groups records by key; the first record of each group receives the summed score.
    public synchronized List<ScoredRecord> getMergedRecords() {
        ScoredRecord next;
        load();
        List<ScoredRecord> merged = new ArrayList();
        Map groups = new HashMap();
        Iterator it = this.records.iterator();
        while (it.hasNext() && this.records.size() != 0) {
            next = (ScoredRecord) it.next();
            List<ScoredRecord> list;
            if (groups.containsKey(next.getKey())) {
                list = (List) groups.get(next.getKey());
                if (list != null) {
                    list.add(next);
                    next = list.get(0);
                    // The first record's score grows by the record just appended, so it ends as
                    // the group total: scores 2, 3 and 5 under one key give 2, then 5, then 10.
                    // The sum is written into the record object held in records, and the next call
                    // reloads from the file before summing again.
                    next.setScore(next.getScore() + list.get(list.size() - 1).getScore());
                }
            } else {
                list = new ArrayList();
                list.add(next);
                groups.put(next.getKey(), list);
            }
        }
        // The result holds one record per distinct key. The records come from a HashMap, so their
        // order follows the map and not the order in the file.
        for (Map.Entry entry : (Set<Map.Entry>) groups.entrySet()) {
            List group = (List) entry.getValue();
            if (group != null && group.size() > 0) {
                merged.add((ScoredRecord) group.get(0));
            }
        }
        groups.clear();
        return merged;
    }

    /**
     * Checks only the in-memory list, without rereading the file; returns true on the first record
     * whose name equals name exactly.
     */
    public synchronized boolean containsName(String name) {
        if (name == null) {
            return false;
        } else if (this.records == null) {
            return false;
        } else {
            Iterator it = this.records.iterator();
            while (it.hasNext()) {
                if (this.records.size() == 0) {
                    return false;
                }
                ScoredRecord next = (ScoredRecord) it.next();
                if (next != null && next.getName().compareTo(name) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same in-memory scan as containsName, matching on the key instead of the name.
     */
    public synchronized boolean containsKey(String key) {
        if (key == null) {
            return false;
        } else if (this.records == null) {
            return false;
        } else {
            Iterator it = this.records.iterator();
            while (it.hasNext()) {
                if (this.records.size() == 0) {
                    return false;
                }
                ScoredRecord next = (ScoredRecord) it.next();
                if (next != null && next.getKey().compareTo(key) == 0) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A null record does nothing. When a record with the same key exists, the new one overwrites
     * the first record carrying this key and the type of that first match, keeping its position.
     * Otherwise it is appended. Both paths save the file.
     */
    public synchronized void addOrReplaceByKey(ScoredRecord scoredRecord) {
        if (scoredRecord == null) {
        } else if (findByKey(scoredRecord.getKey()) != null) {
            replaceAt(scoredRecord, scoredRecord.getKey(), findByKey(scoredRecord.getKey()).getType());
        } else {
            this.records.add(scoredRecord);
            save();
        }
    }

    /**
     * Like addOrReplaceByKey, but a record counts as existing only when both its type and its key
     * match, so a record sharing a key with records of other types is appended beside them.
     */
    public synchronized void addOrReplaceByTypeAndKey(ScoredRecord scoredRecord) {
        if (scoredRecord == null) {
        } else if (findByTypeAndKey(scoredRecord.getType(), scoredRecord.getKey()) != null) {
            replaceAt(scoredRecord, scoredRecord.getKey(), scoredRecord.getType());
        } else {
            this.records.add(scoredRecord);
            save();
        }
    }

    /**
     * Returns the first in-memory record whose name matches exactly, or null; the file is not
     * reread.
     */
    public synchronized ScoredRecord findByName(String name) {
        if (name == null || name == "") {
            return null;
        }
        if (this.records == null) {
            return null;
        }
        Iterator it = this.records.iterator();
        while (it.hasNext() && this.records.size() != 0) {
            ScoredRecord scoredRecord = (ScoredRecord) it.next();
            if (scoredRecord != null && scoredRecord.getName().compareTo(name) == 0) {
                return scoredRecord;
            }
        }
        return null;
    }

    /**
     * Returns the first in-memory record whose key matches exactly, or null.
     */
    public synchronized ScoredRecord findByKey(String key) {
        if (key == null || key == "") {
            return null;
        }
        if (this.records == null) {
            return null;
        }
        Iterator it = this.records.iterator();
        while (it.hasNext() && this.records.size() != 0) {
            ScoredRecord scoredRecord = (ScoredRecord) it.next();
            if (scoredRecord != null && scoredRecord.getKey().compareTo(key) == 0) {
                return scoredRecord;
            }
        }
        return null;
    }

    /**
     * Collects, in list order, the records whose key equals any entry of keys; the break adds each
     * record at most once even when keys repeats a value. Returns null, not an empty list, when
     * keys is null or empty or records is null.
     */
    public synchronized List<ScoredRecord> findByKeys(String[] keys) {
        List<ScoredRecord> list = null;
        synchronized (this) {
            if (keys != null) {
                if (keys.length >= 1) {
                    if (this.records == null) {
                    } else {
                        list = new ArrayList();
                        Iterator it = this.records.iterator();
                        while (it.hasNext() && this.records.size() != 0) {
                            ScoredRecord scoredRecord = (ScoredRecord) it.next();
                            if (scoredRecord != null) {
                                for (String key : keys) {
                                    if (scoredRecord.getKey().equals(key)) {
                                        list.add(scoredRecord);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns every record with this key in list order, an empty list when none match, and null
     * for a null key or a null list.
     */
    public synchronized List<ScoredRecord> findAllByKey(String key) {
        List found;
        if (key == null || key == "") {
            found = null;
        } else if (this.records == null) {
            found = null;
        } else {
            found = new ArrayList();
            Iterator it = this.records.iterator();
            while (it.hasNext()) {
                if (this.records.size() == 0) {
                    return found;
                }
                ScoredRecord scoredRecord = (ScoredRecord) it.next();
                if (scoredRecord != null && scoredRecord.getKey().compareTo(key) == 0) {
                    found.add(scoredRecord);
                }
            }
        }
        return found;
    }

    /**
     * Returns the first record matching both type and key, or null.
     */
    public synchronized ScoredRecord findByTypeAndKey(int type, String key) {
        if (this.records == null) {
            return null;
        }
        Iterator it = this.records.iterator();
        while (it.hasNext() && this.records.size() != 0) {
            ScoredRecord scoredRecord = (ScoredRecord) it.next();
            if (scoredRecord != null && scoredRecord.getType() == type && scoredRecord.getKey().compareTo(key) == 0) {
                return scoredRecord;
            }
        }
        return null;
    }

    // The index counts only non-null records.
    private void replaceAt(ScoredRecord scoredRecord, String key, int type) {
        if (this.records == null || scoredRecord == null || key == null || key == "") {
            return;
        }
        Iterator it = this.records.iterator();
        int index = 0;
        while (it.hasNext() && this.records.size() != 0) {
            ScoredRecord existing = (ScoredRecord) it.next();
            if (existing != null) {
                if (existing.getKey().compareTo(key) == 0 && existing.getType() == type) {
                    // Overwrites the slot in place so the new record keeps its position, then
                    // saves; when nothing matches, the list and the file are left untouched.
                    this.records.set(index, scoredRecord);
                    save();
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Removes every record with this key through the iterator, which avoids
     * ConcurrentModificationException, then saves even when nothing was removed.
     */
    public synchronized void removeByKey(String key) {
        if (this.records != null && key != null && key != "") {
            Iterator it = this.records.iterator();
            while (it.hasNext()) {
                ScoredRecord scoredRecord = (ScoredRecord) it.next();
                if (scoredRecord != null && scoredRecord.getKey().compareTo(key) == 0) {
                    it.remove();
                }
            }
            save();
        }
    }

    public synchronized void removeByKeys(String[] keys) {
        if (this.records != null) {
            if (keys != null && keys.length >= 1) {
                Iterator it = this.records.iterator();
                while (it.hasNext()) {
                    ScoredRecord scoredRecord = (ScoredRecord) it.next();
                    if (scoredRecord != null) {
                        for (String key : keys) {
                            // The break after a removal is needed because it.remove may run only
                            // once per next() call; a second removal would throw
                            // IllegalStateException.
                            if (scoredRecord.getKey().compareTo(key) == 0) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
                save();
            }
        }
    }
}
