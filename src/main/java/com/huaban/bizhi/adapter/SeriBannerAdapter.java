/*
 * Feeds a pageable gallery of pin thumbnails, with an optional fixed image cell at each end.
 * getCount adds one cell for the left edge and one more for either the "more" cell or the right
 * edge. fillContent shifts positions by one when a left edge exists before indexing the pin list.
 * Edge cells show a drawable resource with its own click listener, while pin cells load a
 * thumbnail or an inner-live drawable. A null pin list is replaced by five blank pins.
 */
package com.huaban.bizhi.adapter;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.huaban.bizhi.R;
import com.huaban.bizhi.api.bean.Pin;
import com.huaban.bizhi.helper.InnerLiveHelper;
import com.huaban.bizhi.helper.PinHelper;
import com.huaban.bizhi.util.FormatUtil;
import com.huaban.bizhi.widget.ecogallery.EcoGallery;

import java.util.ArrayList;
import java.util.List;

import org.jocean.android.view.SIVHolder;
import org.jocean.android.view.SmartImageView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeriBannerAdapter extends PagableAdapter<SeriBannerAdapter.Holder> {

    final private static Logger LOG = LoggerFactory.getLogger(SeriBannerAdapter.class);

    /**
     * Static and shared by all instances: it is decoded once, from the resources of whichever
     * instance asks first.
     */
    private static Drawable EMPTY_BITMAP = null;

    private List<Pin> _pins;

    /**
     * A resource id of 0 means no edge cell; getCount and fillContent both test for a value
     * greater than 0.
     */
    private int _leftRes = 0;

    private View.OnClickListener _leftListener = null;

    private int _rightRes = 0;

    private View.OnClickListener _rightListener = null;

    static class Holder extends SIVHolder {
        View _live;
    }

    /**
     * With null pins, five empty Pin objects fill the gallery as placeholders until setPinsData
     * supplies real data.
     */
    public SeriBannerAdapter(Activity activity, List<Pin> pins) {
        super(activity);
        setLoadingVertical();
        if (pins != null) {
            setPinsData(pins);
        } else {
            setPinsData(demoPins());
        }
    }

    public SeriBannerAdapter setLeftEdge(int leftRes, View.OnClickListener leftListener) {
        _leftRes = leftRes;
        _leftListener = leftListener;
        return this;
    }

    public SeriBannerAdapter setRightEdge(int rightRes, View.OnClickListener rightListener) {
        _rightRes = rightRes;
        _rightListener = rightListener;
        return this;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then calls onDataChange.
     */
    public void setPinsData(List<Pin> pins) {
        _pins = pins;
        onDataChange();
    }

    private List<Pin> demoPins() {
        return new ArrayList<Pin>() {
            private static final long serialVersionUID = 1L;

            {
                for (int i = 0; i < 5; i++) {
                    add(new Pin());
                }
            }
        };
    }

    @Override
    protected int getRealCount() {
        return _pins.size();
    }

    /**
     * Example with 5 pins and a left edge: if _hasMore is true, 5+1+1 = 7 cells. If it is false
     * and a right edge is set, also 7. With neither, 6.
     */
    @Override
    public int getCount() {
        int count = getRealCount();
        if (_leftRes > 0) {
            count++;
        }
        // the "more" cell takes the place of the right edge
        if (_hasMore) {
            count++;
        } else if (_rightRes > 0) {
            count++;
        }
        return count;
    }

    @Override
    public View inflateView() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("inflateView ");
        }
        View convertView = View.inflate(_activity, R.layout.base_image, null);
        Holder holder = new Holder();
        holder.setImageView((SmartImageView) convertView.findViewById(R.id.pic_image));
        holder._live = convertView.findViewById(R.id.live_flag);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * With a left edge, position 0 is the edge and position 3 shows pin 2. Views are reused
     * between edge and pin cells, so a pin cell first clears the edge's resource, restores
     * CENTER_CROP scaling and turns clickability off.
     */
    @Override
    protected void fillContent(int position, Holder holder) {
        if (_leftRes > 0 && position == 0) {
            setLeftEdge(holder);
        } else if (_rightRes > 0 && position == getCount() - 1) {
            setRightEdge(holder);
        } else {
            final int realPos = _leftRes > 0 ? position - 1 : position;
            resetImageSize(holder._view);
            holder._view.setImageResource(0);
            holder._view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder._view.setClickable(false);
            Pin pin = _pins.get(realPos);
            // Inner pins get a generated drawable instead of a network thumbnail, so holder._url
            // is not set for them.
            if (InnerLiveHelper.isInner(pin)) {
                holder._view.replaceDrawable(InnerLiveHelper.genInnerDrawable(_context, pin));
            } else {
                holder._url = pin.getThumbUrl();
                _imageLoader.enableForceLoadBitmaps();
                fillImage(holder, realPos);
            }
            holder._live.setVisibility(PinHelper.isLive(pin) ? View.VISIBLE : View.GONE);
        }
    }

    private void setLeftEdge(Holder holder) {
        setEdge(holder);
        holder._view.setImageResource(_leftRes);
        holder._view.setOnClickListener(_leftListener);
    }

    private void setRightEdge(Holder holder) {
        setEdge(holder);
        holder._view.setImageResource(_rightRes);
        holder._view.setOnClickListener(_rightListener);
    }

    /**
     * Clears the live flag and any thumbnail drawable that a pin cell may have left on this reused
     * view.
     */
    private void setEdge(Holder holder) {
        holder._live.setVisibility(View.GONE);
        holder._view.replaceDrawable(null);
        holder._view.setBackgroundResource(0);
        holder._view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        resetEdgeSize(holder._view);
    }

    /**
     * The default placeholder is built lazily, on first use.
     */
    @Override
    protected Drawable getEmptyBitmap() {
        if (EMPTY_BITMAP == null) {
            EMPTY_BITMAP = new BitmapDrawable(BitmapFactory.decodeResource(_context.getResources(), R.drawable.default_seri_list));
        }
        return EMPTY_BITMAP;
    }

    @Override
    protected void resetFootSize(View v) {
        resetWidth(v, 90);
    }

    /**
     * Edge cells are 120 dip wide and pin cells 90 dip. The width is applied to the image view's
     * parent, so the whole gallery item resizes.
     */
    private void resetEdgeSize(View v) {
        resetWidth((View) v.getParent(), 120);
    }

    private void resetImageSize(View v) {
        resetWidth((View) v.getParent(), 90);
    }

    private void resetWidth(View v, int width) {
        // Width is converted from dip to pixels.
        v.setLayoutParams(new EcoGallery.LayoutParams(FormatUtil.pixOfDip(width), EcoGallery.LayoutParams.MATCH_PARENT));
    }

    /**
     * Cancels the image loader's current tasks, for example when the gallery is leaving the
     * screen.
     */
    public void cancelLoadBitmap() {
        _imageLoader.cancelCurrentTasks();
    }

}
