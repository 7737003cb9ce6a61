package de.norvifen.kiosk.ui.common;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.WorkerThread;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;

import de.norvifen.kiosk.sync.BaseElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

/**
 * This list maintains the Objects which are mapped from a database with help of a ContentResolver query.
 * For that an Observer is registered and all changes will update the current contents.
 * <p>
 * This list is write protected, first the database has to be written which will trigger the
 * Observer and which will query an updated list.
 *
 * @param <T> type of the mapped elements
 */
public class CursorSyncedList<T extends BaseElement> implements List<T> {

    /**
     * Has one permit, so at most one requery and sync runs at a time. Change notifications that
     * arrive meanwhile set changedMeanwhile, and the running requery then runs once more.
     */
    private final Semaphore semaphore = new Semaphore(1);
    private volatile boolean changedMeanwhile = false;
    private volatile List<T> internalList = new ArrayList<>();
    private Cursor cursor = null;
    private Function<Cursor, ? extends T> mapper;
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private ContentResolver contentResolver;

    /**
     * Syncs call the listeners on their worker thread while the UI thread adds and removes them;
     * each call goes over the listeners registered when it started.
     */
    private List<ContentChangedListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Handler() binds to the looper of the constructing thread, and onChange runs there. Self
     * notifications are accepted too.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    private CursorSyncedList(ContentResolver contentResolver, @NonNull @RequiresPermission.Read Uri uri,
                             @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs,
                             @Nullable String sortOrder, Function<Cursor, ? extends T> mapper) {
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.mapper = mapper;

        // The first query runs in a later message on the constructing thread's looper. Until then
        // cursor is null and onContentChanged ignores changes. The rows the table holds then are
        // mapped by a first sync, as after a change.
        new Handler().post(() -> {
            createCursor();
            onContentChanged();
        });
    }

    /**
     * Use this method to create a new instance to this list. This is a protection of initializing
     * a list with invalid or wrong data
     *
     * @param contentResolver The ContentResolver which is bound to the Observer
     * @param uri             the uri where the data can be loaded from
     * @param mapper          a function which maps a database cursor to objects with.
     * @param <G>             type which extends the BaseElement class so we are rule out collections
     *                        like strings or files.
     * @return new instance of this list.
     */
    public static <G extends BaseElement> CursorSyncedList<G> create(ContentResolver contentResolver, @NonNull @RequiresPermission.Read Uri uri,
                                                                    @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs,
                                                                    @Nullable String sortOrder,
                                                                    Function<Cursor, ? extends G> mapper) {
        return new CursorSyncedList<>(contentResolver, uri, projection, selection, selectionArgs,
                sortOrder, mapper);
    }

    /**
     * The previous cursor is unregistered and closed first, so the observer stays attached to
     * exactly one cursor.
     */
    private void createCursor() {
        if (cursor != null) {
            cursor.unregisterContentObserver(mObserver);
            cursor.close();
        }
        // Each requery reuses the uri, projection, selection and sort order fixed at creation.
        cursor = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
        cursor.registerContentObserver(mObserver);
    }

    @Override
    public int size() {
        return internalList.size();
    }

    @Override
    public boolean isEmpty() {
        return internalList.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return internalList.contains(o);
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {
        return internalList.iterator();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return internalList.toArray();
    }

    @NonNull
    @Override
    public <G> G[] toArray(@NonNull G[] a) {
        return internalList.toArray(a);
    }

    @Override
    public boolean add(T element) {
        // Every mutator throws. Contents change only by writing to the database, which triggers
        // the observer and a requery.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> c) {
        return internalList.containsAll(c);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> c) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends T> c) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> c) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public T get(int index) {
        return internalList.get(index);
    }

    @Override
    public T set(int index, T element) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public void add(int index, T element) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public T remove(int index) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public int indexOf(Object o) {
        return internalList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return internalList.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return internalList.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(int index) {
        return internalList.listIterator(index);
    }

    @NonNull
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        return internalList.subList(fromIndex, toIndex);
    }

    private void onContentChanged() {
        changedMeanwhile = true;
        // Nothing happens before the first cursor exists; while another sync holds the permit,
        // that sync runs once more when it is done.
        if (cursor != null && semaphore.tryAcquire()) {
            changedMeanwhile = false;
            try {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            // Requery and mapping run on the AsyncTask's worker thread. The permit
                            // is released in finally even if either step throws.
                            createCursor();
                            syncCursor();
                        } finally {
                            semaphore.release();
                        }
                        // A change turned away while this ran is fetched now.
                        if (changedMeanwhile) {
                            onContentChanged();
                        }
                        return null;
                    }
                }.execute();

            } catch (Exception e) {
                e.printStackTrace();
                // If execute itself throws, doInBackground never runs, so the permit must be
                // returned here.
                semaphore.release();
            }
        }
    }

    @WorkerThread
    private void syncCursor() {
        List<T> tempList = new ArrayList<>();
        // A fresh cursor starts before the first row, so moveToNext visits each row once.
        while (cursor.moveToNext()) {
            tempList.add(mapper.apply(cursor));
        }

        // Taken as the cursor gives it: rows may share an id (a product has one row per
        // assignment), so they are not merged by id.
        internalList = tempList;

        // Listeners are called on the worker thread that ran the sync.
        Stream.of(listeners).forEach(listener -> listener.contentChanged(CursorSyncedList.this));
    }

    public void addListener(ContentChangedListener listener) {
        // A new listener first receives the current contents on the caller's thread, before it is
        // registered for later syncs.
        listener.contentChanged(this);
        listeners.add(listener);
    }

    public void removeListener(ContentChangedListener listener) {
        listeners.remove(listener);
    }

    public interface ContentChangedListener<U extends BaseElement> {
        void contentChanged(CursorSyncedList<U> list);
    }

}
