package it.welbevex.andlib.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.welbevex.andlib.R;

/**
 * Implementation of the Decorator Pattern to add the "More" element at the end of the List
 */
public class MoreListAdapterDecorator<E> extends BaseAdapter {

    /*
     * What we need to show the element to load more data
     * The Context of our app
     */
    private Context context;
    /*
     * The Adaptee used to add the "more" element
     */
    private ListAdapter adaptee;
    /**
     * The flag that indicate if the "More" is enabled
     */
    private boolean isMoreEnabled = true;
    /**
     * Flag that indicate if the Loading has to be enabled
     */
    private boolean LoadingEnabled = false;

    /**
     * Contructor for the adapter
     */
    public MoreListAdapterDecorator(Context context, ListAdapter adaptee) {
        this.context = context;
        // The context is not checked but is needed later to inflate the More row.
        if (adaptee == null) {
            throw new IllegalArgumentException("Decratee cannot be null!");
        }
        this.adaptee = adaptee;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adaptee.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        // The More row is always enabled so it can be clicked to load more.
        return isMoreEnabled ? ((position < getCount() - 1) ? adaptee.isEnabled(position) : true) : adaptee.isEnabled(position);
    }

    @Override
    public int getCount() {
        return isMoreEnabled ? adaptee.getCount() + 1 : adaptee.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The More row has no data and returns an empty string.
        return isMoreEnabled ? ((position < getCount() - 1) ? adaptee.getItem(position) : "") : adaptee.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The More row gets the fixed id -1.
        return isMoreEnabled ? ((position < getCount() - 1) ? adaptee.getItemId(position) : -1) : adaptee.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The More row takes type adaptee.getViewTypeCount(), one past the adaptee's last type.
        // With two adaptee types (0, 1) it gets 2. So a recycled view handed to getMoreView or
        // getLoadingView always came from this row and carries a LocalHolder tag.
        return isMoreEnabled ? (position == getCount() - 1 ? adaptee.getViewTypeCount() : adaptee.getItemViewType(position)) : adaptee.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return isMoreEnabled ? (position < getCount() - 1 ? adaptee.getView(position, convertView, parent) : (LoadingEnabled ? this.getLoadingView(position, convertView, parent) : this.getMoreView(position, convertView, parent))) : adaptee.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        // Always one extra type, even with More disabled, so the count stays constant whether the
        // flag is on or off.
        return adaptee.getViewTypeCount() + 1;
    }

    @Override
    public boolean hasStableIds() {
        return adaptee.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        // Reflects only the adaptee, so an empty list still counts as empty while the More row is
        // shown.
        return adaptee.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers live on the adaptee, so changes the adaptee reports reach the list directly.
        adaptee.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adaptee.unregisterDataSetObserver(observer);
    }

    /**
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Only BaseAdapter adaptees can be told to notify; other ListAdapters are not forwarded
        // the call.
        if (adaptee instanceof BaseAdapter) {
            ((BaseAdapter) adaptee).notifyDataSetChanged();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.BaseAdapter#notifyDataSetInvalidated()
     */
    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        if (adaptee instanceof BaseAdapter) {
            ((BaseAdapter) adaptee).notifyDataSetInvalidated();
        }
    }

    /**
     * @return the isMoreEnabled
     */
    public boolean isMoreEnabled() {
        return isMoreEnabled;
    }

    /**
     * @return the loadingEnabled
     */
    public boolean isLoadingEnabled() {
        return LoadingEnabled;
    }

    /**
     * @param isMoreEnabled
     *            the isMoreEnabled to set
     */
    public void setMoreEnabled(boolean isMoreEnabled) {
        // No observer is notified here; call notifyDataSetChanged so the list sees the changed
        // count.
        this.isMoreEnabled = isMoreEnabled;
    }

    /**
     * @param loadingEnabled
     *            the loadingEnabled to set
     */
    public void setLoadingEnabled(boolean loadingEnabled) {
        // Takes effect only when the More row is next drawn; call notifyDataSetChanged to redraw
        // it.
        LoadingEnabled = loadingEnabled;
    }

    /**
     * This method return the "More" element internal structure
     */
    protected View getMoreView(int position, View convertView, ViewGroup parent) {
        LocalHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.generic_list_more_item, null);
            holder = new LocalHolder();
            holder.moreText = (TextView) convertView.findViewById(R.id.more_text_view);
            holder.loadingText = (TextView) convertView.findViewById(R.id.more_text_loading);
            holder.progressLoading = (ProgressBar) convertView.findViewById(R.id.progressBar_Loading);
            convertView.setTag(holder);
        } else {
            holder = (LocalHolder) convertView.getTag();
        }
        // Both states share one layout, so every visibility is reset on a recycled view.
        holder.moreText.setVisibility(View.VISIBLE);
        holder.loadingText.setVisibility(View.GONE);
        holder.progressLoading.setVisibility(View.GONE);
        return convertView;

    }

    /**
     * This method return the "Loading" element internal structure
     */
    public View getLoadingView(int position, View convertView, ViewGroup parent) {
        LocalHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.generic_list_more_item, null);
            holder = new LocalHolder();
            holder.moreText = (TextView) convertView.findViewById(R.id.more_text_view);
            holder.loadingText = (TextView) convertView.findViewById(R.id.more_text_loading);
            holder.progressLoading = (ProgressBar) convertView.findViewById(R.id.progressBar_Loading);
            convertView.setTag(holder);
        } else {
            holder = (LocalHolder) convertView.getTag();
        }
        holder.moreText.setVisibility(View.GONE);
        holder.loadingText.setVisibility(View.VISIBLE);
        holder.progressLoading.setVisibility(View.VISIBLE);
        return convertView;
    }

    /**
     * Tells whether the given position is the last element of the list
     */
    public boolean isMoreElement(int position) {
        // isMoreEnabled is not checked: with More disabled this is true for the adaptee's last
        // item.
        return (position == getCount() - 1);
    }

    /*
     * This internal class is the Holder used for the list
     */
    class LocalHolder {

        TextView moreText;

        TextView loadingText;

        ProgressBar progressLoading;

    }

}
