package de.norvifen.kiosk.ui.common;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.annimon.stream.Objects;

import de.norvifen.kiosk.sync.BaseElement;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter which hold its own rows and requires only extension of getView method
 *
 * @param <T> Data class of items
 */
public abstract class BetterListAdapter<T> extends BaseAdapter {

    /**
     * This adapter owns its rows. Lists passed in are copied, so later changes to them are not
     * seen.
     */
    private List<T> list = new ArrayList<>();

    public BetterListAdapter() {

    }

    public BetterListAdapter(List<T> list) {
        this.list.addAll(list);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    /**
     * BaseElement rows use their own id. Other items fall back to a hash, so equal items share an
     * id.
     */
    @Override
    public long getItemId(int position) {
        Object item = getItem(position);
        if (item instanceof BaseElement) {
            return ((BaseElement) getItem(position)).getId();
        } else {
            return Objects.hashCode(item);
        }
    }

    @AnyThread
    public void swapList(List<T> list) {
        List<T> rows = new ArrayList<>(list);
        // The list is copied on the calling thread. The rows change together with the notification
        // on the main thread, where adapter observers and list views expect them: at once when
        // called there, otherwise in a message posted to the main looper.
        Runnable swap = () -> {
            this.list.clear();
            this.list.addAll(rows);
            notifyDataSetChanged();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            swap.run();
        } else {
            new Handler(Looper.getMainLooper()).post(swap);
        }

    }

    @UiThread
    @NonNull
    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
}
