/*
 * Presents the items of a content-provider query as a java.util.List. All of its reads delegate to
 * an internal ArrayList, and the mutating methods declared here throw
 * UnsupportedOperationException. The private constructor records the query parts and a mapper from
 * a Cursor row to an item of type T. The ContentObserver mObserver forwards every change
 * notification to onContentChanged.
 */
package de.norvifen.kiosk.ui.common;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;

import com.annimon.stream.function.Function;

import de.norvifen.kiosk.sync.BaseElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Read-only list whose items are meant to be kept in sync with a content provider query.
 */
public class NewCursorSyncedList<T extends BaseElement> implements List<T> {
    /**
     * The only store of items, which every read method below delegates to; while it holds no
     * items, size is 0.
     */
    private List<T> internalList = new ArrayList<>();

    private CancellationSignal mCancellationSignal;
    /**
     * Turns the cursor's current row into one item; the wildcard lets a mapper that builds a
     * subtype of T be used here.
     */
    private Function<Cursor, ? extends T> mapper;
    private ContentResolver contentResolver;
    /**
     * uri through sortOrder match the parameters of ContentResolver.query, in the same order and
     * with the same meaning.
     */
    private Uri uri;
    private String[] projection;
    private String selection;
    private String[] selectionArgs;
    private String sortOrder;
    private Cursor mCursor;

    /**
     * Private, so lists are created only from within this class; projection, selection,
     * selectionArgs and sortOrder may be null.
     */
    private NewCursorSyncedList(ContentResolver contentResolver, @NonNull @RequiresPermission.Read Uri uri,
            @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder,
            Function<Cursor, ? extends T> mapper) {
        this.contentResolver = contentResolver;
        this.uri = uri;
        this.projection = projection;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.sortOrder = sortOrder;
        this.mapper = mapper;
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
    public <G> G[] toArray(@NonNull G[] ts) {
        // Follows the Collection contract: with 3 items and an array of length 5, the items fill
        // indices 0 to 2 and index 3 is set to null; a shorter array yields a new one of the same
        // runtime type.
        return internalList.toArray(ts);
    }

    @Override
    public boolean add(T t) {
        // Each mutator throws the same UnsupportedOperationException, whose message names the
        // runtime class.
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> collection) {
        return internalList.containsAll(collection);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends T> collection) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean addAll(int i, @NonNull Collection<? extends T> collection) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> collection) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public T get(int i) {
        // Valid indices are 0 to size() - 1; others throw IndexOutOfBoundsException from the
        // backing list.
        return internalList.get(i);
    }

    @Override
    public T set(int i, T t) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public void add(int i, T t) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public T remove(int i) {
        throw new UnsupportedOperationException(getClass().getSimpleName()+" is read only, the items get synced with the given CursorLoader");
    }

    @Override
    public int indexOf(Object o) {
        // Compares with equals and returns -1 when no item matches.
        return internalList.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return internalList.lastIndexOf(o);
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator() {
        return internalList.listIterator();
    }

    @NonNull
    @Override
    public ListIterator<T> listIterator(int i) {
        return internalList.listIterator(i);
    }

    @NonNull
    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // A view onto the backing list, not a copy; it throws IndexOutOfBoundsException when
        // fromIndex < 0, toIndex > size() or fromIndex > toIndex.
        return internalList.subList(fromIndex, toIndex);
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the list, so construction
     * needs a thread with a Looper, and onChange runs on that thread.
     */
    final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            NewCursorSyncedList.this.onContentChanged();
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Called for every change mObserver receives; the selfChange flag is not passed on.
     */
    private void onContentChanged() {
    }

}
