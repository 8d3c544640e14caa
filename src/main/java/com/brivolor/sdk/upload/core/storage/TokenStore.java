/*
 * Keeps upload entries of type UploadInfo in one shared instance and persists them to their own
 * file on external storage through Java serialization. Every lookup first reloads the list from
 * the file. An add or replace that changes the list rewrites the whole file. Deserialization is
 * limited to java.lang, java.util, the package prefix derived from UploadInfo, and the
 * UploadSession class by exact name. A read-write lock is taken around each file read and write,
 * inside the instance's synchronized methods.
 */
package com.brivolor.sdk.upload.core.storage;

import android.os.Environment;

import com.brivolor.sdk.upload.core.client.UploadClient;
import com.b.a.a.a.response.UploadInfo;
import com.cloud.upload.sdk.core.session.UploadSession;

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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TokenStore {
    /**
     * Shared by load, which takes the read side, and save, which takes the write side; it is held
     * only for one file operation.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Uses the same directory layout as the record file but a different file name, so the two
     * stores keep separate data.
     */
    private static final String filePath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath())).append("/examplesdk/vcop").append("/").append(UploadClient.sdkDirName).append("/").append("vcoptoken.log").toString();
    private static final String recordPackage = basePackage(UploadInfo.class.getName());
    private List<UploadInfo> records = null;
    private static TokenStore instance = null;

    /**
     * Strips the simple class name and one more package segment to form the accepted prefix; for
     * example, p.q.r.Cls gives p.q..
     */
    private static String basePackage(String className) {
        String pkg = className.substring(0, Math.max(className.lastIndexOf('.'), 0));
        int end = pkg.lastIndexOf('.');
        return (end < 0 ? pkg : pkg.substring(0, end)) + ".";
    }

    /**
     * Uses the same array unwrapping and prefix checks as the record store, with UploadSession as
     * the one class accepted outside those prefixes.
     */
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
        return element.startsWith("java.lang.") || element.startsWith("java.util.") || element.startsWith(recordPackage) || element.equals(UploadSession.class.getName());
    }

    /**
     * Every class named in the stream passes through isReadableClass; a refusal surfaces as
     * InvalidClassException and is handled by load like any other IOException.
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
     * Creates the store and reads the file only on the first call, under the class monitor.
     */
    public static synchronized TokenStore getInstance() {
        if (instance == null) {
            instance = new TokenStore();
            instance.load();
        }
        return instance;
    }

    /**
     * Reloads from disk, then matches uploadId exactly against each entry's upload id.
     */
    public synchronized boolean contains(String uploadId) {
        load();
        if (records == null) {
            return false;
        }
        for (UploadInfo next : records) {
            if (next.getUploadId().compareTo(uploadId) == 0) {
                return true;
            }
        }
        return false;
    }

    public synchronized UploadInfo find(String uploadId) {
        load();
        if (records == null) {
            return null;
        }
        for (UploadInfo next : records) {
            if (next.getUploadId().compareTo(uploadId) == 0) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose upload id, file name and md5 all match exactly, or null when
     * none do.
     */
    public synchronized UploadInfo findByKeys(String uploadId, String fileName, String md5) {
        load();
        if (records == null) {
            return null;
        }
        for (UploadInfo next : records) {
            if (next.getUploadId().compareTo(uploadId) == 0 && next.getFileName().compareTo(fileName) == 0 && next.getMd5().compareTo(md5) == 0) {
                return next;
            }
        }
        return null;
    }

    /**
     * Ignores a null argument. Replaces an entry with the same upload id, or else appends the new
     * one and saves. The find call reloads the file first, so the check runs against what is on
     * disk.
     */
    public synchronized void add(UploadInfo uploadInfo) {
        if (uploadInfo == null) {
            return;
        }
        if (records != null) {
            if (find(uploadInfo.getUploadId()) != null) {
                replace(uploadInfo, uploadInfo.getUploadId());
                return;
            }
            records.add(uploadInfo);
            save();
        }
    }

    /**
     * Removes the first entry with this upload id and appends the new one, so a replaced entry
     * moves to the end of the list. Nothing is saved when no entry matches.
     */
    public synchronized void replace(UploadInfo uploadInfo, String uploadId) {
        if (records == null) {
            return;
        }
        if (uploadInfo == null) {
            return;
        }
        if (uploadId != null && uploadId != "") {
            Iterator<UploadInfo> it = records.iterator();
            UploadInfo found = null;
            while (it.hasNext()) {
                UploadInfo next = it.next();
                if (next.getUploadId().compareTo(uploadId) == 0) {
                    found = next;
                    break;
                }
            }
            if (found != null) {
                records.remove(found);
                records.add(uploadInfo);
                save();
                return;
            }
        }
    }

    /**
     * Assigns the deserialized list directly. On any failure the previous list stays, and a list
     * that is still null becomes empty. The read lock is released in finally, so a failed read
     * cannot leave it held.
     */
    private void load() {
        this.lock.readLock().lock();
        ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = openInput(filePath);
            records = (List) objectInputStream.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (records == null) {
                records = new ArrayList();
            }
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.lock.readLock().unlock();
        }
    }

    /**
     * A null list is reset to empty and returns before the lock is taken; otherwise the write lock
     * covers directory creation, the full rewrite and the close.
     */
    private void save() {
        if (records == null) {
            records = new ArrayList();
            return;
        }
        this.lock.writeLock().lock();
        File file = new File(filePath);
        if (!file.exists()) {
            File parentFile = file.getParentFile();
            if (!(parentFile == null || parentFile.exists())) {
                parentFile.mkdirs();
            }
        }
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(new FileOutputStream(filePath));
            objectOutputStream.writeObject(records);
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
            this.lock.writeLock().unlock();
        }
    }
}
